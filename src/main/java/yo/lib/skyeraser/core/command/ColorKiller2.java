/*
 * Layers color-kill sessions over a committed history: baseCommand heads a chain of finished
 * results that starts from a blank bitmap, and session holds the strokes in progress. startSession
 * must precede addMask and the stroke calls, and addMask must precede rendering because it creates
 * the blank base. Every edit or undo drops sessionBitmap and cachedResult, which getSessionBitmap
 * and getRedBitmap rebuild on demand. endSession commits cachedResult as a new base entry.
 */
package yo.lib.skyeraser.core.command;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import yo.lib.skyeraser.util.Logger;

public class ColorKiller2 {
    private ColorKillSession session;
    private Bitmap sessionBitmap;
    private Canvas canvas;
    private Paint srcAtopPaint;
    private final Paint dstAtopPaint;
    private Paint dstInPaint;
    private Command baseCommand = null;
    private RectF bounds;
    private Bitmap cachedResult;
    private boolean enabled;
    private int pickedColor;
    private Point anchor;

    public ColorKiller2() {
        bounds = new RectF();
        canvas = new Canvas();

        srcAtopPaint = new Paint();
        srcAtopPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

        dstAtopPaint = new Paint();
        dstAtopPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));

        dstInPaint = new Paint();
        dstInPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    public void addMask(Bitmap source) {
        if (session == null) {
            Logger.error("ColorKillerHolder", "addMask: session NOT started");
        }

        session.addMask(source);

        if (baseCommand == null) {
            // Created once, at the size of the first mask, as the starting image of the committed
            // history.
            Bitmap sample = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            baseCommand = new BitmapCommand(sample, null);
        }

        invalidateCache();
    }

    private void invalidateCache() {
        Logger.debug("ColorKillerHolder", "invalidateCache");
        if (sessionBitmap != null) {
            sessionBitmap.recycle();
            sessionBitmap = null;
        }

        clearCachedResult();
    }

    public void clearCachedResult() {
        if (cachedResult != null) {
            cachedResult.recycle();
            cachedResult = null;
        }
    }

    /**
     * Afterwards startSession and addMask must run again before the object is used.
     */
    public void release() {
        invalidateCache();
        if (session != null) {
            session.reset();
            session = null;
        }
        releaseChain(baseCommand);
        baseCommand = null;

        canvas.setBitmap(null);
    }

    /**
     * Calls release on the given command and on each one before it; a null head does nothing.
     */
    public static void releaseChain(Command command) {
        Command c = command;
        while (c != null) {
            c.release();

            c = c.getPrevious();
        }
    }

    public void savePath(Path path, Paint paint, int xOffset, int yOffset) {
        session.savePath(path, paint, xOffset, yOffset);

        invalidateCache();
    }

    public void savePathErase(Path path, Paint strokePaint, Paint eraserPaint, int xOffset, int yOffset) {
        session.savePathErase(path, strokePaint, eraserPaint, xOffset, yOffset);

        invalidateCache();
    }

    public boolean isEmpty() {
        boolean baseEmpty = baseCommand == null || baseCommand.getPrevious() == null;
        boolean sessionEmpty = session == null || session.isInitial();
        return baseEmpty && sessionEmpty;
    }

    public void setPickedColor(int color) {
        this.pickedColor = color;
    }

    public int getPickedColor() {
        return pickedColor;
    }

    public Bitmap render() {
        // Draws the session's masked strokes straight onto the base chain's bitmap and returns
        // that bitmap; unlike getRedBitmap, nothing is cached.
        Bitmap result = baseCommand.getBitmap();
        canvas.setBitmap(result);

        if (hasSession() && !session.isInitial()) {
            Bitmap maskBitmap = session.maskBitmap(getSessionBitmap());
            canvas.drawBitmap(maskBitmap, 0, 0, null);
        }
        return result;
    }

    public int getStepCount() {
        int result = 0;

        if (!isEmpty()) {
            // A base with no earlier entry counts as zero; otherwise its full chain depth, blank
            // base included, is added to the session's step count.
            final int baseDepth = ColorKillSession.isBase(baseCommand) ? 0 : baseCommand.getDepth();
            final int sessionDepth = session != null ? session.getStepCount() : 0;
            result = baseDepth + sessionDepth;
        }

        return result;
    }

    public Command getLastCommand() {
        return session != null && session.getLastCommand() != null ? session.getLastCommand() : baseCommand;
    }

    public Command undo() {
        Command command = null;
        if (session != null) {
            command = session.undo();
        }

        // Committed entries are undone only once the session has nothing left, and never past the
        // blank base.
        if (command == null && baseCommand != null && baseCommand.getPrevious() != null) {
            command = baseCommand;
            command.release();
            baseCommand = baseCommand.getPrevious();
        }

        if (command != null) {
            invalidateCache();
        }

        return command;
    }

    public Bitmap getRedBitmap() {
        if (cachedResult != null) {
            return cachedResult;
        }

        // When the session has steps, the base bitmap is drawn over the masked strokes, so
        // committed content stays on top; the composite is kept until the next invalidateCache.
        Bitmap base = baseCommand.getBitmap();
        if (session.isInitial()) {
            cachedResult = base;
        } else {
            Bitmap sessionBitmap = getSessionBitmap();
            Bitmap complex = session.maskBitmap(sessionBitmap);
            canvas.setBitmap(complex);
            canvas.drawBitmap(base, 0, 0, null);
            cachedResult = complex;
        }
        return cachedResult;
    }

    public void drawPathPreview(Canvas targetCanvas, Path path, Paint paint) {
        path.computeBounds(bounds, true);

        Bitmap srcBitmap = getSessionBitmap();
        Bitmap dstBitmap = getRedBitmap();

        // DST_ATOP keeps the red bitmap only where the session bitmap has pixels and shows the
        // session bitmap where the red one is transparent; cachedResult itself is changed in
        // place.
        canvas.setBitmap(dstBitmap);
        canvas.drawBitmap(srcBitmap, 0, 0, dstAtopPaint);

        canvas.save();
        // Pads the bounds by the stroke width plus one on every side, e.g. bounds 10,10,20,20 with
        // width 4 become 5,5,25,25.
        float m = paint.getStrokeWidth() + 1;
        bounds.union(bounds.left - m, bounds.top - m, bounds.right + m, bounds.bottom + m);
        // The clip is intersected with the current one; save and restore keep it to this one stroke.
        canvas.clipRect(bounds);
        canvas.drawPath(path, paint);
        canvas.restore();
        // DST_IN trims the stroked result back to the session bitmap's coverage before it is drawn
        // onto the target.
        canvas.drawBitmap(srcBitmap, 0, 0, dstInPaint);

        targetCanvas.drawBitmap(dstBitmap, 0, 0, null);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setAnchor(Point anchor) {
        this.anchor = anchor;
    }

    public Point getAnchor() {
        return anchor;
    }

    public void startSession() {
        Logger.debug("ColorKillerHolder", "startColorKillSession");
        session = new ColorKillSession();
    }

    public void endSession() {
        Logger.debug("ColorKillerHolder", "endColorKillSession");
        // Must come before invalidateCache, which recycles cachedResult; BitmapCommand copies it
        // by default, so the committed entry survives. If getRedBitmap never ran, cachedResult is
        // null and the session is reset without committing.
        saveCurrentSession();
        invalidateCache();
    }

    private void saveCurrentSession() {
        Logger.debug("ColorKillerHolder", "saveCurrentSession");
        if (session != null && !session.isInitial()) {
            Bitmap bitmap = this.cachedResult;
            if (bitmap != null) {
                baseCommand = new BitmapCommand(bitmap, baseCommand);
            }
            session.reset();
        }
    }

    public Bitmap getSessionBitmap() {
        if (sessionBitmap != null) {
            return sessionBitmap;
        }

        if (session == null) {
            return null;
        }

        sessionBitmap = session.getResultBitmap();
        return sessionBitmap;
    }

    public boolean isSessionEmpty() {
        return session == null || session.isInitial();
    }

    public boolean hasSession() {
        return session != null;
    }

    public boolean intersectsMask(Path outPath, Paint strokePaint, int left, int top) {
        // Looks for any nonzero session pixel inside the stroke bounds padded by half the stroke
        // width. left and top shift those bounds into bitmap coordinates, e.g. bounds left 100
        // with left 30 starts the scan at x 70.
        if (session.isInitial()) {
            return false;
        }

        Bitmap mask = getSessionBitmap();

        Path path = new Path(outPath);

        RectF bounds = new RectF();
        float pad = strokePaint.getStrokeWidth() / 2;
        path.computeBounds(bounds, true);
        bounds.union(bounds.left - pad, bounds.top - pad, bounds.right + pad, bounds.bottom + pad);

        int[] pixels = new int[mask.getWidth() * mask.getHeight()];
        mask.getPixels(pixels, 0, mask.getWidth(), 0, 0, mask.getWidth(), mask.getHeight());

        int xmin = (int) bounds.left - left;
        int ymin = (int) bounds.top - top;
        int xmax = (int) bounds.right - left;
        int ymax = (int) bounds.bottom - top;

        // Coordinates off the bitmap are skipped, so a stroke partly outside the image tests only
        // its on-image part.
        for (int x = xmin; x <= xmax; x++) {
            if (x >= 0 && x < mask.getWidth()) {
                for (int y = ymin; y <= ymax; y++) {
                    if (y >= 0 && y < mask.getHeight()) {
                        int index = x + y * mask.getWidth();
                        if (pixels[index] != 0) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    public int getRedPathLength() {
        return session != null && !session.isInitial() ? session.getRedPathLength() : 0;
    }
}
