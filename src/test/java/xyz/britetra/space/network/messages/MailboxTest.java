/*
 * Loads message pages through MessageListLoader.loadMessageList and maps each callback to one
 * value in a one-slot array: the list, "empty" or "error". The test adds a message with a null
 * receiver, one for another client and one for this client. It expects two messages for this
 * client, one when asking from id 2, and an error once the server stops.
 */
package xyz.britetra.space.network.messages;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.UUID;

import xyz.britetra.space.network.StandIn;

/**
 * Mailbox pages through MessageListLoader from the address the setting gives: a client gets its
 * own messages and those for everyone from the id asked for; an unreachable mailbox is an error.
 */
@RunWith(RobolectricTestRunner.class)
public class MailboxTest {
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * A null nextId asks from the start; the await polls until any callback fills the slot.
     */
    private Object[] load(UUID client, Integer nextId) throws InterruptedException {
        Object[] got = new Object[1];
        MessageListLoader.loadMessageList(client, nextId, new MessageListCallback() {
            @Override
            public void onMessages(List<MessageListItem> results) {
                got[0] = results;
            }

            @Override
            public void onEmpty() {
                got[0] = "empty";
            }

            @Override
            public void onError(String errorMessage) {
                got[0] = "error";
            }
        });
        StandIn.await(() -> got[0] != null);
        return got;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void messagesForTheClientFromTheIdAskedFor() throws Exception {
        UUID me = UUID.randomUUID();
        standIn.server.addMessage(null, "Notice", "Box", "system", false);
        standIn.server.addMessage(UUID.randomUUID().toString(), "Other", "Box", "share", false);
        standIn.server.addMessage(me.toString(), "Ann", "Photos", "share", true);
        List<MessageListItem> all = (List<MessageListItem>) load(me, null)[0];
        assertEquals(2, all.size());
        // Asking from id 2 leaves only the last message added, the Photos one with an attachment.
        List<MessageListItem> later = (List<MessageListItem>) load(me, 2)[0];
        assertEquals(1, later.size());
        assertEquals("Photos", later.get(0).getApplicationName());
        assertEquals(true, later.get(0).isHasAttachment());

        // Stopping the server leaves the mailbox unreachable, so the next load must end in
        // onError.
        standIn.server.stop();
        assertEquals("error", load(me, null)[0]);
    }
}
