/*
 * Builds the JSON payload string that is attached to a Google Play purchase.
 * generateInAppItemPayload fills a bean with the character id, server id and custom entries from
 * the SDK's game delegate, plus the caller's id and an order-type code, and then serializes it
 * with toJSONObject. generateSubItemPayload wraps that result in an outer object that also carries
 * a game id. Custom entries are written after the fixed keys, so a custom key such as "u_id"
 * replaces the fixed value.
 */
package com.syvitia.sdk.payment.bean;

import android.util.Log;

import com.syvitia.sdk.IGGGameDelegate;
import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.IGGSDKConstant;
import com.syvitia.sdk.bean.IGGCharacter;
import com.syvitia.sdk.bean.IGGServerInfo;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IGGPaymentPayload {

    private static final String TAG = "IGGPaymentPayload";

    private String iggId;
    private String serverId;
    private String characterId;
    private String itemId;
    private String orderType;
    private String rmId;
    /**
     * Extra key/value pairs that toJSONObject copies as top-level JSON keys. The map may be null
     * or empty, and then nothing is added.
     */
    private Map<String, String> customInfo;

    public IGGPaymentPayload() {

    }

    public String serialize() {
        return toJSONObject().toString();
    }

    /**
     * Each field is written under a fixed short key. JSONObject.put with a null value removes the
     * key, so a field that was never set is absent from the output rather than written as null.
     */
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("u_id", iggId);
            json.put("server_id", serverId);
            json.put("cha_id", characterId);
            json.put("game_item_id", itemId);
            json.put("pm_type", orderType);
            json.put("rmid", rmId);
            // These entries go in after the fixed keys, so a duplicate key overwrites the fixed
            // field.
            if (customInfo != null && customInfo.size() > 0) {
                for (String key : customInfo.keySet()) {
                    json.put(key, customInfo.get(key));
                }
            }
        } catch (JSONException e) {
            // A JSONException stops filling at the failing put. The partly filled object is still
            // returned, and every field is logged to help find which value caused it.
            e.printStackTrace();
            Log.e(TAG, "failed to serialize:");
            Log.e(TAG, "IGGId: " + iggId);
            Log.e(TAG, "serverId: " + serverId);
            Log.e(TAG, "characterId: " + characterId);
            Log.e(TAG, "itemId: " + itemId);
            Log.e(TAG, "orderType: " + orderType);
            Log.e(TAG, "rmid: " + rmId);
            if (customInfo != null && customInfo.size() > 0) {
                for (String key : customInfo.keySet()) {
                    Log.e(TAG, key + ": " + customInfo.get(key));
                }
            }
        }
        return json;
    }

    //serverId
    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    //characterId
    public String getCharacterId() {
        return characterId;
    }

    public void setCharacterId(String characterId) {
        this.characterId = characterId;
    }

    //iggId
    public String getIggId() {
        return iggId;
    }

    public void setIggId(String iggId) {
        this.iggId = iggId;
    }

    //itemId
    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    //orderType
    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    //rmId
    public String getRmId() {
        return rmId;
    }

    public void setRmId(String rmId) {
        this.rmId = rmId;
    }

    // custom Info
    public Map<String, String> getCustomInfo() {
        return customInfo;
    }

    public void setCustomInfo(Map<String, String> customInfo) {
        this.customInfo = customInfo;
    }

    /**
     * The nested "payload" value is itself a JSON string, so it ends up encoded twice: for example
     * {"u_id":"7","game_id":"g","payload":"{\"u_id\":\"7\",\"pm_type\":\"1\",...}"}. Any exception
     * is only printed, and the object built so far is returned.
     */
    public static String generateSubItemPayload(String iggId, String gameId) {
        JSONObject json = new JSONObject();
        try {
            json.put("u_id", iggId);
            json.put("game_id", gameId);
            // A null order type takes the non-fraud branch, so pm_type becomes "1" and the empty
            // rmId is never written.
            json.put("payload", generateInAppItemPayload(iggId, null, ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public static String generateInAppItemPayload(String iggId, IGGSDKConstant.OrderType orderType, String rmId) {
        IGGPaymentPayload payload = new IGGPaymentPayload();
        IGGGameDelegate gameDelegate = IGGSDK.sharedInstance().getGameDelegate();
        // Without a delegate, only u_id, pm_type and, for a fraud repay, rmid are set.
        if (gameDelegate != null) {
            IGGCharacter character = gameDelegate.getCharacter();
            if (character != null) {
                if (character.getCharId() != null) {
                    payload.setCharacterId(character.getCharId());
                }
            }
            IGGServerInfo serverInfo = gameDelegate.getServerInfo();
            if (serverInfo != null) {
                if (serverInfo.getServerId() != null) {
                    payload.setServerId(serverInfo.getServerId());
                }
            }
            // Whatever the delegate returns is stored, null included; toJSONObject skips a null or
            // empty map.
            payload.setCustomInfo(gameDelegate.getCustomInfo());
        }
        payload.setIggId(iggId);
        // FRAUD_REPAY is written as pm_type "5" together with the rmid. Every other order type,
        // null included, is written as "1", and rmId is then ignored.
        if (orderType == IGGSDKConstant.OrderType.FRAUD_REPAY) {
            payload.setOrderType("5");
            payload.setRmId(rmId);
        } else {
            payload.setOrderType("1");
        }
        return payload.serialize();
    }
}
