/*
 * An IOException subtype that carries only a message.
 */
package yo.lib.skyeraser.core;

import java.io.IOException;

public class SaveException extends IOException {
    public SaveException(String message) {
        super(message);
    }
}
