package rs.lib.display;

import rs.lib.event.ChangeNotifier;

/**
 * Hosts one animated content object. onFrameChange is for a change of the content's shown frame
 * made from outside its own animation (a running hint ends on it); the content's own animation is
 * no such change, so a turning content keeps turning.
 */
public class SceneHost extends DisplayObjectContainer {
    public ChangeNotifier onFrameChange = new ChangeNotifier();
    private DisplayObject myContent;

    public SceneHost(DisplayObject content) {
        myContent = content;
        addChild(content);
    }

    public DisplayObject getContent() {
        return myContent;
    }
}
