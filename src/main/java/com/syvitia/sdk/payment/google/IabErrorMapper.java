package com.syvitia.sdk.payment.google;

import com.android.trivialdrives.util.IabResult;
import com.syvitia.sdk.error.IGGException;
import com.syvitia.sdk.error.utils.IGGExceptionUtils;

/**
 * Turns a billing result into an IGGException: success is the none exception; a failure is
 * 120301 with the billing response as the underlying code; a missing result is 120301 with -1002
 * (the billing helper's "bad response").
 */
public class IabErrorMapper {
    public static final String IAB_ERROR_CODE = "120301";
    private static final int MISSING_RESULT = -1002;

    public IGGException convert(IabResult result) {
        if (result == null) {
            return IGGExceptionUtils.instantiatedIGGException(IAB_ERROR_CODE, "10", MISSING_RESULT);
        }
        if (result.isSuccess()) {
            return IGGException.noneException();
        }
        return IGGExceptionUtils.instantiatedIGGException(IAB_ERROR_CODE, "10", result.getResponse());
    }
}
