/*
 * Reads a stream to its end into memory, throwing IOException as soon as the total would exceed
 * maxBytes; closing the stream is left to the caller.
 */
package app.nulo.preview;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class Io {
    static byte[] read(InputStream input, int maxBytes) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[4096];
        while (true) {
            int read = input.read(buffer);
            if (read == -1) return output.toByteArray();
            if (output.size() + read > maxBytes) throw new IOException("Respuesta demasiado grande");
            output.write(buffer, 0, read);
        }
    }
}
