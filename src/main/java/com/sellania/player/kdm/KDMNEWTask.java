/*
 * Runs one KDM command on a background thread and hands its result string to a KDMPlayer callback
 * on the main thread. doInBackground reads the command name and positional arguments, calls the
 * matching KDMInterface or KDMKey method while holding the KDMTask class lock, and builds a reply
 * of the form command[result]. Its finally block then signals the onTaskFinish listener, which
 * KDMRequest's worker waits on before it starts the next queued request. onPostExecute routes the
 * reply by its leading command name. For GetList and Status it also passes an object that
 * doInBackground moved out of a static field of KDMMetadata or KDMStatus.
 */
package com.sellania.player.kdm;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

public class KDMNEWTask extends AsyncTask<String, Integer, String> {
private static final String TAG = "KDMNEWTask";
	
	/**
	 * Target of every callback in onPostExecute; it is set only when the constructor receives a
	 * non-null context.
	 */
	private KDMPlayer mPlayer = null;
	
	/**
	 * Told once per doInBackground run that has at least two params, from the background thread,
	 * whether the command succeeded or threw; when null the finish is only logged.
	 */
	private onTaskFinish mFinish = null;
	
	/**
	 * Carries the movie list from doInBackground to onPostExecute; it is cleared once it has been
	 * delivered.
	 */
	private ArrayList<KDMMetadata> mMovieList = null;
	
	/**
	 * Carries the play status from doInBackground to onPostExecute in the same way as mMovieList,
	 * and is cleared after delivery.
	 */
	private KDMStatus mStatus = null;
	
	/**
	 * The context is only tested, not stored; a null context leaves both the player and the
	 * listener null.
	 */
	public KDMNEWTask(Context context, KDMPlayer player, onTaskFinish onFinish) {
	    if (null != context) {
            mPlayer = player;
            mFinish = onFinish;
	    } else {
	        Log.e(TAG, "context NULL!!!!!!!!!!!!");
	    }
	}
	
	/**
	 * onFinish receives params[1] and runs on the task's background thread, not on the main
	 * thread.
	 */
	public static interface onTaskFinish {
		void onFinish(String str);
	}

	@Override
	protected String doInBackground(String... params) {
		String res = null;
		String connStr = null;
	    String command = null;
	    String devid = null;
	    String filmPath = null;
	    String uuid = null;
	    String regUrl = null;
	    String uuid2 = null;
	    String key = null;
	    String resume = null;
	    String type = null;
	    String server = null;
	    String cert = null;
	    // params: connection, command, then command-specific arguments by position
	    if (1 < params.length) {
	        connStr = params[0];
	        command = params[1];
	        // One slot feeds several names because each command reads only the ones it needs. For
	        // example, Play reads params[2] as uuid, params[3] as resume and params[4] as type,
	        // while InitKdm reads the same slots as devid and regUrl.
	        if (2 < params.length) {
	            devid = params[2];
	            filmPath = params[2];
	            uuid = params[2];
	        }
	        if (3 < params.length) {
	            regUrl = params[3];
	            uuid2 = params[3];
	            key = params[3];
	            resume = params[3];
	            cert = params[3];
	        }
	        if (4 < params.length) {
	            type = params[4];
	            server = params[4];
	        }
			// Any other block synchronized on the KDMTask class object waits here, so a concurrent
			// task cannot take the static movie list or status that this command leaves behind.
			synchronized (KDMTask.class) {
				
				try {
					// An unrecognised command leaves res null, which onPostExecute logs as a
					// failure.
					if (null != command && command.equals("InitKdm")) {
						String url = regUrl;
		                if (url.startsWith("http://")) {
		                    url = url.replace("http://", "");
		                }
		                res = command + "[" + KDMInterface.init(devid, url) + "]";
		            } else if (null != command && command.equals("UninitKdm")) {
	                    res = command + "[" + KDMInterface.uninit() + "]";
		            } else if (null != command && command.equals("GetVer")) {
	                    // The version reply carries a "NULL:" prefix inside the brackets, giving
	                    // "GetVer[NULL:" followed by the version and "]".
	                    res = command + "[NULL:" + KDMInterface.getKdmVersion() + "]";
		            } else if (null != command && command.equals("GetList")) {
                        res = command + "[" + KDMInterface.getMovieList(filmPath) + "]";
                        // The list is read from the static field right after getMovieList returns,
                        // and the field is reset to null so a later GetList starts empty.
                        mMovieList = KDMMetadata.mMovieList;
                        KDMMetadata.mMovieList = null;
		            } else if (null != command && command.equals("GetKDM")) {
					    Log.d(TAG, "devid: " + devid);
					    Log.d(TAG, "uuid: " + uuid2);
					    // Keys come from KDMKey rather than KDMInterface, using params[2] as
					    // devid, params[3] as uuid2 and params[4] as server.
					    String kdmval = KDMKey.getKey(devid, uuid2, server);
					    if (null != kdmval) {
                            // Replies starting with "ERROR" or "Unknown" are passed through
                            // unchanged and without the uuid suffix.
                            if (0 == kdmval.indexOf("ERROR") || 0 == kdmval.indexOf("Unknown")) {
                                res = command + "[" + kdmval + "]";
                            } else {
                                // Successful keys arrive XML-escaped and are unescaped before
                                // delivery, so "a&lt;b" becomes "a<b".
                                kdmval = KDMUtils.replace(kdmval, "&amp;", "&");
                                kdmval = KDMUtils.replace(kdmval, "&apos;", "\'");
                                kdmval = KDMUtils.replace(kdmval, "&quot;", "\"");
                                kdmval = KDMUtils.replace(kdmval, "&lt;", "<");
                                kdmval = KDMUtils.replace(kdmval, "&gt;", ">");
                                // A key "a<b" for uuid "u1" yields "GetKDM[a<b][u1]".
                                res = command + "[" + kdmval + "]" + "[" + uuid2 + "]";
                            }
                        } else {
                            // A null key yields the fixed reply "GetKDM[ERROR:100000]".
                            res = command + "[ERROR:100000]";
					    }
            		} else if (null != command && command.equals("SetKDM")) {
            	        res = command + "[" + KDMInterface.setToken(key, uuid) + "]";
            	    } else if (null != command && command.equals("Play")) {
            	        // Resume is true only for the exact text "TRUE", and "2" parses to 2. A
            	        // non-numeric type throws NumberFormatException, but the finally block
            	        // still signals the listener.
            	        res = command + "[" + KDMInterface.start(uuid, resume.equals("TRUE"), Integer.valueOf(type)) + "]";
		            } else if (null != command && command.equals("Pause")) {
                    	res = command + "[" + KDMInterface.pause() + "]";
		            } else if (null != command && command.equals("Resume")) {
                    	res = command + "[" + KDMInterface.resume() + "]";
		            } else if (null != command && command.equals("Stop")) {
                    	res = command + "[" + KDMInterface.stop() + "]";
		            } else if (null != command && command.equals("Status")) {
                    	res = command + "[" + KDMInterface.getPlayStatus() + "]";
                    	mStatus = KDMStatus.mStatus;
                    	KDMStatus.mStatus = null;
		            } else if (null != command && command.equals("SetCert")) {
		                res = command + "[" + KDMInterface.setCert(devid, cert) + "]";
		            }
				} finally {
					// The listener fires here on the background thread before onPostExecute runs,
					// so the worker may start the next request before this reply reaches the
					// player.
					if (null != mFinish) {
						mFinish.onFinish(command);
					} else {
						Log.w(TAG, "===========>connect: " + connStr);
						Log.e(TAG, "===========>onFinish NULL!");
					}
				}
			}
		} else {
			res = "PARAMS ERROR";
		}
		
		return res;
	}

	@Override
	protected void onPostExecute(String result) {
		Log.i(TAG, "===========>onPostExecute");
		super.onPostExecute(result);
		// Matches the command name that opens the result, so a payload that holds another command's
		// name, such as a key, still reaches its own callback.
		if (null == result) {
			Log.e(TAG, "===========>onPostExecute failed.");
		} else if (result.startsWith("InitKdm")){
			mPlayer.initNewCallback(result);
		} else if (result.startsWith("UninitKdm")){
            mPlayer.uninitNewCallback(result);
		} else if (result.startsWith("GetVer")){
			mPlayer.getVerNewCallback(result);
		} else if (result.startsWith("GetList")){
		    // doInBackground took the movie list from the static field under the lock, so each list
		    // reaches only its own callback.
		    mPlayer.getMovieListNewCallback(result, mMovieList);
		    // Clearing the list drops the task's reference to it once it has been delivered.
		    mMovieList = null;
		} else if (result.startsWith("GetKDM")){
		    mPlayer.getKDMKeyInlineCallback(result);
    	} else if (result.startsWith("SetKDM")){
    	    mPlayer.setKeyNewCallback(result);
    	} else if (result.startsWith("Play")){
    	    mPlayer.playNewCallback(result);
		} else if (result.startsWith("Pause")){
         	mPlayer.pauseNewCallback(result);
		} else if (result.startsWith("Resume")){
            mPlayer.resumeNewCallback(result);
        } else if (result.startsWith("Stop")){
            mPlayer.stopNewCallback(result);
		} else if (result.startsWith("Status")){
		    // The status object is whatever KDMStatus.mStatus held after getPlayStatus returned,
		    // so it may be null.
		    mPlayer.statusNewCallback(result, mStatus);
		    mStatus = null;
		} else if (result.startsWith("SetCert")){
		    mPlayer.setCertNewCallback(result);
		} else {
        	Log.e(TAG, "===========>onPostExecute failed.");
        }
	}
	
}
