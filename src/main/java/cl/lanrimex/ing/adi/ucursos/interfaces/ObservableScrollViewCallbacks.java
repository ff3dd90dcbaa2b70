package cl.lanrimex.ing.adi.ucursos.interfaces;

import cl.lanrimex.ing.adi.ucursos.enums.ScrollState;

/**
 * Receives the scroll and touch events of an observable view, such as
 * {@link cl.lanrimex.ing.adi.ucursos.webviews.ObservableWebView}.
 */
public interface ObservableScrollViewCallbacks {

    /**
     * Called on every change of the vertical scroll position.
     *
     * @param scrollY     the new vertical scroll position, in pixels
     * @param firstScroll true only for the first change after a finger went down
     * @param dragging    true while a finger is on the view
     */
    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

    /**
     * Called when a finger goes down on the view.
     */
    void onDownMotionEvent();

    /**
     * Called when the finger is lifted or the gesture is cancelled.
     *
     * @param scrollState direction of the last scroll step
     */
    void onUpOrCancelMotionEvent(ScrollState scrollState);
}
