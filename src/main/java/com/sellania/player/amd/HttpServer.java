/*
 * NanoHTTPD subclass that serves local files to the player over HTTP. The request URI is used
 * directly as a file path. A path ending in .m3u8 is opened immediately; any other path is polled
 * through IGoPlayer.getSource every 200 ms until it returns 0 or stop is called. Every response is
 * chunked and labelled video/mp2t.
 */
package com.sellania.player.amd;

import android.content.Context;
import android.util.Log;

import com.sellania.player.GoPlayer;
import com.sellania.player.IGoPlayer;

import fi.iki.elonen.NanoHTTPD;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Map;

public class HttpServer extends NanoHTTPD {
	private static final String TAG = "HttpServer";
	protected Context mContext = null;
	protected GoPlayer mPlayer = null;
	/**
	 * The flag is volatile because stop runs on a different thread from the serve loops that read
	 * it.
	 */
	private volatile boolean running = false;
	private int index = 1;

	public HttpServer(Context context, GoPlayer player, int port) {
		super(port);
		running = true;
		mContext = context;
		mPlayer = player;

		Log.v(TAG, "new HttpServer");
	}

	@Override
	public void stop() {
		running = false;
		super.stop();
	}

	@Override
	public Response serve(String uri, Method method, Map<String, String> header, Map<String, String> parameters, Map<String, String> files) {
		Log.v(TAG, "==>uri: "+uri);

		InputStream is = null;
		try {
			if(uri.endsWith(".m3u8")) {
				is = new FileInputStream(uri);
			} else {
				boolean found = false;
				// Wait until the segment is available or the server stops.
				while(running) {
					if(IGoPlayer.getSource(uri) == 0) {
						found = true;
						break;
					}
					Thread.sleep(200);
				}
				// This path is reached only when stop ends the wait before the segment is ready.
				if(!found) return null;
				if(found)
					is = new FileInputStream(uri);
			}

			return newChunkedResponse(Response.Status.OK, "video/mp2t", is);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Reached when the file cannot be opened or the polling sleep is interrupted.
		return newChunkedResponse(Response.Status.NOT_FOUND, "video/mp2t", null);
	}
}
