/*
 * Moves a friend between the friend list and the grid on the main screen, and checks that each
 * move still holds after a fresh read from the server. Carol is put in cell 0 on the server, so
 * the first free cell for Bob is 1. The helpers find a grid cell by its shown name and read the
 * friend id at a cell position through the adapter. They fake a long press by dispatching raw
 * touch events to the grid.
 */
package com.torvano.im.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.torvano.im.Device;
import com.torvano.im.R;
import com.torvano.im.activity.MainActivity;
import com.torvano.im.database.FriendDatabaseBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import imstub.AndroidHost;
import imstub.StubServer;

/**
 * Job: a friend goes from the list into the first free grid cell (add_grid) and back (the cell's
 * delete badge after a long press); each move holds when the lists are read from the server again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp") // tall enough that every row is laid out
public class GridTest {

	@Test
	public void toTheGridAndBack() {
		StubServer server = AndroidHost.server();
		String me = server.addUser("mina", "pw-mina", "Mina");
		String bob = server.addUser("bob", "pw-bob", "Bob");
		String carol = server.addUser("carol", "pw-carol", "Carol");
		server.befriend(me, bob);
		server.befriend(me, carol);
		server.putInGrid(me, carol, 0);

		MainActivity main = Device.startSignedIn("mina", "pw-mina");
		ListView list = main.findViewById(R.id.listview);
		// The list and Carol's grid cell must both be filled before anything is tapped.
		AndroidHost.until(() -> Device.row(list, "Bob") != null && cell(main, "Carol") != null, 10000);

		// the row's toggle opens its action area; add_grid puts Bob into the first free cell (1)
		View bobRow = Device.row(list, "Bob");
		bobRow.findViewById(R.id.expandable_toggle_button).performClick();
		assertEquals(View.VISIBLE, bobRow.findViewById(R.id.expandable).getVisibility());
		bobRow.findViewById(R.id.add_grid).performClick();
		// A move counts only when Bob has left the list and also appears in the grid, so checking
		// both catches a copy instead of a move.
		AndroidHost.until(() -> cell(main, "Bob") != null && Device.row(list, "Bob") == null, 10000);
		assertEquals(bob, cellFriend(main, 1));

		// After returning to the main screen the same two checks run again, so the move must hold
		// beyond the first redraw.
		Device.backTo(main);
		assertEquals(bob, cellFriend(main, 1));
		assertNull(Device.row(list, "Bob"));

		// a long press shows the cell's delete badge; the badge sends Bob back to the list
		longPress(cell(main, "Bob"));
		AndroidHost.until(() -> cell(main, "Bob").findViewById(R.id.item_delete).getVisibility() == View.VISIBLE, 5000);
		cell(main, "Bob").findViewById(R.id.item_delete).performClick();
		AndroidHost.until(() -> cell(main, "Bob") == null && Device.row(list, "Bob") != null, 10000);

		Device.backTo(main);
		assertNull(cell(main, "Bob"));
		// The freed cell stays in the adapter with an empty id rather than being dropped, and
		// Carol keeps cell 0.
		assertEquals("", cellFriend(main, 1));
		assertEquals(carol, cellFriend(main, 0));
	}

	private static GridView grid(MainActivity main) {
		return main.findViewById(R.id.dragGridView);
	}

	/** The cell of the grid showing this name, or null. */
	private static View cell(MainActivity main, String name) {
		return Device.row(grid(main), R.id.item_name_tv, name);
	}

	private static String cellFriend(MainActivity main, int cell) {
		// Cell numbers are adapter positions, so an empty cell still has an item here.
		return ((FriendDatabaseBean) grid(main).getAdapter().getItem(cell)).getId();
	}

	/** A finger held on the view past the long-press timeout. */
	private static void longPress(View cell) {
		// The coordinates are in the grid's space because getLeft and getTop are relative to the
		// parent. For a cell at left 0 that is 120 wide, the press lands at x 60.
		GridView grid = (GridView) cell.getParent();
		float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Holding for 1000 ms passes the long-press timeout before the up event. The up event
		// reuses the down time, so the two events form one gesture.
		AndroidHost.run(1000);
		grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
	}
}
