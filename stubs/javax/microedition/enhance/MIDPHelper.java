// Stand-in for the porting tool's resource helper of the J2ME-on-Android layer: getResourceAsStream(Class, name)
// replaces X.getClass().getResourceAsStream(name). Pure Java (Robolectric loads javax.* outside its sandbox).
package javax.microedition.enhance;

import java.io.InputStream;

public class MIDPHelper {
    /** Resource stream for name: absolute ("/s0") from the class-path root, else beside cls; null if absent. */
    public static InputStream getResourceAsStream(Class cls, String name) {
        if (name.startsWith("/")) {
            name = name.substring(1);
        } else if (cls.getPackage() != null) {
            name = cls.getPackage().getName().replace('.', '/') + "/" + name;
        }
        // The application's own loader: the class handed in may be a system class (e.g. String).
        return MIDPHelper.class.getClassLoader().getResourceAsStream(name);
    }
}
