// Stand-in for the taurus framework (com.taurus.core.entity): ITArray over a list, JSON in and
// out with Gson.
package com.taurus.core.entity;

import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class TArray implements ITArray {
    private final List<Object> data = new ArrayList<>();

    public static TArray newInstance() {
        return new TArray();
    }

    public static TArray newFromJsonData(String json) {
        return (TArray) TObject.fromJson(JsonParser.parseString(json));
    }

    void add(Object value) {
        data.add(value);
    }

    List<Object> plain() {
        List<Object> list = new ArrayList<>();
        data.forEach(v -> list.add(TObject.plain(v)));
        return list;
    }

    @Override
    public int size() {
        return data.size();
    }

    @Override
    public TDataWrapper get(int index) {
        return new TDataWrapper(data.get(index));
    }

    @Override
    public Integer getInt(int index) {
        Object v = data.get(index);
        return v == null ? null : ((Number) v).intValue();
    }

    @Override
    public ITObject getTObject(int index) {
        return (ITObject) data.get(index);
    }

    @Override
    public void addInt(int value) {
        data.add(value);
    }

    @Override
    public void addTObject(ITObject value) {
        data.add(value);
    }

    @Override
    public String toJson() {
        return TObject.GSON.toJson(plain());
    }

    @Override
    public String toString() {
        return toJson();
    }
}
