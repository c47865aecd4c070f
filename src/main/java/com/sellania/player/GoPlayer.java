/*
 * Wraps a native playback library behind an instance API. The static block loads the JNI library,
 * and the constructor starts a local HTTP server on port 7179 before initializing the native side
 * with the given surface. Every control method forwards to a static native call in IGoPlayer, so
 * all instances drive the same native state. prepareAsync stores the caller's callback, sets the
 * source, and then hands three MediaPlayer listener objects to native code; each listener informs
 * the native layer first and the stored callback second. The expected order is to construct, call
 * prepareAsync, use the control methods, and call release last.
 */
package com.sellania.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;

import com.sellania.player.amd.HttpServer;

import java.io.IOException;

public class GoPlayer {
	private static final String TAG = "GoPlayer";
	// player type
	public static int AMD_PLAYER = 0;
	public static int OMX_PLAYER = 1;
	protected int mType;
	// variable
	private HttpServer httpServer = null;
	private Context mContext = null;
	private GoPlayer mGoPlayer = null;
	private OnEventCallback mOnEventCallback;  

	static {
		// This actually does the library loading.
		try {
			Log.w(TAG, "Trying to load local libraries");
			// The library is loaded from the app's own library path first, and the absolute system
			// path is tried only on UnsatisfiedLinkError. If that second load also fails, the
			// error propagates and the class cannot be initialized.
			System.loadLibrary("goplayer-jni");
			Log.i(TAG, "Successfully loaded local libraries!");
		} catch (UnsatisfiedLinkError e) {
			Log.d(TAG, "Failed. Trying to load certified libraries");
			System.load("/system/lib/libgoplayer-jni.so");
			Log.i(TAG, "Successfully loaded certified libraries!");
		}
	}

	public interface OnEventCallback {
		void onPrepared(GoPlayer mp);
		void onCompleted(GoPlayer mp);
		boolean onError(GoPlayer mp, int what, int extra);
	}

	public GoPlayer(Context context, Surface surface, final int type) {
		mType = type;
		mContext = context;
		mGoPlayer = this;
		try  { 
			// A failed server start is only printed, so construction continues and native init
			// still runs without a working local server.
			httpServer = new HttpServer(context, this, 7179);
			httpServer.start();
		}catch(IOException ioe)  {
			ioe.printStackTrace();
		}
		// The mode passed to native init is always 0, whatever type was given.
		IGoPlayer.init(context, surface, 0);
	}

	public void release() {
		// The server is stopped before uninit, which clears its running flag so any serve call
		// still polling for a segment exits. A second release throws NullPointerException because
		// httpServer is already null.
		httpServer.stop();
		httpServer = null;
		IGoPlayer.uninit();
		try {
			mGoPlayer.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		mGoPlayer = null;
	}

	public int prepareAsync(String path, OnEventCallback onCallback) {
		long lastTime, currTime;
		// The result stays -1 when onCallback is null, because break leaves the do-while(false)
		// block before any native call.
		int res = -1; 

		do {
			if(onCallback == null)
				break;
			mOnEventCallback = onCallback;

			lastTime = System.currentTimeMillis();
			res = IGoPlayer.setSource(path);
			currTime = System.currentTimeMillis();
			Log.v(TAG, "setSource: "+res+", cost: "+(currTime-lastTime)+"ms");
			if(res == 0) {
				lastTime = System.currentTimeMillis();
				// The listeners are handed to native code, which invokes them later to report the
				// prepared, completed and error events.
				res = IGoPlayer.prepareAsync(preListener, cmpListener, errListener);
				currTime = System.currentTimeMillis();
				Log.v(TAG, "prepare: "+res+", cost: "+(currTime-lastTime)+"ms");
			} else {
				// A nonzero setSource result is reported synchronously through onError(0, 0), and
				// that same code is then returned.
				mOnEventCallback.onError(mGoPlayer, 0, 0);
			}
		}while(false);

		return res;
	}

	public int reset() {
		return IGoPlayer.reset();
	}

	public int seek(int step) {
		return IGoPlayer.seek(step);
	}

	public int start() {
		return IGoPlayer.start();
	}

	public int pause() {
		return IGoPlayer.pause();
	}

	public int resume() {
		return IGoPlayer.resume();
	}

	public int stop() {
		return IGoPlayer.stop();
	}

	public int duration() {
		return IGoPlayer.getDuration();
	}
	public int position() {
		return IGoPlayer.getPosition();
	}

	private MediaPlayer.OnPreparedListener preListener = new MediaPlayer.OnPreparedListener() {
		public void onPrepared(MediaPlayer mp) {
			IGoPlayer.onPrepared();
			// mOnEventCallback is set only by prepareAsync, so this check covers events that
			// arrive before any prepare call.
			if(mOnEventCallback != null)
				mOnEventCallback.onPrepared(mGoPlayer);
		}
	};

	private MediaPlayer.OnCompletionListener cmpListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			IGoPlayer.onCompleted();
			if(mOnEventCallback != null)
				mOnEventCallback.onCompleted(mGoPlayer);
		}
	};

	private MediaPlayer.OnErrorListener errListener = new MediaPlayer.OnErrorListener() {
		public boolean onError(MediaPlayer mp, int what, int extra) {
			IGoPlayer.onError(what, extra);
			if(mOnEventCallback != null)
				mOnEventCallback.onError(mGoPlayer, what, extra);
			return false;
		}
	};
}
