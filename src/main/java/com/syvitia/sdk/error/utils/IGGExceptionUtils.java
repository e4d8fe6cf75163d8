package com.syvitia.sdk.error.utils;

import com.syvitia.sdk.error.IGGException;

/**
 * Shorthands for building IGGExceptions.
 */
public class IGGExceptionUtils {

    public static IGGException instantiatedIGGException(String code, String situation) {
        return IGGException.exception(code, situation);
    }

    /** The exception with an underlying exception whose code is underlyingCode. */
    public static IGGException instantiatedIGGException(String code, String situation, int underlyingCode) {
        return IGGException.exception(code, situation)
                .underlyingException(IGGException.exception("" + underlyingCode));
    }
}
