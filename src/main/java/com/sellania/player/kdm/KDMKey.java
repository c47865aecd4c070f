/*
 * Requests a KDM key for one title from a server over HTTP or HTTPS. getKey checks the title id
 * against a fixed list and builds an XML request valid from one minute ago to seven days ahead. It
 * POSTs that request to the server's CreateKDM path and pulls the <kdm> or <error> element out of
 * the reply with KDMUtils.substring. Results come back as strings: the key itself, an "ERROR:"
 * prefix with a code, "Unknown", or null when an exception was thrown.
 */
package com.sellania.player.kdm;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class KDMKey {
	private static final String TAG = "KDMKey";
	private static final String CreateKDM = "/cbossservice/rest/golive/CreateKDM";
	/**
	 * Only ids in this list are requested; getKey compares with equals, so matching is exact and
	 * case-sensitive.
	 */
	private static final String[] uuidList = {
			"urn:uuid:91a60aff-7c18-4b5a-a67e-bd28c9787790", "urn:uuid:152dd2e9-4a27-4d66-91d4-ef3a156ce3d1",
			"urn:uuid:43ab503b-0f23-4c12-946c-5b819f9a4148", "urn:uuid:ca223756-70d4-4c78-9387-e812670111a8",
			"urn:uuid:9a3e8963-1c60-48b8-b14d-7186201f08fb", "urn:uuid:a257a2ce-20fd-4c9d-89df-f1bb644bf6bc",
			"urn:uuid:fea5f62a-42d9-430a-a108-b6d868f109a8", "urn:uuid:1bbf3531-1272-417b-9e21-433043df05a8",
			"urn:uuid:4b1e7787-ca29-4288-acf8-94748fbd4b33", "urn:uuid:a1c876cd-5b26-4164-a405-4465a15723f3",
			"urn:uuid:1697a089-26f7-40a5-a718-89182c687bd9", "urn:uuid:1a9ca53c-5c9b-494d-9320-5c4d1e4bef7b",
			"urn:uuid:907e73d9-de8d-4b60-a504-2b2e55cc5d15", "urn:uuid:0c46bb5f-9bd3-4c9e-8788-ef7e4b4d8c9d",
			"urn:uuid:a8eb9f92-689c-4d41-bce7-bd993287387e", "urn:uuid:bdb38899-b287-469d-8f3c-3746a68be03c",
			"urn:uuid:f37ba97e-d847-46b6-98c3-a9a810dcb510", "urn:uuid:",
			"urn:uuid:",
	};
	// 使用系统默认的证书校验
	@SuppressLint("TrulyRandom")
	private static void createTrust() throws Exception {
		// Null key and trust managers select the platform defaults. The factory is installed
		// process-wide for HttpsURLConnection, so getKey calls this before openConnection, letting
		// the new connection pick it up.
		SSLContext sc = SSLContext.getInstance("SSL");
		sc.init(null, null, new SecureRandom());
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	}

	private static String getStringFromInputStream(InputStream inputStream) throws Exception {
		String returnStr = null;
		BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
		StringBuffer buf = new StringBuffer();
		String line;
		// readLine strips line endings, so every line, including the last, is re-terminated with
		// "\n"; an empty stream yields null rather than "".
		while ((line = in.readLine()) != null) {
			buf.append(line + "\n");
		}
		if (buf.length() != 0) {
			returnStr = buf.toString();
		}
		return returnStr;
	}
	// 向服务器请求KDM密钥
	@SuppressLint("SimpleDateFormat")
	public static String getKey(String devid,String uuid,String server) {
		String reqXml = "", response = "";
		String url = server + CreateKDM;

		boolean match = false;
		// A null uuid equals no entry and also returns "ERROR:20102".
		for(int i = 0; i < uuidList.length; i ++) {
			if(uuidList[i].equals(uuid)) {
				match = true;
				break;
			}
		}
		if(!match) {
			Log.w(TAG, "[" + uuid + "] Not Found!");
			return "ERROR:20102";		
		}

		Date date = new Date();
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		// The window opens one minute before now; 7*24*60*60*1000 = 604,800,000 ms still fits in
		// an int, so the end lies exactly seven days ahead.
		String begTime = sDateFormat.format(new Date(date.getTime() - 60 * 1000)); // 1分钟（单位毫秒）
		begTime += "+08:00";
		String endTime = sDateFormat.format(new Date(date.getTime()+7*24*60 * 60 * 1000)); // 7天（单位毫秒）
		endTime += "+08:00";
		Log.i(TAG, "begTime: " + begTime);
		Log.i(TAG, "endTime: " + endTime);

		// 在给定的最大值max和最小值min（含max，含min）中得到一个随机数
		int max = 9999;//定义最大值  
		int min = 1000;//定义最小值  
		Random random = new Random();
		// nextInt(9999) gives 0..9998, and taking % 9000 then adding 1000 keeps s in 1000..9999;
		// for example 9500 becomes 500, then 1500.
		int s = random.nextInt(max) % (max - min + 1) + min;  
		// The order id is 18 characters: a fixed 14-digit prefix plus the four digits of s.
		String orderID = "12345678901234" + s;

		// 转义XML属性中的特殊字符
		String clientCode = String.valueOf(devid).replace("&", "&amp;").replace("\"", "&quot;")
				.replace("<", "&lt;").replace(">", "&gt;");
		
		reqXml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
				+ "<creatkdmrequest version=\"1\" clientcode=\""+clientCode+"\">"
				+ "<orderID>" + orderID + "</orderID>"
				+ "<filmid>" + uuid + "</filmid>"
				+ "<begintime>" + begTime + "</begintime>"
				+ "<endtime>" + endTime + "</endtime>"
				+ "<reportdate>" + begTime + "</reportdate>" + "<num>1</num>" + "</creatkdmrequest>";
		Log.i(TAG, "httpHost: " + url);
		Log.i(TAG, reqXml);
		try {
			URL reqURL = new URL(url);
			if (reqURL.getProtocol().equalsIgnoreCase("https")) {
				createTrust();
			}
			byte[] xmlData = reqXml.getBytes("utf-8");
			HttpURLConnection urlCon = (HttpURLConnection) reqURL.openConnection();
			urlCon.setDoOutput(true);
			urlCon.setDoInput(true);
			urlCon.setUseCaches(false);
			urlCon.setReadTimeout(3000); // 超时时间：3000毫秒
			urlCon.setConnectTimeout(15000); // 超时时间：15000毫秒
			urlCon.setRequestMethod("POST");
			urlCon.setRequestProperty("Content-Type", "application/xml");
			urlCon.setRequestProperty("Content-length", String.valueOf(xmlData.length));
			urlCon.setRequestProperty("Accept", "application/xml");
			DataOutputStream printout = new DataOutputStream(urlCon.getOutputStream());
			printout.write(xmlData);
			printout.flush();
			printout.close();

			// Any status other than 200 returns "ERROR:" plus the code, e.g. "ERROR:404".
			int respCode = urlCon.getResponseCode();
			Log.w(TAG, "respCode: " + respCode);
			if (HttpURLConnection.HTTP_OK == respCode) {
				response = getStringFromInputStream(urlCon.getInputStream());
				Log.d(TAG, "response: " + response);
				// The order id parsed from the reply is only logged.
				orderID = KDMUtils.substring(response, "<orderID>", "</orderID>");
				if (orderID != null) {
					Log.d(TAG, "orderID: " + orderID);
				}
				// An <error> element takes precedence over <kdm>: if both appear, the error text
				// is returned.
				String error = KDMUtils.substring(response, "<error>", "</error>");
				if (error != null) {
					Log.d(TAG, response);
					return "ERROR:" + error;
				} else {
					String kdmKey = KDMUtils.substring(response, "<kdm>", "</kdm>");
					if (kdmKey != null) {
						return kdmKey;
					} else {
						return "Unknown";
					}
				}
			} else {
				return "ERROR:" + respCode;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Exception", e.toString());
		}

		// Reached only through the catch block, e.g. on a malformed URL, a timeout or a TLS
		// failure.
		return null;
	}
}
