/*
 * Tests the chat screen in room 8 against a ConfServer started on a free port from an account file
 * written to a temp file. setUp logs ConfManager in as alice, enters room 8 and builds
 * RoomActivity; each test then adds other attendees as PlainClients and opens ChatActivity with
 * intent extras. join waits until ConfManager reports that client's id, so attendee lists are
 * complete before the chat opens. Messages are typed into et_content and sent with btn_send, and
 * results are checked both on the clients' sockets and in the chat ListView, with the main looper
 * drained after each click.
 */
package com.wh2007.meeting.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.wanghuimeeting.R;
import com.wh2007.conf.room.ConfManager;
import com.wh2007.conf.room.ConfManagerTest;
import com.wh2007.conf.room.ConfManagerTest.PlainClient;
import com.wh2007.meeting.model.ChatMessage;
import com.wh2007.meeting.model.ChatMessage2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.model.AttendeeInfo;
import standin.ConfServer;

/**
 * The chat screen in room 8 of the stand-in server, opened as the room and an attendee's details
 * open it; the other attendees are plain protocol clients.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    private ConfServer server;
    /**
     * base.await blocks on the events that this listener records, by event name.
     */
    private final ConfManagerTest base = new ConfManagerTest(); // its listener of ConfManager's events
    private ActivityController<RoomActivity> room;
    private ActivityController<ChatActivity> chatController;
    private ChatActivity chat;
    private ListView list;
    private EditText input;

    @Before
    public void setUp() throws Exception {
        Path file = Files.createTempFile("rooms", ".txt");
        // Each account line gives login, password and display name, as the titles with Bob and
        // Carol asserted below show.
        Files.write(file, Arrays.asList("account alice secret Alice", "account bob pass Bob",
                "account carol pass Carol", "account dave pass Dave", "account erin pass Erin",
                "account frank pass Frank", "account gina pass Gina", "room 8 0 - Daily"));
        // Port 0 lets the server take a free port, which getPort reports to ConfManager and the
        // clients.
        server = new ConfServer(0, file);
        ConfManager conf = ConfManager.getInstance();
        conf.addListener(base.listener);
        conf.configure("alice", "secret", "127.0.0.1", server.getPort());
        // Login must succeed before entering the room, and onMeetingStart must arrive before
        // RoomActivity is built.
        base.await("sendLoginResult");
        // Enters room 8 with the same arguments a PlainClient's join uses.
        conf.setName(8, "");
        base.await("onMeetingStart");
        room = Robolectric.buildActivity(RoomActivity.class).setup();
    }

    @After
    public void tearDown() throws Exception {
        // Only set once a test has called openChat.
        if (chatController != null) {
            chatController.destroy(); // its presenter leaves the EventBus
        }
        // Both activities are destroyed before the server stops.
        room.destroy();
        server.stop();
    }

    private PlainClient join(String user) throws Exception {
        PlainClient client = new PlainClient(server.getPort(), user, "pass");
        // A 10 s read timeout makes readChat fail rather than hang when a message never arrives.
        client.socket.setSoTimeout(10000);
        client.join(8, "");
        // Index 2 of the event holds the joining user's id; events from earlier joins can still be
        // queued, so they are skipped until this client's id appears.
        while (!Long.valueOf(client.id).equals(base.await("onRoomUserInfo")[2])) {
            // an earlier join's event
        }
        return client;
    }

    private void openChat(Bundle extras) {
        // An empty Bundle addresses everyone; attendee_info preselects that attendee as the
        // receiver.
        chatController = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtras(extras)).setup();
        chat = chatController.get();
        idle();
        list = chat.findViewById(R.id.lv_chat);
        input = chat.findViewById(R.id.et_content);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        View view = chat.findViewById(id);
        // checkedPerformClick throws when the view is disabled or not shown, so each click also
        // checks the control is usable.
        shadowOf(view).checkedPerformClick();
        idle();
    }

    private void send(String text) {
        input.setText(text);
        click(R.id.btn_send);
    }

    /** The last row once it shows the text. */
    private ChatMessage last(String text) throws InterruptedException {
        // Polls every 20 ms for up to 10 s, draining the looper each time, because the last row
        // can still be an older message; failing that it throws naming the text.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            ChatMessage message = (ChatMessage) list.getAdapter().getItem(list.getCount() - 1);
            if (text.equals(message.getText())) {
                return message;
            }
        }
        throw new AssertionError("no " + text);
    }

    @Test
    public void messagesToAllGoBothWaysAndALongPressRepliesToTheSender() throws Exception {
        PlainClient bob = join("bob");
        PlainClient carol = join("carol");
        List<PlainClient> more = new ArrayList<>(); // a room of seven: six receivers' ids in one message
        for (String user : new String[]{"dave", "erin", "frank", "gina"}) {
            more.add(join(user));
        }
        openChat(new Bundle());
        send("hello all");
        // Each client reads from its own socket, so all six receivers get the one message
        // independently.
        assertEquals("hello all", bob.readChat());
        assertEquals("hello all", carol.readChat());
        for (PlainClient other : more) {
            assertEquals("hello all", other.readChat());
        }
        // The sender's own copy is flagged as its own row.
        assertTrue(last("hello all").isIsOwn());

        // Carol's read and the everyone title below show this message reaches the whole room.
        bob.chat(0, "hi");
        assertEquals("hi", carol.readChat());
        ChatMessage received = last("hi");
        assertEquals("font", received.getFontName());
        assertEquals(bob.id, received.getOpId());
        assertEquals("Bob says to everyone :", received.getTitle());
        // Inflating the row checks that the adapter puts the text into tv_chat_content.
        View view = list.getAdapter().getView(list.getCount() - 1, null, list);
        assertEquals("hi", ((TextView) view.findViewById(R.id.tv_chat_content)).getText().toString());

        // A long press on a received row makes its sender the receiver.
        assertTrue(view.performLongClick());
        assertEquals("Bob", ((TextView) chat.findViewById(R.id.tv_show_receivers)).getText());
        send("re");
        assertEquals("re", bob.readChat());
        bob.chat(0, "next");
        assertEquals("next", carol.readChat()); // "re" went to bob alone
        last("next"); // here too, before the test stops ConfManager
    }

    @Test
    public void privateMessageReachesOnlyItsReceiver() throws Exception {
        PlainClient bob = join("bob");
        PlainClient carol = join("carol");
        // The details screen passes the attendee as ConfManager holds it, found by Carol's id.
        AttendeeInfo target = ConfManager.getInstance().getAttendee(carol.id);
        Bundle extras = new Bundle();
        extras.putSerializable("attendee_info", target);
        openChat(extras); // as the attendee's details open it
        assertEquals("Carol", ((TextView) chat.findViewById(R.id.tv_show_receivers)).getText());
        // Switches on private sending, which the title below shows as (private).
        click(R.id.ll_private);
        send("secret");
        assertEquals("secret", carol.readChat());
        assertEquals("I says to Carol(private) :", last("secret").getTitle());
        pick("", 0); // all
        send("after");
        assertEquals("after", bob.readChat());
        assertEquals("after", carol.readChat());
    }

    @Test
    public void emptyMessageIsNotSent() throws Exception {
        openChat(new Bundle());
        View button = chat.findViewById(R.id.btn_send);
        // The send button follows the input text: disabled when it is empty, enabled once it has a
        // character.
        assertFalse(button.isEnabled());
        input.setText("a");
        assertTrue(button.isEnabled());
        input.setText("");
        assertFalse(button.isEnabled());
    }

    /** Opens the receiver picker from the chat, types the filter and taps a row; the result goes back to the chat. */
    private PickReceiverActivity pick(String filter, int row) {
        // The picker is started for a result and not created by Robolectric, so it is built here
        // from the captured intent.
        click(R.id.rl_receiver);
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        ActivityController<PickReceiverActivity> controller = Robolectric.buildActivity(PickReceiverActivity.class, pick.intent).setup();
        PickReceiverActivity picker = controller.get();
        ((EditText) picker.findViewById(R.id.et_search)).setText(filter);
        ListView receivers = picker.findViewById(R.id.lv_receiver);
        // Tapping a row sets the picker's result code and intent.
        shadowOf(receivers).performItemClick(row);
        // Feeds that result back to the chat as its onActivityResult would receive it.
        shadowOf(chat).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        controller.destroy();
        idle();
        return picker;
    }

    @Test
    public void pickerListsAllAndTheOthersFiltersByNameAndReturnsTheChoice() throws Exception {
        join("bob");
        PlainClient carol = join("carol");
        openChat(new Bundle());
        PickReceiverActivity picker = pick("", 0);
        assertEquals(3, ((ListView) picker.findViewById(R.id.lv_receiver)).getCount()); // all, Bob, Carol
        // The filter car leaves the everyone row and Carol, so row 1 is Carol.
        picker = pick("car", 1);
        assertEquals(2, ((ListView) picker.findViewById(R.id.lv_receiver)).getCount());

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        @SuppressWarnings("unchecked")
        ArrayList<ChatMessage2> chosen = (ArrayList<ChatMessage2>) shadowOf(picker).getResultIntent()
                .getSerializableExtra("select_receiver");
        // The returned list holds the chosen receiver as ChatMessage2, first entry Carol.
        assertEquals(carol.id, chosen.get(0).getId());
        assertEquals("Carol", ((TextView) chat.findViewById(R.id.tv_show_receivers)).getText());
        // After a single attendee is chosen the private option becomes enabled.
        assertTrue(chat.findViewById(R.id.ll_private).isEnabled());
    }

    @Test
    public void emojiPanelPagesThroughTheEmojiAndACodeBecomesAnImageSpan() throws Exception {
        openChat(new Bundle());
        click(R.id.iv_show_emoji);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.ll_emotion_layout).getVisibility());
        ViewPager pager = chat.findViewById(R.id.vp_complate_emotion_layout);
        ViewGroup dots = chat.findViewById(R.id.ll_point_group);
        assertEquals(5, pager.getAdapter().getCount()); // 90 emoji, 20 a page
        // One indicator dot per page.
        assertEquals(5, dots.getChildCount());
        pager.setCurrentItem(1);
        // Paging to 1 moves the selected dot shape to dot 1 and leaves dot 0 normal.
        assertEquals(R.drawable.shape_chat_point_select,
                shadowOf(dots.getChildAt(1).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.shape_chat_point_nomal,
                shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());

        // The first page is a GridView holding that page's emoji.
        GridView grid = (GridView) pager.getChildAt(0);
        assertEquals(21, grid.getAdapter().getCount()); // and the delete cell
        // Item 3 inserts its code text, which is then shown as an ImageSpan.
        shadowOf(grid).performItemClick(3);
        assertEquals("[$/emo:^003*]", input.getText().toString());
        ImageSpan[] spans = input.getText().getSpans(0, input.length(), ImageSpan.class);
        assertEquals(1, spans.length);
        // The span covers the whole 13-character code.
        assertEquals(13, input.getText().getSpanEnd(spans[0]));
        // Position 20 is the delete cell after the 20 emoji; it removes the whole code at once,
        // not one character.
        shadowOf(grid).performItemClick(20);
        assertEquals("", input.getText().toString());
    }
}
