/*
 * Declares a single callback that receives a map of response values.
 */
package com.hp.atrust.tools;

import java.util.Map;

public interface TreeUpdater {
    void setResponseValues(Map resp);
}
