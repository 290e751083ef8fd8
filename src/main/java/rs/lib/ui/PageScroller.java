package rs.lib.ui;

import android.os.SystemClock;
import android.view.ViewConfiguration;

import rs.lib.display.DisplayObject;
import rs.lib.display.TouchEvent;
import rs.lib.event.ChangeNotifier;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.thread.ThreadController;

/**
 * Drags a target between pages along one axis. The position of page i is -i * pageSize; the
 * position is what onScroll listeners apply to the target. A drag past the touch slop dispatches
 * onDragStart, each move onScroll, the release onRelease, after which the position glides to the
 * nearest page (or the next one in the direction of a flick).
 */
public class PageScroller {
    private static final long GLIDE_MS = 250;

    public ChangeNotifier onDragStart = new ChangeNotifier();
    public ChangeNotifier onScroll = new ChangeNotifier();
    public ChangeNotifier onRelease = new ChangeNotifier();
    /**
     * The position may go past the first and last page while dragged.
     */
    public boolean bounce = true;

    private int myMode = 0;
    private boolean myIsVertical = false;
    private int myPageIndex = 0;
    private int myPageCount = 1;
    private float myPageSize = 0;
    private float myStartOffset = 0;
    private float myEndOffset = 0;
    private float myPosition = 0;
    private DisplayObject myTarget;

    private boolean myIsDown = false;
    private boolean myIsDragging = false;
    private float myDownCoordinate;
    private float myDownPosition;
    private float myLastCoordinate;
    private long myLastTime;
    private float myVelocity;

    private ChangeNotifier myTicker;
    private float myGlideFrom;
    private float myGlideTo;
    private long myGlideStart;

    /**
     * "vertical" or "horizontal".
     */
    public void setDirection(String value) {
        myIsVertical = "vertical".equals(value);
    }

    /**
     * 0: the pages follow touch drags (touch mode); 1: touches are ignored and only scrollTo
     * turns the pages (no touch screen, or the HUD is hidden).
     */
    public void setMode(int value) {
        myMode = value;
    }

    public int getPageIndex() {
        return myPageIndex;
    }

    public void setPageIndex(int value) {
        myPageIndex = value;
        myPosition = pagePosition(value);
    }

    public void setPageCount(int value) {
        myPageCount = value;
    }

    public float getPageSize() {
        return myPageSize;
    }

    public void setPageSize(float value) {
        myPageSize = value;
    }

    /**
     * How far the position may go past the first page (start) or the last page (end).
     */
    public void setStartOffset(float value) {
        myStartOffset = value;
    }

    public void setEndOffset(float value) {
        myEndOffset = value;
    }

    public float getPosition() {
        return myPosition;
    }

    public void setTarget(DisplayObject target) {
        if (myTarget != null) {
            myTarget.onMotion.remove(onMotion);
        }
        myTarget = target;
        if (target != null) {
            target.onMotion.add(onMotion);
        }
    }

    /**
     * Puts the position back on the current page (after a page size change).
     */
    public void refresh() {
        stopGlide();
        myPosition = pagePosition(myPageIndex);
        onScroll.dispatch(null);
    }

    /**
     * Glides to the given page.
     */
    public void scrollTo(int pageIndex) {
        myPageIndex = Math.max(0, Math.min(myPageCount - 1, pageIndex));
        glideTo(pagePosition(myPageIndex));
    }

    public void dispose() {
        stopGlide();
        setTarget(null);
    }

    private float pagePosition(int index) {
        return -index * myPageSize;
    }

    private float coordinate(TouchEvent e) {
        return myIsVertical ? e.getY() : e.getX();
    }

    private void onTouchBegan(TouchEvent e) {
        stopGlide();
        myIsDown = true;
        myIsDragging = false;
        myDownCoordinate = coordinate(e);
        myDownPosition = myPosition;
        myLastCoordinate = myDownCoordinate;
        myLastTime = SystemClock.uptimeMillis();
        myVelocity = 0;
    }

    private void onTouchMove(TouchEvent e) {
        float c = coordinate(e);
        float delta = c - myDownCoordinate;
        if (!myIsDragging) {
            float slop = ViewConfiguration.getTouchSlop();
            if (Math.abs(delta) <= slop) {
                return;
            }
            myIsDragging = true;
            onDragStart.dispatch(null);
        }
        long now = SystemClock.uptimeMillis();
        if (now > myLastTime) {
            myVelocity = (c - myLastCoordinate) / (now - myLastTime);
        }
        myLastCoordinate = c;
        myLastTime = now;
        float p = myDownPosition + delta;
        if (!bounce) {
            float max = pagePosition(0) + myStartOffset;
            float min = pagePosition(myPageCount - 1) - myEndOffset;
            p = Math.max(min, Math.min(max, p));
        }
        myPosition = p;
        onScroll.dispatch(null);
    }

    private void onTouchEnd(TouchEvent e) {
        myIsDown = false;
        if (!myIsDragging) {
            return;
        }
        myIsDragging = false;
        int index = myPageSize == 0 ? myPageIndex : Math.round(-myPosition / myPageSize);
        // a flick (over 0.5 px/ms) turns the page in its direction
        if (myVelocity < -0.5f && -myPosition / myPageSize > myPageIndex - 0.5f) {
            index = myPageIndex + 1;
        } else if (myVelocity > 0.5f && -myPosition / myPageSize < myPageIndex + 0.5f) {
            index = myPageIndex - 1;
        }
        myPageIndex = Math.max(0, Math.min(myPageCount - 1, index));
        onRelease.dispatch(null);
        glideTo(pagePosition(myPageIndex));
    }

    private void glideTo(float position) {
        stopGlide();
        myGlideFrom = myPosition;
        myGlideTo = position;
        myGlideStart = SystemClock.uptimeMillis();
        myTicker = ThreadController.current().getTicker();
        myTicker.add(onTick);
    }

    private void stopGlide() {
        if (myTicker != null) {
            myTicker.remove(onTick);
            myTicker = null;
        }
    }

    private EventListener onTick = new EventListener() {
        @Override
        public void onEvent(Event event) {
            float t = Math.min(1, (SystemClock.uptimeMillis() - myGlideStart) / (float) GLIDE_MS);
            float k = 1 - (1 - t) * (1 - t);
            myPosition = myGlideFrom + (myGlideTo - myGlideFrom) * k;
            if (t >= 1) {
                stopGlide();
            }
            onScroll.dispatch(null);
        }
    };

    private EventListener onMotion = new EventListener() {
        @Override
        public void onEvent(Event event) {
            if (myMode != 0) {
                return;
            }
            TouchEvent e = (TouchEvent) event;
            if (e.isBegan()) {
                onTouchBegan(e);
            } else if (e.isMove() && myIsDown) {
                onTouchMove(e);
            } else if (e.isEnd() && myIsDown) {
                onTouchEnd(e);
            }
        }
    };
}
