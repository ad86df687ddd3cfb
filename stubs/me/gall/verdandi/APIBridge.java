// Plain stand-in for the maker's service bridge (me.gall.verdandi.APIBridge): the service cannot be had,
// so d(Activity) reports it unavailable.
package me.gall.verdandi;

import android.app.Activity;

public class APIBridge {
    private static final APIBridge INSTANCE = new APIBridge();

    public static APIBridge mB() {
        return INSTANCE;
    }

    public void d(Activity activity) {
        throw new APINotAvailableException("service not available");
    }
}
