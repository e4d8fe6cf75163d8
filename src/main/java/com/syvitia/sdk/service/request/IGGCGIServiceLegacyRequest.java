package com.syvitia.sdk.service.request;

import com.syvitia.util.MD5;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

/**
 * The service's request format: the call's parameters plus "game_id" and "sign",
 * form-encoded (UTF-8). Parameters with a null value are left out.
 * sign = lowercase hex MD5 of "k1=v1&k2=v2..." (all other parameters, game_id included, sorted
 * by name, raw values) followed directly by the secret key.
 */
public class IGGCGIServiceLegacyRequest {
    public static final String GAME_ID_PARAM = "game_id";
    public static final String SIGN_PARAM = "sign";

    /** The form-encoded parameters, game id and signature (for a query string or a form body). */
    public String encode(Map<String, String> parameters, String gameId, String secretKey) {
        TreeMap<String, String> all = new TreeMap<String, String>();
        if (parameters != null) {
            for (Map.Entry<String, String> e : parameters.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    all.put(e.getKey(), e.getValue());
                }
            }
        }
        all.remove(SIGN_PARAM);
        all.put(GAME_ID_PARAM, gameId == null ? "" : gameId);
        all.put(SIGN_PARAM, sign(all, secretKey));
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : all.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(urlEncode(e.getKey())).append('=').append(urlEncode(e.getValue()));
        }
        return sb.toString();
    }

    /** The signature of the parameters (a "sign" entry among them is ignored). */
    public static String sign(Map<String, String> parameters, String secretKey) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<String, String>(parameters).entrySet()) {
            if (SIGN_PARAM.equals(e.getKey())) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        sb.append(secretKey == null ? "" : secretKey);
        return new MD5().getMD5ofStr(sb.toString());
    }

    private static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
