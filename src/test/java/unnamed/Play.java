package unnamed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start command: mvn test -Dtest=Play -Dkeys="3000 shot fire 1500 shot" (see README). */
@RunWith(RobolectricTestRunner.class)
public class Play {
    @Test
    public void play() throws Exception {
        new Host().start().play(System.getProperty("keys", "3000 shot"));
    }
}
