/*
 * Draws a filled pie wedge showing a percentage, starting at the top and sweeping clockwise over a
 * background disc. The view measures itself square from the width spec. The wedge color comes from
 * the chartColor attribute, and setPercentage stores its 0–100 input as a 0–1 fraction before
 * triggering a redraw.
 */
package br.com.qualerio.progress.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import br.com.qualerio.progress.R;

public class ExerciseChartView extends View {

    Paint paint, bgpaint;
    RectF rect;
    Rect imageBounds;
    float percentage = 0;
    int paintColor = Color.BLACK;
    Context mContext;

    public ExerciseChartView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public ExerciseChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        // This must run before init so that the attribute color is already in paintColor when
        // paint is created.
        getAspectFromAttributes(attrs);
        init();
    }

    public ExerciseChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        getAspectFromAttributes(attrs);
        init();
    }

    private void getAspectFromAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ExerciseChartView, 0, 0);
        try {
            // Black when absent.
            paintColor = a.getColor(R.styleable.ExerciseChartView_chartColor, Color.BLACK);
        } finally {
            a.recycle();
        }
    }

    private void init() {
        paint = new Paint();
        paint.setColor(paintColor);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        bgpaint = new Paint();
        bgpaint.setColor(getContext().getResources().getColor(R.color.transparent));
        bgpaint.setAntiAlias(true);
        bgpaint.setStyle(Paint.Style.FILL);

        rect = new RectF();
        imageBounds = new Rect();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Keeps the view square by using the width spec for both dimensions.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Both sides use the width, which relies on onMeasure having made the view square.
        rect.set(0, 0, getWidth(), getWidth());

        canvas.drawArc(rect, -90, 360, true, bgpaint);

        // An angle of -90 degrees is the top of the circle, and a positive sweep goes clockwise.
        if (percentage != 0)
            canvas.drawArc(rect, -90, percentage * 360, true, paint);

        imageBounds.set(0, 0, getWidth(), getWidth());
    }

    public float getPercentage() {
        return percentage * 100;
    }

    public void setPercentage(float percentage) {
        // The input is on a 0–100 scale: 25 becomes 0.25, a 90-degree sweep, and negative values
        // clamp to 0.
        this.percentage = Math.max(percentage / 100, 0);
        invalidate();
    }

}
