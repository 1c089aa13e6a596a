// Stand-in for the taurus framework (com.taurus.core.entity): ITObject over a map, JSON in and
// out with Gson.
package com.taurus.core.entity;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

public class TObject implements ITObject {
    static final Gson GSON = new Gson();

    private final Map<String, Object> data = new LinkedHashMap<>();

    public static TObject newInstance() {
        return new TObject();
    }

    public static TObject newFromJsonData(String json) {
        return (TObject) fromJson(JsonParser.parseString(json));
    }

    /** JSON objects become TObjects, arrays TArrays, whole numbers Integer or Long. */
    static Object fromJson(JsonElement e) {
        if (e.isJsonObject()) {
            TObject obj = new TObject();
            e.getAsJsonObject().entrySet().forEach(en -> obj.data.put(en.getKey(), fromJson(en.getValue())));
            return obj;
        }
        if (e.isJsonArray()) {
            TArray arr = new TArray();
            e.getAsJsonArray().forEach(item -> arr.add(fromJson(item)));
            return arr;
        }
        if (e.isJsonNull()) {
            return null;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return p.getAsBoolean();
        }
        if (p.isString()) {
            return p.getAsString();
        }
        BigDecimal n = p.getAsBigDecimal();
        if (n.stripTrailingZeros().scale() <= 0) {
            long l = n.longValue();
            return l == (int) l ? (Object) (int) l : (Object) l;
        }
        return n.doubleValue();
    }

    /** The plain maps and lists that Gson writes. */
    static Object plain(Object value) {
        if (value instanceof TObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((TObject) value).data.forEach((k, v) -> map.put(k, plain(v)));
            return map;
        }
        if (value instanceof TArray) {
            return ((TArray) value).plain();
        }
        return value;
    }

    @Override
    public boolean containsKey(String key) {
        return data.containsKey(key);
    }

    @Override
    public void del(String key) {
        data.remove(key);
    }

    @Override
    public TDataWrapper get(String key) {
        return data.containsKey(key) ? new TDataWrapper(data.get(key)) : null;
    }

    @Override
    public Integer getInt(String key) {
        Object v = data.get(key);
        return v == null ? null : ((Number) v).intValue();
    }

    @Override
    public void putInt(String key, int value) {
        data.put(key, value);
    }

    @Override
    public void putLong(String key, long value) {
        data.put(key, value);
    }

    @Override
    public Boolean getBoolean(String key) {
        return (Boolean) data.get(key);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        data.put(key, value);
    }

    @Override
    public String getString(String key) {
        Object v = data.get(key);
        return v == null ? null : v.toString();
    }

    @Override
    public void putString(String key, String value) {
        data.put(key, value);
    }

    @Override
    public String getUtfString(String key) {
        return getString(key);
    }

    @Override
    public void putUtfString(String key, String value) {
        data.put(key, value);
    }

    @Override
    public ITObject getTObject(String key) {
        return (ITObject) data.get(key);
    }

    @Override
    public void putTObject(String key, ITObject value) {
        data.put(key, value);
    }

    @Override
    public ITArray getTArray(String key) {
        return (ITArray) data.get(key);
    }

    @Override
    public void putTArray(String key, ITArray value) {
        data.put(key, value);
    }

    @Override
    public String toJson() {
        return GSON.toJson(plain(this));
    }

    @Override
    public String toString() {
        return toJson();
    }
}
