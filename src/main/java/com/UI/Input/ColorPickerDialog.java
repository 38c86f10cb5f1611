/*
 * Shows a dialog whose content is built in code: a square colour wheel above an OK button. A touch
 * on the wheel turns its angle from the centre into a fully saturated, full-value hue. The touch
 * keeps the alpha of the colour the dialog was opened with and redraws the centre disc in the new
 * colour. The picked colour is held in mColor, which the wheel view and the button share.
 */
package com.UI.Input;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.daltenix.Vertex.R;

/**
 * Dialog with a colour wheel: a touch on the ring picks its hue, the centre shows the colour,
 * and the button hands it on through OnColorChangedListener. With liveUpdate, each pick is also
 * handed on as it is made.
 */
public class ColorPickerDialog extends Dialog {

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    private OnColorChangedListener mListener;
    private boolean mLiveUpdate;
    private int mColor;
    private String mTitle;

    /**
     * The alpha of color is carried into every picked colour, because a touch replaces only hue,
     * saturation and value.
     */
    public ColorPickerDialog(Context context, int color, String title, boolean liveUpdate, OnColorChangedListener listener) {
        super(context);
        mColor = color;
        mTitle = title;
        mLiveUpdate = liveUpdate;
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(mTitle);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(new ColorWheelView(getContext()));
        Button button = new Button(getContext());
        button.setText(R.string.InputDlgOK);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the colour as last picked. If there was no touch, this is the colour
                // passed to the constructor.
                mListener.colorChanged(mColor);
                dismiss();
            }
        });
        layout.addView(button);
        setContentView(layout);
    }

    private class ColorWheelView extends View {
        /**
         * The list starts and ends with red so the sweep has no seam where the angle wraps from
         * 360 back to 0.
         */
        private final int[] mHues = {Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED};
        private Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Paint mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        ColorWheelView(Context context) {
            super(context);
            mRingPaint.setStyle(Paint.Style.STROKE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Uses the width for both sides so the wheel is always square.
            int size = MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(size, size);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float r = Math.min(getWidth(), getHeight()) / 2f;
            // The gradient is centred at 0,0 because the canvas is moved to the view's centre
            // before anything is drawn.
            mRingPaint.setShader(new SweepGradient(0, 0, mHues, null));
            mRingPaint.setStrokeWidth(r / 3);
            mCenterPaint.setColor(mColor);
            canvas.translate(getWidth() / 2f, getHeight() / 2f);
            // The stroke is centred on r*5/6 and is r/3 wide, so the ring spans r*2/3 to r. For
            // example, r=300 gives a circle of radius 250 with a stroke of 100, covering 200 to
            // 300.
            canvas.drawCircle(0, 0, r * 5 / 6, mRingPaint);
            canvas.drawCircle(0, 0, r / 3, mCenterPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The angle around the centre gives the hue, counter-clockwise from red at the right.
            double angle = Math.toDegrees(Math.atan2(getHeight() / 2f - event.getY(), event.getX() - getWidth() / 2f));
            // atan2 gives -180 to 180, and adding 360 then taking modulo 360 maps that to 0 to
            // 360. For example, a touch straight below the centre gives -90, which becomes 270.
            mColor = Color.HSVToColor(Color.alpha(mColor), new float[] {(float) ((angle + 360) % 360), 1, 1});
            invalidate();
            // With live update the listener hears only when the finger lifts, not on every move.
            if (mLiveUpdate && (event.getAction() == MotionEvent.ACTION_UP)) {
                mListener.colorChanged(mColor);
            }
            // Consuming every event keeps the move and up events coming to this view.
            return true;
        }
    }
}
