/*
 * Keeps one stored page of chat messages in date order, loads it from DraftPreferences on
 * construction and writes it back as a JSON array, with a 30 second throttle. Inserts, moves and
 * updates go through upsertMessage and removals through removeMessage. Each places or finds the
 * message, then tells every registered PageListener the page index and the page-local position, so
 * a listener can mirror the page. When threads are enabled in MitanixController, parsing and
 * addMessage admit only messages of the current thread uuid. The owner can change the page index,
 * and listeners see the new index on the next event.
 */
package app.chat.pages;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.utils.Mapper;
import app.utils.SdkLog;
import com.mitanix.dimelosdk.main.ChatManager;
import com.mitanix.dimelosdk.main.DraftPreferences;
import com.mitanix.dimelosdk.main.MitanixController;

public class MessagePage {
    private final ChatManager session;
    /**
     * Millis of the last write to storage. It starts at 0, so the first unforced save after
     * construction always writes.
     */
    long lastSaveTime;

    private final DraftPreferences storage;
    /**
     * findInsertPosition keeps this list in ascending date order, except that unsynced user
     * messages are appended at the end.
     */
    private final LinkedList<Message> messages;
    private final ArrayList<PageListener> listeners;

    /**
     * Key used to load and save this page in DraftPreferences, and the index reported to
     * listeners. setPageIndex can change it after construction.
     */
    private int pageIndex;

    public MessagePage(ChatManager session, DraftPreferences storage, int pageIndex) {
        this.session = session;
        this.storage = storage;
        messages = new LinkedList<>();
        listeners = new ArrayList<>();
        this.pageIndex = pageIndex;
        // Loading runs before any listener exists, so stored messages raise no events here;
        // addListener later replays them as one insert.
        loadMessages();
    }

    private void forEachListener(final Mapper<Void, PageListener> map) {
        if (listeners.isEmpty()) return;

        for (PageListener listener : listeners) {
            map.apply(listener);
        }
    }



    private void addMessages(ArrayList<Message> list, boolean save) {
        Message lastMessage = null;
        // Each admitted message becomes the predecessor of the next, so messages with equal dates
        // keep the order of the list.
        for (Message message : list) {
            if(!MitanixController.getInstance().getThreadsEnabled() ||
                    message.threadUuid.equals(MitanixController.getInstance().getThreadUuid())) {
                upsertMessage(message, lastMessage, false);
                lastMessage = message;
            }
        }

        // upsertMessage is told not to save, so a whole batch costs at most one throttled write
        // here.
        if (save) {
            saveIfDue();
        }
    }

    private void removeMessages(final List<Message> list, final int position) {
        notifyRemoved(list, position);
    }

    private void notifyMoved(final List<Message> list, final int from, final int to) {
        forEachListener(new Mapper<Void, PageListener>() {
                @Override
                public Void apply(PageListener listener) {
                    listener.onMoved(list, pageIndex, from, to);
                    return null;
                }
            }
        );
    }

    // operation: 1 inserted, 0 moved, anything else updated in place
    private void dispatchChange(List<Message> list, int pos, int to, int operation) {
        if (operation == 1) {
            notifyInserted(list, pos);
        } else if (operation == 0) {
            notifyMoved(list, pos, to);
        } else {
            notifyChanged(list, pos);
        }
    }

    private int insertMessage(Message message, Message previousMessage) {
        // The slot is worked out while the list still lacks this message. Callers that move a
        // message remove its old copy first.
        int position = findInsertPosition(message, previousMessage);
        messages.add(position, message);
        SdkLog.debug("mMessages: add: pos: " + position + " and " + message.toJson() );
        return position;
    }

    private int findInsertPosition(Message message, Message previousMessage) {
        // Unsynced user messages go to the end whatever their date.
        if (!message.synced && message.isUser()) {
            return messages.size();
        }


        int counter = 0;
        Message prevMessage = null;
        boolean foundActual = false;

       // Before the message's own uuid is met, the scan returns the first slot with a later date.
       // After that, it looks for the later slot the message should move to. Example: with A10,
       // B20, C30 and B now dated 25 and no predecessor, B is found at 1 with another date, so the
       // scan goes on and returns 2 at C.
       for (Message iterMessage : messages) {
            // Return counter if the message should be inserted before iterMessage

            if (foundActual) {
                if (message.date < iterMessage.date) {
                    return counter;
                }

                // With no predecessor, a same-dated message goes ahead of the first same-dated
                // entry after its old copy.
                if (message.date.equals(iterMessage.date) && previousMessage == null) {
                    return counter;
                }
            } else {
                // If the message itself is found
                if (iterMessage.uuid.equals(message.uuid)) {

                    // If found message date is equal iterMessage date
                    if (iterMessage.date.equals(message.date)) {
                        return counter;
                    }

                    // If the message before it is the given previous message,
                    // keep the current position
                    if (previousMessage != null && prevMessage != null) {
                        if (prevMessage.uuid.equals(previousMessage.uuid)) {
                            return counter;
                        }
                    }

                    // The old copy stays in the list during the scan, so later indexes count it.
                    // upsertMessage removes that copy and computes the slot again.
                    foundActual = true;
                } else {

                    // The message itself is not found yet
                    if (message.date.equals(iterMessage.date)) {
                        // Same date, and this entry is the given predecessor, so the message goes
                        // right after it.
                        if (previousMessage != null && iterMessage.uuid.equals(previousMessage.uuid)) {
                            return counter + 1;
                        }
                    }

                    if (message.date < iterMessage.date) {
                        return counter;
                    }
                }
            }

            counter += 1;
            prevMessage = iterMessage;
        }

        // Reached with no later message. When the old copy was seen, the last index is returned,
        // and that index counts the copy. Example: A10, B20, C30 with B now dated 40 ends with
        // counter 3 and returns 2.
        if (foundActual) {
            return counter - 1;
        } else {
            return counter;
        }
    }

    private void notifyChanged(final List<Message> list, final int position) {
        forEachListener(new Mapper<Void, PageListener>() {
                @Override
                public Void apply(PageListener listener) {
                    listener.onUpdated(list, pageIndex, position);
                    return null;
                }
            }
        );
    }

    private void notifyInserted(final List<Message> list, final int position) {
        forEachListener(new Mapper<Void, PageListener>() {
                @Override
                public Void apply(PageListener listener) {
                    listener.onInserted(list, pageIndex, position);
                    return null;
                }
            }
        );
    }

    private boolean removeMessage(Message message) {
        int position = indexOfMessage(message.uuid);
        // Lookup is by uuid, so any object with the same uuid removes the stored one. The removal
        // event carries the argument object, not the stored one.
        if (position != -1) {
            messages.remove(position);
            ArrayList<Message> list = new ArrayList<>(1);
            list.add(message);

            removeMessages(list, position);
            saveIfDue();

            SdkLog.debug("Size: " + messages.size() + " remove to position: " + position);
            return true;
        } else {
            return false;
        }
    }

    private void notifyRemoved(final List<Message> list, final int position) {
        forEachListener(new Mapper<Void, PageListener>() {
                @Override
                public Void apply(PageListener listener) {
                    listener.onRemoved(list, pageIndex, position);
                    return null;
                }
            }
        );

    }

    private boolean isLastPage() {
        // Page numbers run from 0, so the page whose index is one below the stored page count is
        // the last.
        return storage.getMessagePageNumber() - 1 == pageIndex;
    }

    private void loadMessages() {
        try {
            String messages = storage.getPageMessages(pageIndex);

            if (!messages.equals("")) {
                JSONArray array = new JSONArray(messages);
                parseMessages(array, false);
            }

        } catch (JSONException e) {
            // A JSON error is only printed. parseMessages adds nothing until its loop ends, so a
            // failed parse leaves the page empty.
            e.printStackTrace();
        }
    }

    private JSONArray serializeMessages() {
        JSONArray array = new JSONArray();
        // Entries are written newest first, the reverse of list order. parseMessages reads arrays
        // from the end, so a saved page loads back in the same order.
        for (int i = messages.size() - 1; i > -1; i--) {
            // The session's system message is matched by identity and never written.
            if (messages.get(i) != this.session.getThreadStore().getSystemMessage()) {
                array.put(messages.get(i).toJson());
            }
        }

        return array;
    }

    /**
     * Finds a message of the page by its uuid
     * @param uuid uuid of a message
     * @return null if nothing found, otherwise {@link Message} object
     */
    public Message findMessage(String uuid) {
        // Scans from the newest end and returns the first uuid match, or null.
        for (int i = messages.size() - 1; i > -1; i--) {
            Message message = messages.get(i);
            if(message.uuid.equals(uuid)) {
                return message;
            }
        }
        return null;
    }

    ArrayList<Message> parseMessages(JSONArray array, boolean save) throws JSONException {
        int length = array.length();
        // An empty array returns null, not an empty list, and adds nothing.
        if (length == 0) {
            return null;
        }

        ArrayList<Message> updated = new ArrayList<>(length);
        // Reads from the last element down, so a newest-first array is upserted oldest first.
        for (int i = length - 1; i > -1; i--) {
            JSONObject json = array.getJSONObject(i);
            Message message = new Message(json, null);

            if(!MitanixController.getInstance().getThreadsEnabled() ||
                    message.threadUuid.equals(MitanixController.getInstance().getThreadUuid())) {
                updated.add(message);
            }
        }

        addMessages(updated, save);
        return updated;
    }

    public LinkedList<Message> getMessages() {
        return messages;
    }

    interface PageListener {
        void onUpdated(List<Message> list, int pageIndex, int startPosition);
        void onMoved(List<Message> list, int pageIndex, int fromPosition, int toPosition);
        void onRemoved(List<Message> list, int pageIndex, int startPosition);
        void onInserted(List<Message> list, int pageIndex, int startPosition);
    }

    void setPageIndex(int newPageIndex) {
        pageIndex = newPageIndex;
    }

    public void addListener(PageListener listener) {
        listeners.add(listener);

        // The live list is sent as one insert at position 0, so a new listener catches up with
        // everything already loaded. An empty page sends nothing.
        if (!messages.isEmpty()) {
            listener.onInserted(messages, pageIndex, 0);
        }
    }

    void collectUnreadFrom(String threadUuid, ArrayList<Message> result) {
        for (Message message : messages) {

            // With threads enabled, only unread messages of the given thread count. Otherwise
            // every unread message is collected and the threadUuid argument is ignored.
            boolean isRightThread = (MitanixController.getInstance().getThreadsEnabled() ?
                    message.threadUuid.equals(threadUuid) && !message.read
                    : !message.read);

            if (isRightThread) {
                result.add(message);
            }
        }
    }

    public void collectPending(List<Message> result) {
        for (Message message : getMessages()) {
            // Same test as hasPending and the append rule in findInsertPosition: unsynced messages
            // from the user.
            if (!message.synced && message.isUser()) {
                result.add(message);
            }
        }
    }

    public void save(boolean force) {
        // Elapsed time is cut to whole seconds before the check. So 30.9 s gives 30 and skips the
        // write, while 31 s writes. lastSaveTime moves only when a write happens.
        if (force || (System.currentTimeMillis() - lastSaveTime) / 1000L > 30L) {
            lastSaveTime = System.currentTimeMillis();
            storage.savePageMessages(serializeMessages().toString(), pageIndex);
        }
    }

    /**
     * @return false if the message would have to move to the end of a page that is not the last one, true otherwise
     */
    boolean upsertMessage(Message message, Message previousMessage, boolean save) {
        // Returns false only from the move branch, before any change is made. Every other path
        // returns true, including the one where nothing changes.
        int i = indexOfMessage(message.uuid);

        int changeType;

        if (i != -1) {
            Message stored = messages.get(i);

            if (message.isAttached()) {
                // Carries local file paths over by index, for the attachments both copies have.
                int atCount = Math.min(stored.attachments.getAttachments().size(), message.attachments.getAttachments().size());
                for (int j = 0; j < atCount; j++) {
                    message.attachments.getAttachments().get(j).localPath =
                            stored.attachments.getAttachments().get(j).localPath;
                }
            }

            // A stored copy that is synced and not dirty wins: the incoming message is dropped and
            // no event fires.
            if (!stored.synced || stored.dirty) {
                // The local read flag carries over, and the incoming copy counts as synced from
                // now on.
                message.read = stored.read;
                message.synced = true;

                if (stored.isAttached() && message.isAttached()) {
                    message.copyAttachmentFrom(stored.attachments);
                }


                int position = findInsertPosition(message, previousMessage);
                if (position != i) {
                    // Example: A10, B20, C30 with B now dated 40 gives position 2, the last slot.
                    // On a page that is not the last, false is returned and the list is left as it
                    // was.
                    if (position == messages.size() - 1 && !isLastPage()) {
                        return false;
                    }

                    // Removing first and then inserting recomputes the slot on the shorter list,
                    // so pos can be lower than position. Listeners get a move from the old index i
                    // to pos.
                    messages.remove(i);
                    int pos = insertMessage(message, previousMessage);

                    ArrayList<Message> changed = new ArrayList<>();
                    changed.add(message);

                    dispatchChange(changed, i, pos, 0);

                    // Type 0 keeps the final dispatch from sending a second event for the move.
                    changeType = 0;
                    i = pos;
                } else {
                    // Same slot: the new object replaces the stored one, and type 2 sends an
                    // update.
                    messages.set(i, message);
                    changeType = 2;
                }
            } else {
                // An i of -1 makes the final block skip, so this path changes nothing and tells
                // nobody.
                i = -1;
                changeType = 1;
            }
        } else {
            // Unknown uuid: inserted by date and announced as an insert.
            i = insertMessage(message, previousMessage);
            changeType = 1;
        }

        SdkLog.debug("Page Size: " + messages.size() +
                "message: " + message.text
                + " operation: " + changeType + " to position: " + i);

        if (i != -1 && changeType != 0) {
            ArrayList<Message> out = new ArrayList<>();
            out.add(message);

            dispatchChange(out, i, 0, changeType);
        }

        if (save) {
            saveIfDue();
        }
        return true;
    }

    int getPageIndex() {
        return pageIndex;
    }

    public int indexOfMessage(String uuid) {
        // Linear scan from the start; returns -1 when no message has this uuid.
        for (int i = 0, messagesSize = messages.size(); i < messagesSize; i++) {
            Message message = messages.get(i);
            if (message.uuid.equals(uuid)) {
                return i;
            }
        }
        return -1;
    }

    public void removeListener(PageListener listener) {

        // Matches by identity and removes only the first match. The break right after removal
        // stops the for-each from going on over the changed list.
        for (PageListener pageListener : listeners) {
            if (pageListener == listener) {
                listeners.remove(pageListener);
                break;
            }
        }
    }

    public boolean deleteMessage(Message message) {
        return removeMessage(message);
    }

    public boolean hasPending() {
        for (Message message : getMessages()) {
            if (!message.synced && message.isUser()) {
                return true;
            }
        }
        return false;
    }

    public void saveIfDue() {
        save(false);
    }

    public int getMessageCount() {
        return messages.size();
    }

    public void addMessage(Message message) {
        // Applies the thread filter, then upserts with no predecessor and without saving.
        if(!MitanixController.getInstance().getThreadsEnabled() ||
                message.threadUuid.equals(MitanixController.getInstance().getThreadUuid())) {

            upsertMessage(message, null, false);
        }
    }
}
