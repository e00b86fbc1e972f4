/*
 * Turns structured message JSON into a list of MessageCard. Type "carousel" gives one card per
 * element of its "items" array. Any other type, a missing one included, makes the whole object a
 * single card kept in both cards and singleCard.
 */
package app.chat.pages;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StructuredMessage {

    public String type;
    public ArrayList<MessageCard> cards;
    /**
     * Stays null for carousels.
     */
    public MessageCard singleCard;

    public StructuredMessage(JSONObject data, AttachmentList attachmentList) {
        type = data.optString("type");
        if (type.equals("carousel")) {
            JSONArray items = data.optJSONArray("items");

            cards = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                MessageCard card = new MessageCard(item);
                cards.add(card);
            }
        } else {
            MessageCard card = new MessageCard(data);
            cards = new ArrayList<>();
            cards.add(card);
            singleCard = card;
        }
    }

}
