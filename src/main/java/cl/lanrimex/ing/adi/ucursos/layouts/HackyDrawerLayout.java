package cl.lanrimex.ing.adi.ucursos.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * DrawerLayout que tolera el error conocido de ViewDragHelper con gestos de varios dedos:
 * "pointerIndex out of range" llega como IllegalArgumentException desde
 * onInterceptTouchEvent y cerraría la app. En ese caso el evento simplemente no se intercepta.
 */
public class HackyDrawerLayout extends DrawerLayout {

    public HackyDrawerLayout(Context context) {
        super(context);
    }

    public HackyDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HackyDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException ex) {
            // Índice de puntero inválido: el gesto se deja pasar a los hijos.
            return false;
        }
    }
}
