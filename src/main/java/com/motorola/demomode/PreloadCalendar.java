/*
 * Handles one calendar record element: in load mode its name, description, location, from, to,
 * allday, repetition and reminders attributes become a PreloadUtil.Calendar for insertCalendar; in
 * erase mode the element's content is ignored and eraseCalendar runs.
 */
package com.motorola.demomode;

import android.content.Context;
import android.util.Log;

import org.w3c.dom.Element;

public class PreloadCalendar extends AbsPreloadAppData {

    public PreloadCalendar(Context context, boolean isLoadData) {
        super(context, isLoadData);
    }

    /**
     * Load mode inserts one event; otherwise the calendar's events are erased. Always returns 0.
     */
    @Override
    public int onElements(Element item) {
        // Any failure is only logged, so one bad record never stops the caller's pass over the
        // rest.
        try {
            if (mIsLoadData) {
                PreloadUtil.insertCalendar(mContext, new PreloadUtil.Calendar(
                        item.getAttribute("name"), item.getAttribute("description"),
                        item.getAttribute("location"), item.getAttribute("from"),
                        item.getAttribute("to"), item.getAttribute("allday"),
                        item.getAttribute("repetition"), item.getAttribute("reminders")));
            } else {
                PreloadUtil.eraseCalendar(mContext);
            }
        } catch (Exception e) {
            Log.e("PreloadCalendar", "preload calendar fail", e);
        }
        return 0;
    }
}
