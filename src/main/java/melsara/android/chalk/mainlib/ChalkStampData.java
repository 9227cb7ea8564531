/*
 * Keeps the stamp catalogue: a list of category entries and, per category id, a list of stamp
 * entries whose "image" values are paths in a ChalkStamp folder under the external cache. The
 * constructor restores both collections from JSON in the "chalk" preferences. loadData clears them
 * and requests the category list; categoryLoaded fills categoryArray, saves it and requests each
 * category's stamps. Each stampLoaded reply adds one list to stampMap, and stampMap is saved once
 * its key count reaches the size of categoryArray. Missing thumbnail files are fetched through
 * DownloadClass while entries are built, so a path may point to a file not yet written.
 */
package melsara.android.chalk.mainlib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChalkStampData {
    /**
     * Each entry has "foreign_key" (the category id) and "image" (a cached thumbnail path).
     */
    public ArrayList<HashMap<String, String>> categoryArray;
    /**
     * Maps a category id to its stamps; each stamp entry has "id", "image", "name" and "extra".
     */
    public HashMap<String, ArrayList<HashMap<String, String>>> stampMap;

    String chalkUrl;
    private String stampCachePath;
    String userAgent;
    Activity mActivity;

    public ChalkStampData(String _chalkUrl, Activity _activity, String _userAgent) {
        // mkdirs creates the cache folder if it is missing and does nothing when it already
        // exists.
        stampCachePath = _activity.getExternalCacheDir() + "/ChalkStamp";

        File stampCacheFile = new File(stampCachePath);
        stampCacheFile.mkdirs();

        chalkUrl = _chalkUrl;
        mActivity = _activity;
        userAgent = _userAgent;


        // SharedPreferencesから読み込み
        SharedPreferences sharedPreferences = _activity.getSharedPreferences("chalk", Context.MODE_PRIVATE);
        // Restores the last saved catalogue so callers have data before any network reply arrives;
        // with nothing saved, both collections start empty.
        String categoryString = sharedPreferences.getString("stampCategoryData", null);
        if (categoryString != null) {
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<HashMap<String, Object>>>() {
            }.getType();
            categoryArray = gson.fromJson(categoryString, type);
        } else {
            categoryArray = new ArrayList<>();
        }


        String stampString = sharedPreferences.getString("stampData", null);
        if (stampString != null) {
            Gson gson = new Gson();
            Type type = new TypeToken<HashMap<String, ArrayList<HashMap<String, String>>>>() {
            }.getType();

            stampMap = gson.fromJson(stampString, type);
        } else {
            stampMap = new HashMap<>();
        }
    }




    /**
     * Both collections are emptied first, so until replies arrive, callers see empty data.
     */
    public void loadData(boolean isCaching) {
        categoryArray.clear();
        stampMap.clear();

        // スタンプカテゴリ取得
        String categoryUrl = CommonClass.urlAppend(chalkUrl, "stamps/categories.json");

        // The reply is routed to categoryLoaded as a JSONArray.
        Connect3Class categoryConnect = new Connect3Class(categoryUrl, this, "categoryLoaded");
        categoryConnect.inputCookie = true;
        categoryConnect.contentType = "application/json";
        categoryConnect.outputClass = JSONArray.class;
        categoryConnect.request();
    }

    /**
     * Each category's "Image" array yields one categoryArray entry per image whose paths.thumbnail
     * is a string. For example, a category with id 3 and one image becomes foreign_key 3 plus the
     * cache path built from that image's file name.
     */
    public void categoryLoaded(JSONArray jsonArray) {
        if (jsonArray != null) {
            for (int index = 0; index < jsonArray.length(); index++) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(index);
                    for (int i = 0; i < jsonObject.getJSONArray("Image").length(); i++) {
                        JSONObject imageData = jsonObject.getJSONArray("Image").getJSONObject(i);

                        Object urlObj = imageData.getJSONObject("paths").get("thumbnail");

                        // get throws when the key is missing and never returns null. A JSON null
                        // comes back as JSONObject.NULL, whose equals(null) is true, so such
                        // images are skipped.
                        if (urlObj == null || urlObj.equals(null)) continue;

                        String urlStr = (String) urlObj;


                        if (urlStr == null || urlStr.equals("null")) continue;
                        // The local file name comes from the image's "path", not from the
                        // thumbnail URL, so the same path maps to the same cache file and is
                        // downloaded only while that file is absent.
                        String fileName = new File(imageData.getString("path")).getName();

                        File stampFile = new File(stampCachePath, fileName);
                        if (!stampFile.exists()) {
                            // ファイルがないのでダウンロード
                            new DownloadClass(urlStr, stampFile.getPath());
                        }

                        HashMap<String, String> map = new HashMap<>();
                        map.put("foreign_key", jsonObject.getJSONObject("StampCategory").getString("id"));
                        map.put("image", stampFile.getPath());

                        categoryArray.add(map);
                    }
                } catch (JSONException e) {
                    // A parse error drops the rest of that category's images only; the outer loop
                    // moves on to the next category.
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            SharedPreferences sharedPreferences = mActivity.getSharedPreferences("chalk", Context.MODE_PRIVATE);
            Gson gson = new Gson();

            // The category list is saved even if some entries failed to parse.
            sharedPreferences.edit().putString("stampCategoryData", gson.toJson(categoryArray)).apply();

            // A fresh map lets the count check in stampLoaded start from zero. One request follows
            // per category entry, each tagged with its foreign_key as option.
            stampMap = new HashMap<>();
            for (HashMap<String, String> category: categoryArray) {
                String categoryUrl = CommonClass.urlAppend(chalkUrl, String.format("stamps/index/%s.json", category.get("foreign_key")));
                String url = String.format("%s?exceptCommon=1", categoryUrl);
                Connect3Class stampConnect = new Connect3Class(url, this, "stampLoaded");
                stampConnect.inputCookie = true;
                stampConnect.option = category.get("foreign_key");
                stampConnect.contentType = "application/json";
                stampConnect.outputClass = JSONArray.class;
                stampConnect.request();
            }
        } else {
            CommonClass.log("categoryLoaded null");
        }
    }



    /**
     * Builds the stamp list for the category named by option. It adds one entry per element of
     * each stamp's "images" array, and all of those entries share that stamp's id, name and extra.
     */
    public void stampLoaded(JSONArray jsonArray, Object option) {
        if (jsonArray != null) {
            ArrayList<HashMap<String, String>> arrayList = new ArrayList<>();
            try {
                for (int index = 0; index < jsonArray.length(); index++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(index);
                    for (int i = 0; i < jsonObject.getJSONArray("images").length(); i++) {
                        JSONObject imageObject = jsonObject.getJSONArray("images").getJSONObject(i);

                        String stampName = new File(imageObject.getString("basename")).getName();
                        String stampPath = CommonClass.urlAppend(stampCachePath, stampName);

                        File stampFile = new File(stampPath);

                        // DLしていない場合はダウンロード
                        if (!stampFile.exists()) {
                            JSONObject pathObject = imageObject.getJSONObject("paths");
                            if (pathObject.has("thumbnail") && !pathObject.isNull("thumbnail")) {
                                String urlString = (String) pathObject.get("thumbnail");

                                new DownloadClass(urlString, stampPath);
                            }
                        }

                        HashMap<String, String> stampData = new HashMap<>();
                        stampData.put("id", jsonObject.getString("id"));
                        stampData.put("image", stampPath);
                        stampData.put("name", jsonObject.getString("name"));
                        stampData.put("extra", jsonObject.getString("extra"));

                        arrayList.add(stampData);
                    }
                }
            } catch (JSONException e) {
                // A parse error ends the loop, but the entries built so far are still stored
                // below.
                e.printStackTrace();
            }
            // This list replaces any earlier one stored under the same key.
            stampMap.put((String) option, arrayList);

            // Replies can arrive in any order, so the save waits until the number of keys equals
            // the number of category entries. For example, with 4 entries, the reply that adds the
            // fourth distinct key triggers the write.
            if (categoryArray.size() == stampMap.size()) {
                SharedPreferences sharedPreferences = mActivity.getSharedPreferences("chalk", Context.MODE_PRIVATE);
                Gson gson = new Gson();

                sharedPreferences.edit().putString("stampData", gson.toJson(stampMap)).apply();
            }
        } else {
            CommonClass.log("stampLoaded null");
        }
    }
}
