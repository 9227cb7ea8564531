/*
 * Gson deserializer that ignores the requested type and rebuilds any JSON tree as plain Java
 * values. Objects become HashMaps, arrays become ArrayLists, and primitives become String,
 * Boolean, Integer, Long or Double. deserialize hands the element to convertToHashMap, which
 * recurses through nested objects and arrays.
 */
package melsara.android.chalk.mainlib;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public  class MapDeserializer implements JsonDeserializer<Object> {

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return convertToHashMap(json);
    }

    /**
     * Dispatches on the element kind, and every nested value goes through this same method, so the
     * result nests as deeply as the JSON. JSON null, and anything not matched below, comes back as
     * null.
     */
    private static Object convertToHashMap(JsonElement jsonElement) {
        /* JsonObject? */
        if (jsonElement.isJsonObject()) {
            // JsonObjectからEntrySetへ変換
            Set<Map.Entry<String, JsonElement>> entrySet = jsonElement.getAsJsonObject().entrySet();

            // A HashMap does not keep the key order of the JSON object.
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : entrySet) {
                // 再帰的にMap変換
                map.put(entry.getKey(), convertToHashMap(entry.getValue()));
            }
            return map;
        }
        /* JsonArray? */
        else if (jsonElement.isJsonArray()) {
            List<Object> list = new ArrayList<Object>();

            JsonArray jsonArray = jsonElement.getAsJsonArray();
            // JsonArrayをループ
            for (JsonElement element : jsonArray) {
                // 再帰的にListに変換
                list.add(convertToHashMap(element));
            }
            return list;
        }
        /* Primitive? */
        else if (jsonElement.isJsonPrimitive()) {
            JsonPrimitive primitive = jsonElement.getAsJsonPrimitive();


            // 文字列判定
            if (primitive.isString()) {
                return primitive.getAsString();
            }
            // bool値判定
            else if (primitive.isBoolean()) {
                return primitive.getAsBoolean();
            }
            // 数値判定
            else if (primitive.isNumber()) {
                // The number's text decides its Java type: "2.5" becomes Double 2.5 and "42" fits
                // an int, becoming Integer 42. "3000000000" overflows int, so parseInt throws and
                // the value becomes Long 3000000000.
                String value = primitive.getAsString();

                if (value.contains(".")) { // contained . means Floating Number
                    return primitive.getAsDouble();
                } else { // no decimal point: Integer, or Long when larger than Integer
                    try {
                        return Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                        return Long.parseLong(value);
                    }
                }
            }
        }

        // 上記以外でnullを返却
        return null;
    }
}
