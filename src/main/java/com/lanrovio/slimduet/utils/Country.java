/*
 * Holds one country: a two-letter code string and a name kept as a JSON object, with plain getters
 * and setters that store what they are given.
 */
package com.lanrovio.slimduet.utils;

import org.json.JSONObject;

public class Country {
    private String alpha2_code;
    private JSONObject country_name;

    public String getAlpha2_code() {
        return alpha2_code;
    }

    public void setAlpha2_code(String alpha2_code) {
        this.alpha2_code = alpha2_code;
    }

    public JSONObject getCountry_name() {
        return country_name;
    }

    public void setCountry_name(JSONObject country_name) {
        this.country_name = country_name;
    }
}
