/*
 * Wraps a native KDM playback library behind static Java methods. A static initializer loads the
 * JNI bridge, and kdmInit(Context) then points it at a second library in the app's files
 * directory, enabling isSupport() on success. Movie lists and playback status reach Java through
 * onMoviesCallback and onStatusCallback, which fill the shared static fields
 * KDMMetadata.mMovieList and KDMStatus.mStatus. getMovieList and getPlayStatus set those fields
 * back to null when the native query fails. The Java wrappers skip native calls when the bridge
 * did not load.
 */
package com.sellania.player.kdm;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

public class KDMInterface {
	//错误码
	private static final String TAG = "KDMInterface";
	public static final int ERR_LIB_NOT_FOUND       = 1001;  // 库不存在
	public static final int ERR_LIB_READ_LIMITED    = 1002;  // so库文件无读权限
	public static final int ERR_LIB_OPEN_FAILED     = 1003;  // so库打开错误
	public static final int ERR_FUNC_NOT_FOUND      = 1004;  // 某些静态函数找不到
	//私有
	private static final String LIBFILE = "armeabi/libkdmServer.so";
	/**
	 * True only when the static initializer loaded the bridge; kdmInit(Context), getKdmVersion,
	 * getMovieList and getPlayStatus check it before any native call.
	 */
	private static boolean loadLibrary = false;
	/**
	 * Set true only by kdmInit(Context) when the native init returns 0; nothing in this class sets
	 * it back to false.
	 */
	private static boolean jniSupport = false;
	static {
		try{
			Log.i(TAG, "Trying to load libkdmserver-jni.so.");
			// Android maps the name to libkdmserver-jni.so; if that fails, the
			// UnsatisfiedLinkError is caught so the class still loads with loadLibrary false.
			System.loadLibrary("kdmserver-jni");
			loadLibrary = true;
			Log.i(TAG, "Load libkdmserver-jni.so successfully!");
		}catch(UnsatisfiedLinkError e){
			loadLibrary = false;
			Log.w(TAG, "Failed to load libkdmserver-jni.so!");
		}
	}
	private static native int kdmInit(String path);
	public static native void kdmUninit();

	public static native int init(String devid,String url);
	// 终端SDK版本号
	private static native int getVersion();
	public static native int uninit();

	private static native int getList(String path); 
	private static native int getStatus();
	
	public static native int setCert(String devid, String cert);
	public static native int setToken(String token,String uuid);
	public static native int start(String uuid, boolean resume, int type);
	public static native int stop();
	public static native int pause();
	public static native int resume();
	// 判断SO库
	public static boolean isSupport(){
		return jniSupport;
	}
	// 初始化SDK
	public static void kdmInit(Context context){
		String libPath = context.getFilesDir().getAbsolutePath()+"/"+LIBFILE;
		// Success turns the library on for isSupport(). Only the four listed codes are logged;
		// the caller gets nothing back.
		if (!loadLibrary) return;
		
		// A missing file is only logged; the native init is not attempted and jniSupport keeps its
		// earlier value.
		boolean exists = new File(libPath).exists();
		if (exists){
			switch(kdmInit(libPath)){
				case 0:
					jniSupport = true;
					break;
				case ERR_LIB_NOT_FOUND:
					Log.w(TAG, "kdmInit: ERR_LIB_NOT_FOUND");
					break;
				case ERR_LIB_READ_LIMITED:
					Log.w(TAG, "kdmInit: ERR_LIB_READ_LIMITED");
					break;
				case ERR_LIB_OPEN_FAILED:
					Log.w(TAG, "kdmInit: ERR_LIB_OPEN_FAILED");
					break;
				case ERR_FUNC_NOT_FOUND:
					Log.w(TAG, "kdmInit: ERR_FUNC_NOT_FOUND");
					break;
			}
		}else{
			Log.w(TAG, libPath+" Inexistence!!!");
		}
	}
	// 获取版本号
	public static String getKdmVersion(){
		String version = null;
		
		// The native value packs three decimal fields as major*10000 + minor*100 + micro, so 20105
		// gives "2.1.5"; without the bridge the method returns null.
		if (loadLibrary) {
			int ver = getVersion();
			int major = ver/10000;
			int minor = (ver%10000)/100;
			int micro = (ver%10000)%100;
			Log.i(TAG, "major: "+major);
			Log.i(TAG, "minor: "+minor);
			Log.i(TAG, "micro: "+micro);
			version = major+"."+minor+"."+micro;
		}
		
		Log.i(TAG, "version: "+version);
		return version;
	}

	// 影片列表 
	public static int getMovieList (String path){
		if (!loadLibrary) return -1;
		
		// Any non-zero result drops the whole list to null, so a failed query leaves no partial
		// list; on success the list stays as the callbacks filled it.
		int res = getList(path);
		if (res != 0){
			KDMMetadata.mMovieList = null;
		}
		return res;
	}
	
	// 播放状态
	public static int getPlayStatus(){
		if (!loadLibrary) return -1;
		
		int res = getStatus();
		if (res != 0){
			KDMStatus.mStatus = null;
		}
		return res;
	}
	// 回调接口
	public static void onMoviesCallback(String name, String uuid, int duration, int resume,
		String start, String expire, int count) {
		Log.i(TAG, "onMoviesCallback("+name+", "+uuid+", "+duration+", "+resume+", "+start
				+", "+expire+", "+count+")");
		
		// The list is created on the first callback and each call appends one entry, so entries
		// add up until something sets mMovieList to null.
		if (KDMMetadata.mMovieList == null){
			KDMMetadata.mMovieList = new ArrayList<KDMMetadata>();
		}
		if (KDMMetadata.mMovieList != null){
			KDMMetadata mMetadata = new KDMMetadata();
			mMetadata.setTitleName(name);
			mMetadata.setTitleUuid(uuid);
			mMetadata.setTitleDuration(""+duration);
			mMetadata.setTitleResume(""+resume);
			mMetadata.setTitleAuthorizeStart(start);
			mMetadata.setTitleAuthorizeExpire(expire);
			mMetadata.setTitleAuthorizeCount(""+count);
			KDMMetadata.mMovieList.add(mMetadata);
		}
	}
	public static void onStatusCallback(String name, String uuid, int duration, int position,
		int speed, String remote, int state, boolean buffer, int errno) {
		String mSpeed = null;
		Log.i(TAG, "onStatusCallback("+name+", "+uuid+", "+duration+", "+position+", "+speed
				+", "+remote+", "+state+", "+buffer+", "+errno+")");
        
		// Fields are filled only while mStatus is null; once a status object exists, later
		// callbacks leave it unchanged until it is reset, e.g. by a failed getPlayStatus.
		if(KDMStatus.mStatus == null) {
			KDMStatus.mStatus = new KDMStatus();
			
			// States 3 and 4 both map to FREE; any other value makes no setState call.
			switch (state) {
				case 0:
					KDMStatus.mStatus.setState(KDMStatus.StatusType.NULL);
					break;
				case 1:
					KDMStatus.mStatus.setState(KDMStatus.StatusType.PLAYING);
					break;
				case 2:
					KDMStatus.mStatus.setState(KDMStatus.StatusType.PAUSING);
					break;
				case 3:
				case 4:
					KDMStatus.mStatus.setState(KDMStatus.StatusType.FREE);
					break;
			}
			KDMStatus.mStatus.setBuffer(buffer);
			KDMStatus.mStatus.setName(name);
			KDMStatus.mStatus.setUuid(uuid);
			KDMStatus.mStatus.setDuration(""+duration);
			// Integer division truncates, so a position of 65400 is stored as "65".
			KDMStatus.mStatus.setCurrent(""+position/1000);
			KDMStatus.mStatus.setRemote(remote);
			
			int k = 0, m = 0;
			// The comparisons are strict, so 1024 stays "1024B/s". For 3000000: k=2929, which
			// exceeds 1024, so m=2 and k=(2929%1024)*100/1024=86, giving "2.86MB/s".
			if (1024 < speed){
				k = speed/1024;
				if (1024 < k){
					m = k/1024;
					k = (k%1024)*100/1024;
					// A k below 10 gets a leading zero so the digits read as hundredths: k=5
					// yields "1.05MB/s", not "1.5MB/s".
					mSpeed = m+"."+(k<10?"0":"")+k+"MB/s";
				}else{
					// This branch covers k up to 1024 inclusive, so a speed of 1048576 prints as
					// "1024KB/s".
					mSpeed = k+"KB/s";
				}
			}else{
				mSpeed = speed+"B/s";
			}
			KDMStatus.mStatus.setSpeed(mSpeed);
			KDMStatus.mStatus.setErrno(errno);
		}
	}
}
