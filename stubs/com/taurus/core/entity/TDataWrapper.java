// Stand-in for the taurus framework (com.taurus.core.entity): one element of a TObject or TArray.
package com.taurus.core.entity;

public class TDataWrapper {
    private final Object object;

    public TDataWrapper(Object object) {
        this.object = object;
    }

    public Object getObject() {
        return object;
    }

    @Override
    public String toString() {
        return String.valueOf(object);
    }
}
