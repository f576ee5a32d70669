/*
 * Logs in to the stub's message socket as a second device and exchanges frames with it for tests.
 * The constructor opens one TCP connection to 127.0.0.1. `login` sends a login frame and waits for
 * the answer. The send methods build a Frame and write its encoded bytes. `next` and `await` read
 * Frames back under a socket timeout. Both directions go through Frame's `encode` and `read`, so
 * the peer uses the same wire format as the stub server. The input and output streams share one
 * socket, and nothing here synchronizes them.
 */
package imstub;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * A second device for tests: a bare connection to the stub's message socket that logs in as a user,
 * sends frames the way the app does and reads what the server sends back.
 */
public final class RawPeer implements Closeable {
	/** One received frame: its head fields and its body as text. */
	public static final class Received {
		public final String type, method, from, to, time, uuid, body;
		public final int dataType;
		/** The body as sent (a photo's or a voice message's bytes). */
		public final byte[] data;

		Received(Frame f) {
			type = f.type;
			method = f.method;
			dataType = f.dataType;
			from = f.from;
			to = f.to;
			time = f.time;
			uuid = f.uuid;
			// `body` decodes the bytes as UTF-8, so for a photo or voice frame (dataType 2 or 3)
			// read `data` instead.
			body = f.text();
			data = f.body;
		}
	}

	private final Socket socket;
	private final DataInputStream in;
	private final OutputStream out;
	private final String uid;

	public RawPeer(int socketPort, String uid) throws IOException {
		this.uid = uid;
		socket = new Socket("127.0.0.1", socketPort);
		// Frames are small, so turning off Nagle's delay sends each one at once rather than
		// holding it back to merge with later writes.
		socket.setTcpNoDelay(true);
		in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		out = socket.getOutputStream();
	}

	/** Sends the login frame and waits for the server's login answer. */
	public Received login() throws IOException {
		// The login frame has an empty `to` and an empty body; only `from` (this uid) names the
		// user.
		send("normal", "login", "", "");
		// `await` discards every frame that arrives before the login answer.
		return await("login", 5000);
	}

	public String sendText(String toUserId, String text) throws IOException {
		return send("normal", "sendMsg", toUserId, text);
	}

	public String sendGroupText(String groupId, String text) throws IOException {
		return send("group", "sendMsg", groupId, text);
	}

	/** Sends a text frame (dataType 1) from this peer's user, uuid = uid + nanoTime; returns the uuid. */
	public String send(String type, String method, String to, String body) throws IOException {
		// Example: uid "7" and a nanoTime of 123456 give the uuid "7123456", so uuids from two
		// peers differ by their uid prefix.
		return send(type, method, to, uid + System.nanoTime(), body);
	}

	public String send(String type, String method, String to, String uuid, String body) throws IOException {
		// dataType is always 1 here, and the time comes from this JVM's clock.
		Frame f = new Frame(type, method, 1, uid, to, Frame.now(), uuid, body.getBytes(StandardCharsets.UTF_8));
		// `encode` returns the length prefix, the padded head and the body in one array, so each
		// frame is handed over in a single write.
		out.write(f.encode());
		out.flush();
		return uuid;
	}

	/** Sends a photo (dataType 2) or a voice message (dataType 3) to a friend, as the app does; returns the uuid. */
	public String sendData(String toUserId, int dataType, byte[] body) throws IOException {
		String uuid = uid + System.nanoTime();
		out.write(new Frame("normal", "sendMsg", dataType, uid, toUserId, Frame.now(), uuid, body).encode());
		out.flush();
		return uuid;
	}

	/** Acknowledges a received frame the way the app does (receBack, addBack or oprBack). */
	public void ack(Received r) throws IOException {
		// A "friend" frame gets addBack. A "group" notice such as addMember gets oprBack. A group
		// chat message (receMsg) and any "normal" frame get receBack.
		String method = r.type.equals("friend") ? "addBack" : r.type.equals("group") && !r.method.equals("receMsg") ? "oprBack" : "receBack";
		// The ack carries the received uuid, with empty `to` and body, so the server can match it
		// to what it sent.
		send(r.type, method, "", r.uuid, "");
	}

	/** The next frame within timeoutMs (a heartbeat comes back with type "heart"), or null. */
	public Received next(long timeoutMs) throws IOException {
		// A socket timeout of 0 would mean waiting forever, so the value is kept at 1 ms or more.
		socket.setSoTimeout((int) Math.max(1, timeoutMs));
		try {
			Frame f = Frame.read(in);
			// `Frame.read` returns null at end of stream, so a closed connection also yields null.
			return f == null ? null : new Received(f);
		} catch (SocketTimeoutException e) {
			return null;
		}
	}

	/** Skips frames until one with this method arrives within timeoutMs, or null. */
	public Received await(String method, long timeoutMs) throws IOException {
		long end = System.currentTimeMillis() + timeoutMs;
		// `left` is recomputed after each skipped frame. Example: with 5000 ms and a skipped frame
		// at 1200 ms, the next read waits 3800 ms.
		for (long left = timeoutMs; left > 0; left = end - System.currentTimeMillis()) {
			Received r = next(left);
			// A null (timeout or end of stream) ends the wait at once instead of retrying.
			if (r == null || r.method.equals(method)) {
				return r;
			}
		}
		// Reached only when the deadline passes just after a skipped frame.
		return null;
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
