/*
 * Static helpers for the package: random alphanumeric tokens, a "ts=" query value, joining path
 * segments, enum lookup by ordinal, and lenient JSON readers. Those readers return a caller
 * default, or null, when an argument is null, a key is missing or the value has the wrong type,
 * and they never throw.
 */
package io.skyway.Peer;

import java.io.File;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class Common {
    private final static String TAG = "Common";

    public final static Integer DEFAULT_TOKEN_LENGTH = 16;

    /**
     * @exclude
     */
    public static String randomToken(Integer iLength) {
        String strChr = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        int iChrLen = strChr.length();

        StringBuilder sbToken = new StringBuilder();
        SecureRandom random = new SecureRandom();
        // Each character is drawn uniformly from the 62 letters and digits above, using
        // SecureRandom. A zero or negative length gives "", and a null length throws when it is
        // unboxed.
        for (int i= iLength; i>0; --i) {
            sbToken.append(strChr.charAt(random.nextInt(iChrLen)));
        }
        return sbToken.toString();
    }

    /**
     * @exclude
     */
    public static String getTSValue() {
        // Midnight on 1970-01-01 is taken in the default time zone, so lOrg is that zone's offset
        // with the sign flipped (-32400 in a UTC+9 zone). lCurrent - lOrg is therefore UTC seconds
        // plus the zone offset.
        Calendar org = Calendar.getInstance(TimeZone.getDefault());
        org.clear();
        org.set(1970, 0, 1);
        long lOrg = org.getTimeInMillis() / 1000;
        long lCurrent = Calendar.getInstance(TimeZone.getDefault()).getTimeInMillis() / 1000;
        String strTS = String.format("%d", lCurrent - lOrg);
        // A random fraction with 16 decimals follows the seconds, e.g. 1000 and 0.5 give
        // "ts=10000.5000000000000000".
        String strRandom = String.format("%.16f", Math.random());
        return String.format("ts=%s%s", strTS, strRandom);
    }

    /**
     * パス文字列補正
     * @param sbSource パス文字列
     * @param strPath 追加パス文字列
     */
    public static void appendPath(StringBuilder sbSource, String strPath) {
        // A null builder, a null path or an empty path leaves the builder unchanged.
        if (sbSource == null || strPath == null || strPath.length() <= 0) {
            return;
        }

        char cLastChar = '\0';
        int iLastIdx = sbSource.length() - 1;
        if (iLastIdx >= 0) {
            cLastChar = sbSource.charAt(iLastIdx);
        }
        char cTopChar = strPath.charAt(0);

        // Exactly one separator is kept at the joint: "a/" + "/b" and "a" + "b" both give "a/b".
        // An empty builder has '\0' as its last char, so "" + "b" gives "/b".
        if (File.separatorChar == cLastChar) {
            if (File.separatorChar == cTopChar) {
                sbSource.deleteCharAt(sbSource.length() - 1);
            }
        } else {
            if (File.separatorChar != cTopChar) {
                sbSource.append(File.separator);
            }
        }

        sbSource.append(strPath);
    }

    /**
     * Enum取得（ordinalから）
     */
    public static <E extends Enum<E>> E fromOrdinal(Class<E> enumClass, int ordinal) {
        // An ordinal outside 0..count-1 throws ArrayIndexOutOfBoundsException.
        return enumClass.getEnumConstants()[ordinal];
    }

    /**
     * @exclude
     */
    public static String getStringValue(JSONObject objJson, String strName, String strDefault) {
        if (objJson == null || strName == null) {
            return strDefault;
        }

        String strRet;
        try {
            // A missing key throws inside the try and falls back to strDefault.
            strRet = objJson.getString(strName);

        } catch (Exception e) {
            strRet = strDefault;
        }

        return strRet;
    }

    /**
     * @exclude
     */
    public static Integer getIntegerValue(JSONObject objJson, String strName, Integer nDefault) {
        if (objJson == null || strName == null) {
            return nDefault;
        }

        Integer nRet;
        try {
            Object objValue = objJson.get(strName);
            // A numeric string is parsed ("42" gives 42), but "4.2" fails to parse and yields the
            // default. Non-Integer numbers are truncated by intValue (4.9 gives 4), and any other
            // type gives the default.
            if (objValue instanceof String) {
                nRet = Integer.parseInt((String) objValue);
            } else if (objValue instanceof Integer) {
                nRet = (Integer) objValue;
            } else if (objValue instanceof Number) {
                nRet = ((Number) objValue).intValue();
            } else {
                nRet = nDefault;
            }

        } catch (Exception e) {
            nRet = nDefault;
        }

        return nRet;
    }

    /**
     * @exclude
     */
    public static Boolean getBooleanValue(JSONObject objJson, String strName, Boolean bDefault) {
        if (objJson == null || strName == null) {
            return bDefault;
        }

        Boolean bRet;
        try {
            Object objValue = objJson.get(strName);
            if (objValue instanceof Boolean) {
                bRet = (Boolean)objValue;
            } else if(objValue instanceof String) {
                // parseBoolean is true only for "true" in any case, so a string such as "yes"
                // gives false, not bDefault. Numbers and other types give bDefault.
                bRet = Boolean.parseBoolean((String)objValue);
            } else {
                bRet = bDefault;
            }

        } catch (Exception e) {
            bRet = bDefault;
        }

        return bRet;
    }

    /**
     * @exclude
     */
    public static JSONObject getJSONObject(JSONObject objJson, String strName) {
        if (objJson == null || strName == null) {
            return null;
        }

        JSONObject objRet;
        try {
            // This returns null both when the key is missing and when the value is not an object.
            objRet = objJson.getJSONObject(strName);

        } catch (Exception e) {
            objRet = null;
        }

        return objRet;
    }

    /**
     * @exclude
     */
    public static JSONArray getJSONArray(JSONObject objJson, String strName) {
        if (objJson == null || strName == null) {
            return null;
        }

        JSONArray objRet;
        try {
            // This returns null both when the key is missing and when the value is not an array.
            objRet = objJson.getJSONArray(strName);

        } catch (Exception e) {
            objRet = null;
        }

        return objRet;
    }

}
