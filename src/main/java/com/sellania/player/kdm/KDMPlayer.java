/*
 * Turns calls such as init, play, pause and stop into named tasks sent through
 * KDMRequest.execKDMTask, each with a "TRUE"/"FALSE" flag and string arguments, and reads the text
 * replies back in protected handlers that build a KDMResCode and pass it to this class's own
 * KDMListener methods, which here only log. The "inline" handlers parse bracketed markers such as
 * "[OK]", "[OK:n" or "[ERROR:n]", while the "new" handlers look only for "[0]". Playing takes two
 * steps: playKdm stores the request and sends InitKdm, and the init reply sends Play. A successful
 * Play reply starts status polling on a scheduled executor, about 500 ms apart while the state is
 * PLAYING or PAUSING. isPrepare, isStop, the pending task and the executor are shared between
 * caller threads and callbacks, and the play, stop and status paths guard them with the static
 * lock.
 */
package com.sellania.player.kdm;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class KDMPlayer implements KDMListener {
	private static final String TAG = "KDMPlayer";
	/**
	 * Created with two threads on the first successful Play reply and used only to schedule
	 * InlineRunnable status polls; stopKdm shuts it down and sets it back to null under mSyncLock,
	 * and the next successful Play reply creates a new one.
	 */
	private ScheduledExecutorService mService = null;
	
	/* Boolean */
	public final static String KeepAlive = "TRUE";
	public final static String Shutdown = "FALSE";
	
	/* KDM Type */
    public final static int DOWNLOAD = 0;
    public final static int ONLINE = 1;
    public final static int BOTH = 2;
    
	/**
	 * True from playKdm until its InitKdm reply is handled. It decides whether an init reply goes
	 * to process_init or process_play, and whether stopKdm queues Stop or sends it at once.
	 */
	private boolean isPrepare = false;
	/**
	 * isResume, mUuid and mPlay are saved by playKdm, because the Play task is sent later from the
	 * init reply handler, not from playKdm.
	 */
	private boolean isResume = false;
	/**
	 * Set by stopKdm and cleared only when Play is actually sent. While it is true, OK status
	 * replies are dropped and no new poll is scheduled.
	 */
	private boolean isStop = false;
	/**
	 * At most one deferred task and its flag. Only stopKdm fills them, and a second stop during
	 * the same prepare writes the same values again.
	 */
	private String mTaskPending = null;
	private String mBoolPending = null;
	private String mDevid = null;
	private String mUuid = null;
	private String mPlay = null;
	
	private int mType = DOWNLOAD;
	/**
	 * Time the last Status request went out. Each status reply uses it to keep polls about 500 ms
	 * apart.
	 */
	private long lastTime = 0;
	private long currTime = 0;

	private Context mContext = null;
	/**
	 * Always this object. The parsed results are sent through it, so a subclass that overrides the
	 * listener methods receives them.
	 */
	private KDMPlayer mPlayer = null;

    /**
     * Static, so it is shared by every instance. It stays null until some initKdm call gets a
     * device ID. playKdm refuses to run while it is null.
     */
    private static String mRegurl = null;
	/**
	 * Static, like mRegurl, so one lock covers the play, stop and status state of every instance.
	 */
	private static Lock mSyncLock = new ReentrantLock();
			
	/**
	 * The context is kept for the device ID lookups, the toasts and each execKDMTask call.
	 */
	public KDMPlayer(Context context) {
		Log.w(TAG, "KDMPlayer()<============================");
		mContext = context;
		mPlayer = this;
	}
	
	/**
	 * The returned int comes from the checks below or from execKDMTask. The parsed reply reaches
	 * initKdmCallback later, through initKdmInlineCallback, registerInlineCallback or
	 * initNewCallback.
	 */
	public int initKdm(KDMDeviceID.CompanyType parner, String regurl, boolean force) {
		Log.i(TAG, "initKdm(" + parner + ", " + regurl + ")");
		int res = 0;
		// A null partner returns RESCODE_PARAM_NULL before any device lookup. regurl may be null.
		if ((null != parner)) {
			mDevid = KDMDeviceID.getDeviceID(mContext, parner);
			// If the device ID lookup fails, mRegurl keeps its previous value and the call returns
			// RESCODE_DEVID_NULL without sending anything.
			if (null != mDevid) {
				// A null regurl is stored as an empty string. mRegurl still becomes non-null, and
				// that is the only condition playKdm checks.
				if (null != regurl) {
					mRegurl = regurl;
				} else {
					mRegurl = "";
				}
				// force sends Register; otherwise the normal InitKdm. Either way the result of
				// execKDMTask is passed back.
				if (force) {
				    res = KDMRequest.execKDMTask(mContext, mPlayer, "FALSE", "Register", mDevid, mRegurl);
				} else {
				    res = KDMRequest.execKDMTask(mContext, mPlayer, "TRUE", "InitKdm", mDevid, mRegurl);
				}
			} else {
	   			Log.e(TAG, "getDeviceID failed.");
	   			res = KDMResCode.RESCODE_DEVID_NULL;
			}
		} else {
   			Log.e(TAG, "param null.");
   			res = KDMResCode.RESCODE_PARAM_NULL;
		}
		return res;
	}
	
	/**
	 * No preconditions. The reply is parsed by getVerInlineCallback or getVerNewCallback.
	 */
	public int getVersion() {
		Log.i(TAG, "getVersion()");
		return KDMRequest.execKDMTask(mContext, mPlayer, "FALSE", "GetVer");
	}
		
	/**
	 * A null url returns RESCODE_PARAM_NULL. Otherwise the Update reply goes to
	 * updateInlineCallback, which sends an Effect task on success before anything is reported.
	 */
	public int upgradeKdm(String url) {
		Log.i(TAG, "upgradeKdm(" + url + ")");
		int res = 0;
		if (null != url) {
		    res = KDMRequest.execKDMTask(mContext, mPlayer, "TRUE", "Update", url);
		} else {
   			Log.e(TAG, "param null.");
   			res = KDMResCode.RESCODE_PARAM_NULL;
		}
		return res;
	}
	
	/**
	 * The media list built from the reply is passed to getMovieListCallback as it is, on success
	 * or failure.
	 */
	public int getMediaList(String path) {
		Log.i(TAG, "getMediaList(" + path + ")");
        int res = 0;
        if ((null != path)) {
            res = KDMRequest.execKDMTask(mContext, mPlayer, "FALSE", "GetList", path);
        } else {
            Log.e(TAG, "param null.");
            res = KDMResCode.RESCODE_PARAM_NULL;
        }
        return res;
	}
	
	/**
	 * All three arguments must be non-null. The device ID is looked up again on each call here,
	 * not taken from mDevid.
	 */
	public int getKdmKey(KDMDeviceID.CompanyType parner, String uuid, String server) {
		Log.i(TAG, "getKdmKey(" + parner + ", " + uuid + ", " + server + ")");
        int res = 0;
        if ((null != parner) && (null != uuid) &&(null != server)) {
            String devid = KDMDeviceID.getDeviceID(mContext, parner);
            if (null != devid) {
                res = KDMRequest.execKDMTask(mContext, mPlayer, "FALSE", "GetKDM", devid, uuid, server);
            } else {
                Log.e(TAG, "getDeviceID failed.");
                res = KDMResCode.RESCODE_DEVID_NULL;
            }
        } else {
            Log.e(TAG, "param null.");
            res = KDMResCode.RESCODE_PARAM_NULL;
        }
        return res;
	}
	
	/**
	 * Both uuid and key must be non-null. The reply goes to setKDMKeyInlineCallback or
	 * setKeyNewCallback.
	 */
	public int setKdmKey(String uuid, String key) {
		Log.i(TAG, "setKdmKey(" + uuid + ")");
        int res = 0;
        if ((null != uuid) && (null != key)) {
            res = KDMRequest.execKDMTask(mContext, mPlayer, "FALSE", "SetKDM", uuid, key);
        } else {
            Log.e(TAG, "param null.");
            res = KDMResCode.RESCODE_PARAM_NULL;
        }
        return res;
	}
	
	/**
	 * The checks run in order: uuid null gives PARAM_NULL, no earlier initKdm gives UNINITIALIZED,
	 * and a failed device lookup gives DEVID_NULL. For example, playKdm(p, "abc", true, 120)
	 * stores mUuid "abc", mPlay "120" and isResume true, then sends InitKdm. When the init reply
	 * reports OK:0, process_play sends Play with "abc", "TRUE", "120".
	 */
	public int playKdm(KDMDeviceID.CompanyType parner, String uuid, boolean resume, int pos) {
		Log.i(TAG, "playKdm(" + parner + ", " + uuid + ", " + resume + ", " + pos + ")");
	    int res = 0;
	    if (null != uuid) {
	        if (null != mRegurl) {
    	        String devid = KDMDeviceID.getDeviceID(mContext, parner);
	            if (null != devid) {
	                isResume = resume;
	                mUuid = uuid;
	                mPlay = Integer.toString(pos);
	                // This is set before the request goes out, so an init reply that comes back
	                // quickly already takes the process_play path.
	                isPrepare = true;
                    res = KDMRequest.execKDMTask(mContext, mPlayer, "TRUE", "InitKdm", devid, mRegurl);
	                // If the send itself fails, the flag is cleared. Later init replies then go to
	                // process_init, and stopKdm sends Stop directly.
	                if (0 != res) {
	                    isPrepare = false;
	                }
	            } else {
	                Log.e(TAG, "getDeviceID failed.");
	                res = KDMResCode.RESCODE_DEVID_NULL;
	            }
	        } else {
	            Log.e(TAG, "Uninitialized!");
	            res = KDMResCode.RESCODE_UNINITIALIZED;
	        }
	    } else {
	        Log.e(TAG, "param null.");
	        res = KDMResCode.RESCODE_PARAM_NULL;
	    }
        return res;
	}
	
	/**
	 * Pause and Resume change no local state. Both replies are mapped by process_pause.
	 */
	public int pauseKdm() {
		Log.i(TAG, "pauseKdm()");
        return KDMRequest.execKDMTask(mContext, mPlayer, "TRUE", "Pause");
	}

    public int resumeKdm() {
        Log.i(TAG, "resumeKdm()");
        return KDMRequest.execKDMTask(mContext, mPlayer, "TRUE", "Resume");
    }

	public int stopKdm() {
		Log.i(TAG, "stopKdm()");
		int res = 0;
        // The executor is shut down under the lock, where the status replies schedule on it, so no
        // new polls get scheduled. By default a ScheduledThreadPoolExecutor still runs delayed
        // tasks already queued at shutdown, so InlineRunnable rechecks isStop.
        // The lock also makes this check atomic with process_play. Either the prepare is still
        // running and Stop is queued in mTaskPending, to be sent right after Play, or Play has
        // already gone out and Stop is sent now. Without it, a stop arriving mid-prepare could be
        // neither queued nor sent.
        mSyncLock.lock();
        if (mService != null) {
            Log.w(TAG, "==>mService.shutdown()");
            mService.shutdown();
            mService = null;
        }
        isStop = true;
        Log.w(TAG, "====>stopKdm, isPrepare: " + isPrepare);
        // When Stop is queued, 0 is returned at once. The Stop goes out after Play from
        // process_play or initNewCallback. If the prepare fails instead, those handlers drop the
        // queued Stop, and isStop stays true.
        if (isPrepare) {
            mTaskPending = "Stop";
            mBoolPending = "FALSE";
        } else {
            res = KDMRequest.execKDMTask(mContext, mPlayer, "FALSE", "Stop");
        }
        mSyncLock.unlock();
		return res;
	}
	
	/**
	 * No preconditions and no local state changes. The reply goes to uninitKdmInlineCallback or
	 * uninitNewCallback.
	 */
	public int uninitKdm() {
        Log.i(TAG, "uninitKdm()");
        return KDMRequest.execKDMTask(mContext, mPlayer, "FALSE", "UninitKdm");
	}
	
	/**
	 * Sends UpLog with no arguments. upLogInlineCallback maps the reply and copies any DESC text.
	 */
	public int upLog() {
        Log.i(TAG, "upLog()");
        return KDMRequest.execKDMTask(mContext, mPlayer, "FALSE", "UpLog");
	}
	
	/*************************************   Inline Callbacks   **********************************/
  	private KDMResCode check_result(String result) {
  		// Returns null when none of the four markers appears, and the caller then parses the reply
  		// itself. Otherwise it returns a result of -1 with a transport or format code. The markers
  		// are tested in order, so "Lost Connect" takes priority. result must be non-null.
  		KDMResCode resCode = null;
		if (-1 != result.indexOf("Lost Connect")) {
			resCode = new KDMResCode(-1, KDMResCode.KDM_CONN_REFUSE);
			String tips = null;
            int errCode = 0;
    		// Runs ps and netstat through a shell to work out why the connection was lost. The
    		// check covers port 5001 only, and the findings affect only the log text and the
    		// toast. The returned code is KDM_CONN_REFUSE in every case.
    		String process = KDMUtils.processCmd(new String[] {"/system/bin/sh", "-c", "ps | grep kdmServer"});
    		if (null != process) {
        		tips = "kdmServer is Running";
        		String listener = KDMUtils.processCmd(new String[] {"/system/bin/sh", "-c", "netstat | grep :5001"});
        		// errCode is 0 when no kdmServer process is found, 1 when the process runs but the
        		// netstat output is null, 4 for LISTEN, 3 for CLOSE_WAIT and 2 for any other
        		// netstat output. For example, a running server whose port is in CLOSE_WAIT gives
        		// the toast "[IERR:8003]".
        		if (null != listener) {
        			if (listener.contains("LISTEN")) {
            			errCode = 4;
        				tips = tips + ", and the Listener is Ready! Why???";
        			} else if (listener.contains("CLOSE_WAIT")) {
            			errCode = 3;
        				tips = tips + ", but the connect is CLOSE_WAIT!";
        			} else {
            			errCode = 2;
        				tips = tips + ", but the Listener have been Occupied!";
        			}
        		} else {
        		    errCode = 1;
        			tips = tips + ", but no Listener!";
        		}
    		} else {
    		    errCode = 0;
    			tips = "kdmServer have died!";
    		}
    		Log.w(TAG, tips);
		    Toast.makeText(mContext, "[IERR:800" + errCode + "]", Toast.LENGTH_SHORT).show();
		} else if (-1 != result.indexOf("[null]")) {
            // A "[null]" reply is classed by the last connect error recorded in KDMErrMsg: read
            // fail and read timeout keep their own codes, and anything else counts as a send
            // failure.
            switch (KDMErrMsg.getConnectErrno()) {
                case KDMResCode.KDM_READ_FAIL:
                    resCode = new KDMResCode(-1, KDMResCode.KDM_READ_FAIL);
                    break;
                case KDMResCode.KDM_READ_TIMEOUT:
                    resCode = new KDMResCode(-1, KDMResCode.KDM_READ_TIMEOUT);
                    break;
                default:
                    resCode = new KDMResCode(-1, KDMResCode.KDM_SEND_FAIL);
                    break;
            }
		} else if (-1 != result.indexOf("PARAMS ERROR")) {
			resCode = new KDMResCode(-1, KDMResCode.KDM_PARAMS_ERROR);
		} else if (-1 != result.indexOf("STATUS ERROR")) {
            resCode = new KDMResCode(-1, KDMResCode.KDM_FORMAT_ERROR);
        }
  		return resCode;
  	}
  	
  	/**
  	 * A null error or the text "null" gives 0, and a numeric text gives that number: "12" gives
  	 * 12. Text Integer.valueOf rejects, such as "abc" or " 5", is shown as a toast and mapped to
  	 * KDM_VERSION_TOO_OLD.
  	 */
  	private int check_error(String error) {
  	    int errno = 0;
  	    try {
  	        if ((null != error) && (!error.equals("null"))) {
                errno = Integer.valueOf(error);
  	        }
  	    } catch (Exception e) {
  	        Toast.makeText(mContext, error, Toast.LENGTH_SHORT).show();
            Log.e(TAG, "=========>[" + error + "]<=========");
            Log.w(TAG, "Exception: " + e.toString());
  	        errno = KDMResCode.KDM_VERSION_TOO_OLD;
  	    }
  	    return errno;
  	}
	
  	/**
  	 * Used when no prepare is pending. A transport error from check_result is reported unchanged.
  	 * Otherwise the number after "OK:", up to the next comma, picks the result.
  	 */
  	private void process_init(String result, KDMResCode resCode) {
  		if (null == resCode) {
  			if (-1 != result.indexOf("[OK:")) {
				String errno = KDMUtils.substring(result, "OK:", ",");
				if ((null != errno) && (!errno.equals("null"))) {
    				// Unlike check_error, this parse has no catch, so a non-numeric value after
    				// "OK:" throws NumberFormatException out of the handler.
    				switch (Integer.valueOf(errno)) {
                        case KDMResCode.KDM_NO_ERROR:
                            resCode = new KDMResCode(0, 0);
                            break;
                        case KDMResCode.KDM_MISMATCH_ID:
                            resCode = new KDMResCode(-1, Integer.valueOf(errno));
                            break;
                        // For a connect failure, the CODE, URL and CONTENT fields each end at a
                        // comma and DESC ends at "]". Each field is copied only if found, and CODE
                        // must be numeric.
                        case KDMResCode.KDM_CONNECT_FAIL:
                            resCode = new KDMResCode(-1, Integer.valueOf(errno));
                            String code = KDMUtils.substring(result, "CODE:", ",");
                            String url = KDMUtils.substring(result, "URL:", ",");
                            String content = KDMUtils.substring(result, "CONTENT:", ",");
                            String desc = KDMUtils.substring(result, "DESC:", "]");
                            if ((null != code) && (!code.equals("null"))) {
                                resCode.init.setCode(Integer.valueOf(code));
                            }
                            if (null != url) {
                                resCode.init.setUrl(url);
                            }
                            if (null != content) {
                                resCode.init.setContent(content);
                            }
                            if (null != desc) {
                                resCode.init.setDesc(desc);
                            }
                            break;
                        // Sends Recover and returns with no Shutdown and no callback.
                        // recoverInlineCallback reports the outcome later.
                        case KDMResCode.KDM_RECOVER_FAIL:
                            KDMRequest.execKDMTask(mContext, mPlayer, "FALSE", "Recover");
    					    return;
                        // This code is reported as success, with the first flag set, not as a
                        // failure.
                        case KDMResCode.KDM_REGISTER_FAIL:
                            resCode = new KDMResCode(0, 0);
                            resCode.init.setFirst(true);
                            break;
                        case KDMResCode.KDM_SAVESERT_FAIL:
                        case KDMResCode.KDM_SERVER_ERROR:
                            resCode = new KDMResCode(-1, Integer.valueOf(errno));
                            String desc2 = KDMUtils.substring(result, "DESC:", "]");
                            if ((null != desc2) && (!desc2.equals("null"))) {
                                resCode.init.setDesc(desc2);
                            }
                            break;
                        default:
                            Log.e(TAG, "====>>default: " + errno);
                            resCode = new KDMResCode(-1, KDMResCode.KDM_ERROR_UNKNOWN);
                            break;
    				}
				} else {
					resCode = new KDMResCode(-1, KDMResCode.KDM_ERROR_UNKNOWN);
				}
  			} else {
   		        resCode = new KDMResCode(-1, KDMResCode.KDM_ERROR_UNKNOWN);
  			}
  		}
        // Every path that did not return reports the current mType, sends Shutdown, and only then
        // calls initKdmCallback.
        resCode.init.setType(mType);
        KDMRequest.execKDMTask(mContext, mPlayer, "FALSE", "Shutdown");
  		mPlayer.initKdmCallback(resCode);
  	}
	
  	/**
  	 * Used for the InitKdm reply while playKdm is pending. Only "[OK:" followed by 0 sends Play. A
  	 * transport error keeps its code, a missing "[OK:" gives KDM_PREFIX_FAIL, and a null or
  	 * non-zero code first sends Shutdown and then gives KDM_PREFIX_FAIL.
  	 */
  	private void process_play(String result, KDMResCode resCode) {
        Log.i(TAG, "==>process_play: " + result);
  		if (null == resCode) {
  			if (-1 != result.indexOf("[OK:")) {
				String code = KDMUtils.substring(result, "OK:", ",");
				// A non-numeric code after "OK:" makes Integer.valueOf throw here.
				if ((null != code) && (Integer.valueOf(code).intValue() == 0)) {
                    mSyncLock.lock();
                    // Play is sent before isPrepare is cleared, and the queued task after Play,
                    // all under the lock. The daemon therefore gets Play and then Stop, and
                    // stopKdm cannot slip in between.
                    KDMRequest.execKDMTask(mContext, mPlayer, "TRUE", "Play", mUuid, isResume ? "TRUE" : "FALSE", mPlay);
                    isPrepare = false;
                    isStop = false;
                    Log.i(TAG, "==>KDMTask.PlayTask: isStop: " + isStop);
                    if (null != mTaskPending) {
                        KDMRequest.execKDMTask(mContext, mPlayer, mBoolPending, mTaskPending);
                        mTaskPending = null;
                        mBoolPending = null;
                    }
                    mSyncLock.unlock();
                    return;
				} else {
                    KDMRequest.execKDMTask(mContext, mPlayer, "FALSE", "Shutdown");
				}
            }
            resCode = new KDMResCode(-1, KDMResCode.KDM_PREFIX_FAIL);
        }
        // Every failed prepare ends here: the flag is cleared, the failure goes to playCallback
        // with no status, and any queued Stop is dropped without being sent.
        isPrepare = false;
        mPlayer.playCallback(resCode, null);
        mTaskPending = null;
        mBoolPending = null;
	}
	
   
    /**
     * Shared by the pause and resume replies, so each accepts the other's failure code. "[OK]"
     * must appear after the first character, because "> 0" treats a reply that starts with it as
     * unmatched, and such a reply becomes KDM_ERROR_UNKNOWN.
     */
    private KDMResCode process_pause(String result) {
        KDMResCode resCode = check_result(result);
        if (null == resCode) {
            if (result.indexOf("[OK]") > 0) {
                resCode = new KDMResCode(0, 0);
            } else if (-1 != result.indexOf("[ERROR:")) {
             String error = KDMUtils.substring(result, "[ERROR:", "]");
                if (null != error) {
                    int errno = check_error(error);
                    switch (errno) {
                        case KDMResCode.KDM_PLAY_PAUSE_FAIL:
                        case KDMResCode.KDM_PLAY_RESUME_FAIL:
                        case KDMResCode.KDM_VERSION_TOO_OLD:
                            resCode = new KDMResCode(-1, errno);
                            break;
                        default:
                            Log.e(TAG, "stop====>>default: " + errno);
                            resCode = new KDMResCode(-1, KDMResCode.KDM_ERROR_UNKNOWN);
                            break;
                    }
                } else {
                    Log.e(TAG, "pause====>>ERROR Not Found!!!");
                    resCode = new KDMResCode(-1, KDMResCode.KDM_ERROR_UNKNOWN);
                }
            } else {
       		    resCode = new KDMResCode(-1, KDMResCode.KDM_ERROR_UNKNOWN);
            }
        }
        return resCode;
    }

	/*** inline callback ***/
	protected void initKdmInlineCallback(String result) {
		// mType is refreshed from every init reply, errors included, before routing. For example,
		// ",TYPE:1]" gives ONLINE (1), and a missing field or "null" gives DOWNLOAD. A non-numeric
		// value throws.
		Log.i(TAG, "initKdmInlineCallback: " + result);
  		KDMResCode resCode = null;
        String type = KDMUtils.substring(result, ",TYPE:", "]");
        if (null != type && !type.equals("null")) {
            mType = Integer.valueOf(type);
        } else {
            mType = DOWNLOAD;
        }
	    resCode = check_result(result);
	    // The same InitKdm reply means a plain init or the first step of playKdm, depending only
	    // on isPrepare.
	    if (!isPrepare) {
	    	process_init(result, resCode);
	    } else {
	    	process_play(result, resCode);
	    }
	}
	
    /**
     * Any "ERROR" substring gives KDM_REGISTER_FAIL. Any other reply gives result 0 but code
     * KDM_ERROR_UNKNOWN, and first is set only when the result is 0. mType is not read from this
     * reply, so it keeps its last value.
     */
    protected void registerInlineCallback(String result) {
        Log.i(TAG, "registerInlineCallback: " + result + ", mType: " + mType);
        KDMResCode resCode = check_result(result);
        if (null == resCode) {
            if (-1 != result.indexOf("ERROR")) {
                resCode = new KDMResCode(-1, KDMResCode.KDM_REGISTER_FAIL);
            } else {
                resCode = new KDMResCode(0, KDMResCode.KDM_ERROR_UNKNOWN);
            }
        }
        resCode.init.setFirst((resCode.getResult() == 0));
        resCode.init.setType(mType);
        mPlayer.initKdmCallback(resCode);
    }

    /**
     * Follows the same pattern as registerInlineCallback, but a failure carries KDM_RECOVER_FAIL
     * and first is always false.
     */
    protected void recoverInlineCallback(String result) {
        Log.i(TAG, "recoverInlineCallback: " + result + ", mType: " + mType);
        KDMResCode resCode = check_result(result);
        if (null == resCode) {
            if (-1 != result.indexOf("ERROR")) {
                resCode = new KDMResCode(-1, KDMResCode.KDM_RECOVER_FAIL);
            } else {
                resCode = new KDMResCode(0, KDMResCode.KDM_ERROR_UNKNOWN);
            }
        }
        resCode.init.setFirst(false);
        resCode.init.setType(mType);
        mPlayer.initKdmCallback(resCode);
    }

	/**
	 * "[OK]" may appear anywhere in the reply here. Anything else that is not a transport error
	 * becomes KDM_ERROR_UNKNOWN.
	 */
	protected void uninitKdmInlineCallback(String result) {
		Log.i(TAG, "uninitKdmInlineCallback: " + result);
  		KDMResCode resCode = check_result(result);
  		if (null == resCode) {
			if (-1 != result.indexOf("[OK]")){
				resCode = new KDMResCode(0, 0);
  			} else {
  				resCode = new KDMResCode(-1, KDMResCode.KDM_ERROR_UNKNOWN);
  			}
  		}
		mPlayer.uninitKdmCallback(resCode);
	}

	/**
	 * Platform is the text between the first "[" and the next ":", and version is the text from
	 * ":" to "]". For example, "X[arm:1.2]" gives "arm" and "1.2". If either part is missing, the
	 * result is KDM_ERROR_UNKNOWN.
	 */
	protected void getVerInlineCallback(String result) {
		Log.i(TAG, "getVerInlineCallback: " + result);
  		KDMResCode resCode = check_result(result);
  		if (null == resCode) {
  			String platform = KDMUtils.substring(result, "[", ":");
  			String version = KDMUtils.substring(result, ":", "]");
  			if ((null != platform) && (null != version)) {
  				resCode = new KDMResCode(0, 0);
  				resCode.version.setPlatform(platform);
  				resCode.version.setVersion(version);
  			} else {
  				resCode = new KDMResCode(-1, KDMResCode.KDM_ERROR_UNKNOWN);
  			}
  		}
  		mPlayer.getVerCallback(resCode);
	}

	/**
	 * "Update[OK]" counts only at the very start of the reply. It sends Effect with "1" and
	 * returns, and effectInlineCallback reports the upgrade.
	 */
	protected void updateInlineCallback(String result) {
		Log.i(TAG, "updateInlineCallback: " + result);
  		KDMResCode resCode = check_result(result);
        if (null == resCode) {
			if (0 == result.indexOf("Update[OK]")) {
                KDMRequest.execKDMTask(mContext, mPlayer, "FALSE", "Effect", "1");
                return;
			} else if (-1 != result.indexOf("[ERROR:")) {
                // Shutdown is sent only on this "[ERROR:" path, before the code is mapped.
                // Transport errors and unrecognised replies skip it.
                KDMRequest.execKDMTask(mContext, mPlayer, "FALSE", "Shutdown");
                String error = KDMUtils.substring(result, "[ERROR:", "]");
                if (null != error) {
                    int errno = check_error(error);
                    switch (errno) {
                        case KDMResCode.KDM_UPGRADE_PATH_INVALID:
                        case KDMResCode.KDM_UPGRADE_PATCH_INVALID:
                        case KDMResCode.KDM_VERSION_TOO_OLD:
                            resCode = new KDMResCode(-1, errno);
                            break;                      
                        default:
                            Log.e(TAG, "update====>>default: " + errno);
                            resCode = new KDMResCode(-1, KDMResCode.KDM_ERROR_UNKNOWN);
                            break;              
                    }
                } else {
                    Log.e(TAG, "update====>>ERROR Not Found!!!");
                    resCode = new KDMResCode(-1, KDMResCode.KDM_ERROR_UNKNOWN);
                }
			} else {
    			resCode = new KDMResCode(-1, KDMResCode.KDM_ERROR_UNKNOWN);
			}
        }
        mPlayer.upgradeCallback(resCode);
	}

    /**
     * The result is always success with code 0. The reply text is only logged, and check_result is
     * not consulted.
     */
    protected void effectInlineCallback(String result) {
        Log.i(TAG, "effectInlineCallback: " + result);
        KDMResCode resCode = new KDMResCode(0, 0);
        mPlayer.upgradeCallback(resCode);
    }
	
	/**
	 * Only the three media codes and KDM_VERSION_TOO_OLD pass through, and any other number
	 * becomes KDM_ERROR_UNKNOWN.
	 */
	protected void getMovieListInlineCallback(String result, List<KDMMetadata> mMovieList) {
		Log.i(TAG, "getMovieListInlineCallback: " + result);
  		KDMResCode resCode = check_result(result);
  		if (null == resCode) {
			if (-1 != result.indexOf("[OK]")) {
				resCode = new KDMResCode(0, 0);
			} else if (-1 != result.indexOf("[ERROR:")) {
         	    String error = KDMUtils.substring(result, "[ERROR:", "]");
     	        if (null != error) {
     	            int errno = check_error(error);
     	            switch (errno) {
         	        	case KDMResCode.KDM_MEDIAINFO_INCOMPLETE:
            			case KDMResCode.KDM_MEDIAINFO_NOT_FOUND:
            			case KDMResCode.KDM_MEDIA_PATH_INVALID:
            			case KDMResCode.KDM_VERSION_TOO_OLD:
                            resCode = new KDMResCode(-1, errno);
                            break;
            			default:
            			    Log.e(TAG, "getMovies====>>default: " + errno);
            	            resCode = new KDMResCode(-1, KDMResCode.KDM_ERROR_UNKNOWN);
     	            		break;		
     	            }
     	        } else {
     	            Log.e(TAG, "getMovies====>>ERROR Not Found!!!");
     	            resCode = new KDMResCode(-1, KDMResCode.KDM_ERROR_UNKNOWN);
     	        }
			} else {
    			resCode = new KDMResCode(-1, KDMResCode.KDM_ERROR_UNKNOWN);
			}
  		}
		mPlayer.getMovieListCallback(resCode, mMovieList);
	}

	/**
	 * uuid and token stay null on every failure path and are passed to the callback as they are.
	 */
	protected void getKDMKeyInlineCallback(String result) {
		Log.i(TAG, "getKDMKeyInlineCallback: " + result);
		String uuid = null;
		String token = null;
  		KDMResCode resCode = check_result(result);
  		if (null == resCode) {
            if (-1 != result.indexOf("GetKDM[ERROR:")) {
                String error = KDMUtils.substring(result, "[ERROR:", "]");
                if ((null != error) && (!error.equals("null"))) {
     				int errno = check_error(error);
     				switch (errno) {
    			       	case KDMResCode.KDM_VERSION_TOO_OLD:
    			       	case KDMResCode.KDM_PARAMS_ERROR:
    				    // The literal numbers 100001 through 100009 are passed through unchanged.
    				    // Any number not listed becomes KDM_ERROR_UNKNOWN.
    				    case 100001:
    	            	case 100002:
    				    case 100003:
    				    case 100004:
    				    case 100005:
    	            	case 100006:
    	            	case 100007:
    	            	case 100008:
    	            	case 100009:
    	    				resCode = new KDMResCode(-1, errno);
    	    				break;
    		        	default:
    		        	    Log.e(TAG, "getKDMKey====>>default: " + errno);
    	    	            resCode = new KDMResCode(-1, KDMResCode.KDM_ERROR_UNKNOWN);
    	    	            break;
    				}
                } else {
    			    Log.e(TAG, "getKDMKey====>>ERROR Not Found!!!");
    		        resCode = new KDMResCode(-1, KDMResCode.KDM_ERROR_UNKNOWN);
                }
            } else if (-1 != result.indexOf("GetKDM[Unknown]")) {
    			resCode = new KDMResCode(-1, KDMResCode.KDM_ERROR_UNKNOWN);
            } else {
    			// A successful reply holds two bracketed fields: token is the text between the
    			// first "[" and "][", and uuid is the text after "][" up to "]". If either is
    			// missing, the result is KDM_ERROR_UNKNOWN.
    			token = KDMUtils.substring(result, "[", "][");
    			uuid = KDMUtils.substring(result, "][", "]");
    			if ((null != uuid) && (null != token)) {
    				resCode = new KDMResCode(0, 0);
    			} else {
    				resCode = new KDMResCode(-1, KDMResCode.KDM_ERROR_UNKNOWN);
    			}
			}
  		}
		mPlayer.getKDMKeyCallback(resCode, uuid, token);
	}

	/**
	 * "-1 <" matches "[OK]" anywhere, including at index 0. The eight key codes and
	 * KDM_VERSION_TOO_OLD pass through, and any other number becomes KDM_ERROR_UNKNOWN.
	 */
	protected void setKDMKeyInlineCallback(String result) {
		Log.i(TAG, "setKDMKeyInlineCallback: " + result);
  		KDMResCode resCode = check_result(result);
  		if (null == resCode) {
			if (-1 < result.indexOf("[OK]")) {
				resCode = new KDMResCode(0, 0);
			} else if (-1 != result.indexOf("[ERROR:")) {
			    String error = KDMUtils.substring(result, "[ERROR:", "]");
				if (null != error) {
					int errno = check_error(error);
					switch (errno) {
			        	case KDMResCode.KDM_KEY_NO_DEVICE_ID:
                        case KDMResCode.KDM_KEY_SAVE_FAIL:
    	                case KDMResCode.KDM_KEY_VALUE_MISTAKE:
                        case KDMResCode.KDM_KEY_MISMATCH_KEY:
                        case KDMResCode.KDM_KEY_OUT_OF_DATE:
                        case KDMResCode.KDM_KEY_HAS_BEEN_USED:
                        case KDMResCode.KDM_KEY_SRC_INCOMPLETE:
    	                case KDMResCode.KDM_KEY_MISMATCH_FILM:
            			case KDMResCode.KDM_VERSION_TOO_OLD:
							resCode = new KDMResCode(-1, errno);
							break;
        				default:
        	                Log.e(TAG, "setKDMKey====>>default: " + errno);
			                resCode = new KDMResCode(-1, KDMResCode.KDM_ERROR_UNKNOWN);
			                break;
					}
				} else {
    	            Log.e(TAG, "setKDMKey====>>ERROR Not Found!!!");
    		        resCode = new KDMResCode(-1, KDMResCode.KDM_ERROR_UNKNOWN);
                }
			} else {
				resCode = new KDMResCode(-1, KDMResCode.KDM_ERROR_UNKNOWN);
			}
  		}
		mPlayer.setKDMKeyCallback(resCode);
	}

	/**
	 * On success the listener is not called here. If no stop has come in, this method creates the
	 * executor when it is missing, stamps lastTime and sends the first Status request, and the
	 * status reply then reports to playCallback.
	 */
	protected void playInlineCallback(String result) {
		Log.i(TAG, "playInlineCallback: " + result);
  		KDMResCode resCode = check_result(result);
  		if (null == resCode) {
		    if (result.indexOf("[OK]") > 0) {
	            mSyncLock.lock();
	            Log.i(TAG, "==>playInlineCallback: isStop: " + isStop);
	            if (!isStop) {
                    if (mService == null) {
                        mService = Executors.newScheduledThreadPool(2);
                    }
                    lastTime = System.currentTimeMillis();
	                KDMRequest.execKDMTask(mContext, mPlayer, "TRUE", "Status");
	            }
	            mSyncLock.unlock();
	            return;
			} else if (result.indexOf("[ERROR:") > 0) {
                // A reply whose text contains "rtk is playing]" maps to KDM_PLAY_MONOPOLY without
                // parsing its error number.
                if (result.indexOf("rtk is playing]") > 0) {
					resCode = new KDMResCode(-1, KDMResCode.KDM_PLAY_MONOPOLY);
	            } else {
	                String error = KDMUtils.substring(result, "[ERROR:", "]");
	                if (null != error) {
	                    int errno = check_error(error);
	                    switch (errno) {
	                        case KDMResCode.KDM_PLAY_READ_FAIL:
	                        case KDMResCode.KDM_PLAY_TIME_ERROR:
	                        case KDMResCode.KDM_PLAY_INIT_FAIL:
	                        case KDMResCode.KDM_PLAY_THREAD_FAIL:
	                        case KDMResCode.KDM_PLAY_MONOPOLY:
	                        case KDMResCode.KDM_PLAY_NOT_INIT:
	                        case KDMResCode.KDM_PLAY_URL_NULL:
	                        case KDMResCode.KDM_PLAY_LCE_INVALID:
	                        case KDMResCode.KDM_PLAY_KEY_OVERDUR:
	                        case KDMResCode.KDM_VERSION_TOO_OLD:
	                            resCode = new KDMResCode(-1, errno);
	                            break;
	                        default:
	                            Log.e(TAG, "play====>>default: " + errno);
	                            resCode = new KDMResCode(-1, KDMResCode.KDM_ERROR_UNKNOWN);
	                            break;
	                    }
						// For a play-time error, the UUID, BEFORE and AFTER fields end at a comma
						// and CURRENT ends at "]". Each is copied into resCode.play only when
						// present.
						if (KDMResCode.KDM_PLAY_TIME_ERROR == errno) {
							String uuid = KDMUtils.substring(result, "UUID:", ",");
							String before = KDMUtils.substring(result, "BEFORE:", ",");
							String after = KDMUtils.substring(result, "AFTER:", ",");
							String current = KDMUtils.substring(result, "CURRENT:", "]");
		                    if (null != uuid) {
								resCode.play.setUuid(uuid);
		                    }
		                    if (null != before) {
								resCode.play.setBefore(before);
		                    }
		                    if (null != after) {
		                    	resCode.play.setAfter(after);
		                    }
		                    if (null != current) {
		                    	resCode.play.setCurrent(current);
		                    }
		               }
	                } else {
	                    Log.e(TAG, "play====>>ERROR Not Found!!!");
	                    resCode = new KDMResCode(-1, KDMResCode.KDM_ERROR_UNKNOWN);
	                }
                }
            } else {
				resCode = new KDMResCode(-1, KDMResCode.KDM_ERROR_UNKNOWN);
            }
		}
		mPlayer.playCallback(resCode, null);
	}

	/**
	 * check_result comes first. An OK reply reports success with its status and may schedule the
	 * next poll, while an error reply sends Shutdown and reports a failure.
	 */
	protected void statusInlineCallback(String result, KDMStatus status) {
		Log.i(TAG, "statusInlineCallback: " + result + ", isStop: " + isStop);
  		KDMResCode resCode = check_result(result);
  		if (null == resCode) {
			if (-1 != result.indexOf("[OK]")) {
                mSyncLock.lock();
                Log.i(TAG, "==>statusInlineCallback: isStop: " + isStop);
        		// Once stopKdm has run, an OK status reply is dropped with no callback, and
        		// polling ends. The next poll is scheduled still under the lock.
        		if (!isStop) {
	    			resCode = new KDMResCode(0, 0);
    				// Only PLAYING and PAUSING schedule another poll. Any other state is still
    				// reported as success with its status, but polling ends there.
    				if ((KDMStatus.StatusType.PLAYING == status.getState()) ||
    						(KDMStatus.StatusType.PAUSING == status.getState())) {
    				    // The delay tops the gap since the last request up to 500 ms. If the
    				    // request went out 200 ms ago, the wait is 300 ms. After 500 ms or more,
    				    // or when lastTime is 0, the wait is 1 ms.
    				    long waittime = 1;
                        if (0 < lastTime) {
                            long costtime = (System.currentTimeMillis() - lastTime);
                            if (500L > costtime) {
                                waittime = 500L - costtime;
                            }
                        }
                        Log.i(TAG, "waittime: " + waittime);
                        mService.schedule(new InlineRunnable(), waittime, TimeUnit.MILLISECONDS);
    				}
                    // The lock is released before playCallback, so the listener runs without
                    // holding it, and stopKdm is not blocked while the listener runs.
                    mSyncLock.unlock();
                    Log.i(TAG, "==>statusCallback0: " + System.currentTimeMillis());
    				mPlayer.playCallback(resCode, status);
                    Log.i(TAG, "==>statusCallback1: " + System.currentTimeMillis());
                    return;
        		}
                mSyncLock.unlock();
        		return;
			} else if (-1 != result.indexOf("[ERROR:")) {
            	String error = KDMUtils.substring(result, "[ERROR:", "]");
            	if (null != error) {
            		int errno = check_error(error);
            		switch (errno) {
            		    case KDMResCode.KDM_PLAY_SOURCE_ERROR:
            		    case KDMResCode.KDM_PLAY_URL_INVALID:
            		    case KDMResCode.KDM_PLAY_RESOLVE_FAIL:
            		    case KDMResCode.KDM_PLAY_CONNECT_TIMEOUT:
            		    case KDMResCode.KDM_VERSION_TOO_OLD:
    						resCode = new KDMResCode(-1, errno);
    						break;
					    // A record failure keeps its code and copies any text after "[DESC:" up to
					    // "]".
					    case KDMResCode.KDM_PLAY_RECORD_FAIL:
    						resCode = new KDMResCode(-1, errno);
                            String desc = KDMUtils.substring(result, "[DESC:", "]");
                            if (null != desc) {
                                resCode.play.setDesc(desc);
                            }
                            break;
            			default:
			                Log.e(TAG, "status====>>default: " + errno);
            	            // Unlisted numbers become KDM_PLAY_ERROR_INTERNAL here, not
            	            // KDM_ERROR_UNKNOWN as in the other handlers.
            	            resCode = new KDMResCode(-1, KDMResCode.KDM_PLAY_ERROR_INTERNAL);
			                break;
            		}
            	} else {
    	            Log.e(TAG, "status====>>ERROR Not Found!!!");
    		        resCode = new KDMResCode(-1, KDMResCode.KDM_ERROR_UNKNOWN);
                }
            } else {
    			resCode = new KDMResCode(-1, KDMResCode.KDM_ERROR_UNKNOWN);
            }
        }
        KDMRequest.execKDMTask(mContext, mPlayer, "FALSE", "Shutdown");
        mPlayer.playCallback(resCode, status);
	}

    /**
     * pauseInlineCallback and resumeInlineCallback share process_pause and differ only in the
     * listener method they call.
     */
    protected void pauseInlineCallback(String result) {
        Log.i(TAG, "pauseInlineCallback: " + result);
        mPlayer.pauseCallback(process_pause(result));
    }

    protected void resumeInlineCallback(String result) {
        Log.i(TAG, "resumeInlineCallback: " + result);
        mPlayer.resumeCallback(process_pause(result));
    }
	
	/**
	 * "[OK]" must appear after the first character. KDM_STATE_NO_PLAYING, KDM_PLAY_STOP_FAIL and
	 * KDM_VERSION_TOO_OLD pass through, and any other number becomes KDM_ERROR_UNKNOWN. stopKdm
	 * already ended polling before this reply arrives.
	 */
	protected void stopInlineCallback(String result) {
		Log.i(TAG, "stopInlineCallback: " + result);
  		KDMResCode resCode = check_result(result);
  		if (null == resCode) {
			if (result.indexOf("[OK]") > 0) {
				resCode = new KDMResCode(0, 0);
			} else if (-1 != result.indexOf("[ERROR:")) {
				String error = KDMUtils.substring(result, "[ERROR:", "]");
				if (null != error) {
					int errno = check_error(error);
					switch (errno) {
                        case KDMResCode.KDM_STATE_NO_PLAYING:
                        case KDMResCode.KDM_PLAY_STOP_FAIL:
    	                case KDMResCode.KDM_VERSION_TOO_OLD:
    						resCode = new KDMResCode(-1, errno);
    						break;
			        	default:
			                Log.e(TAG, "stop====>>default: " + errno);
		        	        resCode = new KDMResCode(-1, KDMResCode.KDM_ERROR_UNKNOWN);
			                break;
					}
				} else {
    	            Log.e(TAG, "stop====>>ERROR Not Found!!!");
    		        resCode = new KDMResCode(-1, KDMResCode.KDM_ERROR_UNKNOWN);
                }
			} else {
				resCode = new KDMResCode(-1, KDMResCode.KDM_ERROR_UNKNOWN);
			}
  		}
		mPlayer.stopCallback(resCode);
	}

	/**
	 * In the error branch, only a number equal to KDM_NO_ERROR keeps its code, still with result
	 * -1. Any other number becomes KDM_ERROR_UNKNOWN.
	 */
	protected void setCertInlineCallback(String result) {
		Log.i(TAG, "setCertInlineCallback: " + result);
  		KDMResCode resCode = check_result(result);
  		if (null == resCode) {
			if (result.indexOf("[OK]") > 0) {
				resCode = new KDMResCode(0, 0);
			} else if (-1 != result.indexOf("[ERROR:")) {
				String error = KDMUtils.substring(result, "[ERROR:", "]");
				if (null != error) {
					int errno = check_error(error);
					switch (errno) {
					   	case KDMResCode.KDM_NO_ERROR:
    						resCode = new KDMResCode(-1, errno);
    						break;
			        	default:
			                Log.e(TAG, "setCert====>>default: " + errno);
		        	        resCode = new KDMResCode(-1, KDMResCode.KDM_ERROR_UNKNOWN);
			                break;
					}
				} else {
    	            Log.e(TAG, "setCert====>>ERROR Not Found!!!");
    		        resCode = new KDMResCode(-1, KDMResCode.KDM_ERROR_UNKNOWN);
                }
			} else {
				resCode = new KDMResCode(-1, KDMResCode.KDM_ERROR_UNKNOWN);
			}
  		}
		mPlayer.setCertCallback(resCode);
	}
	
	/**
	 * Same mapping as setCertInlineCallback. For any error number, text after "[DESC:" is also
	 * copied into resCode.uplog.
	 */
	protected void upLogInlineCallback(String result) {
		Log.i(TAG, "upLogInlineCallback: " + result);
  		KDMResCode resCode = check_result(result);
  		if (null == resCode) {
			if (result.indexOf("[OK]") > 0) {
				resCode = new KDMResCode(0, 0);
			} else if (-1 != result.indexOf("[ERROR:")) {
				String error = KDMUtils.substring(result, "[ERROR:", "]");
				if (null != error) {
					int errno = check_error(error);
					switch (errno) {
					   	case KDMResCode.KDM_NO_ERROR:
    						resCode = new KDMResCode(-1, errno);
    						break;
			        	default:
			                Log.e(TAG, "upLog====>>default: " + errno);
		        	        resCode = new KDMResCode(-1, KDMResCode.KDM_ERROR_UNKNOWN);
			                break;
					}
                    String desc = KDMUtils.substring(result, "[DESC:", "]");
                    if (null != desc) {
                        resCode.uplog.setDesc(desc);
                    }
                } else {
                    Log.e(TAG, "upLog====>>ERROR Not Found!!!");
                    resCode = new KDMResCode(-1, KDMResCode.KDM_ERROR_UNKNOWN);
                }
            } else {
				resCode = new KDMResCode(-1, KDMResCode.KDM_ERROR_UNKNOWN);
			}
  		}
		mPlayer.upLogCallback(resCode);
	}
	
	/**
	 * Runs on an executor thread. Each run sends one Status request and stamps lastTime, so the
	 * status reply can work out the next delay. Polling therefore continues only as long as
	 * replies keep scheduling new runs.
	 */
	private class InlineRunnable implements Runnable {
	    @Override
	    public void run() {
	        Log.i(TAG, "InlineRunnable...");
            mSyncLock.lock();
            if (!isStop) {
                lastTime = System.currentTimeMillis();
                KDMRequest.execKDMTask(mContext, mPlayer, "TRUE", "Status");
            } else {
                Log.i(TAG, "==>REFRESH_PROGRESS: isStop: " + isStop);
            }
            mSyncLock.unlock();
	    }
	}
	
	/**
	 * The default listener methods only log the result. Since every handler calls them through
	 * mPlayer, a subclass override receives each parsed KDMResCode.
	 */
	@Override
	public void initKdmCallback(KDMResCode resCode) {
		Log.i(TAG, "initKdmCallback: " + resCode.getResult());
	}
	
	@Override
	public void uninitKdmCallback(KDMResCode resCode) {
		Log.i(TAG, "uninitKdmCallback: " + resCode.getResult());
	}
	
	@Override
	public void getVerCallback(KDMResCode resCode) {
		Log.i(TAG, "getVerCallback: " + resCode.getResult());
	}
	
	@Override
	public void upgradeCallback(KDMResCode resCode) {
		Log.i(TAG, "upgradeCallback: " + resCode.getResult());
	}
	
	@Override
	public void getMovieListCallback(KDMResCode resCode, List<KDMMetadata> mMovieList) {
		Log.i(TAG, "getMovieListCallback: " + resCode.getResult());
	}

	@Override
	public void getKDMKeyCallback(KDMResCode resCode, String uuid, String key) {
		Log.i(TAG, "getKDMKeyCallback: " + resCode.getResult());
	}

	@Override
	public void setKDMKeyCallback(KDMResCode resCode) {
		Log.i(TAG, "setKDMKeyCallback: " + resCode.getResult());
	}

	/**
	 * Called with a null status for play and prepare results, and with the polled status for
	 * status replies.
	 */
	@Override
	public void playCallback(KDMResCode resCode, KDMStatus mStatus) {
		Log.i(TAG, "playCallback" + resCode.getResult());
	}
	
	@Override
	public void pauseCallback(KDMResCode resCode) {
		Log.i(TAG, "pauseCallback: " + resCode.getResult());
	}
	
	@Override
	public void resumeCallback(KDMResCode resCode) {
		Log.i(TAG, "resumeCallback: " + resCode.getResult());
	}
	
	@Override
	public void stopCallback(KDMResCode resCode) {
		Log.i(TAG, "stopCallback: " + resCode.getResult());
	}

	@Override
	public void setCertCallback(KDMResCode resCode) {
		Log.i(TAG, "setCert: " + resCode.getResult());
	}
	
	@Override
	public void upLogCallback(KDMResCode resCode) {
		Log.i(TAG, "upLog: " + resCode.getResult());
	}
	
    /*************************************   Service Callbacks   *********************************/
    protected void initNewCallback(String result) {
        // "[0]" must appear after the first character. Success here fixes mType to BOTH. In the
        // prepare path, Play and a Stop queued meanwhile are sent under the lock, and a failure
        // ends the prepare, as in process_play.
        Log.i(TAG, "initNewCallback: " + result);
        // Unlike process_play, a failed prepare here sends no Shutdown.
        KDMResCode resCode = null;
        if (!isPrepare) {
            if (result.indexOf("[0]") > 0) {
                mType = BOTH;
                resCode = new KDMResCode(0, 0);
            } else {
                resCode = new KDMResCode(-1, KDMResCode.KDM_ERROR_UNKNOWN);
            }
            // first is always false on this path, and the type reported is the current mType.
            resCode.init.setFirst(false);
            resCode.init.setType(mType);
            mPlayer.initKdmCallback(resCode);
        } else {
            if (result.indexOf("[0]") > 0) {
                mSyncLock.lock();
                KDMRequest.execKDMTask(mContext, mPlayer, "TRUE", "Play", mUuid, isResume ? "TRUE" : "FALSE", mPlay);
                isPrepare = false;
                isStop = false;
                if (null != mTaskPending) {
                    KDMRequest.execKDMTask(mContext, mPlayer, mBoolPending, mTaskPending);
                    mTaskPending = null;
                    mBoolPending = null;
                }
                mSyncLock.unlock();
                return;
            } else {
                resCode = new KDMResCode(-1, KDMResCode.KDM_PREFIX_FAIL);
                isPrepare = false;
                mPlayer.playCallback(resCode, null);
                mTaskPending = null;
                mBoolPending = null;
            }
        }
    }

    /**
     * Like the other new-style handlers, this one skips check_result. A "[0]" after the first
     * character is success, and anything else becomes KDM_ERROR_UNKNOWN.
     */
    protected void uninitNewCallback(String result) {
        Log.i(TAG, "uninitNewCallback: " + result);
        KDMResCode resCode = null;
        if (result.indexOf("[0]") > 0) {
            resCode = new KDMResCode(0, 0);
        } else {
            resCode = new KDMResCode(-1, KDMResCode.KDM_ERROR_UNKNOWN);
        }
        mPlayer.uninitKdmCallback(resCode);
    }


    /**
     * Uses the same platform and version split as getVerInlineCallback, but without check_result,
     * so a transport error reply yields whatever text lies between its markers.
     */
    protected void getVerNewCallback(String result) {
        Log.i(TAG, "getVerNewCallback: " + result);
        KDMResCode resCode = null;
        String platform = KDMUtils.substring(result, "[", ":");
        String version = KDMUtils.substring(result, ":", "]");
        if ((null != platform) && (null != version)) {
            resCode = new KDMResCode(0, 0);
            resCode.version.setPlatform(platform);
            resCode.version.setVersion(version);
        } else {
            resCode = new KDMResCode(-1, KDMResCode.KDM_ERROR_UNKNOWN);
        }
        mPlayer.getVerCallback(resCode);
    }

    /**
     * The list is passed on unchanged whether or not "[0]" was found.
     */
    protected void getMovieListNewCallback(String result, ArrayList<KDMMetadata> movies) {
        Log.i(TAG, "getMovieListNewCallback: " + result);
        KDMResCode resCode = null;
        if (result.indexOf("[0]") > 0) {
            resCode = new KDMResCode(0, 0);
        } else {
            resCode = new KDMResCode(-1, KDMResCode.KDM_ERROR_UNKNOWN);
        }
        mPlayer.getMovieListCallback(resCode, movies);
    }

    /**
     * Success needs "[0]" after the first character, and no error number is parsed.
     */
    protected void setKeyNewCallback(String result) {
        Log.i(TAG, "setKeyNewCallback: " + result);
        KDMResCode resCode = null;
        if (result.indexOf("[0]") > 0) {
            resCode = new KDMResCode(0, 0);
        } else {
            resCode = new KDMResCode(-1, KDMResCode.KDM_ERROR_UNKNOWN);
        }
        mPlayer.setKDMKeyCallback(resCode);
    }

    /**
     * Mirrors playInlineCallback: success starts polling under the lock unless a stop has come in.
     * A failure carries only KDM_ERROR_UNKNOWN, because no error number is parsed.
     */
    protected void playNewCallback(String result) {
        Log.i(TAG, "playNewCallback: " + result);
        KDMResCode resCode = null;
        if (result.indexOf("[0]") > 0) {
            mSyncLock.lock();
            Log.i(TAG, "==>playNewCallback: isStop: " + isStop);
            if (!isStop) {
                if (mService == null) {
                    mService = Executors.newScheduledThreadPool(2);
                }
                lastTime = System.currentTimeMillis();
                KDMRequest.execKDMTask(mContext, mPlayer, "TRUE", "Status");
            }
            mSyncLock.unlock();
            return;
        } else {
            resCode = new KDMResCode(-1, KDMResCode.KDM_ERROR_UNKNOWN);
            mPlayer.playCallback(resCode, null);
        }
    }

    /**
     * pauseNewCallback and resumeNewCallback differ only in the listener method they call.
     */
    protected void pauseNewCallback(String result) {
        Log.i(TAG, "pauseNewCallback: " + result);
        KDMResCode resCode = null;
        if (result.indexOf("[0]") > 0) {
            resCode = new KDMResCode(0, 0);
        } else {
            resCode = new KDMResCode(-1, KDMResCode.KDM_ERROR_UNKNOWN);
        }
        mPlayer.pauseCallback(resCode);
    }

    protected void resumeNewCallback(String result) {
        Log.i(TAG, "resumeNewCallback: " + result);
        KDMResCode resCode = null;
        if (result.indexOf("[0]") > 0) {
            resCode = new KDMResCode(0, 0);
        } else {
            resCode = new KDMResCode(-1, KDMResCode.KDM_ERROR_UNKNOWN);
        }
        mPlayer.resumeCallback(resCode);
    }

    /**
     * Stop success needs "[0]" after the first character. Anything else becomes KDM_ERROR_UNKNOWN.
     */
    protected void stopNewCallback(String result) {
        Log.i(TAG, "stopNewCallback: " + result);
        KDMResCode resCode = null;
        if (result.indexOf("[0]") > 0) {
            resCode = new KDMResCode(0, 0);
        } else {
            resCode = new KDMResCode(-1, KDMResCode.KDM_ERROR_UNKNOWN);
        }
        mPlayer.stopCallback(resCode);
    }

    /**
     * A "[0]" reply with a null status is reported as KDM_ERROR_UNKNOWN and ends polling. The code
     * and errno start at 0 and change only for a state other than PLAYING or PAUSING.
     */
    protected void statusNewCallback(String result, KDMStatus status) {
        Log.i(TAG, "statusNewCallback: " + result);
        KDMResCode resCode = null;
        if (result.indexOf("[0]") > 0) {
            if (status == null) {
                Log.e(TAG, "==>statusNewCallback: status NULL!!!");
                mPlayer.playCallback(new KDMResCode(-1, KDMResCode.KDM_ERROR_UNKNOWN), status);
                return;
            }
            mSyncLock.lock();
            Log.i(TAG, "==>statusNewCallback: isStop: " + isStop);
            if (!isStop) {
                int code = 0;
                int errno = 0;
                if ((KDMStatus.StatusType.PLAYING == status.getState()) ||
                        (KDMStatus.StatusType.PAUSING == status.getState())) {
                    long waittime = 1;
                    if (0 < lastTime) {
                        long costtime = (System.currentTimeMillis() - lastTime);
                        if (500L > costtime) {
                            waittime = 500L - costtime;
                        }
                    }
                    Log.i(TAG, "waittime: " + waittime);
                    mService.schedule(new InlineRunnable(), waittime, TimeUnit.MILLISECONDS);
                } else {
                    // A finished or idle state reports the status's own errno. A non-zero errno
                    // such as 7 gives result -1 with code 7, and zero gives plain success.
                    errno = status.getErrno();
                    if (errno != 0) {
                        code = -1;
                    }
                }
                mSyncLock.unlock();
                resCode = new KDMResCode(code, errno);
                Log.i(TAG, "==>statusCallback0: " + System.currentTimeMillis());
                mPlayer.playCallback(resCode, status);
                Log.i(TAG, "==>statusCallback1: " + System.currentTimeMillis());
                return;
            }
            // When stopped, an OK reply is dropped with no callback. A non-"[0]" reply is reported
            // even after a stop, and unlike statusInlineCallback no Shutdown is sent.
            mSyncLock.unlock();
        } else {
            resCode = new KDMResCode(-1, KDMResCode.KDM_ERROR_UNKNOWN);
            mPlayer.playCallback(resCode, status);
        }
    }

    /**
     * Success needs "[0]" after the first character, and any other reply becomes
     * KDM_ERROR_UNKNOWN.
     */
    protected void setCertNewCallback(String result) {
        Log.i(TAG, "setCertNewCallback: " + result);
        KDMResCode resCode = null;
        if (result.indexOf("[0]") > 0) {
            resCode = new KDMResCode(0, 0);
        } else {
            resCode = new KDMResCode(-1, KDMResCode.KDM_ERROR_UNKNOWN);
        }
        mPlayer.setCertCallback(resCode);
    }

}
