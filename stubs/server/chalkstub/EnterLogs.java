// Stand-in for the Chalk server's entry/exit part (the app's server cannot be had here; not part of the app):
// enter_logs/send.json e-mails the signed-in user his entry/exit history, read from the entry and exit messages the
// app posted for him; no mail leaves this machine: the mails are kept for a run to read (mails()).
// schedules/add.json?chat_id= adds a schedule to a chat and answers that chat's schedules.
package chalkstub;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public final class EnterLogs implements ChalkServer.Area {
    public record Mail(String to, String subject, String body) {}
    public record Schedule(String id, String chatId, String userId, int activityTypeId, String start, String body) {}

    /** An entry or exit as the app posts it: "入[site]nameさん" or "出[site]nameさん" with a stamp, "[site]nameさん text". */
    private static final Pattern ENTRY_EXIT = Pattern.compile("[入出]\\[[^]]*].*さん|\\[[^]]*].*さん .*");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());
    private static final Pattern START = Pattern.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}");

    private final ChalkServer server;
    private final List<Mail> mails = new ArrayList<>();
    private final List<Schedule> schedules = new ArrayList<>();

    EnterLogs(ChalkServer server) {
        this.server = server;
    }

    @Override
    public ChalkServer.Reply route(ChalkServer.Call call) {
        boolean send = call.path().equals("enter_logs/send.json");
        if (!send && !call.path().equals("schedules/add.json")) return null;
        ChalkServer.User me = call.me();
        if (me == null) return call.login();
        if (send) {
            StringBuilder body = new StringBuilder(me.username() + "さんの出勤退勤履歴\n");
            server.data.chats().stream().filter(c -> c.members().contains(me.id()))
                    .flatMap(c -> c.talkings().stream()).filter(t -> t.userId().equals(me.id()) && t.body() != null
                            && ENTRY_EXIT.matcher(t.body()).matches())
                    .sorted(Comparator.comparingLong(ChalkServer.Talking::created))
                    .forEach(t -> body.append(TIME.format(Instant.ofEpochSecond(t.created()))).append(' ').append(t.body()).append('\n'));
            mails.add(new Mail(me.email(), "出勤退勤履歴", body.toString()));
            return ChalkServer.json(200, ChalkServer.map("success", true));
        }
        String chatId = call.query().get("chat_id");
        ChalkServer.Chat chat = server.chat(chatId);
        if (chat == null) return ChalkServer.json(404, List.of());
        if (!chat.members().contains(me.id())) return ChalkServer.json(403, List.of());
        Map<String, String> form = call.form();
        String type = form.getOrDefault("data[Schedule][activity_type_id]", "");
        String start = form.getOrDefault("data[Schedule][start]", "");
        if (!call.post() || !chatId.equals(form.get("data[Schedule][chat_id]")) || !type.matches("\\d+")
                || !START.matcher(start).matches()) {
            return ChalkServer.json(400, List.of());
        }
        schedules.add(new Schedule(String.valueOf(schedules.size() + 1), chatId, me.id(), Integer.parseInt(type), start,
                form.get("data[Schedule][body]")));
        List<Object> list = new ArrayList<>();
        for (Schedule s : schedules) {
            if (s.chatId().equals(chatId)) {
                list.add(ChalkServer.map("Schedule", ChalkServer.map("id", s.id(), "chat_id", s.chatId(), "user_id", s.userId(),
                        "activity_type_id", s.activityTypeId(), "start", s.start(), "body", s.body())));
            }
        }
        return ChalkServer.json(200, list);
    }

    @Override
    public void reset() {
        mails.clear();
        schedules.clear();
    }

    /** The mails sent so far (to, subject, body), oldest first. */
    public List<Mail> mails() {
        synchronized (server) {
            return List.copyOf(mails);
        }
    }

    public List<Schedule> schedules() {
        synchronized (server) {
            return List.copyOf(schedules);
        }
    }
}
