// Stand-in for the J2ME Connector (javax.microedition.io.Connector) of the J2ME-on-Android layer:
// file:// URLs open a FileConnection on a real file under the app's files directory.
package com.a.a.c;

import com.a.a.MIDletActivity;
import com.a.a.d.b;
import java.io.File;
import java.io.IOException;

public class d {
    /** "file://host/path" -> the file "path" in the app's files directory. */
    public static b open(String url, int mode) throws IOException {
        if (!url.startsWith("file://")) {
            throw new IOException("unsupported connection: " + url);
        }
        String rest = url.substring("file://".length());
        String path = rest.substring(rest.indexOf('/') + 1);
        return new b(new File(MIDletActivity.instance.getFilesDir(), path));
    }
}
