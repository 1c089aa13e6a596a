// Stand-in for the taurus framework (com.taurus.core.routes): a class whose @ActionKey methods
// the host routes requests to.
package com.taurus.core.routes;

public interface IController {
}
