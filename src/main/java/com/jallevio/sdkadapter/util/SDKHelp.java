/*
 * Network helpers: a connectivity check, an HTTP request that runs on its own thread and reports
 * the body to a Handler, and a flat map-to-JSON builder. The adapter's payment flow uses
 * RequestURL and hashMapToJson together, building the order data with one and sending it with the
 * other.
 */
package com.jallevio.sdkadapter.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SDKHelp {
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network, or one not yet CONNECTED, yields false.
		return !(info == null || info.getState() != NetworkInfo.State.CONNECTED);
	}

	/**
	 * Each call starts a new thread and returns at once; the result arrives only through the
	 * handler.
	 */
	public static void RequestURL(final int type, boolean bPost, final String url, final Handler handler) {
		class URLRequst implements Runnable {
			private int m_type;
			private String m_url;
			private boolean m_bPost;
			private Handler m_handler;

			public URLRequst(int type, boolean bPost, String url, Handler handler) {
				m_type = type;
				m_url = url;
				m_bPost = bPost;
				m_handler = handler;
			}

			@Override
			public void run() {
				String result = null;
				HttpURLConnection connection = null;
				InputStreamReader input = null;

				try {
					URL u = new URL(m_url);
					connection = (HttpURLConnection) u.openConnection();
					connection.setRequestMethod(m_bPost ? "POST" : "GET");
					input = new InputStreamReader(connection.getInputStream());

					BufferedReader bufferReader = new BufferedReader(input);
					String inputLine = null;
					StringBuffer strBuffer = new StringBuffer();

					// readLine drops line breaks, so a multi-line body is joined into one line.
					while (((inputLine = bufferReader.readLine()) != null)) {
						strBuffer.append(inputLine);
					}
					result = strBuffer.toString();

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
					if (input != null) {
						try {
							input.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				// This runs after the finally block, so every request sends exactly one message,
				// with what set to type and obj set to the body or null.
				m_handler.sendMessage(m_handler.obtainMessage(m_type, result));
			}
		}

		new Thread(new URLRequst(type, bPost, url, handler)).start();
	}

	@SuppressWarnings("rawtypes")
	public static String hashMapToJson(HashMap map) {
		String string = "{";
		// HashMap iteration order is unspecified, so field order in the output can vary.
		for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			// escape backslashes and quotes so values cannot break out of the JSON string
			String value = String.valueOf(e.getValue()).replace("\\", "\\\\").replace("\"", "\\\"");
			string += "\"" + e.getKey() + "\":";
			string += "\"" + value + "\",";
		}
		// Drops the trailing comma, so {"a":"1",} becomes {"a":"1"}; an empty map has no comma,
		// lastIndexOf returns -1 and substring throws StringIndexOutOfBoundsException.
		string = string.substring(0, string.lastIndexOf(","));
		string += "}";
		return string;
	}
}
