/*
 * Io.read accepts a stream of exactly its byte limit and throws IOException for one byte more.
 */
package app.nulo.preview;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

public class IoTest {
    @Test public void readAllowsExactlyTheLimit() throws IOException {
        assertEquals(9000, Io.read(new ByteArrayInputStream(new byte[9000]), 9000).length);
        assertThrows(IOException.class, () -> Io.read(new ByteArrayInputStream(new byte[9001]), 9000));
    }
}
