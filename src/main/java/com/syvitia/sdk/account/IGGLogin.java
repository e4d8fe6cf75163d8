/*
 * Logs a player in to the account service, either as this device's guest or with a third-party
 * platform token, and passes session-expired notices to one registered listener. Both login entry
 * points build a parameter map and hand it to the private login method. That method posts the map
 * through IGGServiceCall, turns the outcome into an IGGException and, on success, into a session
 * from IGGSession.quickCreate, then calls the listener. Guest login needs IGGSDK's application set
 * first, because the device id is read and stored through it.
 */
package com.syvitia.sdk.account;

import android.content.Context;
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
import com.syvitia.util.LocalStorage;
import com.welnoria.fire.utils.CommonUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Logins with the account service, each ending in IGGSession.quickCreate (the new session is
 * stored and becomes current), and the session-expired notice for the game side.
 * Service answers: {"error":{"code":N},"data":{"iggid":..,"access_token":..,"lifecycle":seconds,
 * "platform_id":..}}.
 * Error codes: guest 110101 (unmapped failure), 110102 (unreachable), 110103 (HTTP status),
 * 110104 (service code, underlying = that code), 110105 (bad answer); third-party the same with
 * 1102xx, and 110206 for a platform the SDK does not know.
 */
public class IGGLogin {
    private static final String TAG = "IGGLogin";
    /**
     * Storage name and key under which getDeviceId keeps the id it chose, so every later guest
     * login on this device sends the same id.
     */
    private static final String DEVICE_STORAGE = "igg_device";
    private static final String DEVICE_ID_KEY = "deviceId";

    /**
     * The single instance, so the one session-expired listener is shared by every caller.
     */
    private static final IGGLogin instance = new IGGLogin();

    /** Told when the service reports the session as expired (code 910). */
    public interface IGGSessionExpiredListener {
        void onSessionExpired(IGGSession session);
    }

    /** A login's result: noneException() and the new current session, or the failure and null. */
    public interface IGGLoginListener {
        void onLoginFinished(IGGException exception, IGGSession session);
    }

    /**
     * Written and read only while holding this instance's lock.
     */
    private IGGSessionExpiredListener sessionExpiredListener;

    public static IGGLogin sharedInstance() {
        return instance;
    }

    public synchronized void setSessionExpiredListener(IGGSessionExpiredListener listener) {
        sessionExpiredListener = listener;
    }

    public void notifySessionExpired(IGGSession session) {
        // The listener is copied under the lock and called outside it, so a slow listener does not
        // hold up setSessionExpiredListener on other threads.
        IGGSessionExpiredListener listener;
        synchronized (this) {
            listener = sessionExpiredListener;
        }
        // Logged even when no listener is set.
        Log.w(TAG, "session expired");
        if (listener != null) {
            listener.onSessionExpired(session);
        }
    }

    /** Logs in as the guest account of this device (created by the service on first use). */
    public void loginAsGuest(IGGLoginListener listener) {
        Map<String, String> params = new HashMap<String, String>();
        // getDeviceId reads and writes local storage through IGGSDK's application, so
        // setApplication must have run before a guest login.
        params.put("device_id", getDeviceId(IGGSDK.sharedInstance().getApplication()));
        // Prefix "1101" plus the two digits chosen in login gives the guest codes, for example
        // "1101" + "02" = "110102".
        login("/client/guest/login", params, IGGSDKConstant.IGGLoginType.GUEST, null, "1101", listener);
    }

    /** Logs in with the IGG account bound to the platform account (created on first use). */
    public void loginWithThirdPartyAccount(IGGThirdPartyAuthorizationProfile profile, IGGLoginListener listener) {
        // Only "google_play" and "facebook" map to a login type; any other name, including the
        // empty name a null platform becomes, yields null.
        IGGSDKConstant.IGGLoginType type = loginTypeOf(profile.getPlatform());
        if (type == null) {
            if (listener != null) {
                // The unknown platform is reported at once and no service call is made; a null
                // listener is allowed here and in login.
                listener.onLoginFinished(IGGException.exception("110206", "10"), null);
            }
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("type", profile.getPlatform());
        // The profile's toString() is the platform token.
        params.put("platform_token", profile.toString());
        login("/client/platform/login", params, type, profile, "1102", listener);
    }

    private static IGGSDKConstant.IGGLoginType loginTypeOf(String platform) {
        if (IGGThirdPartyAuthorizationProfile.PLATFORM_GOOGLE_PLAY.equals(platform)) {
            return IGGSDKConstant.IGGLoginType.GOOGLE_PLAY;
        }
        if (IGGThirdPartyAuthorizationProfile.PLATFORM_FACEBOOK.equals(platform)) {
            return IGGSDKConstant.IGGLoginType.FACEBOOK;
        }
        return null;
    }

    /**
     * Shared by both logins, it builds every error code as codePrefix plus two digits. The result
     * arrives later through the request's finish listener, not as a return value.
     */
    private void login(String path, Map<String, String> params, final IGGSDKConstant.IGGLoginType type,
                       final IGGThirdPartyAuthorizationProfile profile, final String codePrefix,
                       final IGGLoginListener listener) {
        IGGSDK sdk = IGGSDK.sharedInstance();
        IGGServiceRequest request = new IGGServiceRequest.Builder()
                .serviceURLBuilder(IGGServiceURLBuilderManager.sharedInstance().getServiceURLBuilder(sdk.getApplication(), IGGRuleType.UMS, path))
                .parameters(params)
                .method(IGGServiceRequest.RequestMethod.POST)
                .requestFinishListener(new IGGServiceRequest.IGGServiceRequestFinishListener() {
                    public void onFinished(IGGException exception, String rawResponse) {
                        IGGException error;
                        IGGSession session = null;
                        // The service call failed: createException maps connection and timeout
                        // failures to prefix+"02" and a non-200 status to prefix+"03". Any other
                        // code becomes prefix+"01". The call's situation is kept and its failure
                        // becomes the underlying exception; a timeout during guest login gives
                        // 110102.
                        if (exception.isOccurred()) {
                            error = IGGException.createException(exception,
                                    IGGErrorCodeMaps.map(codePrefix + "02", codePrefix + "03"), codePrefix + "01");
                        } else {
                            try {
                                JSONObject json = new JSONObject(rawResponse);
                                // A missing "error" object or "code" throws JSONException, which
                                // lands in the catch below as prefix+"05".
                                int code = json.getJSONObject("error").getInt("code");
                                if (code == 0) {
                                    JSONObject data = json.getJSONObject("data");
                                    // lifecycle is in seconds and becomes an absolute time in
                                    // milliseconds; lifecycle 3600 at time T gives T + 3,600,000,
                                    // passed on as a string.
                                    long timeToVerify = System.currentTimeMillis() + data.getLong("lifecycle") * 1000;
                                    // The third-party flag, the token and platform_id are only
                                    // filled for a platform login; a guest session gets false and
                                    // empty strings. A missing platform_id reads as "".
                                    session = IGGSession.quickCreate(type, data.getString("iggid"),
                                            data.getString("access_token"), profile != null, "" + timeToVerify,
                                            profile != null ? profile.toString() : "",
                                            profile != null ? data.optString("platform_id", "") : "");
                                    error = IGGException.noneException();
                                } else {
                                    // A nonzero service code becomes prefix+"04" with situation
                                    // "20" and keeps the service's code as the underlying
                                    // exception; code 3 in a guest login gives 110104 with
                                    // underlying 3.
                                    error = IGGException.exception(codePrefix + "04", "20")
                                            .underlyingException(IGGException.exception("" + code));
                                }
                            } catch (JSONException e) {
                                Log.e(TAG, "bad login answer: " + rawResponse, e);
                                // Underlying code 5001 marks an answer that could not be read.
                                error = IGGException.exception(codePrefix + "05", "10")
                                        .underlyingException(IGGException.exception("5001"));
                            }
                        }
                        Log.i(TAG, "login " + type + " finished: " + error);
                        if (listener != null) {
                            // session is non-null only when error is the none exception.
                            listener.onLoginFinished(error, session);
                        }
                    }
                }).build();
        // The game id and secret key are read when the call starts, so later changes to IGGSDK do
        // not affect a call already made.
        new IGGServiceCall(sdk.getApplication(), sdk.getGameId(), sdk.getSecretKey())
                .call(request, new IGGCGIServiceLegacyRequest());
    }

    /** The device's id: its Android id, or a random id kept on the device when it has none. */
    private static synchronized String getDeviceId(Context context) {
        LocalStorage storage = new LocalStorage(context, DEVICE_STORAGE);
        String id = storage.readString(DEVICE_ID_KEY);
        // An empty stored value counts as absent.
        if (id.length() == 0) {
            id = CommonUtil.getAndroidId(context);
            // When the Android id is reported as "unknown", a random UUID is used instead.
            if ("unknown".equals(id)) {
                id = UUID.randomUUID().toString();
            }
            // Whatever id is chosen first is stored and kept, even if the Android id later
            // changes.
            storage.writeString(DEVICE_ID_KEY, id);
        }
        return id;
    }
}
