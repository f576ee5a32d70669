/*
 * Signs one member into two groups, lets a raw peer post to the larger one, and checks the group
 * list rows and that tapping a row opens that group's chat showing the message. It ends by running
 * an unread-count update and a group-list read on two threads at once, and requires both to finish
 * within their join limits.
 */
package com.torvano.im.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import android.view.View;
import android.widget.ListView;

import com.torvano.im.Device;
import com.torvano.im.R;
import com.torvano.im.activity.ChatActivity;
import com.torvano.im.activity.GroupListActivity;
import com.torvano.im.activity.MainActivity;
import com.torvano.im.database.IMDatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import imstub.AndroidHost;
import imstub.RawPeer;
import imstub.StubServer;

/** Job: the group list shows each group with its name, last message and unread count; a row opens its chat. */
@RunWith(RobolectricTestRunner.class)
public class GroupListTest {

	@Test
	public void groupListShowsGroupsAndOpensChat() throws Exception {
		StubServer server = AndroidHost.server();
		String me = server.addUser("anna", "secret1", "Anna");
		String bert = server.addUser("bert", "secret1", "Bert");
		String carl = server.addUser("carl", "secret1", "Carl");
		server.befriend(me, bert);
		server.befriend(me, carl);
		String team = server.addGroup(me, bert, carl);
		// This second group gets no messages, so its row must show no unread badge.
		server.addGroup(me, carl);
		RawPeer bertPeer = new RawPeer(server.socketPort(), bert);
		bertPeer.login();

		MainActivity main = Device.startSignedIn("anna", "secret1", 2);
		AndroidHost.until(() -> IMDatabaseManager.getInstance().getGroupListDatabase().size() == 2, 10000);
		bertPeer.sendGroupText(team, "Hello all");
		// Waiting for the server's sendBack confirms the message left the peer before the unread
		// count is polled.
		bertPeer.await("sendBack", 5000);
		// One message from Bert gives an unread count of 1 across the groups.
		AndroidHost.until(() -> IMDatabaseManager.getInstance().getAllGroupNoReadMsgCount() == 1, 10000);

		ListView mainList = main.findViewById(R.id.listview);
		mainList.performItemClick(mainList.getChildAt(1), 1, 1);// the group row under the grid header
		GroupListActivity groups = AndroidHost.next(GroupListActivity.class, 5000);
		ListView list = groups.findViewById(R.id.group_list_listview);
		AndroidHost.run(500);
		// Two rows, one per group. A group's name is its members' display names joined with
		// commas.
		assertEquals(2, list.getChildCount());
		View first = list.getChildAt(0);
		assertEquals("Anna, Bert, Carl", Device.text(first.findViewById(R.id.group_name)));
		assertEquals("Hello all", Device.text(first.findViewById(R.id.group_message)));
		assertEquals("1", Device.text(first.findViewById(R.id.group_no_read_count)));
		View second = list.getChildAt(1);
		assertEquals("Anna, Carl", Device.text(second.findViewById(R.id.group_name)));
		// The second group received nothing, so its count view is hidden rather than showing 0.
		assertEquals(View.GONE, second.findViewById(R.id.group_no_read_count).getVisibility());

		list.performItemClick(first, 0, 0);
		ChatActivity chat = AndroidHost.next(ChatActivity.class, 5000);
		assertEquals("Anna, Bert, Carl", Device.text(chat.findViewById(R.id.title_text_tv)));
		ListView messages = chat.findViewById(R.id.chat_listview);
		// The chat's first row is the stored message from Bert.
		assertEquals("Hello all", Device.text(messages.getChildAt(0).findViewById(R.id.tv_chatcontent)));

		// the group's unread count is recounted (a chat opens, a message comes) while another thread reads the list
		Thread counting = Device.repeat(() -> IMDatabaseManager.getInstance().updateFriendTableNoReadCount(team, true));
		Thread listing = Device.repeat(() -> IMDatabaseManager.getInstance().getGroupListDatabase());
		counting.join(20000);
		listing.join(20000);
		assertFalse("the two threads wait for each other", counting.isAlive() || listing.isAlive());
	}
}
