/*
 * Parses the server's download JSON once, in the constructor; the getters only return what was
 * parsed.
 */
package com.lanbemex.duosim3;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The download text that the server hands over: JSON with activate_message_id, msisdn,
 * service_order and apdus, the commands as hex strings. getApdus is null when there are none.
 */
public class DownloadData {
    private List<byte[]> apdus;
    private String activateMessageId;
    private String msisdn;
    private String serviceOrder;

    public DownloadData(String inData) {
        try {
            JSONObject data = new JSONObject(inData);
            // optString gives an empty string, not null, when the key is missing.
            activateMessageId = data.optString("activate_message_id");
            msisdn = data.optString("msisdn");
            serviceOrder = data.optString("service_order");
            JSONArray list = data.optJSONArray("apdus");
            // An absent or empty array leaves apdus null, so callers must test for null rather
            // than for an empty list.
            if (list != null && list.length() > 0) {
                apdus = new ArrayList<byte[]>();
                for (int i = 0; i < list.length(); i++)
                    apdus.add(SmartCardUtils.HexStringToByteArray(list.getString(i)));
            }
        } catch (JSONException e) {
            // A parse error is only logged; fields assigned before the failing step keep their
            // values and the rest stay null.
            SmartCardUtils.printStackElement(e.getStackTrace());
        }
    }

    public List<byte[]> getApdus() {
        return apdus;
    }

    public String getActivateMessageId() {
        return activateMessageId;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public String getServiceOrder() {
        return serviceOrder;
    }
}
