package cl.lanrimex.ing.adi.ucursos.webviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import cl.lanrimex.ing.adi.ucursos.enums.ScrollState;
import cl.lanrimex.ing.adi.ucursos.interfaces.ObservableScrollViewCallbacks;

/**
 * WebView que informa sus cambios de scroll y los gestos del dedo a un
 * {@link ObservableScrollViewCallbacks}.
 */
public class ObservableWebView extends WebView {

    private ObservableScrollViewCallbacks callbacks;
    private int prevScrollY;
    private boolean firstScroll;
    private boolean dragging;
    private ScrollState scrollState = ScrollState.STOP;

    public ObservableWebView(Context context) {
        super(context);
    }

    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the receiver of scroll and touch events. A later call replaces the earlier one and
     * null stops the reports.
     */
    public void setScrollViewCallbacks(ObservableScrollViewCallbacks listener) {
        callbacks = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (callbacks == null) {
            return;
        }
        callbacks.onScrollChanged(t, firstScroll, dragging);
        // Only the first change after the finger went down counts as first.
        firstScroll = false;

        // A step that does not move keeps the last direction.
        if (prevScrollY < t) {
            scrollState = ScrollState.UP;
        } else if (t < prevScrollY) {
            scrollState = ScrollState.DOWN;
        }
        prevScrollY = t;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (callbacks != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    firstScroll = true;
                    dragging = true;
                    callbacks.onDownMotionEvent();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    firstScroll = false;
                    dragging = false;
                    callbacks.onUpOrCancelMotionEvent(scrollState);
                    break;
                default:
                    break;
            }
        }
        return super.onTouchEvent(ev);
    }
}
