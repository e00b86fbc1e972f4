/*
 * Joins a run of MessagePage objects into one flat list for a RecyclerView adapter. Every page
 * reports page-local changes to the shared pageListener, which converts them to flat positions,
 * edits the flat list and forwards range events to the registered AdapterDataObservers. A new page
 * is opened when adding to the first or last page would take it past 20 messages. The page count
 * is kept in DraftPreferences. Construction, reset and reload load the newest pages: three, plus
 * one more for each page with pending messages. Server responses become Message objects, filtered
 * to the current thread when threads are enabled, which are upserted or placed by date before the
 * changed pages are saved.
 */
package app.chat.pages;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.utils.Mapper;
import app.utils.SdkLog;
import com.mitanix.dimelosdk.main.ChatManager;
import com.mitanix.dimelosdk.main.DraftPreferences;
import com.mitanix.dimelosdk.main.MitanixController;

public class MessageTimeline {

    /**
     * Number of pages recorded in storage; also the index given to a page opened at the end.
     */
    private int pageCounter;
    private final List<MessagePage> pages;
    /**
     * Flat mirror of every loaded page in page order. It changes only through pageListener events
     * and the clears in reset and reload.
     */
    private final ArrayList<Message> messages;
    private final ArrayList<ConversationSummary> notices;
    private final ArrayList<RecyclerView.AdapterDataObserver> observers;
    private Message systemMessage;
    private int systemMessagePosition;
    /**
     * Turns page-local events into flat positions. Pages report after changing their own list, and
     * flatPosition sums only pages with a lower index, so the reporting page's new size does not
     * shift the result.
     */
    private final MessagePage.PageListener pageListener = new MessagePage.PageListener() {
        @Override
        public void onUpdated(List<Message> list, int pageIndex, int startPosition) {
            int position = flatPosition(startPosition, pageIndex);

            for (int i = 0; i < list.size(); i++) {
                Message message = list.get(i);
                // A slot is replaced only when it holds the same uuid and isSameMessage reports a
                // difference. The range change is sent in any case.
                if (messages.size() > position + i
                        && messages.get(position + i).uuid.equals(message.uuid)
                        && !messages.get(position + i).isSameMessage(message)) {
                    messages.set(position + i, message);
                }
            }

            notifyRangeChanged(position, list.size());
        }

        @Override
        public void onMoved(List<Message> list, int pageIndex, int fromPosition, int toPosition) {
            int beginPosition = flatPosition(fromPosition, pageIndex);
            int endPosition = flatPosition(toPosition, pageIndex);
            // Only the first message of the list is moved. Removing before adding reads
            // endPosition against the list without the moved entry, matching how the page computed
            // it.
            messages.remove(beginPosition);
            messages.add(endPosition, list.get(0));
            notifyRangeMoved(beginPosition, endPosition, list.size());
        }

        @Override
        public void onRemoved(List<Message> list, int pageIndex, int startPosition) {
            int position = flatPosition(startPosition, pageIndex);
            messages.remove(position);
            notifyRangeRemoved(position, list.size());
        }

        @Override
        public void onInserted(List<Message> list, int pageIndex, int startPosition) {
            int position = flatPosition(startPosition, pageIndex);
            // Inserts the whole list. This is how a newly registered page's messages reach the
            // flat list.
            messages.addAll(position, list);
            notifyRangeInserted(position, list.size());
        }
    };
    private final DraftPreferences storage;
    private final ChatManager session;

    public MessageTimeline(ChatManager session, DraftPreferences storage) {
        this.pages = new ArrayList<>();
        this.storage = storage;
        this.session = session;
        this.messages = new ArrayList<>();
        this.observers = new ArrayList<>();
        this.notices = new ArrayList<>();
        loadInitialPages();
    }

    private void forEachObserver(final Mapper<Void, RecyclerView.AdapterDataObserver> map) {
        if (observers.isEmpty()) return;
        for (RecyclerView.AdapterDataObserver observer : observers) {
            map.apply(observer);
        }
    }



    private void notifyRangeMoved(final int fromPosition, final int toPosition,final int count) {
       forEachObserver(new Mapper<Void, RecyclerView.AdapterDataObserver>() {
           @Override
           public Void apply(RecyclerView.AdapterDataObserver observer) {
               observer.onItemRangeMoved(fromPosition, toPosition, count);
               return null;
           }
       });
    }

    private void notifyRangeChanged(final int position, final int count) {
        forEachObserver(new Mapper<Void, RecyclerView.AdapterDataObserver>() {
                @Override
                public Void apply(RecyclerView.AdapterDataObserver observer) {
                    observer.onItemRangeChanged(position, count);
                    return null;
                }
            }
        );
    }

    /**
     * @param position Position of first affected item.
     * @param count    The number of items that are affected by the Message change.
     */
    private void notifyRangeRemoved(final int position, final int count) {
        forEachObserver(new Mapper<Void, RecyclerView.AdapterDataObserver>() {
        @Override
        public Void apply(RecyclerView.AdapterDataObserver observer) {
            observer.onItemRangeRemoved(position, count);
            return null;
        }
    });

    }


    private void notifyRangeInserted(final int position, final int count) {
        forEachObserver(new Mapper<Void, RecyclerView.AdapterDataObserver>() {
                @Override
                public Void apply(RecyclerView.AdapterDataObserver observer) {
                    observer.onItemRangeInserted(position, count);
                    return null;
                }
            }
        );
    }

    private boolean createNewPageAtEndIfNeeded(int numberOfNewMessages) {
        // Pages must not be empty here. Example: the last page holds 20, and 20 + 1 > 20, so page
        // pageCounter is opened, gets the listener (no event, as it is empty) and the raised count
        // is stored.
        MessagePage lastPage = pages.get(pages.size() - 1);
        int size = lastPage.getMessageCount();

        boolean needsNewPage = size + numberOfNewMessages > 20;

        if (needsNewPage) {
            MessagePage nextPage = new MessagePage(session, storage, pageCounter);
            pages.add(nextPage);
            nextPage.addListener(pageListener);

            pageCounter +=1;
            storage.setMessagePageNumber(pageCounter);
        }

        return needsNewPage;
    }

    private boolean createNewPageAtStartIfNeeded(int numberOfNewMessages) {
        MessagePage firstPage = pages.get(0);
        boolean needsNewPage = firstPage.getMessageCount() + numberOfNewMessages > 20;

        SdkLog.debug("createNewPageAtTheStartIfNeeded: lastPage.size() + numberOfNewMessages: " + (firstPage.getMessageCount() + numberOfNewMessages) + " vs 20");

        if (needsNewPage) {
            SdkLog.debug("createNewPageAtTheStartIfNeeded: vs is true");

            // Every loaded page moves up one index before the new page takes 0, so flatPosition
            // still sums the right pages.
            for (MessagePage page : pages) {
                page.setPageIndex(page.getPageIndex() + 1);
            }

            MessagePage nextPage = new MessagePage(session, storage, 0);
            pages.add(0, nextPage);
            nextPage.addListener(pageListener);

            pageCounter += 1;
            storage.setMessagePageNumber(pageCounter);
        } else {
            SdkLog.debug("createNewPageAtTheStartIfNeeded: vs is false");
        }

        return needsNewPage;
    }


    private int flatPosition(int position, int pageIndex) {
        // Sums the sizes of pages with indexes 0 to pageIndex - 1; indexes that are not loaded
        // count as 0. Example: pages 5, 6 and 7 are loaded with 20 messages each, so an event at
        // position 2 of page 7 gives 20 + 20 + 2 = 42.
        int flatPosition = 0;
        for (int i = 0; i < pageIndex; i++) {
            final MessagePage messagePage = findPageById(i);
            if (messagePage != null) {
                flatPosition += messagePage.getMessageCount();
            }
        }

        flatPosition += position;
        return flatPosition;
    }

    private MessagePage findPageForTimestamp(long timestamp) {
        for (int i = 0; i < pages.size(); i++) {
            MessagePage page = pages.get(i);

            if (!page.getMessages().isEmpty()) {
                Message fstMessage = page.getMessages().get(0);
                Message lstMessage = page.getMessages().get(page.getMessages().size() - 1);
                // Empty pages are skipped. Example: two pages run from 10 to 50 and from 60 to
                // 100. Timestamp 55 is older than page two's first message, so page one is
                // returned, and 70 lies strictly inside page two. Dates equal to a boundary, and
                // dates newer than every page, fall through to the last page.
                if (timestamp < fstMessage.date) {
                    int previous = i;
                    if (i != 0) {
                        previous = i - 1;
                    }

                    return pages.get(previous);
                } else {
                    if (timestamp > fstMessage.date && timestamp < lstMessage.date) {
                        return page;
                    }
                }
            }
        }

        return pages.get(pages.size() - 1);
    }

    private MessagePage findPageById(int pageIndex) {
        for (MessagePage page : pages) {
            if (page.getPageIndex() == pageIndex) {
                return page;
            }
        }

        return null;
    }

    private MessagePage findPageContaining(String uuid) {
        // Searches from the newest page back; returns null when no loaded page has the uuid.
        for (int i = pages.size() - 1; i > -1; i--) {
            MessagePage page = pages.get(i);
            if (page.findMessage(uuid) != null) {
                return page;
            }
        }

        return null;
    }

    private List<Message> parseMessagesInPages(
            JSONArray messagesArray,
            JSONObject avatar,
            boolean hasAvatar,
            boolean threadClosed,
            boolean save
    ) throws JSONException {
        int length = messagesArray.length();
        if (length == 0) {
            return null;
        }

        Message lastMessage = null;
        List<MessagePage> changedPages = new LinkedList<>();
        List<Message> updated = new ArrayList<>(length);

        // Messages are built from the array's end down, get the avatar and flags, and pass the
        // thread filter before any page is touched.
        for (int i = length - 1; i > -1; i--) {
            Message message = new Message(
                    messagesArray.getJSONObject(i),
                    avatar
            );
            message.hasAvatar = hasAvatar;
            message.threadClosed = threadClosed;
            if (!MitanixController.getInstance().getThreadsEnabled() ||
                    message.threadUuid.equals(MitanixController.getInstance().getThreadUuid())) {

                updated.add(message);
            }
        }

        // Each message becomes the predecessor of the next, so equal dates keep the order built
        // above.
        for (Message message : updated) {

            MessagePage page;
            if (findMessageInPages(message.uuid) != null) {
                page = findPageContaining(message.uuid);

                if (page != null) {
                    // A refused upsert means the message would go to the end of a page that is not
                    // the last. The old copy is deleted, which sends a remove event, that page is
                    // kept for saving, and the message is placed by date again.
                    if (!page.upsertMessage(message, lastMessage, false)) {
                        page.deleteMessage(message);
                        changedPages.add(page);

                        page = placeMessage(message, lastMessage);
                    }

                    if (!changedPages.contains(page)) {
                        changedPages.add(page);
                    }
                }
            } else {
                // Unknown uuids are placed by date.
                page = placeMessage(message, lastMessage);
                changedPages.add(page);
            }

            lastMessage = message;
        }

        // Changed pages are written without the 30 second throttle.
        if (save) {
            savePages(changedPages, true);
        }
        return updated;
    }

    private void addPage(int index) {
        MessagePage page = new MessagePage(session ,storage, index);

        if (pages.size() > 0) {
            MessagePage firstPage = pages.get(0);
            // An index lower than the current first page's goes in front and any other goes at the
            // end, which keeps pages in index order as loading walks down from the newest.
            if (firstPage.getPageIndex() > index) {
                pages.add(0, page);
            } else {
                pages.add(page);
            }
        } else {
            pages.add(page);
        }

        page.addListener(pageListener);
    }

    MessagePage placeMessage(Message message, Message lastMessage) {
        // When threads are enabled and the message belongs to another thread, the page is returned
        // without anything being inserted.
        MessagePage page = findPageForTimestamp(message.date);
        if(!MitanixController.getInstance().getThreadsEnabled() ||
                message.threadUuid.equals(MitanixController.getInstance().getThreadUuid())) {
            // The message is older than everything on page 0, and if that page would pass 20, a
            // new page is opened in front and takes the message.
            if (page.getPageIndex() == 0 && !page.getMessages().isEmpty()) {
                if (message.date < page.getMessages().get(0).date) {
                    if (createNewPageAtStartIfNeeded(1)) {
                        page = pages.get(0);
                    }
                }
            }

            if (page == pages.get(pages.size() - 1)) {
                // A message not older than the full page's last one goes on the new page.
                if (createNewPageAtEndIfNeeded(1) && message.date >= page.getMessages().getLast().date) {
                    page = pages.get(pages.size() - 1);
                }
            }

            // The slot inside the chosen page comes from upsertMessage, which also handles a uuid
            // already on that page.
            page.upsertMessage(message, lastMessage, false);
        }
        return page;
    }

    private void loadInitialPages() {
        pageCounter = storage.getMessagePageNumber();

        // Example: a stored count of 5 loads pages 4, 3 and 2. If page 3 holds pending messages,
        // the window grows to 4 and page 1 loads too. A count of 0 loads nothing.
        int currentPage = pageCounter -1;

        // Each page holding pending messages extends loading by one more page
        int numberPages = 3;
        while (currentPage > pageCounter - 1 - numberPages && currentPage > -1) {
            // Each page registers pageListener as it is added, replaying its messages as an
            // insert. Lower pages are not loaded yet, so flatPosition gives 0 and older pages land
            // in front.
            this.addPage(currentPage);
            MessagePage page = findPageById(currentPage);
            if (page != null && page.hasPending()) {
                numberPages += 1;
            }
            currentPage -= 1;
        }
    }

    private void notifyAllChanged() {
        forEachObserver(new Mapper<Void, RecyclerView.AdapterDataObserver>() {
            @Override
            public Void apply(RecyclerView.AdapterDataObserver observer) {
                observer.onChanged();
                return null;
            }
        });
    }

    private void unregisterPageListeners() {
        // Detaching first keeps dropped pages from pushing events into the cleared flat list.
        for (MessagePage page : pages) {
            page.removeListener(pageListener);
        }
    }


    public Message getFirstMessage() {
        return pages.get(0).getMessages().get(0);
    }

    public String getLastAgentName(String threadUuid) {
        // Scans the flat list from the newest end for the last message of the thread not sent by
        // the user; returns "" when there is none.
        for (int i = messages.size() - 1; i >= 0; i--) {
            Message message = messages.get(i);
            if (message.threadUuid.equals(threadUuid)) {
                if (!message.isUser()) {
                    return message.userName;
                }
            }
        }

        return "";
    }

    /**
     * When force is true, every listed page writes. When false, each page follows the 30 second
     * throttle.
     */
    public void savePages(List<MessagePage> changedPages, boolean force) {
        for (MessagePage page : changedPages) {
            page.save(force);
        }
    }

    public void saveAll(boolean force) {
        savePages(pages, force);
    }

    public void appendMessage(Message message) {
        // The message is upserted into the last page by date like any other, not forced to its
        // end, and nothing is saved.
        createNewPageAtEndIfNeeded(1);
        pages.get(pages.size() - 1).addMessage(message);
    }

    public void setSystemMessage(Message message, int position) {
        this.systemMessage = message;
        this.systemMessagePosition = position;
    }

    public void addObserver(RecyclerView.AdapterDataObserver observer) {
        observers.add(observer);

        // A non-empty list triggers one full onChanged, so the new observer reads everything at
        // once.
        if (!messages.isEmpty()) {
            observer.onChanged();
        }
    }

    public void removeObserver(RecyclerView.AdapterDataObserver observer) {
        // Matches by identity. The break after removal keeps the for-each off the changed list.
        for (RecyclerView.AdapterDataObserver observerIter : observers) {
            if (observerIter == observer) {
                observers.remove(observerIter);
                break;
            }
        }
    }

    /*
    *  Mark all message read
    */
    public void markAsRead(ArrayList<Message> updatedMessages) {
        ListIterator<Message> itrUpdateMessage = updatedMessages.listIterator();
        while (itrUpdateMessage.hasNext()) {
            Message message = itrUpdateMessage.next();
            // Only the given objects change: no observer or listener hears of it, and nothing is
            // saved.
            message.read = true;
        }
    }

    public ArrayList<Message> getMessages() {
        return messages;
    }

    public ArrayList<Message> getUnreadMessagesFrom(String threadUuid) {
        ArrayList<Message> result = new ArrayList<>();

        for (MessagePage page : pages) {
            // Pages are visited in list order, so results run from the oldest loaded page to the
            // newest.
            page.collectUnreadFrom(threadUuid, result);
        }

        return result;
    }

    public List<Message> parseMessagesResponse(JSONObject response) {
        List<Message> updated;
        try {
            // getJSONArray throws when "messages" is missing, and the method then returns null.
            // The avatar is optional, and its presence sets hasAvatar.
            JSONArray messagesArray = response.getJSONArray("messages");

            JSONObject avatar = response.optJSONObject("avatar");

            updated = parseMessagesInPages(
                    messagesArray,
                    avatar,
                    avatar != null,
                    response.optBoolean("threadClosed"),
                    true
            );
        } catch (JSONException e) {
            e.printStackTrace();
            updated = null;
        }
        return updated;
    }

    public boolean insertIfAbsent(Message message) {
        Message found = findMessageInPages(message.uuid);
        if (found == null) {
            try {
                // The message takes the same path as a response, as a one-element array, so the
                // page stores a new object parsed from its JSON rather than the argument. True is
                // returned whenever the uuid was unknown.
                JSONArray array = new JSONArray();
                array.put(message.toJson());
                parseMessagesInPages(
                    array,
                    null,
                    message.hasAvatar,
                    message.threadClosed,
                    true
                );
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            return false;
        }
        return true;
    }

    public ArrayList<ConversationSummary> getNotices() {
        return notices;
    }

    public void removeMessageFromPages(Message message) {
        Iterator<MessagePage> it = pages.iterator();
        while (it.hasNext()) {
            MessagePage messagePage = it.next();
            // Stops at the first page that held the uuid.
            if (messagePage.deleteMessage(message)) {
                break;
            }
        }
    }

    private Message findMessageInPages(String uuid) {
        for (int i = pages.size() - 1; i > -1; i--) {
            MessagePage page = pages.get(i);
            Message message = page.findMessage(uuid);

            if (message != null) {
                return message;
            }
        }

        return null;
    }

    public void reset(String threadUuid) {
        unregisterPageListeners();
        pages.clear();
        messages.clear();

        // A system message is built only once, and only when the cache has data for it and notices
        // exist.
        if (this.systemMessage == null &&
                session.getCacheStore().getSystemMessageData() != null && !getNotices().isEmpty()) {
            this.systemMessage = new Message(
                    threadUuid,
                    false,
                    session.getCacheStore().getSystemMessageData(),
                    null, null, null, "system");
        }

        if (this.systemMessage != null) {
            messages.add(this.systemMessage);
        }

        loadInitialPages();
        // After loading, observers get one full change on top of the per-page inserts sent while
        // the pages were added.
        notifyAllChanged();
    }

    public List<Message> collectPendingMessages() {
        LinkedList<Message> pending = new LinkedList<>();
        for(MessagePage page : pages) {
            page.collectPending(pending);
        }
        return pending;
    }

    public Message getSystemMessage() {
        return systemMessage;
    }

    public int getSystemMessagePosition() {
        return systemMessagePosition;
    }

    public void reload() {
        // Same steps as reset, without the system message.
        unregisterPageListeners();
        pages.clear();
        messages.clear();

        loadInitialPages();

        notifyAllChanged();
    }

    public boolean isEmpty() {
        return messages.isEmpty();
    }
}
