/*
 * Draws an analog clock face: the constructor reads stroke width and color from XML attributes,
 * setup() builds the paint from them, and onDraw draws 24 dots on the rim plus minute and hour
 * hands. setTime stores the hour and minute and schedules a redraw; until it is called the clock
 * shows 1:15.
 */
package pl.prilatro.obvolor.portal.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Date;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EView;

import pl.prilatro.obvolor.portal.R;

import timber.log.Timber;

@EView
public class ClockView extends View {

    protected Paint paint;

    protected float strokeWidth = -2;
    protected int color;
    int hour = 1;
    int minute = 15;

    public ClockView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ClockView, 0, 0);
        if (a != null) {
            // strokeWidth keeps -2 only if no attributes come back.
            strokeWidth = a.getDimension(R.styleable.ClockView_clockStrokeWidth,
                    getResources().getDimension(R.dimen.size_2_5dp));
            color = a.getColor(R.styleable.ClockView_clockColor, getResources().getColor(R.color.text_sec));
            a.recycle();
        }
    }

    @AfterInject
    protected void setup() {
        log("setup. color:" + color + ", strokeWidth:" + strokeWidth);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    private void log(String msg) {
        Timber.i("CLOCKV: " + msg);
    }

    public void setTime(Date time) {
        hour = time.getHours();
        minute = time.getMinutes();
        // postInvalidate, unlike invalidate, can be called off the UI thread.
        this.postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Subtracting half the stroke keeps the round points inside the canvas, e.g. 100x80 with a
        // 4px stroke gives 40 - 2 = 38.
        float radius = Math.min(canvas.getWidth(),canvas.getHeight()) / 2f - strokeWidth/2;
        Timber.i("drawww " + canvas.getWidth() + " " + canvas.getHeight() + " -> "+radius );
        final int boundX = 24;
        float x = canvas.getWidth() / 2f;
        float y = canvas.getHeight() / 2f;
        Timber.i("drawww " + x + " " + y );
        // hour marks around the dial
        for (int i = 0; i < boundX; i++) {
            double angle = (float) ((2 * Math.PI * i) / boundX);
            canvas.drawPoint((float)(x + radius * Math.cos(angle)), (float)(y + radius * Math.sin(angle)), paint);

        }

        // Angles start at 3 o'clock and grow clockwise because canvas y points down; minute 15
        // gives 0.25 * 2π - π/2 = 0, straight right, and minute 0 gives -π/2, straight up.
        double angle = (float) (minute / 60F * 2 * Math.PI - (Math.PI / 2));
        canvas.drawLine(x, y, (float)(x+0.75F * radius * Math.cos(angle)), (float)(y+0.75F * radius * Math.sin(angle)), paint);
        // hour hand advanced by the fraction of the current hour
        angle = (float) (hour / 12F * 2 * Math.PI - (Math.PI / 2) + (angle+Math.PI/2)/12);
        canvas.drawLine(x, y, (float)(x+0.5F * radius * Math.cos(angle)), (float)(y+0.5F * radius * Math.sin(angle)), paint);

    }
}
