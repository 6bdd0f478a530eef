// Server replacement for the app's own servers, which can't be had here: photos.example,
// votes.example, photo-host.example, uitrack.example, api.example, frames.example,
// <part>.sharehost.example and shortlink.example, and the avatars of the Facebook stand-in
// (graph.facebook.com/<id>/picture, a placeholder). HTTPS on 127.0.0.1:443 with the key in
// -Dserver.keystore, HTTP on 127.0.0.1:80; stubs/hosts points the hosts here. It keeps users,
// photos, votes, links and registration ids in memory and the uploaded files in a temp folder;
// every reply is computed from the request. Run it alone from the project root with
//   java -cp target/classes -Dserver.keystore=target/server.jks com.caltefen.server.Server
//
// Two endpoints of the push registration (ServerUtilities) and the SMS link (DataUploaderNew):
//   GET  https://photos.example/mgcm.php?token=<token>&regid=<id>[&name=<name>&email=<email>]
//        stores the GCM registration id for the token's user (a user's id moves with it);
//        reply "OK", or "ERROR" for an unknown token or an empty regid.
//   GET  https://photos.example/mgcm.php?regid=<id>&unregister=yes
//        drops the registration id; reply "OK".
//   POST https://photos.example/msms.php?token=<token>&time=<ms>  (multipart/form-data, part "myFile")
//        stores the file; status 200 and "LINK|http://shortlink.example/<uid>-<code>", a link that
//        opens the file; status 400 and "ERROR" for an unknown token or no file.
package com.caltefen.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Server implements HttpHandler, Function<String[], String> {

	/** The running instance sits in the system properties, so every class loader reaches it. */
	private static final String KEY = "server.instance";
	private static final String[] PARTS = {"s1", "s2", "s3"};
	private static final List<String> MODES = Arrays.asList("Friends' photos/Popular",
			"Friends' photos/Trending", "My photos/Popular", "My photos/Trending", "My photos/Latest");
	private static final String FILES = "http://photo-host.example/files/";
	private static final int SMALL = 200;
	private static final long DAY = 24 * 3600 * 1000L;

	static class User {
		final int uid;
		final String fbId, name, token, part;
		final List<String> notices = new ArrayList<String>();
		final Set<String> regIds = new LinkedHashSet<String>();

		User(int uid, String fbId, String name, String token, String part) {
			this.uid = uid;
			this.fbId = fbId;
			this.name = name;
			this.token = token;
			this.part = part;
		}
	}

	static class Photo {
		final int id;
		final User owner;
		final String share, caption, hash;
		final long time;
		final Map<User, Integer> votes = new HashMap<User, Integer>();
		final Map<User, Long> liked = new HashMap<User, Long>();

		Photo(int id, User owner, String share, String caption, String hash, long time) {
			this.id = id;
			this.owner = owner;
			this.share = share;
			this.caption = caption;
			this.hash = hash;
			this.time = time;
		}

		int likes(long since) {
			int n = 0;
			for (long t : liked.values())
				if (t >= since)
					n++;
			return n;
		}
	}

	/** A reply: status, content type and body; a File body is sent as its bytes. */
	static class Reply {
		final int status;
		final String type;
		final Object body;

		Reply(int status, String type, Object body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	private final File dir;
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final List<Photo> photos = new ArrayList<Photo>();
	private final Map<String, File> links = new HashMap<String, File>();
	private final List<String> actions = new ArrayList<String>();
	private final SecureRandom random = new SecureRandom();
	private int files, codes;

	private Server() throws IOException {
		dir = Files.createTempDirectory("server").toFile();
		dir.deleteOnExit();
	}

	public static void main(String[] args) {
		start();
		System.out.println("Server listening on 127.0.0.1:443 (https) and 127.0.0.1:80 (http)");
	}

	/** Starts the server once per JVM; later calls, from any class loader, find it running. */
	public static void start() {
		synchronized (System.getProperties()) {
			if (System.getProperties().get(KEY) != null)
				return;
			try {
				Server server = new Server();
				server.listen();
				System.getProperties().put(KEY, server);
			} catch (Exception e) {
				throw new IllegalStateException("server replacement did not start", e);
			}
		}
	}

	/** Queues a notice (e.g. "x1R") for the user's next vote reply. */
	public static void notify(String uid, String notice) {
		call("notify", uid, notice);
	}

	/** Finds or makes the user with this Facebook id, as mauth.php does; returns the app token. */
	public static String user(String fbId, String name) {
		return call("user", fbId, name);
	}

	/** The GCM registration ids stored for the user, comma separated. */
	public static String registrations(String uid) {
		return call("registrations", uid);
	}

	/** The actions trackui.php recorded for the user, comma separated. */
	public static String actions(String uid) {
		return call("actions", uid);
	}

	@SuppressWarnings("unchecked")
	private static String call(String... args) {
		start();
		return ((Function<String[], String>) System.getProperties().get(KEY)).apply(args);
	}

	@Override
	public synchronized String apply(String[] a) {
		if (a[0].equals("user"))
			return find(a[1], a[2]).token;
		User u = byUid(a[1]);
		if (a[0].equals("notify"))
			u.notices.add(a[2]);
		List<String> done = new ArrayList<String>();
		for (String each : actions)
			if (each.startsWith(u.uid + " "))
				done.add(each.substring(each.indexOf(' ') + 1));
		if (a[0].equals("actions"))
			return String.join(",", done);
		return a[0].equals("registrations") ? String.join(",", u.regIds) : "OK";
	}

	private void listen() throws Exception {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
		KeyStore keys = KeyStore.getInstance(new File(System.getProperty("server.keystore", "target/server.jks")), password);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpServer[] servers;
		// another run on this machine may hold the ports for a while: wait for them
		for (int i = 0; ; i++) {
			HttpsServer https = HttpsServer.create();
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			servers = new HttpServer[] {https, HttpServer.create()};
			try {
				servers[0].bind(new InetSocketAddress("127.0.0.1", 443), 0);
				servers[1].bind(new InetSocketAddress("127.0.0.1", 80), 0);
				break;
			} catch (BindException e) {
				servers[0].stop(0);
				servers[1].stop(0);
				if (i == 300)
					throw e;
				Thread.sleep(1000);
			}
		}
		for (HttpServer server : servers) {
			server.createContext("/", this);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "server");
				t.setDaemon(true);
				return t;
			}));
			server.start();
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			synchronized (this) {
				reply = answer(host, ex.getRequestURI().getPath(), q, ex.getRequestHeaders().getFirst("Content-Type"), body);
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply = new Reply(500, "text/plain; charset=utf-8", "ERROR " + e);
		}
		if (reply == null)
			reply = new Reply(404, "text/plain; charset=utf-8", "ERROR not found");
		byte[] data = reply.body instanceof File ? Files.readAllBytes(((File) reply.body).toPath())
				: String.valueOf(reply.body).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", reply.type);
		ex.sendResponseHeaders(reply.status, data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}

	private Reply answer(String host, String path, Map<String, String> q, String type, byte[] body) throws IOException {
		switch (host + path) {
		case "photos.example/mauth.php":
			return auth(q);
		case "photos.example/mphoto_2.php":
			return photos(q);
		case "votes.example/mvote.php":
			return vote(q);
		case "photo-host.example/upload-m":
			return upload(q, part(type, body, "myFile"));
		case "uitrack.example/trackui.php":
			return track(q);
		case "api.example/get_friends":
			return friends(q);
		case "photos.example/mgcm.php":
			return gcm(q);
		case "photos.example/msms.php":
			return sms(q, part(type, body, "myFile"));
		}
		if (host.endsWith(".sharehost.example") && path.equals("/scripts/mlink.cgi"))
			return link(host, q);
		if (host.equals("frames.example") && path.matches("/a-frames/frame\\d+(_mask)?_pic\\.jpg"))
			return image(new File("stubs/com/caltefen/server", path.contains("_mask") ? "frame_mask_pic.jpg" : "frame_pic.jpg"));
		if (host.equals("graph.facebook.com") && path.matches("/\\d+/picture"))
			return image(new File("stubs/com/facebook/picture.png"));
		if (host.equals("photo-host.example") && path.matches("/files/\\w+\\.jpg"))
			return image(new File(dir, path.substring(7)));
		if (host.equals("shortlink.example"))
			return image(links.get(path.substring(1)));
		return null;
	}

	/** mauth.php?token=<Facebook access token>: TOKEN|<token>|<mode>|<friends' Facebook ids>. */
	private Reply auth(Map<String, String> q) {
		String[] fb = String.valueOf(q.get("token")).split(":", 3);
		if (fb.length < 3 || !fb[0].equals("fbuser") || !fb[1].matches("\\d+") || fb[2].isEmpty())
			return text("ERROR refused Facebook token");
		User u = find(fb[1], fb[2]);
		List<String> friends = new ArrayList<String>();
		for (User f : users.values())
			if (f != u)
				friends.add(f.fbId);
		// the skip label mode, one of four, by user
		return text("TOKEN|" + u.token + "|SKIP" + (1 + (u.uid - 1) % 4) + "|" + String.join(",", friends));
	}

	/** mphoto_2.php?token=&order=&type=: the JSON array of the photos that the user may see. */
	private Reply photos(Map<String, String> q) {
		final User u = byToken(q.get("token"));
		String mode = q.get("type") + "/" + q.get("order");
		// friends' photos by time is no mode: served as friends' photos, trending
		int sm = mode.equals("Friends' photos/Latest") ? 1 : MODES.indexOf(mode);
		if (u == null || sm < 0)
			return text("ERROR");
		List<Photo> list = new ArrayList<Photo>();
		for (Photo p : photos)
			if (sm >= 2 ? p.owner == u : p.owner != u && !p.share.equals("false"))
				list.add(p);
		final long since = System.currentTimeMillis() - DAY;
		Comparator<Photo> latest = Comparator.comparingLong(p -> -p.time);
		if (sm == 4)
			list.sort(latest);
		else if (sm == 1 || sm == 3)
			list.sort(Comparator.<Photo>comparingInt(p -> -p.likes(since)).thenComparing(latest));
		else
			list.sort(Comparator.<Photo>comparingInt(p -> -p.likes(0)).thenComparing(latest));
		StringBuilder s = new StringBuilder("[");
		for (Photo p : list) {
			s.append(s.length() > 1 ? ",{" : "{\"sm\":" + sm + ",");
			s.append("\"object_id\":\"" + p.id + "\",\"owner_id\":\"" + p.owner.uid + "\",\"owner_name\":" + json(p.owner.name)
					+ ",\"owner_pic\":\"http://graph.facebook.com/" + p.owner.fbId + "/picture\",\"caption\":" + json(p.caption)
					+ ",\"likes_count\":\"" + p.likes(0) + "\",\"when\":" + json(when(p.time)) + ",\"voted\":"
					+ p.votes.getOrDefault(u, 0) + ",\"small\":\"" + FILES + p.id + "_s.jpg\",\"full\":\"" + FILES + p.id + "_f.jpg\"}");
		}
		return new Reply(200, "application/json; charset=utf-8", s.append("]"));
	}

	/** mvote.php?token=&object=&vote=&owner=: OK, then the user's queued notices. */
	private Reply vote(Map<String, String> q) {
		User u = byToken(q.get("token"));
		Photo p = null;
		for (Photo each : photos)
			if (String.valueOf(each.id).equals(q.get("object")))
				p = each;
		String v = String.valueOf(q.get("vote"));
		if (u == null || p == null || !String.valueOf(p.owner.uid).equals(q.get("owner")) || !v.matches("[0-5]"))
			return text("ERROR");
		// 0 none (unlike, unskip), 1 like, 2 skip, 3 unlike confirmed (a skip now); 4 unlike
		// cancelled and 5 publish permission refused change nothing
		if (v.equals("0") || v.equals("3")) {
			p.votes.remove(u);
			p.liked.remove(u);
		}
		if (v.equals("1"))
			p.liked.put(u, System.currentTimeMillis());
		if (v.equals("1") || v.equals("2") || v.equals("3"))
			p.votes.put(u, v.equals("1") ? 1 : 2);
		StringBuilder s = new StringBuilder("OK");
		for (String notice : u.notices)
			s.append("\n").append(notice);
		u.notices.clear();
		return text(s.toString());
	}

	/** upload-m?share=&token=&time=[&caption=&tag=&hash=], part myFile: status 200 once stored. */
	private Reply upload(Map<String, String> q, byte[] file) throws IOException {
		User u = byToken(q.get("token"));
		String share = q.get("share");
		if (u == null || file == null || !Arrays.asList("false", "true", "public").contains(share))
			return new Reply(400, "text/plain; charset=utf-8", "ERROR");
		int id = photos.size() + 1;
		BufferedImage full = ImageIO.read(new ByteArrayInputStream(file));
		if (full == null)
			return new Reply(400, "text/plain; charset=utf-8", "ERROR not an image");
		double scale = Math.min(1.0, (double) SMALL / Math.max(full.getWidth(), full.getHeight()));
		BufferedImage small = new BufferedImage(Math.max(1, (int) (full.getWidth() * scale)), Math.max(1, (int) (full.getHeight() * scale)), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = small.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(full, 0, 0, small.getWidth(), small.getHeight(), null);
		g.dispose();
		ImageIO.write(small, "jpg", temp(id + "_s.jpg"));
		Files.write(temp(id + "_f.jpg").toPath(), file);
		String time = String.valueOf(q.get("time"));
		photos.add(new Photo(id, u, share, q.getOrDefault("caption", ""), q.get("hash"),
				time.matches("\\d+") ? Long.parseLong(time) : System.currentTimeMillis()));
		return text("OK");
	}

	/** trackui.php?token=&action=: records the action. */
	private Reply track(Map<String, String> q) {
		User u = byToken(q.get("token"));
		if (u == null)
			return text("ERROR");
		actions.add(u.uid + " " + q.get("action"));
		return text("OK");
	}

	/** get_friends?token=: [{"id","name","url"}] of the user's friends. */
	private Reply friends(Map<String, String> q) {
		User u = byToken(q.get("token"));
		if (u == null)
			return text("ERROR");
		StringBuilder s = new StringBuilder("[");
		for (User f : users.values())
			if (f != u)
				s.append(s.length() > 1 ? "," : "").append("{\"id\":\"" + f.fbId + "\",\"name\":" + json(f.name)
						+ ",\"url\":\"http://graph.facebook.com/" + f.fbId + "/picture\"}");
		return new Reply(200, "application/json; charset=utf-8", s.append("]"));
	}

	/** <part>.sharehost.example/scripts/mlink.cgi?token=&hash=&unlink=[yes]: OK|CODE|<code>, or OK once dropped; ERROR refuses. */
	private Reply link(String host, Map<String, String> q) {
		User u = byToken(q.get("token"));
		Photo p = null;
		for (Photo each : photos)
			if (each.owner == u && String.valueOf(q.get("hash")).equals(each.hash))
				p = each;
		if (u == null || p == null || !host.equals(u.part + ".sharehost.example"))
			return text("ERROR");
		File file = new File(dir, p.id + "_f.jpg");
		for (Iterator<Map.Entry<String, File>> it = links.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, File> e = it.next();
			if (e.getValue().equals(file) && q.getOrDefault("unlink", "").equals("yes"))
				it.remove();
			else if (e.getValue().equals(file))
				return text("OK|CODE|" + e.getKey().substring(e.getKey().indexOf('-') + 1));
		}
		if (q.getOrDefault("unlink", "").equals("yes"))
			return text("OK");
		return text("OK|CODE|" + code(u, file));
	}

	/** mgcm.php: see the top of this file. */
	private Reply gcm(Map<String, String> q) {
		String regid = q.getOrDefault("regid", "");
		User u = byToken(q.get("token"));
		if (regid.isEmpty() || u == null && !q.getOrDefault("unregister", "").equals("yes"))
			return text("ERROR");
		for (User each : users.values())
			each.regIds.remove(regid);
		if (!q.getOrDefault("unregister", "").equals("yes"))
			u.regIds.add(regid);
		return text("OK");
	}

	/** msms.php: see the top of this file. */
	private Reply sms(Map<String, String> q, byte[] file) throws IOException {
		User u = byToken(q.get("token"));
		if (u == null || file == null)
			return new Reply(400, "text/plain; charset=utf-8", "ERROR");
		File f = temp("sms" + (++files) + ".jpg");
		Files.write(f.toPath(), file);
		return text("LINK|http://shortlink.example/" + u.uid + "-" + code(u, f));
	}

	private String code(User u, File file) {
		String code = Integer.toString(++codes + 1000, 36);
		links.put(u.uid + "-" + code, file);
		return code;
	}

	private User find(String fbId, String name) {
		User u = users.get(fbId);
		if (u == null) {
			int uid = users.size() + 1;
			String part = PARTS[(uid - 1) % PARTS.length];
			u = new User(uid, fbId, name, Long.toHexString(random.nextLong()) + "." + uid + "." + part, part);
			users.put(fbId, u);
		}
		return u;
	}

	private User byToken(String token) {
		for (User u : users.values())
			if (u.token.equals(token))
				return u;
		return null;
	}

	private User byUid(String uid) {
		for (User u : users.values())
			if (String.valueOf(u.uid).equals(uid))
				return u;
		throw new IllegalArgumentException("no user " + uid);
	}

	private File temp(String name) {
		File f = new File(dir, name);
		f.deleteOnExit();
		return f;
	}

	private static Reply text(String s) {
		return new Reply(200, "text/plain; charset=utf-8", s);
	}

	private static Reply image(File f) {
		if (f == null || !f.isFile())
			return null;
		return new Reply(200, f.getName().endsWith(".png") ? "image/png" : "image/jpeg", f);
	}

	/** The query as the app encodes it (URLEncodedUtils with a null charset: ISO-8859-1). */
	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int i = pair.indexOf('=');
				q.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.ISO_8859_1),
						i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.ISO_8859_1));
			}
		return q;
	}

	/** The bytes of the named part of a multipart/form-data body, or null. */
	private static byte[] part(String type, byte[] body, String name) {
		if (type == null || !type.contains("boundary="))
			return null;
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
		for (String seg : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
			int h = seg.indexOf("\r\n\r\n");
			if (h > 0 && seg.substring(0, h).contains("name=\"" + name + "\"") && seg.endsWith("\r\n"))
				return seg.substring(h + 4, seg.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
		}
		return null;
	}

	private static String json(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : String.valueOf(s == null ? "" : s).toCharArray())
			b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return b.append('"').toString();
	}

	private static String when(long time) {
		long min = (System.currentTimeMillis() - time) / 60000;
		return min < 1 ? "just now" : min < 60 ? min + " min ago" : min < 1440 ? min / 60 + " h ago" : min / 1440 + " d ago";
	}
}
