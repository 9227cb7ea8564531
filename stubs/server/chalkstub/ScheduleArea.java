// Stand-in for the Chalk server's periodic messages (cycle_schedules_api), schedule settings (schedule_settings)
// and weather settings (weathers), which cannot be had here. Not part of the app: each user's records are kept in
// memory and checked as they come in; a record with a missing or malformed field is refused.
package chalkstub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static chalkstub.ChalkServer.json;
import static chalkstub.ChalkServer.map;

public final class ScheduleArea implements ChalkServer.Area {
    private static final List<String> TYPES = List.of("誕生日", "記念日", "通院", "ゴミ出し", "支払い");
    private static final List<String> CYCLES = List.of("everyday", "everyweek", "+15 day", "+28 day", "+1 month",
            "+45 day", "+2 month", "+3 month", "+6 month", "+1 year");
    private static final String TIME = "([01]\\d|2[0-3]):[0-5]\\d";
    private static final String NUMBER = "-?\\d+(\\.\\d+)?";
    private final Map<String, List<Map<String, Object>>> cycles = new HashMap<>();  // user id -> records
    /** user id -> the stored form fields of the schedule setting and of the weather setting. */
    public final Map<String, Map<String, String>> schedules = new HashMap<>(), weathers = new HashMap<>();
    private int lastId;

    @Override
    public void reset() {
        cycles.clear();
        schedules.clear();
        weathers.clear();
        lastId = 0;
    }

    @Override
    public ChalkServer.Reply route(ChalkServer.Call call) {
        String path = call.path();
        if (!path.startsWith("cycle_schedules_api/") && !path.startsWith("schedule_settings/")
                && !path.equals("weathers/add.json")) return null;
        if (call.me() == null) return call.login();
        String me = call.me().id();
        Map<String, String> f = call.form();
        List<Map<String, Object>> mine = cycles.computeIfAbsent(me, k -> new ArrayList<>());
        boolean ok;
        switch (path) {
            case "cycle_schedules_api/index.json":
                return json(200, mine);
            case "cycle_schedules_api/types.json":
                List<Object> types = new ArrayList<>();
                for (int i = 0; i < TYPES.size(); i++) types.add(map("id", String.valueOf(i + 1), "name", TYPES.get(i)));
                return json(200, types);
            case "cycle_schedules_api/add.json":
                String type = f.getOrDefault("cycle_activity_type_id", "");
                ok = call.post() && f.getOrDefault("date", "").matches("\\d{4}-\\d\\d-\\d\\d " + TIME + ":[0-5]\\d")
                        && CYCLES.contains(f.get("cycle")) && type.matches("\\d+")
                        && Integer.parseInt(type) >= 1 && Integer.parseInt(type) <= TYPES.size() && f.get("body") != null;
                if (ok) mine.add(map("id", String.valueOf(++lastId), "date", f.get("date"), "cycle", f.get("cycle"),
                        "body", f.get("body"), "cycle_activity_type", map("id", type, "name", TYPES.get(Integer.parseInt(type) - 1))));
                return json(200, map("success", ok));
            case "schedule_settings/add.json":
                ok = call.post() && f.getOrDefault("data[time]", "").matches(TIME) && latLng(f)
                        && f.getOrDefault("data[with_schedule]", "").matches("[01]")
                        && f.getOrDefault("data[with_about_date]", "").matches("[01]");
                if (ok) schedules.put(me, new LinkedHashMap<>(f));
                return json(200, map("success", ok));
            case "schedule_settings/delete.json":
                return json(200, map("success", schedules.remove(me) != null));
            case "weathers/add.json":
                ok = call.post() && f.getOrDefault("data[time]", "").matches(TIME) && f.getOrDefault("data[time_utc]", "").matches(TIME)
                        && latLng(f) && f.getOrDefault("data[show_location]", "").matches("[01]")
                        && f.getOrDefault("data[type]", "").matches("seismic|") && !f.getOrDefault("data[location]", "").isEmpty();
                if (ok) weathers.put(me, new LinkedHashMap<>(f));
                return json(200, map("success", ok));
            default:
                // cycle_schedules_api/delete/<id>.json
                ok = path.matches("cycle_schedules_api/delete/\\d+\\.json")
                        && mine.removeIf(r -> path.equals("cycle_schedules_api/delete/" + r.get("id") + ".json"));
                return json(200, map("success", ok));
        }
    }

    private static boolean latLng(Map<String, String> f) {
        String lat = f.getOrDefault("data[lat]", ""), lng = f.getOrDefault("data[lng]", "");
        return lat.matches(NUMBER) && lng.matches(NUMBER) && Math.abs(Double.parseDouble(lat)) <= 90
                && Math.abs(Double.parseDouble(lng)) <= 180;
    }
}
