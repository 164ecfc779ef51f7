/*
 * Reads the raw sampledata XML resource, finds its first "root" element and visits each "appdata"
 * element beneath it, where the appname attribute picks a contacts, calling, calendar or sms
 * processor for that app's record elements. Before any processor sees an element, "&name;"
 * placeholders in that element's attribute values are replaced with the matching "preload_name"
 * string resource. The isLoadData flag is handed unchanged to every per-app processor. A processor
 * returning -1 stops the walk over the remaining elements of that tag.
 */
package com.motorola.demomode;

import android.content.Context;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PreloadData {
    /**
     * Non-greedy, so "&a;&b;" yields the names "a" and "b" rather than one match "a;&b".
     */
    static Pattern mResourceHolder = Pattern.compile("&(.+?);");

    /**
     * Looks the name up as a string resource "preload_"+name in the app's own package;
     * getIdentifier returns 0 when it is absent, and then the bare name is returned, so "&owner;"
     * becomes "owner" if preload_owner does not exist.
     */
    static String getResourceByName(Context context, String name) {
        String newValue = name;
        final int resId = context.getResources().getIdentifier(
                "preload_" + name,
                "string", context.getPackageName());
        Log.e("PreloadData", "preprocessElement: resId = " + resId);
        if (resId != 0) {
            newValue = context.getResources().getString(resId);
            Log.e("PreloadData", "preprocessElement: value from resouse = " + newValue);
        }
        return newValue;
    }

    // Replaces "&name;" placeholders in attribute values with the "preload_name" string resource.
    static void preprocessElement(Context context, Element e) {
        NamedNodeMap attrs = e.getAttributes();
        final int count = attrs.getLength(); 
        Log.e("PreloadData", "preprocessElement: count = " + count);
        // Only this element's own attributes are touched; descendants are substituted later, when
        // they are themselves visited.
        for (int index = 0; index < count; index ++ ) {
            boolean isModified = false;
            final Node n = attrs.item(index);
            String value = n.getNodeValue();
            Log.e("PreloadData", "preprocessElement: value(" + index + ") = " + value);
            final Matcher matcher = mResourceHolder.matcher(value);
            // The matcher keeps scanning the attribute's original text while value is rewritten,
            // and each found name is replaced at every occurrence in value.
            while (matcher.find()) {
                final String name = matcher.group(1);
                Log.e("PreloadData", "preprocessElement: name = " + name);
                value = value.replaceAll("(&" + name + ";)", getResourceByName(context, name));
                isModified = true;
            }
            // The node is written back only when at least one placeholder was found.
            if (isModified) {
                Log.e("PreloadData", "preprocessElement: newvalue = " + value);
                n.setNodeValue(value);
            }
        }
    }

    /**
     * Callback run on each matched element after substitution; returning -1 ends the walk early.
     */
    interface elementProcesser {
        public int onElements(Element e);
    }
    public static void processChildElementByTagName(Context context,
            Element e, String tagname, elementProcesser processer) {
        // Matches all descendants with this tag, not only direct children, in document order.
        NodeList nl = e.getElementsByTagName(tagname);
        for (int i = 0; i < nl.getLength(); i++) {
            final Node node = nl.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                preprocessElement(context, (Element) node);
                if (processer.onElements((Element) node) == -1) {
                    return;
                }
            }
        }
    }

    /**
     * Returns the first "root" element anywhere in the document, or null when there is none.
     */
    static Element getRootElement(Document document) {
        NodeList nl = document.getElementsByTagName("root");
        for (int i = 0; i < nl.getLength(); i++) {
            final Node node = nl.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) node;
            }
        }
        return null;
    }

    /**
     * A parse failure is logged and swallowed, leaving document null so nothing is processed.
     */
    static void processData(Context context, boolean isLoadData) {
        final XmlUtils xmlParser = XmlUtils.getInstance();
        Document document = null;
        try {
            document = xmlParser.parse(context.getResources().openRawResource(R.raw.sampledata));
        } catch (Exception e) {
            Log.e("PreloadData", "processData: sample data not read", e);
        }
        if (document == null) return;

        final Element root = getRootElement(document);
        if (root == null) return;
        processChildElementByTagName(context, root, "appdata",
                new onAppElementProcesser(context, isLoadData));
    }

    static void loadData(Context context) {
        processData(context, true);
    }

    /**
     * Chooses the tag and processor from the appdata element's appname; any other appname is
     * skipped.
     */
    static class onAppElementProcesser implements elementProcesser {
        private Context mContext;
        private boolean mIsLoadData;

        public onAppElementProcesser(Context context, boolean isLoadData) {
            super();
            mContext = context;
            mIsLoadData = isLoadData;
        }

        @Override
        public int onElements(Element app) {
            final String appName = app.getAttribute("appname");
            if ("contacts".equals(appName)) {
                processChildElementByTagName(mContext, app, "contact_record",
                        new PreloadContacts(mContext, mIsLoadData));
            } else if ("calling".equals(appName)) {
                processChildElementByTagName(mContext, app, "recent_record",
                        new PreloadCallLogs(mContext, mIsLoadData));
            } else if ("calendar".equals(appName)) {
                processChildElementByTagName(mContext, app, "calendar_record",
                        new PreloadCalendar(mContext, mIsLoadData));
            } else if ("sms".equals(appName)) {
                processChildElementByTagName(mContext, app, "sms_record",
                        new PreloadSms(mContext, mIsLoadData));
            }
            // Returns 0 in every case, so each appdata element is visited.
            return 0;
        }

    }
}
