// Stand-in for the ski parts of the Chalk app's server (ski logs, ski posts with their pictures and videos, the posts
// pages) and for the OpenStreetMap tile server (plain PNG tiles, one colour per zoom level), which cannot be had here.
// Not part of the app: a test and demo helper. State lives in memory; the seed is two posts of 佐藤花子 (a photo, a video).
package chalkstub;

import static chalkstub.ChalkServer.FAIL;
import static chalkstub.ChalkServer.json;
import static chalkstub.ChalkServer.map;

import com.google.gson.JsonParser;

import java.awt.Color;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

final class SkiArea implements ChalkServer.Area {
    /** The daily token's secret that the app's debug log list is built with. */
    private static final String API_SECRET = "YOUR_API_SECRET";

    record Log(String id, String userId, String type, String data, String created, String place) {}
    record Post(String id, String userId, Map<String, String> fields, List<ChalkServer.Part> files) {}

    private final ChalkServer server;
    private final List<Log> logs = new ArrayList<>();
    private final List<Post> posts = new ArrayList<>();
    private int lastId;

    SkiArea(ChalkServer server) {
        this.server = server;
    }

    @Override
    public void reset() {
        logs.clear();
        posts.clear();
        lastId = 0;
        ChalkServer.Reply png = ChalkServer.png("#FFB300", false);
        posts.add(new Post(String.valueOf(++lastId), "00000000-0000-0000-0000-000000000002", Map.of("data[place]", "安比高原スキー場",
                "data[lat]", "39.990000", "data[lng]", "140.970000", "data[alt]", "900.000000", "data[comment]", "新雪でした",
                "data[created]", "2026-01-10 10:00:00"), List.of(new ChalkServer.Part("data[Picture][0][file]", "Picture.jpg", "image/png", png.body()))));
        posts.add(new Post(String.valueOf(++lastId), "00000000-0000-0000-0000-000000000002", Map.of("data[place]", "観光",
                "data[lat]", "39.995000", "data[lng]", "140.960000", "data[alt]", "800.000000", "data[comment]", "リフトから",
                "data[created]", "2026-01-10 11:00:00"), List.of(new ChalkServer.Part("data[Picture][0][file]", "Picture.jpg", "image/png", png.body()),
                new ChalkServer.Part("data[Picture][1][file]", "Video.mp4", "video/mp4", new byte[]{0, 0, 0, 24}))));
    }

    @Override
    public ChalkServer.Reply route(ChalkServer.Call call) {
        String path = call.path();
        // In this stub, the x and y in the path are never read, so every tile of one zoom level is
        // the same flat colour. The OpenStreetMap tile server instead returns the map image of the
        // area that z, x and y select.
        if (path.startsWith("tiles/")) {  // tiles/<z>/<x>/<y>.png
            int zoom = Integer.parseInt(path.split("/")[1]);
            return ChalkServer.png(String.format("#%06X", Color.HSBtoRGB(zoom / 20f, 0.3f, 0.95f) & 0xFFFFFF), false);
        }
        if (path.startsWith("skiing_pictures_api/file/")) {  // skiing_pictures_api/file/<post>/<n>
            String[] p = path.split("/");
            Post post = post(p[2]);
            if (post == null || Integer.parseInt(p[3]) >= post.files().size()) return json(404, FAIL);
            ChalkServer.Part f = post.files().get(Integer.parseInt(p[3]));
            return new ChalkServer.Reply(200, f.type(), f.data());
        }
        if (path.equals("all_skiing_logs_api/index.json")) {
            if (!("Bearer " + sha1(new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + API_SECRET))
                    .equals(call.ex().getRequestHeaders().getFirst("Authorization"))) return json(401, FAIL);
            List<Object> list = new ArrayList<>();
            for (Log l : logs) {
                if (l.type().equals(call.query().get("type"))) {
                    list.add(map("id", l.id(), "created", l.created(), "data", JsonParser.parseString(l.data())));
                }
            }
            return json(200, list);
        }
        if (path.equals("skiing_pictures")) {
            String userId = call.query().get("user_id");
            ChalkServer.User u = server.user(userId);
            StringBuilder sb = new StringBuilder("<ul>");
            for (Post p : posts) {
                if (userId != null && !userId.equals(p.userId())) continue;
                Map<String, String> f = p.fields();
                sb.append("<li>").append(ChalkServer.esc(server.user(p.userId()).username())).append(" ")
                        .append(ChalkServer.esc(f.get("data[created]"))).append(" ").append(ChalkServer.esc(f.get("data[place]")))
                        .append("<p>").append(ChalkServer.esc(f.get("data[comment]"))).append("</p>");
                if (!p.files().isEmpty()) sb.append("<img src=\"").append(call.root()).append(file(p, 0)).append("\">");
                sb.append("</li>");
            }
            return ChalkServer.html(200, u != null ? ChalkServer.esc(u.username()) + "の投稿" : "投稿タイムライン", sb.append("</ul>").toString());
        }
        if (path.equals("skiing_pictures_api/index.json")) {  // published posts, open to all
            String userId = call.query().get("user_id");
            List<Object> list = new ArrayList<>();
            for (Post p : posts) {
                if (userId == null || userId.equals(p.userId())) list.add(post(p, call.root()));
            }
            return json(200, list);
        }
        if (!path.startsWith("skiing_logs_api/") && !path.startsWith("skiing_pictures_api/")) return null;
        ChalkServer.User me = call.me();
        if (me == null) return call.login();
        String id = call.lastSegment();
        switch (path) {
            case "skiing_logs_api/add.json": {
                Map<String, String> f = call.form();
                if (!call.post() || f.get("data[data]") == null || f.get("data[created]") == null) return json(400, FAIL);
                Log l = new Log(String.valueOf(++lastId), me.id(), f.get("data[type]"), f.get("data[data]"),
                        f.get("data[created]").replaceFirst("\\.\\d+$", ""), f.get("data[place]"));
                logs.add(l);
                return json(200, map("success", true, "data", map("id", l.id())));
            }
            case "skiing_pictures_api/add.json": {
                Map<String, String> fields = new LinkedHashMap<>();
                List<ChalkServer.Part> files = new ArrayList<>();
                for (ChalkServer.Part part : ChalkServer.multipart(call).values()) {
                    if (part.fileName() == null) {
                        fields.put(part.name(), part.text());
                    } else if (part.fileName().matches("(?i).+\\.(jpe?g|png|mp4|mov)")) {
                        files.add(part);
                    } else {
                        return json(400, map("success", false, "message", "unsupported file " + part.fileName()));
                    }
                }
                if (!call.post() || fields.get("data[lat]") == null || fields.get("data[created]") == null) return json(400, FAIL);
                Post p = new Post(String.valueOf(++lastId), me.id(), fields, files);
                posts.add(p);
                return json(200, map("success", true, "data", map("id", p.id())));
            }
            default:
                break;
        }
        if (path.startsWith("skiing_logs_api/delete/")) {
            return json(200, map("success", logs.removeIf(l -> l.id().equals(id) && l.userId().equals(me.id()))));
        }
        if (path.startsWith("skiing_pictures_api/delete/")) {
            return json(200, map("success", posts.removeIf(p -> p.id().equals(id) && p.userId().equals(me.id()))));
        }
        return json(404, FAIL);
    }

    private Post post(String id) {
        return posts.stream().filter(p -> p.id().equals(id)).findFirst().orElse(null);
    }

    private static String file(Post p, int n) {
        return "skiing_pictures_api/file/" + p.id() + "/" + n;
    }

    /** A post as the app's map reads it: coordinates as strings, pictures (photo or video thumbnail) and files (video). */
    private Map<String, Object> post(Post p, String root) {
        Map<String, String> f = p.fields();
        List<Object> pictures = new ArrayList<>(), files = new ArrayList<>();
        if (!p.files().isEmpty()) pictures.add(map("paths", map("thumbnail", root + file(p, 0), "full", root + file(p, 0))));
        if (p.files().size() > 1) files.add(map("paths", map("video", root + file(p, 1))));
        return map("id", p.id(), "user_id", p.userId(), "username", server.user(p.userId()).username(),
                "place", f.get("data[place]"), "lat", f.get("data[lat]"), "lng", f.get("data[lng]"), "alt", f.get("data[alt]"),
                "prefecture_id", f.get("data[prefecture_id]"), "comment", f.get("data[comment]"), "created", f.get("data[created]"),
                "pictures", pictures, "files", files);
    }

    private static String sha1(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
