/*
 * Turns the horizontal AppCompatSeekBar on its side. It swaps width and height when sizing and
 * measuring, rotates the canvas before the superclass draws, and maps touch heights to progress
 * itself. The superclass therefore always works as if it were horizontal, with the view's height
 * as its length.
 */
package gov.va.mobilehealth.ncptsd.aims.CC;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * A SeekBar drawn and dragged bottom to top: the minimum is at the bottom, the maximum at the top.
 */
public class VerticalSeekBar extends AppCompatSeekBar {

    private OnSeekBarChangeListener listener;
    private boolean changedInTouch;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passing the height as the width makes the superclass lay the track along the view's
        // height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Rotating by -90 degrees and then moving left by the height puts the drawing's start at
        // the bottom edge and its end at the top.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // the thumb is placed from the size, so place it again for the new progress
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        // Kept so that a touch which leaves the value unchanged can still be reported below.
        this.listener = listener;
        super.setOnSeekBarChangeListener(listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                int height = getHeight() - getPaddingTop() - getPaddingBottom();
                float fromBottom = getHeight() - getPaddingBottom() - event.getY();
                // Example: height 200 with no padding, a touch at y 50 and max 100 give 150 from
                // the bottom, 150/200 = 0.75, so progress is 75. Touches past either end clamp to
                // 0 or max, and Math.max(1, height) avoids dividing by zero when padding fills the
                // view.
                int progress = Math.round(getMax() * Math.max(0f, Math.min(1f, fromBottom / Math.max(1, height))));
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Each gesture starts counting afresh, so a change in an earlier drag does not
                    // silence the report at the end of this one.
                    changedInTouch = false;
                }
                if (progress != getProgress()) {
                    // the listener hears of the change through setProgress
                    changedInTouch = true;
                    setProgress(progress);
                } else if (event.getAction() == MotionEvent.ACTION_UP && !changedInTouch && listener != null) {
                    // setProgress tells nothing when the value stays, so a touch that ends on it is told here
                    listener.onProgressChanged(this, progress, true);
                }
                // Consumes the gesture so later moves and the release keep arriving here.
                return true;
            default:
                // Other actions, such as cancel, get the superclass handling.
                return super.onTouchEvent(event);
        }
    }
}
