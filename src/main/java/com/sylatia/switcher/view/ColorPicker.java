/*
 * Draws a hue ring round a white disc with a brightness bar along the bottom eighth, and turns
 * touches into choices. The area hit on ACTION_DOWN is kept in mTouchArea and decides how every
 * later event of the gesture is read, so a drag from the ring onto the bar keeps changing hue.
 * Drawing and hit testing share the same size-derived geometry.
 */
package com.sylatia.switcher.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A hue ring with a white centre above a brightness bar. Touching the ring picks a hue, the
 * centre picks white (both tell the LightColorChanger); the bar reports a brightness 0-255 to the
 * LightChangeListener. The setters change only what is shown.
 */
public class ColorPicker extends View {

    private static final int AREA_NONE = 0;
    private static final int AREA_RING = 1;
    private static final int AREA_CENTER = 2;
    private static final int AREA_BAR = 3;

    /** Red, yellow, green, cyan, blue, magenta and red again, round the ring. */
    private static final int[] HUES = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LightColorChanger mColorChanger;
    private LightChangeListener mLightChangeListener;
    private int mColor = Color.WHITE;
    private int mLight = 255;
    /**
     * When true, getColor reports white and the mark sits in the centre, whatever mColor holds.
     */
    private boolean isWhite = true;
    private int mTouchArea = AREA_NONE;

    public ColorPicker(Context context) {
        super(context);
    }

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnColorChanger(LightColorChanger colorChanger) {
        mColorChanger = colorChanger;
    }

    public void setOnLightChangeListener(LightChangeListener listener) {
        mLightChangeListener = listener;
    }

    public int getColor() {
        return isWhite ? Color.WHITE : mColor;
    }

    public void setColor(int color) {
        mColor = color;
        invalidate();
    }

    public void setLight(int light) {
        mLight = light;
        invalidate();
    }

    public void setIsWhite(boolean white) {
        isWhite = white;
        invalidate();
    }

    private float barHeight() {
        return getHeight() / 8f;
    }

    /** Radius of the hue ring; the wheel is centred in the area above the bar. */
    private float radius() {
        // For a 400 by 800 view the bar is 100 high, the space counted above it is 800 - 200 =
        // 600, and the radius is min(400, 600) / 2 * 0.9 = 180, centred at y 300.
        return Math.min(getWidth(), getHeight() - 2 * barHeight()) / 2f * 0.9f;
    }

    private float centerX() {
        return getWidth() / 2f;
    }

    private float centerY() {
        return (getHeight() - 2 * barHeight()) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = radius();
        float cx = centerX();
        float cy = centerY();
        mPaint.setStyle(Paint.Style.STROKE);
        // A stroke of 0.4r centred on 0.8r paints the ring from 0.6r out to r.
        mPaint.setStrokeWidth(r * 0.4f);
        mPaint.setShader(new SweepGradient(cx, cy, HUES, null));
        canvas.drawCircle(cx, cy, r * 0.8f, mPaint);
        mPaint.setShader(null);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, r * 0.5f, mPaint);

        float barTop = getHeight() - barHeight();
        mPaint.setShader(new LinearGradient(0, 0, getWidth(), 0, Color.BLACK, getColor(), Shader.TileMode.CLAMP));
        canvas.drawRect(0, barTop, getWidth(), getHeight(), mPaint);
        mPaint.setShader(null);

        // marks at the current choice
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(4);
        mPaint.setColor(Color.DKGRAY);
        if (isWhite) {
            canvas.drawCircle(cx, cy, r * 0.15f, mPaint);
        } else {
            float[] hsv = new float[3];
            Color.colorToHSV(mColor, hsv);
            // The hue in degrees is the angle round the ring, measured like atan2 in onTouchEvent,
            // so the mark lands where the touch picked it.
            double angle = Math.toRadians(hsv[0]);
            canvas.drawCircle(cx + (float) Math.cos(angle) * r * 0.8f, cy + (float) Math.sin(angle) * r * 0.8f, r * 0.15f, mPaint);
        }
        float markX = getWidth() * mLight / 255f;
        canvas.drawRect(markX - 4, barTop, markX + 4, getHeight(), mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            float distance = (float) Math.hypot(x - centerX(), y - centerY());
            // The bar is tested first, then the disc within 0.5r; anything else within r counts as
            // ring, including the band between 0.5r and 0.6r.
            if (y >= getHeight() - barHeight()) {
                mTouchArea = AREA_BAR;
            } else if (distance <= radius() * 0.5f) {
                mTouchArea = AREA_CENTER;
            } else if (distance <= radius()) {
                mTouchArea = AREA_RING;
            } else {
                mTouchArea = AREA_NONE;
            }
        }
        // Outside every area the gesture is refused, and returning false on ACTION_DOWN stops
        // further events of it; a cancel is accepted without changing the choice.
        if (mTouchArea == AREA_NONE || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            return mTouchArea != AREA_NONE;
        }
        if (mTouchArea == AREA_BAR) {
            // x is clamped to the view's width before scaling: on a 400 wide view a touch at x 200
            // gives round(0.5 * 255) = 128, and a finger dragged past either edge gives 0 or 255.
            mLight = Math.round(Math.max(0f, Math.min(1f, x / getWidth())) * 255);
            invalidate();
            if (mLightChangeListener != null) {
                mLightChangeListener.onLightChange(mLight);
            }
            return true;
        }
        if (mTouchArea == AREA_CENTER) {
            isWhite = true;
        } else {
            // Screen y grows downward, so atan2 runs clockwise like the sweep gradient; the +360
            // and % 360 move its -180..180 result into 0..360, so a touch straight above the
            // centre gives -90 and then hue 270.
            float hue = (float) Math.toDegrees(Math.atan2(y - centerY(), x - centerX()));
            mColor = Color.HSVToColor(new float[]{(hue + 360f) % 360f, 1f, 1f});
            isWhite = false;
        }
        invalidate();
        if (mColorChanger != null) {
            mColorChanger.onColorChange(mColorChanger);
        }
        return true;
    }
}
