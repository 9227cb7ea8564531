/*
 * Static helpers used across the app, with no shared state except one cached device id. They cover
 * URL building and query parsing, debug logging and alert popups, bitmap scaling, reading JSON
 * from bundled assets, and distance on the globe from two Location fixes. They also read
 * SharedPreferences values with an optional stored default, produce SHA-1 hex digests, cast
 * numbers and split packed colour channels. Every bitmap helper ends in resizeBitmap, which may
 * return null. All three preference getters open the named file in private mode and behave the
 * same way.
 */
package melsara.android.chalk.mainlib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.Location;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.RandomStringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonClass {

    public static final String API2_URL = "http://api.example/idol/api";
    public static final int CONNECT_TIMEOUT = 30000;

    /**
     * Used both as the preferences file name and as the key inside it.
     */
    private static final String PREF_UNIQUE_ID = "uuid";
    /**
     * Returns the stored id, generating and saving a random UUID on the first call on a fresh
     * install. synchronized, so two threads racing on the first call cannot each make a different
     * id; later calls return the static cache without touching preferences.
     */
    public static synchronized String localUuid(Context context) {
        if (uniqueID == null) {
            SharedPreferences prefs = context.getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
            uniqueID = prefs.getString(PREF_UNIQUE_ID, null);
            if (uniqueID == null) {
                uniqueID = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(PREF_UNIQUE_ID, uniqueID);
                editor.apply();
            }
        }
        return uniqueID;
    }
    private static String uniqueID;


    public static String urlAppend(String url, String relativePath) {
        Uri uri = Uri.parse(url);
        uri = Uri.withAppendedPath(uri, relativePath);

        return uri.toString();
    }

    /**
     * Formats with String.format before logging at debug level, so the format must match args or
     * an IllegalFormatException is thrown.
     */
    public static void log(String format, Object... args){
        String string = String.format(format, args);

        Log.d("tag", string);
    }

    public static void popAlert(Context context, String message){

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton("close", null);
        builder.create().show();
    }


    /**
     * pattern is the exact number of '?'-separated pieces expected; any other count returns an
     * empty map. Example: ("a?x=1&y", 2) gives {x="1", y=""}. A later duplicate key overwrites an
     * earlier one, and for "k=a=b" only "a" is kept.
     */
    public static HashMap dictionaryFromQueryString(String url, int pattern){

        HashMap dic = new HashMap();
        final List<String> split = new ArrayList<String>(Arrays.asList(url.split("\\?")));
        // split drops trailing empty strings, so "a?" yields one piece and matches only pattern 1,
        // whose last piece is then the whole string.
        if (split.size() == pattern) {
            final List<String> pairs = new ArrayList<String>(Arrays.asList(split.get(pattern - 1).split("&")));
            for (final String pair : pairs) {
                final List<String> keyAndValue = new ArrayList<String>(Arrays.asList(pair.split("=")));
                try {
                    // A malformed percent escape makes URLDecoder throw IllegalArgumentException,
                    // which is not caught here.
                    final String query = URLDecoder.decode(keyAndValue.get(0), "UTF-8");
                    String value = "";
                    if (keyAndValue.size() > 1) {
                        value = URLDecoder.decode(keyAndValue.get(1), "UTF-8");
                    }
                    dic.put(query, value);
                } catch (UnsupportedEncodingException e) {
                }
            }
        }

        return dic;
    }


    public static String randomStringWithLength(int length)
    {
        return RandomStringUtils.randomAlphanumeric(length);

    }

    /**
     * size is passed straight through as both scale rates, so it is a scale factor, not a pixel
     * size.
     */
    public static Bitmap getResizedBitmap(Bitmap bitmap, float size) {

        return resizeBitmap(bitmap, size, size);

    }

    /**
     * Scales to exactly width by height, ignoring aspect ratio: 200x100 to 100x100 gives rates 0.5
     * and 1.0.
     */
    public static Bitmap getResizedBitmap(Bitmap bitmap, float width, float height){
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        float scaleRateX = width / bitmapWidth;
        float scaleRateY = height / bitmapHeight;

        return resizeBitmap(bitmap,scaleRateX,scaleRateY);
    }

    /**
     * Fits inside width by height keeping aspect ratio. 400x300 into 200x200: rate 0.5 and height
     * 150 fits, so the result is 200x150. 300x400: rate 0.667 gives height 267 > 200, so the rate
     * becomes 0.5 and the result is 150x200.
     */
    public static Bitmap getFitBitmap(Bitmap bitmap,float width, float height){

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        float scaleRate = width / bitmapWidth;

        if (bitmapHeight * scaleRate > height){
            scaleRate = height / bitmapHeight;
        }
        return resizeBitmap(bitmap,scaleRate,scaleRate);

    }

    /**
     * Returns null when createBitmap rejects the scale, for example a rate that rounds the size to
     * zero, so callers must check for null.
     */
    public static Bitmap resizeBitmap(Bitmap input, float scaleRateX , float scaleRateY){
        int bitmapWidth = input.getWidth();
        int bitmapHeight = input.getHeight();


        Matrix matrix = new Matrix();
        matrix.postScale(scaleRateX,scaleRateY);


        Bitmap returnBitmap;
        try {
            // filter=false uses nearest-neighbour sampling, so scaled images can look jagged.
            returnBitmap = Bitmap.createBitmap(input,0,0, bitmapWidth,bitmapHeight,matrix,false);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            returnBitmap = null;
        }
        return returnBitmap;

    }


    /**
     * Reads the whole asset with the default charset and joins lines with no separator before
     * parsing. IOException comes from opening or reading; JSONException comes if the text is not a
     * single object.
     */
    public static JSONObject parseJsonMap (Context context,String jsonFileName) throws IOException, JSONException {

        InputStream is = context.getAssets().open(jsonFileName);

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));

        String line = reader.readLine();
        String json_text = "";
        while (line != null) {
            json_text += line;
            line = reader.readLine();
        }

        JSONObject object = new JSONObject(json_text);
        is.close();
        reader.close();

        return object;

    }

    /**
     * Same reading as parseJsonMap, but the text must be a JSON array.
     */
    public static JSONArray parseJsonArray (Context context,String jsonFileName) throws IOException, JSONException {

        InputStream is = context.getAssets().open(jsonFileName);

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));

        String line = reader.readLine();
        String json_text = "";
        while (line != null) {
            json_text += line;
            line = reader.readLine();
        }

        JSONArray array = new JSONArray(json_text);
        is.close();
        reader.close();

        return array;

    }
    //--------
    //  [Math]
    //--------

    // 緯度経度から距離を算出
    // 第１引数 緯度経度(始点)
    // 第２引数 緯度経度(終点)
    // 戻り値   距離[km]
    private static final double KEISUU = 0.017453292519943295;
    /**
     * Haversine formula written with cosines, since (1 - cos d)/2 equals sin²(d/2). The same point
     * twice gives x = 0.5 - 1/2 + 0 = 0, so the distance is 0.
     */
    public static double calculateDistance(Location a, Location b) {
        double x = 0.5 -
                Math.cos((KEISUU) * (b.getLatitude() - a.getLatitude())) / 2 +
                Math.cos(KEISUU * a.getLatitude()) * Math.cos(KEISUU * b.getLatitude()) *
                        (1 - (Math.cos((KEISUU) * (b.getLongitude() - a.getLongitude())))) / 2;

        return 12742 * Math.asin(Math.sqrt(x));
    }

    /**
     * Location altitude is in metres, so it is divided by 1000 to match the km distance. 3 km
     * apart with a 4000 m height difference gives hypot(3, 4) = 5 km.
     */
    public static double calculateDistance3D(Location a, Location b) {
        double distance = calculateDistance(a, b);
        return Math.hypot(distance,(b.getAltitude()-a.getAltitude())/1000);
    }

    //--------------------
    //  [UserDataHandle]
    //--------------------

    public static int getDefaultIntValueByKey(Context context,String name,String key,int defaultIntValue,boolean saves){

        // DEFAULTの設定ファイルを開きます．
        // name : 設定ファイルの名前（ファイルがない時は作成されます．）
        // mode : ショーメンへのアクセス権（基本的にMODE_PRIVATE）
        SharedPreferences data = context.getSharedPreferences(name, Context.MODE_PRIVATE);

        // data :
        // key  : Key値
        // 登録されてなかったら0で返す．(defaultIntValue)
        if (data.contains(key)){
            // Key present: the stored value is returned, never the default.
            return data.getInt(key, 0);
            // 登録されてなかったらデフォルトで保存
        }else {
            if (saves){
                SharedPreferences.Editor editor = data.edit();
                editor.putInt(key,defaultIntValue);
                editor.apply();

                return defaultIntValue;
            }else {
                // With saves false, a missing key returns 0 rather than defaultIntValue.
                return 0;
            }
        }
    }


    /**
     * Same rules as the int version: stored value, else the default saved and returned, else 0
     * when saves is false.
     */
    public static float getDefaultFloatValueByKey(Context context,String name,String key,float defaultFloatValue,boolean saves){
        SharedPreferences data = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        if (data.contains(key)){
            return data.getFloat(key, 0);
        }else {
            if (saves){
                SharedPreferences.Editor editor = data.edit();
                editor.putFloat(key,defaultFloatValue);
                editor.apply();
                return defaultFloatValue;
            }else {
                return 0;
            }
        }
    }

    /**
     * As above; a missing key with saves false returns false whatever the default is.
     */
    public static boolean getDefaultBoolValueByKey(Context context,String name,String key,boolean defaultBoolValue,boolean saves){
        SharedPreferences data = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        if (data.contains(key)){
            return data.getBoolean(key, false);
        }else {
            if (saves){
                SharedPreferences.Editor editor = data.edit();
                editor.putBoolean(key,defaultBoolValue);
                editor.apply();
                return defaultBoolValue;
            }else {
                return false;
            }
        }
    }

    //----------
    //  [String]
    //----------

    private static String convertToHex(byte[] data) {
        // Two lowercase hex chars per byte, high nibble first; the do/while runs twice per byte.
        // (byte)0xA5 gives "a5", since the mask undoes sign extension.
        final StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            int halfbyte = (b >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                sb.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
                halfbyte = b & 0x0F;
            }
            while (two_halfs++ < 1);
        }
        return sb.toString();
    }

    public static String SHA1(final String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        final MessageDigest md = MessageDigest.getInstance("SHA-1");
        // ISO-8859-1 maps chars above U+00FF to '?', so different non-Latin strings can hash the
        // same. The result is 40 hex chars.
        final byte[] sha1_bytes = text.getBytes("iso-8859-1");
        md.update(sha1_bytes, 0, sha1_bytes.length);
        final byte[] sha1hash = md.digest();
        return convertToHex(sha1hash);
    }

    //----------
    //  [Value]
    //----------
    public static double castDouble(Object target) {

        // Exact class match only: Double and Integer convert, while Long, Float or anything else
        // returns 0. A null target throws NullPointerException.
        Class targetClass = target.getClass();

        if (targetClass == Double.class){

            return (double)target;
        }

        if (targetClass == Integer.class){

            return ((Integer)target).doubleValue();

        }

        return 0;
    }

    /**
     * Channels of a packed ARGB int: 0xFF336699 gives red 0x33, green 0x66, blue 0x99.
     */
    public static int Red(int color) {
        return (color>>16) & 0xff;
    }
    public static int Green(int color) {
        return (color>>8) & 0xff;
    }
    public static int Blue(int color) {
        return color & 0xff;
    }
}
