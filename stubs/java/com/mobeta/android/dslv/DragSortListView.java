// Stand-in for DragSortListView (com.mobeta.android.dslv), which no registry serves: a ListView whose
// rows can be dragged to a new place and removed. A DragSortController, set as its touch listener
// and float view manager, starts drags and reports flings; this view moves a picture of the dragged
// row with the finger, scrolls near its edges and reports the drop.
package com.mobeta.android.dslv;

import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class DragSortListView extends ListView {

    /**
     * Positions count adapter items, without header views.
     */
    public interface DropListener {
        void drop(int from, int to);
    }

    /**
     * The position counts adapter items, without header views.
     */
    public interface RemoveListener {
        void remove(int which);
    }

    public interface DragScrollProfile {
        /**
         * @param w how deep the finger is in the scroll zone at the list's edge, from 0 to 1
         * @param t milliseconds since the scrolling began
         * @return the scroll speed in pixels per millisecond
         */
        float getSpeed(float w, long t);
    }

    /**
     * Makes the view that follows the finger during a drag.
     */
    public interface FloatViewManager {
        /**
         * @param position the list position of the dragged row, which is on screen
         */
        View onCreateFloatView(int position);

        void onDestroyFloatView(View floatView);
    }

    /**
     * Part of the list height, at the top and at the bottom, where a drag scrolls the list.
     */
    private static final float SCROLL_ZONE = 0.25f;

    private DropListener myDropListener;
    private RemoveListener myRemoveListener;
    private DragScrollProfile myScrollProfile;
    private FloatViewManager myFloatViewManager;
    private boolean myDragEnabled = true;

    /**
     * Not null while a drag is running.
     */
    private View myFloatView;
    private int mySourcePosition;
    private int myTouchY;
    /**
     * Distance from the finger to the top of the float view.
     */
    private int myTouchOffset;
    private long myScrollStart;
    private long myLastScrollStep;

    private final Runnable myScroller = new Runnable() {
        @Override
        public void run() {
            if (myFloatView == null) return;
            long now = SystemClock.uptimeMillis();
            int zone = (int) (getHeight() * SCROLL_ZONE);
            int depth = 0;
            if (myTouchY < zone) {
                depth = myTouchY - zone;
            } else if (myTouchY > getHeight() - zone) {
                depth = myTouchY - (getHeight() - zone);
            }
            if (depth == 0 || myScrollProfile == null || zone == 0) {
                myScrollStart = now;
            } else {
                float w = Math.min(1f, Math.abs(depth) / (float) zone);
                float speed = myScrollProfile.getSpeed(w, now - myScrollStart);
                int dy = (int) Math.min(getHeight(), speed * (now - myLastScrollStep));
                scrollListBy(depth < 0 ? -dy : dy);
                invalidate();
            }
            myLastScrollStep = now;
            postOnAnimation(this);
        }
    };

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener listener) {
        myDropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        myRemoveListener = listener;
    }

    public void setDragScrollProfile(DragScrollProfile profile) {
        myScrollProfile = profile;
    }

    public void setFloatViewManager(FloatViewManager manager) {
        myFloatViewManager = manager;
    }

    public void setDragEnabled(boolean value) {
        myDragEnabled = value;
    }

    /**
     * Starts dragging the row at a list position that is on screen.
     *
     * @param y the finger's y in this view
     * @return false if no drag started: dragging is off, a drag is running, or the position is not
     * an adapter item
     */
    public boolean startDrag(int position, int y) {
        if (!myDragEnabled || myFloatView != null || myFloatViewManager == null || !isItem(position)) {
            return false;
        }
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row == null) return false;
        View floatView = myFloatViewManager.onCreateFloatView(position);
        if (floatView == null) return false;
        floatView.measure(MeasureSpec.makeMeasureSpec(row.getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(row.getHeight(), MeasureSpec.EXACTLY));
        floatView.layout(row.getLeft(), 0, row.getRight(), row.getHeight());
        myFloatView = floatView;
        mySourcePosition = position;
        myTouchOffset = y - row.getTop();
        myTouchY = y;
        myScrollStart = myLastScrollStep = SystemClock.uptimeMillis();
        postOnAnimation(myScroller);
        invalidate();
        return true;
    }

    /**
     * Moves the dragged row with the finger.
     */
    public void dragTo(int y) {
        if (myFloatView == null) return;
        myTouchY = y;
        invalidate();
    }

    /**
     * Ends the drag. When dropped, the row goes to the item under the middle of the float view.
     */
    public void stopDrag(boolean drop) {
        if (myFloatView == null) return;
        removeCallbacks(myScroller);
        View floatView = myFloatView;
        int target = positionAt(getFloatTop() + floatView.getHeight() / 2);
        myFloatView = null;
        myFloatViewManager.onDestroyFloatView(floatView);
        invalidate();
        if (drop && target != mySourcePosition && myDropListener != null) {
            myDropListener.drop(mySourcePosition - getHeaderViewsCount(), target - getHeaderViewsCount());
        }
    }

    /**
     * Removes the row at a list position; header and footer views are not removed.
     */
    public void removeItem(int position) {
        if (isItem(position) && myRemoveListener != null) {
            myRemoveListener.remove(position - getHeaderViewsCount());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (myFloatView != null) {
            canvas.save();
            canvas.translate(0, getFloatTop());
            myFloatView.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopDrag(false);
        super.onDetachedFromWindow();
    }

    private boolean isItem(int position) {
        return position >= getHeaderViewsCount() && position < getCount() - getFooterViewsCount();
    }

    /**
     * The float view stays inside the list.
     */
    private int getFloatTop() {
        int top = myTouchY - myTouchOffset;
        return Math.max(0, Math.min(getHeight() - myFloatView.getHeight(), top));
    }

    /**
     * The adapter item whose row ends below y; the gap under a row counts for the next row.
     */
    private int positionAt(int y) {
        int position = getLastVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            if (y < getChildAt(i).getBottom()) {
                position = getFirstVisiblePosition() + i;
                break;
            }
        }
        int first = getHeaderViewsCount();
        int last = getCount() - getFooterViewsCount() - 1;
        return Math.max(first, Math.min(last, position));
    }
}
