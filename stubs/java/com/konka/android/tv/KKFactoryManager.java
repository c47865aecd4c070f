// Stand-in for KONKA's factory manager service on its TVs: answers the serial number that
// KDMDeviceID asks for from the system property "konka.serial" (unset: none).
package com.konka.android.tv;

import android.content.Context;

public class KKFactoryManager {
	private static final KKFactoryManager mInstance = new KKFactoryManager();

	public static KKFactoryManager getInstance(Context context) {
		return mInstance;
	}

	public String getSerialNumber() {
		return System.getProperty("konka.serial");
	}
}
