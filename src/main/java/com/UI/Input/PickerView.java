/*
 * Draws a vertical wheel of strings: the selected item sits in the middle in the light color and,
 * when enabled, its neighbours sit above and below in the dark color, each shrinking and fading
 * with distance from the centre. mScrollDistance is the wheel's pixel offset from rest, and touch
 * moves add to it. f_CalMoveItem turns each half spacing of offset into a change of mSelectedIndex
 * and takes a full spacing back off the offset. On release a Timer ticks every 100 ms and posts
 * through ScrollHandler to keepScrolling. That method runs out the fling speed, settles the offset
 * at zero, and then reports the selection to the listener once.
 */
package com.UI.Input;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.daltenix.Vertex.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PickerView extends View {
    private Context mContext;
    /**
     * Pixels moved per tick in the slow part of a fling and in the final settle.
     */
    private static final float AUTO_SCROLL_SPEED = 5f;
    /**
     * Text alpha runs from 120 at a quarter height or more from the centre up to 255 at the
     * centre.
     */
    private static final int TEXT_ALPHA_MIN = 120;
    private static final int TEXT_ALPHA_RANGE = 135;

    private Paint mPaint;
    private float mTextSpacing;
    private float mTextSizeRange;
    private float mMinTextSize;
    private float mHalfTextSpacing;

    private int mLightColor;
    private int mDarkColor;

    private float mHalfWidth;
    private float mHalfHeight;
    private float mQuarterHeight;
    private float mSpeed;

    private List<String> mDataList = new ArrayList<>();
    private int mSelectedIndex;

    /**
     * Signed offset in pixels, positive when the content is dragged down, which moves toward
     * earlier items; f_CalMoveItem keeps it within half a spacing.
     */
    private float mScrollDistance;

    private boolean mCanScrollDsp = true;
    private boolean mCanScrollLoop = true;
    private boolean mCanShowAnim = true;

    private VelocityTracker mVelocityTracker;
    /**
     * The timer thread only posts messages; all scroll state is changed in the handler, on the
     * thread that built the view.
     */
    private Timer mTimer = new Timer();
    private TimerTask mTimerTask;
    private Handler mHandler = new ScrollHandler(this);

    private ObjectAnimator mScrollAnim;

    private float mLastTouchY;
    private OnSelectListener mOnSelectListener;
    /**
     * True when the release speed is downward or zero; it also sets the direction of the final
     * settle.
     */
    private boolean mDirFg;//速度方向标记


    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initPaint();
    }

    private void initPaint() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mLightColor = ContextCompat.getColor(mContext, R.color.schedule_picker_text_light);
        mDarkColor = ContextCompat.getColor(mContext, R.color.schedule_picker_text_dark);
    }

    /**
     * Sizes follow the height; for example, height 300 gives a big size of 98.36, capped to 60, so
     * the small size is 33.33, the range 26.67 and the spacing 63.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mHalfWidth = getMeasuredWidth() / 2.0f;
        mHalfHeight = getMeasuredHeight() / 2.0f;
        mQuarterHeight = getMeasuredHeight() / 4.0f;
        float mTextBigSize = getMeasuredHeight() / 3.05f;
        if (mTextBigSize > 60) mTextBigSize = 60;
        mMinTextSize = mTextBigSize / 1.8f;
        mTextSizeRange = mTextBigSize - mMinTextSize;
        mTextSpacing = mTextBigSize * 1.05f;
        mHalfTextSpacing = mTextSpacing / 2.0f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data, index 0 fails this check, so nothing is drawn.
        if (mSelectedIndex >= mDataList.size()) return;

        //中间的文字
        drawText(canvas, mLightColor, mScrollDistance, mDataList.get(mSelectedIndex));
        if (!mCanScrollDsp) return;
        if (mDataList.size() > 1) {
            // With two items the other one is shown on one side only, with no wrap: above when the
            // second is selected, below otherwise.
            if (mDataList.size() == 2) {
                if (mSelectedIndex == 1) {
                    //顶部文字
                    drawText(canvas, mDarkColor, mScrollDistance - mTextSpacing, mDataList.get(0));
                } else {
                    drawText(canvas, mDarkColor, mScrollDistance + mTextSpacing, mDataList.get(1));
                }
            } else {
                // Without loop, the first item has no top neighbour and the last has no bottom
                // one; with loop they wrap, so with 5 items at index 0, item 4 shows above.
                if (!(mSelectedIndex == 0 && !mCanScrollLoop)) {
                    int n = mSelectedIndex == 0 ? mDataList.size() - 1 : mSelectedIndex - 1;
                    //顶部文字
                    drawText(canvas, mDarkColor, mScrollDistance - mTextSpacing, mDataList.get(n));
                }
                if (!(mSelectedIndex == mDataList.size() - 1 && !mCanScrollLoop)) {
                    int n = mSelectedIndex == mDataList.size() - 1 ? 0 : mSelectedIndex + 1;
                    //  底部文字
                    drawText(canvas, mDarkColor, mScrollDistance + mTextSpacing, mDataList.get(n));
                }
            }
        }
    }

    private void drawText(Canvas canvas, int color, float distance, String text) {
        if (TextUtils.isEmpty(text)) return;
        //绘制透明渐变 算法 y = 1 - (x/h)^2
        float v = 1 - (float) Math.pow(distance / mQuarterHeight, 2);
        if (v < 0) v = 0;
        mPaint.setTextSize(mMinTextSize + mTextSizeRange * v);
        mPaint.setColor(color);
        mPaint.setAlpha(TEXT_ALPHA_MIN + (int) (TEXT_ALPHA_RANGE * v));
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        // Taking away the midpoint of top and bottom centres the glyphs vertically on the target
        // line.
        float baseline = mHalfHeight + distance - (fm.top + fm.bottom) / 2;
        canvas.drawText(text, mHalfWidth, baseline, mPaint);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    //移动到最近的一项
    private void f_CalMoveItem() {
        // The loop handles a move of several items at once; with a spacing of 63, an offset of 100
        // steps back one item to 37, then another to -26. At an end without loop the index stays
        // but the offset still drops, so the wheel snaps back to the same item.
        while (Math.abs(mScrollDistance) > mHalfTextSpacing) {
            if (mScrollDistance > mHalfTextSpacing) {
                if (mSelectedIndex != 0)
                    mSelectedIndex--;
                else if (mCanScrollLoop)
                    mSelectedIndex = mDataList.size() - 1;
                mScrollDistance -= mTextSpacing;
            } else if (mScrollDistance < -mHalfTextSpacing) {
                if (mSelectedIndex != mDataList.size() - 1)
                    mSelectedIndex++;
                else if (mCanScrollLoop)
                    mSelectedIndex = 0;
                mScrollDistance += mTextSpacing;
            }
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        // Velocity is in pixels per 200 ms, and it is halved on release.
        mVelocityTracker.computeCurrentVelocity(200);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops a running fling.
                cancelTimerTask();
                mLastTouchY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float move = event.getY() - mLastTouchY;
                mScrollDistance += move;
                f_CalMoveItem();
                mLastTouchY = event.getY();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                mSpeed  = mVelocityTracker.getYVelocity()/2.0f;//0.5为摩擦力系数
                if(mSpeed>=0){
                    mDirFg=true;
                }else{
                    mDirFg=false;
                }
                cancelTimerTask();
                // Cancelling first keeps at most one task running; it first runs at once, then
                // every 100 ms.
                mTimerTask=new ScrollTimerTask(mHandler);
                mTimer.schedule(mTimerTask, 0, 100);
                break;
        }
        return true;
    }

    private void cancelTimerTask() {
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        if (mTimer != null) mTimer.purge();
    }

    /**
     * A fling runs in phases: whole spacings while the speed is above one spacing, then 5 px
     * steps, then the remainder, then the settle. For example, speed 140 with spacing 63 moves 63,
     * 63, 5, 5 and 4.
     */
    private void keepScrolling() {
        //平滑滑动到 最近的下一个位置
        if (Math.abs(mSpeed) > mTextSpacing) {
            if (mDirFg) {
                mScrollDistance += mTextSpacing;
                mSpeed -= mTextSpacing;
            } else {
                mScrollDistance -= mTextSpacing;
                mSpeed += mTextSpacing;
            }
        } else if (mSpeed != 0.f) {
            if (Math.abs(mSpeed) >= AUTO_SCROLL_SPEED) {
                if (mSpeed >= 0) {
                    mScrollDistance += AUTO_SCROLL_SPEED;
                    mSpeed -= AUTO_SCROLL_SPEED;
                } else {
                    mScrollDistance -= AUTO_SCROLL_SPEED;
                    mSpeed += AUTO_SCROLL_SPEED;
                }
            } else {
                mScrollDistance += mSpeed;
                mSpeed = 0;
            }
        } else if (mScrollDistance != 0.f) {
            if (mDirFg) {
                mScrollDistance += AUTO_SCROLL_SPEED;
            } else {
                mScrollDistance -= AUTO_SCROLL_SPEED;
            }
            if (Math.abs(mScrollDistance) <= AUTO_SCROLL_SPEED) {
                mScrollDistance = 0;
            }
        }

        if (mSpeed == 0 && mScrollDistance == 0) {
            // The null check together with cancelTimerTask, which clears the task, makes the
            // listener fire once per fling.
            if (mTimerTask != null) {
                invalidate();
                cancelTimerTask();
                if (mOnSelectListener != null && mSelectedIndex < mDataList.size()) {
                    mOnSelectListener.onSelect(this, mDataList.get(mSelectedIndex), mSelectedIndex);
                }
            }
        } else {
            f_CalMoveItem();
            invalidate();
        }
    }

    //---------------------------------------------------------------
    public void setDataList(List<String> dataList) {
        // A null or empty list is ignored; the list is kept by reference and the selection goes
        // back to 0.
        if (dataList == null || dataList.isEmpty()) return;
        mDataList = dataList;
        mSelectedIndex = 0;
        invalidate();
    }

    /**
     * Indices at or past the list size are ignored.
     */
    public void setSelected(int selected) {
        if (selected >= mDataList.size()) {
            return;
        }
        mSelectedIndex = selected;
        invalidate();
    }

    public void setOnSelectListener(OnSelectListener listener) {
        mOnSelectListener = listener;
    }

    public void setCanScroll(boolean canScrollDsp) {
        mCanScrollDsp = canScrollDsp;
    }

    public void setCanScrollLoop(boolean canScrollLoop) {
        mCanScrollLoop = canScrollLoop;
    }

    /**
     * Builds a 200 ms fade-and-grow pulse once and reuses it; it is not restarted while it is
     * still running.
     */
    public void startAnim() {
        if (!mCanShowAnim) return;
        if (mScrollAnim == null) {
            mScrollAnim = ObjectAnimator.ofPropertyValuesHolder(this,
                    PropertyValuesHolder.ofFloat("alpha", 1F, 0F, 1F),
                    PropertyValuesHolder.ofFloat("scaleX", 1F, 1.3f, 1F),
                    PropertyValuesHolder.ofFloat("scaleY", 1F, 1.3f, 1F)
            ).setDuration(200);
        }
        if (!mScrollAnim.isRunning()) {
            mScrollAnim.start();
        }
    }

    public void setCanShowAnim(boolean canShowAnim) {
        mCanShowAnim = canShowAnim;
    }

    /**
     * Releases the velocity tracker, drops pending scroll messages, stops the pulse, and cancels
     * the timer for good.
     */
    public void onDestroy() {
        mOnSelectListener = null;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        mHandler.removeCallbacksAndMessages(null);
        if (mScrollAnim != null && mScrollAnim.isRunning()) {
            mScrollAnim.cancel();
        }
        cancelTimerTask();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    public interface OnSelectListener {
        void onSelect(View view, String text, int position);
    }

    //--------------------------------------------------------------
    private static class ScrollTimerTask extends TimerTask {

        private WeakReference<Handler> mWeakHandler;

        private ScrollTimerTask(Handler handler) {
            mWeakHandler = new WeakReference<>(handler);
        }

        @Override
        public void run() {
            Handler handler = mWeakHandler.get();
            if (handler == null) return;
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Holds the view weakly, so ticks are ignored once the view has been collected.
     */
    private static class ScrollHandler extends Handler {
        private WeakReference<PickerView> mWeakView;

        private ScrollHandler(PickerView view) {
            mWeakView = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            PickerView view = mWeakView.get();
            if (view == null) return;
            view.keepScrolling();
        }
    }
}
