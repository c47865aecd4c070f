// Stand-in for TCL's device information service on its TVs: answers the device id that
// KDMDeviceID asks for from the system property "tcl.deviceid" (unset: none).
package com.tcl.deviceinfo;

public class TDeviceInfo {
	private static final TDeviceInfo mInstance = new TDeviceInfo();

	public static TDeviceInfo getInstance() {
		return mInstance;
	}

	public String getDeviceID() {
		return System.getProperty("tcl.deviceid");
	}
}
