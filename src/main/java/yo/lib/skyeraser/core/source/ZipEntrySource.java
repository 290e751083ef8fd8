/*
 * Supplies one entry of a ZipFile that is already open. Each openStream call returns a new stream
 * for that entry, and the ZipFile itself is never closed here.
 */
package yo.lib.skyeraser.core.source;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipEntrySource extends InputSource {

    private final ZipEntry entry;
    private final ZipFile zipFile;

    public ZipEntrySource(@NonNull ZipEntry entry, @NonNull ZipFile zipFile) {
        this.entry = entry;
        this.zipFile = zipFile;
    }

    @Override
    public InputStream openStream() throws IOException {
        return zipFile.getInputStream(entry);
    }
}
