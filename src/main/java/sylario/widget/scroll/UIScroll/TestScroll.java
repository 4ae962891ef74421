/*
 * A single-child scroll container that moves its first child's content vertically with
 * child.scrollTo. It tracks the position as an offset, which is the negated scrollY, and bounds it
 * by contentOffsetBounds, which onLayout recomputes. On a down, both touch handlers record the gap
 * between the finger and the offset; each move turns finger position into an offset through the
 * RubberBand, so travel past an edge is damped. On release, the sampled Velocity becomes a fling:
 * completeGesture runs a deceleration that hands off to a spring bounce at an edge, or bounces at
 * once when the content is already outside the bounds. Both animations share animatorScroll and
 * animationTime, and a new down cancels the running one.
 */
package sylario.widget.scroll.UIScroll;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

public class TestScroll extends FrameLayout {

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // With an unspecified height there is no viewport height to fill, so the child keeps the
        // size super measured.
        if(MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            return;
        }
        if (getChildCount() > 0) {
            final View child = getChildAt(0);
            // Compute the height of the content.
            int height = getMeasuredHeight();

            int useTargetSdkVersion = getContext().getApplicationInfo().targetSdkVersion;
            final LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int widthPadding, heightPadding;
            // Child margins are subtracted only when the app targets M or later; older targets
            // count padding alone.
            if (useTargetSdkVersion >= Build.VERSION_CODES.M) {
                widthPadding = mPaddingLeft + mPaddingRight + lp.leftMargin + lp.rightMargin;
                heightPadding = mPaddingTop + mPaddingBottom + lp.topMargin + lp.bottomMargin;
            } else {
                widthPadding = mPaddingLeft + mPaddingRight;
                heightPadding = mPaddingTop + mPaddingBottom;
            }

            height -= heightPadding;

            // A child shorter than the viewport is measured again at exactly the viewport height
            // minus padding, so it fills the view; a taller child keeps its height and becomes
            // scrollable.
            if (child.getMeasuredHeight() < height) {
                int childWidthMeasureSpec = getChildMeasureSpec(widthMeasureSpec,
                        widthPadding, lp.width);
                int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

                child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
            }
            child.getHeight();
        }
    }

    /**
     * Width follows the normal child spec after padding, but height is UNSPECIFIED, so the child
     * may grow taller than this view; the parent size minus padding, never below zero, is passed
     * only as a hint.
     */
    @Override
    protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
        final ViewGroup.LayoutParams lp = child.getLayoutParams();

        final int childWidthMeasureSpec = getChildMeasureSpec(parentWidthMeasureSpec,
                mPaddingLeft + mPaddingRight,
                lp.width);
        final int usedTotal = mPaddingTop + mPaddingBottom;
        final int childHeightMeasureSpec =
                MeasureSpec.makeSafeMeasureSpec(Math.max(0,
                        MeasureSpec.getSize(parentHeightMeasureSpec) - usedTotal), MeasureSpec.UNSPECIFIED);

        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }

    /**
     * Works like measureChild but also subtracts the child's margins and the space already used in
     * both directions.
     */
    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

        final int childWidthMeasureSpec = getChildMeasureSpec(parentWidthMeasureSpec,
                mPaddingLeft + mPaddingRight + lp.leftMargin + lp.rightMargin
                        + widthUsed, lp.width);
        final int usedTotal = mPaddingTop + mPaddingBottom + lp.topMargin + lp.bottomMargin +
                heightUsed;
        final int childHeightMeasureSpec =
                MeasureSpec.makeSafeMeasureSpec(Math.max(0,
                        MeasureSpec.getSize(parentHeightMeasureSpec) - usedTotal), MeasureSpec.UNSPECIFIED);

        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Caches the first child at each layout, since the touch and animation code scroll
        // currentNested directly.
        currentNested = getChildAt(0);
        // With no child yet there is nothing to bound.
        if (currentNested == null) {
            super.onLayout(changed, left, top, right, bottom);
            return;
        }

        // When the child is exactly as wide as the view, the full view width is used instead of
        // zero.
        int width = currentNested.getMeasuredWidth() - getMeasuredWidth();
        if (width == 0) {
            width = getMeasuredWidth();
        }
        // Offsets run from 0 at the top down to minus the overflow: a 1000 px child in a 400 px
        // view gives bottom -600, so scrollY spans 0 to 600.
        int height = currentNested.getMeasuredHeight() - getMeasuredHeight();
        this.contentOffsetBounds.left = 0;
        this.contentOffsetBounds.top = 0;
        this.contentOffsetBounds.right = -width;
        this.contentOffsetBounds.bottom = -height;

        super.onLayout(changed, left, top, right, bottom);
    }

    public TestScroll(Context context) {
        super(context);
        init(context, null);
    }

    public TestScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TestScroll(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

    }

    float startX = 0;
    float startY = 0;
    float pushY = 0;

    /**
     * Allowed offset range in negated-scroll units, read by the rubber band, by completeGesture's
     * bounds test, by the fling's edge test and by the bounce's rest position.
     */
    Rect contentOffsetBounds = new Rect();
    float dy = 0;
    int dragOrientation = 0;

    float pushButtonPosition = 0;

    boolean isEnableOver = false;
    /**
     * True between a down and its up or cancel; an ending deceleration only bounces while it is
     * false.
     */
    boolean isButtonDown = false;

    /**
     * The most recently started deceleration or bounce; each new animation replaces it and
     * stopAnimationScroll cancels it.
     */
    ValueAnimator animatorScroll;
    private View currentNested;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        log2("motion:onInterceptTouchEvent");
        // Once the drag is claimed, every later move is taken from the children without running
        // the logic below.
        if ((action == MotionEvent.ACTION_MOVE) && (mIsBeingDragged)) {
            log2("motion:action == MotionEvent.ACTION_MOVE) && (mIsBeingDragged)");
            return true;
        }
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE: {
                // Moves with no active pointer recorded by a handled down are ignored.
                if (mActivePointerId == INVALID_POINTER) {
                    break;
                }

                final int pointerIndex = ev.findPointerIndex(mActivePointerId);
                if (pointerIndex == -1) {
                    break;
                }
                final int y = (int) ev.getY(pointerIndex);
                // mLastMotionY is not updated on moves, so yDiff is the total travel since the
                // down; beyond 8 px the container claims the gesture and stops ancestors from
                // intercepting.
                final int yDiff = Math.abs(y - mLastMotionY);
                int scrollTo = -(offsetMotionY + y);

                // Samples use negated y, so a finger moving down gives falling values.
                mVelocity.updatePosition(-y);


                scrollTo = clampOffset(-scrollTo);

                // The content follows the finger even before the drag is claimed, while the child
                // may still be receiving the events.
                currentNested.scrollTo(0, scrollTo);
                log2("motion:onInterceptTouchEvent - ACTION_MOVE:scrollToX:" + scrollTo);

                if (Math.abs(yDiff) > 8) {
                    mIsBeingDragged = true;
                    final ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                }
            }
            break;

            case MotionEvent.ACTION_DOWN: {
                log2("motion:onInterceptTouchEvent - ACTION_DOWN");
                final int y = (int) ev.getY();

                // A down outside the child leaves the gesture alone and clears stale velocity
                // samples.
                if (!inChild((int) ev.getX(), y)) {
                    mIsBeingDragged = false;
                    mVelocity.reset();
                    break;
                }
                final int offsetY = -getChildAt(0).getScrollY();
                invalidate(0, 0, 0, 0);
                // Catching a running fling or bounce freezes the content where it is, so the new
                // drag starts from that spot.
                stopAnimationScroll();
                mLastMotionY = y;
                // Stores the gap between finger and content offset, so later moves keep the
                // content under the finger. The displayed offset goes back through the rubber band.
                offsetMotionY = deClampOffset(offsetY) - y;
                mActivePointerId = ev.getPointerId(0);
                mVelocity.reset();

            }
            break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                /* Release the drag */
                log2("motion:onInterceptTouchEvent - ACTION_UP");
                mIsBeingDragged = false;
                mActivePointerId = INVALID_POINTER;
                // Release turns the recent finger speed and the current offset into a fling or a
                // bounce.
                int startVelocity = mVelocity.getVelocity();

                downAction(startVelocity, -currentNested.getScrollY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                break;
        }
        log2("motion:onInterceptTouchEvent - mIsBeingDragged:" + mIsBeingDragged);
        return mIsBeingDragged;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        log2("motion:dispatchTouchEvent :" + mIsBeingDragged);
        // Set before a down cancels the animator, whose end callback reads it.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
            isButtonDown = true;
        else if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL)
            isButtonDown = false;
        return super.dispatchTouchEvent(ev);
    }

    final Object locks = new Object();

    /**
     * Cancelling also triggers the deceleration's end callback.
     */
    private void stopAnimationScroll() {

        synchronized (locks) {
            if (animatorScroll != null) {
                animatorScroll.cancel();
            }
        }

    }

    /**
     * Returning true asks the framework to delay children's pressed state, so a quick drag does
     * not show a press on the child under the finger.
     */
    @Override
    public boolean shouldDelayChildPressedState() {
        log2("motion:shouldDelayChildPressedState");
        return true;
    }

    int lastY = 0;
    private int mActivePointerId = INVALID_POINTER;

    private boolean mIsBeingDragged = false;
    private int mLastMotionY;
    int offsetMotionY = 0;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_DOWN: {

                log2("motion:onTouchEvent:ACTION_DOWN");
                // Returning false on a down means this view receives no more events of that
                // gesture.
                if (getChildCount() == 0) {
                    return false;
                }
                final int offsetY = -getChildAt(0).getScrollY();
                stopAnimationScroll();
                mVelocity.reset();

                mLastMotionY = (int) ev.getY();
                offsetMotionY = offsetY - (int) ev.getY();
                // This replaces the value just computed, deriving the gap from the child's current
                // scroll through deClampOffset instead.
                offsetMotionY = (int) (deClampOffset(-currentNested.getScrollY()) - ev.getY());
                mActivePointerId = ev.getPointerId(0);
                // The first move recomputes the gap from the scroll at that moment, since
                // interception may already have moved the content.
                detectTouchSlop = true;
            }
            break;
            case MotionEvent.ACTION_MOVE:

                final int activePointerIndex = ev.findPointerIndex(mActivePointerId);
                if (activePointerIndex != -1) {
                    final int y = (int) ev.getY(activePointerIndex);


                    if (detectTouchSlop) {
                        final int offsetY = -getChildAt(0).getScrollY();
                        offsetMotionY = deClampOffset(offsetY) - y;
                        log2("motion:onTouchEvent:detectTouchSlop:offsetMotionY=" + offsetMotionY + " y=" + y);
                        detectTouchSlop = false;
                    }
                    // deltaY is measured from the down or the newest active pointer, not from the
                    // last move, so a drag starts once the finger is more than 1 px away from
                    // there.
                    int deltaY = mLastMotionY - y;
                    log2("motion:onTouchEvent:ACTION_MOVE=" + deltaY);

                    if (!mIsBeingDragged && Math.abs(deltaY) > 1) {
                        mIsBeingDragged = true;
                        final ViewParent parent = getParent();
                        if (parent != null) {
                            parent.requestDisallowInterceptTouchEvent(true);
                        }
                    }

                    if (mIsBeingDragged) {
                        // The raw offset is offsetMotionY + y, so a finger moving from 500 to 450
                        // lowers it by 50; clampOffset then damps any part beyond the bounds
                        // before it becomes scrollY.
                        int scrollTo = -(offsetMotionY + y);
                        scrollTo = clampOffset(-scrollTo);
                        log2("motion:onTouchEvent:scrollToX=" + scrollTo);
                        currentNested.scrollTo(0, scrollTo);
                        mVelocity.updatePosition(-y);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                log2("motion:onTouchEvent:ACTION_CANCEL");
                mIsBeingDragged = false;
                // Springs back from past an edge as a release does.
                downAction(mVelocity.getVelocity(), -currentNested.getScrollY());
                break;
            case MotionEvent.ACTION_UP:

                log2("motion:onTouchEvent:ACTION_UP");
                if (mIsBeingDragged) {
                    mIsBeingDragged = false;
                }
                int startVelocity = mVelocity.getVelocity();
                downAction(startVelocity, -currentNested.getScrollY());
                break;
            case MotionEvent.ACTION_POINTER_DOWN: {
                // The new finger becomes the active pointer; offsetMotionY is kept, so the new
                // finger's y now drives the offset.
                final int index = ev.getActionIndex();
                mLastMotionY = (int) ev.getY(index);
                mActivePointerId = ev.getPointerId(index);
            }
            break;
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                // After any switch, the active pointer's position becomes the reference for
                // deltaY.
                mLastMotionY = (int) ev.getY(ev.findPointerIndex(mActivePointerId));
                break;
            default:
                break;
        }
        log2("motion:onTouchEvent:--------------return");

        // All events except a down with no child are consumed, which keeps the gesture in this
        // view.
        return true;
    }


    private void onSecondaryPointerUp(MotionEvent ev) {
        // Decodes which pointer left; if it was the active one, the other of the first two indices
        // takes over, and velocity restarts so the swap does not read as a jump.
        final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == mActivePointerId) {
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            mLastMotionY = (int) ev.getY(newPointerIndex);
            mActivePointerId = ev.getPointerId(newPointerIndex);
            mVelocity.reset();
        }
    }


    private void downAction(int startVelocity, int currentPosition) {
        // Samples hold negated y, so negating again gives speed in offset units: a finger moving
        // down at 2500 px/s becomes +2500, capped at 12000 in either direction.
        startVelocity = -RubberBand.clamped(startVelocity, -12000, 12000);
        completeGesture(startVelocity, currentPosition);
    }

    /**
     * Sets the child's scroll directly, bypassing both the rubber band and the bounds.
     */
    void scrollY(int val) {
        currentNested.scrollTo(0, val);
    }

    final int maxSkipCount = 2;    // 允许最大掉帧数
    int currentSkipIndex = 0;   // 当前掉帧数
    boolean detectTouchSlop = false;
    /**
     * decelerationRate and threshold feed the timing curves; frame, 1/60 s, is the step that each
     * animator update adds to animationTime.
     */
    float decelerationRate = 0.998f;
    float threshold = 0.5f;
    float animationTime = 0;
    float frame = 0.01666666667f;

    private void startDeceleration(int velocity, int initValue) {
        log("velocity:" + velocity);
        log("initialValue:" + initValue);
        log("frame:" + frame);
        DecelerationTimingParameters parameters = new DecelerationTimingParameters(initValue, velocity, decelerationRate, threshold);
        float mDestination = parameters.mDestination;
        Point point = new Point(0, initValue);
        Point point2 = new Point(0, (int) mDestination);
        // The path from the start offset to where the fling would stop is tested against the
        // bounds; a hit shortens the run to the moment the edge is reached.
        Point intersection = GeometryUtils.getIntersection(contentOffsetBounds, point, point2);
        float duration;
        if (intersection != null) {
            log("intersection != null");
            duration = parameters.duration(intersection.y);
        } else {
            log("intersection = null");
            duration = parameters.mDuration;
        }
        // An infinite duration starts no animator.
        if (Float.isInfinite(duration)) {
            return;
        } else {
            log("duration:" + duration);
            float mDuration = duration;
            animationTime = 0;
            animatorScroll = ValueAnimator.ofFloat(0, mDuration);
            // The curve's duration in seconds becomes milliseconds here; the animator only paces
            // the updates, and its animated value is never read.
            animatorScroll.setDuration(Math.abs(Math.round(mDuration * 1000)));
            animatorScroll.setInterpolator(null);
            animatorScroll.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {

                    // Position comes from animationTime, which grows by one frame per update
                    // callback, so curve time follows the number of frames delivered rather than
                    // the clock.
                    int offset = -parameters.value(animationTime);
                    currentNested.scrollTo(0, offset);
                    animationTime += frame;
                    log("ANIMATOR:FRAME:VALUE:" + offset + " animationTime:" + animationTime);
                }
            });
            animatorScroll.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // A fling that stops inside the bounds just ends there.
                    if (intersection == null) {
                        return;
                    }
                    // The curve's speed at the end of the shortened run, which is when it reaches
                    // the edge, starts the bounce.
                    int mVelocity = parameters.velocity(mDuration);
                    log("UIScroll::startDeceleration::onAnimationEnd start bounce velocity:" + mVelocity);
                    // Android calls onAnimationEnd after a cancel as well, so this flag stops a
                    // bounce from starting while a finger is down.
                    if (!isButtonDown) {
                        bounce(mVelocity);
                    }

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animatorScroll.start();
        }
    }

    Runnable onAnimationFrame = new Runnable() {
        @Override
        public void run() {
        }
    };

    void startAnimation() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postAtFrontOfQueue(onAnimationFrame);
    }

    // Bounce
    void bounce(int velocity) {
        int initals = -currentNested.getScrollY();
        // The rest position is the current offset clamped into the bounds, and the spring runs on
        // the distance from it: an offset 50 past the top gives rest 0 and displacement 50.
        int restPosition = RubberBand.clamped(initals, contentOffsetBounds.bottom, contentOffsetBounds.top);
        int displacement = initals - restPosition;
        Spring spring = new Spring();
        spring.initNew(1, 150, 1);
        SpringTimingParameters parameters = new SpringTimingParameters();
        parameters.iniNew(spring, displacement, velocity, threshold);

        animationTime = 0;

        // Like the fling, duration is in seconds and is converted to milliseconds for the
        // animator.
        animatorScroll = ValueAnimator.ofFloat(0, parameters.duration);
        animatorScroll.setDuration(Math.abs(Math.round(parameters.duration * 1000)));
        animatorScroll.setInterpolator(null);
        animatorScroll.addUpdateListener(animation -> {
            // Each frame places the content at the rest position plus the spring's value, negated
            // back into scrollY.
            int offset = (int) -(restPosition + parameters.value(animationTime));
            currentNested.scrollTo(0, offset);
            animationTime += frame;
            log("ANIMATOR:FRAME:VALUE:" + offset);
        });

        animatorScroll.start();
    }

    RubberBand rubberBand = new RubberBand();


    private int clampOffset(int value) {
        log("clampOffset:" + value);
        // The rubber band is reconfigured on every call with 0.55, the view height and the current
        // vertical bounds; its result is negated from an offset into scrollY.
        rubberBand.iniNew(0.55f, getHeight(), contentOffsetBounds.bottom, contentOffsetBounds.top);
        return (int) -rubberBand.clamp(value);

    }

    private int deClampOffset(int value) {
        // Maps a displayed offset back to raw finger travel using whatever clampOffset last set on
        // rubberBand; it sets nothing itself.
        return (int) rubberBand.deClamp(value);
    }


    private void completeGesture(int startVelocity, int initialValue) {
        // Only scrollY strictly between 0 and the overflow counts as in bounds and decelerates; at
        // either end exactly, or past it, the gesture goes straight to a bounce.
        boolean isInBounds = currentNested.getScrollY() > contentOffsetBounds.top && currentNested.getScrollY() < -contentOffsetBounds.bottom;
        log("UIScroll::completeGesture velocity:" + startVelocity + " initialValue:" + initialValue);
        if (isInBounds) {
            log("UIScroll::completeGesture startDeceleration:");
            startDeceleration(startVelocity, initialValue);
        } else {
            bounce(startVelocity);
        }
    }

    private boolean inChild(int x, int y) {
        boolean result = false;
        if (getChildCount() > 0) {
            // The child's rectangle is shifted by this container's own scroll, not the child's,
            // before the point is tested.
            final int scrollY = getScrollY();
            final View child = getChildAt(0);
            result = (y >= child.getTop() - scrollY)
                    && (y < (child.getBottom() - scrollY))
                    && (x >= child.getLeft())
                    && (x < child.getRight());
        }
        return result;
    }


    /**
     * Holds finger samples of negated y; each handled down clears it, and so does a change of
     * active pointer.
     */
    Velocity mVelocity = new Velocity();

    private static final int INVALID_POINTER = -1;

    private void log(Object obj) {
        System.out.println(String.valueOf(obj));

    }

    private void log2(Object obj) {
        System.out.println(String.valueOf(obj));
    }
}
