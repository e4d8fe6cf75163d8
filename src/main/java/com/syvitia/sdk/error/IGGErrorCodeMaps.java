package com.syvitia.sdk.error;

import com.syvitia.sdk.service.request.IGGServiceCall;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * For each account job, how a failure of the service call (IGGServiceCall's codes) becomes the
 * job's own code. Codes the map does not name become the job's default code (given where the
 * map is used).
 */
public class IGGErrorCodeMaps {

    public static final Map<String, String> REQUEST_ACCOUNT_INFO_CODE_MAP = map("112102", "112103");
    public static final Map<String, String> REQUEST_VERIFY_ACCESSTOKEN_CODE_MAP = map("111902", "111903");
    public static final Map<String, String> REQUEST_BINDING_PROFILE_CODE_MAP = map("111502", "111503");
    public static final Map<String, String> BIND_THIRDPARTY_ACCOUNT_CODE_MAP = map("111407", "111408");
    public static final Map<String, String> BIND_MOBILE_PHONENUMBER_CODE_MAP = map("111402", "111403");
    public static final Map<String, String> EMAIL_BIND_WITH_PASSWORD_CODE_MAP = map("111606", "111607");
    public static final Map<String, String> EMAIL_BIND_WITH_VERIFICATIONCODE_CODE_MAP = map("111611", "111612");
    public static final Map<String, String> CHANGE_PHONENUM_STEP_CURRENT_CODE_MAP = map("112202", "112203");
    public static final Map<String, String> CHANGE_PHONENUM_STEP_CONFIRM_CODE_MAP = map("112302", "112303");

    /**
     * @param unreachable the job's code when the service cannot be reached or does not answer
     * @param badStatus   the job's code when the service answers with an HTTP status other than 200
     */
    public static Map<String, String> map(String unreachable, String badStatus) {
        Map<String, String> m = new HashMap<String, String>();
        m.put(IGGServiceCall.ERROR_CONNECTION, unreachable);
        m.put(IGGServiceCall.ERROR_TIMEOUT, unreachable);
        m.put(IGGServiceCall.ERROR_HTTP_STATUS, badStatus);
        return Collections.unmodifiableMap(m);
    }
}
