package com.syvitia.sdk.payment.bean;

import com.syvitia.sdk.payment.IGGPaymentDeliveryState;

/**
 * What the game is told about a submitted purchase: the delivery state, the account and, for an
 * in-app item from the cards, the item.
 */
public class IGGPaymentGatewayResult {
    private IGGPaymentDeliveryState deliveryState;
    private String IGGID;
    private IGGGameItem item;

    public IGGPaymentDeliveryState getDeliveryState() {
        return deliveryState;
    }

    public void setDeliveryState(IGGPaymentDeliveryState deliveryState) {
        this.deliveryState = deliveryState;
    }

    public String getIGGID() {
        return IGGID;
    }

    public void setIGGID(String IGGID) {
        this.IGGID = IGGID;
    }

    public IGGGameItem getItem() {
        return item;
    }

    public void setItem(IGGGameItem item) {
        this.item = item;
    }
}
