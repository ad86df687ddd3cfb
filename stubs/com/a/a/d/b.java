// Stand-in for the JSR-75 FileConnection (javax.microedition.io.file.FileConnection) of the
// J2ME-on-Android layer, on a real java.io.File.
package com.a.a.d;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Wraps a java.io.File; unlike JSR-75, writing creates a missing file, and close() also closes the
 * stream last opened.
 */
public class b {
    private final File file;
    private DataOutputStream out;

    public b(File file) {
        this.file = file;
    }

    public boolean exists() {
        return file.exists();
    }

    public void create() throws IOException {
        if (!file.createNewFile()) {
            throw new IOException("file exists: " + file);
        }
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        out = new DataOutputStream(new FileOutputStream(file));
        return out;
    }

    public void close() throws IOException {
        if (out != null) {
            out.close();
        }
    }
}
