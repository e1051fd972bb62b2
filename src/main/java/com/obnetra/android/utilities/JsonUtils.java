/*
 * Maps a JSON object onto a new instance of an annotated class by reflection. Both public parse
 * entry points reach the private parse, which checks the JsonType annotation, builds the object
 * and fills its annotated fields; value picks the JSONObject getter from each field's declared
 * type and recurses for nested objects and lists. Reflection failures come back as JSONException,
 * so callers handle one exception type.
 */
package com.obnetra.android.utilities;

import com.obnetra.android.utilities.json.JsonField;
import com.obnetra.android.utilities.json.JsonType;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds JsonType classes from JSON. Fields marked JsonField may be String, Boolean, Integer,
 * Long, Double, another JsonType class, or an ArrayList of one.
 */
public class JsonUtils {

    public static <T> T parse(Class<T> type, String json) throws JSONException {
        if (json == null) {
            throw new JSONException("No data for " + type.getSimpleName());
        }
        return parse(type, new JSONObject(json));
    }

    public static <T> ArrayList<T> parse(Class<T> type, JSONArray array) throws JSONException {
        ArrayList<T> result = new ArrayList<T>(array.length());
        for (int i = 0; i < array.length(); i++) {
            // Every element must be a JSON object; getJSONObject throws for anything else, so one
            // bad element fails the whole list.
            result.add(parse(type, array.getJSONObject(i)));
        }
        return result;
    }

    public static JSONArray jsonarray(String json) throws JSONException {
        if (json == null) {
            throw new JSONException("No data");
        }
        return new JSONArray(json);
    }

    /**
     * @return the array in json, or fallback when json is null or not an array
     */
    public static JSONArray jsonarray(String json, JSONArray fallback) {
        try {
            return jsonarray(json);
        } catch (JSONException e) {
            return fallback;
        }
    }

    public static JSONArray jsonarray() {
        return new JSONArray();
    }

    private static <T> T parse(Class<T> type, JSONObject json) throws JSONException {
        if (!type.isAnnotationPresent(JsonType.class)) {
            throw new JSONException(type.getName() + " is not a JsonType");
        }
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            // setAccessible lets a private no-argument constructor be used; a class without one
            // fails with NoSuchMethodException, reported as JSONException.
            constructor.setAccessible(true);
            T result = constructor.newInstance();
            // getFields returns only public fields, inherited ones included, so a non-public
            // annotated field is never filled.
            for (Field field : type.getFields()) {
                JsonField annotation = field.getAnnotation(JsonField.class);
                if (annotation == null) {
                    continue;
                }
                String name = annotation.name();
                // isNull holds both for a missing key and for an explicit JSON null; an optional
                // field then keeps the value the constructor gave it.
                if (json.isNull(name)) {
                    if (annotation.required()) {
                        throw new JSONException("Missing " + name + " in " + type.getSimpleName());
                    }
                    continue;
                }
                field.set(result, value(field, json, name));
            }
            return result;
        } catch (ReflectiveOperationException e) {
            throw new JSONException("Cannot build " + type.getName() + ": " + e);
        }
    }

    private static Object value(Field field, JSONObject json, String name) throws JSONException {
        Class<?> type = field.getType();
        if (type == String.class) {
            return json.getString(name);
        } else if (type == Boolean.class || type == boolean.class) {
            return json.getBoolean(name);
        } else if (type == Integer.class || type == int.class) {
            return json.getInt(name);
        } else if (type == Long.class || type == long.class) {
            return json.getLong(name);
        } else if (type == Double.class || type == double.class) {
            return json.getDouble(name);
        } else if (type == ArrayList.class) {
            // The element class comes from the declared type argument, so the field must be
            // written as ArrayList<Item>, and Item must itself be a JsonType class because the
            // list parse goes through the private parse.
            Class<?> element = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
            return parse(element, json.getJSONArray(name));
        }
        return parse(type, json.getJSONObject(name));
    }
}
