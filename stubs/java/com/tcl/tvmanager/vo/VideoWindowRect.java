// Stand-in for TCL's video window rectangle, as TTvPictureManager takes it.
package com.tcl.tvmanager.vo;

public class VideoWindowRect {
	public int x;
	public int y;
	public int width;
	public int height;
}
