// Stand-in for the Chalk server's boards (thread_boards_api, thread_boards_comments_api with the posted picture and
// movie files), reactions (users_reactions_api) and timeline (timeline_boards_api), which cannot be had here. Not part
// of the app: a test and demo helper. State lives in memory, seeded from seed-boards.json.
package chalkstub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static chalkstub.ChalkServer.FAIL;
import static chalkstub.ChalkServer.json;
import static chalkstub.ChalkServer.map;

/**
 * Answers the board, comment, reaction and timeline paths, and serves the stored files. The seeded
 * lists live in memory until the next reset.
 */
final class BoardArea implements ChalkServer.Area {
    /**
     * members must stay mutable, because a joined/ call adds to it. reset copies each seeded list
     * into an ArrayList for that reason.
     */
    record Board(String id, String name, String userId, List<String> members) {}
    /** images: seeded colours, or after reset the names of picture files; movie: a movie file's name or null. */
    record Comment(String id, String boardId, String userId, String title, String body, String type, String created,
                   List<String> images, String movie) {}
    /**
     * A user may hold at most one reaction per model, foreign key and type id; add.json enforces
     * this with a 409.
     */
    record Reaction(String id, String userId, String model, String foreignKey, int reactionTypeId) {}
    /**
     * images holds colour names that reset turns into PNG files; movie only says whether to add an
     * empty MP4.
     */
    record SeedComment(String id, String boardId, String userId, String title, String body, String type, String created,
                       List<String> images, boolean movie) {}
    record Seed(List<Board> boards, List<SeedComment> comments, List<Reaction> reactions) {}

    private final ChalkServer server;
    private List<Board> boards;
    private List<Comment> comments;
    private List<Reaction> reactions;
    /**
     * The keys are the names keep hands out, such as "101.png"; the value is the whole reply
     * served for that name.
     */
    private final Map<String, ChalkServer.Reply> files = new HashMap<>();  // board_files/<name> -> its content
    /**
     * A single counter numbers the file names, new comment ids and new reaction ids alike.
     */
    private int lastId;

    BoardArea(ChalkServer server) {
        this.server = server;
    }

    @Override
    public void reset() {
        // Everything is rebuilt from the seed, and the files are cleared. With lastId back at 100,
        // a first seeded comment with two colours gets "101.png" and "102.png".
        Seed seed = ChalkServer.seed("seed-boards.json", Seed.class);
        files.clear();
        lastId = 100;
        boards = new ArrayList<>();
        for (Board b : seed.boards()) boards.add(new Board(b.id(), b.name(), b.userId(), new ArrayList<>(b.members())));
        comments = new ArrayList<>();
        for (SeedComment c : seed.comments()) {
            List<String> images = new ArrayList<>();
            for (String color : c.images()) images.add(keep(ChalkServer.png(color, false), ".png"));
            // A seeded movie is an empty body with status 200 and type video/mp4.
            String movie = c.movie() ? keep(new ChalkServer.Reply(200, "video/mp4", new byte[0]), ".mp4") : null;
            comments.add(new Comment(c.id(), c.boardId(), c.userId(), c.title(), c.body(), c.type(), c.created(), images, movie));
        }
        reactions = new ArrayList<>(seed.reactions());
    }

    /**
     * Bumps the shared counter, so after reset the first name is 101 plus ext. ext may be empty,
     * giving a bare number.
     */
    private String keep(ChalkServer.Reply file, String ext) {
        String name = (++lastId) + ext;
        files.put(name, file);
        return name;
    }

    @Override
    public ChalkServer.Reply route(ChalkServer.Call call) {
        String path = call.path();
        // Stored files are looked up before the login check, so they are served without a session.
        // An unknown name gets 404.
        if (path.startsWith("board_files/")) {
            ChalkServer.Reply file = files.get(path.substring("board_files/".length()));
            return file != null ? file : json(404, FAIL);
        }
        if (!path.matches("(thread_boards_api|thread_boards_comments_api|users_reactions_api|timeline_boards_api)/.*")) {
            // null means the path is not one of this area's, so no reply is made here.
            return null;
        }
        ChalkServer.User me = call.me();
        // Every remaining path needs a logged-in user. Without one, the call's login reply is
        // returned.
        if (me == null) return call.login();
        Map<String, String> q = call.query();
        // For the joined/, add/ and delete/ paths, the last segment is the board, comment or
        // reaction id.
        String id = call.lastSegment();
        if (path.equals("thread_boards_api/index.json")) {
            List<Object> list = new ArrayList<>();
            for (Board b : boards) {
                // With joined=true only boards listing the caller as a member are returned; any
                // other value returns every board.
                if (!"true".equals(q.get("joined")) || b.members().contains(me.id())) {
                    list.add(map("ThreadBoard", map("id", b.id(), "name", b.name(), "user_id", b.userId())));
                }
            }
            return json(200, list);
        }
        if (path.startsWith("thread_boards_api/joined/")) {
            Board b = board(id);
            ChalkServer.Chat chat = server.chat(id);  // a talk without a board gets one when a member first opens it
            // A talk id whose chat lists the caller gets a board on first open, owned by the
            // caller. The next line then makes the caller a member; repeat calls add nothing
            // twice.
            if (b == null && chat != null && chat.members().contains(me.id())) boards.add(b = new Board(id, "掲示板", me.id(), new ArrayList<>()));
            if (b == null) return json(404, FAIL);
            if (!b.members().contains(me.id())) b.members().add(me.id());
            return json(200, map("success", true));
        }
        if (path.equals("thread_boards_comments_api/index.json")) {
            // Created strings in yyyy-MM-dd HH:mm:ss form sort chronologically as text. The
            // default compares ids as numbers, so "99" comes before "101".
            Comparator<Comment> order = "created".equals(q.get("sort")) ? Comparator.comparing(Comment::created)
                    : Comparator.comparingInt(c -> Integer.parseInt(c.id()));
            if ("desc".equals(q.get("direction"))) order = order.reversed();
            // Pages are counted from 1: page 3 with limit 20 skips 40 comments. A page below 1
            // gives a negative skip, which Stream.skip rejects.
            int limit = Integer.parseInt(q.getOrDefault("limit", "20")), page = Integer.parseInt(q.getOrDefault("page", "1"));
            List<Object> list = new ArrayList<>();
            // A missing thread_board_id matches no comment, so the list is empty.
            comments.stream().filter(c -> c.boardId().equals(q.get("thread_board_id"))).sorted(order)
                    .skip((long) (page - 1) * limit).limit(limit).forEach(c -> list.add(comment(call, c)));
            return json(200, list);
        }
        if (path.startsWith("thread_boards_comments_api/add/")) {
            Board b = board(id);
            if (b == null) return json(404, FAIL);
            // A missing board gives 404 before the method and membership checks give 403.
            if (!call.post() || !b.members().contains(me.id())) return json(403, FAIL);
            Map<String, ChalkServer.Part> parts = ChalkServer.multipart(call);
            List<String> images = new ArrayList<>();
            // Images are read from index 0 up to the first missing index: with parts 0, 1 and 3,
            // only 0 and 1 are kept.
            for (int i = 0; parts.containsKey("data[Image][" + i + "][file]"); i++) images.add(upload(parts.get("data[Image][" + i + "][file]")));
            ChalkServer.Part movie = parts.get("data[MovieFile][0][file]");
            Comment c = new Comment(String.valueOf(++lastId), b.id(), me.id(), text(parts, "title"), text(parts, "body"),
                    text(parts, "type"), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), images,
                    movie != null ? upload(movie) : null);
            comments.add(c);
            return json(200, map("success", true, "data", map("id", c.id())));
        }
        if (path.startsWith("thread_boards_comments_api/delete/")) {
            Comment c = comments.stream().filter(x -> x.id().equals(id)).findFirst().orElse(null);
            if (c == null) return json(404, FAIL);
            // Only the comment's author or the owner of its board may delete it.
            if (!me.id().equals(c.userId()) && !me.id().equals(board(c.boardId()).userId())) return json(403, FAIL);
            comments.remove(c);
            return json(200, map("success", true));
        }
        if (path.equals("users_reactions_api/index.json")) {
            List<Object> list = new ArrayList<>();
            for (Reaction r : reactions) {
                if (r.model().equals(q.get("model")) && r.foreignKey().equals(q.get("foreign_key"))
                        && String.valueOf(r.reactionTypeId()).equals(q.get("reaction_type_id"))) {
                    list.add(map("UsersReaction", map("id", r.id(), "user_id", r.userId(), "model", r.model(),
                            "foreign_key", r.foreignKey(), "reaction_type_id", r.reactionTypeId())));
                }
            }
            return json(200, list);
        }
        if (path.equals("users_reactions_api/add.json")) {
            Map<String, String> f = call.form();
            String key = f.get("foreign_key"), type = f.get("reaction_type_id");
            // Rejects the call with 400 when it is not a POST, a field is missing, or the type id
            // is not all digits.
            if (!call.post() || key == null || type == null || !type.matches("\\d+")) return json(400, FAIL);
            // The foreign key must be an existing comment id, whatever model is named.
            if (comments.stream().noneMatch(c -> c.id().equals(key))) return json(404, FAIL);
            boolean mine = reactions.stream().anyMatch(r -> r.userId().equals(me.id()) && r.foreignKey().equals(key)
                    && r.model().equals(f.get("model")) && r.reactionTypeId() == Integer.parseInt(type));
            if (mine) return json(409, FAIL);
            reactions.add(new Reaction(String.valueOf(++lastId), me.id(), f.get("model"), key, Integer.parseInt(type)));
            return json(200, map("success", true));
        }
        if (path.startsWith("users_reactions_api/delete/")) {
            Reaction r = reactions.stream().filter(x -> x.id().equals(id)).findFirst().orElse(null);
            if (r == null) return json(404, FAIL);
            // Only the user who made a reaction may remove it.
            if (!r.userId().equals(me.id())) return json(403, FAIL);
            reactions.remove(r);
            return json(200, map("success", true));
        }
        if (path.equals("timeline_boards_api/index.json")) {
            // The timeline covers the caller and every friend, with the friendship matched in
            // either direction.
            List<String> mine = new ArrayList<>(List.of(me.id()));
            for (ChalkServer.Friend f : server.data.friends()) {
                if (f.userId().equals(me.id())) mine.add(f.friendId());
                if (f.friendId().equals(me.id())) mine.add(f.userId());
            }
            int page = Integer.parseInt(q.getOrDefault("page", "1"));
            List<Object> list = new ArrayList<>();
            comments.stream().filter(c -> mine.contains(c.userId()))
                    .sorted(Comparator.comparing(Comment::created).thenComparingInt(c -> Integer.parseInt(c.id())).reversed())
                    .skip((page - 1) * 20L).limit(20).forEach(c -> {
                        // Reuses the board-screen shape only to take its Image and MovieFile
                        // lists.
                        Map<String, Object> m = comment(call, c);
                        list.add(map("id", c.id(), "created", c.created(), "user_id", c.userId(), "body", c.body(),
                                "type", c.type(), "image", m.get("Image"), "movie", m.get("MovieFile")));
                    });
            return json(200, list);
        }
        return json(404, FAIL);
    }

    /**
     * Returns the first board with the id, or null when there is none.
     */
    private Board board(String id) {
        return boards.stream().filter(b -> b.id().equals(id)).findFirst().orElse(null);
    }

    private String upload(ChalkServer.Part part) {
        // The extension is taken from the last dot, so "a.b.jpg" is stored as ".jpg". A name
        // without a dot, or no name at all, gives no extension.
        String name = part.fileName() != null ? part.fileName() : "";
        // A part without a content type is served as application/octet-stream.
        return keep(new ChalkServer.Reply(200, part.type() != null ? part.type() : "application/octet-stream", part.data()),
                name.contains(".") ? name.substring(name.lastIndexOf('.')) : "");
    }

    private static String text(Map<String, ChalkServer.Part> parts, String name) {
        // Gives null when the form has no such part.
        return parts.containsKey(name) ? parts.get(name).text() : null;
    }

    /** A comment as the board screens read it: the comment, its author, its pictures and its movie. */
    private Map<String, Object> comment(ChalkServer.Call call, Comment c) {
        // An unknown author still yields the comment, with a null username.
        ChalkServer.User u = server.user(c.userId());
        List<Object> images = new ArrayList<>();
        for (String file : c.images()) {
            String url = call.root() + "board_files/" + file;
            // The thumbnail and full paths are the same URL, built on the call's root.
            images.add(map("id", file, "paths", map("thumbnail", url, "full", url)));
        }
        // Without a movie, MovieFile is an empty list rather than null.
        List<Object> movies = c.movie() == null ? List.of()
                : List.of(map("paths", map("video", call.root() + "board_files/" + c.movie())));
        return map("ThreadBoardsComment", map("id", c.id(), "thread_board_id", c.boardId(), "user_id", c.userId(),
                        "title", c.title(), "body", c.body(), "type", c.type(), "created", c.created()),
                "User", map("id", c.userId(), "username", u != null ? u.username() : null, "Icon", List.of()),
                "Image", images, "MovieFile", movies);
    }
}
