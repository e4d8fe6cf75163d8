package com.syvitia.sdk.service.request;

import android.content.Context;

import com.welnoria.fire.utils.ConfigUtils;

/**
 * Builds service URLs: the service base URL from assets/cyhd_config.xml (igg_service_url) followed
 * by the call's path.
 */
public class IGGServiceURLBuilderManager {
    public static final String SERVICE_URL_KEY = "igg_service_url";
    public static final String DEFAULT_SERVICE_URL = "http://127.0.0.1:18080";

    private static final IGGServiceURLBuilderManager instance = new IGGServiceURLBuilderManager();
    private String baseURL;

    public static IGGServiceURLBuilderManager sharedInstance() {
        return instance;
    }

    public ServiceURLBuilder getServiceURLBuilder(Context context, IGGRuleType ruleType, String path) {
        return new ServiceURLBuilder(getBaseURL(context) + path);
    }

    private synchronized String getBaseURL(Context context) {
        if (baseURL == null) {
            String url = ConfigUtils.getValueByProperty(context, SERVICE_URL_KEY, DEFAULT_SERVICE_URL);
            while (url.endsWith("/")) {
                url = url.substring(0, url.length() - 1);
            }
            baseURL = url;
        }
        return baseURL;
    }

    /** The full URL of one service call. */
    public static class ServiceURLBuilder {
        private final String url;

        ServiceURLBuilder(String url) {
            this.url = url;
        }

        public String getURL() {
            return url;
        }
    }
}
