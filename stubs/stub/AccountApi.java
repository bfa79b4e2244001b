package stub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the unreachable web API's account paths: sign-up, profile (nickname, bio, avatar),
 * the foods the home menu advertises, the newest app version with its download, and feedback.
 * Everything is kept in memory per server.
 */
public class AccountApi {

	/** What the server keeps of one account besides its login. */
	public static class Profile {
		public String nickname;
		public String bio = "";
		public byte[] avatar;
	}

	private static final Map<StubServer, AccountApi> APIS = Collections
			.synchronizedMap(new WeakHashMap<StubServer, AccountApi>());

	public final Map<Integer, Profile> profiles = new ConcurrentHashMap<Integer, Profile>();
	public final List<Map<String, Object>> feedback = new CopyOnWriteArrayList<Map<String, Object>>();
	public final List<Map<String, Object>> foods = new CopyOnWriteArrayList<Map<String, Object>>();
	public volatile int versionCode = 1;
	public volatile String versionName = "1.0";
	public volatile String description = "";
	public volatile byte[] apk = new byte[0];
	public final AtomicInteger versionChecks = new AtomicInteger();

	private final StubServer server;

	private AccountApi(StubServer server) {
		this.server = server;
		foods.add(StubServer.map("name", "rice", "unit", "1 bowl of ", "calories", 232));
		foods.add(StubServer.map("name", "apple", "unit", "1 ", "calories", 95));
		foods.add(StubServer.map("name", "milk", "unit", "1 glass of ", "calories", 130));
	}

	public static AccountApi of(StubServer s) {
		return APIS.get(s);
	}

	static void register(StubServer s) {
		AccountApi api = new AccountApi(s);
		APIS.put(s, api);
		s.route("/api/users/sign_up", api::signUp);
		s.route("/api/users/profile", api::profile);
		s.route("/api/users/avatar", api::uploadAvatar);
		s.route("/api/users/avatar_image", api::avatarImage);
		s.route("/api/sports/foods", r -> r.user == null ? notSignedIn() : StubServer.ok(new ArrayList<Object>(api.foods)));
		s.route("/api/app/version", api::version);
		s.route("/api/app/download", r -> api.apk);
		s.route("/api/users/feedback", api::feedback);
	}

	private static Map<String, Object> notSignedIn() {
		return StubServer.error("Please sign in first");
	}

	public Profile profileOf(StubServer.User user) {
		Profile p = profiles.get(user.uid);
		if (p == null) {
			p = new Profile();
			p.nickname = user.email.substring(0, user.email.indexOf('@'));
			profiles.put(user.uid, p);
		}
		return p;
	}

	private Object signUp(StubServer.Request r) {
		String email = r.get("email").trim();
		String password = r.get("password");
		synchronized (server) {
			if (server.users.containsKey(email)) {
				return StubServer.map("success", 0, "error",
						StubServer.map("message", "E-mail has already been taken", "code", "email_taken"));
			}
			if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || password.length() < 6) {
				return StubServer.error("Invalid e-mail or password");
			}
			StubServer.User user = server.addUser(email, password);
			return StubServer.ok(StubServer.map("email", user.email, "uid", user.uid));
		}
	}

	/** GET reads the profile; POST changes the nickname and/or bio that it is sent. */
	private Object profile(StubServer.Request r) {
		if (r.user == null) {
			return notSignedIn();
		}
		Profile p = profileOf(r.user);
		if ("POST".equals(r.method)) {
			if (r.params.containsKey("nickname")) {
				if (r.get("nickname").trim().isEmpty()) {
					return StubServer.error("Nickname cannot be empty");
				}
				p.nickname = r.get("nickname").trim();
			}
			if (r.params.containsKey("bio")) {
				p.bio = r.get("bio").trim();
			}
		}
		return StubServer.ok(StubServer.map("nickname", p.nickname, "bio", p.bio, "avatar",
				p.avatar == null ? "" : server.url() + "/api/users/avatar_image?uid=" + r.user.uid));
	}

	private Object uploadAvatar(StubServer.Request r) {
		if (r.user == null) {
			return notSignedIn();
		}
		byte[] image = Base64.getMimeDecoder().decode(r.get("avatar").getBytes(StandardCharsets.US_ASCII));
		if (image.length == 0) {
			return StubServer.error("No picture sent");
		}
		profileOf(r.user).avatar = image;
		return StubServer.ok(StubServer.map("avatar", server.url() + "/api/users/avatar_image?uid=" + r.user.uid));
	}

	private Object avatarImage(StubServer.Request r) {
		Profile p = profiles.get(Integer.valueOf(r.get("uid")));
		return p == null || p.avatar == null ? StubServer.error("No avatar") : p.avatar;
	}

	private Object version(StubServer.Request r) {
		versionChecks.incrementAndGet();
		return StubServer.ok(StubServer.map("version_code", versionCode, "version_name", versionName,
				"description", description, "url", server.url() + "/api/app/download"));
	}

	private Object feedback(StubServer.Request r) {
		if (r.user == null) {
			return notSignedIn();
		}
		if (r.get("content").trim().isEmpty()) {
			return StubServer.error("Feedback cannot be empty");
		}
		feedback.add(StubServer.map("user_id", r.get("user_id"), "email", r.user.email, "content", r.get("content"),
				"app_id", r.get("app_id")));
		return StubServer.ok(StubServer.map("id", feedback.size()));
	}
}
