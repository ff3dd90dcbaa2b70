/*
 * Draws a balloon in code, with an oval body, a light highlight, a triangular knot and a wavy
 * string. onMeasure sizes the view from fixed dp proportions multiplied by the display density and
 * the integer dimension. onDraw then splits the actual content height by those same proportions,
 * so the drawing fills whatever size the parent finally grants. setColor only triggers a redraw,
 * while setDimension also triggers a new layout.
 */
package cl.lanrimex.ing.adi.ucursos.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Globo de cumpleaños dibujado en código: cuerpo ovalado, nudo y cuerda. El timeline crea varios
 * con colores y tamaños al azar y los anima subiendo por la pantalla.
 */
public class BalloonView extends View {

    // Medidas del globo de tamaño 1, en dp. El tamaño multiplica todas.
    private static final float BODY_WIDTH_DP = 40f;
    private static final float BODY_HEIGHT_DP = 50f;
    private static final float KNOT_DP = 5f;
    /**
     * At dimension 1 the balloon is 40 dp wide and 100 dp tall in total, of which the body is 50
     * dp (half), the knot 5 dp and the string 45 dp.
     */
    private static final float STRING_DP = 45f;

    private final Paint bodyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint stringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bodyRect = new RectF();
    private final RectF shineRect = new RectF();
    private final Path knotPath = new Path();
    private final Path stringPath = new Path();

    /**
     * The default is a red body at alpha 204 of 255, so it is slightly see-through.
     */
    private int color = Color.argb(204, 230, 80, 80);
    private int dimension = 1;

    public BalloonView(Context context) {
        super(context);
        init();
    }

    public BalloonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BalloonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Every constructor calls this after the field initializers have run, so the body paint starts
     * with the default color.
     */
    private void init() {
        bodyPaint.setStyle(Paint.Style.FILL);
        bodyPaint.setColor(color);
        shinePaint.setStyle(Paint.Style.FILL);
        shinePaint.setColor(Color.argb(90, 255, 255, 255));
        stringPaint.setStyle(Paint.Style.STROKE);
        stringPaint.setColor(Color.argb(160, 120, 120, 120));
    }

    /**
     * Color del globo, con su transparencia (ARGB).
     */
    public void setColor(int color) {
        this.color = color;
        bodyPaint.setColor(color);
        invalidate();
    }

    /**
     * Tamaño del globo como múltiplo del tamaño base; valores menores que 1 se toman como 1.
     */
    public void setDimension(int dimension) {
        // Zero or negative sizes become 1 (for example -3 gives 1), and requestLayout is needed
        // because the measured size depends on this value.
        this.dimension = Math.max(1, dimension);
        requestLayout();
        invalidate();
    }

    private float dp(float value) {
        // For example, at density 2 and dimension 3, the 40 dp body width becomes 40 × 2 × 3 = 240
        // px.
        return value * getResources().getDisplayMetrics().density * dimension;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) Math.ceil(dp(BODY_WIDTH_DP)) + getPaddingLeft() + getPaddingRight();
        // Rounding up keeps the last fractional pixel from being clipped, and resolveSize lets an
        // exact or capped parent size take precedence.
        int height = (int) Math.ceil(dp(BODY_HEIGHT_DP + KNOT_DP + STRING_DP)) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float total = BODY_HEIGHT_DP + KNOT_DP + STRING_DP;
        // The parts are scaled from the real height rather than from dp, so a 200 px content
        // height yields a 100 px body, a 10 px knot and a 90 px string.
        float bodyHeight = height * BODY_HEIGHT_DP / total;
        float knot = height * KNOT_DP / total;
        float centerX = left + width / 2f;

        // Cuerpo
        bodyRect.set(left, top, left + width, top + bodyHeight);
        canvas.drawOval(bodyRect, bodyPaint);

        // Brillo en la parte superior izquierda
        shineRect.set(left + width * 0.2f, top + bodyHeight * 0.12f,
                left + width * 0.38f, top + bodyHeight * 0.38f);
        canvas.drawOval(shineRect, shinePaint);

        // Nudo bajo el cuerpo
        float bottom = top + bodyHeight;
        knotPath.reset();
        // The tip starts 30% of a knot above the body's bottom edge so the triangle overlaps the
        // oval with no gap, and its base is two knots wide.
        knotPath.moveTo(centerX, bottom - knot * 0.3f);
        knotPath.lineTo(centerX - knot, bottom + knot);
        knotPath.lineTo(centerX + knot, bottom + knot);
        knotPath.close();
        canvas.drawPath(knotPath, bodyPaint);

        // Cuerda ondulada hasta el borde inferior
        float stringTop = bottom + knot;
        float stringBottom = top + height;
        float wave = width * 0.15f;
        float third = (stringBottom - stringTop) / 3f;
        stringPath.reset();
        stringPath.moveTo(centerX, stringTop);
        // The control points sit at one and two thirds of the length, pushed 15% of the width left
        // and then right, which forms an S curve that ends back at the centre.
        stringPath.cubicTo(centerX - wave, stringTop + third, centerX + wave, stringTop + 2 * third,
                centerX, stringBottom);
        // The stroke is 1 dp times the dimension, never thinner than 1 px.
        stringPaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density * dimension));
        canvas.drawPath(stringPath, stringPaint);
    }
}
