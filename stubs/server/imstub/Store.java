// Stand-in for the IM server (HTTP API, message socket, upload), written for tests and the start:
// the server's data, kept in memory (users, friends, groups, contact books, outboxes), and the
// shared helpers (hand-written JSON, AES phone cipher, digests). Callers lock on the Store.
package imstub;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class Store {
	/** The app's QEncodeUtil key (AES/ECB/PKCS5Padding, Base64 text). */
	static final String PHONE_KEY = "TorvanoImPhoneKy";

	static final class User {
		int id;
		String userName, password, petName, sex = "男", signature = "", pictureUrl = "", phone = "";
		/** friend id -> {friendType (1 normal, 2 grid), location (grid slot 0..8)} */
		final Map<Integer, int[]> friends = new LinkedHashMap<>();
		final Set<String> book = new LinkedHashSet<>();
		final List<Pending> outbox = new ArrayList<>();
	}

	static final class Group {
		int id;
		String name, isName = "2";
		final List<Integer> members = new ArrayList<>();
	}

	/** A frame kept until its receiver acknowledges it under key. */
	static final class Pending {
		final String key;
		final Frame frame;

		Pending(String key, Frame frame) {
			this.key = key;
			this.frame = frame;
		}
	}

	final Map<Integer, User> users = new TreeMap<>();
	final Map<Integer, Group> groups = new TreeMap<>();
	private int nextUser = 10001, nextGroup = 50001;

	User addUser(String userName, String password, String petName) {
		User u = new User();
		u.id = nextUser++;
		u.userName = userName;
		u.password = digest("SHA-256", password);
		u.petName = petName;
		users.put(u.id, u);
		return u;
	}

	User user(String id) {
		try {
			return id == null ? null : users.get(Integer.valueOf(id.trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	User byName(String userName) {
		for (User u : users.values()) {
			if (u.userName.equals(userName)) {
				return u;
			}
		}
		return null;
	}

	User byPhone(String phone) {
		String n = norm(phone);
		for (User u : users.values()) {
			if (!n.isEmpty() && n.equals(norm(u.phone))) {
				return u;
			}
		}
		return null;
	}

	boolean friends(User a, User b) {
		return a.friends.containsKey(b.id);
	}

	void befriend(User a, User b) {
		a.friends.putIfAbsent(b.id, new int[] { 1, 0 });
		b.friends.putIfAbsent(a.id, new int[] { 1, 0 });
	}

	void unfriend(User a, User b) {
		a.friends.remove(b.id);
		b.friends.remove(a.id);
	}

	Group addGroup(List<User> members) {
		Group g = new Group();
		g.id = nextGroup++;
		StringBuilder name = new StringBuilder();
		for (User u : members) {
			g.members.add(u.id);
			name.append(name.length() > 0 ? ", " : "").append(u.petName);
		}
		g.name = name.toString();
		groups.put(g.id, g);
		return g;
	}

	Group group(String id) {
		try {
			return id == null ? null : groups.get(Integer.valueOf(id.trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Digits only, without a leading 86 country code. */
	static String norm(String phone) {
		String d = phone == null ? "" : phone.replaceAll("[^0-9]", "");
		return d.length() > 11 && d.startsWith("86") ? d.substring(2) : d;
	}

	static String firstEn(String petName) {
		char c = petName == null || petName.isEmpty() ? '#' : Character.toUpperCase(petName.charAt(0));
		return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#";
	}

	static String digest(String algorithm, String s) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8))) {
				b.append(String.format("%02x", x & 0xff));
			}
			return b.toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	static String aes(boolean encrypt, String s) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
				new SecretKeySpec(PHONE_KEY.getBytes(StandardCharsets.US_ASCII), "AES"));
		if (encrypt) {
			return Base64.getEncoder().encodeToString(c.doFinal(s.getBytes(StandardCharsets.UTF_8)));
		}
		byte[] raw = Base64.getMimeDecoder().decode(s.trim().replace(' ', '+'));
		return new String(c.doFinal(raw), StandardCharsets.UTF_8);
	}

	/** Raw JSON, put into obj() unquoted. */
	static final class Raw {
		final String json;

		Raw(String json) {
			this.json = json;
		}
	}

	/** {"k":v,...}: numbers and Raw as they are, anything else as a sanitized string. */
	static String obj(Object... kv) {
		StringBuilder b = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2) {
			b.append(i > 0 ? "," : "").append('"').append(kv[i]).append("\":");
			Object v = kv[i + 1];
			b.append(v instanceof Number ? v.toString() : v instanceof Raw ? ((Raw) v).json : quote(v));
		}
		return b.append('}').toString();
	}

	static Raw array(List<String> items) {
		return new Raw("[" + String.join(",", items) + "]");
	}

	/** A JSON string: quotes and backslashes escaped, control characters as unicode escapes. */
	static String quote(Object v) {
		String s = v == null ? "" : v.toString();
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				b.append('\\').append(c);
			} else if (c < 0x20) {
				b.append(String.format("\\u%04x", (int) c));
			} else {
				b.append(c);
			}
		}
		return b.append('"').toString();
	}
}
