/*
 * Runs one KDM command on a background thread and hands its outcome to a KDMPlayer. The caller
 * passes a connect flag, a command name and up to three positional arguments. doInBackground sends
 * the command to KDMController or KDMKey, or gives a fixed reply, and builds a string of the form
 * "Command[outcome]". onPostExecute then routes that string by its prefix to the matching player
 * callback, along with any movie list or status object that the background step left in fields.
 * The command bodies of all KDMTask instances run under one class-wide lock.
 */
package com.sellania.player.kdm;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.List;

public class KDMTask extends AsyncTask<String, Integer, String> {

    private static final String TAG = "KDMTask";

    /**
     * Each command name is also the prefix of its result string, and onPostExecute tests the
     * prefixes in a fixed order with startsWith. A name that began with an earlier-tested name
     * would be routed to the wrong callback; none of the present names begins with another.
     */
    public static final String InitKdmTask = "InitKdm";
    public static final String UninitKdmTask = "UninitKdm";
    public static final String RegisterTask = "Register";
    public static final String RecoverTask = "Recover";
    public static final String GetVerTask = "GetVer";
    public static final String UpgradeTask = "Upgrade";
    public static final String UpdateTask = "Update";
    public static final String EffectTask = "Effect";
    public static final String GetListTask = "GetList";
    public static final String GetKDMTask = "GetKDM";
    public static final String SetKDMTask = "SetKDM";
    public static final String PlayTask = "Play";
    public static final String PauseTask = "Pause";
    public static final String ResumeTask = "Resume";
    public static final String StopTask = "Stop";
    public static final String StatusTask = "Status";
    public static final String SetCertTask = "SetCert";
    public static final String UpLogTask = "UpLog";
    public static final String ShutdownTask = "Shutdown";


    /**
     * PARAMS_ERROR is returned without a command prefix, so onPostExecute sends it to its final
     * else branch. CONN_ERROR is wrapped as "Command[Lost Connect]".
     */
    public static final String PARAMS_ERROR = "PARAMS ERROR";
    public static final String STATUS_ERROR = "STATUS ERROR";
    public static final String SEND_ERROR = "Send failed";
    public static final String CONN_ERROR = "Lost Connect";

    private KDMPlayer mPlayer = null;
    private onTaskFinish mFinish = null;
    /**
     * mMovieList and mStatus carry GetList and Status data from doInBackground to onPostExecute,
     * which clears each one after delivery.
     */
    private List<KDMMetadata> mMovieList = null;
    private KDMStatus mStatus = null;

    /**
     * The context is only checked and is never stored; when it is null, the player and the finish
     * listener stay null.
     */
    public KDMTask(Context context, KDMPlayer player, onTaskFinish Finish) {
        if (null != context) {
            mPlayer = player;
            mFinish = Finish;
        } else {
            Log.e(TAG, "context NULL!!!!!!!!!!!!");
        }
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        String result = null;
        String connect = null;
        String command = null;
        String devid = null;
        String kdmurl = null;
        String effect = null;
        String kdmPath = null;
        String uuid1 = null;
        String regurl = null;
        String uuid2 = null;
        String kdmKey = null;
        String resume = null;
        String type = null;
        String server = null;
        String cert = null;

        // Positions are: [0] connect flag, [1] command, then up to three arguments at [2], [3] and
        // [4]. Each argument slot is copied into every alias so that each branch can read the name
        // it needs. For example, {"TRUE","Play","u1","FALSE","1"} gives uuid1="u1", resume="FALSE"
        // and type="1".
        if (1 < params.length) {
            connect = params[0];
            command = params[1];

            if (2 < params.length) {
                devid = params[2];
                kdmurl = params[2];
                effect = params[2];
                kdmPath = params[2];
                uuid1 = params[2];
            }
            if (3 < params.length) {
                regurl = params[3];
                uuid2 = params[3];
                kdmKey = params[3];
                resume = params[3];
                cert = params[3];
            }
            if (4 < params.length) {
                type = params[4];
                server = params[4];
            }
        } else {
            return PARAMS_ERROR;
        }
        // The class lock keeps two tasks from using the connection at the same moment.
        synchronized (KDMTask.class) {
            KDMConnect kdmConnect = null;
            try {
                // Shutdown asks for the connection with false, and every other command asks with
                // true. A null connection returns "Command[Lost Connect]" from inside the try
                // block, so the finally block still reports onFinish.
                if (null != command && command.equals(ShutdownTask)) {
                    kdmConnect = KDMConnect.getInstance(false);
                } else {
                    kdmConnect = KDMConnect.getInstance(true);
                }
                if (kdmConnect == null) {
                    return command + "[" + CONN_ERROR + "]";
                }
                
                if (null != command && command.equals(InitKdmTask)) {
                    result = command + "[" + KDMController.initKdm(kdmConnect, devid, regurl) + "]";
                } else if (null != command && command.equals(UninitKdmTask)) {
                    result = command + "[" + KDMController.uninitKdm(kdmConnect) + "]";
                } else if (null != command && command.equals(RegisterTask)) {
                    result = command + "[" + KDMController.register(kdmConnect, devid, regurl) + "]";
                } else if (null != command && command.equals(RecoverTask)) {
                    result = command + "[" + KDMController.recover(kdmConnect) + "]";
                } else if (null != command && command.equals(GetVerTask)) {
                    result = command + "[" + KDMController.getVersion(kdmConnect) + "]";
                } else if (null != command && command.equals(UpdateTask)) {
                    result = command + "[" + KDMController.serverUpdate(kdmConnect, kdmurl) + "]";
                } else if (null != command && command.equals(EffectTask)) {
                    result = command + "[" + KDMController.takeEffect(kdmConnect, effect) + "]";
                } else if (null != command && command.equals(GetListTask)) {
                    // GetList keeps the list itself in a field; the result string only says OK or
                    // gives the error text.
                    mMovieList = KDMController.getMovieList(kdmConnect, kdmPath);
                    if (null != mMovieList) {
                        result = command + "[" + "OK" + "]";
                    } else {
                        result = command + "[" + KDMErrMsg.getMoviesErr() + "]";
                    }
                } else if (null != command && command.equals(GetKDMTask)) {
                    Log.d(TAG, "devid: " + devid);
                    Log.d(TAG, "uuid: " + uuid2);
                    // GetKDM fetches the key through KDMKey with devid, uuid2 and server, and does
                    // not use kdmConnect.
                    String strKdm = KDMKey.getKey(devid, uuid2, server);
                    if (strKdm != null) {
                        // Replies that start with ERROR or Unknown pass through unchanged. Any
                        // other reply has three XML entities decoded and gains a second bracket
                        // holding the uuid, as in "GetKDM[<key>][u1]".
                        if (strKdm.indexOf("ERROR") != 0 && strKdm.indexOf("Unknown") != 0) {
                            strKdm = KDMUtils.replace(strKdm, "&amp;", "&");
                            strKdm = KDMUtils.replace(strKdm, "&apos;", "'");
                            strKdm = KDMUtils.replace(strKdm, "&quot;", "\"");
                            result = command + "[" + strKdm + "]" + "[" + uuid2 + "]";
                        } else {
                            result = command + "[" + strKdm + "]";
                        }
                    } else {
                        // A null key is reported as a fixed error code inside the brackets.
                        result = command + "[" + "ERROR:100000" + "]";
                    }
                } else if (null != command && command.equals(SetKDMTask)) {
                    // Only whether the key is present is logged, never its value.
                    Log.d(TAG, "kdmKey: " + (null != kdmKey ? "<hidden>" : "null"));
                    result = command + "[" + KDMController.setKDM(kdmConnect, uuid1, kdmKey) + "]";
                } else if (null != command && command.equals(PlayTask)) {
                    // resume is true only for the exact text "TRUE", and type is parsed from the
                    // fifth parameter as an integer.
                    result = command + "[" + KDMController.play(kdmConnect, uuid1, resume.equals("TRUE"), Integer.valueOf(type)) + "]";
                } else if (null != command && command.equals(PauseTask)) {
                    result = command + "[" + KDMController.pause(kdmConnect) + "]";
                } else if (null != command && command.equals(ResumeTask)) {
                    result = command + "[" + KDMController.resume(kdmConnect) + "]";
                } else if (null != command && command.equals(StopTask)) {
                    result = command + "[" + KDMController.stop(kdmConnect) + "]";
                } else if (null != command && command.equals(StatusTask)) {
                    mStatus = KDMController.getPlaybackStatus(kdmConnect);
                    if (null != mStatus) {
                        result = command + "[" + "OK" + "]";
                    } else {
                        result = command + "[" + KDMErrMsg.getStatueErr() + "]";
                    }
                } else if (null != command && command.equals(SetCertTask)) {
                    result = command + "[" + KDMController.setCert(kdmConnect, devid, cert) + "]";
                } else if (null != command && command.equals(UpLogTask)) {
                    result = command + "[" + KDMController.upLog(kdmConnect) + "]";
                } else if (null != command && command.equals(ShutdownTask)) {
                    // Shutdown makes no controller call; onPostExecute only logs its OK reply.
                    result = command + "[" + "OK" + "]";
                }
            } finally {
                // A connect flag of exactly "FALSE" closes the connection with finalize(true)
                // after the command. Any other value leaves it open.
                if (null != kdmConnect && connect.equals("FALSE")) {
                    kdmConnect.finalize(true);
                }
                // onFinish runs on the worker thread with the command name, before onPostExecute
                // delivers the result. It also runs when the connection was null.
                if (null != mFinish) {
                    mFinish.onFinish(command);
                } else {
                    Log.e(TAG, "===========>onFinish NULL!");
                }
            }
            return result;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(String result) {
        Log.i(TAG, "===========>onPostExecute");
        super.onPostExecute(result);

        // Routing reads the command name that opens the result, so a payload that holds another
        // command's name, such as a key, still reaches its own callback.
        if (null == result) {
            // A command that matches no branch leaves the result null and ends up here.
            Log.e(TAG, "===========>onPostExecute failed.");
        } else if (result.startsWith(InitKdmTask)) {
            mPlayer.initKdmInlineCallback(result);
        } else if (result.startsWith(UninitKdmTask)) {
            mPlayer.uninitKdmInlineCallback(result);
        } else if (result.startsWith(RegisterTask)) {
            mPlayer.registerInlineCallback(result);
        } else if (result.startsWith(RecoverTask)) {
            mPlayer.recoverInlineCallback(result);
        } else if (result.startsWith(GetVerTask)) {
            mPlayer.getVerInlineCallback(result);
        } else if (result.startsWith(UpdateTask)) {
            mPlayer.updateInlineCallback(result);
        } else if (result.startsWith(EffectTask)) {
            mPlayer.effectInlineCallback(result);
        } else if (result.startsWith(GetListTask)) {
            // The list is handed over and then released, so the task does not keep it.
            mPlayer.getMovieListInlineCallback(result, mMovieList);
            mMovieList = null;
        } else if (result.startsWith(GetKDMTask)) {
            mPlayer.getKDMKeyInlineCallback(result);
        } else if (result.startsWith(SetKDMTask)) {
            mPlayer.setKDMKeyInlineCallback(result);
        } else if (result.startsWith(PlayTask)) {
            mPlayer.playInlineCallback(result);
        } else if (result.startsWith(PauseTask)) {
            mPlayer.pauseInlineCallback(result);
        } else if (result.startsWith(ResumeTask)) {
            mPlayer.resumeInlineCallback(result);
        } else if (result.startsWith(StopTask)) {
            mPlayer.stopInlineCallback(result);
        } else if (result.startsWith(StatusTask)) {
            // The status object is handed over and then released, in the same way as the movie
            // list.
            mPlayer.statusInlineCallback(result, mStatus);
            mStatus = null;
        } else if (result.startsWith(SetCertTask)) {
            mPlayer.setCertInlineCallback(result);
        } else if (result.startsWith(UpLogTask)) {
            mPlayer.upLogInlineCallback(result);
        } else if (result.startsWith(ShutdownTask)) {
            Log.w(TAG, "===========>ShutdownTask");
        } else {
            // A bare PARAMS_ERROR reply reaches this branch.
            Log.e(TAG, "===========>onPostExecute failed.");
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    /**
     * onTaskFinish is called from doInBackground on the worker thread, not on the main thread.
     */
    public interface onTaskFinish {
        public void onFinish(String command);
    }
}
