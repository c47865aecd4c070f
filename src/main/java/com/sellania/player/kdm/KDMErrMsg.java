/*
 * Holds the latest error text for three categories and a connection error number in a lazily
 * created shared instance, all reached through static methods. Each setter creates the instance if
 * needed; each getter hands the value back once and then clears it, so a second call returns null
 * or 0 until the next set.
 */
package com.sellania.player.kdm;

public class KDMErrMsg {
	private String errMsg = null;
	private String moviesErr = null;
	private String statueErr = null;
	private int connectErrno = 0;
	private static KDMErrMsg mInstance = null;
	
	public KDMErrMsg(){
		
	}
	
	public static void setErrMsg(String msgStr){
		if(mInstance == null){
			mInstance = new KDMErrMsg();
		}
		mInstance.errMsg = msgStr;
	}
	
	public static String getErrMsg(){
		String detail = null;
		if(mInstance == null){
			// Before any setter has run there is no instance, and the getters return null or 0
			// without creating one.
			return null;
		}
		if(mInstance.errMsg != null){
			detail = new String(mInstance.errMsg);
			setErrMsg(null);
		}
		
		return detail;
	}
	
	public static void setMoviesErr(String err){
		if(mInstance == null){
			mInstance = new KDMErrMsg();
		}
		mInstance.moviesErr = err;
	}
	
	public static String getMoviesErr(){
		String detail = null;
		if(mInstance == null){
			return null;
		}
		if(mInstance.moviesErr != null){
			detail = new String(mInstance.moviesErr);
			setMoviesErr(null);
		}
		return detail;
	}
	
	public static void setStatueErr(String err){
		if(mInstance == null){
			mInstance = new KDMErrMsg();
		}
		mInstance.statueErr = err;
	}
	
	public static String getStatueErr(){
		String detail = null;
		if(mInstance == null){
			return null;
		}
		if(mInstance.statueErr != null){
			detail = new String(mInstance.statueErr);
			setStatueErr(null);
		}
		return detail;
	}
	
	public static void setConnectErrno(int errno){
		if(mInstance == null){
			mInstance = new KDMErrMsg();
		}
		mInstance.connectErrno = errno;
	}
	
	public static int getConnectErrno(){
		int res = 0;
		// Zero is the "no error" value, so an errno of 0 cannot be told apart from none.
		if(mInstance == null || mInstance.connectErrno == 0){
			return res;
		}
		res = mInstance.connectErrno;
		setConnectErrno(0);
		return res;
	}
}
