/*
 * Builds XML command strings for a local KDM playback service, sends each through
 * KDMConnect.sendMsg, and reduces the XML reply to a short result by pulling out the text between
 * fixed start and end markers with KDMUtils.substring. No XML parser is involved: each field is
 * found by its marker pair, declared as constants below. Most commands return "OK",
 * "ERROR:<code>", "STATUS ERROR" or null when no reply arrives. initKdm, getVersion, getMovieList
 * and getPlaybackStatus return richer data, and the last two report errors through KDMErrMsg
 * instead of in their result. Every method is static and no mutable state is kept between calls;
 * the four playback commands share one private reply parser.
 */
package com.sellania.player.kdm;

import android.annotation.SuppressLint;
import android.util.Log;

import java.util.ArrayList;

/**
 * Holds only static constants and static methods, so callers use it without creating instances.
 */
@SuppressLint("NewApi") public class KDMController {
	
	private final static String TAG = "KDMController";
	
	/**
	 * Attribute markers: the start includes the opening quote and the end is the closing quote, so
	 * for status="OK" the extracted value is OK.
	 */
	private final static String statusTag = "status=\"";
	private final static String statusEnd = "\"";
	
	private final static String stateTag = "state=\"";
	private final static String stateEnd = "\"";
	
	private final static String typeTag = "type=\"";
	private final static String typeEnd = "\"";	
	
	private final static String bufferTag = "isBuffering=\"";
	private final static String bufferEnd = "\"";
	
	/**
	 * In every ERROR branch the error code is read from the <error> element.
	 */
	private final static String errorTag = "<error>";
	private final static String errorEnd = "</error>";
	
	/**
	 * <errno> is read only in initKdm's OK branch; every other code path takes its code from
	 * <error>.
	 */
	private final static String errnoTag = "<errno>";
	private final static String errnoEnd = "</errno>";
	
	private final static String versionTag = "<version>";
	private final static String versionEnd = "</version>";
	
	private final static String platformTag = "<platform>";
	private final static String platformEnd = "</platform>";
	
	private final static String movieListTag = "<movielist>";
	private final static String movieListEnd = "</movielist>";
	/**
	 * Only an end marker exists for movie, because getMovieList splits the list body on it rather
	 * than searching for it.
	 */
	private final static String movieEnd = "</movie>";
	
	private final static String uuidTag = "<uuid>";
	private final static String uuidEnd = "</uuid>";
	
	private final static String nameTag = "<name>";
	private final static String nameEnd = "</name>";
	
	private final static String durationTag = "<duration>";
	private final static String durationEnd = "</duration>";
	
	private final static String ptsTag = "<pts>";
	private final static String ptsEnd = "</pts>";
	
	private final static String speedTag = "<speed>";
	private final static String speedEnd = "</speed>";
	
	private final static String remoteTag = "<remote>";
	private final static String remoteEnd = "</remote>";
	
	private final static String resumeTag = "<resume>";
	private final static String resumeEnd = "</resume>";
	
	private final static String resourceTag = "<resource>";
	private final static String resourceEnd = "</resource>";
	
	/**
	 * <after> and <before> are read both from a movie's authorization block and from a playback
	 * error 111 reply.
	 */
	private final static String afterTag = "<after>";
	private final static String afterEnd = "</after>";
	
	private final static String beforeTag = "<before>";
	private final static String beforeEnd = "</before>";
	
	private final static String countTag = "<count>";
	private final static String countEnd = "</count>";
	
	private final static String initUrlTag = "<initUrl>";
	private final static String initUrlEnd = "</initUrl>";
	
	private final static String initContentTag = "<initContent>";
	private final static String initContentEnd = "</initContent>";
	
	/**
	 * Read only for playback error 111.
	 */
	private final static String currentTag = "<current>";
	private final static String currentEnd = "</current>";
	
	private final static String descTag = "<desc>";
	private final static String descEnd = "</desc>";
	
	
	/**
	 * Sends INIT with mid and regUrl and returns null when the reply is null or empty. On OK the
	 * result joins status, errno and type, e.g. errno 0 with no type attribute gives
	 * "OK:0,TYPE:0"; errno 2 appends "][CODE:...,URL:...,CONTENT:...,DESC:..." and errno 5 or 6
	 * appends "][DESC:...". On ERROR the result is "ERROR:<error text>", and a missing or unknown
	 * status gives "STATUS ERROR".
	 */
	@SuppressLint("NewApi") 
	public static String initKdm(KDMConnect client, String mid, String addr) {
		String msg = null;
		String rsp = null;
		String status = null;
		String errno = null;
		String code = null;
		String type = null;
		String initUrl = null;
		String initContent = null;
		String desc = null;
		String errInfo = null;//extra details for some errno values
		
		// mid and addr are concatenated as given, so any markup characters in them become part of
		// the command XML.
		msg = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><command version=\"1\" cmd=\"INIT\"><mid>" + mid + "</mid>"
				+ "<regUrl>" + addr + "</regUrl>" + "</command>";
		rsp = client.sendMsg(msg);
		if(null == rsp || rsp.isEmpty()){
			return null;
		}
		//	<?xml version=" 1.0 " encoding="utf-8" ?><response cmd= "init " status= "OK "><errno>0</errno></response>
		status = KDMUtils.substring(rsp,statusTag,statusEnd);
		type = KDMUtils.substring(rsp,typeTag,typeEnd);
		Log.d(TAG, "initKdm: " + status + ", type: " + type);
		if(null == status){
			return "STATUS ERROR";
		}
		if(status.equals("OK")){
			errno = KDMUtils.substring(rsp,errnoTag,errnoEnd);
			// Comparing with the literal first means a null errno simply matches nothing here and
			// later appears in the result as "null".
			if("2".equals(errno)){
				code = KDMUtils.substring(rsp, errorTag, errorEnd);
				initUrl = KDMUtils.substring(rsp, initUrlTag, initUrlEnd);
				initContent = KDMUtils.substring(rsp, initContentTag, initContentEnd);
				desc = KDMUtils.substring(rsp, descTag, descEnd);
				errInfo = "CODE:"+code+",URL:"+initUrl+",CONTENT:"+initContent+",DESC:"+desc;
			}
			if("5".equals(errno) || "6".equals(errno)){
				desc = KDMUtils.substring(rsp, descTag, descEnd);
				errInfo = "DESC:"+desc;
			}
			// Default so the result never carries "TYPE:null".
			if(null == type)
				type = "0";
			// The "][" separator divides the base result from the detail fields; playback,
			// getPlaybackStatus and upLog use the same separator.
			if(null == errInfo)
				return status + ":" + errno+",TYPE:"+type;
			else
				return status + ":" + errno+",TYPE:"+type+"]["+errInfo;
		}
		else if(status.equals("ERROR")){
			errno = KDMUtils.substring(rsp, errorTag, errorEnd);
			return status + ":" + errno;
		}
		else{
			return "STATUS ERROR";
		}
	}
	
	/**
	 * Sends UNINIT. As in initKdm, a missing status attribute yields "STATUS ERROR" here, whereas
	 * register and the later simple commands return null in that case.
	 */
	public static String uninitKdm(KDMConnect client) {
		String msg = null;
		String rsp = null;
		String status = null;
		String errno = null;
		
		msg = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><command version=\"1\" cmd=\"UNINIT\"></command>";
		rsp = client.sendMsg(msg);
		if(null == rsp || rsp.isEmpty()){
			return null;
		}
		//<?xml version=" 1.0 " encoding=" utf-8" ?><response cmd= "uninit " status= "OK "/>
		status = KDMUtils.substring(rsp, statusTag, statusEnd);
		Log.d(TAG, "uninitKdm: " + status);
		if(null == status){
			return "STATUS ERROR";
		}
		else if(status.equals("OK")){
			return status;
		}
		else if(status.equals("ERROR")){
			errno = KDMUtils.substring(rsp, errorTag, errorEnd);
			return status + ":" + errno;
		}
		else{
			return "STATUS ERROR";
		}
	}
	
	/**
	 * Sends the same mid and regUrl pair as initKdm, but under REGISTER, and reports only OK or
	 * the error code.
	 */
	public static String register(KDMConnect client, String mid, String addr) {
		String msg = null;
		String rsp = null;
		String status = null;
		String errno = null;
		
		msg = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><command version=\"1\" cmd=\"REGISTER\"><mid>" + mid + "</mid>"
				+ "<regUrl>" + addr + "</regUrl>"
				+ "</command>";
		rsp = client.sendMsg(msg);
		if(null == rsp || rsp.isEmpty()){
			return null;
		}
		//<?xml version="1.0" encoding="utf-8" ?><response cmd="register" status="OK"></response>
		status = KDMUtils.substring(rsp, statusTag, statusEnd);
		Log.d(TAG, "register: " + status);
		if(null == status){
			return null;
		}
		else if(status.equals("OK")){
			return status;
		}													
		else if(status.equals("ERROR")){
			errno = KDMUtils.substring(rsp, errorTag, errorEnd);
			return status + ":" + errno;
		}
		else{
			return "STATUS ERROR";
		}
	}
	
	/**
	 * Sends RECOVER with no arguments and reports only the status or error code.
	 */
	public static String recover(KDMConnect client) {
		String msg = null;
		String rsp = null;
		String status = null;
		String errno = null;
		
		msg = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><command version=\"1\" cmd=\"RECOVER\"></command>";
		rsp = client.sendMsg(msg);
		if(null == rsp || rsp.isEmpty()){
			return null;
		}
		//<?xml version="1.0" encoding="utf-8" ?><response cmd="recover" status="OK"></response>
		status = KDMUtils.substring(rsp, statusTag, statusEnd);
		Log.d(TAG, "recover: " + status);
		if(null == status){
			return null;
		}
		else if(status.equals("OK")){
			return status;
		}														
		else if(status.equals("ERROR")){
			errno = KDMUtils.substring(rsp, errorTag, errorEnd);
			return status + ":" + errno;
		}
		else{
			return "STATUS ERROR";
		}
	}
	
	/**
	 * Returns a new list with one KDMMetadata per movie only for an OK reply with a non-empty
	 * movielist body. It returns null when the reply is empty, the status is missing, the list is
	 * absent or empty, or the status is unknown. For ERROR it also returns null after storing
	 * "ERROR:<code>" through KDMErrMsg.setMoviesErr.
	 */
	public static ArrayList<KDMMetadata> getMovieList(KDMConnect client, String dest) {
		ArrayList<KDMMetadata> mTitleList = null;
		String msg = null;
		String rsp = null;
		String status = null;
		String errno = null;
		String movieList = null;
		
		msg = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><command version=\"1\" cmd=\"GETMOVIELIST\"><path>" + dest + "</path>"
				+ "</command>";
		rsp = client.sendMsg(msg);
		if(null == rsp || rsp.isEmpty()){
			return mTitleList;
		}
		//<?xml version="1.0" encoding="utf-8" ?><response cmd="getmovielist" status="OK"><movielist>
		//<movie><uuid></uuid><name></name><duration></duration><resume>TRUE</resume><resource>TRUE</resource>
		//<protect><authorize><after></after><before></before><count></count></authorize></protect></movie></movielist></response>
		status = KDMUtils.substring(rsp, statusTag, statusEnd);
		Log.d(TAG, "getMovieList: " + status);
		if(null == status){
			return null;
		}
		if(status.equals("OK")){
			movieList = KDMUtils.substring(rsp, movieListTag, movieListEnd);
			if(null != movieList && !movieList.isEmpty()){
				mTitleList = new ArrayList<KDMMetadata>();
				// split takes a regex, but "</movie>" has no special characters and so splits
				// literally; e.g. "<movie><uuid>a</uuid></movie><movie><uuid>b</uuid></movie>"
				// gives two pieces, because split drops the trailing empty string. Each piece
				// still starts with its <movie> tag, which does not matter since fields are found
				// by their own markers.
				String[] movieArrary = movieList.split(movieEnd);
				for(int i=0; i<movieArrary.length; i++){
					KDMMetadata mMetadata = new KDMMetadata();
					String movie = movieArrary[i];
					// Fields are stored as the raw extracted text; duration, count and the
					// TRUE/FALSE flags are not converted here.
					mMetadata.setTitleUuid(KDMUtils.substring(movie, uuidTag, uuidEnd));
					mMetadata.setTitleName(KDMUtils.substring(movie, nameTag, nameEnd));
					mMetadata.setTitleDuration(KDMUtils.substring(movie, durationTag, durationEnd));
					mMetadata.setTitleResume(KDMUtils.substring(movie, resumeTag, resumeEnd));
					mMetadata.setTitleResource(KDMUtils.substring(movie, resourceTag, resourceEnd));
					// after is stored as the authorization start and before as the expiry,
					// matching the authorize block in the sample reply.
					mMetadata.setTitleAuthorizeStart(KDMUtils.substring(movie, afterTag, afterEnd));
					mMetadata.setTitleAuthorizeExpire(KDMUtils.substring(movie, beforeTag, beforeEnd));
					mMetadata.setTitleAuthorizeCount(KDMUtils.substring(movie, countTag, countEnd));
					mTitleList.add(mMetadata);
				}
				return mTitleList;
			}
		}
		else if(status.equals("ERROR")){
			errno = KDMUtils.substring(rsp, errorTag, errorEnd);
			KDMErrMsg.setMoviesErr("ERROR:" + errno);
		}
		return mTitleList;
	}
	
	/**
	 * Returns a filled KDMStatus only when status is OK and the state is not ERROR. It returns
	 * null when the reply is empty, when either attribute is missing, or for any status other than
	 * OK, and in the ERROR state it returns null after recording the error through
	 * KDMErrMsg.setStatueErr.
	 */
	public static KDMStatus getPlaybackStatus(KDMConnect client) {
		KDMStatus mStatus = null;
		String msg = "";
		String rsp = "";
		String status = "";
		String stateStr = "";
		String isBuffering = null;
		String errno = "";
		String desc = "";
		
		msg = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><command version=\"1\" cmd=\"GETPLAYBACKSTATUS\"></command>";
		rsp = client.sendMsg(msg);
		if(null == rsp || rsp.isEmpty()){
			return null;
		}
		/** 
		 * <?xml version="1.0" encoding="utf-8" ?><response cmd="getplaybackstatus" status="OK" state="PLAYING" isBuffering="FALSE">
		 * 		<uuid></uuid><name></name><duration></duration><pts></pts><speed></speed>
		 * 		<remote>FALSE</remote></response>
		 * 	OR:
		 * <?xml version="1.0" encoding="utf-8" ?><response cmd="getplaybackstatus" status="OK" state="FREE" isBuffering="FALSE"></response>OK
		 * 	OR:
		 * <?xml version="1.0" encoding="utf-8" ?><response cmd="getplaybackstatus" status="OK" state="ERROR">
		 * 		<error></error></response>OK
		 */
		status = KDMUtils.substring(rsp, statusTag, statusEnd);
		stateStr = KDMUtils.substring(rsp, stateTag, stateEnd);
		Log.d(TAG, "getPlaybackStatus[" + status + ":" + stateStr + "]");
		// Both attributes are required: status gates the parse and state picks the branch.
		if(null == stateStr || null == status){
			return null;
		}
		if(status.equals("OK")){
			if(stateStr.equals("ERROR")){
				errno = KDMUtils.substring(rsp, errorTag, errorEnd);
				// Only error 199 carries a description, stored as "ERROR:199][DESC:" followed by
				// the text.
				if(errno.equals("199")){
					desc = KDMUtils.substring(rsp, descTag, descEnd);
					KDMErrMsg.setStatueErr("ERROR:" + errno + "][DESC:" + desc);
				}
				else
					KDMErrMsg.setStatueErr("ERROR:" + errno);
				return null;
			}
			// A state other than PLAYING, PAUSE or FREE still produces a KDMStatus, but setState
			// is never called, so its state is whatever KDMStatus holds by default.
			mStatus = new KDMStatus();
			if(stateStr.equals("PLAYING")){
				mStatus.setState(KDMStatus.StatusType.PLAYING);
			}else if(stateStr.equals("PAUSE")){
				mStatus.setState(KDMStatus.StatusType.PAUSING);
			}else if(stateStr.equals("FREE")){
				mStatus.setState(KDMStatus.StatusType.FREE);
			}
			// Set only when the attribute is present; only the exact text TRUE counts as
			// buffering, so "true" gives false.
			isBuffering = KDMUtils.substring(rsp, bufferTag, bufferEnd);
			if(isBuffering != null)
				mStatus.setBuffer(isBuffering.equals("TRUE"));
			mStatus.setUuid(KDMUtils.substring(rsp, uuidTag, uuidEnd));
			mStatus.setName(KDMUtils.substring(rsp, nameTag, nameEnd));
			mStatus.setDuration(KDMUtils.substring(rsp, durationTag, durationEnd));
			// The <pts> value is stored as the current playback position.
			mStatus.setCurrent(KDMUtils.substring(rsp, ptsTag, ptsEnd));
			mStatus.setSpeed(KDMUtils.substring(rsp, speedTag, speedEnd));
			mStatus.setRemote(KDMUtils.substring(rsp, remoteTag, remoteEnd));
		}
		return mStatus;
	}
	
	/**
	 * Parses the response of a playback command, e.g.
	 * 	<?xml version=" 1.0 " encoding=" utf-8" ?><response cmd= " play " status= "OK "><errno>0</errno> </response>
	 * @return "OK", "ERROR:<code>" (with details for code 111), "STATUS ERROR" or null
	 */
	private static String playback(String rsp){
		String status = null;
		String errno = null;
		String errInfo = null;
		String uuid = null;
		String before = null;
		String after = null;
		String current = null;
		
		// The empty-reply check lives here because play, pause, resume and stop pass sendMsg's
		// reply straight in without checking it.
		if(null == rsp || rsp.isEmpty()){
			return null;
		}
		status = KDMUtils.substring(rsp, statusTag, statusEnd);
		Log.d("response", "playback: " + status);
		if(null == status){
			return null;
		}
		// A successful playback command returns just the status, with no errno check.
		if(status.equals("OK")){
			return status;
		}
		else if(status.equals("ERROR")){
			errno = KDMUtils.substring(rsp, errorTag, errorEnd);
			// Code 111 returns the title and its authorization window in fixed order, e.g.
			// "ERROR:111][UUID:u1,BEFORE:b,AFTER:a,CURRENT:c".
			if(errno.equals("111")){
				uuid = KDMUtils.substring(rsp, uuidTag, uuidEnd);
				errInfo = "UUID:"+uuid+",";
				before = KDMUtils.substring(rsp, beforeTag, beforeEnd);
				errInfo = errInfo + "BEFORE:"+before+",";
				after = KDMUtils.substring(rsp, afterTag, afterEnd);
				errInfo = errInfo + "AFTER:"+after+",";
				current = KDMUtils.substring(rsp, currentTag, currentEnd);
				errInfo = errInfo + "CURRENT:"+current;
				return status + ":" + errno + "][" + errInfo;
			}
			else
				return status + ":" + errno; 
		}
		else{
			return "STATUS ERROR";
		}
	}
		
	/**
	 * type becomes an attribute of the command and resume becomes <model> 1 or 0; e.g. uuid u1,
	 * resume true and type 2 send cmd="PLAY" type="2" with <uuid>u1</uuid><model>1</model>. The
	 * reply is interpreted by playback.
	 */
	public static String play(KDMConnect client, String uuid, boolean resume, int type) {
		String msg = "";
		String rsp = "";
		
		msg = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><command version=\"1\" cmd=\"PLAY\" type=\""+type+"\" >" + "<uuid>" + uuid
				+ "</uuid>" + "<model>" + (resume?1:0) +"</model>" + "</command>";
		rsp = client.sendMsg(msg);
		return playback(rsp);
	}
	
	/**
	 * Sends PAUSE with no arguments; the result is whatever playback derives from the reply.
	 */
	public static String pause(KDMConnect client) {
		String msg = "";
		String rsp = "";
		
		msg = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><command version=\"1\" cmd=\"PAUSE\"></command>";
		rsp = client.sendMsg(msg);
		return playback(rsp);
	}
	
	/**
	 * Sends RESUME, the counterpart of pause; the result comes from playback.
	 */
	public static String resume(KDMConnect client) {
		String msg = "";
		String rsp = "";

		msg = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><command version=\"1\" cmd=\"RESUME\"></command>";
		rsp = client.sendMsg(msg);
		return playback(rsp);
	}
	
	/**
	 * Sends STOP; the result comes from playback.
	 */
	public static String stop(KDMConnect client) {
		String msg = "";
		String rsp = "";
		
		msg = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><command version=\"1\" cmd=\"STOP\"></command>";
		rsp = client.sendMsg(msg);
		return playback(rsp);
	}
	
	/**
	 * @return "OK" or "ERROR:<code>" or "STATUS ERROR" or null
	 */
	public static String setKDM(KDMConnect client, String uuid, String kdm) {
		String msg = null;
		String rsp = null;
		String status = null;
		String errno = null;
		
		// Unlike setCert's certificate, the KDM text is placed in the element without a CDATA
		// wrapper.
		msg = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><command version=\"1\" cmd=\"SETKDM\"><uuid>" + uuid + "</uuid>"
				+ "<kdm>" + kdm + "</kdm>"
				+ "</command>";
		rsp = client.sendMsg(msg);
		if(null == rsp || rsp.isEmpty()){
			return null;
		}
		//<?xml version=" 1.0 " encoding=" utf-8" ?><response cmd= "setkdm " status= "OK "><errno>0 </errno></response>
		status = KDMUtils.substring(rsp, statusTag, statusEnd);
		Log.d(TAG, "setKDM: " + status);
		if(null == status){
			return null;
		}
		else if(status.equals("OK")){
			return status;
		}														
		else if(status.equals("ERROR")){
			errno = KDMUtils.substring(rsp, errorTag, errorEnd);
			return status + ":" + errno;
		}
		else{
			return "STATUS ERROR";
		}
	}
	
	/**
	 * Sends GETSERVERVERSION and on OK returns platform and version joined by a colon, e.g.
	 * platform A and version 1.2 give "A:1.2". Errors follow the usual "ERROR:<code>" form.
	 */
	public static String getVersion(KDMConnect client) {
		String msg = null;
		String rsp = null;
		String status = null;
		String version = null;
		String platform = null;
		String errno = null;
		
		msg = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><command version=\"1\" cmd=\"GETSERVERVERSION\"></command>";
		rsp = client.sendMsg(msg);
		if(null == rsp || rsp.isEmpty()){
			return null;
		}
		status = KDMUtils.substring(rsp, statusTag, statusEnd);
		Log.d(TAG, "getServerVersion: " + status);
		if(null == status){
			return null;
		}
		else if(status.equals("OK")){
			//<response cmd="getserverversion" status="OK"><platform></platform><version></version></response>
			version = KDMUtils.substring(rsp, versionTag, versionEnd);
			platform = KDMUtils.substring(rsp, platformTag, platformEnd);
			return platform + ":" + version;
		}														
		else if(status.equals("ERROR")){
			errno = KDMUtils.substring(rsp, errorTag, errorEnd);
			return status + ":" + errno;
		}
		else{
			return "STATUS ERROR";
		}
	}
	
	/**
	 * Passes url to SERVERUPDATE and reports only the status or error code.
	 */
	public static String serverUpdate(KDMConnect client, String url) {
		String msg = null;
		String rsp = null;
		String status = null;
		String errno = null;
		
		msg = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><command version=\"1\" cmd=\"SERVERUPDATE\"><url>" + url + "</url>"
				+ "</command>";
		rsp = client.sendMsg(msg);
		if(null == rsp || rsp.isEmpty()){
			return null;
		}
		status = KDMUtils.substring(rsp, statusTag, statusEnd);
		Log.d(TAG, "serverUpdate: " + status);
		if(null == status){
			return null;
		}
		else if(status.equals("OK")){
			return status;
		}														
		else if(status.equals("ERROR")){
			errno = KDMUtils.substring(rsp, errorTag, errorEnd);
			return status + ":" + errno;
		}
		else{
			return "STATUS ERROR";
		}
	}
	
	/**
	 * The caller's cmd is sent as the <status> element of TAKEEFFECT; the reply is judged only by
	 * its status attribute.
	 */
	public static String takeEffect(KDMConnect client, String cmd) {
		String msg = null;
		String rsp = null;
		String status = null;
		String errno = null;
		
		msg = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><command version=\"1\" cmd=\"TAKEEFFECT\"><status>"+cmd+"</status>"
				+ "</command>";
		rsp = client.sendMsg(msg);
		if(null == rsp || rsp.isEmpty()){
			return null;
		}
		status = KDMUtils.substring(rsp, statusTag, statusEnd);
		Log.d(TAG, "takeEffect: " + status);
		if(null == status){
			return null;
		}
		else if(status.equals("OK")){
			return status;
		}														
		else if(status.equals("ERROR")){
			errno = KDMUtils.substring(rsp, errorTag, errorEnd);
			return status + ":" + errno;
		}
		else{
			return "STATUS ERROR";
		}
	}
	
	/**
	 * Sends mid and the certificate, with the certificate wrapped in CDATA so its markup
	 * characters need no escaping, as long as it does not itself contain "]]>".
	 */
	public static String setCert(KDMConnect client, String mid, String cert) {
		String msg = null;
		String rsp = null;
		String status = null;
		String errno = null;
		
		msg = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><command version=\"1\" cmd=\"SETCERT\"><mid>" + mid + "</mid>"
				+ "<private><![CDATA[" + cert + "]]></private>"
				+ "</command>";
		rsp = client.sendMsg(msg);
		if(null == rsp || rsp.isEmpty()){
			return null;
		}
		status = KDMUtils.substring(rsp, statusTag, statusEnd);
		Log.d(TAG, "SETCERT: " + status);
		if(null == status){
			return null;
		}
		else if(status.equals("OK")){
			return status;
		}														
		else if(status.equals("ERROR")){
			errno = KDMUtils.substring(rsp, errorTag, errorEnd);
			return status + ":" + errno;
		}
		else{
			return "STATUS ERROR";
		}
	}
	
	/**
	 * Sends GETLOG. Unlike the other simple commands, an ERROR reply also carries <desc>, giving
	 * "ERROR:<code>][DESC:<text>".
	 */
	public static String upLog(KDMConnect client) {
		String msg = null;
		String rsp = null;
		String status = null;
		String errno = null;
		String desc = null;
		
		msg = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><command version=\"1\" cmd=\"GETLOG\"></command>";
		rsp = client.sendMsg(msg);
		if(null == rsp || rsp.isEmpty()){
			return null;
		}
		//<?xml version="1.0" encoding="utf-8" ?><response cmd="getlog" status="OK"></response>
		status = KDMUtils.substring(rsp, statusTag, statusEnd);
		Log.d(TAG, "GETLOG: " + status);
		if(null == status){
			return null;
		}
		else if(status.equals("OK")){
			return status;
		}														
		else if(status.equals("ERROR")){
			errno = KDMUtils.substring(rsp, errorTag, errorEnd);
			desc = KDMUtils.substring(rsp, descTag, descEnd);
			return status + ":" + errno+"][DESC:"+desc;
		}
		else{
			return "STATUS ERROR";
		}
	}
}
