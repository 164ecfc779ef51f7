/*
 * Handles one XML element per call for the preloaded call log. In load mode it builds and adds a
 * call log entry from the element's attributes. Otherwise it deletes every call log row with that
 * phone number. Any exception is logged and the method still returns 0.
 */
package com.motorola.demomode;

import android.content.Context;
import android.provider.CallLog;
import android.util.Log;

import android.telecom.CallerInfo;

import java.util.HashMap;

import org.w3c.dom.Element;

public class  PreloadCallLogs extends AbsPreloadAppData{

	public PreloadCallLogs(Context context, boolean isLoadData) {
		super(context, isLoadData);
	}
	
	@Override
	public int onElements(Element item) {
		String number = item.getAttribute("phone_number");
		try {
			if (mIsLoadData) {

				String call_type   = item.getAttribute("call_type");
				String strduration = item.getAttribute("duration");
				String timestamp   = item.getAttribute("timestamp");
				CallerInfo callerinfo  = CallerInfo.getCallerInfo(this.mContext, number);
				int presentation = CallLog.Calls.PRESENTATION_ALLOWED;
				int type = resolveCallType(call_type);
				long duration = DateUtil.resolveDuration(strduration);
				long timstamp = DateUtil.resolveTimeStamp(timestamp);

				// The resolved duration is divided by 1000 and truncated, so 65500 becomes 65.
				int ducationInSecond = (int) (duration / 1000);
				CallLog.Calls.addCall(callerinfo, this.mContext, number, presentation , type, 0, null, timstamp, 
						ducationInSecond, null, 0, 0);
			} else {
				// Matches rows by exact number, so all entries with that number are removed,
				// including ones not added by this class.
				String where = "number = ?";
				mContext.getContentResolver().delete(CallLog.Calls.CONTENT_URI, where, new String[]{number});
			}
		} catch (Exception e) {
			Log.e("PreloadCallLogs", "delete call log alendar fail", e);
		}
		return 0;
	}

	/**
	 * Lowercases the attribute before lookup, so `Missed Call` maps to the missed type. Any string
	 * not in the map falls back to the incoming type.
	 */
	static int resolveCallType(String s) {
		int ret = CallLog.Calls.INCOMING_TYPE;
		Integer icalltype = (Integer)callTypeMap.get(s.toLowerCase());
		if (icalltype != null) {
			ret = icalltype;
		}
		return ret;
	}

	static String mLastNumber = "";
	public static class CallTypeMap extends HashMap{
		public CallTypeMap() {
			put ("incoming call", new Integer(CallLog.Calls.INCOMING_TYPE));
			put ("outgoing call", new Integer(CallLog.Calls.OUTGOING_TYPE));
			put ("missed call"  , new Integer(CallLog.Calls.MISSED_TYPE));
		}
	};
	public static final CallTypeMap callTypeMap = new CallTypeMap();
}
