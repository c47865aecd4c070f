// Stand-in for TCL's TV picture manager: there is no video window here, so scaling it does nothing.
package com.tcl.tvmanager;

import android.content.Context;

import com.tcl.tvmanager.vo.EnTCLWindow;
import com.tcl.tvmanager.vo.VideoWindowRect;

public class TTvPictureManager {
	private static final TTvPictureManager mInstance = new TTvPictureManager();

	public static TTvPictureManager getInstance(Context context) {
		return mInstance;
	}

	public void scaleVideoWindow(EnTCLWindow window, VideoWindowRect rect) {
	}
}
