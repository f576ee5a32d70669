/*
 * Signs in with three friends, picks two of them in the group picker opened from the popup, and
 * checks the new group in two places. These are the local database and the notices the picked
 * members receive. Bert and Carl are connected as raw peers before sign-in so that they can
 * receive the notice. Bob is not picked and has no peer. The picker list mixes letter header rows
 * with friend rows, so row positions count the headers too.
 */
package com.torvano.im.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.torvano.im.Device;
import com.torvano.im.R;
import com.torvano.im.activity.AddFriendAndCreateGroupActivity;
import com.torvano.im.activity.MainActivity;
import com.torvano.im.data.GroupItemDatabaseBean;
import com.torvano.im.database.GroupMemberDatabaseBean;
import com.torvano.im.database.IMDatabaseManager;
import com.torvano.im.widget.HorizontalListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import imstub.AndroidHost;
import imstub.RawPeer;
import imstub.StubServer;

/** Job: create a group from friends, from the main screen's popup. */
@RunWith(RobolectricTestRunner.class)
public class CreateGroupTest {

	@Test
	public void createGroupFromFriends() throws Exception {
		StubServer server = AndroidHost.server();
		String me = server.addUser("anna", "secret1", "Anna");
		String bert = server.addUser("bert", "secret1", "Bert");
		String bob = server.addUser("bob", "secret1", "Bob");
		String carl = server.addUser("carl", "secret1", "Carl");
		server.befriend(me, bert);
		server.befriend(me, bob);
		server.befriend(me, carl);
		RawPeer bertPeer = new RawPeer(server.socketPort(), bert);
		RawPeer carlPeer = new RawPeer(server.socketPort(), carl);
		bertPeer.login();
		carlPeer.login();

		MainActivity main = Device.startSignedIn("anna", "secret1", 3);
		Device.popup(main, R.id.popupwindow_friend_group);
		AddFriendAndCreateGroupActivity pick = AndroidHost.next(AddFriendAndCreateGroupActivity.class, 5000);
		ListView list = pick.findViewById(R.id.chat_group_select_v_listview);
		// The five items are three friends plus the section headers B and C.
		AndroidHost.until(() -> list.getAdapter().getCount() == 5, 5000);

		// A short run lets the list lay out its children, because the rows below are read by child
		// index.
		AndroidHost.run(200);

		// sections: B (Bert, Bob), C (Carl)
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView tag = list.getChildAt(i).findViewById(R.id.list_item_view_tag_tv);
			TextView name = list.getChildAt(i).findViewById(R.id.add_group_v_list_item_user_name);
			// A row with a tag view is a header and adds its letter; any other row adds the
			// friend's name.
			rows.add(tag != null ? tag.getText().toString() : name.getText().toString());
		}
		assertEquals(List.of("B", "Bert", "Bob", "C", "Carl"), rows);

		// tick Bert and Carl: their heads join the strip and OK counts them
		((CheckBox) list.getChildAt(1).findViewById(R.id.add_group_v_list_item_checkbox)).performClick();
		((CheckBox) list.getChildAt(4).findViewById(R.id.add_group_v_list_item_checkbox)).performClick();
		// Child positions 1 and 4, ticked above, are Bert and Carl, since the headers sit at 0 and
		// 3. The run lets the head strip and the button text update.
		AndroidHost.run(200);
		HorizontalListView heads = pick.findViewById(R.id.chat_group_select_top_listview);
		assertEquals(2, heads.getChildCount());
		TextView ok = pick.findViewById(R.id.chat_group_select_top_sure);
		// The OK label is the sure string followed by the tick count in brackets, so two ticks
		// give sure(2).
		assertEquals(pick.getString(R.string.sure) + "(2)", ok.getText().toString());

		ok.performClick();
		// The group exists locally once the group list holds one entry.
		AndroidHost.until(() -> IMDatabaseManager.getInstance().getGroupListDatabase().size() == 1, 10000);
		GroupItemDatabaseBean group = IMDatabaseManager.getInstance().getGroupListDatabase().get(0);
		// The members arrive after the group. Three members means the creator Anna joined along
		// with the two picked friends.
		AndroidHost.until(() -> IMDatabaseManager.getInstance().getGroupMembersListDatabase(group.getmGroupId()).size() == 3, 5000);
		List<String> members = new ArrayList<>();
		for (GroupMemberDatabaseBean m : IMDatabaseManager.getInstance().getGroupMembersListDatabase(group.getmGroupId())) {
			members.add(m.getPetName());
		}
		assertTrue(members.containsAll(List.of("Anna", "Bert", "Carl")));

		// the other members are told
		for (RawPeer peer : new RawPeer[] { bertPeer, carlPeer }) {
			RawPeer.Received notice = Device.receive(peer, "addGroup", 5000);
			// The notice is addressed to the group id rather than to the peer.
			assertEquals(group.getmGroupId(), notice.to);
			// The body names the creator and then the group name, after the fixed text.
			assertEquals("Anna created the group " + group.getmGroupName(), notice.body);
		}
	}
}
