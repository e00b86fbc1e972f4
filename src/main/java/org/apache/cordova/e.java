package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class e {
    private JSONArray a;

    public e(JSONArray array) {
        this.a = array;
    }

    /**
     * Throws JSONException if the entry is missing or is not a JSON object.
     */
    public JSONObject a(int index) throws JSONException {
        return a.getJSONObject(index);
    }

    public String b(int index) throws JSONException {
        return a.getString(index);
    }
}
