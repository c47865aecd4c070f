package com.sellania.player.kdm;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class KDMConnect {
	//define
	private static final String TAG = "KDMConnect";
	private static final int SERVER_PORT = 5001;
	private static final String SERVER_IP= "127.0.0.1";
	/**
	 * The header is 8 ASCII decimal digits that give the body length.
	 */
	private static final int MSG_HEAD_SIZE = 8;
	/**
	 * This is the default body buffer size; a longer advertised body gets its own larger buffer.
	 */
	private static final int MSG_MAX_SIZE  = 8*1024;
	private static final int MAX_RECONNECT_TIME = 3;
	private static final int CONNECT_TIMEOUT = 5000;
	/**
	 * Reads that block longer than 15 s throw SocketTimeoutException, an IOException, so they take
	 * the receive-failure path.
	 */
	private static final int SO_TIMEOUT = 15000;
	//static
	private static KDMConnect socketClient = null;
	//variable
	private  Socket socket = null;
	private DataInputStream input = null;
	private DataOutputStream output = null;

	public KDMConnect(){
	}

	/**
	 * With bReset false this only returns the current instance, which may be null. With bReset
	 * true it connects when no instance exists, and it still returns null if every attempt fails.
	 */
	public synchronized static KDMConnect getInstance(boolean bReset){
		Log.i(TAG, "========================>getInstance");
		Socket socket = null;
		if (socketClient == null && bReset) {
			socket = socketConn();
			if (socket != null) {
            	Log.i(TAG, "========================>new KDMConnect");
				socketClient = new KDMConnect();
				socketClient.socket = socket;
			}
		}

		return socketClient;
	}

	/**
	 * Closes the streams, shuts down and closes the socket (ignoring shutdown errors), and then
	 * clears the static singleton regardless of which instance called it.
	 */
	public void finalize(boolean sync) {
		if (socketClient != null) {
            Log.i(TAG, "========================>finalize!");
		}

		try {
			if(input != null) {
				input.close();
				input = null;
			} else {
				Log.w(TAG, "==>input NULL!");
			}
			if(output != null) {
				output.close();
				output = null;
			} else {
				Log.w(TAG, "==>output NULL!");
			}
			if (socket != null) {
				try {
					socket.shutdownInput();
					socket.shutdownOutput();
				} catch(Exception e){
				}
				socket.close();
				socket = null;
			} else {
				Log.w(TAG, "==>socket NULL!");
			}
			try {
				socketClient.finalize();
				socketClient = null;
			} catch (Throwable e) {
				e.printStackTrace();
			}
		} catch(IOException e){
			e.printStackTrace();
			Log.w(TAG, "IOException(close Socket): "+e.toString());
		}
	}

	private static Socket socketConn(){
		Socket socket = null;
		for(int i=0; i<MAX_RECONNECT_TIME; i++){
			long lastTime = System.currentTimeMillis();
			try{
				socket = new Socket();
				socket.setSoTimeout(SO_TIMEOUT);
				// A linger time of 0 makes close reset the connection at once instead of waiting
				// for unsent data.
				socket.setSoLinger(true, 0);
				socket.setReuseAddress(true);
				socket.connect(new InetSocketAddress(SERVER_IP, SERVER_PORT),CONNECT_TIMEOUT);
				break;
			}catch(IOException e){
				Log.e(TAG, "IOException(new Socket): "+e.toString());
				try{
					//Need to close it
					if(socket!=null){
						socket.close();
					}
					// Attempts are spaced at least 500 ms apart: a failure after 120 ms waits 380
					// ms, while one after 600 ms gives -100 and retries at once. No wait follows
					// the last attempt.
					if(i<(MAX_RECONNECT_TIME-1)){
						//Should wait a while, then try again.
						final int HAVE_A_REST = 500;
						long currTime = System.currentTimeMillis();
						long waittime = HAVE_A_REST-(currTime-lastTime);
						if (0L < waittime) {
							Log.w(TAG, "========================>Have a rest first("+waittime+"), then try again.");
							Thread.sleep(waittime);
						} else {
						  Log.w(TAG, "========================>Directly to try again.("+waittime+")");
						}
					}else{
						Log.e(TAG, "========================>Failed to connect to "+SERVER_IP+"(port "+SERVER_PORT+")!");
					}
					// Clearing socket here means a failed final attempt returns null.
					socket = null;
				}catch(IOException ioe){
					ioe.printStackTrace();
					socket = null;
				}catch(InterruptedException ie){
					ie.printStackTrace();
					socket = null;
				}
			}
		}

		return socket;
	}

	private String socketSend(String msg){
		String sendMsg = "";
		String recMsg = "";

		try {
			if(socket == null) {
				Log.e(TAG, "socket NULL!!!!!!!!!!!!!!!!!!!!!!!!!") ;
				return null;
			}
			//Send something
			String prefix = "";
			// The header counts the chars of msg: "hello" becomes "00000005hello". A length of
			// more than 8 digits gets no padding.
			String length = msg.length()+"";
			for(int i=length.length(); i < MSG_HEAD_SIZE; i++){
				prefix += "0";
			}
			Log.i(TAG, "prefix: "+prefix+length);
			sendMsg = prefix+length+msg;
			output = new DataOutputStream (socket.getOutputStream());
			Log.i(TAG, "Send: "+sendMsg);
			output.write(sendMsg.getBytes("UTF-8"));
			output.flush();
		}catch(IOException e){
			Log.e(TAG, "IOException(Write Socket): \n"+e.toString());
			KDMErrMsg.setConnectErrno(ConnectErr.CONNECT_SOCKET_SEND_FAIL);
            Log.e(TAG, "========================>0");
			finalize(true);
			return null;
		}
		try {
			//recv something.
			int readByte = 0;
			int msgByte = 0;
			int leftByte = MSG_HEAD_SIZE;
			byte[] msgHead = new byte[MSG_HEAD_SIZE];
			byte[] msgBody = new byte[MSG_MAX_SIZE];
			input = new DataInputStream(socket.getInputStream());
			//First time, recevie header of msg first.
			while (-1 != (readByte = input.read(msgBody, 0, leftByte))) {
				recMsg += new String(msgBody,0,readByte,"UTF-8");
				System.arraycopy(msgBody, 0, msgHead, msgByte, readByte);
				leftByte -= readByte;
				msgByte += readByte;
				//Just get the length of msg, and receive the body of msg.
				if(MSG_HEAD_SIZE == msgByte){
					// A header that is not a decimal number throws NumberFormatException, which is
					// not caught here and reaches the caller.
					leftByte = Integer.parseInt(new String(msgHead,0,msgByte,"UTF-8"));
					if(leftByte > MSG_MAX_SIZE){
						msgBody = new byte[leftByte];
					}
					//Receive msg body whose length is leftByte.
					while(leftByte > 0 && -1 != (readByte = input.read(msgBody, 0, leftByte))){
						leftByte -= readByte;
						recMsg += new String(msgBody,0,readByte,"UTF-8");
					}
	                break;
				}
			}
			Log.i(TAG, "Recive[len:"+readByte+"]: "+recMsg);
			// A -1 means the peer closed the connection before the message was complete. The
			// socket is then torn down, but the partial recMsg is still returned.
			if( -1 == readByte ) {
				Log.e(TAG, "IOException(Read Socket): Peer has been closed.");
				KDMErrMsg.setConnectErrno(ConnectErr.CONNECT_SOCKET_PEER_CLOSED);
			    Log.e(TAG, "========================>1");
				finalize(true);
			}
		}catch(IOException e){
			Log.e(TAG, "IOException(Read Socket): \n"+e.toString());
			KDMErrMsg.setConnectErrno(ConnectErr.CONNECT_SOCKET_RECEIVE_FAIL);
            Log.e(TAG, "========================>2");
			finalize(true);
			return null;
		}

		// For example, a reply body of "ok" comes back as "00000002ok".
		return recMsg;
	}

	public  String sendMsg(String msg){
		return socketSend(msg);
	}

	public class ConnectErr{
		public static final int CONNECT_SOCKET_RECEIVE_FAIL=20108;
		public static final int CONNECT_SOCKET_SEND_FAIL=20104;
		public static final int CONNECT_SOCKET_PEER_CLOSED=20107;
	}
}
