// Stand-in for the cocos2d-x billing plugin's Inventory (the store's billing service is not on this
// machine): what one inventory query found, the owned purchases and the product prices, by sku.
package org.cocos2dx.plugin.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases;
    private final Map<String, SkuDetails> skuDetails;

    Inventory(Map<String, Purchase> purchases, Map<String, SkuDetails> skuDetails) {
        this.purchases = new HashMap<>(purchases);
        this.skuDetails = new HashMap<>(skuDetails);
    }

    /** The product's price details, or null when the store gave none for it. */
    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    /** The owned purchase of the product, or null when it is not owned. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    @Override
    public String toString() {
        return "Inventory{owned=" + purchases.keySet() + ", skuDetails=" + skuDetails.keySet() + "}";
    }
}
