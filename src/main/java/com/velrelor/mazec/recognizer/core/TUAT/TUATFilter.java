/*
 * Wraps the native filter handles that together make one filter for a context to attach. dispose
 * destroys each handle and nulls the array, so a second dispose does nothing.
 */
package com.velrelor.mazec.recognizer.core.TUAT;

import com.velrelor.mazec.recognizer.core.Filter;
import com.velrelor.mazec.util.MLog;

final public class TUATFilter implements Filter {

    int[] hFilters = null;

    public TUATFilter(int[] hFilters) {
        this.hFilters = hFilters;
    }

    public int[] handles() {
        return hFilters;
    }

    public void dispose() {
        if (hFilters != null) {
            for (int hFilter : hFilters) {
                MLog.i("Mazec", String.format("Disposing filter (handle:%d)", hFilter));
                TUATRecognizerJNIFunc.destroyFilter(hFilter);
                MLog.i("Mazec", "Disposing completed.");
            }

            hFilters = null;
        }
    }
}
