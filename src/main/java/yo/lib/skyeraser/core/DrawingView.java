/*
 * A custom Android view that shows a photo, scaled and panned by a gesture matrix, and lets the
 * user paint or erase a red mask over it or pick a color to remove. Touches are mapped through the
 * inverse view matrix into photo coordinates. They are then routed by the edit state to pixel
 * picking, the brush color eraser, or stroke painting that is saved into an UndoHolder history.
 * After each change rebuildCache composes the photo and the mask into one cache bitmap, which
 * onDraw draws through the view matrix. Color killing runs as a chain of messages between a worker
 * HandlerThread and the UI handler, sharing colorKillResult. setContext and then setPhoto must run
 * before touch, drawing or caching do anything.
 */
package yo.lib.skyeraser.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import yo.lib.radar.utils.LayoutUtils;
import yo.lib.skyeraser.colorkill.BrushEraser;
import yo.lib.skyeraser.colorkill.PreviewRenderer;
import yo.lib.skyeraser.core.command.ColorKiller2;
import yo.lib.skyeraser.core.command.Command;
import yo.lib.skyeraser.core.command.FallbackCommand;
import yo.lib.skyeraser.core.command.SrcPathCommand;
import yo.lib.skyeraser.core.command.UndoHolder;
import yo.lib.skyeraser.lens.LensDrawable;
import yo.lib.skyeraser.ui.tools.EraserController;
import yo.lib.skyeraser.util.Logger;

public class DrawingView extends View implements Handler.Callback {
    /**
     * Time in milliseconds between position samples during a move in pixel-pick mode. A tap picks
     * the last sampled point, not the point where the finger lifts.
     */
    private static final int PIXEL_SELECTION_TIMEOUT = 250;
    private static final String TAG = "DrawingView";
    /**
     * Brush sizes in dp. dpToPixels divides them by the current zoom, so a stroke keeps the same
     * on-screen width at any zoom.
     */
    private static final float SKY_ERASER_STROKE_SIZE_DP = 65.0f;
    private static final float PEN_STROKE_SIZE_DP = 50.0f;

    /**
     * Both handlers use this object as their callback, so the thread a step runs on depends only
     * on which handler the message is sent to.
     */
    private static final int MSG_COLOR_KILL_RADIUS = 1;
    private static final int MSG_SHOW_COLOR_KILL_RADIUS = 2;
    private static final int MSG_COLOR_KILL = 3;
    private static final int MSG_FINISH_COLOR_KILL = 4;
    private static final int MSG_SOFT_COLOR_KILL = 5;

    /**
     * Chooses in MSG_COLOR_KILL between paintAt on the anchor point (SIMPLE) and onTouch at its
     * coordinates (GAIA).
     */
    public static final int COLOR_KILL_MODE_SIMPLE = 1;
    public static final int COLOR_KILL_MODE_GAIA = 2;

    private OnEditEventListener mEditEventListener;

    /**
     * Only PEN and ERASER count as stroke brushes in isStrokeBrush. SMART_ERASER and COLOR_KILLER
     * also change the edit state in setBrushType.
     */
    public enum BrushType {
        SKY, LAND, COLOR_KILLER, PROBLEM_ZONE, PEN, ERASER, PROBLEM_ZONE_ERASER, SMART_ERASER
    }

    /**
     * Picks the touch path: COLOR_KILL_PIXEL and COLOR_ERASER have their own handlers. SIMPLE_EDIT
     * and COLOR_KILL_AREA draw strokes.
     */
    public enum EditState {
        SIMPLE_EDIT, COLOR_KILL_PIXEL, COLOR_KILL_AREA, COLOR_ERASER
    }

    private Context context;
    private BrushType brushType;
    private Paint scratchPaint;
    private EraserController colorKillerCallback;
    private Handler workerHandler;
    private Handler uiHandler;
    private Path strokePath;
    private Paint strokePaint;
    private Paint photoPaint;
    private Paint maskPaint;
    /**
     * Photo-sized mask. resetMaskIfIdle reloads it from the history's red bitmap and rebuildCache
     * draws live strokes into it.
     */
    private Bitmap resultMask;
    private Canvas bitmapMaskCanvas; // canvas for resultMask
    private Bitmap sourceBitmap;
    /**
     * Photo-sized composite of photo plus mask. rebuildCache creates it lazily and redraws it, and
     * onDraw and the magnifier read it.
     */
    private Bitmap editorCache;
    private Canvas editorCacheCanvas;

    private BrushEraser colorKiller;
    private ViewState colorKillResult;
    /**
     * Set only at the end of setPhoto, and cleared by recycle or setResultMask(null). It gates
     * touch handling, onDraw and rebuildCache.
     */
    private boolean ready = false;
    private int photoWidth;
    private int photoHeight;

    /**
     * Origin of the photo in stroke coordinates; setPhoto sets both to 0. Paths are shifted by the
     * negative offset before drawing into photo-sized bitmaps and shifted back afterwards.
     */
    private int offsetY;
    private int offsetX;
    private Paint editorPaint;

    /**
     * True between a DOWN and an UP in pixel-pick mode. A zoom or pan gesture clears it, so no
     * color is picked.
     */
    private boolean pendingTap;
    private long lastSampleTime = 0;
    private float lastX = 0, lastY = 0;
    private Rect photoRect;
    private RectF photoRectF;
    private boolean colorPicking = false;
    private RectF dirtyRect = new RectF();
    private LensDrawable magnifyGlass;
    private LensDrawable activeMagnifyGlass;
    /**
     * Maps photo coordinates to view coordinates. The inverse is recomputed after every change so
     * touches and the lens use the same transform.
     */
    private Matrix viewMatrix = new Matrix();
    private Matrix inverseViewMatrix = new Matrix();
    private int bottomBarHeight;
    private final MatrixGestureHandler gestureController;
    private EditState editState = EditState.SIMPLE_EDIT;
    private boolean touchEnabled = true;
    private Paint backgroundPaint = new Paint();
    private int colorKillerMode = COLOR_KILL_MODE_GAIA;
    private Padding padding = new Padding(0, 0, 0, 0);
    public UndoHolder history;
    /**
     * Holds the masks and paths of the current color-kill session. Its undo steps are separate
     * from history.
     */
    private ColorKiller2 colorKillStack = new ColorKiller2();
    /**
     * Set by applyColorKill and cleared by resetEditState. undoColorKill fires onColorKillReset
     * only when this is set and the last step has been undone.
     */
    private boolean hasColorKillChanges;
    private Paint overlayStrokePaint;
    private ColorKillerUiCallback colorKillerUiCallback;

    public DrawingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The worker thread started here lives until recycle quits its looper. The context parameter
     * is not stored; the context field comes only from setContext.
     */
    public DrawingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();

        HandlerThread handlerThread = new HandlerThread("DrawingView worker handler thread");
        handlerThread.start();
        workerHandler = new Handler(handlerThread.getLooper(), this);
        uiHandler = new Handler(this);

        gestureController = new MatrixGestureHandler(context);
        gestureController.dragListener = new MatrixGestureHandler.DragMatrixListener() {

            @Override
            public void onMatrixChanged(Matrix matrix) {
                // postConcat applies the gesture's delta after the existing transform, in view
                // space. The inverse is refreshed so the next touch maps correctly.
                viewMatrix.postConcat(matrix);
                viewMatrix.invert(inverseViewMatrix);
                invalidate();
            }
        };
        gestureController.scaleListener = new MatrixGestureHandler.ScaleMatrixListener() {

            @Override
            public void onMatrixChanged(Matrix matrix) {
                viewMatrix.postConcat(matrix);
                viewMatrix.invert(inverseViewMatrix);
                invalidate();
            }

        };

    }

    /**
     * strokePaint uses SRC, so a stroke replaces mask pixels rather than blending with them, and a
     * transparent color clears them. setBrushType(PEN) gives both paints their starting colors.
     */
    private void initPaints() {
        strokePath = new Path();
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        strokePaint.setAntiAlias(false);
        overlayStrokePaint = new Paint();
        overlayStrokePaint.setStyle(Paint.Style.STROKE);
        overlayStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        overlayStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        overlayStrokePaint.setAntiAlias(false);
        setBrushType(BrushType.PEN);

        photoPaint = new Paint(Paint.DITHER_FLAG);
        photoPaint.setAntiAlias(false);

        maskPaint = new Paint();
        // Alpha 180 of 255 draws the mask partly see-through over the photo in the cache.
        maskPaint.setAlpha(180);
        maskPaint.setAntiAlias(false);

        scratchPaint = new Paint();

        backgroundPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        maskPaint.setAntiAlias(false);

        editorPaint = new Paint();
        editorPaint.setAntiAlias(false);
    }

    public void setBottomBarHeight(int height) {
        bottomBarHeight = height;
    }


    public boolean hasUndoHistory() {
        return history != null && !history.isEmpty();
    }

    /**
     * Does nothing while a stroke is in progress. In color-kill mode it pops one color-kill step
     * and one history step. This matches applyColorKill and savePath, which push a FallbackCommand
     * or SrcPathCommand to history beside each color-kill change.
     */
    public void undo() {
        Logger.log(TAG, "undo");
        if (strokePath.isEmpty()) {
            Logger.log(TAG, "Undo working...");

            boolean removedColorKillStep = false;
            if (isColorKillMode())
                removedColorKillStep = undoColorKill() != null;
            Logger.log(TAG, "undo: other=%b", !removedColorKillStep);
            undoOtherCommand();
            invalidate();
        }
    }

    private boolean isColorKillMode() {
        return editState == EditState.COLOR_KILL_AREA
                || editState == EditState.COLOR_KILL_PIXEL;
    }

    private void undoOtherCommand() {
        if (history != null) {
            Logger.log(TAG, "undoOtherCommand: undoHolder size=%d", history.getSize());
            // The cache is rebuilt only when history reports that something was undone.
            SaveResult result = history.undo();
            if (result != SaveResult.NOTHING) {
                rebuildCache();
            } else if (result == SaveResult.NOTHING) {
            }
        }
    }

    /**
     * Returns the undone command, or null if the stack was already empty. It rebuilds the cache
     * only when a step was removed.
     */
    private Command undoColorKill() {
        Command undoneCmd;
        Logger.log(TAG, "undoColorKill: count=%d", colorKillStack.getStepCount());
        undoneCmd = colorKillStack.undo();
        if (undoneCmd != null) {
            if (colorKillStack.getLastCommand() == null) {
                if (hasColorKillChanges)
                    colorKillerUiCallback.onColorKillReset();
            }
            rebuildCache();
        }
        return undoneCmd;
    }


    /**
     * Drops the whole color-kill session and returns to SIMPLE_EDIT with the PEN brush.
     */
    public void resetEditState() {
        colorKillStack.release();
        hasColorKillChanges = false;
        if (editState == EditState.COLOR_KILL_AREA)
            editState = EditState.SIMPLE_EDIT;
        else
            editState = EditState.SIMPLE_EDIT;
        setBrushType(BrushType.PEN);
        rebuildCache();
    }

    /**
     * Returns null in any state other than COLOR_KILL_PIXEL and COLOR_ERASER. handleTouch calls it
     * only when usesMagnifyGlass is true, which covers the same two states.
     */
    private LensDrawable getMagnifyGlassDrawable() {
        LensDrawable mag = null;
        switch (editState) {
            case COLOR_KILL_PIXEL:
            case COLOR_ERASER:
                mag = magnifyGlass;
                mag.setCrosshair(true);
                mag.setOffset(offsetX, offsetY);
                mag.setMirrored(LayoutUtils.isRtl(this));
                break;
        }
        return mag;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return handleTouch(event);
    }

    /**
     * Zoom and pan gestures take priority and cancel any stroke in progress. Otherwise the touch
     * is mapped into photo coordinates (ptrX, ptrY), and reqX/reqY are the same point relative to
     * the photo origin.
     */
    private boolean handleTouch(MotionEvent event) {
        if (!ready || !touchEnabled)
            return false;

        // handle zoom & scroll gestures
        if (gestureController.onTouchEvent(event)) {
            cancelStroke();
            invalidate();
            return true;
        }

        float[] touchPoints = {event.getX(), event.getY()};
        inverseViewMatrix.mapPoints(touchPoints);
        float ptrX = touchPoints[0];
        float ptrY = touchPoints[1];
        float density = context.getResources().getDisplayMetrics().density;

        float reqX = ptrX - offsetX;
        float reqY = ptrY - offsetY;

        // getAction is not masked here, so multi-touch pointer actions match no case. In the
        // stroke switch below they return false.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                clearMagnifyGlass();
                break;
            case MotionEvent.ACTION_DOWN:
                if (usesMagnifyGlass()) {
                    activeMagnifyGlass = getMagnifyGlassDrawable();
                    activeMagnifyGlass.setLensBounds(new Rect(0, 0, getWidth(), getHeight()));
                    // The border width is divided by the zoom so it stays about 1dp on screen
                    // after the view matrix scales it up. For example, with density 2 and scale 4
                    // it is 0 photo pixels after the int cast.
                    activeMagnifyGlass.setBorderWidth((int) (1f * density / gestureController.getScale()));
                    activeMagnifyGlass.setTouch(ptrX, ptrY);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (activeMagnifyGlass != null)
                    activeMagnifyGlass.setTouch(ptrX, ptrY);
                break;
        }

        // Both picking modes return here, so they never touch strokePath or notify the edit
        // listener.
        if (editState == EditState.COLOR_KILL_PIXEL) {
            handleColorKillPixelTouch(event, reqX, reqY);
            return true;
        } else if (editState == EditState.COLOR_ERASER) {
            handleColorEraserTouch(event, reqX, reqY);
            return true;
        }
        // manual eraser
        if (mEditEventListener != null) mEditEventListener.onEditStarted();

        float strokeSize = getPenStrokeWidth();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The tiny relative segment makes a tap with no movement still leave a non-empty
                // path, which the round cap draws as a dot.
                strokePath.moveTo(ptrX, ptrY);
                strokePath.rLineTo(0.1f, 0.1f);
                // Width is fixed at DOWN from the current zoom. A zoom gesture mid-stroke cancels
                // the stroke, so one stroke never mixes widths.
                strokePaint.setStrokeWidth(strokeSize);
                overlayStrokePaint.setStrokeWidth(strokeSize);
                break;
            case MotionEvent.ACTION_MOVE:
                strokePath.lineTo(ptrX, ptrY);
                break;
            case MotionEvent.ACTION_UP:
                // A stroke whose bounds miss the photo is dropped without saving, but the path is
                // still reset below.
                if (!strokePath.isEmpty()) {
                    boolean pathInPhoto = isPathInPhoto();
                    if (pathInPhoto)
                        savePath();
                    else
                        Logger.log(TAG, "onTouchEvent: skipping path cause out of rect.");
                    // This runs while strokePath still holds the stroke. The mask is therefore not
                    // reset, and an ERASER stroke is drawn into it once more before the reset.
                    if (isStrokeBrush()) rebuildCache();
                    strokePath.reset();
                    if (colorKillerUiCallback != null && pathInPhoto)
                        colorKillerUiCallback.onPathSaved();
                }
                break;
            default:
                return false;
        }

        if (isStrokeBrush()) {
            // Live preview during DOWN and MOVE. The UP case already rebuilt above.
            if (event.getAction() != MotionEvent.ACTION_UP) rebuildCache();
        }
        invalidate();
        return true;

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        Logger.log(TAG, "onSizeChanged: w=%d, h=%d", w, h);
    }

    @Override
    protected void onDraw(Canvas c) {
        if (ready) {
            // draw white background :(
            c.drawColor(Color.WHITE);

            // set view scale & pan
            c.save();
            // The cache is drawn in photo coordinates, and this concat makes it appear scaled and
            // panned.
            c.concat(viewMatrix);

            if (history != null && isReady()) {
                Bitmap result = sourceBitmap;
                // redraw
                if (editorCache != null)
                    c.drawBitmap(editorCache, offsetX, offsetY, editorPaint);

                if (activeMagnifyGlass != null) {
                    // The lens gets both matrices so it can map between view and photo space, plus
                    // the current composite to magnify.
                    activeMagnifyGlass.setCanvasMatrix(inverseViewMatrix);
                    activeMagnifyGlass.setSourceMatrix(viewMatrix);
                    activeMagnifyGlass.setSource(editorCache);
                    activeMagnifyGlass.draw(c);
                }
            }
            c.restore();
        }

    }

    /**
     * Converts dp to photo pixels at the current zoom, with a floor of 1. For example, 50dp at
     * density 2 and scale 0.5 gives 50 × 2 / 0.5 = 200. It reads the context field, so setContext
     * must come first.
     */
    private float dpToPixels(float dp) {
        return Math.max(1, dp * context.getResources().getDisplayMetrics().density / gestureController.getScale());
    }

    private float getSkyEraserStrokeWidth() {
        return dpToPixels(SKY_ERASER_STROKE_SIZE_DP);
    }

    private float getPenStrokeWidth() {
        return dpToPixels(PEN_STROKE_SIZE_DP);
    }

    /**
     * DOWN records a sample at once, MOVE refreshes it at most every 250 ms, and UP picks the last
     * sample if it lies inside the photo. After a slow drag the picked point can lag the finger by
     * up to that interval.
     */
    private void handleColorKillPixelTouch(MotionEvent event, float reqX, float reqY) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            pendingTap = true;
            recordSample(System.currentTimeMillis(), reqX, reqY);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            float cx = lastX;
            float cy = lastY;
            // RectF.contains excludes the right and bottom edges, so the int cast gives a pixel
            // inside the bitmap for getPixel.
            if (pendingTap && photoRectF.contains(cx, cy)) startColorKillAt((int) cx, (int) cy);
            pendingTap = false;
        } else if (System.currentTimeMillis() - lastSampleTime >= PIXEL_SELECTION_TIMEOUT) {
            recordSample(System.currentTimeMillis(), reqX, reqY);
        }
        invalidate();
    }

    private void recordSample(long sampleTime, float x, float y) {
        lastSampleTime = sampleTime;
        lastX = x;
        lastY = y;
    }

    /**
     * Uses the masked action, unlike handleTouch. MOVE erases only after a DOWN has started
     * picking, and the cache is rebuilt on each DOWN and MOVE.
     */
    private void handleColorEraserTouch(MotionEvent event, float x, float y) {
        int action = MotionEventCompat.getActionMasked(event);
        if (action == MotionEvent.ACTION_DOWN) {
            Logger.log(TAG, "handleTouchInColorEraserState: picking");
            if (colorKiller != null) {
                colorPicking = true;
                colorKiller.setStrokeWidth(getSkyEraserStrokeWidth());
                colorKiller.startPath();
                colorKiller.eraseColor(sourceBitmap, (int) x, (int) y);
            }
            rebuildCache();
        } else if (action == MotionEvent.ACTION_UP) {
            colorKiller.stopPath();
            colorPicking = false;
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (colorKiller != null && colorPicking) colorKiller.eraseColor(sourceBitmap, (int) x, (int) y);
            rebuildCache();
        }

        invalidate();
    }

    /**
     * Releases the owned bitmaps, canvases, lens and worker thread, and clears ready so later
     * touches, draws and cache builds do nothing. sourceBitmap is not recycled here.
     */
    public void recycle() {
        Logger.log(TAG, "recycle");
        touchEnabled = false;
        if (colorKiller != null) {
            colorKiller.recycleBitmap();
            colorKiller = null;
        }
        if (workerHandler != null) {
            workerHandler.getLooper().quit();
            workerHandler = null;
        }
        if (history != null) {
            history.recycleAll();
            history = null;
        }
        if (editorCache != null) {
            editorCache.recycle();
            editorCache = null;
        }
        if (editorCacheCanvas != null) {
            editorCacheCanvas.setBitmap(null);
            editorCacheCanvas = null;
        }
        if (resultMask != null) {
            resultMask.recycle();
            resultMask = null;
        }
        if (bitmapMaskCanvas != null) {
            bitmapMaskCanvas.setBitmap(null);
            bitmapMaskCanvas = null;
        }
        if (magnifyGlass != null) {
            magnifyGlass.release();
            magnifyGlass = null;
        }
        colorKillStack.release();
        ready = false;
    }

    public int getColorKillerMode() {
        return colorKillerMode;
    }

    public void setColorKillerMode(int mode) {
        colorKillerMode = mode;
    }

    private boolean isStrokeBrush() {
        return brushType == BrushType.ERASER || brushType == BrushType.PEN;
    }

    /**
     * In COLOR_KILL_AREA with an open session, an ERASER stroke goes to both the color-kill stack
     * and history. Other brushes are accepted only if they overlap the existing color-kill mask,
     * or else rejected. Without a session, only a history command is saved. Other states save the
     * path directly into history.
     */
    private void savePath() {
        Logger.log(TAG, "onSavePath");

        if (editState == EditState.COLOR_KILL_AREA) {
            if (colorKillStack.hasSession()) {
                if (brushType == BrushType.ERASER) {
                    colorKillStack.savePath(strokePath, strokePaint, offsetX, offsetY);
                    history.saveCommand(new SrcPathCommand(strokePath, strokePaint, offsetX, offsetY, null));
                } else {
                    if (!colorKillStack.intersectsMask(strokePath, strokePaint, offsetX, offsetY)) {
                        if (colorKillerUiCallback != null)
                            colorKillerUiCallback.onPathRejected();
                    } else {
                        colorKillStack.savePathErase(strokePath, strokePaint, overlayStrokePaint, offsetX, offsetY);
                        history.saveCommand(new FallbackCommand(null));
                    }
                }
            } else {
                if (brushType == BrushType.ERASER) {
                    history.saveCommand(new SrcPathCommand(strokePath, strokePaint, offsetX, offsetY, null));
                } else {
                    history.saveCommand(new FallbackCommand(null));
                }
            }
        } else {
            history.savePath(strokePath, strokePaint, overlayStrokePaint, offsetY, offsetX);
        }

    }

    /**
     * Compares the path bounds, which ignore stroke width, with the photo rectangle. A stroke
     * whose centerline stays just outside the photo is treated as outside even if its thick edge
     * reaches in.
     */
    private boolean isPathInPhoto() {
        RectF pathBounds = new RectF();
        strokePath.computeBounds(pathBounds, false);
        RectF photoRect = new RectF(offsetX, offsetY, offsetX + photoWidth, offsetY + photoHeight);

        return photoRect.intersect(pathBounds);
    }

    public int getColorKillRedPathLength() {
        return colorKillStack.getRedPathLength();
    }

    /**
     * Chain: startColorKillAt posts MSG_COLOR_KILL_RADIUS to the UI handler, which stores the
     * picked color and posts MSG_SHOW_COLOR_KILL_RADIUS. That step applies the mask and posts
     * MSG_COLOR_KILL to the worker, which paints at the anchor and posts MSG_FINISH_COLOR_KILL
     * back to the UI handler.
     */
    @Override
    public boolean handleMessage(Message msg) {
        Logger.log(TAG, "handleMessage: %s", msg);
        switch (msg.what) {
            case MSG_SOFT_COLOR_KILL:
                uiHandler.obtainMessage(MSG_SHOW_COLOR_KILL_RADIUS, colorKillResult.getValues()).sendToTarget();
                break;
            case MSG_COLOR_KILL_RADIUS:
                // get picked color
                int pickedColor = colorKillStack.getPickedColor();
                // set picked color
                colorKillResult = new ViewState();
                // The stored value is later passed to the controller as the picked color in
                // MSG_COLOR_KILL.
                colorKillResult.setPosition(pickedColor);
                uiHandler.obtainMessage(MSG_SHOW_COLOR_KILL_RADIUS).sendToTarget();
                break;
            case MSG_SHOW_COLOR_KILL_RADIUS:
                // show selection
                colorKillerCallback.applyColorKillWithMask(resultMask, history.getRedBitmap());
                workerHandler.obtainMessage(MSG_COLOR_KILL).sendToTarget();
                break;
            case MSG_COLOR_KILL:
                colorKillerCallback.setPickedColor(colorKillResult.getPosition());
                // An unknown mode paints nothing, but the chain still posts the finish message.
                switch (colorKillerMode) {
                    case COLOR_KILL_MODE_SIMPLE:
                        colorKillerCallback.paintAt(colorKillStack.getAnchor());
                        break;
                    case COLOR_KILL_MODE_GAIA:
                        colorKillerCallback.onTouch(colorKillStack.getAnchor().x, colorKillStack.getAnchor().y);
                        break;
                }
                uiHandler.obtainMessage(MSG_FINISH_COLOR_KILL).sendToTarget();
                break;
            case MSG_FINISH_COLOR_KILL:
                finishColorKill();
                break;
        }
        return true;
    }

    /**
     * Runs on the UI thread as the last step of the chain. It refreshes the controller's view,
     * then resets the controller for the next pick.
     */
    private void finishColorKill() {
        colorKillerCallback.updateView();
        colorKillResult.setDirty(false);
        if (colorKillerUiCallback != null)
            colorKillerUiCallback.onColorKillFinished();
        colorKillerCallback.reset();
    }

    /**
     * The tapped pixel's color and position are stored on the stack before the chain starts,
     * because the later messages read them from there.
     */
    private void startColorKillAt(int x, int y) {
        Logger.log(TAG, "onStartColorKill: x=%d, y=%d", x, y);
        // The tapped pixel's color is handed to setPickedColor, and the point becomes the anchor that
        // MSG_COLOR_KILL paints or touches at.
        colorKillStack.setPickedColor(sourceBitmap.getPixel(x, y));
        colorKillStack.setAnchor(new Point(x, y));
        if (colorKillerUiCallback != null)
            colorKillerUiCallback.onColorKillPicked();

        clearMagnifyGlass();
        uiHandler.obtainMessage(MSG_COLOR_KILL_RADIUS).sendToTarget();
    }

    /**
     * Dropping a partly drawn stroke also clears the stack's cached result and rebuilds, so the
     * half-stroke disappears from the mask.
     */
    private void cancelStroke() {
        if (!strokePath.isEmpty()) {
            strokePath.reset();
            colorKillStack.clearCachedResult();
            rebuildCache();
        }
        clearMagnifyGlass();
        colorPicking = false;
        pendingTap = false;
    }

    private void clearMagnifyGlass() {
        activeMagnifyGlass = null;
    }

    /**
     * Preview mode shifts strokePath into photo space and back, leaving it unchanged for the
     * caller. Otherwise it renders the session to a bitmap, draws it at the origin, and recycles
     * it here.
     */
    private void drawColorKillMask(Canvas c, boolean drawPreview) {
        if (!colorKillStack.isSessionEmpty()) {
            if (drawPreview) {
                strokePath.offset(-offsetX, -offsetY);
                colorKillStack.drawPathPreview(c, strokePath, strokePaint);
                strokePath.offset(offsetX, offsetY);
            } else {
                Bitmap cachedResult = colorKillStack.render();
                c.drawBitmap(cachedResult, 0, 0, null);
                cachedResult.recycle();
            }

        }
    }

    /**
     * Draws the red mask and the color-kill mask onto a transparent bitmap, then draws the input
     * with SRC_OUT. The input survives only where the mask is transparent. For example, a pixel
     * under a fully opaque mask becomes 0, and a pixel with no mask keeps the photo color.
     */
    public Bitmap compositeResult(Bitmap colorKilledBitmap) {
        Bitmap out = Bitmap.createBitmap(colorKilledBitmap.getWidth(), colorKilledBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        out.eraseColor(0x00000000);
        Canvas c = new Canvas(out);
        Paint p = new Paint();
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        drawSourcePhoto(c);
        drawColorKillMask(c, false);
        c.drawBitmap(colorKilledBitmap, 0, 0, p);
        return out;
    }

    /**
     * The cache is created lazily at photo size. It is redrawn from scratch: photo, then mask
     * (reset only between strokes), then the eraser stroke and color-kill preview, then the mask
     * at alpha 180.
     */
    private void rebuildCache() {
        if (editorCache == null) {
            editorCache = Bitmap.createBitmap(photoWidth, photoHeight, Bitmap.Config.ARGB_8888);
            editorCacheCanvas = new Canvas(editorCache);
        }

        if (!ready) {
            Logger.log(TAG, "buildEditorCache: photo recycled or null!!!");
            return;
        }

        // draw photo
        editorCacheCanvas.drawBitmap(sourceBitmap, 0, 0, photoPaint);
        // draw mask
        resetMaskIfIdle();

        // The mask is not reset during a stroke, so the whole path is redrawn each time. SRC mode
        // makes repeated drawing give the same pixels. The clip, padded by the stroke width plus 1
        // on each side, limits work to the stroke's area.
        if (brushType == BrushType.ERASER) {
            strokePath.offset(-offsetX, -offsetY);
            bitmapMaskCanvas.save();
            strokePath.computeBounds(dirtyRect, true);
            float pad = strokePaint.getStrokeWidth() + 1;
            dirtyRect.union(dirtyRect.left - pad, dirtyRect.top - pad, dirtyRect.right + pad, dirtyRect.bottom + pad);
            bitmapMaskCanvas.clipRect(dirtyRect);
            bitmapMaskCanvas.drawPath(strokePath, strokePaint);
            bitmapMaskCanvas.restore();
            strokePath.offset(offsetX, offsetY);
        }
        if (colorKillStack.isEnabled() && (!colorKillStack.isEmpty()))
            drawColorKillMask(bitmapMaskCanvas, true);

        editorCacheCanvas.drawBitmap(resultMask, 0, 0, maskPaint);

    }

    /**
     * Between strokes, restores the mask to the history's red bitmap, so undone or cancelled
     * strokes vanish.
     */
    private void resetMaskIfIdle() {
        if (strokePath.isEmpty()) {
            resultMask.eraseColor(0x00000000);
            drawSourcePhoto(bitmapMaskCanvas);
        }
    }

    /**
     * If history has no red bitmap, nothing is drawn and the mask stays as it was.
     */
    private void drawSourcePhoto(Canvas c) {
        Bitmap cachedRedBitmap = history.getRedBitmap();
        if (cachedRedBitmap != null) c.drawBitmap(cachedRedBitmap, 0, 0, null);
    }

    /**
     * Toggles the session, ending an open one or starting a new one, then enters pixel-pick state
     * through the COLOR_KILLER brush.
     */
    public void startColorKillPixel() {
        Logger.log(TAG, "startColorKillPixel");
        if (colorKillStack.hasSession())
            colorKillStack.endSession();
        else
            colorKillStack.startSession();
        enableColorKiller();
    }

    public void enableColorKiller() {
        setBrushType(BrushType.COLOR_KILLER);
        rebuildCache();
    }

    /**
     * Only pixel-pick state moves to area state. Other states keep their state but still get the
     * PEN brush.
     */
    public void switchToColorKillArea() {
        if (editState == EditState.COLOR_KILL_PIXEL)
            editState = EditState.COLOR_KILL_AREA;
        setBrushType(BrushType.PEN);
        rebuildCache();
    }

    public void enableColorKillEraser() {
        editState = EditState.COLOR_KILL_AREA;
        setBrushType(BrushType.ERASER);
        rebuildCache();
    }

    // Touch is kept enabled; the argument is only logged.
    public void setTouchEnabled(boolean enabled) {
        Logger.log(TAG, "setTouchEnabled: %b", enabled);
        touchEnabled = true;
    }

    private boolean usesMagnifyGlass() {
        switch (editState) {
            case COLOR_KILL_PIXEL:
            case COLOR_ERASER:
                return true;
            default:
                return false;
        }
    }

    /**
     * Commits the rendered session to history only when it has more than one step, then drops the
     * session.
     */
    public void discardColorKill() {
        if (colorKillStack.getStepCount() > 1)
            history.commitColorKill(colorKillStack.render());
        resetEditState();
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setColorKillerCallback(EraserController callback) {
        colorKillerCallback = callback;
    }

    public BrushType getBrushType() {
        return brushType;
    }

    /**
     * Leaving COLOR_ERASER happens only for PEN or ERASER. SMART_ERASER enters COLOR_ERASER and
     * COLOR_KILLER enters COLOR_KILL_PIXEL, while other types keep the current state. Colors are
     * ARGB, and because strokePaint uses SRC their alpha becomes the mask alpha; for example, SKY
     * writes alpha 0x80.
     */
    public void setBrushType(BrushType type) {
        Logger.log(TAG, "setBrushType: type=%s", type);
        invalidate();
        if (editState == EditState.COLOR_ERASER) {
            switch (type) {
                case PEN:
                case ERASER:
                    editState = EditState.SIMPLE_EDIT;
                    break;
            }
        }
        switch (type) {
            case ERASER:
                strokePaint.setColor(Color.TRANSPARENT);
                overlayStrokePaint.setColor(0xFFDC0000);
                break;
            case LAND:
                strokePaint.setColor(0x8000FF00);
                overlayStrokePaint.setColor(0xFFDC0000);
                break;
            case PEN:
                strokePaint.setColor(0xFFDC0000);
                overlayStrokePaint.setColor(0xFFDC0000);
                break;
            case PROBLEM_ZONE:
                strokePaint.setColor(0x41000000);
                overlayStrokePaint.setColor(0xFFDC0000);
                break;
            case PROBLEM_ZONE_ERASER:
                strokePaint.setColor(Color.TRANSPARENT);
                overlayStrokePaint.setColor(0xFFDC0000);
                break;
            case SKY:
                strokePaint.setColor(0x800000ff);
                overlayStrokePaint.setColor(0xFFDC0000);
                break;
            case SMART_ERASER:
                overlayStrokePaint.setColor(0xFFDC0000);
                strokePaint.setColor(0xFFFF0000);
                editState = EditState.COLOR_ERASER;
                break;
            // COLOR_KILLER leaves both paint colors as they were.
            case COLOR_KILLER:
                editState = EditState.COLOR_KILL_PIXEL;
                break;
        }
        Logger.log(TAG, "setBrushType: state=%s", editState);
        brushType = type;
        invalidate();
    }

    public boolean isReady() {
        return ready;
    }

    public int getMaskColor() {
        return 0xFFFFFF00;
    }

    public Bitmap getPhoto() {
        return sourceBitmap;
    }

    /**
     * Reads the view's current size, so it must run after layout. The photo is scaled to fit the
     * padded area and centered. For example, a 1080x1920 view, scale 0.5 and a 2000x3000 photo
     * give 1000x1500 and a translation of (40, 210).
     */
    public void setPhoto(Bitmap bitmap) {
        Logger.log(TAG, "setPhoto: %s", bitmap);
        if (history != null) {
            history.recycleAll();
        }
        history = new UndoHolder();

        // reset matrices
        viewMatrix = new Matrix();
        inverseViewMatrix = new Matrix();

        gestureController.reset();
        // The view keeps a mutable copy while the first bitmap goes to history.initRedBitmap, so
        // the mask and the history's red bitmap start from separate bitmaps.
        Bitmap resultMask = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        this.resultMask = resultMask.copy(Bitmap.Config.ARGB_8888, true);
        this.resultMask.eraseColor(0x00000000);
        bitmapMaskCanvas = new Canvas(this.resultMask);

        colorKiller = new BrushEraser(getSkyEraserStrokeWidth());
        // History is registered as the listener of the brush eraser used in COLOR_ERASER state.
        colorKiller.setListener(history);

        // initialize transform matrix
        int resultHeight = getHeight();
        int resultWidth = getWidth();

        int photoAreaWidth = resultWidth - (padding.left + padding.right);
        int photoAreaHeight = resultHeight - (padding.top + padding.bottom);

        // set default scale
        float scale = PreviewRenderer.scaleFactor(bitmap, photoAreaWidth, photoAreaHeight);
        gestureController.setScale(scale);

        // correct matrix
        int scaledHeight = (int) (scale * bitmap.getHeight());
        int scaledWidth = (int) (scale * bitmap.getWidth());
        viewMatrix.postScale(scale, scale);
        viewMatrix.postTranslate((resultWidth - scaledWidth) / 2, (resultHeight - scaledHeight) / 2);
        viewMatrix.invert(inverseViewMatrix);

        sourceBitmap = bitmap;
        history.initRedBitmap(resultMask);

        offsetX = 0;
        offsetY = 0;

        photoHeight = bitmap.getHeight();
        photoWidth = bitmap.getWidth();

        photoRect = new Rect(0, 0, photoWidth, photoHeight);
        photoRectF = new RectF(0, 0, photoWidth, photoHeight);

        // define min possible scale
        gestureController.setMinScale(PreviewRenderer.scaleFactor(bitmap, resultWidth / 2, resultHeight / 2));
        magnifyGlass = new LensDrawable();

        Logger.log("SkyEraser", "Photo width: " + photoWidth + " height: " + photoHeight);
        // ready must be set before rebuildCache, which otherwise returns after only creating the
        // cache.
        ready = true;
        rebuildCache();
        requestLayout();
        invalidate();
    }

    public Bitmap getResultBitmap() {
        return compositeResult(sourceBitmap);
    }

    public Bitmap getResultMask() {
        return resultMask;
    }

    /**
     * Passing null marks the view not ready, which disables touch, drawing and cache rebuilds.
     */
    public void setResultMask(Bitmap resultMask) {
        this.resultMask = resultMask;
        if (resultMask == null) ready = false;
    }

    public void setDefaultMask(Bitmap mask) {
        if (mask != null) {
            history.setCachedRedBitmap(mask);
            rebuildCache();
        }
    }

    public void setColorKillerUiCallback(ColorKillerUiCallback callback) {
        colorKillerUiCallback = callback;
    }

    /**
     * Starts a session if needed and adds the mask. It pushes a FallbackCommand so one undo pops
     * both stacks together, then returns to the PEN brush.
     */
    public void applyColorKill(Bitmap colorKillMask) {
        hasColorKillChanges = true;
        if (!colorKillStack.hasSession())
            colorKillStack.startSession();
        colorKillStack.addMask(colorKillMask);
        history.saveCommand(new FallbackCommand(null));
        colorKillerCallback.reset();
        colorKillStack.setEnabled(true);
        rebuildCache();
        setBrushType(BrushType.PEN);
        if (colorKillerUiCallback != null) {
            colorKillerUiCallback.onColorKillApplied();
        }
        invalidate();
    }

    public EditState getState() {
        return editState;
    }

    public void setOnEditEventListener(OnEditEventListener mEditEventListener) {
        this.mEditEventListener = mEditEventListener;
    }

    public interface ColorKillerUiCallback {
        void onColorKillPicked();

        void onColorKillApplied();

        void onColorKillFinished();

        void onColorKillReset();

        void onPathSaved();

        void onPathRejected();
    }

    /**
     * True once the color-kill stack holds at least one step.
     */
    public boolean hasColorKillHistory() {
        return colorKillStack != null && colorKillStack.getStepCount() > 0;
    }

    public interface OnEditEventListener {
        void onEditStarted();
    }

    public void setViewPadding(int left, int top, int right, int bottom) {
        padding = new Padding(left, top, right, bottom);
    }

    /**
     * Insets of the area the photo is fitted into by setPhoto. Changing it affects only the next
     * setPhoto.
     */
    private class Padding {
        int bottom, top, left, right;

        public Padding(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }
}
