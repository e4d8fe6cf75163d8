/*
 * Persists one logged-in account session (login type, id, access key, expiry, bind flag,
 * third-party id and key, plus free-form extras) in a named LocalStorage, and sends account
 * requests to the UMS service on that session's behalf. quickCreate writes the fields through the
 * setters, then restoreAsCurrent reads them back into a fresh instance and stores it in the static
 * currentSession. invalidateCurrentSession rewrites the stored expiry into the past and then
 * clears currentSession. verifyIfNeed uses the stored expiry and a once-a-day timestamp to decide
 * whether to ask the server to verify the access key, and reports through IGGSessionListener.
 * Every request method sends the access key, parses the {"error":{"code"},"data"} reply and routes
 * non-zero codes through handleResponseCode, which acts on 910.
 */
package com.syvitia.sdk.account;

import android.text.TextUtils;
import android.util.Log;

import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.IGGSDKConstant;
import com.syvitia.sdk.error.IGGErrorCodeMaps;
import com.syvitia.sdk.error.IGGException;
import com.syvitia.sdk.service.request.IGGCGIServiceLegacyRequest;
import com.syvitia.sdk.service.request.IGGRuleType;
import com.syvitia.sdk.service.request.IGGServiceCall;
import com.syvitia.sdk.service.request.IGGServiceRequest;
import com.syvitia.sdk.service.request.IGGServiceURLBuilderManager;
import com.syvitia.util.DeviceUtil;
import com.syvitia.util.LocalStorage;
import com.syvitia.util.MD5;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session for logged-in account
 */
public class IGGSession {
    /**
     * Log tag shared by every message in this class.
     */
    public static final String TAG = "IGGSession";
    /**
     * The last restored session. Only restoreAsCurrent sets it, including when quickCreate reaches
     * it, and invalidateCurrentSession sets it to null. handleResponseCode passes this static
     * value, not the instance that made the request, to IGGLogin.
     */
    public static IGGSession currentSession;
    /**
     * Every instance opens LocalStorage under this name, so all instances read and write the same
     * persisted values.
     */
    public static final String storageName = "igg_login_session";
    /**
     * Storage key for the millisecond time of the last server check that verifyIfNeed started; it
     * limits those checks to one per 24 hours.
     */
    private static final String LAST_REFRESH_TIMESTAMP_KEY = "igg_last_refresh_session_timestamp";
    /**
     * This instance's handle on the shared storage. The constructor opens it, and every setter
     * writes through it at once.
     */
    private LocalStorage storage;

    private IGGSDKConstant.IGGLoginType loginType;
    private String iggId;
    private String accessKey;
    /**
     * After restoreAsCurrent this holds the DeviceUtil.UTCTimeToLocal form of the stored value.
     * verifyIfNeed and isSessionExpired parse it as "yyyy-MM-dd HH:mm:ss", and "" means no expiry
     * is recorded.
     */
    private String timeToVerify;//Expiring date
    private boolean hasBind;
    private String thirdPlatformId;
    private String thirdPlatformAccessKey;

    /**
     * Separates extra entries from the fixed session keys in the same storage; setExtra adds this
     * prefix, and getExtra and dumpExtra strip it.
     */
    private static final String EXTRA_KEY_PREFIX = "com.syvitia.sdk.account.session.extra.";

    // Hides secret values in log output while still showing whether they are set.
    private static String maskSecret(String value) {
        // null and "" pass through unchanged, so the log still tells an unset value from a set
        // one, which shows as "***".
        return TextUtils.isEmpty(value) ? value : "***";
    }

    /**
     * Persists a session and returns it as the current one. Each setter writes its field to
     * storage, with null strings becoming "", and restoreAsCurrent then builds a new instance from
     * storage. The returned object is therefore not the one built here, and currentSession is
     * replaced. timetoverify is a millisecond timestamp as text and must be non-null; for example,
     * verifyIfNeed passes "" + (now + lifecycle * 1000).
     */
    public static IGGSession quickCreate(IGGSDKConstant.IGGLoginType loginType, String iggId, String accesskey, boolean hasBind, String timetoverify, String thirdPlatformAccessKey, String thirdPlatformId){
        IGGSession session = new IGGSession();
        // setLoginType calls name() on its argument, so loginType must be non-null.
        session.setLoginType(loginType);
        session.setIGGId(iggId);
        session.setAccesskey(accesskey);
        session.setHasBind(hasBind);
        session.setThirdPlatformAccessKey(thirdPlatformAccessKey);
        session.setThirdPlatformId(thirdPlatformId);
        // An empty expiry skips conversion and is stored as "". verifyIfNeed then treats the
        // session as having no recorded expiry, and isSessionExpired reports it as not expired.
        if (!timetoverify.equals("")){
            timetoverify = DeviceUtil.timestampToUTC(timetoverify);
        }
        session.setTimeToVerify(timetoverify);
        Log.d(TAG, "quickCreate => loginType: " + loginType.name() + "|IGGId: " + iggId + "|accesskey: " + maskSecret(accesskey) + "|hasBind: " 
                + hasBind + "|timeToVerify(UTC):" + timetoverify +"|thirdPlatformAccessKey:" + maskSecret(session.thirdPlatformAccessKey) + "|thirdPlatformId:" + session.thirdPlatformId );
    	// Reading back from storage makes the returned session match exactly what was persisted,
    	// including the DeviceUtil.UTCTimeToLocal step that restoreAsCurrent applies to the
    	// expiry.
    	return IGGSession.restoreAsCurrent();
    }

    /**
     * Builds a session in memory only. Fields are assigned directly instead of through the
     * setters, so nothing is written to storage, currentSession is left alone, and nulls stay null
     * instead of becoming "". The constructor still opens the shared storage, so later setter
     * calls on this instance will persist.
     */
    public static IGGSession generateSession(IGGSDKConstant.IGGLoginType loginType, String iggId, String accesskey, boolean hasBind, String timetoverify, String thirdPlatformAccessKey, String thirdPlatformId){
    	IGGSession session = new IGGSession();
        session.loginType=loginType;
        session.iggId=iggId;
        session.accessKey=accesskey ;
        session.hasBind=hasBind;
        session.timeToVerify=timetoverify ;
        session.thirdPlatformAccessKey=thirdPlatformAccessKey;
        session.thirdPlatformId=thirdPlatformId;
    	return session;
    }

    /**
     * Marks the stored session as expired, drops the in-memory current session and always returns
     * null. Stored fields other than the expiry are kept, so a later restoreAsCurrent yields the
     * same account with an expiry in the past.
     */
    public static IGGSession invalidateCurrentSession(){
        Log.d(TAG, "invalidateCurrentSession");
        // This runs before currentSession is cleared because expireStoredSession calls
        // restoreAsCurrent and quickCreate, and both set currentSession again.
        expireStoredSession();
        currentSession = null;
        return currentSession;
    }

    private static void expireStoredSession() {
        // 48 hours in milliseconds: 1000*60*60*48 = 172,800,000. It is computed in int arithmetic
        // and fits within int range.
        long twoDays = 1000 * 60 * 60 * 48;
        // Example: with now = 1,700,000,000,000 ms, the stored expiry becomes 1,699,827,200,000
        // ms, two days earlier. Any comparison against the current time then sees it as passed.
        long expiredTime = new Date().getTime() - twoDays;
        Log.e(TAG, "expireTime:" + expiredTime + " " + DeviceUtil.timestampToUTC(expiredTime + ""));
        // Reads the stored session so that quickCreate below rewrites every field except the
        // expiry unchanged.
        final IGGSession session = IGGSession.restoreAsCurrent();
        Log.e(TAG, "session.getTimeToVerify(): " + session.getTimeToVerify());
        // The past timestamp goes through quickCreate like any other expiry, so it gets the same
        // DeviceUtil.timestampToUTC conversion before storage.
        IGGSession.quickCreate(session.loginType, session.getIGGId(), session.accessKey, session.hasBind, "" + expiredTime, session.thirdPlatformAccessKey, session.thirdPlatformId);
    }

    /**
     * Builds a session purely from storage and installs it as currentSession. A missing or unknown
     * login type name falls back to NONE, which makes isValid return false. The stored expiry goes
     * through DeviceUtil.UTCTimeToLocal here, while quickCreate applied DeviceUtil.timestampToUTC
     * when storing it.
     */
    public static IGGSession restoreAsCurrent(){
        // Opens its own handle on the shared storage name, so this static method needs no existing
        // instance.
        LocalStorage storage = new LocalStorage(IGGSDK.sharedInstance().getApplication(), IGGSession.storageName);
        IGGSDKConstant.IGGLoginType loginTypeName;
        try {
            // valueOf throws IllegalArgumentException for a name that matches no constant, and the
            // catch below handles it. The "loginType" key is the one setLoginType writes.
            loginTypeName = IGGSDKConstant.IGGLoginType.valueOf(storage.readString("loginType"));
        } catch (IllegalArgumentException ex){
            loginTypeName = IGGSDKConstant.IGGLoginType.NONE;
        }
        IGGSession session = new IGGSession();
        session.loginType = loginTypeName;
        // The keys read here must match the ones the setters write: "IGGId", "accesskey",
        // "hasBind", "thirdPlatformAccessKey", "thirdPlatformId", "timetoverify" and "loginType".
        session.iggId = storage.readString("IGGId");
        session.accessKey = storage.readString("accesskey");
        session.hasBind = storage.readBoolean("hasBind");
        session.thirdPlatformAccessKey = storage.readString("thirdPlatformAccessKey");
        session.thirdPlatformId = storage.readString("thirdPlatformId");


        Log.d(TAG, "read local storage UTC Time:" + storage.readString("timetoverify"));
        // An empty stored expiry is kept as "" instead of being converted.
        if (!storage.readString("timetoverify").equals("")) {
            session.timeToVerify = DeviceUtil.UTCTimeToLocal(storage.readString("timetoverify"));
        } else {
            session.timeToVerify = "";
        }
        Log.d(TAG, "restoreAsCurrent=>loginType: " + loginTypeName.name() + "|IGGId: " + session.iggId + "|accesskey: " + maskSecret(session.accessKey) + "|hasBind: "
                + session.hasBind + "|timeToVerify(local):" + session.timeToVerify +"|thirdPlatformAccessKey:" + maskSecret(session.thirdPlatformAccessKey) + "|thirdPlatformId:" + session.thirdPlatformId );

        // Replaces any previous current session, including one built by generateSession.
        currentSession = session;
    	return currentSession;
    }

    /**
     * Single callback for verifyIfNeed. isExpired is true only when the stored expiry has passed,
     * and every call in this class passes isMain as false. newSession is either the stored session
     * or, after a successful server check, the freshly persisted one.
     */
    public interface IGGSessionListener{
        void onSessionExpired(IGGException exception, boolean isExpired, boolean isMain, IGGSession newSession);
    }

    /**
     * Checks the stored session and reports through listener, asking the server only when needed.
     * An invalid session, a session with neither expiry nor key, or one checked within the last 24
     * hours reports no error with the stored session. A passed expiry reports error 111906 with
     * isExpired true. Otherwise the server verifies the key, a new expiry is stored, and the
     * result arrives from the request's finish callback.
     */
    public void verifyIfNeed(final IGGSessionListener listener){
        final IGGSession storedSession = IGGSession.restoreAsCurrent();
        if (storedSession.isValid()) {
            Log.i(TAG, "Session fetched from local storage is valid:");
            storedSession.dumpToLogCat();
            String timetoverifyStr = storedSession.getTimeToVerify();
            final String accesskeyStr = storedSession.getAccesskey();

            // "1" means a server verification must follow. Every branch that leaves it at "0" has
            // already called the listener or returned.
            String flag = "0";
            try {

                if (!timetoverifyStr.equals("")) {
                    Date currentDate = new Date();
                    // The text must match this pattern, parsed in the device's default time zone.
                    // If it does not, ParseException jumps to the catch below and none of the
                    // branches run.
                    Date localDate = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss", Locale.US)
                            .parse(timetoverifyStr);

                    Log.i(TAG, currentDate.getTime() + "=>" + localDate.getTime());

                    String nowUTCStr = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss",
                            Locale.US).format(currentDate);

                    Log.i(TAG, nowUTCStr + "=>" + timetoverifyStr);

                    // Equal times count as expired, the same rule isSessionExpired uses.
                    if (currentDate.getTime() >= localDate.getTime()) {
                        Log.i(TAG, "The current time is greater than the period of time");
                        // Reports error 111906 (second argument "10") wrapping 7000, with
                        // isExpired true and the stored session, and makes no request.
                        listener.onSessionExpired(IGGException.exception(
                                        "111906", "10").underlyingException(
                                                IGGException.exception(
                                                        "7000")), true, false,
                                storedSession);
                        return;
                    } else {
                        // Read through this instance's storage handle, which opens the same named
                        // storage that storedSession uses.
                        long lastTimestamp = storage.readLong(LAST_REFRESH_TIMESTAMP_KEY);
                        long now = currentDate.getTime();
                        // verify with the server at most once a day
                        if (now - lastTimestamp >= 1000 * 60 * 60 * 24) {
                            Log.i(TAG, "The current time period of time of less than One hour away");
                            // The timestamp is recorded before the request is sent, so a check
                            // that then fails still counts as that day's check.
                            storage.writeLong(LAST_REFRESH_TIMESTAMP_KEY, now);
                            flag = "1";
                        } else {
                            // The expiry is still ahead and a check ran within the last 24 hours,
                            // so this reports no error and sends no request.
                            Log.i(TAG, "Local seesion normal, not expired");
                            listener.onSessionExpired(IGGException.noneException(), false, false,
                                    storedSession);
                        }
                    }

                } else if (!accesskeyStr.equals("")) {
                    // There is no recorded expiry but a key exists, so the server is always asked.
                    // This path ignores the daily limit and does not update its timestamp.
                    Log.i(TAG, "Local effective time is empty, Session accessKey is not empty");
                    flag = "1";
                } else {
                    // Neither an expiry nor a key exists, so there is nothing to verify.
                    Log.i(TAG, "No Local seesion");
                    listener.onSessionExpired(IGGException.noneException(), false, false,
                            storedSession);
                }

                if (flag.equals("1")) {
                    // Called on this instance, so the key sent is this instance's accessKey field,
                    // not accesskeyStr. The callback below handles the reply.
                    requestVerifyAccessToken(new IGGVerifyAccessTokenListener() {
                        public void onComplete(IGGException exception,
                                               boolean isVerified, String profile) {
                            // Transport errors, non-zero server codes and unparsable replies all
                            // arrive here. They carry the error built by requestVerifyAccessToken
                            // and leave the stored session unchanged.
                            if (exception.isOccurred() || !isVerified) {

                                Log.e(TAG, " Because the network can not connect, accesskey could not be verified");
                                listener.onSessionExpired(exception, false, false, storedSession);
                            }
                            else {
                                try {
                                    // profile is the JSON text of the reply's data object.
                                    // getString and getLong throw JSONException when "iggid" or
                                    // "lifecycle" is missing, which takes the catch path below.
                                    JSONObject dataJSONObject = new JSONObject(profile);
                                    String iggId = dataJSONObject.getString("iggid");
                                    long lifecycle = dataJSONObject.getLong("lifecycle");
                                    // lifecycle is in seconds. Example: a lifecycle of 604,800
                                    // adds 604,800,000 ms to the current time before quickCreate
                                    // stores it.
                                    long timeToVerify = System.currentTimeMillis()
                                            + lifecycle * 1000;
                                    // Login type, bind flag and third-party fields come from the
                                    // stored session, but the id comes from the server reply.
                                    // quickCreate also replaces currentSession.
                                    IGGSession session = IGGSession.quickCreate(storedSession.loginType, iggId, accesskeyStr, storedSession.hasBind, "" + timeToVerify,storedSession.thirdPlatformAccessKey, storedSession.thirdPlatformId);
                                    Log.i(TAG, "after  accesskey expirtion time have updated,Session fetched from local storage is valid:");
                                    storedSession.dumpToLogCat();
                                    listener.onSessionExpired(IGGException.noneException(), false, false,
                                            session);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // Uses the same error codes that requestVerifyAccessToken uses
                                    // for an unparsable reply.
                                    listener.onSessionExpired(IGGException.exception("111905", "10")
                                            .underlyingException(IGGException.exception("5001")), false, false, storedSession);
                                }
                            }
                        }
                    });
                }
            } catch (ParseException e) {
                // A stored expiry that does not match the pattern ends here after the stack trace
                // is printed.
                e.printStackTrace();
            }
        } else {
            // An invalid session (login type NONE or an empty key) reports no error and passes the
            // stored session.
            listener.onSessionExpired(IGGException.noneException(), false, false, storedSession);
        }
    }

    /**
     * Returns true only when an expiry is recorded, parses as "yyyy-MM-dd HH:mm:ss" and is at or
     * before the current time. An empty or unparsable value yields false. It reads this instance's
     * field, not storage.
     */
    public boolean isSessionExpired(){
        try {
            String timeStr = getTimeToVerify();
            if (!TextUtils.equals("", timeStr)) {
                Date localDate = new Date();
                Date currentDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                        Locale.US).parse(timeStr);
                if (localDate.getTime() >= currentDate.getTime()) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Any exception, including a parse failure, is logged and falls through to false.
            Log.e(TAG, "", e);
        }
        return false;
    }

    /**
     * A session is valid when its login type is not NONE and its access key is non-empty. The NONE
     * check comes first, so the key is never read for a NONE session, but for other types
     * accessKey must be non-null.
     */
    public boolean isValid(){
        Log.i(TAG, "In isValid");
        boolean valid;
        if (loginType == IGGSDKConstant.IGGLoginType.NONE){
            valid = false;
        } else {
            valid = !accessKey.equals("");
        }
        if(valid){
            Log.i(TAG, "Session is valid");
        } else {
            Log.w(TAG, "Session is invalid");
        }
        Log.i(TAG, "Out isValid");
        return valid;
    }

    /**
     * Notifies the login module when the server reports the session as expired (code 910).
     */
	private void handleResponseCode(int code){
		// Only 910 is acted on; every other non-zero code is left to the caller's error path. The
		// notice carries the static currentSession, which may be a different object from this
		// instance.
		if (code == 910){
            IGGLogin.sharedInstance().notifySessionExpired(currentSession);
        }
	}
	
    /**
     * On success accountInfo is the reply's data object as JSON text; on error it is null.
     */
    public static interface IGGAccountInfoListener {
        public void onComplete(IGGException exception, String accountInfo);
    }

    /**
     * Sends GET /client/member with the access key. A transport failure maps through
     * REQUEST_ACCOUNT_INFO_CODE_MAP with fallback 112101, server code 0 returns the data, other
     * codes give 112104 wrapping the code, and an unparsable reply gives 112105 wrapping 5001. The
     * later request methods follow this same shape with their own paths and codes.
     */
    public void requestAccountInfo(final IGGAccountInfoListener listener) {
        HashMap<String, String> params = new HashMap<String, String>();
        // The key comes from this instance's field, so the request acts for whichever session
        // object it is called on.
        params.put("access_token", accessKey);
        IGGServiceRequest request = new IGGServiceRequest.Builder()
                .serviceURLBuilder(IGGServiceURLBuilderManager.sharedInstance().getServiceURLBuilder(IGGSDK.sharedInstance().getApplication(), IGGRuleType.UMS, "/client/member"))
                .heads(null)
                .parameters(params)
                .method(IGGServiceRequest.RequestMethod.GET)
                .requestFinishListener(new IGGServiceRequest.IGGServiceRequestFinishListener() {
                    public void onFinished(IGGException exception, String rawResponse) {
                        Log.i(TAG, "(member)rawResponse:" + rawResponse);
                        // A null listener does not stop the request from being sent; the reply is
                        // only logged.
                        if (listener == null) {
                            Log.w(TAG, "unset IGGAccountInfoListener!");
                            return;
                        }

                        // createException turns the transport error into an SDK error, using the
                        // given code map and fallback code.
                        if (exception.isOccurred()) {
                            listener.onComplete(IGGException.createException(exception,
                                    IGGErrorCodeMaps.REQUEST_ACCOUNT_INFO_CODE_MAP, "112101"), null);
                        } else{
                            try {
                                JSONObject jsonObject = new JSONObject(rawResponse);
                                // Every reply must contain error.code. Without an error object,
                                // JSONException is thrown and the 5001 path is taken.
                                int code = jsonObject.getJSONObject("error").getInt("code");
                                if (code == 0) {
                                    String data = jsonObject.getJSONObject("data").toString();
                                    listener.onComplete(IGGException.noneException(), data);
                                } else {
                                    // Runs before the listener so that code 910 triggers the
                                    // session-expired notice before the caller hears of the
                                    // failure.
                                    IGGSession.this.handleResponseCode(code);
                                    listener.onComplete(IGGException.exception(
                                            "112104", "20").underlyingException(
                                            IGGException.exception("" + code)), null);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                listener.onComplete(IGGException.exception(
                                        "112105", "10")
                                        .underlyingException(
                                                IGGException.exception(
                                                        "5001")), null);
                            }
                        }
                    }
                }).build();

        // Each request gets a fresh call object built from the SDK's application, game id and
        // secret key. The IGGCGIServiceLegacyRequest argument selects how the request is sent.
        IGGServiceCall call = new IGGServiceCall(IGGSDK.sharedInstance().getApplication(), IGGSDK.sharedInstance().getGameId(), IGGSDK.sharedInstance().getSecretKey());
        call.call(request, new IGGCGIServiceLegacyRequest());
    }

    /**
     * isVerified is true only when the server answered with code 0, and iggProfile is then the
     * data object as JSON text; otherwise iggProfile is null.
     */
    public static interface IGGVerifyAccessTokenListener {
        public void onComplete(IGGException exception, boolean isVerified, String iggProfile);
    }

    /**
     * Sends GET /client/access_token with this instance's key, and verifyIfNeed reads "iggid" and
     * "lifecycle" from the returned profile. Errors use 111901 as the transport fallback, 111904
     * for a server code and 111905 for a parse failure.
     */
    public void requestVerifyAccessToken(final IGGVerifyAccessTokenListener listener) {// 验证accesstoken
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("access_token", accessKey);
        IGGServiceRequest request = new IGGServiceRequest.Builder()
                .serviceURLBuilder(IGGServiceURLBuilderManager.sharedInstance().getServiceURLBuilder(IGGSDK.sharedInstance().getApplication(), IGGRuleType.UMS, "/client/access_token"))
                .heads(null)
                .parameters(params)
                .method(IGGServiceRequest.RequestMethod.GET)
                .requestFinishListener(new IGGServiceRequest.IGGServiceRequestFinishListener() {
                    public void onFinished(IGGException exception, String rawResponse) {
                        Log.i(TAG, "(access_token)rawResponse:" + rawResponse);
                        if (listener == null) {
                            Log.w(TAG, "unset IGGVerifyAccessTokenListener!");
                            return;
                        }

                        if (exception.isOccurred()) {
                            listener.onComplete(IGGException.createException(exception,
                                    IGGErrorCodeMaps.REQUEST_VERIFY_ACCESSTOKEN_CODE_MAP, "111901"),
                                    false, null);
                        } else {
                            try {
                                JSONObject jsonObject = new JSONObject(rawResponse);
                                int code = jsonObject.getJSONObject("error").getInt("code");
                                // Code 0 is the only path that sets isVerified to true.
                                if (code == 0) {
                                    String data = jsonObject.getJSONObject("data").toString();
                                    listener.onComplete(IGGException.noneException(), true, data);
                                } else {
                                    IGGSession.this.handleResponseCode(code);
                                    listener.onComplete(IGGException.exception(
                                                    "111904", "20").underlyingException(
                                                    IGGException.exception("" + code)),
                                            false, null);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                listener.onComplete(IGGException.exception(
                                        "111905", "10")
                                        .underlyingException(
                                                IGGException.exception(
                                                        "5001")),
                                        false, null);
                            }
                        }
                    }
                }).build();
        IGGServiceCall call = new IGGServiceCall(IGGSDK.sharedInstance().getApplication(), IGGSDK.sharedInstance().getGameId(), IGGSDK.sharedInstance().getSecretKey());
        call.call(request, new IGGCGIServiceLegacyRequest());
    }

    /**
     * On success, bindings holds one JSON string per entry of the reply's data array; on error it
     * is null.
     */
    public static interface CheckBoundResultListener {
        public void onComplete(IGGException exception, List<String> bindings);
    }

    /**
     * Sends GET /client/member/binding. mapId is optional: a null or empty value leaves out the
     * "type" parameter. Errors use 111501, 111504 and 111505.
     */
    public void requestBindingProfile(String mapId, final CheckBoundResultListener listener) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("access_token", accessKey);
        if(!TextUtils.isEmpty(mapId)) {
        	params.put("type", mapId);
        }
        IGGServiceRequest request = new IGGServiceRequest.Builder()
                .serviceURLBuilder(IGGServiceURLBuilderManager.sharedInstance().getServiceURLBuilder(IGGSDK.sharedInstance().getApplication(), IGGRuleType.UMS, "/client/member/binding"))
                .heads(null)
                .parameters(params)
                .method(IGGServiceRequest.RequestMethod.GET)
                .requestFinishListener(new IGGServiceRequest.IGGServiceRequestFinishListener() {
                    public void onFinished(IGGException exception, String rawResponse) {
                        Log.i(TAG, "(member/binding)rawResponse:" + rawResponse);
                        if (listener == null) {
                            Log.w(TAG, "unset CheckBoundResultListener!");
                            return;
                        }

                        if (exception.isOccurred()) {
                            listener.onComplete(IGGException.createException(exception,
                                            IGGErrorCodeMaps.REQUEST_BINDING_PROFILE_CODE_MAP, "111501"),
                                    null);
                        } else {
                            try {
                                JSONObject jsonObject = new JSONObject(rawResponse);
                                int code = jsonObject.getJSONObject("error").getInt("code");
                                if (code == 0) {
                                    List<String> bindings = new ArrayList<String>();
                                    // A null or missing data field gives an empty list, not an
                                    // error.
                                    if(!jsonObject.isNull("data")) {
                                        JSONArray boundArray = jsonObject.getJSONArray("data");
                                        for (int i = 0; i < boundArray.length(); i++) {
                                            // getJSONObject throws when an element is not an
                                            // object. That takes the parse-error path and discards
                                            // the partial list.
                                            bindings.add(boundArray.getJSONObject(i).toString());
                                        }
                                    }
                                    listener.onComplete(IGGException.noneException(), bindings);
                                } else {
                                    IGGSession.this.handleResponseCode(code);
                                    listener.onComplete(IGGException.exception(
                                                    "111504", "20").underlyingException(
                                                    IGGException.exception("" + code)), null);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                listener.onComplete(IGGException.exception(
                                        "111505", "10")
                                        .underlyingException(
                                                IGGException.exception("5001")), null);
                            }
                        }
                    }
                }).build();


        IGGServiceCall call = new IGGServiceCall(IGGSDK.sharedInstance().getApplication(), IGGSDK.sharedInstance().getGameId(), IGGSDK.sharedInstance().getSecretKey());
        call.call(request, new IGGCGIServiceLegacyRequest());
    }

    /**
     * iggId is "0" on success, the id already bound to the third-party account on server code
     * 12204, and "" on any other error.
     */
    public static interface IGGBindThirdPartyAccountListener {
        public void onComplete(IGGException exception, String iggId);
    }// binding/platform

    /**
     * Sends POST /client/binding/platform, with the profile's toString form as platform_token and
     * its platform as type. Errors use 111406, 111409 and 111410, plus 111411 for server code
     * 12204.
     */
    public void bindToThirdPartyAccount(IGGThirdPartyAuthorizationProfile profile,
                                        final IGGBindThirdPartyAccountListener listener) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("access_token", accessKey);
        params.put("platform_token", profile.toString());
        params.put("type", profile.getPlatform());
        IGGServiceRequest request = new IGGServiceRequest.Builder()
                .serviceURLBuilder(IGGServiceURLBuilderManager.sharedInstance().getServiceURLBuilder(IGGSDK.sharedInstance().getApplication(), IGGRuleType.UMS, "/client/binding/platform"))
                .heads(null)
                .parameters(params)
                .method(IGGServiceRequest.RequestMethod.POST)
                .requestFinishListener(new IGGServiceRequest.IGGServiceRequestFinishListener() {
                    public void onFinished(IGGException exception, String rawResponse) {
                        Log.i(TAG, "(binding/platform)rawResponse:" + rawResponse);
                        if (listener == null) {
                            Log.w(TAG, "unset BindResultListener!");
                            return;
                        }

                        // A transport failure reports an empty id string here, not null.
                        if (exception.isOccurred()) {
                            listener.onComplete(
                                    IGGException.createException(exception,IGGErrorCodeMaps.BIND_THIRDPARTY_ACCOUNT_CODE_MAP, "111406"),
                                    "");
                        } else {
                            try {
                                JSONObject jsonObject = new JSONObject(rawResponse);
                                int code = jsonObject.getJSONObject("error").getInt("code");
                                if (code == 0) {
                                    listener.onComplete(IGGException.noneException(), "0");
                                } else if (code == 12204) {
                                    String thirdPartyBoundIGGId = jsonObject.getJSONObject("data")
                                            .getString("bound_iggid");
                                    listener.onComplete(IGGException.exception(
                                                    "111411", "20").underlyingException(
                                                    IGGException.exception("" + code)),
                                            thirdPartyBoundIGGId);
                                } else {
                                    // Any other non-zero code goes through handleResponseCode and
                                    // then reports 111409 with an empty id.
                                    IGGSession.this.handleResponseCode(code);
                                    listener.onComplete(IGGException.exception(
                                                    "111409", "20").underlyingException(
                                                    IGGException.exception("" + code)),
                                            "");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                listener.onComplete(IGGException.exception(
                                        "111410", "10")
                                        .underlyingException(
                                                IGGException.exception(
                                                        "5001")),
                                        "");
                            }
                        }
                    }
                }).build();


        IGGServiceCall call = new IGGServiceCall(IGGSDK.sharedInstance().getApplication(), IGGSDK.sharedInstance().getGameId(), IGGSDK.sharedInstance().getSecretKey());
        call.call(request, new IGGCGIServiceLegacyRequest());
    }

    /**
     * On success phoneno is the number the server reports as bound; on error it is "".
     */
    private static interface BindPhoneNumberListener {
        public void onComplete(IGGException exception, String phoneno);
    }


    /**
     * Sends POST /client/phone_no/binding with the phone number and a verification code. Errors
     * use 111401, 111404 and 111405.
     */
    private void bindPhoneNumber(String phoneNo, String verifyCode,
                                 final BindPhoneNumberListener listener) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("access_token", accessKey);
        params.put("phone_no", phoneNo);
        params.put("verification_code", verifyCode);
        IGGServiceRequest request = new IGGServiceRequest.Builder()
                .serviceURLBuilder(IGGServiceURLBuilderManager.sharedInstance().getServiceURLBuilder(IGGSDK.sharedInstance().getApplication(), IGGRuleType.UMS, "/client/phone_no/binding"))
                .heads(null)
                .parameters(params)
                .method(IGGServiceRequest.RequestMethod.POST)
                .requestFinishListener(new IGGServiceRequest.IGGServiceRequestFinishListener() {
                    public void onFinished(IGGException exception, String rawResponse) {
                        Log.i(TAG, "(phone_no/binding)rawResponse:" + rawResponse);
                        if (listener == null) {
                            Log.w(TAG, "unset BindResultListener!");
                            return;
                        }

                        if (exception.isOccurred()) {
                            listener.onComplete(IGGException.createException(exception,
                                    IGGErrorCodeMaps.BIND_MOBILE_PHONENUMBER_CODE_MAP, "111401"),
                                    "");
                        } else {
                            try {
                                JSONObject jsonObject = new JSONObject(rawResponse);
                                int code = jsonObject.getJSONObject("error").getInt("code");
                                if (code == 0) {
                                    // Reads data.bound_phone_no from the reply, so the caller gets
                                    // the server's form of the number, not the one it sent.
                                    String phoneNo = jsonObject.getJSONObject("data").getString("bound_phone_no");
                                    listener.onComplete(IGGException.noneException(), phoneNo);
                                } else {
                                    IGGSession.this.handleResponseCode(code);
                                    listener.onComplete(IGGException.exception(
                                                    "111404", "20").underlyingException(
                                                    IGGException.exception("" + code)),
                                            "");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                listener.onComplete(IGGException.exception(
                                        "111405", "10")
                                        .underlyingException(
                                                IGGException.exception(
                                                        "5001")),
                                        "");
                            }
                        }
                    }
                }).build();


        IGGServiceCall call = new IGGServiceCall(IGGSDK.sharedInstance().getApplication(), IGGSDK.sharedInstance().getGameId(), IGGSDK.sharedInstance().getSecretKey());
        call.call(request, new IGGCGIServiceLegacyRequest());
    }

    /**
     * bindvalid is true only on server code 0, when email holds the server's data.bound_email;
     * otherwise email is null.
     */
    public static interface IGGBindEmailListener {
        public void onBind(IGGException exception, boolean bindvalid, String email);
    }
//email/binding

    public void bindToEmail(String email, String password, final IGGBindEmailListener listener) {
        // Binds an email with a password by sending POST /client/email/binding. Errors use 111605,
        // 111608 and 111609.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("access_token", accessKey);
        params.put("email", email);
        // The password is sent as the digest returned by MD5.getMD5ofStr, not as entered.
        params.put("password", new MD5().getMD5ofStr(password));
        IGGServiceRequest request = new IGGServiceRequest.Builder()
                .serviceURLBuilder(IGGServiceURLBuilderManager.sharedInstance().getServiceURLBuilder(IGGSDK.sharedInstance().getApplication(), IGGRuleType.UMS, "/client/email/binding"))
                .heads(null)
                .parameters(params)
                .method(IGGServiceRequest.RequestMethod.POST)
                .requestFinishListener(new IGGServiceRequest.IGGServiceRequestFinishListener() {
                    public void onFinished(IGGException exception, String rawResponse) {
                        Log.i(TAG, "(email/binding)rawResponse:" + rawResponse);
                        if (listener == null) {
                            Log.w(TAG, "unset IGGBindEmailListener!");
                            return;
                        }
                        if (exception.isOccurred()) {
                            listener.onBind(
                                    IGGException.createException(exception,IGGErrorCodeMaps.EMAIL_BIND_WITH_PASSWORD_CODE_MAP, "111605"),
                                    false, null);
                        } else {
                            try {
                                JSONObject jsonObject = new JSONObject(rawResponse);
                                int code = jsonObject.getJSONObject("error").getInt("code");
                                if (code == 0) {
                                    String email = jsonObject.getJSONObject("data").getString("bound_email");
                                    listener.onBind(IGGException.noneException(), true, email);
                                } else {
                                    IGGSession.this.handleResponseCode(code);
                                    listener.onBind(IGGException.exception(
                                                    "111608", "20").underlyingException(
                                                    IGGException.exception("" + code)),
                                            false, null);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                listener.onBind(IGGException.exception(
                                                "111609", "10").underlyingException(
                                                IGGException.exception("5001")), false,
                                        null);
                            }
                        }
                    }
                }).build();


        IGGServiceCall call = new IGGServiceCall(IGGSDK.sharedInstance().getApplication(), IGGSDK.sharedInstance().getGameId(), IGGSDK.sharedInstance().getSecretKey());
        call.call(request, new IGGCGIServiceLegacyRequest());
    }

    /**
     * Binds an email with a verification code by sending POST /client/email/new. Unlike the
     * password overload, token goes into the "password" parameter unhashed. Errors use 111610,
     * 111613 and 111614.
     */
    public void bindToEmail(String email, String token, String verifyCode, final IGGBindEmailListener listener) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("access_token", accessKey);
        params.put("email", email);
        params.put("password", token);
        params.put("verification_code", verifyCode);
        IGGServiceRequest request = new IGGServiceRequest.Builder()
                .serviceURLBuilder(IGGServiceURLBuilderManager.sharedInstance().getServiceURLBuilder(IGGSDK.sharedInstance().getApplication(), IGGRuleType.UMS, "/client/email/new"))
                .heads(null)
                .parameters(params)
                .method(IGGServiceRequest.RequestMethod.POST)
                .requestFinishListener(new IGGServiceRequest.IGGServiceRequestFinishListener() {
                    public void onFinished(IGGException exception, String rawResponse) {
                        Log.i(TAG, "(email/new)rawResponse:" + rawResponse);
                        if (listener == null) {
                            Log.w(TAG, "unset IGGBindEmailListener!");
                            return;
                        }
                        if (exception.isOccurred()) {
                            listener.onBind(
                                    IGGException.createException(exception,
                                            IGGErrorCodeMaps.EMAIL_BIND_WITH_VERIFICATIONCODE_CODE_MAP, "111610"),
                                    false, null);
                        } else {
                            try {
                                JSONObject jsonObject = new JSONObject(rawResponse);
                                int code = jsonObject.getJSONObject("error").getInt("code");
                                if (code == 0) {
                                    String email = jsonObject.getJSONObject("data").getString("bound_email");
                                    listener.onBind(IGGException.noneException(), true, email);
                                } else {
                                    IGGSession.this.handleResponseCode(code);
                                    listener.onBind(IGGException.exception(
                                                    "111613", "20").underlyingException(
                                                    IGGException.exception("" + code)),
                                            false, null);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                listener.onBind(IGGException.exception(
                                                "111614", "10").underlyingException(
                                                IGGException.exception("5001")), false,
                                        null);
                            }
                        }
                    }
                }).build();


        IGGServiceCall call = new IGGServiceCall(IGGSDK.sharedInstance().getApplication(), IGGSDK.sharedInstance().getGameId(), IGGSDK.sharedInstance().getSecretKey());
        call.call(request, new IGGCGIServiceLegacyRequest());
    }

    /**
     * Callback for the first step of changing a phone number. onComplete gets only an error
     * object, which is the none exception on success.
     */
    @SuppressWarnings("unused")
	private static interface ChangePhoneNumberCurrentListener {
        void onComplete(IGGException exception);
    }
//changing/current

    private void verifyCurrentPhoneNumber(String verifyCode,
                                          final ChangePhoneNumberCurrentListener listener) {
        // Sends POST /client/phone_no/changing_current with a verification code and no phone
        // number. Errors use 112201, 112204 and 112205.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("access_token", accessKey);
        params.put("verification_code", verifyCode);
        IGGServiceRequest request = new IGGServiceRequest.Builder()
                .serviceURLBuilder(IGGServiceURLBuilderManager.sharedInstance().getServiceURLBuilder(IGGSDK.sharedInstance().getApplication(), IGGRuleType.UMS, "/client/phone_no/changing_current"))
                .heads(null)
                .parameters(params)
                .method(IGGServiceRequest.RequestMethod.POST)
                .requestFinishListener(new IGGServiceRequest.IGGServiceRequestFinishListener() {
                    public void onFinished(IGGException exception, String rawResponse) {
                        Log.i(TAG, "(phone_no/changing_current)rawResponse:" + rawResponse);
                        if (listener == null) {
                            Log.w(TAG, "unset IGGChangePhoneNumStepForCurrentListener!");
                            return;
                        }

                        if (exception.isOccurred()) {
                            listener.onComplete(IGGException.createException(exception,
                                    IGGErrorCodeMaps.CHANGE_PHONENUM_STEP_CURRENT_CODE_MAP, "112201"));
                        } else {
                            try {
                                JSONObject jsonObject = new JSONObject(rawResponse);
                                int code = jsonObject.getJSONObject("error").getInt("code");
                                if (code == 0) {
                                    // A success reply carries nothing the caller needs, so only
                                    // the none exception is passed.
                                    listener.onComplete(IGGException.noneException());
                                } else {
                                    IGGSession.this.handleResponseCode(code);
                                    listener.onComplete(IGGException.exception(
                                                    "112204",
                                                    "20").underlyingException(IGGException.exception("" + code)));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                listener.onComplete(IGGException.exception(
                                        "112205", "10")
                                        .underlyingException(
                                                IGGException.exception(
                                                        "5001")));
                            }
                        }
                    }
                }).build();


        IGGServiceCall call = new IGGServiceCall(IGGSDK.sharedInstance().getApplication(), IGGSDK.sharedInstance().getGameId(), IGGSDK.sharedInstance().getSecretKey());
        call.call(request, new IGGCGIServiceLegacyRequest());
    }

    /**
     * On success new_access_token receives the whole data object as JSON text; on error it is
     * null.
     */
    private static interface ChangePhoneNumberConfirmListener {
        void onComplete(IGGException exception, String new_access_token);
    }
//changing/confirm

    private void confirmChangePhoneNumber(String phoneNumber, String verifyCode,
                                          final ChangePhoneNumberConfirmListener listener) {
        // Sends POST /client/phone_no/changing_confirm with the new number and its verification
        // code. The returned data is passed on as-is, and this session's accessKey is not changed
        // here. Errors use 112301, 112304 and 112305.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("access_token", accessKey);
        params.put("phone_no", phoneNumber);
        params.put("verification_code", verifyCode);
        IGGServiceRequest request = new IGGServiceRequest.Builder()
                .serviceURLBuilder(IGGServiceURLBuilderManager.sharedInstance().getServiceURLBuilder(IGGSDK.sharedInstance().getApplication(), IGGRuleType.UMS, "/client/phone_no/changing_confirm"))
                .heads(null)
                .parameters(params)
                .method(IGGServiceRequest.RequestMethod.POST)
                .requestFinishListener(new IGGServiceRequest.IGGServiceRequestFinishListener() {
                    public void onFinished(IGGException exception, String rawResponse) {
                        Log.i(TAG, "(phone_no/changing_confirm)rawResponse:" + rawResponse);
                        if (listener == null) {
                            Log.w(TAG, "unset IGGChangePhoneNumStepForConfirmListener!");
                            return;
                        }

                        if (exception.isOccurred()) {
                            listener.onComplete(IGGException.createException(exception,
                                    IGGErrorCodeMaps.CHANGE_PHONENUM_STEP_CONFIRM_CODE_MAP, "112301"),
                                    null);
                        } else {
                            try {
                                JSONObject jsonObject = new JSONObject(rawResponse);
                                int code = jsonObject.getJSONObject("error").getInt("code");
                                if (code == 0) {
                                    String data = jsonObject.getJSONObject("data").toString();
                                    listener.onComplete(IGGException.noneException(), data);
                                } else {
                                    IGGSession.this.handleResponseCode(code);
                                    listener.onComplete(IGGException.exception(
                                                    "112304",
                                                    "20").underlyingException(IGGException.exception("" + code)),
                                            null);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                listener.onComplete(IGGException.exception(
                                        "112305", "10")
                                        .underlyingException(
                                                IGGException.exception(
                                                        "5001")),
                                        null);
                            }
                        }
                    }
                }).build();


        IGGServiceCall call = new IGGServiceCall(IGGSDK.sharedInstance().getApplication(), IGGSDK.sharedInstance().getGameId(), IGGSDK.sharedInstance().getSecretKey());
        call.call(request, new IGGCGIServiceLegacyRequest());
    }

    public interface BindResultListener {
        void onComplete(IGGException exception);
    }

    /**
     * The accessors synchronize on the instance, the same lock that getExtra, setExtra and the
     * dump methods take.
     */
    public synchronized String getAccesskey() {
        return accessKey;
    }

    /**
     * Stores null as "", so the equals checks in isValid and verifyIfNeed never meet a null from
     * this setter. The value is written to storage under "accesskey".
     */
    public synchronized void setAccesskey(String accesskey) {
        this.accessKey = accesskey == null ? "" : accesskey;
        storage.writeString("accesskey", this.accessKey);
    }

    public synchronized String getTimeToVerify() {
        return timeToVerify;
    }

    /**
     * Writes the value as given. quickCreate converts it before calling this, and restoreAsCurrent
     * converts the stored form back when reading.
     */
    public synchronized void setTimeToVerify(String timetoverify) {
        this.timeToVerify = timetoverify == null ? "" : timetoverify;
        storage.writeString("timetoverify", this.timeToVerify);

    }

    public synchronized boolean isHasBind() {
        return hasBind;
    }

    /**
     * Written with writeBoolean to match the readBoolean call in restoreAsCurrent.
     */
    public synchronized void setHasBind(boolean hasBind) {
        this.hasBind = hasBind;
        storage.writeBoolean("hasBind", this.hasBind);
    }

    public synchronized IGGSDKConstant.IGGLoginType getLoginType() {
        return loginType;
    }

    /**
     * Stored by enum name so that valueOf in restoreAsCurrent can read it back. A null argument
     * throws NullPointerException from name().
     */
    public synchronized void setLoginType(IGGSDKConstant.IGGLoginType loginType) {
        this.loginType = loginType;
        storage.writeString("loginType", this.loginType.name());
    }

    public synchronized String getIGGId() {
        return iggId;
    }

    /**
     * Null becomes "", stored under "IGGId", the key restoreAsCurrent reads.
     */
    public synchronized void setIGGId(String iggId) {
        this.iggId = iggId == null ? "" : iggId;
        storage.writeString("IGGId", this.iggId);
    }

    public synchronized String getThirdPlatformId() {
        return thirdPlatformId;
    }

    /**
     * Null becomes "", stored under "thirdPlatformId".
     */
    public synchronized void setThirdPlatformId(String thirdPlatformId) {
        this.thirdPlatformId = thirdPlatformId == null ? "" : thirdPlatformId;
        storage.writeString("thirdPlatformId", this.thirdPlatformId);
    }

    public synchronized String getThirdPlatformAccessKey() {
        return thirdPlatformAccessKey;
    }

    /**
     * Null becomes "", stored under "thirdPlatformAccessKey".
     */
    public synchronized void setThirdPlatformAccessKey(String thirdPlatformAccessKey) {
        this.thirdPlatformAccessKey= thirdPlatformAccessKey == null ? "" : thirdPlatformAccessKey;
        storage.writeString("thirdPlatformAccessKey", this.thirdPlatformAccessKey);
    }

    /**
     * Collects every storage entry whose key starts with EXTRA_KEY_PREFIX, strips the prefix and
     * returns the values as strings in a new map, so changing that map does not change storage.
     * Example: stored key EXTRA_KEY_PREFIX + "server" with value "s1" comes back as "server" ->
     * "s1".
     */
    public Map<String, String> getExtra() {
        synchronized (this) {
            Map<String, String> kv = new HashMap<String, String>();
            final Map<String, ?> all = storage.getAll();
            for ( Map.Entry<String, ?> e : all.entrySet() ) {
                if (e.getKey().startsWith(EXTRA_KEY_PREFIX)) {
                    // Values of any stored type are turned into strings with toString, so a stored
                    // boolean comes back as "true".
                    kv.put(e.getKey().substring(EXTRA_KEY_PREFIX.length()), e.getValue().toString());
                }
            }
            return kv;
        }
    }

    /**
     * Writes each entry under its prefixed key. Keys absent from kv stay stored, so this never
     * removes extras, and kv must be non-null.
     */
    public void setExtra(Map<String, String> kv) {
        synchronized (this) {
            for ( Map.Entry<String, String> e : kv.entrySet()) {
                storage.writeString(EXTRA_KEY_PREFIX + e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Logs every entry in the session storage as key:value, fixed session keys and extras alike.
     */
    public void dumpAll() {
        synchronized (this) {
            Log.i(TAG, "dumpAll start");
            final Map<String, ?> all = storage.getAll();
            for ( Map.Entry<String, ?> e : all.entrySet()) {
                Log.i(TAG, String.format("%s:%s", e.getKey(), e.getValue().toString()));
            }
            Log.i(TAG, "dumpAll end");
        }
    }

    /**
     * Logs only the extras, with the prefix removed. A null value gets an error line instead of a
     * toString call.
     */
    public void dumpExtra() {
        synchronized (this) {
            Log.i(TAG, "dumpExtra start");
            final Map<String, ?> all = storage.getAll();
            for ( Map.Entry<String, ?> e : all.entrySet()) {
                if (e.getKey().startsWith(EXTRA_KEY_PREFIX)) {
                    final String key = e.getKey().substring(EXTRA_KEY_PREFIX.length());
                    if (e.getValue() != null) {
                        Log.i(TAG, String.format("%s:%s", key, e.getValue().toString()));
                    } else {
                        Log.e(TAG, String.format("%s:null", key));
                    }
                }
            }
            Log.i(TAG, "dumpExtra end");
        }
    }

    /**
     * Logs the in-memory fields with both keys masked, then the stored extras. For a session built
     * by generateSession, these fields may differ from what is in storage.
     */
    public synchronized void dumpToLogCat() {
        Log.i(TAG, "Session loginType: " + loginType );
        Log.i(TAG, "Session IGG Id: " + iggId);
    	Log.i(TAG, "Session accessKey: " + maskSecret(accessKey));
    	Log.i(TAG, "Session accessKey timeToVerify: " + timeToVerify);
    	Log.i(TAG, "Session bind state: " + hasBind);
    	Log.i(TAG, "Session thirdPlatformId: " + thirdPlatformId);
        Log.i(TAG, "Session thirdPlatformAccessKey: " + maskSecret(thirdPlatformAccessKey));
        dumpExtra();
    }

    /**
     * Instances come only from quickCreate, generateSession and restoreAsCurrent.
     * IGGSDK.sharedInstance() must already hold an application, because every instance opens the
     * shared storage here.
     */
    private IGGSession() {
        storage = new LocalStorage(IGGSDK.sharedInstance().getApplication(), storageName);
    }
}
