package com.lanrovio.slimduet.utils;

/** A popular country with the price of its cheapest product. */
public class MostCountry extends Country {
    private String usdPrice;
    private String rmbPrice;

    public String getUsdPrice() {
        return usdPrice;
    }

    public void setUsdPrice(String usdPrice) {
        this.usdPrice = usdPrice;
    }

    public String getRmbPrice() {
        return rmbPrice;
    }

    public void setRmbPrice(String rmbPrice) {
        this.rmbPrice = rmbPrice;
    }
}
