/*
 * Static helpers for JSON text and OkHttp responses. mapToJson builds an object string by hand,
 * readResponseBody returns a body as text, and parseJsonObject and the opt* readers pull values
 * from a JSONObject. They return a default instead of throwing: "" for strings, -1 for ints, 0 for
 * floats and doubles, false for booleans and null for text that is not an object.
 */
package com.dalvotec.lynn.sell.util;

import java.io.IOException;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {

    /**
     * A null map gives "" rather than "{}"; an empty map gives "{}". Keys and String values are
     * quoted and escaped, and others are written through their string form, so a null value
     * becomes null.
     */
    public static String mapToJson(Map<String, ?> params){
        if(params != null){
            String result = "{";
            for(Map.Entry<String, ?> entry : params.entrySet()){
                String key = entry.getKey();
                Object value = entry.getValue();
                // A length above 1 means an entry has already been written, so a comma goes before
                // every entry except the first; for example, {"a":"x"} plus n=3 becomes
                // {"a":"x","n":3}.
                if(result.length() > 1){
                    result += ",";
                }
                result += JSONObject.quote(key) + ":";
                if(value instanceof String){
                    result += JSONObject.quote((String) value);
                }else{
                    result += value;
                }
            }
            return result + "}";
        }else{
            return "";
        }
    }




    public static final String readResponseBody(Response response){
        if(response == null) return "";
        String bodyString = "";
        try {
            // Reading consumes the body, which OkHttp allows only once per response.
            bodyString = response.body().string();
        }catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            // Because the return sits in finally, any exception from the try, not only
            // IOException, is dropped, and the method returns "" if the read did not finish.
            return bodyString;
        }
    }

    public static String optString(JSONObject jsonObject, String name){
        if (jsonObject != null && jsonObject.has(name)){
            try {
                return jsonObject.getString(name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }


    /**
     * 从json_string 转化成 json
     */
    public static JSONObject parseJsonObject(String json_string){
        // Only the first and last characters are checked, so text such as "{x}" passes this test,
        // fails in the constructor and yields null.
        if(isJsonObjectString(json_string)){
            try {
                return new JSONObject(json_string);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static int optInt(JSONObject jsonObject, String name){
        // A stored -1 and a missing or unreadable key both return -1, so the caller cannot tell
        // them apart.
        int result = -1;
        if (jsonObject != null && jsonObject.has(name)){
            try {
                result = jsonObject.getInt(name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 判断 json_string 是否以 { 开头并以 } 结尾
     */
    public static boolean isJsonObjectString(String json_string) {
        // No trimming is done: " {}" with a leading space gives false, while "{}" gives true.
        return (json_string != null && json_string.startsWith("{") && json_string.endsWith("}"));
    }

    public static float optFloat(JSONObject jsonObject, String name){
        float result = 0;
        if (jsonObject != null && jsonObject.has(name)){
            try {
                result = (float) jsonObject.getDouble(name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private static double optDouble(JSONObject jsonObject, String name){
        double result = 0;
        if (jsonObject != null && name != null && jsonObject.has(name)){
            try {
                // The value passes through float before widening back to double, so 0.1 comes back
                // as about 0.10000000149.
                result = (float) jsonObject.getDouble(name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private static boolean optBoolean(JSONObject jsonObject, String name){
        boolean result = false;
        if (jsonObject != null && name != null && jsonObject.has(name)){
            try {
                result = jsonObject.getBoolean(name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
