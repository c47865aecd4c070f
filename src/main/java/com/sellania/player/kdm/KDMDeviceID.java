/*
 * Produces a device identifier for TV hardware: getDeviceID picks one strategy by CompanyType and
 * may add a four-letter prefix. TCL, Konka and Haier ids come from vendor system APIs, the Haier
 * one found by reflection. Changhong, Coocaa and LeTV use an MD5 of the normalized MAC address,
 * read from sysfs or from Wi-Fi. Each strategy strips spaces and full-width spaces, catches its
 * own failures and returns null instead of throwing, so callers only need a null check.
 */
package com.sellania.player.kdm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.konka.android.tv.KKFactoryManager;
import com.tcl.deviceinfo.TDeviceInfo;
import com.tcl.tvmanager.TTvPictureManager;
import com.tcl.tvmanager.vo.EnTCLWindow;
import com.tcl.tvmanager.vo.VideoWindowRect;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Locale;

// 获取设备唯一标识工具类
@SuppressLint("NewApi")
public class KDMDeviceID {
	/**
	 * Selects the branch in getDeviceID; OTHER, DOMY and TOSHIBA always yield null.
	 */
	public enum CompanyType {
		OTHER, TCL, KONKA, CHANGHONG, DOMY, TOSHIBA, COOCAA, LETV, HAIER
	}

	private final static String TAG = "KDMDeviceID";

	/**
	 * Returns the MAC as upper-case text with colons and whitespace removed, or null when no
	 * source gives one; for example file text "00:1a:2b:3c:4d:5e\n" becomes "001A2B3C4D5E".
	 */
	private static String getMacAddress(Context context) {
		String mac = "";

		// 使用有线获取
		StringBuffer fileData = new StringBuffer(1000);
		BufferedReader reader = null;
		try {
			Log.d(TAG, "Try Get Ethernet Mac Address");
			reader = new BufferedReader(new FileReader("/sys/class/net/eth0/address"));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// The efuse file is tried only when the eth0 file does not exist; a read error on an
			// existing eth0 file does not fall back to it.
			try {
				reader = new BufferedReader(new FileReader("/sys/class/efuse/mac"));
			} catch (FileNotFoundException e2) {
				e2.printStackTrace();
			}
		}
		if (reader != null) {
			// 读取文件。将文件内容放入到fileData字符串中
			char[] buf = new char[1024];
			int n_read = 0;
			try {
				// Reads in 1024-char chunks until end of stream; the content keeps its trailing
				// newline, which the later trim removes.
				while (-1 != (n_read = reader.read(buf))) {
					String data = String.valueOf(buf, 0, n_read);
					fileData.append(data);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					reader.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			mac = fileData.toString();
			Log.d(TAG, "Ethernet Mac Address: " + mac);
		}

		// 使用无线获取
		if (TextUtils.isEmpty(mac)) {
			// Reached only when the wired files gave nothing, including when a file existed but
			// was empty.
			Log.d(TAG, "Try Get WIFI Mac Address");
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			mac = info.getMacAddress();
			Log.d(TAG, "WIFI Mac Address: " + mac);
		}
		if (!TextUtils.isEmpty(mac)) {
			mac = mac.trim();
			mac = mac.replaceAll(":", "");
			mac = mac.replaceAll(" ", ""); // ASCII：32
			mac = mac.replaceAll("　", ""); // Unicode：12288
			mac = mac.toUpperCase(Locale.US);
		} else {
			mac = null;
		}
		return mac;
	}

	// 获取有线、无线Mac地址后Md5加密,生成SDK算法唯一标识码
	private static String getLocalUUID(Context context) {
		String devid = null;
		String mac = getMacAddress(context);
		if (!TextUtils.isEmpty(mac)) {
			devid = KDMUtils.md5sum(mac);
		}
		Log.i(TAG, "LocalUUID: " + devid);
		return devid;
	}

	// TCL获取唯一标识码
	private static String getTCLDeviceID(Context context) {
		String devid = null;
		TDeviceInfo dev = TDeviceInfo.getInstance();
		if (null != dev) {
			String tclid = dev.getDeviceID();
			if (!TextUtils.isEmpty(tclid)) {
				tclid = tclid.trim();
				tclid = tclid.replaceAll(" ", "");
				tclid = tclid.replaceAll("　", "");
				// Catches ids made only of spaces, which pass isEmpty but become empty after
				// stripping.
				if (tclid.length() > 0) {
					devid = tclid;
				}
			}
		}

		// 将主视频窗口缩放为全屏
		try {
			// Runs on every TCL lookup after the id is read; a failure here is only printed and
			// does not change the returned id.
			WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics display = new DisplayMetrics();
			manager.getDefaultDisplay().getMetrics(display);
			int width = display.widthPixels;
			int height = display.heightPixels;
			Log.d(TAG, "width: "+String.valueOf(width)+", height: "+String.valueOf(height));
			VideoWindowRect videoWindowRect = new VideoWindowRect();
			videoWindowRect.x = 0;
			videoWindowRect.y = 0;
			videoWindowRect.width = width;
			videoWindowRect.height = height;
			TTvPictureManager.getInstance(context).scaleVideoWindow(EnTCLWindow.EN_TCL_MAIN, videoWindowRect);
		} catch (Exception e) {
			e.printStackTrace();
		}

		Log.i(TAG, "DeviceID: " + devid);
		return devid;
	}

	// 康佳获取唯一标识码
	private static String getKKDeviceID(Context context) {
		String devid = null;
		try {
			String kkid = new String(KKFactoryManager.getInstance(context).getSerialNumber());
			if (!TextUtils.isEmpty(kkid)) {
				Log.i(TAG, "SerialNumber0: " + kkid);
				// Keeps the text before the last underscore, e.g. "ABC123_01" becomes "ABC123";
				// with no underscore lastIndexOf returns -1, substring throws and the catch leaves
				// the id null.
				kkid = kkid.substring(0, kkid.lastIndexOf("_"));
				kkid = kkid.trim();
				kkid = kkid.replaceAll(" ", "");
				kkid = kkid.replaceAll("　", "");
				if (kkid.length() > 0) {
					devid = kkid;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		Log.i(TAG, "SerialNumber1: " + devid);
		return devid;
	}

	// 海尔获取唯一标识码
	private static String getHaierDeviceID(Context context) {
		String devid = null;
		try {
			// Reflection means the class is only needed at run time; where it is absent
			// Class.forName throws and the id stays null.
			Class<?> clazz = Class.forName("com.yunos.baseservice.clouduuid.CloudUUID");
			Method method = clazz.getMethod("getCloudUUID");
			String haierid = (String) method.invoke(null);
			// The literal "false", in any letter case, is treated as no id.
			if (!TextUtils.isEmpty(haierid) && !"false".equalsIgnoreCase(haierid)) {
				haierid = haierid.trim();
				haierid = haierid.replaceAll(" ", "");
				haierid = haierid.replaceAll("　", "");
				if (haierid.length() > 0) {
					devid = haierid;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		Log.i(TAG, "CloudUUID: " + devid);
		return devid;
	}

	// 获取设备唯一标识码
	public static String getDeviceID(Context context, CompanyType parner) {
		String devid = null;
		switch (parner) {
		default:
		case OTHER:
			devid = null;
			break;
		case HAIER:
			String haieruuid = getHaierDeviceID(context);
			if (!TextUtils.isEmpty(haieruuid)) {
				// Haier, Changhong, Coocaa and LeTV ids get a vendor prefix, such as "HAIE" before
				// the cloud UUID, while Konka and TCL ids are returned as read.
				devid = "HAIE" + haieruuid;
			}
			break;
		case KONKA:
			// 康佳
			String kkid = getKKDeviceID(context);
			if (!TextUtils.isEmpty(kkid)) {
				devid = kkid;
			}
			break;
		case TCL:
			// TCL
			String tclid = getTCLDeviceID(context);
			if (!TextUtils.isEmpty(tclid)) {
				devid = tclid;
			}
			break;
		case DOMY:
			devid = null;
			break;
		case TOSHIBA:
			// 东芝
			devid = null;
			break;
		case CHANGHONG:
			String hongid = getLocalUUID(context);
			if (!TextUtils.isEmpty(hongid)) {
				devid = "HONG" + hongid;
			}
			break;
		case COOCAA:
			String cocaid = getLocalUUID(context);
			if (!TextUtils.isEmpty(cocaid)) {
				devid = "COCA" + cocaid;
			}
			break;
		case LETV:
			String letvid = getLocalUUID(context);
			if (!TextUtils.isEmpty(letvid)) {
				devid = "LETV" + letvid;
			}
			break;
		}

		return devid;
	}
}
