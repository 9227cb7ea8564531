// Stand-in for the emergency mail API (POST my_api/t119_message.php at the address of the setting chalk.t119.url)
// that ChalkT119ParamFragment calls, which cannot be had here. Not part of the app: it keeps every message it is
// sent (a mail catcher) and refuses one without a valid address, title or body; no session is needed.
package chalkstub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static chalkstub.ChalkServer.json;
import static chalkstub.ChalkServer.map;

public final class EmergencyMailApi implements ChalkServer.Area {
    static final String PATH = "emergency-mail/my_api/t119_message.php";
    /** The messages sent, oldest first: created, email, title, body. */
    public final List<Map<String, String>> sent = new ArrayList<>();

    @Override
    public void reset() {
        sent.clear();
    }

    @Override
    public ChalkServer.Reply route(ChalkServer.Call call) {
        if (!call.path().equals(PATH)) return null;
        Map<String, String> f = call.form();
        boolean ok = call.post() && f.getOrDefault("email", "").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
                && !f.getOrDefault("title", "").isEmpty() && !f.getOrDefault("body", "").isEmpty();
        if (ok) sent.add(Map.of("created", f.getOrDefault("created", ""), "email", f.get("email"), "title", f.get("title"),
                "body", f.get("body")));
        return json(ok ? 200 : 400, map("success", ok));
    }
}
