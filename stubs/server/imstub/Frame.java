// Stand-in for the IM server (HTTP API, message socket, upload), written for tests and the start:
// one frame of the message socket. Wire: 4-byte big-endian length, then a 100-byte zero-padded
// UTF-8 head "type|method|dataType|from|to|time|uuid|" and the body; a heartbeat is 21 bytes.
package imstub;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

final class Frame {
	static final int HEAD = 100, HEART = 21, MAX = 32 << 20;
	private static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis() * 1000);

	final String type, method, from, to, time, uuid;
	final int dataType;
	final byte[] body;

	Frame(String type, String method, int dataType, String from, String to, String time, String uuid, byte[] body) {
		this.type = type;
		this.method = method;
		this.dataType = dataType;
		this.from = from;
		this.to = to;
		this.time = time;
		this.uuid = uuid;
		this.body = body == null ? new byte[0] : body;
	}

	/** A text frame made now (server time); a null uuid takes a fresh one. */
	static Frame text(String type, String method, Object from, Object to, String uuid, String text) {
		return new Frame(type, method, 1, String.valueOf(from), String.valueOf(to), now(),
				uuid == null ? freshUuid() : uuid, text.getBytes(StandardCharsets.UTF_8));
	}

	/** The same message under another method (relay: receMsg, sendBack), optionally without body. */
	Frame as(String newMethod, boolean keepBody) {
		return new Frame(type, newMethod, dataType, from, to, time, uuid, keepBody ? body : null);
	}

	String text() {
		return new String(body, StandardCharsets.UTF_8);
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static String freshUuid() {
		return String.valueOf(SEQ.incrementAndGet());
	}

	/** The head ends with "|" so that the client's split keeps the zero padding out of the uuid. */
	byte[] encode() {
		String head = type + "|" + method + "|" + dataType + "|" + from + "|" + to + "|" + time + "|" + uuid + "|";
		byte[] h = head.getBytes(StandardCharsets.UTF_8);
		ByteBuffer b = ByteBuffer.allocate(4 + HEAD + body.length);
		b.putInt(HEAD + body.length).put(h, 0, Math.min(h.length, HEAD)).position(4 + HEAD);
		return b.put(body).array();
	}

	static byte[] heartbeat(String uid) {
		byte[] h = ("heart|msg|" + uid).getBytes(StandardCharsets.UTF_8);
		return ByteBuffer.allocate(4 + HEART).putInt(HEART).put(h, 0, Math.min(h.length, HEART)).array();
	}

	/** The next frame, null at end of stream; a heartbeat comes back as type "heart" with its uid in from. */
	static Frame read(DataInputStream in) throws IOException {
		while (true) {
			int len;
			try {
				len = in.readInt();
			} catch (java.io.EOFException e) {
				return null;
			}
			if (len < 0 || len > MAX) {
				throw new IOException("bad frame length " + len);
			}
			byte[] payload = new byte[len];
			in.readFully(payload);
			if (len == HEART) {
				String[] f = fields(payload, HEART);
				return new Frame("heart", "msg", 1, f.length > 2 ? f[2] : "", "", "", "", null);
			}
			if (len < HEAD) {
				continue;
			}
			String[] f = fields(payload, HEAD);
			if (f.length < 7) {
				continue;
			}
			int dataType;
			try {
				dataType = Integer.parseInt(f[2]);
			} catch (NumberFormatException e) {
				dataType = 1;
			}
			byte[] body = new byte[len - HEAD];
			System.arraycopy(payload, HEAD, body, 0, body.length);
			return new Frame(f[0], f[1], dataType, f[3], f[4], f[5], f[6], body);
		}
	}

	private static String[] fields(byte[] payload, int headLength) {
		String s = new String(payload, 0, headLength, StandardCharsets.UTF_8);
		int nul = s.indexOf('\0');
		String[] f = (nul < 0 ? s : s.substring(0, nul)).split("\\|", -1);
		for (int i = 0; i < f.length; i++) {
			f[i] = f[i].trim();
		}
		return f;
	}
}
