package rs.lib.display;

import rs.lib.controls.Control;
import rs.lib.controls.SkinnedControl;
import rs.lib.display.layout.RootLayout;

/**
 * A skinned control around one content object: the content sits at the corner and, if the
 * wrapper has a size of its own, is stretched to it; else the wrapper takes the content's size.
 */
public class ContentWrapper extends SkinnedControl {
    private Control myContent;

    public ContentWrapper(Control content) {
        myContent = content;
        myLayout = new RootLayout();
        addChild(content);
    }

    public Control getContent() {
        return myContent;
    }
}
