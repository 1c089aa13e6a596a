// Stand-in for the taurus framework (com.taurus.core.entity): a typed list.
package com.taurus.core.entity;

public interface ITArray {
    int size();

    TDataWrapper get(int index);

    Integer getInt(int index);

    ITObject getTObject(int index);

    void addInt(int value);

    void addTObject(ITObject value);

    String toJson();
}
