/*
 * Asks a cboss server for its time: getServerTime posts a small sayhello XML document to the host
 * plus a fixed REST path, then pulls the status attribute and the servertime element out of the
 * reply. httpRequest does the POST and getStringFromInputStream reads the body. Most failures
 * travel as strings starting with "ERROR:" rather than as exceptions, and getServerTime returns
 * those to its caller unchanged.
 */
package com.sellania.player.kdm;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class KDMHello {
	private static final String SayHello = "/cbossservice/rest/golive/SayHello";
	private static final String TAG = "sayHello";

	// 使用系统默认的ssl证书校验
	@SuppressLint("TrulyRandom")
	private static void createTrust() throws Exception {
		SSLContext sc = SSLContext.getInstance("SSL");
		// Null key and trust managers make the context use the platform defaults; installing it as
		// the default factory affects every HttpsURLConnection opened afterwards in the process.
		sc.init(null, null, new SecureRandom());
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	}

	// http请求之后，返回的InputStream流中获取数据的String数据
	private static String getStringFromInputStream(InputStream inputStream) {
		String string = null;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
			StringBuffer buffer = new StringBuffer();
			String line = "";
			while ((line = in.readLine()) != null) {
				// Each line gets a newline back, so the result always ends with one; an empty body
				// gives null.
				buffer.append(line + "\n");
			}
			string = buffer.length() == 0 ? null : buffer.toString();
		} catch (IOException e) {
			e.printStackTrace();
			string = "ERROR:" + e.toString();
		}
		return string;
	}

	// 发起http请求，获取结果String反馈
	private static String httpRequest(String httpHost, String xmlData) {
		String retStr = null;
		try {
			URL url = new URL(httpHost);
			if (url.getProtocol().equalsIgnoreCase("https")) {
				// This setup runs again on every https request, before the connection is opened.
				createTrust();
			}

			byte[] xmlDataBytes = xmlData.getBytes("utf-8");
			HttpURLConnection urlCon = (HttpURLConnection) url.openConnection();
			urlCon.setDoOutput(true);
			urlCon.setDoInput(true);
			urlCon.setUseCaches(false);
			// Waits at most 5 seconds to connect and 3 seconds for a read.
			urlCon.setReadTimeout(3 * 1000);
			urlCon.setConnectTimeout(5 * 1000);
			urlCon.setRequestMethod("POST");
			urlCon.setRequestProperty("Content-Type", "application/xml");
			urlCon.setRequestProperty("Content-length", String.valueOf(xmlDataBytes.length));
			urlCon.setRequestProperty("Accept", "application/xml");
			DataOutputStream printout = new DataOutputStream(urlCon.getOutputStream());
			printout.write(xmlDataBytes);
			printout.flush();
			printout.close();
			int responseCode = urlCon.getResponseCode();
			// Only status 200 yields a body; any other code becomes text like "ERROR:404".
			if (200 == responseCode) {
				retStr = getStringFromInputStream(urlCon.getInputStream());
			} else {
				retStr = "ERROR:" + responseCode;
			}
		} catch (MalformedURLException e) {
			// A malformed URL leaves the result null, while other failures return "ERROR:" plus
			// the exception text.
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			retStr = "ERROR:" + e.toString();
		}
		return retStr;
	}

	/*
	 * 获取cboss服务器时间,http请求，提交xml请求，收取xml应答。
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getServerTime(String httpHost) {
		String xmlBody = "";
		String xmlStr = "";
		httpHost = httpHost + SayHello;
		Date date = new Date();
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		// The +08:00 offset is appended as literal text, while the time itself is formatted in the
		// device's default zone.
		String begTime = sDateFormat.format(new Date(date.getTime())) + "+08:00";
		// 7*24*60*60*1000 is 604,800,000 ms, one week, which still fits in an int.
		String endTime = sDateFormat.format(new Date(date.getTime() + 7 * 24 * 60 * 60 * 1000)) + "+08:00";
		Log.i(TAG, "begTime: " + begTime);
		Log.i(TAG, "endTime: " + endTime);
		xmlBody = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" 
				+ "<sayhello version=\"1\">" 
				+ "<reportdate>" + begTime + "</reportdate>" 
				+ "</sayhello>";
		Log.i(TAG, "httpHost: " + httpHost);
		Log.i(TAG, xmlBody);
		try {
			xmlStr = httpRequest(httpHost, xmlBody);
			Log.d(TAG, "response: [" + xmlStr + "]");
			// A null response makes indexOf throw, and the catch below returns the exception text
			// instead.
			if (xmlStr.indexOf("ERROR:") == 0) {
				return xmlStr;
			}

			// The status is cut from between status=" and " version=, so it relies on that
			// attribute order in the reply.
			String status = KDMUtils.substring(xmlStr, "status=\"", "\" version=");
			Log.i(TAG, "status: " + status);
			// Any status other than "0" is returned as text like "ERROR:1"; a missing servertime
			// element gives "Unknown".
			if (!status.equals("0")) {
				return "ERROR:"+status;
			}
			String servertime = KDMUtils.substring(xmlStr, "<servertime>", "</servertime>");
			if (servertime == null) {
				return "Unknown";
			}
			return servertime;
		} catch (Exception e) {
			Log.e("Exception", e.toString());
			return e.toString();
		}
	}
}
