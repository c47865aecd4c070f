/*
 * Queues KDM commands and runs them one at a time, each only after the previous one has signalled
 * finish. init starts a single worker thread that takes requests from a static blocking queue and
 * waits on a shared finish flag. It then posts creation of the next task to the main looper,
 * choosing KDMNEWTask when KDMInterface reports support and KDMTask otherwise. execKDMTask is the
 * producer and works only after init has created the queue. uninit clears the running flag and
 * interrupts the worker, so init can start over.
 */
package com.sellania.player.kdm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class KDMRequest {
	private static final String TAG = "KDMRequest";
	
	/**
	 * Each request carries the caller's context, player and full params array from execKDMTask to
	 * the task that the worker builds.
	 */
	private Context mContext;
	
	/**
	 * Set from params[1]; in this class it is read only for logging.
	 */
	private String mCommand;
	
	private String[] mParams;
	
	private KDMPlayer mPlayer;
	
	/**
	 * Null until init runs, and execKDMTask refuses requests while it is null. uninit leaves it in
	 * place, and the next init replaces it, which drops anything still queued.
	 */
	static LinkedBlockingQueue<KDMRequest> mTaskQueue = null;
	
	public Context getContext() {
        return mContext;
    }

    public void setContext(Context pContext) {
        mContext = pContext;
    }
	
	public String getCommand() {
        return mCommand;
    }

    public void setCommand(String pCommand) {
        mCommand = pCommand;
    }
    
    public KDMPlayer getKDMPlayer() {
        return mPlayer;
    }

    public void setKDMPlayer(KDMPlayer pPlayer) {
        mPlayer = pPlayer;
    }
    
    public String[] getParams() {
        return mParams;
    }

    public void setParams(String[] pParams) {
        mParams = pParams;
    }
    
    /**
     * 判断线程是否正在运行
     */
    private static boolean isRunning = false;
    /**
     * Uses the class monitor, the same one init locks for its check-then-set, so two concurrent
     * init calls start only one worker.
     */
    static synchronized boolean isRunning() {
        return isRunning;
    }
    private static synchronized boolean setRunning(boolean flag) {
        return isRunning = flag;
    }
    
    private static Thread mThread = null;
	
	/**
	 * A second call returns at once while the flag is set. The flag is set before the queue
	 * exists, so execKDMTask called in between still returns RESCODE_TASKQUEUE_NULL.
	 */
	public static void init(Context context) {
	    synchronized (KDMRequest.class) {
	        if (isRunning()) {
	            return;
	        } else {
	            setRunning(true);
	        }
        }
	    // Native setup runs on the calling thread before the queue and worker exist.
	    KDMInterface.kdmInit(context);
	    Log.e(TAG, "KDMInterface.isSupport: " + KDMInterface.isSupport());
	    Log.d(TAG, "KDMRequest init");
		mTaskQueue = new LinkedBlockingQueue<KDMRequest>();
		final Looper looper = context.getApplicationContext().getMainLooper();
		// The handler targets the application's main looper, so every task is created and executed
		// on the main thread.
		final Handler handler  = new Handler(looper);
		// Worker thread: takes queued requests one at a time and starts the next task on the main looper only after the previous one finished
		mThread = new Thread(new Runnable() {
		    
		    // Starts true so the first request runs without waiting. It is cleared before each
		    // post and set again by either finish callback.
		    final AtomicBoolean isFinish = new AtomicBoolean(true);
		    
		    // Both callbacks run on the task's background thread and differ only in their log
		    // text; notifyAll wakes the worker's timed wait early.
		    final KDMTask.onTaskFinish callback = new KDMTask.onTaskFinish() {
                @Override
                public void onFinish(String command) {
                    Log.d(TAG, "1onFinish, command: " + command);
                    synchronized(isFinish) {
                        isFinish.set(true);
                        isFinish.notifyAll();
                    }
                    Log.d(TAG, "2onFinish, command: " + command);
                }
            };
            
            final KDMNEWTask.onTaskFinish newCallback = new KDMNEWTask.onTaskFinish() {
                @Override
                public void onFinish(String command) {
                    Log.d(TAG, "1onNewFinish, command: " + command);
                    synchronized(isFinish) {
                        isFinish.set(true);
                        isFinish.notifyAll();
                    }
                    Log.d(TAG, "2onNewFinish, command: " + command);
                }
            };
            
            // Synchronized on the Runnable rather than on isFinish; the atomic read alone gives
            // the current value.
            private synchronized boolean isFinish() {
               return isFinish.get();
            }
            
            @Override
            public void run() {
                Log.d(TAG, "KDMRequest run...");
                try {
                    while (isRunning()) {
                        // take blocks while the queue is empty. isRunning is checked only between
                        // requests, so clearing the flag without an interrupt ends the loop only
                        // after one more request arrives.
                        final KDMRequest request = mTaskQueue.take();
                        Log.i(TAG, "mTaskQueue.take: " + request.getCommand());
                        // The 50 ms timed wait rechecks the flag even if a notify is missed. An
                        // interrupt here, from uninit(), ends the thread like one in take(), and
                        // this request is dropped with the rest of its queue.
                        while (!isFinish()) {
                            synchronized(isFinish) {
                                try {
                                    isFinish.wait(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    throw e;
                                }
                            }
                        }
                        synchronized(isFinish) {
                            // Cleared before the post, so the next iteration waits until this
                            // request's task reports finish.
                            isFinish.set(false);
                        }
                        final boolean retval = handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Support is checked when the post runs on the main thread, not
                                // when the request was queued.
                                if (KDMInterface.isSupport()) {
                                    KDMNEWTask task = new KDMNEWTask(request.getContext(), request.getKDMPlayer(), newCallback);
                                    KDMRequest.execute(task, request.getParams());
                                } else {
                                    KDMTask task = new KDMTask(request.getContext(), request.getKDMPlayer(), callback);
                                    KDMRequest.execute(task, request.getParams());
                                }
                            }
                        });
                        // The result of post is only logged.
                        Log.i(TAG, "handler.post: " + retval);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.e(TAG, "KDMRequest out!");
            }
        });
        if (null != mThread) {
            mThread.start();
        }
	}
	
	/**
	 * Clears the running flag so init() can start over; the interrupt ends the worker, whether it
	 * is parked in take() or waits for a running task.
	 */
	public static void uninit() {
	    if (KDMInterface.isSupport()) {
            KDMInterface.kdmUninit();
        }
	    setRunning(false);
	    if (null != mThread) {
	        mThread.interrupt();
	    }
	}
	
	/**
	 * params[1] is read as the command, so fewer than two params throws
	 * ArrayIndexOutOfBoundsException. RESCODE_OK only means the request was queued; the outcome
	 * arrives later through a player callback.
	 */
	public static int execKDMTask(Context context, KDMPlayer player, String...params) {
	    int res = KDMResCode.RESCODE_OK;
	    if (null != mTaskQueue) {
    	    String command = params[1];
    		KDMRequest request = new KDMRequest();
    		request.setContext(context);
    		request.setCommand(command);
    		request.setParams(params);
    		request.setKDMPlayer(player);
    		Log.i(TAG, "mTaskQueue.add: " + command);
    		boolean retval = mTaskQueue.add(request);
    		Log.i(TAG, "mTaskQueue.add: " + command + " " + retval);
	    } else {
	        res = KDMResCode.RESCODE_TASKQUEUE_NULL;
	    }
	    return res;
	}
	
	@SuppressLint("NewApi")
    static <P, T extends AsyncTask<P, ?, ?>>void execute(T task, P...params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            task.execute(params);
        }
    }
}
