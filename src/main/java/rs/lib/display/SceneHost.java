package rs.lib.display;

import rs.lib.event.ChangeNotifier;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

/**
 * Hosts one animated content object and dispatches onFrameChange once a frame while on stage.
 */
public class SceneHost extends DisplayObjectContainer {
    public ChangeNotifier onFrameChange = new ChangeNotifier();
    private DisplayObject myContent;
    private ChangeNotifier myTicker;

    public SceneHost(DisplayObject content) {
        myContent = content;
        addChild(content);
    }

    public DisplayObject getContent() {
        return myContent;
    }

    @Override
    protected void handleStageAdded() {
        myTicker = getThreadController().getTicker();
        myTicker.add(onTick);
        super.handleStageAdded();
    }

    @Override
    protected void handleStageRemoved() {
        super.handleStageRemoved();
        myTicker.remove(onTick);
        myTicker = null;
    }

    private EventListener onTick = new EventListener() {
        @Override
        public void onEvent(Event e) {
            onFrameChange.dispatch(null);
        }
    };
}
