// Stand-in for the J2ME MIDlet base class (javax.microedition.midlet.MIDlet) of the J2ME-on-Android layer.
// Pure Java on purpose: Robolectric loads javax.* outside its sandbox. The hosting Activity
// (com.a.a.MIDletActivity) drives the life cycle through the perform* entries and installs the
// hook that notifyDestroyed runs.
package javax.microedition.midlet;

public abstract class MIDlet {
    private Runnable destroyHook;

    protected abstract void startApp();

    protected abstract void pauseApp();

    protected abstract void destroyApp(boolean unconditional);

    /** The MIDlet tells the host it has ended; the host finishes its Activity. */
    public final void notifyDestroyed() {
        Runnable hook = destroyHook;
        if (hook != null) {
            hook.run();
        }
    }

    // Host side: MIDP's callbacks are protected and the host lives in another package.
    public final void setDestroyHook(Runnable hook) {
        destroyHook = hook;
    }

    public final void performStart() {
        startApp();
    }

    public final void performPause() {
        pauseApp();
    }

    public final void performDestroy(boolean unconditional) {
        destroyApp(unconditional);
    }
}
