/*
 * Runs `getevent -p` once on its own thread, passing each output line to `DeviceEventParser` to
 * build the device map. It then starts one reader thread per readable device path. Each reader
 * decodes 16-byte records from the device file into events. A touch or key event stops the bear
 * script and the indicator video.
 */
package com.motorola.demomode;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/*
Create a process on "getevent -p " , and capture  monitor every input device wait touch screen event.
*/
public class MonitorInput extends Thread {
	static final String[]  GetEventCommand_ListDevices = new String[]{"getevent", "-p"};
	// getevent -p output, e.g.:
	//add device 5: /dev/input/event1
	//name:      " atmel-mxt-ts"
	static Object mLock = new Object();
	static MonitorInput mSingleInstance = null;
	Process process = null;
	Vector<MonitorInputDevice> mDeviceList = new Vector<MonitorInputDevice>() ;
	
	/**
	 * Starts the monitor thread only while no instance exists, so repeat calls do nothing.
	 */
	public static void monitorInput() {
		if (mSingleInstance == null) {
			mSingleInstance = new MonitorInput();
			mSingleInstance.start();
		}
	}

	@Override
	public void run() {
		// The listing must finish first, because `monitorAllRawInputDevice` reads only the device
		// map that the listing fills.
		listDeviceByGetEvent();
		monitorAllRawInputDevice(); //: iterate mDeviceList -> new thread
	}
	
	/**
	 * The timestamp argument is not used; each touch or key event triggers both stops.
	 */
	void interruptBear(long time) {
		BearScript.stopBear();
		
		DemoApplication.getIndicatorView().stopVideo();
	}
	
	/**
	 * for each device node under /dev/input
	 */
	public void monitorAllRawInputDevice() {
		File[] fileList = DeviceEventParser.getDevices(); 
		if (fileList == null) {
			return;
		}
		for (int i = 0; i < fileList.length; i++) {
			Log.d("MonitorInput", " "+fileList[i].getName()+" -> "+fileList[i].getAbsolutePath()+" "+fileList[i].canRead());
			// Device nodes the app cannot read are logged but get no reader thread.
			if (fileList[i].canRead() == false) {
				continue;
			}
			MonitorInputDevice theDevice = new MonitorInputDevice(fileList[i]);
			mDeviceList.addElement(theDevice);
			if (theDevice.isParserAttached() == true) {
				theDevice.start();
			}
		}
	}

	public void listDeviceByGetEvent() {
		try {
			// Standard error is merged into the same stream, so error text is also parsed line by
			// line and simply matches neither pattern.
			Process process = new ProcessBuilder().command(GetEventCommand_ListDevices).redirectErrorStream(true).start();
			InputStreamReader insr = new InputStreamReader(process.getInputStream());
			StringBuilder sb = new StringBuilder();
			int c;
			String line;
			do {
				c = insr.read();
				// Splits the output on either `\n` or `\r`, so a `\r\n` pair also passes an empty
				// line to the parser, which ignores it.
				if (c != -1 && c != '\n' && c != '\r') {
					sb.append((char) c);
					continue;
				}
				// an unterminated last line is not parsed
				if (c == -1) {
					break;
				}
				line = sb.toString();
				sb = new StringBuilder();
				DeviceEventParser.onMonitorInputEvent(line);
			} while (c != -1 );
			insr.close();
			process.waitFor();
		} catch (IOException e) {
			Log.e("MonitorInput", "listDeviceByGetEvent fail.", e);
		} catch (InterruptedException e) {
			Log.e("MonitorInput", "listDeviceByGetEvent fail.", e);
		}
	}
	
	// ========
	// single device
	// ====
	/*
	Get(Raw) Input Event vi open /dev/input/ file-name, then read binary data for
	@time, @dev, @type, @value
	*/
	class MonitorInputDevice extends Thread {
		public File mFile = null;
		public String mName = null;
		public DeviceEventParser.MyInputDevice mDevice;
		public MonitorInputDevice(File f) {
			mFile = f;
			mName = f.getAbsolutePath();
			mDevice  = DeviceEventParser.getDevice(mName);
		}
		public boolean isParserAttached() {
			return mDevice != null;
		}
		@Override
		public void run() {
			// monitor this file 
			try {
				FileInputStream fs = new FileInputStream(mFile);

				// read file stream, parser
				int readlen = 0;
				int blklen = 16;
				// One read takes up to 512 bytes, which is 32 records of 16 bytes. The loop ends
				// only when a read throws.
				byte[] event_buf = new byte[512];
				boolean isclosed = false;
				while (isclosed == false) {
					try{
						readlen = fs.read(event_buf, 0, event_buf.length);
					}catch (IOException e){
						isclosed = true;
					}
				if (isclosed) {
					break;
				}
				// Only whole 16-byte blocks are decoded; leftover bytes at the end of a read are
				// dropped. For example, 40 bytes decode blocks at offsets 0 and 16 only.
				for (int idx = 0; idx <= readlen - blklen; idx+=blklen) {
					DeviceEventParser.MyInputEvent e = DeviceEventParser.parseEvent(event_buf, idx, blklen);
					if (e != null) {
						mDevice.onEvent(e);
						
						if(e.isTouch()|| e.isKey()){
							interruptBear(e.getTime());
						}
					}
				}
				}
				fs.close();
			} catch (IOException e) {
				return;
			}
		}
	}
}
