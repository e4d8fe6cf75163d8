package com.syvitia.sdk.error;

import java.util.Map;

/**
 * An SDK error: a code, the situation it arose in ("10" on the client, "20" answered by the
 * service, "30" the connection), and optionally the underlying error that caused it (for example
 * the service's own error code). The "none" exception (code "0") means no error occurred.
 */
public class IGGException extends Exception {
    private static final long serialVersionUID = 1L;
    public static final String NONE_CODE = "0";

    private final String code;
    private final String situation;
    private IGGException underlying;

    private IGGException(String code, String situation) {
        super(situation == null || situation.length() == 0 ? code : code + "/" + situation);
        this.code = code == null ? NONE_CODE : code;
        this.situation = situation == null ? "" : situation;
    }

    public static IGGException exception(String code) {
        return new IGGException(code, "");
    }

    public static IGGException exception(String code, String situation) {
        return new IGGException(code, situation);
    }

    public static IGGException noneException() {
        return new IGGException(NONE_CODE, "");
    }

    /**
     * Turns a failure of a lower layer (e.g. the service call) into the calling job's code:
     * codeMap maps the failure's code to the job's code; an unmapped code becomes defaultCode.
     * The failure is kept as the underlying exception.
     */
    public static IGGException createException(IGGException e, Map<String, String> codeMap, String defaultCode) {
        String mapped = null;
        if (e != null && codeMap != null) {
            mapped = codeMap.get(e.getCode());
        }
        IGGException result = new IGGException(mapped != null ? mapped : defaultCode,
                e != null ? e.getSituation() : "");
        return result.underlyingException(e);
    }

    /** Sets the underlying exception and returns this exception, for chaining. */
    public IGGException underlyingException(IGGException underlying) {
        this.underlying = underlying;
        return this;
    }

    public IGGException getUnderlyingException() {
        return underlying;
    }

    public String getCode() {
        return code;
    }

    public String getSituation() {
        return situation;
    }

    public boolean isOccurred() {
        return !isNone();
    }

    public boolean isNone() {
        return NONE_CODE.equals(code);
    }

    @Override
    public String toString() {
        return "IGGException[" + code + (situation.length() > 0 ? "/" + situation : "")
                + (underlying != null ? " <- " + underlying.toString() : "") + "]";
    }
}
