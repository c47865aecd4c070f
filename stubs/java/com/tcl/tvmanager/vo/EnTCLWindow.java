// Stand-in for TCL's TV window names, as TTvPictureManager takes them.
package com.tcl.tvmanager.vo;

public enum EnTCLWindow {
	EN_TCL_MAIN
}
