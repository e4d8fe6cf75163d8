package com.syvitia.sdk.payment.google.processing;

/**
 * Who handled a purchase transaction.
 */
public enum IGGPaymentTransactionHandleType {
    Processor
}
