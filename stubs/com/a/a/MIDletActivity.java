// Stand-in for the J2ME-on-Android layer's host Activity: the manifest's launcher. It creates the MIDlet
// named by its <meta-data android:name="midlet"> and drives the MIDlet's life cycle.
package com.a.a;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import javax.microedition.midlet.MIDlet;

public class MIDletActivity extends Activity {
    public static MIDletActivity instance;
    private MIDlet midlet;
    private volatile boolean midletEnded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        try {
            ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            midlet = (MIDlet) Class.forName(info.metaData.getString("midlet")).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("cannot create the MIDlet", e);
        }
        // notifyDestroyed: the MIDlet has ended (MIDP calls no destroyApp then); close the Activity.
        midlet.setDestroyHook(() -> {
            midletEnded = true;
            runOnUiThread(this::finish);
        });
        midlet.performStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!midletEnded) {
            midlet.performPause();
        }
    }

    @Override
    protected void onDestroy() {
        if (!midletEnded) {
            midlet.performDestroy(true);
        }
        super.onDestroy();
    }
}
