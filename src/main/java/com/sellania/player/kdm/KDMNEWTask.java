package com.sellania.player.kdm;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Runs one KDM command off the main thread and delivers a "Command[result]" string to the matching
 * KDMPlayer callback on the main thread.
 */
public class KDMNEWTask extends AsyncTask<String, Integer, String> {
private static final String TAG = "KDMNEWTask";
	
	private KDMPlayer mPlayer = null;
	
	private onTaskFinish mFinish = null;
	
	/**
	 * With a null context neither the player nor the finish listener is kept, so no finish signal
	 * is sent and onPostExecute has no player to call.
	 */
	public KDMNEWTask(Context context, KDMPlayer player, onTaskFinish onFinish) {
	    if (null != context) {
            mPlayer = player;
            mFinish = onFinish;
	    } else {
	        Log.e(TAG, "context NULL!!!!!!!!!!!!");
	    }
	}
	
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
	    String service = null;
	    String key = null;
	    String resume = null;
	    String type = null;
	    String dns = null;
	    String path = null;
	    // params: connection, command, then command-specific arguments by position
	    if (1 < params.length) {
	        connStr = params[0];
	        command = params[1];
	        // The same positional argument is read under several names, and which one matters
	        // depends on the command. For example, GetKDM uses params[2] as devid, while SetKDM
	        // uses it as uuid.
	        if (2 < params.length) {
	            devid = params[2];
	            filmPath = params[2];
	            uuid = params[2];
	        }
	        if (3 < params.length) {
	            regUrl = params[3];
	            service = params[3];
	            key = params[3];
	            resume = params[3];
	            path = params[3];
	        }
	        if (4 < params.length) {
	            type = params[4];
	            dns = params[4];
	        }
			// Locks KDMTask.class, so these commands never overlap with any other code holding
			// that same lock.
			synchronized (KDMTask.class) {
				
				try {
					if (null != command && command.equals("InitKdm")) {
						String url = regUrl;
		                if (url.startsWith("http://")) {
		                    url = url.replace("http://", "");
		                }
		                res = command + "[" + KDMInterface.init(devid, url) + "]";
		            } else if (null != command && command.equals("UninitKdm")) {
	                    res = command + "[" + KDMInterface.uninit() + "]";
		            } else if (null != command && command.equals("GetVer")) {
	                    res = command + "[NULL:" + KDMInterface.getKdmVersion() + "]";
		            } else if (null != command && command.equals("GetList")) {
                        res = command + "[" + KDMInterface.getMovieList(filmPath) + "]";
		            } else if (null != command && command.equals("GetKDM")) {
					    Log.d(TAG, "devid: " + devid);
					    Log.d(TAG, "uuid: " + service);
					    String kdmval = KDMKey.getKey(devid, service, dns);
					    if (null != kdmval) {
                            // Replies starting with "ERROR" or "Unknown" are passed through
                            // unchanged and without the service suffix.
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
                                res = command + "[" + kdmval + "]" + "[" + service + "]";
                            }
                        } else {
                            // A null key reply is reported as this fixed error code.
                            res = command + "[ERROR:100000]";
					    }
            		} else if (null != command && command.equals("SetKDM")) {
            	        res = command + "[" + KDMInterface.setToken(key, uuid) + "]";
            	    } else if (null != command && command.equals("Play")) {
            	        // Resume is true only for the exact, case-sensitive text "TRUE". type must
            	        // parse as an integer or a NumberFormatException is thrown, and the
            	        // finally block still runs after it.
            	        res = command + "[" + KDMInterface.start(uuid, (resume.equals("TRUE") ? true : false), Integer.valueOf(type)) + "]";
		            } else if (null != command && command.equals("Pause")) {
                    	res = command + "[" + KDMInterface.pause() + "]";
		            } else if (null != command && command.equals("Resume")) {
                    	res = command + "[" + KDMInterface.resume() + "]";
		            } else if (null != command && command.equals("Stop")) {
                    	res = command + "[" + KDMInterface.stop() + "]";
		            } else if (null != command && command.equals("Status")) {
                    	res = command + "[" + KDMInterface.getPlayStatus() + "]";
		            } else if (null != command && command.equals("SetCert")) {
		                res = command + "[" + KDMInterface.setCert(devid, path) + "]";
		            }
				} finally {
					// Runs even when a command throws, so the queue worker waiting on this signal
					// is released. It fires before onPostExecute, so the next queued command can
					// start before this result is delivered.
					if (null != mFinish) {
						mFinish.onFinish(command);
					} else {
						Log.w(TAG, "===========>connect: " + connStr);
						Log.e(TAG, "===========>onFinish NULL!");
					}
				}
			}
		} else {
			// With fewer than two params the lock and the finish signal are skipped entirely.
			res = "PARAMS ERROR";
		}
		
		return res;
	}

	@Override
	protected void onPostExecute(String result) {
		Log.i(TAG, "===========>onPostExecute");
		super.onPostExecute(result);
		// Matches by substring anywhere in the result, payload included, so the first name in this
		// chain that appears wins.
		if (null == result) {
			Log.e(TAG, "===========>onPostExecute failed.");
		} else if (result.indexOf("InitKdm") != -1){
			mPlayer.initNewCallback(result);
		} else if (result.indexOf("UninitKdm") != -1){
            mPlayer.uninitNewCallback(result);
		} else if (result.indexOf("GetVer") != -1){
			mPlayer.getVerNewCallback(result);
		} else if (result.indexOf("GetList") != -1){
		    // The movie list is handed over through a static field and then cleared, so each list
		    // reaches only one callback.
		    mPlayer.getMovieListNewCallback(result, KDMMetadata.mMovieList);
		    KDMMetadata.mMovieList = null;
		} else if (result.indexOf("GetKDM") != -1){
		    mPlayer.getKDMKeyInlineCallback(result);
    	} else if (result.indexOf("SetKDM") != -1){
    	    mPlayer.setKeyNewCallback(result);
    	} else if (result.indexOf("Play") != -1){
    	    mPlayer.playNewCallback(result);
		} else if (result.indexOf("Pause") != -1){
         	mPlayer.pauseNewCallback(result);
		} else if (result.indexOf("Resume") != -1){
            mPlayer.resumeNewCallback(result);
        } else if (result.indexOf("Stop") != -1){
            mPlayer.stopNewCallback(result);
		} else if (result.indexOf("Status") != -1){
		    // Same one-shot hand-off for the status object.
		    mPlayer.statusNewCallback(result, KDMStatus.mStatus);
		    KDMStatus.mStatus = null;
		} else if (result.indexOf("SetCert") != -1){
		    mPlayer.setCertNewCallback(result);
		} else {
        	Log.e(TAG, "===========>onPostExecute failed.");
        }
	}
	
}
