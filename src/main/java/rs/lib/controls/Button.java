/*
 * Lays out an optional icon and one or two text lines centred inside paddings, sizing itself from
 * that content unless given an explicit size, and turns touch sequences into onAction dispatches.
 * Setters store a value and call invalidate(), so positions are computed later in doLayout() when
 * the control validates. The pressed state goes either to the skin through Control.setPressed or,
 * with the "alpha" pressed effect, to the alpha of the label, sub-label and icon, which setEnabled
 * also drives. Theme colour and alpha keys reach the content through applyThemeColor and
 * applyThemeAlpha.
 */
package rs.lib.controls;

import rs.lib.display.DisplayObject;
import rs.lib.display.Image;
import rs.lib.display.Texture;
import rs.lib.display.TouchEvent;
import rs.lib.event.ChangeNotifier;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.text.FontStyle;
import rs.lib.text.TextField;
import rs.lib.text.TextStyle;

/**
 * A pressable control: an optional icon beside a label (and a sub-label under it), within
 * paddings, on a skin. A tap that begins and ends over the button dispatches onAction (onClick and
 * onClickSignal are the same notifier).
 */
public class Button extends Control {
    public static final int ICON_LEFT = 1;
    public static final int ICON_RIGHT = 2;
    /**
     * The icon after the label in reading order (right, or left in right-to-left locales).
     */
    public static final int ICON_END = 3;
    /**
     * For setSkin(String): back to the default (up) skin.
     */
    public static final String DEFAULT_SKIN = "default";

    public ChangeNotifier onAction = new ChangeNotifier();
    /**
     * These are aliases, not copies: listeners added to onClick or onClickSignal land on the same
     * notifier as onAction, and assigning a new onAction later would not carry them over.
     */
    public ChangeNotifier onClick = onAction;
    public ChangeNotifier onClickSignal = onAction;

    /**
     * The font of the label when the text style names none.
     */
    public FontStyle fontStyle;
    /**
     * A passive button leaves the touch to the objects below too (it does not consume it).
     */
    public boolean passive = false;
    /**
     * Size to the content; the minimum size still applies.
     */
    public boolean autoSize = false;
    /**
     * No minimum width.
     */
    public boolean compact = false;

    private TextField myLabel;
    private TextField mySubLabel;
    private DisplayObject myIcon;
    private int myIconAlign = ICON_LEFT;
    private TextStyle myTextStyle = new TextStyle(null);
    private float myGap = 0;
    private float myPaddingLeft = 0;
    private float myPaddingRight = 0;
    private float myPaddingTop = 0;
    private float myPaddingBottom = 0;
    private float myMinWidth = 0;
    private float myMinHeight = 0;
    private boolean myIsEnabled = true;
    private String myPressedEffect;
    private String myContentEffect;

    public Button() {
        myIsInteractive = true;
        myLabel = new TextField(null);
        addChild(myLabel);
        // onTouch is a field initializer, which Java runs before this constructor body, so it is
        // already set when registered here.
        onMotion.add(onTouch);
    }

    public TextField getLabel() {
        return myLabel;
    }

    public TextField getTextField() {
        return myLabel;
    }

    /**
     * The second text line under the label; it shows while it has text.
     */
    public TextField getSubLabel() {
        // Created on first request and added as a child; a button that never asks for it keeps it
        // null, and doLayout skips it.
        if (mySubLabel == null) {
            mySubLabel = new TextField(null);
            addChild(mySubLabel);
            invalidate();
        }
        return mySubLabel;
    }

    public void setText(String value) {
        myLabel.setText(value);
        invalidate();
    }

    public TextStyle getStyle() {
        return myTextStyle;
    }

    public void setTextStyle(TextStyle value) {
        myTextStyle = value;
        invalidate();
    }

    public void setIcon(DisplayObject icon) {
        if (myIcon == icon) {
            return;
        }
        // The old icon is removed only while this button is still its parent, so an icon already
        // moved to another container is left there.
        if (myIcon != null && myIcon.parent == this) {
            removeChild(myIcon);
        }
        myIcon = icon;
        if (icon != null) {
            addChild(icon);
        }
        invalidate();
    }

    public void setIcon(Texture texture) {
        // Each call wraps the texture in a new Image, so passing the same texture twice still
        // replaces the icon.
        setIcon(texture == null ? null : new Image(texture));
    }

    public DisplayObject getIcon() {
        return myIcon;
    }

    public void setIconAlign(int value) {
        myIconAlign = value;
        invalidate();
    }

    public void setIconPosition(int value) {
        setIconAlign(value);
    }

    public void setGap(float value) {
        myGap = value;
        invalidate();
    }

    public void setPaddingLeft(float value) {
        myPaddingLeft = value;
        invalidate();
    }

    public void setPaddingRight(float value) {
        myPaddingRight = value;
        invalidate();
    }

    public void setPaddingTop(float value) {
        myPaddingTop = value;
        invalidate();
    }

    public void setPaddingBottom(float value) {
        myPaddingBottom = value;
        invalidate();
    }

    public void setMinWidth(float value) {
        myMinWidth = value;
        invalidate();
    }

    public void setMinHeight(float value) {
        myMinHeight = value;
        invalidate();
    }

    public void setUpSkin(DisplayObject skin) {
        setDefaultSkin(skin);
    }

    public void setFocusSkin(DisplayObject skin) {
        setFocusedSkin(skin);
    }

    /**
     * DEFAULT_SKIN shows the up skin again.
     */
    public void setSkin(String id) {
        // Any other id is ignored.
        if (DEFAULT_SKIN.equals(id)) {
            updateSkin();
        }
    }

    /**
     * The alpha of the up skin when it is not pressed.
     */
    public void setDefaultAlpha(float value) {
        // Does nothing before a default skin is set, and the alpha is not kept for a skin set
        // later.
        if (myDefaultSkin != null) {
            myDefaultSkin.setAlpha(value);
        }
    }

    /**
     * "alpha": the content fades while pressed; else the skin shows the press.
     */
    public void setPressedEffect(String value) {
        myPressedEffect = value;
    }

    /**
     * "color": the label and icon follow the theme colour key (the default).
     */
    public void setContentEffect(String value) {
        myContentEffect = value;
    }

    public boolean isEnabled() {
        return myIsEnabled;
    }

    public void setEnabled(boolean value) {
        if (myIsEnabled == value) {
            return;
        }
        myIsEnabled = value;
        // The press is dropped before dimming because, with the "alpha" effect, setPressed(false)
        // restores content alpha 1; calling setContentAlpha afterwards lets 0.5 win.
        if (!value) {
            setPressed(false);
        }
        setContentAlpha(value ? 1 : 0.5f);
    }

    @Override
    public void setPressed(boolean value) {
        // Any effect other than "alpha", null included, uses the skin-based press of Control.
        if (!"alpha".equals(myPressedEffect)) {
            super.setPressed(value);
            return;
        }
        // Writes the field directly, so the skin is not told of the press and there is no early
        // return for an unchanged value.
        myIsPressed = value;
        setContentAlpha(value ? 0.5f : 1);
    }

    private void setContentAlpha(float alpha) {
        myLabel.setAlpha(alpha);
        if (mySubLabel != null) {
            mySubLabel.setAlpha(alpha);
        }
        if (myIcon != null) {
            myIcon.setAlpha(alpha);
        }
    }

    @Override
    protected void applyThemeColor(int color) {
        // Null counts as "color"; only some other explicit value keeps the content's own colours.
        if (myContentEffect != null && !"color".equals(myContentEffect)) {
            return;
        }
        myLabel.setColor(color);
        if (mySubLabel != null) {
            mySubLabel.setColor(color);
        }
        if (myIcon != null) {
            myIcon.setColor(color);
        }
    }

    @Override
    protected void applyThemeAlpha(float alpha) {
        setAlpha(alpha);
    }

    @Override
    protected void doLayout() {
        // The text style's font wins and fontStyle is only the fallback; with neither, the labels
        // keep the font they had.
        FontStyle font = myTextStyle.getFontStyle();
        if (font == null) {
            font = fontStyle;
        }
        if (font != null) {
            myLabel.setFontStyle(font);
            if (mySubLabel != null) {
                mySubLabel.setFontStyle(font);
            }
        }
        boolean hasText = myLabel.getText() != null && myLabel.getText().length() != 0;
        myLabel.setVisible(hasText);
        boolean hasSubText = mySubLabel != null && mySubLabel.getText() != null && mySubLabel.getText().length() != 0;
        if (mySubLabel != null) {
            mySubLabel.setVisible(hasSubText);
        }
        float textWidth = 0;
        float textHeight = 0;
        if (hasText) {
            textWidth = myLabel.getWidth();
            textHeight = myLabel.getHeight();
        }
        if (hasSubText) {
            textWidth = Math.max(textWidth, mySubLabel.getWidth());
            textHeight += mySubLabel.getHeight();
        }
        float iconWidth = 0;
        float iconHeight = 0;
        boolean hasIcon = myIcon != null && myIcon.isVisible();
        if (hasIcon) {
            iconWidth = myIcon.getWidth();
            iconHeight = myIcon.getHeight();
        }
        // The gap only separates an icon from text, so a button with only an icon or only text has
        // no extra spacing.
        float gap = hasIcon && (hasText || hasSubText) ? myGap : 0;
        float contentWidth = iconWidth + gap + textWidth;
        float contentHeight = Math.max(iconHeight, textHeight);

        // Worked example: an icon 24 wide, a gap of 8 and text 60 wide give content 92. With
        // paddings of 10 and 10 and a minimum width of 120, w = max(112, 120) = 120, the inner
        // width is 100 and x = 10 + (100 - 92) / 2 = 14. With ICON_LEFT the icon sits at 14 and
        // the text column at 46.
        float w = myWidth;
        if (Float.isNaN(w)) {
            w = myPaddingLeft + contentWidth + myPaddingRight;
            if (!compact) {
                w = Math.max(w, myMinWidth);
            }
        }
        // Unlike the minimum width, the minimum height applies to compact buttons too.
        float h = myHeight;
        if (Float.isNaN(h)) {
            h = Math.max(myPaddingTop + contentHeight + myPaddingBottom, myMinHeight);
        }

        float innerWidth = w - myPaddingLeft - myPaddingRight;
        float innerHeight = h - myPaddingTop - myPaddingBottom;
        float x = myPaddingLeft + (innerWidth - contentWidth) / 2;
        // ICON_RIGHT, and ICON_END in left-to-right locales, put the text column first and the
        // icon after it.
        boolean iconFirst = myIconAlign == ICON_LEFT
                || (myIconAlign == ICON_END && rs.lib.locale.LocaleManager.rightToLeft);
        float textX = iconFirst ? x + iconWidth + gap : x;
        if (hasIcon) {
            float iconX = iconFirst ? x : x + textWidth + gap;
            // Adding pivot times scale puts the icon's visual left edge at iconX even when its
            // pivot is off the corner; floor keeps it on whole pixels.
            myIcon.setX((float) Math.floor(iconX + myIcon.getPivotX() * myIcon.getScaleX()));
            myIcon.setY((float) Math.floor(myPaddingTop + (innerHeight - iconHeight) / 2 + myIcon.getPivotY() * myIcon.getScaleY()));
        }
        float y = myPaddingTop + (innerHeight - textHeight) / 2;
        if (hasText) {
            // Each line is centred within the text column, which is as wide as the wider of the
            // two lines.
            myLabel.setX((float) Math.floor(textX + (textWidth - myLabel.getWidth()) / 2));
            myLabel.setY((float) Math.floor(y));
            y += myLabel.getHeight();
        }
        if (hasSubText) {
            mySubLabel.setX((float) Math.floor(textX + (textWidth - mySubLabel.getWidth()) / 2));
            mySubLabel.setY((float) Math.floor(y));
        }
        // Passes false because validate() has already cleared the invalid flag; invalidating here
        // would only schedule another layout of the same state.
        setSizeInternal(w, h, false);
    }

    private EventListener onTouch = new EventListener() {
        @Override
        public void onEvent(Event event) {
            TouchEvent e = (TouchEvent) event;
            // A disabled button neither presses nor consumes the touch, so the touch reaches the
            // objects below.
            if (!myIsEnabled) {
                return;
            }
            if (!passive) {
                e.consumed = true;
            }
            if (e.isBegan()) {
                setPressed(true);
            } else if (e.isMove()) {
                // The pressed state follows isHit() while the touch moves, so sliding off clears
                // the press and sliding back restores it.
                setPressed(isHit());
            } else if (e.isEnd()) {
                // A click needs the press still held, an up end (isUp) and a hit, so a touch that
                // slid off and ended elsewhere dispatches nothing. The flag is read before
                // setPressed(false) clears it.
                boolean click = myIsPressed && e.isUp() && isHit();
                setPressed(false);
                if (click) {
                    onAction.dispatch(null);
                }
            }
        }
    };
}
