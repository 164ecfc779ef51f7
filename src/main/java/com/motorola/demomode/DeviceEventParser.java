/*
 * Records input devices listed by the `getevent -p` text output and decodes raw binary input
 * records read from those devices. A line naming a device path creates or reuses a `MyInputDevice`
 * in the shared static map and marks it as the last added; a following name line sets that
 * record's display name. Fixed 16-byte records are decoded into `MyInputEvent` objects with the
 * native-order integer readers. Each decoded event is then handed to its device record, which
 * keeps the latest event and the one before it.
 */
package com.motorola.demomode;

import java.io.File;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.Assert;

public class DeviceEventParser{
	/**
	 * Matches a line such as `add device 5: /dev/input/event1`, where group 2 is the number and
	 * group 3 is the path. The `(?i)` flag sits after the literal words, so it affects only the
	 * rest of the pattern.
	 */
	static Pattern mAddDevicePattern =
			Pattern.compile("\\A\\s*(add\\s*device)(?i)\\s*(\\d+):\\s*(\\S+)\\s*\\z");
	/**
	 * Group 2 is the quoted display name. It must be a single run with no whitespace, so `name:
	 * "touch"` yields `touch`.
	 */
	static Pattern mDeviceNamePattern =
			Pattern.compile("\\A\\s*(name)(?i):\\s*\"(\\S+)\"\\s*\\z");

	
	static String parseAddDevice(Matcher m) {
		return m.group(3);
	}
	static String parseDeviceDisplayName(Matcher m) {
		return m.group(2);
	}
		// =======
		// get byte array value, and u16 value
		// ===
	public static final boolean mIsLittleEndian =
			ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
	/**
	 * Reads two bytes as an unsigned value in native byte order. On a little-endian device the
	 * bytes {0x34, 0x12} give 0x1234, or 4660.
	 */
	public static int byteArrayToU16(byte[] b, int idx){
		return mIsLittleEndian?
				(b[idx + 0]&0xff)                 + ((b[idx + 1]&0xff) << 8):
				(b[idx + 1]&0xff)                 + ((b[idx + 0]&0xff) << 8);
	}
	/**
	 * The top byte is masked with a long, so the shift stays unsigned. On little-endian, bytes
	 * {0,0,0,0xff} give 4278190080 rather than a negative number.
	 */
	public static long byteArrayToU32(byte[] b, int idx){
		return mIsLittleEndian?
			(b[idx + 0]&0xff)                 + ((b[idx + 1]&0xff) << 8)   + ((b[idx + 2]&0xff) << 16) + ((b[idx + 3]&0xffL) << 24):
			(b[idx + 3]&0xff)                 + ((b[idx + 2]&0xff) << 8)   + ((b[idx + 1]&0xff) << 16) + ((b[idx + 0]&0xffL) << 24);
	}

	// =======
	// parser Event
	// ===
	public  static class MyInputEvent {
		long mTimeStamp;
		String mDevice;
		int mEvent;
		long mValue;
		int mCode;

		public long getTime() {
			return mTimeStamp;
		}
		
		public boolean isTouch(){
			// Only type 3 together with code 53 counts as touch; type 1 alone counts as a key in
			// `isKey`.
			if(mEvent == 3 && mCode == 53){
				return true;
			}
			return false;
		}

		public boolean isKey() {
			return mEvent == 1;
		}

		@Override
		public String toString() {
			return "MyInputEvent{"+mTimeStamp+": "+mEvent+" "+mCode+" "+mValue+"}";
		}
	}
	
	/*
	Parse one event 
	. blk size = 16
	*/
	static MyInputEvent parseEvent(byte[] b, int offset, int blksize) {
		Assert.assertTrue(blksize == 16);
		// Reads the block as two 32-bit time words, a 16-bit type, a 16-bit code and a 32-bit
		// value. The time is the first word times one million plus the second, so words 2 and 500
		// give 2000500. A zero time yields null and no event.
		long t = byteArrayToU32(b, offset+0) * 1000000L + byteArrayToU32(b, offset+4) ;
		if (t == 0l)  {
			return null;
		}

		MyInputEvent e = new MyInputEvent();
		e.mTimeStamp = t;
		e.mDevice = "";
		e.mEvent = byteArrayToU16(b, offset+8);
		e.mCode  = byteArrayToU16(b, offset+10);
		e.mValue =      byteArrayToU32(b, offset+12);
		return e;
	}
	
	// =======
	// input device record
	// ===
	static HashMap<String, MyInputDevice> mDeviceList = new HashMap<String, MyInputDevice>(); 
	static class MyInputDevice {
		final String mName;
		String mDisplayName; //name in getevent -p
		// everytime update
		int mEvent = 0;
		int mCode = 0;
		long mValue = 0;
		// for history
		int mLastEvent = 0;
		int mLastCode = 0;
		long mLastValue = 0;

		MyInputDevice(String devname) {
			mName = devname;
		}

		/**
		 * The history fields keep the previous event, the current fields take the new one.
		 */
		public void onEvent(MyInputEvent e) {
			mLastEvent = mEvent;
			mLastCode = mCode;
			mLastValue = mValue;

			mEvent = e.mEvent;
			mCode = e.mCode;
			mValue = e.mValue;
		}
	}
	/*
	Get the device record for a name, creating it if missing
	*/
	public static MyInputDevice getDevice(String name) {
		MyInputDevice obj = null;
		// The map is keyed by device path and locked here and in `getDevices`. The result is never
		// null: an existing record is reused, otherwise a new one is stored. Either way it also
		// becomes `mLastAddDevice`.
		synchronized (mDeviceList) {
			if (mDeviceList.containsKey(name) == true) {
				mLastAddDevice  = mDeviceList.get(name);
			}
			else {
				obj = new MyInputDevice(name);
				mDeviceList.put(name, obj);
				mLastAddDevice = obj;
			}
			return mLastAddDevice;
		}
	}

	public static File[] getDevices() {
		synchronized (mDeviceList) {
			if (mDeviceList.size() == 0) {
				return null;
			}
			// The array is sized to the map and filled in `HashMap` iteration order, not in the
			// order devices were added.
			File[] filelist = new File[mDeviceList.size()];
			int i = 0;
			for (Object e : mDeviceList.entrySet().toArray()) {
				if ((e instanceof  java.util.Map.Entry<?, ?>) == false) {
					continue;
				}
				Map.Entry<?, ?> e2 = (Map.Entry<?, ?>) e;
				Object k = e2.getKey();
				Object v = e2.getValue();
				if (! (  (k instanceof String) && (v instanceof MyInputDevice) ) ) {
					continue;
				}
				filelist[i] = new File((String)k);
				i++;
			}
			return filelist;
		}
		
	}
	/**
	 * Links a name line to the device line read just before it, so lines must be fed in `getevent
	 * -p` output order.
	 */
	static MyInputDevice mLastAddDevice = null;

	public static void onMonitorInputEvent(String strEvent) {
		String devicename;
		MyInputDevice obj = null;
		Matcher m = mAddDevicePattern.matcher(strEvent);
		// add device
		if ( m.matches() ) {
			devicename = parseAddDevice(m);
			// A repeated add line reuses the existing record, so its event history is kept.
			if (DeviceEventParser.mDeviceList.containsKey(devicename) == true) {
				mLastAddDevice = mDeviceList.get(devicename);
			}
			else {
				obj = new MyInputDevice(devicename);
				DeviceEventParser.mDeviceList.put(devicename, obj);
				mLastAddDevice = obj;
			}
			return;
		}

		// device name - display name
		m = mDeviceNamePattern.matcher(strEvent);
		// A name line seen before any device line is ignored, as is any line matching neither
		// pattern.
		if (m.matches() && mLastAddDevice != null) {
			String displayname = parseDeviceDisplayName(m);
			mLastAddDevice.mDisplayName = displayname;
			return;
		}
	}
}
