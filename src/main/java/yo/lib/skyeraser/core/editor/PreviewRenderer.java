package yo.lib.skyeraser.core.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import rs.lib.geom.Size;

/**
 * Draws the crop frame over the photo: the outside darkened and the app's HUD on the frame's top,
 * as the landscape will appear behind the weather. The part of the frame below the HUD is the
 * undisclosed size.
 */
public class PreviewRenderer {
    private final Rect frameRect;
    private final Rect viewRect;
    private final RectF hudRect = new RectF();
    private final Paint shadePaint = new Paint();
    private final Paint framePaint = new Paint();
    private Bitmap hud;

    public PreviewRenderer(Context context, LayersCoordinator coordinator, int orientation, Bitmap hud, Rect viewRect) {
        this.hud = hud;
        this.viewRect = new Rect(viewRect);
        frameRect = coordinator.getViewFrame();
        shadePaint.setColor(0x99000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
        float hudHeight = 0;
        if (hud != null && hud.getWidth() > 0) {
            hudHeight = hud.getHeight() * frameRect.width() / (float) hud.getWidth();
        }
        hudRect.set(frameRect.left, frameRect.top, frameRect.right, Math.min(frameRect.bottom, frameRect.top + hudHeight));
    }

    /**
     * A new Size each call: the frame width and the frame height under the HUD, in view pixels.
     */
    public Size getSize() {
        return new Size(frameRect.width(), frameRect.bottom - hudRect.bottom);
    }

    public Rect getFrameRect() {
        return new Rect(frameRect);
    }

    public void draw(Canvas canvas) {
        canvas.drawRect(viewRect.left, viewRect.top, viewRect.right, frameRect.top, shadePaint);
        canvas.drawRect(viewRect.left, frameRect.bottom, viewRect.right, viewRect.bottom, shadePaint);
        canvas.drawRect(viewRect.left, frameRect.top, frameRect.left, frameRect.bottom, shadePaint);
        canvas.drawRect(frameRect.right, frameRect.top, viewRect.right, frameRect.bottom, shadePaint);
        if (hud != null) canvas.drawBitmap(hud, null, hudRect, null);
        canvas.drawRect(frameRect, framePaint);
    }

    public void release() {
        if (hud != null) {
            hud.recycle();
            hud = null;
        }
    }
}
