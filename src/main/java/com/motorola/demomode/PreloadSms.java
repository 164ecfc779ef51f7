/*
 * Turns one message record element's phone_number, timestamp and body attributes into a
 * PreloadUtil.Sms for insertSms, or in erase mode calls eraseSms once per element; failures are
 * logged and swallowed so the caller's pass continues.
 */
package com.motorola.demomode;

import android.content.Context;
import android.util.Log;

import org.w3c.dom.Element;

public class PreloadSms extends AbsPreloadAppData {

    public PreloadSms(Context context, boolean isLoadData) {
        super(context, isLoadData);
    }

    /**
     * Load mode inserts one message into the inbox; otherwise all messages are erased. Always
     * returns 0.
     */
    @Override
    public int onElements(Element item) {
        try {
            if (mIsLoadData) {
                PreloadUtil.insertSms(mContext, new PreloadUtil.Sms(item.getAttribute("phone_number"),
                        item.getAttribute("timestamp"), item.getAttribute("body")));
            } else {
                PreloadUtil.eraseSms(mContext);
            }
        } catch (Exception e) {
            Log.e("PreloadSms", "preload sms fail", e);
        }
        return 0;
    }
}
