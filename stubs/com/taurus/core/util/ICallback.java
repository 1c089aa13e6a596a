// Stand-in for the taurus framework (com.taurus.core.util).
package com.taurus.core.util;

public interface ICallback<T> {
    void action(T t);
}
