/*
 * Reads two extras from the intent and, when a message id is present, sends them in a POST signed
 * with the SDK's game id and secret key. The answer is only logged, so the caller gets no result
 * and a failed report is not sent again.
 */
package com.syvitia.sdk.push;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.error.IGGException;
import com.syvitia.sdk.service.request.IGGCGIServiceLegacyRequest;
import com.syvitia.sdk.service.request.IGGRuleType;
import com.syvitia.sdk.service.request.IGGServiceCall;
import com.syvitia.sdk.service.request.IGGServiceRequest;
import com.syvitia.sdk.service.request.IGGServiceURLBuilderManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the state of a push message the app was opened with to the push service
 * (POST /push/message/state with message_id and state).
 */
public class IGGMessageMarker {
    private static final String TAG = "IGGMessageMarker";

    /** Reports the intent's "messageState" when its "messageId" extra is not empty. */
    public static void onMessageUpdateState(Intent intent) {
        // extra() never returns null, so a null intent, an intent without extras or one without
        // the key ends here.
        String messageId = extra(intent, "messageId");
        if (messageId.length() == 0) {
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("message_id", messageId);
        // A missing state is sent as an empty string.
        params.put("state", extra(intent, "messageState"));
        IGGSDK sdk = IGGSDK.sharedInstance();
        IGGServiceRequest request = new IGGServiceRequest.Builder()
                .serviceURLBuilder(IGGServiceURLBuilderManager.sharedInstance().getServiceURLBuilder(sdk.getApplication(), IGGRuleType.PUSH, "/push/message/state"))
                .parameters(params)
                .method(IGGServiceRequest.RequestMethod.POST)
                .requestFinishListener(new IGGServiceRequest.IGGServiceRequestFinishListener() {
                    public void onFinished(IGGException exception, String rawResponse) {
                        Log.i(TAG, "message state reported: " + exception + " " + rawResponse);
                    }
                }).build();
        new IGGServiceCall(sdk.getApplication(), sdk.getGameId(), sdk.getSecretKey())
                .call(request, new IGGCGIServiceLegacyRequest());
    }

    /**
     * Turns any extra into text with toString, so an Integer 42 becomes "42"; a null intent, no
     * extras or an absent key give "".
     */
    private static String extra(Intent intent, String key) {
        Bundle extras = intent == null ? null : intent.getExtras();
        Object value = extras == null ? null : extras.get(key);
        return value == null ? "" : value.toString();
    }
}
