/*
 * Builds one ContactsUtil.Person per contact record element: the element's own attributes give
 * name, group and favourite, and each phone, email, event, organization and address child becomes
 * a PersonInfo through addInfo. addInfo hands PreloadData.processChildElementByTagName a callback
 * that fills a fresh PersonInfo with a setter lambda and attaches it to the person. The filled
 * person is then inserted alone; in erase mode deleteRawContacts runs instead, once for every
 * element.
 */
package com.motorola.demomode;

import android.content.Context;
import android.util.Log;

import java.util.function.BiConsumer;

import org.w3c.dom.Element;

public class PreloadContacts extends AbsPreloadAppData {

    public PreloadContacts(Context context, boolean isLoadData) {
        super(context, isLoadData);
    }

    /**
     * Load mode inserts one contact with its phones, e-mails, events, organisation and address;
     * otherwise the demo contacts are removed. Always returns 0.
     */
    @Override
    public int onElements(Element item) {
        try {
            if (mIsLoadData) {
                // Only the text yes, in any case, marks the contact favourite; an absent attribute
                // or any other text leaves it off.
                final ContactsUtil.Person person = new ContactsUtil.Person(item.getAttribute("name"),
                        item.getAttribute("group_name"),
                        "yes".equalsIgnoreCase(item.getAttribute("favorite")));
                addInfo(person, item, "phone", (info, e) -> info.setPhoneInfo(
                        e.getAttribute("number"), e.getAttribute("type")));
                addInfo(person, item, "email", (info, e) -> info.setEmailInfo(
                        e.getAttribute("address"), e.getAttribute("type")));
                addInfo(person, item, "event", (info, e) -> info.setEventInfo(
                        e.getAttribute("start_date"), e.getAttribute("type")));
                addInfo(person, item, "organization", (info, e) -> info.setOrganizationInfo(
                        e.getAttribute("company"), e.getAttribute("title"), e.getAttribute("type")));
                addInfo(person, item, "address", (info, e) -> info.setStructuredPostalInfo(
                        e.getAttribute("address"), e.getAttribute("type")));
                // All children are collected first, so the contact is inserted once with every row
                // attached.
                ContactsUtil.insertRawContacts(mContext, new ContactsUtil.Person[] {person});
            } else {
                ContactsUtil.deleteRawContacts(mContext, null);
            }
        } catch (Exception e) {
            // A failure in any child or in the insert is logged and drops this whole contact,
            // while later records still run.
            Log.e("PreloadContacts", "preload contact fail", e);
        }
        return 0;
    }

    /**
     * Adds one PersonInfo row, filled by the setter, for each child element with this tag.
     */
    private void addInfo(final ContactsUtil.Person person, Element item, String tag,
            final BiConsumer<ContactsUtil.PersonInfo, Element> setter) {
        PreloadData.processChildElementByTagName(mContext, item, tag, e -> {
            ContactsUtil.PersonInfo info = new ContactsUtil.PersonInfo();
            setter.accept(info, e);
            person.addInfo(info);
            return 0;
        });
    }
}
