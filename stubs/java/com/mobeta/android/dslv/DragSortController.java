// Stand-in for DragSortController (com.mobeta.android.dslv), which no registry serves: the touch
// handler of a DragSortListView. A long press on a row starts dragging it, moving the finger drags
// it and lifting the finger drops it; a sideways fling over a row removes it.
package com.mobeta.android.dslv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class DragSortController implements View.OnTouchListener, DragSortListView.FloatViewManager {
    private final DragSortListView myList;
    private final GestureDetector myDetector;
    private boolean myRemoveEnabled;
    private int myBackgroundColor;
    private boolean myDragging;
    private boolean myRemoved;
    private Bitmap myFloatBitmap;

    /**
     * Only the mode the app uses is known: the whole row is the handle (dragHandleId 0), a drag
     * starts on long press (dragInitMode 2) and a fling removes (removeMode 1).
     */
    public DragSortController(DragSortListView list, int dragHandleId, int dragInitMode, int removeMode) {
        myList = list;
        myDetector = new GestureDetector(list.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                int position = myList.pointToPosition((int) e.getX(), (int) e.getY());
                if (position != DragSortListView.INVALID_POSITION && myList.startDrag(position, (int) e.getY())) {
                    myDragging = true;
                    cancelListTouch(e);
                }
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling removes when it is mostly sideways and crossed a quarter of the list.
                if (!myRemoveEnabled || myDragging || e1 == null || Math.abs(velocityX) <= Math.abs(velocityY)
                        || Math.abs(e2.getX() - e1.getX()) < myList.getWidth() / 4) {
                    return false;
                }
                int position = myList.pointToPosition((int) e1.getX(), (int) e1.getY());
                if (position == DragSortListView.INVALID_POSITION) return false;
                myRemoved = true;
                myList.removeItem(position);
                return true;
            }
        });
    }

    public void setRemoveEnabled(boolean value) {
        myRemoveEnabled = value;
    }

    /**
     * The background of the dragged row's picture.
     */
    public void setBackgroundColor(int color) {
        myBackgroundColor = color;
    }

    /**
     * @return true while dragging or after a fling removed a row, so that the list itself neither
     * scrolls nor clicks the row
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        myRemoved = false;
        myDetector.onTouchEvent(event);
        if (myRemoved) {
            cancelListTouch(event);
            return true;
        }
        if (!myDragging) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                myList.dragTo((int) event.getY());
                break;
            case MotionEvent.ACTION_UP:
                myDragging = false;
                myList.stopDrag(true);
                break;
            case MotionEvent.ACTION_CANCEL:
                myDragging = false;
                myList.stopDrag(false);
                break;
        }
        return true;
    }

    @Override
    public View onCreateFloatView(int position) {
        View row = myList.getChildAt(position - myList.getFirstVisiblePosition());
        myFloatBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(myFloatBitmap));
        ImageView image = new ImageView(myList.getContext());
        image.setBackgroundColor(myBackgroundColor);
        image.setImageBitmap(myFloatBitmap);
        return image;
    }

    @Override
    public void onDestroyFloatView(View floatView) {
        ((ImageView) floatView).setImageDrawable(null);
        myFloatBitmap.recycle();
        myFloatBitmap = null;
    }

    /**
     * Ends the list's own handling of the current touch (pressed row, pending click, scrolling).
     */
    private void cancelListTouch(MotionEvent event) {
        MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        myList.onTouchEvent(cancel);
        cancel.recycle();
    }
}
