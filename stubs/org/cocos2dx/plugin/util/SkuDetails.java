// Stand-in for the cocos2d-x billing plugin's SkuDetails (the store's billing service is not on
// this machine): the store's price of one product. Tests make them for IabHelper.setSkuDetails.
package org.cocos2dx.plugin.util;

public class SkuDetails {
    private final String sku;
    private final String price;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    public SkuDetails(String sku, String price, long priceAmountMicros, String priceCurrencyCode) {
        this.sku = sku;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + sku + " " + price + " (" + priceAmountMicros + " " + priceCurrencyCode + ")";
    }
}
