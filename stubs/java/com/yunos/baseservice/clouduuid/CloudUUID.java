// Stand-in for the YunOS cloud UUID service on HAIER's TVs: answers the id that KDMDeviceID asks
// for by reflection from the system property "yunos.clouduuid" (unset: none).
package com.yunos.baseservice.clouduuid;

public class CloudUUID {
	public static String getCloudUUID() {
		return System.getProperty("yunos.clouduuid");
	}
}
