// Stand-in for the Chalk server's friends and groups: the add-friend page (by e-mail), group invites
// (chats/with_many.json) and the read-only "group BCC" users of a chat (rom_talkings), which cannot be
// had here. Not part of the app: a test and demo helper. Its state is the core's friends and chats.
package chalkstub;

import java.util.ArrayList;
import java.util.List;

import static chalkstub.ChalkServer.html;
import static chalkstub.ChalkServer.json;
import static chalkstub.ChalkServer.map;

final class FriendsArea implements ChalkServer.Area {
    private static final String FORM = "<form method=\"post\"><input name=\"email\" type=\"email\"><button>追加</button></form>";
    private final ChalkServer server;

    FriendsArea(ChalkServer server) {
        this.server = server;
    }

    @Override
    public ChalkServer.Reply route(ChalkServer.Call call) {
        String path = call.path();
        if (!path.equals("friends/add") && !path.startsWith("rom_talkings/") && !path.equals("chats/with_many.json")
                || path.equals("rom_talkings/chats.json")) return null;
        ChalkServer.User me = call.me();
        if (me == null) return call.login();
        if (path.equals("friends/add")) return addFriend(me, call.post() ? call.form().get("email") : null);

        String chatId = path.startsWith("rom_talkings/authorized/") ? call.lastSegment() : call.query().get("chat_id");
        ChalkServer.Chat chat = server.chat(chatId);
        if (chat == null) return json(404, map("success", false));
        if (!chat.members().contains(me.id())) return json(403, map("success", false));
        if (path.startsWith("rom_talkings/authorized/")) {
            List<Object> list = new ArrayList<>();
            for (String id : chat.roms()) {
                ChalkServer.User u = server.user(id);
                if (u != null) list.add(map("AppUser", map("id", u.id(), "username", u.username()), "Icon", List.of()));
            }
            return json(200, list);
        }
        String userId = call.query().get(path.startsWith("chats/") ? "id" : "user_id");
        boolean done;
        switch (path) {
            case "chats/with_many.json":  // the friend joins: the chat is a group for all its members
                done = isFriend(me.id(), userId) && !chat.members().contains(userId) && chat.members().add(userId);
                break;
            case "rom_talkings/add.json":
                done = isFriend(me.id(), userId) && !chat.members().contains(userId) && !chat.roms().contains(userId)
                        && chat.roms().add(userId);
                break;
            case "rom_talkings/delete.json":
                done = chat.roms().remove(userId);
                break;
            default:
                return json(404, map("success", false));
        }
        return json(200, map("success", done));
    }

    /** The page without an e-mail is the form; with one, both users list each other as friends. */
    private ChalkServer.Reply addFriend(ChalkServer.User me, String email) {
        if (email == null) return html(200, "友達追加", FORM);
        ChalkServer.User u = server.data.users().stream()
                .filter(x -> !x.bot() && email.trim().equalsIgnoreCase(x.email())).findFirst().orElse(null);
        if (u == null || u.id().equals(me.id())) return html(404, "友達追加", "<p>そのメールアドレスのユーザーはいません。</p>" + FORM);
        if (isFriend(me.id(), u.id())) return html(200, "友達追加", "<p>" + ChalkServer.esc(u.username()) + "さんは既に友達です。</p>" + FORM);
        server.data.friends().add(new ChalkServer.Friend(me.id(), u.id(), System.currentTimeMillis() / 1000));
        return html(200, "友達追加", "<p>" + ChalkServer.esc(u.username()) + "さんを友達に追加しました。</p>" + FORM);
    }

    private boolean isFriend(String a, String b) {
        return server.data.friends().stream().anyMatch(f -> f.userId().equals(a) && f.friendId().equals(b)
                || f.userId().equals(b) && f.friendId().equals(a));
    }
}
