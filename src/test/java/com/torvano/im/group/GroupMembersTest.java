/*
 * Opens the settings of a three-member group and works through its member grid: the cells shown,
 * adding a fourth friend, and removing a member. The step methods share the fields set in the test
 * method and must run in this order, because each starts from the grid the previous one left. The
 * settings controller is paused and resumed by hand around each child screen. Three raw peers
 * stand for the other members, so the notices the app sends can be read.
 */
package com.torvano.im.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvano.im.Device;
import com.torvano.im.R;
import com.torvano.im.activity.AddFriendAndCreateGroupActivity;
import com.torvano.im.activity.ChatActivity;
import com.torvano.im.activity.ChatSettingsGroupActivity;
import com.torvano.im.activity.MainActivity;
import com.torvano.im.database.IMDatabaseManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import imstub.AndroidHost;
import imstub.RawPeer;
import imstub.StubServer;

/** Jobs of the group settings' member grid: the members shown, add members, remove a member. */
@RunWith(RobolectricTestRunner.class)
public class GroupMembersTest {
	/**
	 * Set once by the test method and read by the steps. grid is the live settings grid, so
	 * names() reflects each change.
	 */
	private RawPeer bertPeer, carlPeer, doraPeer;
	private String team;
	private ActivityController<ChatSettingsGroupActivity> settings;
	private GridView grid;

	@Test
	public void membersGridAddAndRemove() throws Exception {
		StubServer server = AndroidHost.server();
		String me = server.addUser("anna", "secret1", "Anna");
		String bert = server.addUser("bert", "secret1", "Bert");
		String carl = server.addUser("carl", "secret1", "Carl");
		String dora = server.addUser("dora", "secret1", "Dora");
		server.befriend(me, bert);
		server.befriend(me, carl);
		server.befriend(me, dora);
		team = server.addGroup(me, bert, carl);
		bertPeer = new RawPeer(server.socketPort(), bert);
		carlPeer = new RawPeer(server.socketPort(), carl);
		doraPeer = new RawPeer(server.socketPort(), dora);
		bertPeer.login();
		carlPeer.login();
		doraPeer.login();

		MainActivity main = Device.startSignedIn("anna", "secret1", 3);
		AndroidHost.until(() -> IMDatabaseManager.getInstance().getGroupMembersListDatabase(team).size() == 3, 10000);
		ChatActivity.start(main, team);
		// Device.open hands back a controller for the activity just started, so the test drives
		// lifecycle steps itself. The chat is paused before settings open, as the platform would
		// do.
		ActivityController<ChatActivity> chat = Device.open(ChatActivity.class, 5000);
		chat.get().findViewById(R.id.option_iv).performClick();
		chat.pause();
		settings = Device.open(ChatSettingsGroupActivity.class, 5000);
		grid = settings.get().findViewById(R.id.chat_group_setting_gridview);

		membersGrid();
		addMembers();
		removeMember();
	}

	/** The grid shows every member's name, then the add and the remove cell. */
	private void membersGrid() {
		AndroidHost.run(300);
		assertEquals(List.of("Anna", "Bert", "Carl", settings.get().getString(R.string.add),
				settings.get().getString(R.string.remove)), names());
	}

	/** Add: the friends already in the group come checked; a new one is ticked and told; the grid shows it. */
	private void addMembers() throws Exception {
		// Index 3 is the first cell after the three member cells Anna, Bert and Carl.
		grid.getChildAt(3).performClick();// the add cell
		settings.pause();
		ActivityController<AddFriendAndCreateGroupActivity> pick = Device.open(AddFriendAndCreateGroupActivity.class, 5000);
		ListView list = pick.get().findViewById(R.id.chat_group_select_v_listview);
		// Six rows, with a letter header before each of the three friends, so the friends sit at
		// positions 1, 3 and 5.
		AndroidHost.until(() -> list.getAdapter().getCount() == 6, 5000);// B Bert C Carl D Dora
		AndroidHost.run(200);
		// Bert and Carl are already members and start ticked; Dora is not.
		assertTrue(box(list, 1).isChecked());
		assertTrue(box(list, 3).isChecked());
		assertFalse(box(list, 5).isChecked());
		box(list, 5).performClick();
		TextView ok = pick.get().findViewById(R.id.chat_group_select_top_sure);
		// The sure label counts the ticked friends: Bert, Carl and now Dora make 3.
		assertEquals(pick.get().getString(R.string.sure) + "(3)", ok.getText().toString());
		ok.performClick();
		assertTrue(pick.get().isFinishing());
		// The picker is torn down and settings resumed by hand, since the controllers do not
		// advance lifecycles on their own.
		pick.pause().stop().destroy();
		settings.resume();

		// Dora as the new member and Bert as an existing one both get an addMember notice naming
		// the inviter and invitee, with the group as recipient.
		RawPeer.Received told = Device.receive(doraPeer, "addMember", 5000);
		assertEquals(team, told.to);
		assertEquals("Anna invited Dora to the group", told.body);
		assertEquals("Anna invited Dora to the group", Device.receive(bertPeer, "addMember", 5000).body);
		AndroidHost.until(() -> names().contains("Dora"), 5000);
	}

	/** Remove: the remove cell shows a badge on each member; Bert's badge takes him out, he and the others are told. */
	private void removeMember() throws Exception {
		AndroidHost.run(1000);// the user looks at the grid before tapping
		// After the add the grid reads Anna, Bert, Carl, Dora, add, remove, so the remove cell is
		// the last child.
		grid.getChildAt(grid.getChildCount() - 1).performClick();// the remove cell
		AndroidHost.run(200);
		// Bert's cell is found by his name rather than by a fixed index.
		View bertCell = grid.getChildAt(names().indexOf("Bert"));
		assertEquals(View.VISIBLE, bertCell.findViewById(R.id.gridView_item_del).getVisibility());
		bertCell.findViewById(R.id.gridView_item_del).performClick();
		AndroidHost.run(200);
		assertFalse(names().contains("Bert"));

		// Bert gets removeGroup with the group as recipient, and its body only has to start with
		// the removal text; Carl gets exitGroup naming Bert.
		RawPeer.Received removed = Device.receive(bertPeer, "removeGroup", 5000);
		assertEquals(team, removed.to);
		assertTrue(removed.body.startsWith("You were removed from the group"));
		assertEquals("Bert was removed from the group", Device.receive(carlPeer, "exitGroup", 5000).body);
	}

	/**
	 * Reads the name text of every grid child in order, including the add and remove cells.
	 */
	private List<String> names() {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			names.add(Device.text(grid.getChildAt(i).findViewById(R.id.gridView_item_name)));
		}
		return names;
	}

	/**
	 * Returns the checkbox of the laid-out picker row at that child index.
	 */
	private static CheckBox box(ListView list, int position) {
		return list.getChildAt(position).findViewById(R.id.add_group_v_list_item_checkbox);
	}
}
