// Stand-in for the weather and geocode API (weather/geocode.json and weather/forecast.json at the address of the
// setting chalk.weather.url) that ChalkParamData calls, which cannot be had here. Not part of the app: it answers
// from the latitude and longitude it is given, naming the nearest of a few places (or the coordinates) and working
// out a forecast from them; no session is needed.
package chalkstub;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Map;

import static chalkstub.ChalkServer.json;
import static chalkstub.ChalkServer.map;

final class ForecastApi implements ChalkServer.Area {
    static final String ROOT = "forecast-app/weather/";
    private static final Object[][] PLACES = {{"東京都千代田区", 35.694, 139.754}, {"大阪府大阪市北区", 34.706, 135.498},
            {"北海道札幌市中央区", 43.055, 141.341}, {"長野県北安曇郡白馬村", 36.698, 137.862}};
    private static final String[] DIRECTIONS = {"北", "北東", "東", "南東", "南", "南西", "西", "北西"};

    @Override
    public ChalkServer.Reply route(ChalkServer.Call call) {
        if (!call.path().startsWith(ROOT)) return null;
        Map<String, String> q = call.query();
        String lat = q.getOrDefault("lat", ""), lng = q.getOrDefault("lng", "");
        if (!lat.matches("-?\\d+(\\.\\d+)?") || !lng.matches("-?\\d+(\\.\\d+)?")) return json(200, map("success", false));
        double la = Double.parseDouble(lat), ln = Double.parseDouble(lng);
        String place = String.format("緯度%.2f 経度%.2f", la, ln);
        double best = 0.3;  // about 30 km
        for (Object[] p : PLACES) {
            double d = Math.hypot(la - (double) p[1], ln - (double) p[2]);
            if (d < best) {
                best = d;
                place = (String) p[0];
            }
        }
        if (call.path().equals(ROOT + "geocode.json")) return json(200, map("success", true, "data", place));
        if (!call.path().equals(ROOT + "forecast.json")) return json(404, map("success", false));
        long high = Math.round(38 - 0.6 * Math.abs(la)), wind = Math.floorMod(Math.round(la * 7 + ln * 3), 9) + 1;
        String[] kinds = {"晴れ", "くもり", "雨"};
        // the forecast is for three hours after the hour it is issued
        String at = ZonedDateTime.now(ZoneId.of("Asia/Tokyo")).truncatedTo(ChronoUnit.HOURS).plusHours(3)
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        return json(200, map("success", true, "data", map("datetime", at, "place", place,
                "weather", high <= 3 ? "雪" : kinds[Math.floorMod(Math.round(la * 10 + ln * 10), 3)],
                "high_temperature", high + "℃", "low_temperature", (high - 8) + "℃",
                "humidity", (40 + Math.floorMod(Math.round(ln * 10), 50)) + "%",
                "wind_direction", DIRECTIONS[Math.floorMod(Math.round(la * 100), 8)], "wind", wind + "m/s",
                "wind_type", wind < 4 ? "弱い" : wind < 7 ? "やや強い" : "強い")));
    }
}
