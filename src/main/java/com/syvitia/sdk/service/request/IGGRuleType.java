package com.syvitia.sdk.service.request;

/**
 * Which service a request goes to. All of them are reached through the one service base URL of
 * the settings (igg_service_url); the path names the call.
 */
public enum IGGRuleType {
    UMS, PAYMENT, PUSH, GAME
}
