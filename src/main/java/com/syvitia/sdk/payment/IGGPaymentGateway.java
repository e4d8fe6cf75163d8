package com.syvitia.sdk.payment;

import com.android.trivialdrives.util.Purchase;
import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.IGGSDKConstant;
import com.syvitia.sdk.error.IGGException;
import com.syvitia.sdk.payment.utils.IGGPaymentStorage;
import com.syvitia.sdk.payment.utils.PaymentServiceCall;
import com.syvitia.sdk.service.request.IGGServiceRequest;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The gateway's in-app item side: submits a Google Play purchase for delivery, signed with the
 * given game id and the SDK's secret key. The gateway delivers an order once; a later submit of
 * the same order answers ALREADY_DELIVERED. The retry interval it gives is stored.
 */
public class IGGPaymentGateway {
    public static final String SUBMIT_PATH = "/payment/google/submit";
    static final String SUBMIT_ERROR = "120201";

    public interface SubmitListener {
        /**
         * @param success   true when the order is delivered (now or earlier), so it may be consumed
         * @param errorCode 0, or the service's error code, or the network failure's code
         */
        void onSubmitFinished(boolean success, IGGPaymentDeliveryState state, Purchase purchase, int errorCode);
    }

    public void submit(IGGSDKConstant.PaymentType paymentType, final Purchase purchase, String gameId, String IGGID,
                       final SubmitListener listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("igg_id", IGGID);
        params.put("payment_type", String.valueOf(paymentType));
        params.put("order_id", purchase.getOrderId());
        params.put("product_id", purchase.getSku());
        params.put("purchase_data", purchase.getOriginalJson());
        params.put("signature", purchase.getSignature());
        params.put("payload", purchase.getDeveloperPayload());
        PaymentServiceCall.call(SUBMIT_PATH, IGGServiceRequest.RequestMethod.POST, params, gameId,
                IGGSDK.sharedInstance().getSecretKey(), SUBMIT_ERROR, new PaymentServiceCall.Listener() {
                    public void onAnswer(IGGException error, JSONObject data) {
                        if (error.isOccurred()) {
                            listener.onSubmitFinished(false, IGGPaymentDeliveryState.NOT_DELIVERED, purchase,
                                    codeOf(error.getUnderlyingException()));
                            return;
                        }
                        if (data.optInt("retry_interval") > 0) {
                            new IGGPaymentStorage(IGGSDK.sharedInstance().getApplication())
                                    .setRetryInterval(data.optInt("retry_interval"));
                        }
                        IGGPaymentDeliveryState state = IGGPaymentDeliveryState.fromServiceValue(data.optString("state"));
                        listener.onSubmitFinished(state != IGGPaymentDeliveryState.NOT_DELIVERED, state, purchase, 0);
                    }
                });
    }

    private static int codeOf(IGGException e) {
        try {
            return Integer.parseInt(e.getCode());
        } catch (Exception ignored) {
            return -1;
        }
    }
}
