package yo.lib.skyeraser.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import rs.lib.Log2;

/**
 * Writes a stream into a file.
 */
public class FileSaver {

	/**
	 * Copies in to dir/name and closes both streams. Returns false when the copy failed.
	 */
	public static boolean save(InputStream in, File dir, String name) {
		OutputStream out = null;
		try {
			out = new FileOutputStream(new File(dir, name));
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return true;
		} catch (IOException e) {
			Log2.error("FileSaver.save(), " + e);
			return false;
		} finally {
			try {
				in.close();
				if (out != null) out.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}
}
