/*
 * Holds the context and the load-or-erase flag that every subclass reads in onElements: true
 * inserts the record's data, false erases instead.
 */
package com.motorola.demomode;

import android.content.Context;

/**
 * Base of the per-app record processors that PreloadData hands each record to.
 */
public abstract class AbsPreloadAppData implements PreloadData.elementProcesser {
    protected Context mContext;
    protected boolean mIsLoadData;

    public AbsPreloadAppData(Context context, boolean isLoadData) {
        mContext = context;
        mIsLoadData = isLoadData;
    }
}
