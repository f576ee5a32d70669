// Stand-in for the IM server (HTTP API, message socket, upload), written for tests and the start:
// the message socket. One thread reads each connection, a second one writes it; login binds the
// connection to a user; chat frames are relayed; notices wait in the receiver's outbox until acked.
package imstub;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import imstub.Store.Group;
import imstub.Store.Pending;
import imstub.Store.User;

final class MessageSocket {
	private static final byte[] END = new byte[0];

	private final Store store;
	private final ServerSocket server;
	private final Map<Integer, Conn> online = new HashMap<>();
	private final Set<Conn> all = ConcurrentHashMap.newKeySet();

	MessageSocket(Store store, int port) throws IOException {
		this.store = store;
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		daemon(this::accept, "stub-socket-accept");
	}

	int port() {
		return server.getLocalPort();
	}

	void close() {
		try {
			server.close();
		} catch (IOException ignored) {
		}
		for (Conn c : all) {
			c.kill();
		}
	}

	private static void daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				s.setTcpNoDelay(true);
				s.setKeepAlive(true);
				Conn c = new Conn(s);
				all.add(c);
				daemon(c::readLoop, "stub-socket-read");
				daemon(c::writeLoop, "stub-socket-write");
			} catch (IOException e) {
				if (server.isClosed()) {
					return;
				}
			}
		}
	}

	private final class Conn {
		final Socket socket;
		final LinkedBlockingQueue<byte[]> out = new LinkedBlockingQueue<>();
		int uid;

		Conn(Socket socket) {
			this.socket = socket;
		}

		void send(byte[] frame) {
			out.add(frame);
		}

		void readLoop() {
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
				Frame f;
				while ((f = Frame.read(in)) != null) {
					synchronized (store) {
						handle(this, f);
					}
				}
			} catch (IOException ignored) {
			} finally {
				synchronized (store) {
					online.remove(uid, this);
				}
				send(END);
			}
		}

		/** Each frame in one write and flush; END closes the connection after what is queued before it. */
		void writeLoop() {
			try {
				OutputStream os = socket.getOutputStream();
				for (byte[] b = out.take(); b != END; b = out.take()) {
					os.write(b);
					os.flush();
				}
			} catch (IOException | InterruptedException ignored) {
			}
			kill();
		}

		void kill() {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
			all.remove(this);
		}
	}

	/** Whether a connection is logged in as this user now. */
	boolean online(int id) {
		synchronized (store) {
			return online.containsKey(id);
		}
	}

	/** Closes this user's connection from the server side, as when the device drops off the network. */
	void drop(int id) {
		Conn c;
		synchronized (store) {
			c = online.remove(id);
		}
		if (c != null) {
			c.kill();
		}
	}

	/** A frame its receiver acknowledges: kept in the outbox under key (null: its uuid), sent now when online. */
	void post(User to, String key, Frame f) {
		to.outbox.add(new Pending(key == null ? f.uuid : key, f));
		send(to, f);
	}

	private void send(User to, Frame f) {
		Conn c = online.get(to.id);
		if (c != null) {
			c.send(f.encode());
		}
	}

	private void flush(User u) {
		for (Pending p : u.outbox) {
			send(u, p.frame);
		}
	}

	private static void ack(User u, String key) {
		u.outbox.removeIf(p -> p.key.equals(key));
	}

	/** A friend request from one user to another (socket addFriend and HTTP addFriend); one per pair. */
	void request(User from, User to, String text, String uuid) {
		ack(to, "req:" + from.id);
		post(to, "req:" + from.id, Frame.text("friend", "addFriend", from.id, to.id, uuid, text));
	}

	/** Notice to the other members of a group created over HTTP. */
	void groupCreated(Group g, User creator) {
		for (User m : members(g)) {
			if (m != creator) {
				post(m, null, notice("addGroup", creator, g, creator.petName + " created the group " + g.name));
			}
		}
	}

	private void bind(Conn c, User u, boolean login) {
		Conn old = online.get(u.id);
		if (old != null && old != c) {
			if (!login) {
				return;
			}
			old.send(Frame.text("sys", "offlineUser", 0, u.id, null, "Your account signed in on another device").encode());
			old.send(END);
		}
		if (c.uid != 0) {
			online.remove(c.uid, c);
		}
		c.uid = u.id;
		online.put(u.id, c);
	}

	private void handle(Conn c, Frame f) {
		if (f.type.equals("heart")) {
			c.send(Frame.heartbeat(f.from.isEmpty() ? String.valueOf(c.uid) : f.from));
			return;
		}
		User me = store.user(f.from);
		if (me == null) {
			return;
		}
		if (c.uid != me.id) {
			bind(c, me, f.method.equals("login"));
		}
		switch (f.type + "|" + f.method) {
		case "normal|login":
			c.send(new Frame("normal", "login", 1, f.from, f.from, Frame.now(), f.uuid, null).encode());
			flush(me);
			break;
		case "normal|offlineMsg":
			flush(me);
			break;
		case "normal|receBack":
		case "group|receBack":
		case "friend|addBack":
		case "group|oprBack":
		case "contact|matchSure":
			ack(me, f.uuid);
			break;
		case "normal|sendMsg": {
			User to = store.user(f.to);
			if (to != null) {
				post(to, f.uuid, f.as("receMsg", true));
				c.send(f.as("sendBack", false).encode());
			}
			break;
		}
		case "group|sendMsg": {
			Group g = store.group(f.to);
			if (g != null && g.members.contains(me.id)) {
				for (User m : members(g)) {
					if (m != me) {
						post(m, f.uuid, f.as("receMsg", true));
					}
				}
				c.send(f.as("sendBack", false).encode());
			}
			break;
		}
		case "friend|addFriend": {
			User to = store.user(f.to);
			if (to == null || to == me) {
				break;
			}
			if (store.friends(me, to)) {
				c.send(Frame.text("friend", "exist", to.id, me.id, null, to.petName + " is already your friend").encode());
			} else {
				request(me, to, f.text(), f.uuid);
			}
			break;
		}
		case "friend|addSure": {
			User requester = store.user(f.to);
			if (requester != null && me.outbox.stream().anyMatch(p -> p.key.equals("req:" + requester.id))) {
				ack(me, "req:" + requester.id);
				ack(requester, "req:" + me.id);
				store.befriend(me, requester);
				post(requester, null, Frame.text("friend", "addSure", me.id, requester.id, null,
						me.petName + " accepted your friend request"));
			}
			break;
		}
		case "friend|addCancel": {
			User requester = store.user(f.to);
			if (requester != null) {
				ack(me, "req:" + requester.id);
			}
			break;
		}
		case "contact|addPhone":
			addPhone(c, me, f);
			break;
		default:
			if (f.type.equals("group")) {
				group(c, me, f);
			}
		}
	}

	private void addPhone(Conn c, User me, Frame f) {
		String phone = f.text().trim();
		User owner = store.byPhone(phone);
		if (Store.norm(phone).isEmpty() || (owner != null && owner != me)) {
			c.send(Frame.text("contact", "addError", 0, me.id, f.uuid, "This number belongs to another account").encode());
			return;
		}
		me.phone = phone;
		c.send(Frame.text("contact", "addSuccess", 0, me.id, f.uuid, phone).encode());
		for (User u : store.users.values()) {
			for (String number : u.book) {
				if (u != me && Store.norm(number).equals(Store.norm(phone))) {
					u.outbox.removeIf(p -> p.frame.method.equals("matchPhone") && p.frame.from.equals(String.valueOf(me.id)));
					String flag = store.friends(u, me) ? "hasAdd" : "noAdd";
					post(u, null, Frame.text("contact", "matchPhone", me.id, u.id, null, "flag:" + flag + "|" + number));
					break;
				}
			}
		}
	}

	private void group(Conn c, User me, Frame f) {
		Group g = store.group(f.to);
		if (g == null || !g.members.contains(me.id)) {
			return;
		}
		c.send(new Frame("group", "oprBack", 1, f.from, f.to, Frame.now(), f.uuid, null).encode());
		switch (f.method) {
		case "addGroup":
			groupCreated(g, me);
			break;
		case "addMember": {
			List<String> names = new ArrayList<>();
			for (String id : f.text().split(",")) {
				User u = store.user(id);
				if (u != null && !g.members.contains(u.id)) {
					g.members.add(u.id);
					names.add(u.petName);
				}
			}
			if (!names.isEmpty()) {
				String text = me.petName + " invited " + String.join(", ", names) + " to the group";
				for (User m : members(g)) {
					post(m, null, notice("addMember", me, g, text));
				}
			}
			break;
		}
		case "removeGroup": {
			User out = store.user(f.text());
			if (out != null && g.members.remove(Integer.valueOf(out.id))) {
				post(out, null, notice("removeGroup", me, g, "You were removed from the group " + g.name));
				for (User m : members(g)) {
					if (m != me) {
						post(m, null, notice("exitGroup", out, g, out.petName + " was removed from the group"));
					}
				}
			}
			break;
		}
		case "exitGroup":
			g.members.remove(Integer.valueOf(me.id));
			for (User m : members(g)) {
				post(m, null, notice("exitGroup", me, g, me.petName + " left the group"));
			}
			break;
		case "modGroupName": {
			String name = f.text().trim();
			if (!name.isEmpty()) {
				g.name = name;
				g.isName = "1";
				for (User m : members(g)) {
					if (m != me) {
						post(m, null, notice("modGroupName", me, g, me.petName + " renamed the group to $r$n" + name));
					}
				}
			}
			break;
		}
		default:
		}
		if (g.members.isEmpty()) {
			store.groups.remove(g.id);
		}
	}

	private static Frame notice(String method, User from, Group g, String text) {
		return Frame.text("group", method, from.id, g.id, null, text);
	}

	private List<User> members(Group g) {
		List<User> list = new ArrayList<>();
		for (int id : g.members) {
			list.add(store.users.get(id));
		}
		return list;
	}
}
