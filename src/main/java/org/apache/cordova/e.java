/*
 * Wraps a JSON array of call arguments and reads its entries by position. Each getter throws
 * JSONException when the index holds no value or the value cannot be returned as the requested
 * type.
 */
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class e {
    private JSONArray baseArgs;

    public e(JSONArray array) {
        this.baseArgs = array;
    }

    public JSONObject getJSONObject(int index) throws JSONException {
        return baseArgs.getJSONObject(index);
    }

    public String getString(int index) throws JSONException {
        return baseArgs.getString(index);
    }
}
