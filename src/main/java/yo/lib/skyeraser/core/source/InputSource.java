/*
 * Abstract source that opens a new stream of bytes on each request.
 */
package yo.lib.skyeraser.core.source;

import java.io.IOException;
import java.io.InputStream;

public abstract class InputSource {

    public abstract InputStream openStream() throws IOException;
}
