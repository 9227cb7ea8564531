package melsara.android.chalk.mainlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import androidx.fragment.app.Fragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public class SkiMapFragment extends Fragment implements OnMapReadyCallback {

    private Activity mActivity;
    private Fragment mFragment;

    SharedPreferences mPreferences;
    SharedPreferences.Editor mEditor;
    private Gson mGson;

    private Gson maGson;
    private Gson mhGson;

    private String chalkUrl;
    private boolean develop;
    private boolean uploadJson;

    private String userAgent;

    private DateFormat formatter0;
    private DateFormat formatter3;
    private DateFormat formatter5;

    private void plots_upload(String code) {
        upload_indicator(true);

        String json = plotsToJson(code);
        if (json != null) {
            HashMap resort = getResortById(MainActivity.skiCommonData.selectedResort);
            String place = (resort == null) ? "解析" : (String) resort.get("name");
            String created = getPlotsDate();

            String url = String.format("%sskiing_logs_api/add.json", chalkUrl);

            Connect5Class c5 = new Connect5Class(url, mFragment, "plotsUploadLoaded");
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("data[type]", code);
            map.put("data[data]", json);
            map.put("data[created]", created);
            map.put("data[place]", place);
            c5.postMap = map;
            c5.userAgent = userAgent;
            c5.outputError = true;
            c5.outputClass = JSONObject.class;
            c5.request();

            uploadJson = true;
        }
        else {
            upload_indicator(false);
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle("滑走ログがありません");
            builder.setNegativeButton("閉じる", null);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    public void plotsUploadLoaded(JSONObject response, String error) {

        upload_indicator(false);
        if (error == null) {
            HashMap hmap = mhGson.fromJson(response.toString(), HashMap.class);
            String sasah = "公開できませんでした";
            if (hmap != null && hmap.containsKey("success") &&
                    (boolean) hmap.get("success")) {
                ArrayList<HashMap> plots = getPlotList();
                for (int i = 0; i < plots.size(); i++) {
                    HashMap hm = plots.get(i);
                    if (hm.get("date").equals(MainActivity.skiCommonData.selectedDate) != true) {
                        continue;
                    }
                    hm.put("upload", ((HashMap)hmap.get("data")).get("id"));
                    plots.set(i, hm);
                    String json = mGson.toJson(plots);
                    mEditor.putString("plot.list", json);
                    mEditor.apply();
                    break;
                }
                sasah = "公開しました";
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(sasah);
            builder.setNegativeButton("閉じる", null);
            builder.create().show();
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle("アップロードエラー");
            builder.setNegativeButton("閉じる", null);
            builder.create().show();
        }
        uploadJson = false;
    }

    private void plots_server_all_list(String command, int id) {

        upload_indicator(true);

        DateFormat formatterA = new SimpleDateFormat("yyyy-MM-dd");
        String url = String.format("%sall_skiing_logs_api/index.json?type=All", chalkUrl);

        Connect5Class c5 = new Connect5Class(url, mFragment, "plotsServerAllListLoaded");
        final String authKey = "YOUR_API_SECRET";
        // bearer token: SHA-1 of today's date followed by the shared key
        String authorization = String.format("%s%s", formatterA.format(new Date()), authKey);
        try {
            authorization = CommonClass.SHA1(authorization);
            c5.authorization = "Bearer " + authorization;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        HashMap hmap = new HashMap();
        if (command != null) {
            hmap.put("command", command);
            hmap.put("id", id);
        }
        c5.option = hmap;
        c5.outputError = true;
        c5.outputClass = JSONArray.class;
        c5.request();

        uploadJson = true;
    }

    public void plotsServerAllListLoaded(JSONArray response, Object option, String error) {
        upload_indicator(false);

        if (error == null) {
            HashMap hmap = (HashMap) option;
            ArrayList<HashMap> list = maGson.fromJson(response.toString(), ArrayList.class);
            if (hmap.containsKey("command")) {
                String com = (String)hmap.get("command");
                int i_id = (int) hmap.get("id");
                if (com.equals("download_plots")) {
                    int idx = -1;
                    for (int i = 0; i < list.size(); i++) {
                        HashMap h = list.get(i);
                        int id = Integer.parseInt((String)h.get("id"));
                        if (id == i_id) {
                            idx = i;
                            break;
                        }
                    }
                    if (idx >= 0) {
                        download_plots(list.get(idx));
                    }
                    else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setTitle("IDエラー");
                        builder.setNegativeButton("閉じる", null);
                        builder.create().show();
                    }
                }
            }
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle("リスト取得エラー");
            builder.setNegativeButton("閉じる", null);
            builder.create().show();
        }
        uploadJson = false;
    }

    private void download_plots(HashMap hmap) {

        String date = (String) hmap.get("created");
        try {
            date = formatter3.format(formatter0.parse(date));
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }

        if (date != null) {
            // 同じ日付のデータがないか確認
            ArrayList<HashMap> plots = getPlotList();
            AlertDialog.Builder builder;
            for (int i = 0; i < plots.size(); i++) {
                HashMap hm = plots.get(i);
                Object d = hm.get("date");
                if (d.equals(date)) {
                    builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle("同じ日付のデータが存在します。");
                    builder.setNegativeButton("閉じる", null);
                    builder.create().show();
                    return;
                }
            }
            update_plots(date, hmap);
        }
    }

    private void update_plots(String date, HashMap hmap) {

        String tag = String.format("plot.%s", date);
        String json = mGson.toJson(hmap.get("data"));
        mEditor.putString(tag, json);
        mEditor.apply();
        // "plot.list"の復帰と変換
        json = mPreferences.getString("plot.list", null);
        ArrayList<HashMap> plots;
        if (json != null) {
            ArrayList stored = maGson.fromJson(json, ArrayList.class);
            ArrayList<HashMap> plot = new ArrayList<>();
            for (Object obj : stored) {
                if (obj instanceof String) {
                    HashMap nmap = new HashMap();
                    nmap.put("date", obj);
                    plot.add(nmap);
                }
                else if (obj instanceof HashMap) {
                    plot.add((HashMap) obj);
                }
            }
            plots = plot;
        } else {
            plots = new ArrayList<>();
        }
        boolean fDayFound = false;
        for (HashMap hm : plots) {
            Object dd = hm.get("date");
            if (dd.equals(date)) {
                fDayFound = true;
                break;
            }
        }
        if (fDayFound != true) {
            HashMap hm = new HashMap();
            hm.put("date", date);
            hm.put("others", hmap.get("id"));
            plots.add(hm);
        }
        json = mGson.toJson(plots);
        mEditor.putString("plot.list", json);
        mEditor.apply();

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle("追加しました。");
        builder.setNegativeButton("閉じる", null);
        builder.create().show();

    }

    private void plots_server_delete(int id) {

        upload_indicator(true);

        String url = String.format("%sskiing_logs_api/delete/%d.json",
                chalkUrl, id);

        Connect5Class c5 = new Connect5Class(url, mFragment, "plotsServerDeleteLoaded");
        c5.userAgent = userAgent;
        c5.outputClass = JSONObject.class;
        c5.outputError = true;
        c5.request();

        uploadJson = true;
    }

    public void plotsServerDeleteLoaded(JSONObject response, String error) {
        upload_indicator(false);

        if (error == null) {
            HashMap hm = mhGson.fromJson(response.toString(), HashMap.class);
            String sasah = "公開停止できませんでした";
            if (hm != null && hm.containsKey("success") &&
                    (boolean) hm.get("success")) {
                ArrayList<HashMap> plots = getPlotList();
                for (int i = 0; i < plots.size(); i++) {
                    HashMap hmap = plots.get(i);
                    if (hmap.get("date").equals(MainActivity.skiCommonData.selectedDate) != true) {
                        continue;
                    }
                    hmap.remove("upload");
                    plots.set(i, hmap);
                    String json = mGson.toJson(plots);
                    mEditor.putString("plot.list", json);
                    mEditor.apply();
                    break;
                }
                sasah = "公開停止しました";
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(sasah);
            builder.setNegativeButton("閉じる", null);
            builder.create().show();
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle("削除エラー");
            builder.setNegativeButton("閉じる", null);
            builder.create().show();
        }
        uploadJson = false;
    }

    private String getPrefId(String pref) {
        Map<String,String> divi = new HashMap<>(Map.ofEntries(
                Map.entry("1", "北海道"), Map.entry("2", "青森県"), Map.entry("3", "岩手県"),
                Map.entry("4", "宮城県"), Map.entry("5", "秋田県"), Map.entry("6", "山形県"),
                Map.entry("7", "福島県"), Map.entry("8", "茨城県"), Map.entry("9", "栃木県"),
                Map.entry("10", "群馬県"), Map.entry("11", "埼玉県"), Map.entry("12", "千葉県"),
                Map.entry("13", "東京都"), Map.entry("14", "神奈川県"), Map.entry("15", "新潟県"),
                Map.entry("16", "富山県"), Map.entry("17", "石川県"), Map.entry("18", "福井県"),
                Map.entry("19", "山梨県"), Map.entry("20", "長野県"), Map.entry("21", "岐阜県"),
                Map.entry("22", "静岡県"), Map.entry("23", "愛知県"), Map.entry("24", "三重県"),
                Map.entry("25", "滋賀県"), Map.entry("26", "京都府"), Map.entry("27", "大阪府"),
                Map.entry("28", "兵庫県"), Map.entry("29", "奈良県"), Map.entry("30", "和歌山県"),
                Map.entry("31", "鳥取県"), Map.entry("32", "島根県"), Map.entry("33", "岡山県"),
                Map.entry("34", "広島県"), Map.entry("35", "山口県"), Map.entry("36", "徳島県"),
                Map.entry("37", "香川県"), Map.entry("38", "愛媛県"), Map.entry("39", "高知県"),
                Map.entry("40", "福岡県"), Map.entry("41", "佐賀県"), Map.entry("42", "長崎県"),
                Map.entry("43", "熊本県"), Map.entry("44", "大分県"), Map.entry("45", "宮崎県"),
                Map.entry("46", "鹿児島県"), Map.entry("47", "沖縄県")));
        String prefId = "99";
        for (String key : divi.keySet()) {
            if (pref != null && pref.equals(divi.get(key))) {
                prefId = key;
                break;
            }
        }

        return prefId;
    }

    private void media_upload1(HashMap option, ArrayList objects) {
        if (objects == null) {
            upload_indicator(true);
        }
        String pref_id = null;
        if (Geocoder.isPresent()) {
            Geocoder gcoder = new Geocoder(mActivity, Locale.getDefault());
            try {
                List<Address> list = gcoder.getFromLocation((double) option.get("latitude"),
                        (double) option.get("longitude"), 1);
                if (list.size() > 0) {
                    pref_id = getPrefId(list.get(0).getAdminArea());
                }
            }
            catch (IOException e) {}
        }

        if (option.containsKey("type") && option.get("type").equals("image")) {
            String file = makeMediaPath(0, (String) option.get("date"), -1);
            FileInputStream fis1 = null;
            try {
                fis1 = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            }
            media_upload2(fis1, null, 0, option, objects, pref_id);
        }
        else if (option.containsKey("contents")) {
            ArrayList<HashMap> contents = (ArrayList<HashMap>) option.get("contents");
            if (contents.size() == 0) {
                media_upload2(null, null, 0, option, objects, pref_id);
            }
            else {
                for (int i = 0; i < contents.size(); i++) {
                    HashMap hmap = contents.get(i);
                    String t = (String)hmap.get("type");
                    FileInputStream fis1 = null;
                    FileInputStream fis2 = null;
                    if (t.equals("image")) {
                        String file = makeMediaPath(0, (String) option.get("date"), i);
                        try {
                            fis1 = new FileInputStream(file);
                        } catch (FileNotFoundException e) {
                            throw new RuntimeException(e);
                        }
                        media_upload2(fis1, fis2, 0, option, objects, pref_id);
                    }
                    else if (t.equals("video")) {
                        String file1 = makeMediaPath2((String) hmap.get("data"));
                        String file2 = makeMediaPath2((String) hmap.get("thumb"));
                        try {
                            fis1 = new FileInputStream(file1);
                            fis2 = new FileInputStream(file2);
                        } catch (FileNotFoundException e) {
                            throw new RuntimeException(e);
                        }
                        media_upload2(fis2, fis1, 0, option, objects, pref_id);
                    }
                }
            }
        }
    }

    private void media_upload2(FileInputStream fis1, FileInputStream fis2,
                               int mode, HashMap option, ArrayList objects, String prefId) {

        HashMap resort = getResortById(MainActivity.skiCommonData.selectedResort);
        String comment = "";
        if (option.containsKey("comment")) {
            comment = (String) option.get("comment");
        }
        String url = String.format("%sskiing_pictures_api/add.json",
                chalkUrl);
        if (mode == 1) {
            url += "?as_video=true";
        }

        Connect5Class c5 = new Connect5Class(url, SkiMapFragment.this, "mediaUploadLoaded");
        c5.inputCookie = true;
        c5.outputClass = JSONObject.class;
        c5.outputError = true;

        c5.userAgent = userAgent;
        c5.contentType = "application/x-www-form-urlencoded";
        Map<String, String> um = new HashMap<>();
        if (resort != null) {
            um.put("data[place]", (String) resort.get("name"));
        }
        else if (develop != true) {
            um.put("data[place]", "観光");
        }
        else {
            um.put("data[place]", "開発");
        }
        um.put("data[lat]", String.format("%f", option.get("latitude")));
        um.put("data[lng]", String.format("%f", option.get("longitude")));
        um.put("data[alt]", String.format("%f", option.get("altitude")));
        if (prefId != null) {
            um.put("data[prefecture_id]", prefId);
        }
        if (comment != null) {
            um.put("data[comment]", comment);
        }
        String date = (String) option.get("date");
        try {
            date = formatter0.format(formatter5.parse(date));
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
        um.put("data[created]", date);
        c5.uploadStringMap = um;

        List<Map> datas = new ArrayList<>();
        if (fis1 != null) {
            try {
                Map<String, Object> mo = new HashMap<>();
                mo.put("file_id", "data[Picture][0][file]");
                mo.put("name", "Picture.jpg");
                mo.put("content_type", "image/jpeg");
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] data = new byte[1024];
                int len;
                while ((len = fis1.read(data)) != -1) {
                    buf.write(data, 0, len);
                }
                mo.put("stream", buf.toByteArray());
                datas.add(mo);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        if (fis2 != null) {
            try {
                Map<String, Object> mo = new HashMap<>();
                mo.put("file_id", "data[Picture][1][file]");
                mo.put("name", "Video.mp4");
                mo.put("content_type", "video/mp4");
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] data = new byte[1024];
                int len;
                while ((len = fis2.read(data)) != -1) {
                    buf.write(data, 0, len);
                }
                mo.put("stream", buf.toByteArray());
                datas.add(mo);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        if (datas.isEmpty() != true) {
            c5.uploadDataList = datas;
        }

        HashMap ret = new HashMap();
        ret.put("info", option);
        if (objects != null) {
            ret.put("list", objects);
        }
        c5.option = ret;
        c5.request();

        uploadJson = true;
    }

}
