package unnamed;

import javax.microedition.midlet.MIDlet;

import android.app.Activity;

import com.a.a.MIDletActivity;

/**
 * The game's MIDlet: shows the game canvas and starts the one game thread, which runs
 * GameData.start.
 */
public class GameMIDlet extends MIDlet {
    public static MIDlet instance;
    public static Activity activity;

    public GameMIDlet() {
        instance = this;
        activity = MIDletActivity.instance;
    }

    protected void startApp() {
        GameView view = new GameView();
        GameView.instance = view;
        com.a.a.e.j.getDisplay(this).setCurrent(view);
        new Thread("game") {
            public void run() {
                GameData.start();
            }
        }.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
