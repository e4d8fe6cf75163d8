package com.syvitia.sdk.service.request;

import android.content.Context;

import com.welnoria.fire.utils.ConfigUtils;

/**
 * Builds service URLs: the service base URL from assets/cyhd_config.xml (igg_service_url) followed
 * by the call's path. Without that setting the URL is the path alone, and the call fails.
 */
public class IGGServiceURLBuilderManager {
    public static final String SERVICE_URL_KEY = "igg_service_url";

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
            String url = ConfigUtils.getValueByProperty(context, SERVICE_URL_KEY, "");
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
