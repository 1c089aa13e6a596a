// Stand-in for the taurus framework (com.taurus.core.routes): runs a routed method with
// (session, params, gid).
package com.taurus.core.routes;

public interface Interceptor {
    void intercept(Action action, IController controller, Object... args) throws Exception;
}
