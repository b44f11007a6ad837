// Stand-in for the cocos2d-x billing plugin's Purchase (the store's billing service is not on this
// machine): one purchase as the store describes it, read from its JSON, e.g.
// {"productId":"in.mellavo.wordtrip.coins_200","orderId":"GPA.1","purchaseToken":"t1","purchaseState":0}
// (purchaseState 0 = purchased). Tests build purchases this way for IabHelper's test hooks; pass the
// literal "subs" as itemType for a subscription (the caller compares it with ==).
package org.cocos2dx.plugin.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String itemType;
    private final String originalJson;
    private final String signature;
    private final String sku;
    private final String orderId;
    private final String token;
    private final int purchaseState;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.sku = json.optString("productId");
        this.orderId = json.optString("orderId");
        // With both keys present this stub takes purchaseToken, unlike IabHelper's Purchase, which
        // prefers token.
        this.token = json.optString("purchaseToken", json.optString("token"));
        this.purchaseState = json.optInt("purchaseState", 0);
    }

    /** A purchase kept as its store JSON (an in-app item, no signature). */
    public static Purchase getObjFromJson(String json) throws JSONException {
        return new Purchase("inapp", json, "");
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getToken() {
        return token;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "Purchase(type:" + itemType + "):" + originalJson;
    }
}
