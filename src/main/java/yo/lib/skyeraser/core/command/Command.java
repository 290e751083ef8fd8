/*
 * Base of the undo chain: each command links to the one before it and produces its image through
 * getBitmap, usually by drawing onto the previous command's bitmap. Subclasses may call
 * compressAsync to store a PNG snapshot of their composite and read it back with decompress.
 * Compression runs on one shared background thread, and the handler delivers the callback on the
 * thread that created the command.
 */
package yo.lib.skyeraser.core.command;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.support.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import yo.lib.skyeraser.core.SaveResult;
import yo.lib.skyeraser.util.Logger;

public abstract class Command {
    protected interface Callback {
        void onCompressed();
        void onCompressFailed();
    }

    /**
     * A single thread for all commands, so snapshots are compressed one at a time in the order
     * they were submitted.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();

    @Nullable
    private Command previous;

    private byte[] compressedData = null;

    /**
     * Zero means not yet computed.
     */
    private int depth = 0;

    private final Object lock = new Object();
    /**
     * Bound to the constructing thread, which therefore needs a Looper and receives every
     * compression callback.
     */
    private Handler handler = new Handler();

    @Override
    public String toString() {
        String commandName = previous != null ? previous.getClass().getSimpleName() : null;
        return "Command{" +
                " this=" + this.getClass().getSimpleName() +
                " myPrevCmd=" + commandName +
                '}';
    }

    public Command(@Nullable Command previous) {
        this.previous = previous;
    }

    public abstract Bitmap getBitmap();

    public abstract SaveResult getStatus();

    public void setPrevious(Command previous) {
        this.previous = previous;
    }

    @Nullable
    public Command getPrevious() {
        return previous;
    }

    public void release() {

    }

    /**
     * Counts this command and every one before it, with a base counting 1, e.g. base, mask, path
     * gives 3 for the path. The value is cached on first use, and a later setPrevious does not
     * update it.
     */
    public int getDepth() {
        if (previous == null) {
            return 1;
        }

        if (depth == 0) {
            depth = previous.getDepth() + 1;
        }

        return depth;
    }

    protected void compressAsync(Bitmap sample, Callback callback) {
        // previous.getBitmap() runs synchronously on the caller's thread, and the sample is drawn
        // into the bitmap it returns.
        Bitmap input = previous != null ? drawOnto(sample, previous.getBitmap()) : sample;
        executor.execute(new CompressTask(input, callback));
    }

    @Nullable
    protected Bitmap decompress() {
        byte[] dataToDecompress;
        synchronized (lock) {
            dataToDecompress = compressedData;
        }

        Bitmap bitmap = null;
        // Null until the background task has stored the bytes, so callers need a fallback.
        if (dataToDecompress == null) {
            Logger.debug("Command", "unCompress: NOT compressed yet.");
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;
            bitmap = BitmapFactory.decodeByteArray(dataToDecompress, 0, dataToDecompress.length, options);
        }

        return bitmap;
    }

    /**
     * Draws bmp1 at the origin onto bmp2 and returns bmp2 itself, changed in place; bmp2 must be
     * mutable.
     */
    protected Bitmap drawOnto(Bitmap bmp1, Bitmap bmp2) {
        Bitmap image = bmp2;
        Canvas canvas = new Canvas(image);
        canvas.drawBitmap(bmp1, 0, 0, null);

        return image;
    }

    private class CompressTask implements Runnable {

        private final Bitmap bitmap;
        private final Callback callback;

        CompressTask(Bitmap bitmap, Callback callback) {
            this.bitmap = bitmap;
            this.callback = callback;
        }

        @Override
        public void run() {
            Logger.debug("Command", "compressing: started");

            // A bitmap recycled before its turn cannot be compressed, so the failure callback runs
            // and nothing is stored.
            if (bitmap.isRecycled()) {
                Logger.error("Command", "compressing: ERROR. Bitmap has been recycled");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCompressFailed();
                    }
                });
                return;
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] data = stream.toByteArray();
            synchronized (lock) {
                compressedData = data;
            }

            Logger.debug("Command", "compressing: finished");

            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onCompressed();
                }
            });
        }
    }
}
