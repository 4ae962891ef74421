/*
 * Full-screen FrameLayout that hosts the popup, turns vertical touches into drag moves reported
 * through IWindowTouch, and acts as a nested-scroll parent for scrolling content inside it.
 * dispatchTouchEvent forwards each event to the children while scrollAndTransmit is set, then
 * drives the drag. A downward move becomes onMoveY unless a nested child has claimed the gesture
 * (scrollWork). In rubber-band mode (rezinScroll), the claimed scroll view is shifted with damping
 * instead. The nested-scroll callbacks set these flags, and an up or cancel event resets them and
 * ends the drag.
 */
package sylario.widget.window;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.view.NestedScrollingParent2;
import androidx.core.view.ViewCompat;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

public class PopupWindowChildView extends FrameLayout implements NestedScrollingParent2 {

    /**
     * Must be set before the first touch, because down, up and cancel events call it
     * unconditionally.
     */
    public IWindowTouch touchEvents = null;

    float startX = 0;
    /**
     * Offset such that startY + event.getY() gives the popup's new translation. At translation 135
     * with the touch at y 400, startY is −265, and a move to 500 asks for 235.
     */
    float startY = 0;
    float pushY = 0;
    /**
     * The y of ACTION_DOWN, used to tell whether the finger has moved below its starting point.
     */
    float dy = 0;

    public PopupWindowChildView(Context context) {
        super(context);
        init(context, null);
    }

    public PopupWindowChildView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PopupWindowChildView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

        setClickable(true);
        setFocusable(true);

        // The same tag PopupWindow.init searches for in decorView when it looks up appView.
        setTag("widget_PopupWindowRootView");
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean isDispatc = super.onTouchEvent(event);

        System.out.println("PopupWindowChildView onTouchEvent::" + isDispatc);
        return isDispatc;
    }

    /**
     * Returns true unless events are forwarded to the children, in which case their result is
     * returned.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean isDispatc = true;


        // These flags are set before the children see the event, so nested-scroll callbacks
        // triggered during forwarding already see the finger as down or up.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isButtonDown = true;
                break;
            case MotionEvent.ACTION_UP:
                isButtonDown = false;

                firstScrollFromNested = true;
                break;
        }

        // While this is false, children receive no events for the rest of the gesture.
        if(this.scrollAndTransmit) {
            isDispatc = super.dispatchTouchEvent(event);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startY = touchEvents.getCurrentTranslationY() - event.getY();
                dy = event.getY();
                isButtonDown = true;
                firstScrollFromNested = true;

                touchEvents.onMoveStart();
                pushY = event.getY();

                break;
            case MotionEvent.ACTION_MOVE:

                // Negative when the finger is below the down point, which is the direction that
                // drags the popup.
                float delY = dy - event.getY();

                System.out.println(" MotionEvent.ACTION_MOVE scrollWork=" + scrollWork + " scrollAndTransmit=" + this.scrollAndTransmit + " dy="+delY);

                if(!scrollWork) {

                    if (delY < 0) {
                        // The children get no further events in this gesture, so it ends for them here.
                        if (!childrenCancelled) {
                            childrenCancelled = true;
                            MotionEvent cancel = MotionEvent.obtain(event);
                            cancel.setAction(MotionEvent.ACTION_CANCEL);
                            super.dispatchTouchEvent(cancel);
                            cancel.recycle();
                        }
                        scrollAndTransmit = false;
                        // Forwarding stops so the remaining moves of this gesture only drag the
                        // popup.
                        canMovePlace = touchEvents.onMoveY( startY + event.getY());
                        break;
                    }
                }

                if(rezinScroll) {
                    // On the first rubber-band move, startY is reset so that ty starts from the
                    // claimed view's current translation.
                    if(!isFirstRezinScroll) {
                        isFirstRezinScroll = true;
                        startY = event.getY() - this.currentNested.getTranslationY();
                    }

                    float ty = event.getY() - startY;

                    // Moving back past the start ends the rubber band and resumes forwarding to
                    // the children.
                    if(ty < 0) {
                        ty = 0;
                        rezinScroll = false;
                        scrollAndTransmit = true;
                    }

                    // Damping grows with distance. With a height of 2000 and ty 400, vel is 0.03
                    // and coef is 2^−0.3 ≈ 0.81, giving a translation of about 325.
                    float vel = (1f/getHeight() * ty);
                    vel*=0.15f;


                    float coef = (float) Math.pow(2, -10 * vel);
                    ty*=coef;

                    currentNested.setTranslationY(ty);
                }

                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:

                isStartBounce = false;

                if (rezinScroll) {
                    // Eases the claimed view back to 0 over 450 ms.
                    this.currentNested.animate().translationY(0);
                    this.currentNested.animate().setDuration(450);
                    this.currentNested.animate().setInterpolator(new ShowInterpolator());
                    this.currentNested.animate().start();
                }

                // Resets every gesture flag so the next touch starts fresh.
                isButtonDown = false;
                rezinScroll = false;
                firstPreScroll = false;
                scrollAndTransmit = true;
                scrollWork = false;
                isFirstRezinScroll = false;
                isOnStartNestedScroll = false;
                isPreScrollShot = false;
                isScrollFromNested = false;
                switchToScroll = false;
                isNestedScroll = false;
                childrenCancelled = false;
                startY = 0;
                startX = 0;
                firstScrollFromNested = true;
                
                this.touchEvents.onMoveEnd();
                break;
        }

        return isDispatc;
    }

    public interface IWindowTouch {
        /**
         * Receives the absolute translation the popup should take, and returns false when the move
         * is ignored.
         */
        boolean onMoveY(float y);

        void onMoveEnd();

        void onMoveStart();

        float getCurrentTranslationY();
    }

    /**
     * Gesture state shared between dispatchTouchEvent and the nested-scroll callbacks, reset on up
     * and cancel.
     */
    boolean isScrollFromNested = false,
            firstScrollFromNested = true,
            isNestedScroll = false,
            switchToScroll = false,
            canMovePlace = false,
            isButtonDown = false,
            isOnStartNestedScroll = false,
            firstPreScroll = false,
            scrollWork = false,
            scrollAndTransmit = true,
            rezinScroll = false,
            isFirstRezinScroll = false,
            isPreScrollShot = false,
            isStartBounce = false,
            childrenCancelled = false;

    @Override
    public boolean onStartNestedScroll(@NonNull View child, @NonNull View target, int axes, int type) {
        System.out.println("::Nested - onStartNestedScroll");
        isOnStartNestedScroll = true;
        // Only vertical nested scrolls are accepted.
        return (axes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }

    private View currentNested;

    @Override
    public void onNestedScrollAccepted(@NonNull View child, @NonNull View target, int axes, int type) {

        boolean isScrollPotolok = false;

        if (target.getScrollY() != 0) {
            isScrollPotolok = true;
        }
        System.out.println("::Nested - onNestedScrollAccepted: isScrollPotolok=" + isScrollPotolok +
                " isButtonDown=" + isButtonDown +
                " firstPreScroll=" + firstPreScroll +
                " target.getScrollY()=" + target.getScrollY());

        // A child that is already scrolled away from its top when the finger goes down claims the
        // gesture, which keeps the drag off until release.
        if (isButtonDown && isScrollPotolok && !firstPreScroll) {
            currentNested = target;
            firstPreScroll = true;
            scrollWork = true;
        }
    }

    @Override
    public void onStopNestedScroll(@NonNull View target, int type) {
        System.out.println("::Nested - onStopNestedScroll");
    }

    @Override
    public void onNestedScroll(@NonNull View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        System.out.println("::Nested - onNestedScroll");
    }

    /**
     * The last fling velocity, reused as the start speed of the edge spring.
     */
    float lVelocityY = 0;

    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        this.lVelocityY = velocityY;
        System.out.println("::onNestedFling="+velocityY);
        return super.onNestedFling(target, velocityX, velocityY, consumed);
    }

    /**
     * Consumes nothing; it only switches modes and starts edge springs.
     */
    @Override
    public void onNestedPreScroll(@NonNull View target, int dx, int dy, @NonNull int[] consumed, int type) {

        isPreScrollShot = true;
        boolean isScrollPotolok = false;


        // True when the child is at its top and the content is being pulled down.
        if (target.getScrollY() == 0 && dy < 0) {
            isScrollPotolok = true;
        }

        if (isButtonDown) {

            if (isScrollPotolok) {
                // The first pre-scroll at the top stops forwarding; scrollWork stays false, so
                // later moves drag the popup.
                if (!firstPreScroll) {
                    firstPreScroll = true;
                    scrollAndTransmit = false;
                    isPreScrollShot = true;
                } else {

                    // A child that claimed the gesture and has reached its top enters rubber-band
                    // mode, and forwarding stops.
                    if (scrollWork) {

                       if(!rezinScroll) {
                           firstPreScroll = false;
                       }

                        rezinScroll = true;
                        scrollAndTransmit = false;


                    }
                }
            } else {
                // Any other first pre-scroll hands the gesture to the child, which scrolls
                // normally.
                if (!firstPreScroll) {
                    currentNested = target;
                    firstPreScroll = true;
                    scrollWork = true;
                    isPreScrollShot = true;
                }
                if (scrollWork) {
                    // Scrolling back away from the top leaves rubber-band mode.
                    if (rezinScroll) {
                        rezinScroll = false;
                        isFirstRezinScroll = false;
                    }
                }
            }
        }

        // A fling reaching the top after release pushes the child down by the last delta, then
        // springs it back to 0 at half the fling speed. isStartBounce limits this to once until
        // the next up or cancel.
        if (target.getScrollY() == 0 && !isButtonDown && !isStartBounce) {

            isStartBounce = true;
            target.setTranslationY(Math.abs(dy));

            SpringAnimation anim = new SpringAnimation(target, SpringAnimation.TRANSLATION_Y);
            anim.setSpring(new SpringForce());
            anim.getSpring().setFinalPosition(0);
            anim.getSpring().setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY);
            anim.getSpring().setStiffness(SpringForce.STIFFNESS_LOW);
            anim.setStartVelocity(Math.abs(lVelocityY * 0.5f))
                    .start();

        } else if(!target.canScrollVertically(1) && !isButtonDown && !isStartBounce) {

            // Same as above for the bottom edge, with the offset and velocity reversed.
            isStartBounce = true;
            target.setTranslationY(-Math.abs(dy));

            SpringAnimation anim = new SpringAnimation(target, SpringAnimation.TRANSLATION_Y);
            anim.setSpring(new SpringForce());
            anim.getSpring().setFinalPosition(0);
            anim.getSpring().setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY);
            anim.getSpring().setStiffness(SpringForce.STIFFNESS_LOW);
            anim.setStartVelocity(-Math.abs(lVelocityY * 0.5f))
                    .start();
        }

        
        System.out.println("::" +
                "isScrollPotolok=" + isScrollPotolok +
                " dy=" + dy +
                " firstPreScroll=" + firstPreScroll +
                " scrollAndTransmit=" + scrollAndTransmit +
                " rezinScroll=" + rezinScroll +
                " scrollWork=" + scrollWork +
                " currentNested= target.getScrollY()= " + target.getScrollY() +
                " target.getHeight()=" + getHeight()
        );

    }

    private static class ShowInterpolator implements Interpolator {
        public float getInterpolation(float t) {
            // Exponential ease-out used for the rubber-band return; at t 1 it gives about 0.999,
            // not exactly 1.
            return (float) (1 - Math.pow(2, -10 * t));
        }
    }
}
