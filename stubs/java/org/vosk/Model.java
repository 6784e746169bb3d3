// Stand-in for Vosk's Model (no speech model can be had here, and Vosk's native library does not load on Arm;
// see README). Like the real one, it fails unless the unpacked model folder exists.
package org.vosk;

import java.io.File;
import java.io.IOException;

public class Model implements AutoCloseable {
    public Model(String path) throws IOException {
        if (!new File(path).isDirectory()) throw new IOException("Failed to create a model from " + path);
    }

    @Override public void close() {}
}
