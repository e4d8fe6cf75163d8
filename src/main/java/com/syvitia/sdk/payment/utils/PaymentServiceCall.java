package com.syvitia.sdk.payment.utils;

import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.error.IGGException;
import com.syvitia.sdk.service.request.IGGCGIServiceLegacyRequest;
import com.syvitia.sdk.service.request.IGGRuleType;
import com.syvitia.sdk.service.request.IGGServiceCall;
import com.syvitia.sdk.service.request.IGGServiceRequest;
import com.syvitia.sdk.service.request.IGGServiceURLBuilderManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * One signed call to the payment service (like the account calls), answered on the main thread.
 * Every failure becomes the job's code: situation "30" and the network failure underneath when the
 * service cannot be reached, "20" and the service's error code underneath when it refuses, "10"
 * and 5001 underneath when its answer cannot be read.
 */
public class PaymentServiceCall {

    public interface Listener {
        /** data is the answer's "data" object (never null) when error is none. */
        void onAnswer(IGGException error, JSONObject data);
    }

    public static void call(String path, IGGServiceRequest.RequestMethod method, Map<String, String> params,
                            String gameId, String secretKey, final String jobCode, final Listener listener) {
        IGGServiceRequest request = new IGGServiceRequest.Builder()
                .serviceURLBuilder(IGGServiceURLBuilderManager.sharedInstance().getServiceURLBuilder(
                        IGGSDK.sharedInstance().getApplication(), IGGRuleType.PAYMENT, path))
                .parameters(params)
                .method(method)
                .requestFinishListener(new IGGServiceRequest.IGGServiceRequestFinishListener() {
                    public void onFinished(IGGException exception, String rawResponse) {
                        if (exception.isOccurred()) {
                            listener.onAnswer(IGGException.createException(exception, null, jobCode), null);
                            return;
                        }
                        JSONObject data;
                        int code;
                        try {
                            JSONObject answer = new JSONObject(rawResponse);
                            code = answer.getJSONObject("error").getInt("code");
                            data = answer.optJSONObject("data");
                        } catch (JSONException e) {
                            listener.onAnswer(IGGException.exception(jobCode, "10")
                                    .underlyingException(IGGException.exception("5001")), null);
                            return;
                        }
                        if (code != 0) {
                            listener.onAnswer(IGGException.exception(jobCode, "20")
                                    .underlyingException(IGGException.exception("" + code)), null);
                        } else {
                            listener.onAnswer(IGGException.noneException(), data != null ? data : new JSONObject());
                        }
                    }
                }).build();
        new IGGServiceCall(IGGSDK.sharedInstance().getApplication(), gameId, secretKey)
                .call(request, new IGGCGIServiceLegacyRequest());
    }
}
