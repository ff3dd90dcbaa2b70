package cl.lanrimex.ing.adi.ucursos.enums;

/**
 * Direction of the last scroll step of an observed view, as handed to
 * {@link cl.lanrimex.ing.adi.ucursos.interfaces.ObservableScrollViewCallbacks#onUpOrCancelMotionEvent}.
 */
public enum ScrollState {
    /** No scroll since the view was created, or the last step did not move. */
    STOP,
    /** The content moved up: the scroll position grew (the finger went toward the top). */
    UP,
    /** The content moved down: the scroll position shrank (back toward the top of the page). */
    DOWN
}
