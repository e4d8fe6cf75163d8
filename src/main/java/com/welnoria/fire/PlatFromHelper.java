/*
 * Holds one process-wide bridge object: the game layer calls its public methods, and SDK listeners
 * answer back through the static helpers at the end. init must run first, because it records the
 * activity used for dialogs, payments and GL-thread posting, and it clears the login state.
 * showLogin and loginThird both end in loggedIn, which stores the session, tells the game and
 * builds a payment object bound to that IGG id. bindThird, buy and the igg_id of service calls all
 * depend on that state, and endLogin clears it. serverId, characterId and customInfo are taken
 * from the game and handed to the SDK through gameDelegate.
 */
package com.welnoria.fire;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.android.trivialdrives.util.Purchase;
import com.syvitia.sdk.IGGGameDelegate;
import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.IGGSDKConstant;
import com.syvitia.sdk.account.IGGLogin;
import com.syvitia.sdk.account.IGGSession;
import com.syvitia.sdk.account.IGGThirdPartyAuthorizationProfile;
import com.syvitia.sdk.bean.IGGCharacter;
import com.syvitia.sdk.bean.IGGServerInfo;
import com.syvitia.sdk.error.IGGException;
import com.syvitia.sdk.payment.IGGPaymentDeliveryState;
import com.syvitia.sdk.payment.bean.IGGGameItem;
import com.syvitia.sdk.payment.bean.IGGPaymentGatewayResult;
import com.syvitia.sdk.payment.google.IGGPayment;
import com.syvitia.sdk.push.IGGMessageMarker;
import com.syvitia.sdk.service.request.IGGCGIServiceLegacyRequest;
import com.syvitia.sdk.service.request.IGGRuleType;
import com.syvitia.sdk.service.request.IGGServiceCall;
import com.syvitia.sdk.service.request.IGGServiceRequest;
import com.syvitia.sdk.service.request.IGGServiceURLBuilderManager;
import com.welnoria.fire.dialog.CustomDialog;
import com.welnoria.fire.utils.ConfigUtils;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * The platform bridge: MyPlatform's platform jobs done with the SDK (session, login, payment, push
 * marker, service calls), their results given back to the game through MyPlatform's natives.
 * A result without a native of its own goes to pfSendCommonUIEvent as
 * {"call":NAME,"result":"ok"|"failed","code":SDK_CODE[,"cause":UNDERLYING_CODE][,"reason":TEXT],...}.
 * Purchases are answered with pfPayResponse({"result":"delivered"|"failed"|"cancelled"|"refused"|"recurring",...}).
 * The XML of the *Third calls is <igg><name>value</name>...</igg> (see README).
 */
public class PlatFromHelper {
    private static final String TAG = "PlatFromHelper";

    /** pfGetCommonDataString key whose value setIGGGameID makes the SDK's game id. */
    public static final String GAME_ID_KEY = "igg_game_id";
    /** Pay types of pfPayRequest and rechargeThird. */
    public static final int PAY_ITEM = 0;
    public static final int PAY_SUBSCRIPTION = 1;
    /**
     * Only rechargeThird can pass this type on to buy; showPay turns every type other than
     * PAY_SUBSCRIPTION into PAY_ITEM.
     */
    public static final int PAY_FRAUD_REPAY = 2;

    /**
     * Created lazily by getInstance and never replaced. activity is static so that the static
     * helpers toGame and getChannelId can reach it.
     */
    private static PlatFromHelper instance;
    private static Activity activity;

    /**
     * Set by loggedIn and cleared by endLogin and init. While it is null, bindThird fails at once
     * and service calls send an empty igg_id.
     */
    private IGGSession session;
    /**
     * Bound to the IGG id of the session that created it. It stays null when initialize throws, so
     * buy then also answers "not logged in".
     */
    private IGGPayment payment;
    /**
     * serverId and characterId are read only through gameDelegate, and they change only when the
     * game reports a server or a character.
     */
    private String serverId;
    private String characterId;
    /**
     * Set by showPay for its purchase and cleared by rechargeThird and init. gameDelegate hands
     * out this same map, not a copy.
     */
    private Map<String, String> customInfo;

    /**
     * Receives the service's data member, only after callService has seen error code 0; it is
     * never called on a failure.
     */
    private interface ServiceResult {
        void onData(Object data);
    }

    /**
     * synchronized, so two threads making the first call at the same time still share one
     * instance.
     */
    public static synchronized PlatFromHelper getInstance() {
        if (instance == null) {
            instance = new PlatFromHelper();
        }
        return instance;
    }

    private PlatFromHelper() {
    }

    /** A new game start: keeps the activity, forgets the last start's login and payment. */
    public void init(Activity act) {
        activity = act;
        // The old payment was built with the earlier activity, so it is destroyed before the login
        // state is dropped.
        if (payment != null) {
            payment.destroy();
            payment = null;
        }
        session = null;
        serverId = null;
        characterId = null;
        customInfo = null;
        PlatformConf.init(act);
        IGGSDK.sharedInstance().setGameDelegate(gameDelegate);
        // Registered again on each init. On expiry the login and the payment are ended before the
        // game is told, so a pay request made in between already fails.
        IGGLogin.sharedInstance().setSessionExpiredListener(new IGGLogin.IGGSessionExpiredListener() {
            public void onSessionExpired(IGGSession expired) {
                Log.w(TAG, "session expired");
                endLogin();
                toGame(new Runnable() {
                    public void run() {
                        MyPlatform.pfSetLoginExpired();
                    }
                });
            }
        });
    }

    /** cyhd_channel_id of the settings, 0 when it is not a number. */
    public static int getChannelId() {
        // Falls back to the SDK's application when init has not run yet. Example: " 12 " trims to
        // 12, while "abc" throws and gives 0.
        Context context = activity != null ? activity : IGGSDK.sharedInstance().getApplication();
        try {
            return Integer.parseInt(ConfigUtils.getValueByProperty(context, ConfigUtils.ConfigKey.CHANNEL_ID, "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- login ----

    public void showLogin() {
        // restoreAsCurrent loads the stored session, and the listener picks one of four outcomes.
        // A valid session that has not expired is used as it is. An expired one with a usable
        // third-party token logs in again with that token. Any other expired session, or a missing
        // or invalid session with no error, falls back to a guest login. An error without expiry
        // is reported as a failed pfLoginRequest event.
        IGGSession.restoreAsCurrent().verifyIfNeed(new IGGSession.IGGSessionListener() {
            public void onSessionExpired(IGGException exception, boolean isExpired, boolean isMain, IGGSession stored) {
                if (!isExpired && exception.isNone() && stored != null && stored.isValid()) {
                    loggedIn(stored);
                } else if (isExpired && thirdPlatformOf(stored) != null) {
                    IGGLogin.sharedInstance().loginWithThirdPartyAccount(new IGGThirdPartyAuthorizationProfile(
                            thirdPlatformOf(stored), stored.getThirdPlatformAccessKey()), loginListener("pfLoginRequest"));
                } else if (isExpired || exception.isNone()) {
                    IGGLogin.sharedInstance().loginAsGuest(loginListener("pfLoginRequest"));
                } else {
                    event("pfLoginRequest", exception, null);
                }
            }
        });
    }

    /** The platform of a stored third-party session that keeps its token, else null. */
    private static String thirdPlatformOf(IGGSession stored) {
        if (stored == null || TextUtils.isEmpty(stored.getThirdPlatformAccessKey())) {
            return null;
        } else if (stored.getLoginType() == IGGSDKConstant.IGGLoginType.GOOGLE_PLAY) {
            return IGGThirdPartyAuthorizationProfile.PLATFORM_GOOGLE_PLAY;
        } else if (stored.getLoginType() == IGGSDKConstant.IGGLoginType.FACEBOOK) {
            return IGGThirdPartyAuthorizationProfile.PLATFORM_FACEBOOK;
        }
        return null;
    }

    public void loginThird(String xml) {
        Map<String, String> v = parseXml(xml);
        // Both platform and token must be in the XML; otherwise a failed loginThird event is sent
        // and the SDK is not called.
        if (missing("loginThird", v, "platform", "token")) {
            return;
        }
        IGGLogin.sharedInstance().loginWithThirdPartyAccount(
                new IGGThirdPartyAuthorizationProfile(v.get("platform"), v.get("token")), loginListener("loginThird"));
    }

    /**
     * The call name only labels the failure event; every success goes through loggedIn and so
     * through pfLoginRequest.
     */
    private IGGLogin.IGGLoginListener loginListener(final String call) {
        return new IGGLogin.IGGLoginListener() {
            public void onLoginFinished(IGGException exception, IGGSession newSession) {
                if (exception.isNone() && newSession != null) {
                    loggedIn(newSession);
                } else {
                    event(call, exception, null);
                }
            }
        };
    }

    private void loggedIn(IGGSession s) {
        session = s;
        final String iggId = s.getIGGId();
        // The game gets the third-party id when the session has one, otherwise the IGG id; a guest
        // session sends its IGG id twice.
        final String userId = TextUtils.isEmpty(s.getThirdPlatformId()) ? iggId : s.getThirdPlatformId();
        final String accessKey = s.getAccesskey();
        // The enum's ordinal is sent, so reordering the IGGLoginType constants changes the numbers
        // the game receives.
        final int loginType = s.getLoginType().ordinal();
        toGame(new Runnable() {
            public void run() {
                MyPlatform.pfLoginRequest(iggId, userId, accessKey, loginType);
            }
        });
        // A payment already bound to this IGG id is kept, so logging in again to the same account
        // neither rebuilds it nor reloads items.
        if (payment != null && iggId.equals(payment.getIggId())) {
            return;
        }
        if (payment != null) {
            payment.destroy();
        }
        // Otherwise the payment of the previous account is destroyed, and a new one is made with
        // the current activity and game id.
        payment = new IGGPayment(activity, IGGSDK.sharedInstance().getGameId(), iggId);
        try {
            payment.initialize(purchaseListener);
        } catch (RuntimeException e) {
            Log.e(TAG, "payment not available", e);
            payment = null;
            fail("payment", e.getMessage());
            return;
        }
        payment.loadItems(new IGGPayment.IGGPaymentItemsListener() {
            public void onPaymentItemsLoadFinished(IGGException error, List<IGGGameItem> items) {
                // The loaded item ids go to the game as loadItems {"items":[...]}. A null list
                // gives an empty array, and the event still carries the SDK's error code.
                JSONArray ids = new JSONArray();
                for (int i = 0; items != null && i < items.size(); i++) {
                    ids.put(items.get(i).getId());
                }
                event("loadItems", error, json("items", ids));
            }

            public void onLoadCachePaymentItemsFinished(List<IGGGameItem> items) {
                Log.i(TAG, "cached payment items: " + (items == null ? 0 : items.size()));
            }
        });
    }

    public void bindThird(String xml) {
        Map<String, String> v = parseXml(xml);
        if (session == null) {
            fail("bindThird", "not logged in");
        } else if (v.containsKey("platform")) {
            if (missing("bindThird", v, "platform", "token")) {
                return;
            }
            // The session is captured, so the answer marks the session that was bound even if the
            // field has changed by then.
            final IGGSession bound = session;
            bound.bindToThirdPartyAccount(new IGGThirdPartyAuthorizationProfile(v.get("platform"), v.get("token")),
                    new IGGSession.IGGBindThirdPartyAccountListener() {
                        public void onComplete(IGGException exception, String boundIggId) {
                            if (exception.isNone()) {
                                bound.setHasBind(true);
                            }
                            // boundIggId is added only on failure, and only when the SDK gives a
                            // non-empty value.
                            event("bindThird", exception, exception.isNone() || TextUtils.isEmpty(boundIggId)
                                    ? null : json("boundIggId", boundIggId));
                        }
                    });
        } else if (!missing("bindThird", v, "email", "password")) {
            IGGSession.IGGBindEmailListener listener = new IGGSession.IGGBindEmailListener() {
                public void onBind(IGGException exception, boolean bindValid, String email) {
                    // The email is added whenever the SDK returns one, on success or failure.
                    event("bindThird", exception, email == null ? null : json("email", email));
                }
            };
            if (v.containsKey("code")) {
                session.bindToEmail(v.get("email"), v.get("password"), v.get("code"), listener);
            } else {
                session.bindToEmail(v.get("email"), v.get("password"), listener);
            }
        }
    }

    /** pfOperate 17 and 34. */
    public void switchAccount() {
        // The login and the payment are ended here before the game hears pfLogout.
        endLogin();
        toGame(new Runnable() {
            public void run() {
                MyPlatform.pfLogout();
            }
        });
    }

    /** Ends the login and its payment: pfPayRequest answers "not logged in" until the next login. */
    private void endLogin() {
        IGGSession.invalidateCurrentSession();
        session = null;
        if (payment != null) {
            payment.destroy();
            payment = null;
        }
    }

    // ---- payment ----

    public void showPay(int payType, String aid, String pid, String serverId, String payId, String orderId) {
        // The order's identifiers become customInfo, and payId is the item to buy; the pid
        // parameter is stored, not the character id.
        Map<String, String> info = new HashMap<String, String>();
        info.put("aid", aid);
        info.put("pid", pid);
        info.put("serverId", serverId);
        info.put("orderId", orderId);
        customInfo = info;
        // PAY_FRAUD_REPAY is bought as a plain item here, since showPay has no rm_id to give
        // fraudPay.
        buy(payType == PAY_SUBSCRIPTION ? PAY_SUBSCRIPTION : PAY_ITEM, payId, null);
    }

    public void rechargeThird(int type, String xml) {
        Map<String, String> v = parseXml(xml);
        // item_id is always required, and rm_id only for PAY_FRAUD_REPAY. The || stops at the
        // first missing field, so only one failure event is sent.
        if (missing("rechargeThird", v, "item_id") || (type == PAY_FRAUD_REPAY && missing("rechargeThird", v, "rm_id"))) {
            return;
        }
        // Drops the customInfo of an earlier showPay so that it is not attached to this purchase.
        customInfo = null;
        buy(type, v.get("item_id"), v.get("rm_id"));
    }

    private void buy(int type, String itemId, String rmId) {
        // Example: with no payment, any item gives {"result":"failed","reason":"not logged in"};
        // with a payment and an empty item id, the reason is "no item". Any type value not matched
        // below is bought with pay.
        if (payment == null || TextUtils.isEmpty(itemId)) {
            payResponse(json("result", "failed", "reason", payment == null ? "not logged in" : "no item"));
        } else if (type == PAY_SUBSCRIPTION) {
            payment.subscribeTo(itemId);
        } else if (type == PAY_FRAUD_REPAY) {
            payment.fraudPay(itemId, rmId);
        } else {
            payment.pay(itemId);
        }
    }

    private final IGGPayment.IGGPurchaseListener purchaseListener = new IGGPayment.IGGPurchaseListener() {
        // ALREADY_DELIVERED with no error is only logged, so the game gets no pfPayResponse for
        // it. DELIVERED with a purchase reports the order, the item id (the SKU when the result
        // has no item) and the developer payload. Every other combination reports failed with the
        // error code and the delivery state, which is "null" when there was no gateway result.
        public void onIGGPurchaseFinished(IGGException error, Purchase purchase, IGGPaymentGatewayResult result) {
            IGGPaymentDeliveryState state = result == null ? null : result.getDeliveryState();
            if (error.isNone() && state == IGGPaymentDeliveryState.ALREADY_DELIVERED) {
                Log.i(TAG, "order already delivered: " + (purchase == null ? "" : purchase.getOrderId()));
            } else if (error.isNone() && state == IGGPaymentDeliveryState.DELIVERED && purchase != null) {
                IGGGameItem item = result.getItem();
                payResponse(json("result", "delivered", "orderId", purchase.getOrderId(),
                        "item", item != null ? String.valueOf(item.getId()) : purchase.getSku(),
                        "payload", purchase.getDeveloperPayload()));
            } else {
                payResponse(json("result", "failed", "code", error.getCode(), "state", String.valueOf(state)));
            }
        }

        // Preparation errors go out as a failed "payment" event rather than as a pay response; a
        // successful preparation sends nothing.
        public void onIGGPurchasePreparingFinished(IGGException result) {
            if (result.isOccurred()) {
                event("payment", result, null);
            }
        }

        public void onIGGPurchaseStartingFinished(IGGException error) {
            if (error.isOccurred()) {
                // A purchase that could not start is answered as "refused"; a successful start
                // sends nothing from here.
                payResponse(json("result", "refused", "code", error.getCode()));
            }
        }

        public void onIGGSubscriptionShouldMakeRecurringPaymentsInstead(IGGGameItem subItem) {
            payResponse(json("result", "recurring", "item", subItem == null ? "" : String.valueOf(subItem.getId())));
        }

        public void onIGGPurchaseFailed(IGGException error, IGGPayment.IGGPurchaseFailureType type, Purchase purchase) {
            // Only IAB_CANCELED maps to "cancelled". code is "" when no exception is given, and
            // the failure type is sent as its text.
            payResponse(json("result", type == IGGPayment.IGGPurchaseFailureType.IAB_CANCELED ? "cancelled" : "failed",
                    "code", error == null ? "" : error.getCode(), "type", String.valueOf(type)));
        }
    };

    private final IGGGameDelegate gameDelegate = new IGGGameDelegate() {
        // Each getter builds a new object from the current field, or returns null while the game
        // has not reported one.
        public IGGCharacter getCharacter() {
            return characterId == null ? null : new IGGCharacter(characterId);
        }

        public IGGServerInfo getServerInfo() {
            return serverId == null ? null : new IGGServerInfo(serverId);
        }

        public Map<String, String> getCustomInfo() {
            return customInfo;
        }
    };

    /** pfOperate 4 and 18. */
    public void onEnterServer() {
        // The server id is stored as text and read again only on the next onEnterServer.
        serverId = String.valueOf(MyPlatform.pfGetServerID());
        Log.d(TAG, "server " + serverId);
    }

    public void onCreateRole() {
        takeCharacter("create role");
    }

    public void onLevelUp() {
        takeCharacter("level up");
    }

    public void onEnterGame() {
        takeCharacter("enter game");
    }

    /**
     * Creating a role, levelling up and entering the game all just re-read the character id; why
     * only labels the log line.
     */
    private void takeCharacter(String why) {
        characterId = MyPlatform.pfGetPid();
        Log.d(TAG, why + ": character " + characterId);
    }

    // ---- other game calls ----

    /** pfOperate 2: asks whether to leave; the button ends the game (pfExit). */
    public void showExit() {
        // pfExit is queued to the game only after the OK button has dismissed the dialog.
        CustomDialog dialog = new CustomDialog.Builder(activity)
                .setTitle("Exit")
                .setMessage("Leave the game?")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                        toGame(new Runnable() {
                            public void run() {
                                MyPlatform.pfExit();
                            }
                        });
                    }
                }).create();
        dialog.show();
    }

    public void openURLThird(String xml) {
        Map<String, String> v = parseXml(xml);
        if (missing("openURLThird", v, "url")) {
            return;
        }
        // startActivity throws a RuntimeException such as ActivityNotFoundException when no app
        // handles the URL, which is reported as failed with its message. Success is reported as
        // soon as the intent has been started.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(v.get("url"))));
            event("openURLThird", IGGException.noneException(), json("url", v.get("url")));
        } catch (RuntimeException e) {
            fail("openURLThird", String.valueOf(e.getMessage()));
        }
    }

    public void setIGGGameID() {
        String gameId = MyPlatform.pfGetCommonDataString(GAME_ID_KEY);
        // A value of only whitespace counts as absent. The trimmed id is what both the SDK and the
        // event receive, so later service calls use it.
        if (TextUtils.isEmpty(gameId) || gameId.trim().length() == 0) {
            fail("setIGGGameID", "no " + GAME_ID_KEY);
            return;
        }
        IGGSDK.sharedInstance().setGameId(gameId.trim());
        event("setIGGGameID", IGGException.noneException(), json("gameId", gameId.trim()));
    }

    public void pfOperateWithValue(int what, String data) {
        // Only logged: neither this nor gameOperate reaches the SDK or answers the game.
        Log.d(TAG, "pfOperateWithValue " + what + ": " + data + " (no SDK call on this channel)");
    }

    public void gameOperate(int what) {
        Log.d(TAG, "gameOperate " + what + " (no SDK call on this channel)");
    }

    // ---- service calls ----

    public void requestAppConfig() {
        // Sends no parameters. The service's data member, whatever its JSON type, goes to the game
        // under "config".
        callService("requestAppConfig", "/game/app_config", IGGServiceRequest.RequestMethod.GET,
                new HashMap<String, String>(), new ServiceResult() {
                    public void onData(Object data) {
                        event("requestAppConfig", IGGException.noneException(), json("config", data));
                    }
                });
    }

    /** The terms still to accept; when there are some the game opens its policy panel. */
    public void requestAgreement() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("igg_id", session == null ? "" : session.getIGGId());
        callService("requestAgreement", "/game/agreement", IGGServiceRequest.RequestMethod.GET, params, new ServiceResult() {
            public void onData(Object data) {
                // Anything other than an object with a terms array counts as no terms: the game
                // gets an empty list, and the panel is not requested.
                JSONArray terms = data instanceof JSONObject ? ((JSONObject) data).optJSONArray("terms") : null;
                terms = terms == null ? new JSONArray() : terms;
                event("requestAgreement", IGGException.noneException(), json("terms", terms));
                if (terms.length() > 0) {
                    // The event is queued before the panel request.
                    toGame(new Runnable() {
                        public void run() {
                            MyPlatform.pfOpenPolicyPanel();
                        }
                    });
                }
            }
        });
    }

    public void translate(String text, String language) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("text", text);
        params.put("language", language);
        callService("translate", "/game/translate", IGGServiceRequest.RequestMethod.POST, params, new ServiceResult() {
            public void onData(Object data) {
                // Data that is not an object, or lacks a field, gives "" for text or language in
                // the event.
                JSONObject o = data instanceof JSONObject ? (JSONObject) data : new JSONObject();
                event("translate", IGGException.noneException(),
                        json("text", o.optString("text"), "language", o.optString("language")));
            }
        });
    }

    /**
     * name is final so that the success event can echo it back to the game.
     */
    public void sendAdCustomEvent(final String name) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("name", name);
        params.put("igg_id", session == null ? "" : session.getIGGId());
        callService("sendAdCustomEvent", "/ad/custom_event", IGGServiceRequest.RequestMethod.POST, params, new ServiceResult() {
            public void onData(Object data) {
                event("sendAdCustomEvent", IGGException.noneException(), json("name", name));
            }
        });
    }

    /** pfSendMessageToSDK: the game's chat message and its target to the chat service. */
    public void sendChatDataToSDK() {
        Map<String, String> params = new HashMap<String, String>();
        // Message and target are read from the game at the moment of the call, and igg_id is ""
        // when no one is logged in.
        params.put("message", MyPlatform.pfGetChatMsg());
        params.put("target", MyPlatform.pfGetChatTargetData());
        params.put("igg_id", session == null ? "" : session.getIGGId());
        callService("pfSendMessageToSDK", "/chat/data", IGGServiceRequest.RequestMethod.POST, params, new ServiceResult() {
            public void onData(Object data) {
                event("pfSendMessageToSDK", IGGException.noneException(), null);
            }
        });
    }

    /** One service call; a failed call or a service error code goes to the game as the call's event. */
    private void callService(final String call, String path, IGGServiceRequest.RequestMethod method,
                             Map<String, String> params, final ServiceResult result) {
        IGGSDK sdk = IGGSDK.sharedInstance();
        // The URL comes from the GAME rule with the given path.
        IGGServiceRequest request = new IGGServiceRequest.Builder()
                .serviceURLBuilder(IGGServiceURLBuilderManager.sharedInstance().getServiceURLBuilder(sdk.getApplication(), IGGRuleType.GAME, path))
                .parameters(params)
                .method(method)
                .requestFinishListener(new IGGServiceRequest.IGGServiceRequestFinishListener() {
                    // A transport error is passed on unchanged. Otherwise the body must be
                    // {"error":{"code":N},"data":...}. Code 0 hands data to result, and data is
                    // null when that member is absent. A non-zero code becomes an error built from
                    // that code as text. A body that is not JSON, or that lacks error.code, gives
                    // a fixed error instead.
                    public void onFinished(IGGException exception, String rawResponse) {
                        IGGException error = exception;
                        Object data = null;
                        if (exception.isNone()) {
                            try {
                                JSONObject answer = new JSONObject(rawResponse);
                                int code = answer.getJSONObject("error").getInt("code");
                                if (code == 0) {
                                    data = answer.opt("data");
                                } else {
                                    error = IGGException.exception("" + code, "20");
                                }
                            } catch (JSONException e) {
                                error = IGGException.exception("5001", "10");
                            }
                        }
                        if (error.isOccurred()) {
                            event(call, error, null);
                        } else {
                            result.onData(data);
                        }
                    }
                }).build();
        // A new IGGServiceCall is made for each request with the game id and secret key IGGSDK
        // holds at that moment, so setIGGGameID only affects later calls.
        new IGGServiceCall(sdk.getApplication(), sdk.getGameId(), sdk.getSecretKey())
                .call(request, new IGGCGIServiceLegacyRequest());
    }

    // ---- lifecycle ----

    public void activityResult(int requestCode, int resultCode, Intent data) {
        // Forwarded only while a payment exists; results that arrive after endLogin or destroy are
        // dropped.
        if (payment != null) {
            payment.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void destroy() {
        // Keeps the session and the ids. Because payment is then null, the next login builds a new
        // payment even for the same account.
        if (payment != null) {
            payment.destroy();
            payment = null;
        }
    }

    public void newIntent(Intent intent) {
        // Hands each new intent to the push message marker.
        IGGMessageMarker.onMessageUpdateState(intent);
    }

    /**
     * The remaining lifecycle hooks have no body, and calling them has no effect.
     */
    public void resume() {
    }

    public void pause() {
    }

    public void stop() {
    }

    public void start() {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    // ---- answering the game ----

    private static void toGame(Runnable call) {
        // With a Cocos2dx activity the call is queued to its GL thread. Otherwise, including
        // before init, it runs at once on the caller's thread.
        if (activity instanceof Cocos2dxActivity) {
            ((Cocos2dxActivity) activity).runOnGLThread(call);
        } else {
            call.run();
        }
    }

    private static void event(String call, IGGException error, JSONObject extra) {
        // Example: event("translate", an error with code "E1", json("text","hi")) sends
        // {"text":"hi","call":"translate","result":"failed","code":"E1"}, plus cause when the
        // error wraps another. Fields of extra named call, result or code are overwritten.
        JSONObject o = extra != null ? extra : new JSONObject();
        put(o, "call", call);
        put(o, "result", error.isNone() ? "ok" : "failed");
        put(o, "code", error.getCode());
        if (error.getUnderlyingException() != null) {
            put(o, "cause", error.getUnderlyingException().getCode());
        }
        sendEvent(o);
    }

    private static void fail(String call, String reason) {
        // For failures found here rather than by the SDK, so the event carries a reason and no
        // code.
        sendEvent(json("call", call, "result", "failed", "reason", reason));
    }

    private static void sendEvent(JSONObject o) {
        // The JSON is turned into text on the calling thread, so later changes to o never reach
        // the game.
        final String text = o.toString();
        Log.i(TAG, "event " + text);
        toGame(new Runnable() {
            public void run() {
                MyPlatform.pfSendCommonUIEvent(text);
            }
        });
    }

    private static void payResponse(JSONObject o) {
        final String text = o.toString();
        Log.i(TAG, "pay response " + text);
        toGame(new Runnable() {
            public void run() {
                MyPlatform.pfPayResponse(text);
            }
        });
    }

    /** True (and the game told) when one of the names has no value in the call's XML. */
    private static boolean missing(String call, Map<String, String> values, String... names) {
        // Stops at the first missing name, so each call sends at most one failure event; empty and
        // absent values count the same.
        for (String name : names) {
            if (TextUtils.isEmpty(values.get(name))) {
                fail(call, "missing " + name);
                return true;
            }
        }
        return false;
    }

    /** The values of <igg><name>value</name>...</igg>: each child element's text by its name. */
    static Map<String, String> parseXml(String xml) {
        Map<String, String> values = new HashMap<String, String>();
        if (xml == null) {
            return values;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Depth 2 means a direct child of the root, whatever the root is named. A repeated
                // name keeps its last value. Example: <igg><platform>x</platform><token> t
                // </token></igg> gives platform=x and token=t.
                if (event == XmlPullParser.START_TAG && parser.getDepth() == 2) {
                    values.put(parser.getName(), parser.nextText().trim());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "bad XML: " + xml, e);
        }
        return values;
    }

    private static JSONObject json(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        // Takes keys and values in turn: a lone last key is ignored, and a null value leaves its
        // key out, so a null payload is omitted.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            put(o, (String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return o;
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            Log.e(TAG, "json " + key, e);
        }
    }
}
