/*
 * JNI bindings to the library loaded by GoPlayer's static block. All methods are static, so one
 * native player state exists per process. GoPlayer treats a 0 result from setSource as success.
 * The onPrepared, onCompleted and onError methods run from GoPlayer's listeners to notify the
 * native side.
 */
package com.sellania.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.Surface;

public class IGoPlayer {
	private static final String TAG = "IGoPlayer";

	public native static int init(Context context, Surface surface, int mode);
	public native static int uninit();
	public native static int setSource(String path);
	/**
	 * HttpServer treats 0 as meaning the segment at path is ready to read.
	 */
	public native static int getSource(String path);
	public native static int getDuration();
	public native static int getPosition();
	public native static int prepareAsync(MediaPlayer.OnPreparedListener listener,
			MediaPlayer.OnCompletionListener comListener,
			MediaPlayer.OnErrorListener errListener);
	public native static int reset();
	public native static int seek(int step);
	public native static int start();
	public native static int pause();
	public native static int resume();
	public native static int stop();

	public native static int onPrepared();
	public native static int onCompleted();
	public native static int onError(int what, int extra);
}
