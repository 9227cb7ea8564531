// Stand-in for the Chalk app's server (its JSON API with login sessions, chats, messages, friends,
// stamps, device tokens and push, its web pages and images), which cannot be had here. Not part of
// the app: a test and demo helper. State lives in memory, seeded from seed.json.
package chalkstub;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class ChalkServer {
    static final String BOT_ID = "00000000-0000-0000-0000-SYSTEM_AI";
    private static final String COOKIE = "CHALKSESSION";
    private static final Gson SEED_GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    /** Paths that need a session; anything else not handled before the session check is 404. */
    private static final Pattern SIGNED_IN = Pattern.compile("logout\\.json|users/(me|settings)\\.json|chats(\\.json)?"
            + "|friends(/published)?\\.json|rom_talkings/chats\\.json|device_tokens/(add|provider|delete)\\.json"
            + "|talkings(/add_by_bot)?\\.json|chats/delete/[^/]+\\.json|stamps/(categories|index/[^/]+)\\.json|users/view/[^/]+|users/edit|friends/add"
            + "|hotel_rooms/friends");
    static final Map<String, Object> FAIL = Map.of("success", false);
    private static final Pattern CONTENT_LENGTH = Pattern.compile("(?im)^content-length:\\s*(\\d+)");

    record User(String id, String username, String email, String password, String phone, boolean published,
                boolean isHotelRoomOwner, boolean bot, String decade, List<String> interests, JsonObject settings,
                String color) {}
    record Friend(String userId, String friendId, long created) {}
    record Talking(String id, String userId, String body, String stampId, long created) {}
    record Chat(String id, long created, List<String> members, List<String> roms, Set<String> unread,
                List<Talking> talkings) {}
    record Stamp(String id, String name, String extra, String color) {}
    record StampCategory(String id, String name, String color, List<Stamp> stamps) {}
    record Seed(List<User> users, List<Friend> friends, List<Chat> chats, List<StampCategory> stampCategories) {}
    record Reply(int status, String type, byte[] body) {}
    /** One request as the areas see it: me is null without a session; raw is the body's bytes (multipart). */
    record Call(HttpExchange ex, String path, boolean post, String root, Map<String, String> query,
                Map<String, String> form, String body, byte[] raw, User me) {
        /** The answer to a request that needs a session and has none: 401 for the API, else the login page. */
        Reply login() {
            return path.endsWith(".json") ? json(401, FAIL) : redirect(ex, root + "login");
        }

        /** The path's last segment less ".json": the id in paths such as chats/delete/<id>.json. */
        String lastSegment() {
            return path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.json$", "");
        }
    }
    /** One area of the server in a file of its own: answers the paths it knows, else null; reset() goes back to its seed. */
    interface Area {
        Reply route(Call call);

        default void reset() {}
    }
    record Part(String name, String fileName, String type, byte[] data) {
        String text() {
            return new String(data, UTF_8);
        }
    }

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> sessions = new HashMap<>();  // session id -> user id
    private final Map<String, String> tokens = new HashMap<>();    // device token -> user id
    private final Map<String, List<Map<String, String>>> pushes = new HashMap<>();  // device token -> data messages
    private final Map<String, Integer> refusals = new HashMap<>();  // path -> connections still to drop
    /** The areas in files of their own, one line each. */
    private final Area[] areas = {
            new FriendsArea(this),
            new ScheduleArea(), new ForecastApi(), new EmergencyMailApi(),
            new BoardArea(this),
            new SkiArea(this),
            new EnterLogs(this),
    };
    Seed data;
    private int lastTalkingId;

    private final ServerSocket front;

    private ChalkServer(int port) throws IOException {
        reset();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::exchange);
        http.start();
        front = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(this::accept);
    }

    /**
     * The JDK server reads "GET //x" as a host with an empty path and finds no context for it, so
     * the public port is a front that folds the repeated "/" of each request line and hands the
     * bytes on to it.
     */
    private void accept() {
        while (!front.isClosed()) {
            try {
                Socket client = front.accept();
                Socket back = new Socket(InetAddress.getLoopbackAddress(), http.getAddress().getPort());
                daemon(() -> fold(client, back));
                daemon(() -> {
                    try (back; client) {
                        back.getInputStream().transferTo(client.getOutputStream());
                    } catch (IOException e) {
                    }
                });
            } catch (IOException e) {
            }
        }
    }

    private static void fold(Socket client, Socket back) {
        try (client; back) {
            InputStream in = new BufferedInputStream(client.getInputStream());
            OutputStream out = back.getOutputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0; ) {
                head.write(b);
                String text = b == '\n' ? head.toString(ISO_8859_1) : "";
                if (text.endsWith("\r\n\r\n")) {
                    Matcher length = CONTENT_LENGTH.matcher(text);
                    out.write(text.replaceFirst("^(\\S+ )/{2,}", "$1/").getBytes(ISO_8859_1));
                    out.write(in.readNBytes(length.find() ? Integer.parseInt(length.group(1)) : 0));
                    head.reset();
                }
            }
        } catch (IOException e) {
        }
    }

    private static void daemon(Runnable run) {
        Thread thread = new Thread(run);
        thread.setDaemon(true);
        thread.start();
    }

    /** Starts on 127.0.0.1; port 0 takes any free port. */
    public static ChalkServer start(int port) {
        try {
            return new ChalkServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).url());
    }

    public String url() {
        return "http://127.0.0.1:" + front.getLocalPort() + "/";
    }

    public void stop() {
        http.stop(0);
        try {
            front.close();
        } catch (IOException e) {
        }
    }

    /** A seed file beside this class (on the class path, else under stubs/server), read with snake_case fields. */
    static <T> T seed(String file, Class<T> type) {
        String text;
        try (InputStream in = ChalkServer.class.getResourceAsStream("/chalkstub/" + file)) {
            text = in != null ? new String(in.readAllBytes(), UTF_8)
                    : Files.readString(Path.of("stubs/server/chalkstub/" + file));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return SEED_GSON.fromJson(text, type);
    }

    /** Reloads the seed and drops sessions, device tokens and queued pushes. */
    public synchronized void reset() {
        data = seed("seed.json", Seed.class);
        data.chats().replaceAll(c -> new Chat(c.id(), c.created(), c.members(), orEmpty(c.roms()),
                c.unread() != null ? new LinkedHashSet<>(c.unread()) : new LinkedHashSet<>(), new ArrayList<>(orEmpty(c.talkings()))));
        lastTalkingId = data.chats().stream().flatMap(c -> c.talkings().stream())
                .mapToInt(t -> Integer.parseInt(t.id())).max().orElse(0);
        sessions.clear();
        tokens.clear();
        pushes.clear();
        refusals.clear();
        if (areas != null) for (Area area : areas) area.reset();
    }

    /** The area of that class, so a run can read what it keeps. */
    public <T> T area(Class<T> type) {
        for (Area area : areas) if (type.isInstance(area)) return type.cast(area);
        return null;
    }

    /** Returns and forgets the data messages the server would have pushed to this device token. */
    public synchronized List<Map<String, String>> takePushes(String token) {
        List<Map<String, String>> list = pushes.remove(token);
        return list != null ? list : new ArrayList<>();
    }

    /** Whether a device has registered this token (the app does so in the background). */
    public synchronized boolean hasToken(String token) {
        return tokens.containsKey(token);
    }

    /** Drops the next count connections that ask for path (e.g. "talkings.json") with no answer, as a failing network does. */
    public synchronized void refuse(String path, int count) {
        refusals.put(path, count);
    }

    private void exchange(HttpExchange ex) throws IOException {
        synchronized (this) {
            String path = path(ex);
            if (refusals.getOrDefault(path, 0) > 0) {
                refusals.merge(path, -1, Integer::sum);
                ex.close();
                return;
            }
        }
        Reply r;
        try {
            byte[] raw = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                r = route(ex, new String(raw, UTF_8), raw);
            }
        } catch (RuntimeException e) {
            r = json(500, FAIL);
        }
        ex.getResponseHeaders().set("Content-Type", r.type());
        ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.body());
        }
    }

    /** The request's path without its leading "/"; a repeated "/" is read as one, as web servers do (the front folds a leading one). */
    private static String path(HttpExchange ex) {
        return URLDecoder.decode(ex.getRequestURI().getRawPath().replace("+", "%2B"), UTF_8)
                .replaceAll("/{2,}", "/").replaceFirst("^/", "");
    }

    private Reply route(HttpExchange ex, String body, byte[] raw) {
        String path = path(ex);
        boolean post = ex.getRequestMethod().equals("POST");
        String host = ex.getRequestHeaders().getFirst("Host");
        String root = host != null ? "http://" + host + "/" : url();
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> form = type != null && type.startsWith("application/x-www-form-urlencoded")
                ? form(body) : new HashMap<>();
        String sid = sessionId(ex);
        User me = sid != null ? user(sessions.get(sid)) : null;
        Call call = new Call(ex, path, post, root, query, form, body, raw, me);

        // Open to all: the chat-completion API, images, public pages, login.
        if (path.equals("v1/chat/completions") && post) {
            return ChatCompletion.answer(body, ex.getRequestHeaders().getFirst("Authorization"));
        }
        if (path.startsWith("assets/default_icon/")) {
            User u = user(path.substring("assets/default_icon/".length()));
            return png(u != null && u.color() != null ? u.color() : "#9E9E9E", true);
        }
        if (path.equals("img/icon/group.png")) return png("#43A047", false);
        if (path.equals("img/noimage_human.png")) return png("#BDBDBD", true);
        if (path.startsWith("stamps/img/")) return stampImage(path.substring("stamps/img/".length()));
        if (path.equals("login")) return html(200, "ログイン", "<p>アプリの「ログイン」からメールアドレスとパスワードでログインします。</p>");
        if (path.equals("register")) return register(call);
        if (path.equals("users/reset_password")) {
            String email = form.get("email");
            boolean known = email != null && data.users().stream().anyMatch(u -> !u.bot() && email.equalsIgnoreCase(u.email()));
            if (post && known) return redirect(ex, root + "login");  // the mail is "sent"; ChalkWebFragment then says so
            return html(200, "パスワードの再設定", (post ? "<p>登録されていないメールアドレスです。</p>" : "")
                    + "<form method=\"post\"><input name=\"email\" type=\"email\"><button>送信</button></form>");
        }
        if (path.equals("login.json")) {
            if (post) return login(ex, body);
            return json(200, me != null ? map("success", true, "username", me.username()) : FAIL);
        }

        for (Area area : areas) {
            Reply r = area.route(call);
            if (r != null) return r;
        }
        if (!SIGNED_IN.matcher(path).matches()) return json(404, FAIL);
        if (me == null) return call.login();
        String chatId = query.getOrDefault("chat_id", form.get("chat_id"));
        Chat chat = chat(chatId);
        switch (path) {
            case "logout.json":
                sessions.remove(sid);
                return json(200, map("success", true));
            case "users/me.json":
                return json(200, map("AppUser", map("id", me.id(), "username", me.username(), "email", me.email(),
                        "published", me.published(), "is_hotel_room_owner", me.isHotelRoomOwner(), "phone", me.phone()),
                        "UserExtra", map("decade", me.decade()), "Icon", List.of()));
            case "users/settings.json":
                return json(200, me.settings() != null ? me.settings() : new JsonObject());
            case "chats.json":
                return json(200, chats(me, false));
            case "rom_talkings/chats.json":
                return json(200, chats(me, true));
            case "chats":
                StringBuilder sb = new StringBuilder("<ul>");
                for (Chat c : data.chats()) {
                    if (c.members().contains(me.id())) {
                        sb.append("<li><a href=\"chats/view/").append(c.id()).append("\">")
                                .append(esc(String.join(",", names(c, me)))).append("</a></li>");
                    }
                }
                return html(200, "トーク", sb.append("</ul>").toString());
            case "users/edit":
                if (post && form.containsKey("username")) {
                    User edited = new User(me.id(), form.get("username"), form.getOrDefault("email", me.email()), me.password(),
                            me.phone(), me.published(), me.isHotelRoomOwner(), false, me.decade(), me.interests(), me.settings(), me.color());
                    data.users().set(data.users().indexOf(me), edited);
                    me = edited;
                }
                return html(200, "プロフィール編集", (post ? "<p>保存しました。</p>" : "") + "<form method=\"post\">"
                        + "<input name=\"username\" value=\"" + esc(me.username()) + "\"><input name=\"email\" type=\"email\" value=\""
                        + esc(me.email()) + "\"><button>保存</button></form>");
            case "hotel_rooms/friends":
                User of = user(query.get("user_id"));
                if (of == null) return html(404, "ユーザー", "<p>ユーザーが見つかりません。</p>");
                return html(200, esc(of.username()), "<p>" + esc(of.username()) + "</p><p>" + esc(of.decade()) + "</p><p>"
                        + esc(String.join("、", orEmpty(of.interests()))) + "</p>");
            case "friends.json":
                return json(200, friends(me, false));
            case "friends/published.json":
                return json(200, friends(me, true));
            case "device_tokens/add.json":
            case "device_tokens/provider.json":
            case "device_tokens/delete.json":
                String token = form.get("token");
                if (!post || token == null || token.isEmpty()) return json(400, FAIL);
                if (!path.endsWith("delete.json")) {
                    tokens.put(token, me.id());
                } else if (me.id().equals(tokens.get(token))) {
                    tokens.remove(token);
                }
                return json(200, map("success", true));
            case "talkings.json":
                if (chat == null) return json(404, FAIL);
                if (!chat.members().contains(me.id())) return json(403, FAIL);
                if (post) return addTalking(chat, me, form, true);
                chat.unread().remove(me.id());
                List<Object> list = new ArrayList<>();
                chat.talkings().stream().sorted(Comparator.comparingLong(Talking::created))
                        .forEach(t -> list.add(talking(chat, t)));
                return json(200, list);
            case "talkings/add_by_bot.json":
                if (!post) return json(404, FAIL);
                if (chat == null) return json(404, FAIL);
                User bot = user(form.get("user_id"));
                if (!chat.members().contains(me.id()) || bot == null || !bot.bot() || !chat.members().contains(bot.id())) {
                    return json(403, FAIL);
                }
                return addTalking(chat, bot, form, false);
            case "stamps/categories.json":
                List<Object> categories = new ArrayList<>();
                for (StampCategory c : data.stampCategories()) {
                    String file = "stamps/img/category_" + c.id() + ".png";
                    categories.add(map("StampCategory", map("id", c.id(), "name", c.name()),
                            "Image", List.of(map("path", file, "paths", map("thumbnail", root + file)))));
                }
                return json(200, categories);
            default:
                break;
        }
        String id = call.lastSegment();
        if (path.startsWith("chats/delete/")) {
            Chat c = chat(id);
            if (!post || c == null || !c.members().contains(me.id())) return json(c == null ? 404 : 403, FAIL);
            data.chats().remove(c);
            return json(200, map("success", true));
        }
        if (path.startsWith("stamps/index/")) {
            StampCategory category = data.stampCategories().stream().filter(c -> c.id().equals(id)).findFirst().orElse(null);
            if (category == null) return json(404, FAIL);
            List<Object> stamps = new ArrayList<>();
            for (Stamp s : category.stamps()) {
                String file = "stamp_" + s.id() + ".png";
                stamps.add(map("id", s.id(), "name", s.name(), "extra", s.extra(),
                        "images", List.of(map("basename", file, "paths", map("thumbnail", root + "stamps/img/" + file)))));
            }
            return json(200, stamps);
        }
        User u = user(id);  // users/view/<id>
        if (u == null) return html(404, "ユーザー", "<p>ユーザーが見つかりません。</p>");
        return html(200, esc(u.username()), "<p>" + esc(u.username()) + "さんのページです。</p>");
    }

    /** The register page: its form makes an account, then goes on to the login page, as ChalkRegisterWebFragment expects. */
    private Reply register(Call call) {
        Map<String, String> f = call.form();
        String name = f.getOrDefault("username", ""), email = f.getOrDefault("email", ""), password = f.getOrDefault("password", "");
        String error = null;
        if (call.post()) {
            if (name.isBlank() || !email.contains("@") || password.length() < 6) {
                error = "名前、メールアドレス、6文字以上のパスワードを入力してください。";
            } else if (data.users().stream().anyMatch(u -> email.equalsIgnoreCase(u.email()))) {
                error = "このメールアドレスは登録済みです。";
            } else {
                data.users().add(new User(java.util.UUID.randomUUID().toString(), name, email, password, null, false, false,
                        false, null, new ArrayList<>(), null, null));
                return redirect(call.ex(), call.root() + "login");
            }
        }
        return html(200, "新規登録", (error != null ? "<p>" + error + "</p>" : "") + "<form method=\"post\">"
                + "<input name=\"username\"><input name=\"email\" type=\"email\"><input name=\"password\" type=\"password\">"
                + "<button>登録</button></form>");
    }

    private static Reply redirect(HttpExchange ex, String location) {
        ex.getResponseHeaders().set("Location", location);
        return new Reply(302, "text/plain", new byte[0]);
    }

    private Reply login(HttpExchange ex, String body) {
        String email, password;
        try {
            JsonObject user = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("AppUser");
            email = user.get("email").getAsString();
            password = user.get("password").getAsString();
        } catch (RuntimeException e) {
            return json(400, FAIL);
        }
        for (User u : data.users()) {
            if (!u.bot() && email.equalsIgnoreCase(u.email()) && password.equals(u.password())) {
                String sid = new BigInteger(130, random).toString(32);
                sessions.put(sid, u.id());
                ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + sid + "; Path=/; HttpOnly");
                return json(200, map("success", true, "username", u.username()));
            }
        }
        return json(200, FAIL);
    }

    /** Stores a message from sender; it is unread for, and pushed to, every other human member. */
    private Reply addTalking(Chat chat, User sender, Map<String, String> form, boolean answerId) {
        String body = form.get("body");
        String stampId = form.get("stamp_id");
        if (body == null && stampId == null) return json(400, FAIL);
        String created = form.getOrDefault("created", "");
        Talking t = new Talking(String.valueOf(++lastTalkingId), sender.id(), body, stampId,
                created.matches("\\d+") ? Long.parseLong(created) : System.currentTimeMillis() / 1000);
        chat.talkings().add(t);
        for (String memberId : chat.members()) {
            User member = user(memberId);
            if (memberId.equals(sender.id()) || member == null || member.bot()) continue;
            chat.unread().add(memberId);
            tokens.forEach((token, owner) -> {
                if (owner.equals(memberId)) {
                    Map<String, String> push = new LinkedHashMap<>();
                    push.put("chat_id", chat.id());
                    push.put("title", sender.username());
                    push.put("body", body != null ? body : "スタンプ");
                    push.put("read", "false");
                    if (body != null && body.matches("skyway://(request|group)\\b.*")) {  // a call: who calls whom
                        push.put("chalk", GSON.toJson(map("peer_id", sender.id(), "peer_name", sender.username(),
                                "peer_to_id", memberId, "peer_to_name", member.username())));
                    }
                    pushes.computeIfAbsent(token, k -> new ArrayList<>()).add(push);
                }
            });
        }
        return json(200, answerId ? map("success", true, "data", map("id", t.id())) : map("success", true));
    }

    private List<Object> chats(User me, boolean rom) {
        List<Object> list = new ArrayList<>();
        data.chats().stream().filter(c -> (rom ? c.roms() : c.members()).contains(me.id()))
                .sorted(Comparator.comparingLong(ChalkServer::lastActivity).reversed()).forEach(c -> {
                    List<Object> members = new ArrayList<>();
                    for (String id : c.members()) {
                        User u = user(id);
                        if (u != null && !id.equals(me.id())) {
                            members.add(map("AppUser", map("id", u.id(), "username", u.username(), "phone", u.phone(),
                                    "is_hotel_room_owner", u.isHotelRoomOwner()), "Icon", List.of()));
                        }
                    }
                    List<Object> last = new ArrayList<>();
                    c.talkings().stream().max(Comparator.comparingLong(Talking::created)
                            .thenComparingInt(t -> Integer.parseInt(t.id()))).ifPresent(t -> last.add(
                            map("body", t.body(), "stamp_id", t.stampId(), "chat_file_id", null, "created", t.created())));
                    list.add(map("id", c.id(), "has_unread", c.unread().contains(me.id()), "Member", members,
                            "last_talkings", last));
                });
        return list;
    }

    private List<Object> friends(User me, boolean publishedOnly) {
        List<Object> list = new ArrayList<>();
        for (Friend f : data.friends()) {
            String id = f.userId().equals(me.id()) ? f.friendId() : f.friendId().equals(me.id()) ? f.userId() : null;
            User u = user(id);
            if (u == null || publishedOnly && !u.published()) continue;
            list.add(map("AppUser", map("id", u.id(), "username", u.username()), "created", f.created(),
                    "UserExtra", map("decade", u.decade()), "interests", orEmpty(u.interests()), "Icon", List.of(),
                    "friend_id", u.id()));
        }
        return list;
    }

    private Map<String, Object> talking(Chat chat, Talking t) {
        User u = user(t.userId());
        return map("id", t.id(), "chat_id", chat.id(), "user_id", t.userId(), "body", t.body(), "stamp_id", t.stampId(),
                "chat_file_id", null, "created", t.created(),
                "user", map("id", t.userId(), "username", u != null ? u.username() : null));
    }

    private Reply stampImage(String file) {
        for (StampCategory c : data.stampCategories()) {
            if (file.equals("category_" + c.id() + ".png")) return png(c.color(), false);
            for (Stamp s : c.stamps()) {
                if (file.equals("stamp_" + s.id() + ".png")) return png(s.color(), false);
            }
        }
        return json(404, FAIL);
    }

    private List<String> names(Chat c, User me) {
        List<String> names = new ArrayList<>();
        for (String id : c.members()) {
            User u = user(id);
            if (u != null && !id.equals(me.id())) names.add(u.username());
        }
        return names;
    }

    User user(String id) {
        return id == null ? null : data.users().stream().filter(u -> u.id().equals(id)).findFirst().orElse(null);
    }

    Chat chat(String id) {
        return id == null ? null : data.chats().stream().filter(c -> c.id().equals(id)).findFirst().orElse(null);
    }

    private static long lastActivity(Chat c) {
        return Math.max(c.created(), c.talkings().stream().mapToLong(Talking::created).max().orElse(0));
    }

    /** The first session cookie in the request that names a live session. */
    private String sessionId(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : header.split("[;,]")) {
                String p = part.trim();
                if (p.startsWith(COOKIE + "=") && sessions.containsKey(p.substring(COOKIE.length() + 1))) {
                    return p.substring(COOKIE.length() + 1);
                }
            }
        }
        return null;
    }

    static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), UTF_8),
                    i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), UTF_8));
        }
        return m;
    }

    /** An ordered map from key, value pairs; values may be null. */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Reply json(int status, Object value) {
        return new Reply(status, "application/json; charset=UTF-8", GSON.toJson(value).getBytes(UTF_8));
    }

    static Reply html(int status, String title, String body) {
        String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>\n<body><h1>"
                + title + "</h1>\n" + body + "\n</body></html>\n";
        return new Reply(status, "text/html; charset=UTF-8", page.getBytes(UTF_8));
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A 64x64 PNG holding one solid shape: a circle (transparent corners) or a full square. */
    static Reply png(String color, boolean round) {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.decode(color));
        if (round) {
            g.fillOval(0, 0, 64, 64);
        } else {
            g.fillRect(0, 0, 64, 64);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new Reply(200, "image/png", out.toByteArray());
    }

    /** The parts of a multipart/form-data body, by name (a repeated name keeps its last part). */
    static Map<String, Part> multipart(Call call) {
        Map<String, Part> parts = new LinkedHashMap<>();
        String type = call.ex().getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) return parts;
        byte[] delimiter = ("--" + type.substring(b + 9).replace("\"", "").trim()).getBytes(UTF_8);
        byte[] raw = call.raw();
        int start = indexOf(raw, delimiter, 0);
        while (start >= 0) {
            int headers = start + delimiter.length + 2;  // past the delimiter and its CRLF
            int end = indexOf(raw, delimiter, headers);
            if (end < 0 || headers > raw.length) break;
            int blank = indexOf(raw, "\r\n\r\n".getBytes(UTF_8), headers);
            if (blank < 0 || blank > end) break;
            String head = new String(raw, headers, blank - headers, UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(raw, blank + 4, Math.max(blank + 4, end - 2));  // less the CRLF before the delimiter
            String name = param(head, "name"), file = param(head, "filename");
            java.util.regex.Matcher m = Pattern.compile("(?i)Content-Type:\\s*([^\r\n]+)").matcher(head);
            if (name != null) parts.put(name, new Part(name, file, m.find() ? m.group(1).trim() : null, content));
            start = end;
        }
        return parts;
    }

    private static String param(String head, String key) {
        java.util.regex.Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    static <T> List<T> orEmpty(List<T> list) {
        return list != null ? list : new ArrayList<>();
    }
}
