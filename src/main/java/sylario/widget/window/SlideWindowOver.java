/*
 * A FrameLayout that lets its child view be dragged to the right and then snaps it either
 * off-screen or back to rest. dispatchTouchEvent watches each gesture, and the first move decides
 * whether it is a horizontal drag. If it is, the children get a cancel and moveX makes the child
 * follow the finger while reporting a scaled offset to touchEvents. On release, startAnimation
 * closes or resumes by a threshold of 30% of the width. touchEvents must be set before a drag or
 * release, because it is called without a null check.
 */
package sylario.widget.window;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Window.
 * 窗体
 */
public class SlideWindowOver extends FrameLayout {
    public interface IWindowSlideTouch {
        public void onWindowResume();

        public void onWindowClose();

        public void onMoveStart();

        public void onMoveEnd();

        public boolean onMoveX(float dx);

        public float getCurrentTranslationX();
    }

    /**
     * Overwritten on each onViewAdded, so it holds the most recently added child.
     */
    View slideWindow;
    public IWindowSlideTouch touchEvents = null;
    /**
     * Down X, the fixed origin for the translation; dx and dy keep the down point for the
     * direction test.
     */
    float startX = 0.0f;
    float dx = 0.0f;
    float dy = 0.0f;
    boolean firstMove = false;
    boolean enableMoveWindow = false;
    /**
     * Cleared when an animation starts, and set back to true only when the resume animation ends;
     * while false, every event is consumed without being dispatched.
     */
    boolean isTouchEnable = true;

    public SlideWindowOver(Context context) {
        super(context);
        init(context, null);
    }

    public SlideWindowOver(Context context, AttributeSet attri) {
        super(context, attri);
        init(context, attri);
    }

    public SlideWindowOver(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public SlideWindowOver(Context context, AttributeSet attrs, int defStyleAttr, int
            defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setClickable(true);
        setFocusable(true);
        setTag("SlideWindowOver");
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        slideWindow = child;
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean isDispatch = true;
        if (!isTouchEnable) {
            return isDispatch;
        }
        // Once a drag is claimed, the children no longer receive events and the method returns
        // true.
        if (!enableMoveWindow) {
            isDispatch = super.dispatchTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                firstMove = false;
                startX = ev.getX();
                dx = ev.getX();
                dy = ev.getY();
                enableMoveWindow = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float tdx = dx - ev.getX();
                float tdy = dy - ev.getY();
                if (!firstMove) {
                    firstMove = true;
                    // Direction is judged only on the first MOVE; for example, 10px across and 4px
                    // down claims a horizontal drag.
                    if (Math.abs(tdx) > Math.abs(tdy)) {
                        enableMoveWindow = true;
                        // The children get no further events, so their gesture ends here.
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                    }
                }

                if (enableMoveWindow && slideWindow != null) {
                    // Uses the total offset from the down point rather than a per-event delta, so
                    // repeated moves don't add up.
                    moveX(ev.getX() - startX);
                }
                break;
            case MotionEvent.ACTION_UP:
            // Runs even when no drag happened; with zero translation nothing animates, but
            // onWindowResume is still called.
            case MotionEvent.ACTION_CANCEL:
                firstMove = false;
                enableMoveWindow = false;
                startAnimation();
                break;
            default:
                break;
        }
        return isDispatch;
    }

    /**
     * 开启动画
     */
    private void startAnimation() {
        // Example: width 1000 gives a threshold of 300, so a translation of 350 slides out to 1000
        // and 250 slides back to 0.
        float width = slideWindow.getWidth();
        float moveTran = 0.3f * width;
        if (slideWindow.getTranslationX() > moveTran) {
            if (slideWindow.getTranslationX() != 0) {
                isTouchEnable = false;//动画过程中不接收touch事件
                slideWindow.animate().translationX(width);
                slideWindow.animate().setInterpolator(new SlideWindow.ShowInterpolator());
                slideWindow.animate().setDuration(SlideWindow.hideTime);
                slideWindow.animate().setListener(null);
                slideWindow.animate().start();
                touchEvents.onWindowClose();
            }
            return;
        }
        touchEvents.onWindowResume();
        if (slideWindow.getTranslationX() != 0) {
            isTouchEnable = false;//动画过程中不接收touch事件
            slideWindow.animate().translationX(0);
            slideWindow.animate().setInterpolator(new SlideWindow.ShowInterpolator());
            slideWindow.animate().setDuration(SlideWindow.hideTime);

            slideWindow.animate().setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    isTouchEnable = true;
                }
            });
            slideWindow.animate().start();
        }
    }


    private void moveX(float x) {
        // Leftward drags clamp to 0, so the child never moves left of its rest position.
        if (x < 0) {
            x = 0;
        }

        if (x != 0) {
            float t = getWidth();
            float y = getWidth() - x;
            float maxSize = getWidth() * 0.3f;

            // Scales linearly from 0.3 of the width near the start down to 0 at full width; for
            // example, width 1000 and x 400 give 300/1000*600 = 180, so onMoveX receives -180.
            float val = maxSize / t * y;
            System.out.println("val:" + val);
            touchEvents.onMoveX(-val);
        }

        // Applied even when x is 0, so dragging back past the start resets the child to rest.
        slideWindow.setTranslationX(x);
    }
}
