package com.motorola.demomode;

import android.content.Context;

import org.w3c.dom.Element;

public class PreloadSms extends AbsPreloadAppData {

    public PreloadSms(Context context, boolean isLoadData) {
        super(context, isLoadData);
    }

    @Override
    public int onElements(Element item) {
        return 0;
    }
}
