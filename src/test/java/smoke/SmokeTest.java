package smoke;
import android.app.Activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import static org.junit.Assert.*;
@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void activity() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals("unnamed.game", a.getPackageName());
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(4,4,android.graphics.Bitmap.Config.ARGB_8888);
        new android.graphics.Canvas(b).drawColor(0xFFFF0000);
        assertEquals(0xFFFF0000, b.getPixel(1,1));
    }
}
