// Stand-in for the taurus framework (com.taurus.core.routes): one routed controller method.
package com.taurus.core.routes;

import java.lang.reflect.Method;

public class Action {
    private final ActionKey actionKey;
    private final Method method;

    public Action(ActionKey actionKey, Method method) {
        this.actionKey = actionKey;
        this.method = method;
    }

    public ActionKey getActionKeyObj() {
        return actionKey;
    }

    public Method getMethod() {
        return method;
    }
}
