/*
 * Groups one home page: a JSON name and three final lists of top items, popular countries and
 * countries. The getters return the live lists, so callers fill them by adding to what they get
 * back.
 */
package com.lanrovio.slimduet.utils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class HomePage {
    private JSONObject name;
    private final List<TopItem> topList = new ArrayList<TopItem>();
    private final List<MostCountry> mostList = new ArrayList<MostCountry>();
    private final List<Country> nationList = new ArrayList<Country>();

    public JSONObject getName() {
        return name;
    }

    public void setName(JSONObject name) {
        this.name = name;
    }

    public List<TopItem> getTopList() {
        return topList;
    }

    public List<MostCountry> getMostList() {
        return mostList;
    }

    public List<Country> getNationList() {
        return nationList;
    }
}
