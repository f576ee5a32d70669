// Stand-in for the IM server (HTTP API, message socket, upload), written for tests and the start:
// /do.aspx answers the app's API methods as signed JSON calls, /upload takes the multipart file
// upload, /files/ serves the uploaded files, /update.apk an offered update; the message socket is
// MessageSocket. JDK only, data in memory.
package imstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import imstub.Store.Group;
import imstub.Store.User;

public final class StubServer {
	/** The app's HttpConst.USERPWD, the secret at the end of every signed string. */
	static final String USERPWD = "FORMAL_PASSWORD_PLACEHOLDER";
	private static final String JSON = "application/json; charset=utf-8";

	private final Store store = new Store();
	private final HttpServer http;
	private final MessageSocket socket;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "stub-http");
		t.setDaemon(true);
		return t;
	});
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private final AtomicInteger fileSeq = new AtomicInteger();
	private volatile String updateVersion, updateMust;

	private interface Page {
		void serve(HttpExchange ex) throws IOException;
	}

	private static final class Fail extends Exception {
		Fail(String description) {
			super(description);
		}
	}

	private StubServer(int httpPort, int socketPort) throws IOException {
		socket = new MessageSocket(store, socketPort);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		context("/do.aspx", ex -> reply(ex, 200, JSON, api(ex).getBytes(StandardCharsets.UTF_8)));
		context("/upload", this::upload);
		context("/files/", ex -> {
			String name = ex.getRequestURI().getPath().substring("/files/".length());
			byte[] data = files.get(name);
			reply(ex, data == null ? 404 : 200, mime(name), data == null ? new byte[0] : data);
		});
		context("/update.apk", ex -> {
			byte[] apk = new byte[4096];
			System.arraycopy(new byte[] { 'P', 'K', 3, 4 }, 0, apk, 0, 4);
			reply(ex, 200, "application/vnd.android.package-archive", apk);
		});
		http.setExecutor(pool);
		http.start();
	}

	public static StubServer start(int httpPort, int socketPort) throws IOException {
		return new StubServer(httpPort, socketPort);
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public int socketPort() {
		return socket.port();
	}

	public String host() {
		return base() + "/do.aspx";
	}

	public void offerUpdate(String version, String isMustUpdate) {
		updateMust = isMustUpdate;
		updateVersion = version;
	}

	/** Registers a user as addUser does; returns the new id. For tests' setup. */
	public String addUser(String userName, String password, String petName) {
		synchronized (store) {
			return String.valueOf(store.addUser(userName, password, petName).id);
		}
	}

	/** Makes two users friends both ways, as an accepted request does. For tests' setup. */
	public void befriend(String id, String friendId) {
		synchronized (store) {
			store.befriend(store.user(id), store.user(friendId));
		}
	}

	/** Puts a friend into a cell (0..8) of a user's grid, as updateFriend type 2 does. For tests' setup. */
	public void putInGrid(String id, String friendId, int location) {
		synchronized (store) {
			store.user(id).friends.put(Integer.valueOf(friendId), new int[] { 2, location });
		}
	}

	/** Whether the user has this friend in his list (normal or grid). For tests' checks. */
	public boolean isFriend(String id, String friendId) {
		synchronized (store) {
			return store.friends(store.user(id), store.user(friendId));
		}
	}

	/** Whether the user's message socket is logged in now. For tests. */
	public boolean online(String id) {
		return socket.online(Integer.parseInt(id));
	}

	/** Closes the user's message socket from the server side, as a dropped connection. For tests. */
	public void drop(String id) {
		socket.drop(Integer.parseInt(id));
	}

	/** Makes a group of these users, as addGroup does but without notices; returns its id. For tests' setup. */
	public String addGroup(String... memberIds) {
		synchronized (store) {
			List<User> members = new ArrayList<>();
			for (String id : memberIds) {
				members.add(store.user(id));
			}
			return String.valueOf(store.addGroup(members).id);
		}
	}

	/** Gives a user a picture served by the stub, as an avatar upload and updateUser do; returns its URL. For tests' setup. */
	public String setPicture(String id, String fileName, byte[] image) {
		String name = fileSeq.incrementAndGet() + "_" + fileName;
		files.put(name, image);
		synchronized (store) {
			return store.user(id).pictureUrl = base() + "/files/" + name;
		}
	}

	public void stop() {
		http.stop(0);
		socket.close();
		pool.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? Integer.parseInt(args[1]) : 8081);
		System.out.println("IM stub server: im.host=" + s.host() + " socket port " + s.socketPort());
		Thread.currentThread().join();
	}

	private String base() {
		return "http://127.0.0.1:" + httpPort();
	}

	private void context(String path, Page page) {
		http.createContext(path, ex -> {
			try {
				page.serve(ex);
			} catch (RuntimeException | IOException e) {
				reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} finally {
				ex.close();
			}
		});
	}

	private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private static String mime(String name) {
		String n = name.toLowerCase();
		return n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg" : n.endsWith(".png") ? "image/png"
				: n.endsWith(".amr") ? "audio/amr" : "application/octet-stream";
	}

	private static Map<String, String> form(String raw) {
		Map<String, String> m = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (!pair.isEmpty()) {
					m.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
				}
			}
		}
		return m;
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	/** Lower-case hex MD5 of "k1=v1&k2=v2..." (keys sorted, raw values, sign left out) + USERPWD. */
	static String sign(Map<String, String> query, boolean dropNullText) {
		StringBuilder b = new StringBuilder();
		for (Map.Entry<String, String> e : new TreeMap<>(query).entrySet()) {
			if (!e.getKey().equals("sign") && e.getValue() != null && !(dropNullText && e.getValue().equals("null"))) {
				b.append(b.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
			}
		}
		return Store.digest("MD5", b + USERPWD);
	}

	private static String envelope(int code, String description, List<String> items) {
		return Store.obj("status", new Store.Raw(Store.obj("code", code, "description", description)), "detail", Store.array(items));
	}

	private static String ok(String description, String... items) {
		return envelope(0, description, Arrays.asList(items));
	}

	private String api(HttpExchange ex) throws IOException {
		Map<String, String> q = form(ex.getRequestURI().getRawQuery());
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> post = ex.getRequestMethod().equals("POST") ? form(body) : new HashMap<>();
		String sign = q.get("sign");
		if (sign == null || !(sign.equalsIgnoreCase(sign(q, false)) || sign.equalsIgnoreCase(sign(q, true)))) {
			return envelope(1, "Bad sign", new ArrayList<>());
		}
		try {
			synchronized (store) {
				return call(String.valueOf(q.get("method")), q, post);
			}
		} catch (Fail f) {
			return envelope(2, f.getMessage(), new ArrayList<>());
		}
	}

	private User need(Map<String, String> q, String key) throws Fail {
		User u = store.user(q.get(key));
		if (u == null) {
			throw new Fail("No such user: " + q.get(key));
		}
		return u;
	}

	private static int number(Map<String, String> q, String key, int fallback) {
		try {
			return Integer.parseInt(q.get(key).trim());
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	private String call(String method, Map<String, String> q, Map<String, String> post) throws Fail {
		switch (method) {
		case "userLogin": {
			User u = store.byName(q.get("userName"));
			if (u == null || !u.password.equals(Store.digest("SHA-256", String.valueOf(q.get("password"))))) {
				throw new Fail("Wrong user name or password");
			}
			return ok("Login successful", Store.obj("id", "" + u.id, "userName", u.userName, "petName", u.petName,
					"pictureUrl", u.pictureUrl, "sex", u.sex, "signature", u.signature, "ip", "127.0.0.1",
					"port", "" + socketPort(), "imgServerUrl", base() + "/upload", "phone", u.phone));
		}
		case "addUser": {
			String name = q.get("userName"), password = q.get("password"), petName = q.get("petName");
			if (name == null || name.trim().isEmpty() || password == null || password.isEmpty()) {
				throw new Fail("User name and password are required");
			}
			if (store.byName(name) != null) {
				throw new Fail("The user name " + name + " is already taken");
			}
			User u = store.addUser(name, password, petName == null || petName.trim().isEmpty() ? name : petName);
			return ok("Registration successful", Store.obj("id", "" + u.id, "userName", u.userName));
		}
		case "getUserInfo": {
			User u = need(q, "id");
			return ok("ok", Store.obj("id", "" + u.id, "userName", u.userName, "petName", u.petName,
					"pictureUrl", u.pictureUrl, "signature", u.signature, "sex", u.sex));
		}
		case "updateUser": {
			User u = need(q, "id");
			String[] v = { q.get("petName"), q.get("pictureUrl"), q.get("sex"), q.get("signature") };
			for (int i = 0; i < v.length; i++) {
				if (v[i] != null && !v[i].equals("null")) {
					if (i == 0) u.petName = v[i]; else if (i == 1) u.pictureUrl = v[i]; else if (i == 2) u.sex = v[i]; else u.signature = v[i];
				}
			}
			return ok("Profile saved");
		}
		case "searchUser": {
			String k = String.valueOf(q.get("keyword")).trim().toLowerCase();
			List<String> hits = new ArrayList<>();
			for (User u : store.users.values()) {
				if (!k.isEmpty() && (u.userName.toLowerCase().contains(k) || u.petName.toLowerCase().contains(k)
						|| ("" + u.id).contains(k) || u.phone.contains(k))) {
					hits.add(Store.obj("id", "" + u.id, "petName", u.petName, "pictureUrl", u.pictureUrl));
				}
			}
			return envelope(0, "ok", hits);
		}
		case "friendListNormal":
		case "friendListNine": {
			User me = need(q, "id");
			int type = method.equals("friendListNine") ? 2 : 1;
			List<User> list = new ArrayList<>();
			for (Map.Entry<Integer, int[]> e : me.friends.entrySet()) {
				if (e.getValue()[0] == type) {
					list.add(store.users.get(e.getKey()));
				}
			}
			list.sort(Comparator.comparing((User u) -> Store.firstEn(u.petName)).thenComparing(u -> u.petName));
			int size = Math.max(1, number(q, "pageSize", 2000)), from = (Math.max(1, number(q, "pageIndex", 1)) - 1) * size;
			List<String> items = new ArrayList<>();
			for (User u : list.subList(Math.min(from, list.size()), Math.min(from + size, list.size()))) {
				items.add(Store.obj("friendType", type, "id", "" + u.id, "petName", u.petName, "pictureUrl", u.pictureUrl,
						"location", me.friends.get(u.id)[1], "firstEn", Store.firstEn(u.petName)));
			}
			return envelope(0, "ok", items);
		}
		case "updateFriend": {
			User me = need(q, "id"), friend = need(q, "friendID");
			int[] rel = me.friends.get(friend.id);
			if (rel == null) {
				throw new Fail(friend.petName + " is not your friend");
			}
			int type = number(q, "friendType", 1), location = number(q, "location", 0);
			if (type == 2) {
				if (location < 0 || location > 8) {
					throw new Fail("The grid has nine cells");
				}
				for (Map.Entry<Integer, int[]> e : me.friends.entrySet()) {
					if (e.getKey() != friend.id && e.getValue()[0] == 2 && e.getValue()[1] == location) {
						throw new Fail("That grid cell is taken");
					}
				}
			}
			rel[0] = type == 2 ? 2 : 1;
			rel[1] = type == 2 ? location : 0;
			return ok("ok");
		}
		case "delFriend":
			store.unfriend(need(q, "id"), need(q, "friendID"));
			return ok("Friend deleted");
		case "addFriend": {
			User me = need(q, "id"), friend = need(q, "friendID");
			if (me == friend || store.friends(me, friend)) {
				throw new Fail(me == friend ? "You cannot add yourself" : friend.petName + " is already your friend");
			}
			socket.request(me, friend, "", null);
			return ok("Friend request sent");
		}
		case "addGroup": {
			User me = need(q, "id");
			List<User> members = new ArrayList<>();
			members.add(me);
			for (String id : String.valueOf(q.get("friendID")).split(",")) {
				User u = store.user(id);
				if (u != null && !members.contains(u)) {
					members.add(u);
				}
			}
			if (members.size() < 2) {
				throw new Fail("Choose at least one friend");
			}
			Group g = store.addGroup(members);
			socket.groupCreated(g, me);
			return ok("Group created", Store.obj("id", "" + g.id, "groupName", g.name, "isName", g.isName));
		}
		case "getGroupList": {
			User me = need(q, "id");
			List<String> items = new ArrayList<>();
			for (Group g : store.groups.values()) {
				if (g.members.contains(me.id)) {
					List<String> members = new ArrayList<>();
					for (int id : g.members) {
						User u = store.users.get(id);
						members.add(Store.obj("userID", "" + u.id, "petName", u.petName, "pictureUrl", u.pictureUrl));
					}
					items.add(Store.obj("id", "" + g.id, "groupName", g.name, "isName", g.isName, "member", Store.array(members)));
				}
			}
			return envelope(0, "ok", items);
		}
		case "uploadContact":
			return uploadContact(need(q, "id"), post.containsKey("phones") ? post.get("phones") : q.get("phones"));
		case "getVersionInfo":
			if (updateVersion == null) {
				return ok("No update");
			}
			return ok("A new version is available", Store.obj("isUpdate", "1", "isMustUpdate", updateMust,
					"version", updateVersion, "url", base() + "/update.apk"));
		default:
			throw new Fail("Unknown method " + method);
		}
	}

	/** phones: encrypted "number#state,..." (state 2 = gone from the device); an item for every other number. */
	private String uploadContact(User me, String phones) throws Fail {
		List<String> items = new ArrayList<>();
		if (phones == null || phones.trim().isEmpty()) {
			return envelope(0, "ok", items);
		}
		try {
			for (String entry : Store.aes(false, phones).split(",")) {
				int hash = entry.lastIndexOf('#');
				String number = (hash < 0 ? entry : entry.substring(0, hash)).trim();
				if (number.isEmpty()) {
					continue;
				}
				if (hash >= 0 && entry.substring(hash + 1).trim().equals("2")) {
					me.book.remove(number);
					continue;
				}
				me.book.add(number);
				User other = store.byPhone(number);
				boolean user = other != null && other != me;
				items.add(Store.obj("phone", Store.aes(true, number), "state", !user ? 0 : store.friends(me, other) ? 2 : 1,
						"id", user ? "" + other.id : ""));
			}
		} catch (java.security.GeneralSecurityException | IllegalArgumentException e) {
			throw new Fail("Unreadable contact list");
		}
		return envelope(0, "ok", items);
	}

	private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

	/** The app's multipart POST with one part "file"; answers the stored file's URL as plain text. */
	private void upload(HttpExchange ex) throws IOException {
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		byte[] body = ex.getRequestBody().readAllBytes();
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int b = type.indexOf("boundary="), part = text.indexOf("name=\"file\"");
		int start = part < 0 ? -1 : text.indexOf("\r\n\r\n", part);
		String boundary = b < 0 ? "" : "\r\n--" + type.substring(b + 9).split(";")[0].replace("\"", "").trim();
		int end = start < 0 || b < 0 ? -1 : text.indexOf(boundary, start + 4);
		if (!ex.getRequestMethod().equals("POST") || end < 0) {
			reply(ex, 400, "text/plain", "expected a multipart POST with a part named file".getBytes(StandardCharsets.UTF_8));
			return;
		}
		Matcher m = FILENAME.matcher(text.substring(part, start));
		String name = fileSeq.incrementAndGet() + "_" + (m.find() ? m.group(1) : "file").replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_");
		files.put(name, Arrays.copyOfRange(body, start + 4, end));
		reply(ex, 200, "text/plain; charset=utf-8", (base() + "/files/" + name).getBytes(StandardCharsets.UTF_8));
	}
}
