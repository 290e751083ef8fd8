/*
 * Draws wrapped, aligned text with an optional shadow into a bitmap that becomes this image's
 * texture. Setters only mark state stale. measure() splits the text into lines and computes the
 * size when measuring is stale. getTexture() rasterizes again when the bitmap is stale or align
 * changed, disposing the previous texture. A colour change needs only a new bitmap, while text,
 * font, shadow and width changes need both steps.
 */
package rs.lib.text;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;

import rs.lib.display.Image;
import rs.lib.display.Texture;
import rs.lib.ui.TextShadow;

/**
 * Text drawn with android.graphics into a bitmap, which becomes the texture of this image.
 * Measuring is immediate; the bitmap is redrawn on the next getTexture() after a change.
 */
public class TextField extends Image {
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_RIGHT = 2;

    /**
     * Alignment of the lines inside the text block: ALIGN_LEFT, ALIGN_CENTER or ALIGN_RIGHT.
     */
    public int align = ALIGN_LEFT;

    private FontStyle myFontStyle;
    private String myText;
    private int myTextColor = 0xffffff;
    private TextShadow myShadow;
    private float myMaxWidth = Float.NaN;
    /**
     * align is a public field without a setter, so the last rasterized value is kept here to
     * notice a change on the next getTexture().
     */
    private int myLastAlign = ALIGN_LEFT;

    private final Paint myPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ArrayList<String> myLines = new ArrayList<String>();
    private float myTextWidth;
    private float myTextHeight;
    private boolean myIsMeasureInvalid = true;
    private boolean myIsBitmapInvalid = true;

    public TextField(FontStyle fontStyle) {
        super(null);
        myFontStyle = fontStyle;
    }

    public String getText() {
        return myText;
    }

    public void setText(String value) {
        if (value == null ? myText == null : value.equals(myText)) return;
        myText = value;
        invalidateText();
    }

    public FontStyle getFontStyle() {
        return myFontStyle;
    }

    public void setFontStyle(FontStyle value) {
        if (myFontStyle == value) return;
        myFontStyle = value;
        invalidateText();
    }

    /**
     * The colour of the glyphs, 0xRRGGBB.
     */
    @Override
    public void setColor(int value) {
        // The alpha byte is dropped, so 0x80ff0000 is stored as 0xff0000 and compares equal to it.
        value &= 0xffffff;
        if (myTextColor == value) return;
        myTextColor = value;
        myIsBitmapInvalid = true;
    }

    @Override
    public int getColor() {
        return myTextColor;
    }

    public void setShadow(TextShadow value) {
        myShadow = value;
        invalidateText();
    }

    /**
     * Lines longer than this wrap at spaces; NaN for no limit.
     */
    public void setMaxWidth(float value) {
        // NaN never equals NaN, so setting NaN again still invalidates.
        if (myMaxWidth == value) return;
        myMaxWidth = value;
        invalidateText();
    }

    public float getTextWidth() {
        measure();
        return myTextWidth;
    }

    public float getTextHeight() {
        measure();
        return myTextHeight;
    }

    @Override
    public float getLocalWidth() {
        measure();
        // A shadow widens the box by its rounded-up absolute offset: text 50 px wide with offsetX
        // -2.3 gives 53. Empty text stays 0, so rasterize makes no bitmap.
        return myTextWidth == 0 ? 0 : myTextWidth + shadowExtent(true);
    }

    @Override
    public float getLocalHeight() {
        measure();
        return myTextHeight == 0 ? 0 : myTextHeight + shadowExtent(false);
    }

    @Override
    public Texture getTexture() {
        measure();
        if (myIsBitmapInvalid || myLastAlign != align) {
            myIsBitmapInvalid = false;
            myLastAlign = align;
            rasterize();
        }
        return super.getTexture();
    }

    private void invalidateText() {
        myIsMeasureInvalid = true;
        myIsBitmapInvalid = true;
    }

    private float shadowExtent(boolean horizontal) {
        if (myShadow == null) return 0;
        return (float) Math.ceil(Math.abs(horizontal ? myShadow.offsetX : myShadow.offsetY));
    }

    private void preparePaint() {
        myPaint.setTextSize(myFontStyle == null ? 16 : myFontStyle.size);
        if (myFontStyle != null) {
            myPaint.setTypeface(myFontStyle.getTypeface());
        }
    }

    private void measure() {
        if (!myIsMeasureInvalid) return;
        myIsMeasureInvalid = false;
        preparePaint();
        myLines.clear();
        myTextWidth = 0;
        myTextHeight = 0;
        if (myText == null || myText.length() == 0) return;
        // The -1 limit keeps trailing empty paragraphs, so "a\n" yields two lines and the height
        // counts both.
        String[] paragraphs = myText.split("\n", -1);
        for (String paragraph : paragraphs) {
            wrap(paragraph);
        }
        for (String line : myLines) {
            myTextWidth = Math.max(myTextWidth, (float) Math.ceil(myPaint.measureText(line)));
        }
        // With a line height of 18.6 and 3 lines the height is ceil(55.8) = 56; widths are rounded
        // up per line before the maximum is taken.
        myTextHeight = (float) Math.ceil(lineHeight() * myLines.size());
    }

    private float lineHeight() {
        Paint.FontMetrics fm = myPaint.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    /**
     * Splits one paragraph into lines no wider than myMaxWidth, breaking at spaces; a single word
     * wider than that stays on a line of its own.
     */
    private void wrap(String paragraph) {
        if (Float.isNaN(myMaxWidth) || myPaint.measureText(paragraph) <= myMaxWidth) {
            myLines.add(paragraph);
            return;
        }
        String[] words = paragraph.split(" ");
        StringBuilder line = new StringBuilder();
        for (String word : words) {
            String candidate = line.length() == 0 ? word : line + " " + word;
            // The first word of a line is always taken, so a word wider than the limit gets a line
            // of its own; a line is flushed only when adding the next word would exceed the limit.
            if (line.length() != 0 && myPaint.measureText(candidate) > myMaxWidth) {
                myLines.add(line.toString());
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(candidate);
            }
        }
        myLines.add(line.toString());
    }

    private void rasterize() {
        // The old texture is kept until the new one, or null, is in place, and only then disposed.
        Texture old = super.getTexture();
        int w = (int) getLocalWidth();
        int h = (int) getLocalHeight();
        if (w == 0 || h == 0) {
            setTexture(null);
        } else {
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            preparePaint();
            if (myShadow != null) {
                // Shadow alpha 0..1 becomes the top colour byte, e.g. 0.5 gives 128, so the shadow
                // colour is 0x80RRGGBB.
                int a = Math.round(myShadow.alpha * 255);
                myPaint.setColor((a << 24) | (myShadow.color & 0xffffff));
                // Shadow and text are shifted by the positive and negative parts of the offset:
                // with offsetX -3 the shadow is drawn at x 0 and the text at x 3, so both fit the
                // bitmap widened by 3.
                drawLines(canvas, Math.max(0, myShadow.offsetX), Math.max(0, myShadow.offsetY));
            }
            myPaint.setColor(0xff000000 | myTextColor);
            float dx = myShadow == null ? 0 : Math.max(0, -myShadow.offsetX);
            float dy = myShadow == null ? 0 : Math.max(0, -myShadow.offsetY);
            drawLines(canvas, dx, dy);
            setTexture(new Texture(bitmap));
        }
        if (old != null) {
            old.dispose();
        }
    }

    private void drawLines(Canvas canvas, float dx, float dy) {
        float lh = lineHeight();
        // Paint reports ascent as negative, so its negation puts the baseline of line i at i line
        // heights plus the ascent height below the top.
        float ascent = -myPaint.getFontMetrics().ascent;
        for (int i = 0; i < myLines.size(); i++) {
            String line = myLines.get(i);
            float x = 0;
            if (align == ALIGN_CENTER) {
                // Centring and right alignment are measured against the widest line, myTextWidth,
                // not the bitmap width, so the shadow margin stays on one side.
                x = (myTextWidth - myPaint.measureText(line)) / 2;
            } else if (align == ALIGN_RIGHT) {
                x = myTextWidth - myPaint.measureText(line);
            }
            canvas.drawText(line, x + dx, i * lh + ascent + dy, myPaint);
        }
    }

    @Override
    protected void doDispose() {
        Texture texture = super.getTexture();
        if (texture != null) {
            texture.dispose();
            setTexture(null);
        }
    }

    @Override
    public String toString() {
        return super.toString() + " \"" + myText + "\"";
    }
}
