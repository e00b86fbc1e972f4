/*
 * Holds a place's address, coordinates and distance, and converts them to and from JSON under the
 * keys address, d, lat and lng.
 */
package app.chat.pages;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Location implements Serializable {

    public String address;
    public double lat;
    public double lng;
    public float distance;

    public Location(JSONObject object) {
        parseJson(object);
    }

    /**
     * Numbers are read through getString and then parsed, which accepts both numeric and string
     * JSON values. toJson writes numbers, so a round trip works. Missing keys leave address null
     * and the numbers at 0.
     */
    private void parseJson(JSONObject json) {
        try {
            if (json.has("address")) {
                this.address = json.getString("address");
            }
            if (json.has("d")) {
                this.distance = Float.valueOf(json.getString("d"));
            }
            if (json.has("lat")) {
                this.lat = Double.valueOf(json.getString("lat"));
            }
            if (json.has("lng")) {
                this.lng = Double.valueOf(json.getString("lng"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject toJson() {
        JSONObject locationObject = new JSONObject();
        try {
            locationObject.put("address", this.address);
            locationObject.put("d", this.distance);
            locationObject.put("lat", this.lat);
            locationObject.put("lng", this.lng);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return locationObject;
    }

    @Override
    public String toString() {
        // With no address set this prints like "null (0.0, 0.0)".
        return address + " (" + lat + ", " + lng + ")";
    }
}
