// Stand-in for the taurus framework (com.taurus.core.entity): a typed key/value container.
package com.taurus.core.entity;

public interface ITObject {
    boolean containsKey(String key);

    void del(String key);

    TDataWrapper get(String key);

    Integer getInt(String key);

    void putInt(String key, int value);

    void putLong(String key, long value);

    Boolean getBoolean(String key);

    void putBoolean(String key, boolean value);

    String getString(String key);

    void putString(String key, String value);

    String getUtfString(String key);

    void putUtfString(String key, String value);

    ITObject getTObject(String key);

    void putTObject(String key, ITObject value);

    ITArray getTArray(String key);

    void putTArray(String key, ITArray value);

    String toJson();
}
