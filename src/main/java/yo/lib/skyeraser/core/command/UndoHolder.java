/*
 * Keeps a single editor undo chain headed by topCommand, plus redCache, the cached bitmap of that
 * head. Every append and every successful undo recycles the cache first, and getRedBitmap rebuilds
 * it from the head on the next call. undo steps back only past commands whose status is OK; any
 * other status leaves the chain unchanged.
 */
package yo.lib.skyeraser.core.command;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.Nullable;

import yo.lib.skyeraser.core.SaveResult;
import yo.lib.skyeraser.util.Logger;

public class UndoHolder {
    public static boolean logEnabled = false;

    @Nullable
    private Command topCommand = null;

    @Nullable
    private Bitmap redCache = null;

    public int getSize() {
        return topCommand == null ? 0 : topCommand.getDepth();
    }

    public SaveResult undo() {
        Logger.debug("EditorUndoHolder", "undo: size=%d (before undo)", getSize());
        // An empty holder reports OK while undoing nothing.
        if (topCommand == null) {
            return SaveResult.OK;
        }

        SaveResult status = topCommand.getStatus();
        // BitmapCommand starts as NOTHING, so entries from initRedBitmap and setCachedRedBitmap
        // stop undo here, while MaskCommand and PathCommand report OK.
        if (status == SaveResult.OK) {
            topCommand = topCommand.getPrevious();
            invalidateRedCache();
        }

        logMemory();

        return status;
    }

    public boolean isEmpty() {
        // Empty means no chain, or only its base entry.
        return topCommand == null || topCommand.getPrevious() == null;
    }

    public void savePath(Path path, Paint strokePaint, Paint eraserPaint, int yOffset, int xOffset) {
        Logger.debug("EditorUndoHolder", "savePath");
        appendCommand(new PathCommand(path, strokePaint, xOffset, yOffset, topCommand));
    }

    public void initRedBitmap(Bitmap bitmap) {
        Logger.debug("EditorUndoHolder", "initRedBitmap");
        checkBitmaps(bitmap);
        // With copy false the command keeps the caller's bitmap and recycles it once compressed.
        appendCommand(new BitmapCommand(bitmap, topCommand, false, true));
    }

    public Bitmap getRedBitmap() {
        if (topCommand == null) {
            return null;
        }

        if (redCache == null) {
            Logger.debug("EditorUndoHolder", "drawRedBitmap: init red cache");
            // The head's bitmap becomes the cache, so invalidateRedCache later recycles exactly
            // this bitmap.
            Bitmap bitmap = topCommand.getBitmap();
            redCache = bitmap;
        }

        return redCache;
    }

    public void commitColorKill(Bitmap bitmap) {
        Logger.debug("EditorUndoHolder", "commitColorKill");
        checkBitmaps(bitmap);
        appendCommand(new MaskCommand(bitmap, topCommand));
    }

    public void recycleAll() {
        Logger.debug("EditorUndoHolder", "recycleBitmaps");
        Command command = topCommand;
        while (command != null) {
            command.release();
            command = command.getPrevious();
        }
        invalidateRedCache();
    }

    public void setCachedRedBitmap(Bitmap bitmap) {
        Logger.debug("EditorUndoHolder", "setCachedRedBitmap");
        checkBitmaps(bitmap);
        // Releases only the current head, then starts a fresh chain with no previous, so earlier
        // history is no longer reachable from topCommand.
        if (topCommand != null) {
            topCommand.release();
        }
        appendCommand(new BitmapCommand(bitmap, null));
    }

    public void saveCommand(Command command) {
        Logger.debug("EditorUndoHolder", "saveCommand");
        // Relinks the command onto the current head, replacing any previous it had.
        command.setPrevious(topCommand);
        appendCommand(command);
    }

    protected void appendCommand(Command command) {
        logMemory();
        // Recycles the old head's cached bitmap before the head changes.
        invalidateRedCache();
        topCommand = command;
        Logger.debug("EditorUndoHolder", "appendCommand: command=%s, size=%d", command, getSize());
    }

    public void invalidateRedCache() {
        Logger.debug("EditorUndoHolder", "invalidateRedCache");
        if (redCache != null) {
            redCache.recycle();
            redCache = null;
        }
    }

    private void logMemory() {
        if (topCommand != null) {
        }

        Runtime runtime = Runtime.getRuntime();

        long memoryMax = runtime.maxMemory() / 1024 / 1024;
        long memorySize = runtime.totalMemory() / 1024 / 1024;
        long memoryFree = runtime.freeMemory() / 1024 / 1024;
        int cutoutSize = topCommand != null ? topCommand.getDepth() : 0;

        if (logEnabled)
            Logger.debug("EditorUndoHolder", "logMemoryConsumption: Total(Mb): " + memoryMax
                    + " Current heap(Mb): " + memorySize + " Current heap free(Mb): " + memoryFree
                    + " \nCutout mask size: " + cutoutSize);
    }

    private static void checkBitmaps(Bitmap... bitmaps) {
        for (Bitmap b : bitmaps) {
            // Null and recycled bitmaps are refused with IllegalArgumentException before anything
            // is appended.
            if (b == null || b.isRecycled()) {
                throw new IllegalArgumentException("Passed invalid bitmap: " + b);
            }
        }
    }
}
