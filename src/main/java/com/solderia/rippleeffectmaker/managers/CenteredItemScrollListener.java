/*
 * Works out which item counts as centered each time a RecyclerView comes to rest, and reports it.
 * onScrollStateChanged reads the first and last visible and completely visible positions from a
 * LinearLayoutManager. It chooses among them using the callback's isSelectable answers and
 * visibleFraction's on-screen share, then steps past a selectable result when a next item exists.
 * Both the previous and the new centered item are refreshed through the adapter, and
 * lastCenteredPosition carries the choice to the next idle event; every non-idle state reports -1.
 */
package com.solderia.rippleeffectmaker.managers;

import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class CenteredItemScrollListener extends RecyclerView.OnScrollListener {
    /**
     * isSelectable is asked about candidate positions to steer the choice; onCenterChanged
     * receives the chosen adapter position, or -1 while the list is moving.
     */
    public interface OnCenterChangeListener {
        boolean isSelectable(int position);
        void onCenterChanged(int position);
    }

    private OnCenterChangeListener callback;
    /**
     * Scratch rectangle that getGlobalVisibleRect fills on every visibleFraction call, shared by
     * all calls.
     */
    private final Rect visibleRect = new Rect();
    /**
     * Starts at 0, so the first idle event also refreshes item 0.
     */
    private int lastCenteredPosition;

    public CenteredItemScrollListener(OnCenterChangeListener callback) {
        this.callback = callback;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            // The cast requires a LinearLayoutManager; any other manager throws ClassCastException
            // here.
            LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
            int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
            int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
            int firstCompletelyVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            int lastCompletelyVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition();

            int centeredPosition;
            // NO_POSITION here means every visible item is cut off by an edge, so only partly
            // visible items can be chosen.
            if (lastCompletelyVisiblePosition == RecyclerView.NO_POSITION) {
                // No item is completely visible

                if (callback.isSelectable(firstVisiblePosition)) {
                    // The first position is flagged, so pick the last one
                    centeredPosition = lastVisiblePosition;
                } else {
                    // Reached only when the first visible position is not selectable.
                    if (callback.isSelectable(lastVisiblePosition)) {
                        // The last position is flagged, so pick the first one
                        centeredPosition = firstVisiblePosition;
                    } else {
                        // If neither position is flagged, we'll choose the position for the item that is more visible
                        centeredPosition = visibleFraction(layoutManager.findViewByPosition(firstVisiblePosition)) > visibleFraction(layoutManager.findViewByPosition(lastVisiblePosition)) ?
                                firstVisiblePosition :
                                lastVisiblePosition;
                    }
                }
            } else {
                // With several fully visible items the last one is used only when it is not
                // selectable.
                if (callback.isSelectable(lastCompletelyVisiblePosition)) {
                    // Example: items 3 to 5 fully visible and 5 selectable gives 3; if only item 4
                    // is fully visible, the choice falls to the larger visible share of the partly
                    // visible edges.
                    if (firstCompletelyVisiblePosition != lastCompletelyVisiblePosition) {
                        // Pick the first completely visible position
                        centeredPosition = firstCompletelyVisiblePosition;
                    } else {
                        // Only one item is completely visible

                        // We'll choose the position for the item that is more visible
                        centeredPosition = visibleFraction(layoutManager.findViewByPosition(firstVisiblePosition)) > visibleFraction(layoutManager.findViewByPosition(lastVisiblePosition)) ?
                                firstVisiblePosition :
                                lastVisiblePosition;
                    }
                } else {
                    // Otherwise, we'll pick the one that is completely visible
                    centeredPosition = lastCompletelyVisiblePosition;
                }
            }



            // Move past a flagged position when a next item exists
            if (callback.isSelectable(centeredPosition)) {
                // Example with 10 items: a selectable 4 becomes 5, but a selectable 9 stays 9
                // because 10 <= 9 + 1.
                centeredPosition = (recyclerView.getAdapter().getItemCount() <= centeredPosition + 1 ? centeredPosition : centeredPosition + 1);
            }

            // Refreshing the old position before overwriting it lets the adapter redraw both the
            // item losing and the item gaining the centered state.
            recyclerView.getAdapter().notifyItemChanged(lastCenteredPosition);
            lastCenteredPosition = centeredPosition;
            recyclerView.getAdapter().notifyItemChanged(lastCenteredPosition);
            callback.onCenterChanged(centeredPosition);
        } else {
            // Dragging and settling both report -1, so listeners see no center until the list is
            // idle again.
            callback.onCenterChanged(-1);
        }
    }

    /**
     * Share of the view's area that is on screen, from 0 to 1: a 100x200 view showing 100x50 gives
     * 5000 / 20000 = 0.25. A null, hidden or zero-area view gives 0, so a tie with the other edge
     * picks the last position.
     */
    private float visibleFraction(View view) {
        if (view != null && view.getGlobalVisibleRect(visibleRect)) {
            float visibleArea = visibleRect.height() * visibleRect.width();
            float area = view.getHeight() * view.getWidth();
            return area == 0 ? 0 : visibleArea / area;
        }
        return 0;
    }
}
