/*
 * Wraps one shared Gson instance to turn JSON text into objects or typed lists and back. Both
 * parse methods swallow any exception and return null, so callers check for null instead of
 * catching.
 */
package com.landeren.auvandroid.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * 基于 Gson 的 JSON 工具，键名即字段名
 */
public class JSON {
    private static final Gson GSON = new Gson();

    /**
     * 不是 JSON 对象的文本（如普通条码）返回 null，不抛异常
     */
    public static <T> T parseObject(String json, Class<T> clazz) {
        try {
            return GSON.fromJson(json, clazz);
        } catch (Exception e) {
            return null;
        }
    }

    public static <T> List<T> parseArray(String json, Class<T> clazz) {
        try {
            // TypeToken builds the runtime type List<clazz>, so elements come back as clazz
            // instances rather than generic maps.
            return GSON.fromJson(json, TypeToken.getParameterized(List.class, clazz).getType());
        } catch (Exception e) {
            return null;
        }
    }

    public static String toJSONString(Object object) {
        return GSON.toJson(object);
    }
}
