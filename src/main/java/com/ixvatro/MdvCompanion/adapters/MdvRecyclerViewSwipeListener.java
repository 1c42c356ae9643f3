/*
 * Receives the list entry the user swiped left or right on.
 */
package com.ixvatro.MdvCompanion.adapters;

public interface MdvRecyclerViewSwipeListener {
    public abstract void swipeLeft(Object item);
    public abstract void swipeRight(Object item);
}
