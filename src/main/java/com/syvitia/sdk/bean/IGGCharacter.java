package com.syvitia.sdk.bean;

/**
 * The game character a purchase is made for.
 */
public class IGGCharacter {
    private final String charId;

    public IGGCharacter(String charId) {
        this.charId = charId;
    }

    public String getCharId() {
        return charId;
    }
}
