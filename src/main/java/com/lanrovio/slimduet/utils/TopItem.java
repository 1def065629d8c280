/*
 * Holds one featured product: a JSON title, an image address and name, two prices kept as strings,
 * and a product id. The image fields have setters but no getters, so this class gives no way to
 * read them back.
 */
package com.lanrovio.slimduet.utils;

import org.json.JSONObject;

public class TopItem {
    private JSONObject title;
    private String imgUrl;
    private String imgName;
    /**
     * Prices stay text; nothing here parses or checks them.
     */
    private String usdPrice;
    private String rmbPrice;
    private String prodId;

    public JSONObject getTitle() {
        return title;
    }

    public void setTitle(JSONObject title) {
        this.title = title;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setImgName(String imgName) {
        this.imgName = imgName;
    }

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

    public String getProdId() {
        return prodId;
    }

    public void setProdId(String prodId) {
        this.prodId = prodId;
    }
}
