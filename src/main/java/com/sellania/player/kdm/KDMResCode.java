/*
 * Holds numeric KDM result codes and a mutable result object. The constants form separate blocks:
 * 0 and -1, RESCODE_ values 20000 to 20003, client-side KDM_ values 20100 to 20108, and KDM_
 * values from 0 to 239. An instance pairs a result with an error number and eagerly creates four
 * nested holders for version, init, play and log-upload details. All fields are plain getters and
 * setters with no checks.
 */
package com.sellania.player.kdm;

public class KDMResCode {
    /**
     * RESCODE_OK and KDM_NO_ERROR are both 0, so a zero alone does not say which block it came
     * from; any value of 20000 or more belongs to the RESCODE_ or 20100 blocks.
     */
    public static final int RESCODE_OK                  =  0;
    public static final int RESCODE_ERROR               = -1;
    public static final int RESCODE_PARAM_NULL          = 20000;
    public static final int RESCODE_DEVID_NULL          = 20001;
    public static final int RESCODE_UNINITIALIZED       = 20002;
    public static final int RESCODE_TASKQUEUE_NULL      = 20003;
    /**
     * These sit above 20100, clear of both the RESCODE_ block and the largest small code, 239.
     */
    public static final int KDM_VERSION_TOO_OLD         = 20100;
    public static final int KDM_ERROR_UNKNOWN           = 20101;
    public static final int KDM_PARAMS_ERROR            = 20102;
    public static final int KDM_CONN_REFUSE             = 20103;
    public static final int KDM_SEND_FAIL               = 20104;
    public static final int KDM_FORMAT_ERROR            = 20105;
    public static final int KDM_PREFIX_FAIL             = 20106;
    public static final int KDM_READ_FAIL               = 20107;
    public static final int KDM_READ_TIMEOUT            = 20108;
    /**
     * The small codes are not listed in numeric order; for example, 106 and 107 follow 128, and
     * 116 to 120 follow 228. A switch over them must use the names, not ranges taken from the
     * listing.
     */
    public static final int KDM_NO_ERROR              	= 0;
    public static final int KDM_MISMATCH_ID			    = 1;
    public static final int KDM_CONNECT_FAIL          	= 2;
    public static final int KDM_RECOVER_FAIL			= 3;
    public static final int KDM_REGISTER_FAIL         	= 4;
    public static final int KDM_SAVESERT_FAIL         	= 5;
    public static final int KDM_SERVER_ERROR			= 6;
    /**
     * The media and key codes are split: 100 to 105 here, then 124 to 128, with 106 and 107 listed
     * after them.
     */
    public static final int KDM_MEDIAINFO_INCOMPLETE 	= 100;
    public static final int KDM_MEDIAINFO_NOT_FOUND		= 101;
    public static final int KDM_MEDIA_PATH_INVALID  	= 102;
    public static final int KDM_KEY_NO_DEVICE_ID		= 103;
    public static final int KDM_KEY_SAVE_FAIL       	= 104;
    public static final int KDM_KEY_VALUE_MISTAKE		= 105;
    public static final int KDM_KEY_MISMATCH_KEY		= 124;
    public static final int KDM_KEY_OUT_OF_DATE     	= 125;
    public static final int KDM_KEY_HAS_BEEN_USED   	= 126;
    public static final int KDM_KEY_SRC_INCOMPLETE  	= 127;
    public static final int KDM_KEY_MISMATCH_FILM      	= 128;
    public static final int KDM_UPGRADE_PATH_INVALID  	= 106;
    public static final int KDM_UPGRADE_PATCH_INVALID 	= 107;
    /**
     * The play codes are split too: 110 to 115, 121 to 123, 198 to 206 and 228 here, and 116 to
     * 120 further down.
     */
    public static final int KDM_PLAY_READ_FAIL			= 110;
    public static final int KDM_PLAY_TIME_ERROR			= 111;
    public static final int KDM_PLAY_INIT_FAIL			= 112;
    public static final int KDM_PLAY_THREAD_FAIL		= 113;
    public static final int KDM_PLAY_MONOPOLY			= 114;
    public static final int KDM_PLAY_NOT_INIT			= 115;
    public static final int KDM_PLAY_URL_NULL			= 121;
	public static final int KDM_PLAY_LCE_INVALID		= 122;
	public static final int KDM_PLAY_KEY_OVERDUR		= 123;
	public static final int KDM_PLAY_SOURCE_ERROR		= 198;
	public static final int KDM_PLAY_RECORD_FAIL       	= 199;
    public static final int KDM_PLAY_ERROR_INTERNAL	    = 200;
    public static final int KDM_PLAY_URL_INVALID		= 203;
    public static final int KDM_PLAY_RESOLVE_FAIL      	= 206;
    public static final int KDM_PLAY_CONNECT_TIMEOUT   = 228;
    public static final int KDM_PLAY_PAUSE_FAIL			= 116;
    public static final int KDM_PLAY_RESUME_FAIL		= 117;
    public static final int KDM_STATE_NO_PLAYING        = 118;
    public static final int KDM_PLAY_STOP_FAIL       	= 119;
    public static final int KDM_ORDER_FORMAT_ERROR		= 120;
    /**
     * The last run, 229 to 239, is contiguous and holds the largest small code.
     */
    public static final int KDM_INIT_PROXY_DNS_ERROR   	= 229;
    public static final int KDM_INIT_HONST_DNS_ERROR   	= 230;
    public static final int KDM_INIT_CONN_FAIL_ERROR   	= 231;
    public static final int KDM_INIT_CONN_TOUT_ERROR   	= 232;
    public static final int KDM_INIT_INSIDE_ERROR      	= 233;
    public static final int KDM_DEVID_CONTENT_NULL      = 234;
    public static final int KDM_CERT_CONTENT_NULL  		= 235;
    public static final int KDM_SAVE_DEVID_FAIL       	= 236;
    public static final int KDM_SAVE_CERT_FAIL 			= 237;
    public static final int KDM_READ_DEVID_FAIL        	= 238;
    public static final int KDM_UPLOAD_LOG_FAIL         = 239;
    
    /**
     * Both start at 0 and are replaced by the constructor; nothing ties them to the constant
     * blocks.
     */
    private int mResult = 0;
    private int mErrno = 0;
    
    /**
     * The four holders are non-static inner classes, so each belongs to its outer instance and can
     * be created elsewhere only through an instance, as outer.new VERSION().
     */
    public VERSION version = new VERSION();
    public INIT init = new INIT();
    public PLAY play = new PLAY();
    public UPLOG uplog = new UPLOG();
    
    /**
     * Accepts any two ints unchecked and leaves all four holders at their defaults.
     */
    public KDMResCode(int result, int errno) {
        this.mResult = result;
        this.mErrno = errno;
    }
    
    public int getResult() {
        return mResult;
    }

    public void setResult(int pResult) {
        mResult = pResult;
    }

    public int getErrno() {
        return mErrno;
    }

    public void setErrno(int pErrno) {
        mErrno = pErrno;
    }


    /**
     * Platform and version strings are both null until set.
     */
    public class VERSION {
        private String mPlatform = null;
        private String mVersion = null;
        
        public String getPlatform() {
            return mPlatform;
        }
        public void setPlatform(String pPlatform) {
            mPlatform = pPlatform;
        }
        public String getVersion() {
            return mVersion;
        }
        public void setVersion(String pVersion) {
            mVersion = pVersion;
        }
    }
    
    /**
     * Defaults are false, 0 and null; all six fields are set independently.
     */
    public class INIT {
        private boolean mFirst = false;
        private int mType = 0;
        private int mCode = 0;
        private String mUrl = null;
        private String mContent = null;
        private String mDesc = null;

        public boolean isFirst() {
            return mFirst;
        }
        public void setFirst(boolean pFirst) {
            mFirst = pFirst;
        }
        public int getType() {
            return mType;
        }
        public void setType(int pType) {
            mType = pType;
        }
        public int getCode() {
            return mCode;
        }
        public void setCode(int pCode) {
            mCode = pCode;
        }
        public String getUrl() {
            return mUrl;
        }
        public void setUrl(String pUrl) {
            mUrl = pUrl;
        }
        public String getContent() {
            return mContent;
        }
        public void setContent(String pContent) {
            mContent = pContent;
        }
        public String getDesc() {
            return mDesc;
        }
        public void setDesc(String pDesc) {
            mDesc = pDesc;
        }
    }
    
    /**
     * All five strings are null until set.
     */
    public class PLAY {
        private String mUuid = null;
        private String mBefore = null;
        private String mAfter = null;
        private String mCurrent = null;
        private String mDesc = null;
        
        public String getUuid() {
            return mUuid;
        }
        public void setUuid(String pUuid) {
            mUuid = pUuid;
        }
        public String getBefore() {
            return mBefore;
        }
        public void setBefore(String pBefore) {
            mBefore = pBefore;
        }
        public String getAfter() {
            return mAfter;
        }
        public void setAfter(String pAfter) {
            mAfter = pAfter;
        }
        public String getCurrent() {
            return mCurrent;
        }
        public void setCurrent(String pCurrent) {
            mCurrent = pCurrent;
        }
        public String getDesc() {
            return mDesc;
        }
        public void setDesc(String pDesc) {
            mDesc = pDesc;
        }
    }
    
    /**
     * Holds only a description string, null until set.
     */
    public class UPLOG {
        private String mDesc = null;

        public String getDesc() {
            return mDesc;
        }

        public void setDesc(String pDesc) {
            mDesc = pDesc;
        }
    }
    
}
