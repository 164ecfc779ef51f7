package com.motorola.demomode;

import android.content.Context;
import android.util.Log;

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
                final ContactsUtil.Person person = new ContactsUtil.Person(item.getAttribute("name"),
                        item.getAttribute("group_name"),
                        "yes".equalsIgnoreCase(item.getAttribute("favorite")));
                PreloadData.processChildElementByTagName(mContext, item, "phone", e -> {
                    ContactsUtil.PersonInfo info = new ContactsUtil.PersonInfo();
                    info.setPhoneInfo(e.getAttribute("number"), e.getAttribute("type"));
                    person.addInfo(info);
                    return 0;
                });
                PreloadData.processChildElementByTagName(mContext, item, "email", e -> {
                    ContactsUtil.PersonInfo info = new ContactsUtil.PersonInfo();
                    info.setEmailInfo(e.getAttribute("address"), e.getAttribute("type"));
                    person.addInfo(info);
                    return 0;
                });
                PreloadData.processChildElementByTagName(mContext, item, "event", e -> {
                    ContactsUtil.PersonInfo info = new ContactsUtil.PersonInfo();
                    info.setEventInfo(e.getAttribute("start_date"), e.getAttribute("type"));
                    person.addInfo(info);
                    return 0;
                });
                PreloadData.processChildElementByTagName(mContext, item, "organization", e -> {
                    ContactsUtil.PersonInfo info = new ContactsUtil.PersonInfo();
                    info.setOrganizationInfo(e.getAttribute("company"), e.getAttribute("title"),
                            e.getAttribute("type"));
                    person.addInfo(info);
                    return 0;
                });
                PreloadData.processChildElementByTagName(mContext, item, "address", e -> {
                    ContactsUtil.PersonInfo info = new ContactsUtil.PersonInfo();
                    info.setStructuredPostalInfo(e.getAttribute("address"), e.getAttribute("type"));
                    person.addInfo(info);
                    return 0;
                });
                ContactsUtil.insertRawContacts(mContext, new ContactsUtil.Person[] {person});
            } else {
                ContactsUtil.deleteRawContacts(mContext, null);
            }
        } catch (Exception e) {
            Log.e("PreloadContacts", "preload contact fail", e);
        }
        return 0;
    }
}
