/*
 * Animated loading spinner that draws up to twelve radial spokes around the centre. startAnimation
 * runs a ValueAnimator whose angle both rotates the canvas and is turned into a 1..100 progress
 * value for setProgress. setProgress decides how many spokes show and, during the second pass,
 * switches to a pulsing phase. onDraw reads the shared fields animateRotate, countLines, progress
 * and animateSteep, which stopAnimation and startAnimation reset. When isAutoAnimation is set,
 * visibility changes start and cancel the animation on their own.
 */
package ble.tools.view.base.control;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import ble.tools.R;

public class ICircleLoader extends View {

    Paint paintLine = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);

    int dpi = 1;
    double PI2 = 2 * Math.PI;

    int mWidth = 0;
    int mHeight = 0;

    ValueAnimator rotateAnimation;

    float strokeWidth = 1f;
    /**
     * Number of spokes, derived from progress in setProgress; values of 12 and above select the
     * shrinking mode in onDraw.
     */
    int countLines = 12;
    int progress = 50;

    /**
     * onDraw halves this to 12 spoke positions, 30 degrees apart; setProgress uses count - 1 = 23
     * to scale progress.
     */
    int count = 24;
    /**
     * Stays 0 while spokes grow and shrink. It becomes 1 when the pulse phase starts and stays
     * there until stopAnimation or startAnimation resets it.
     */
    int animateSteep = 0;

    /**
     * Incremented in onAnimationRepeat, so a value of 1 means the animator is in its second pass.
     */
    int repeatCount = 0;
    boolean waitSwitch = false;

    boolean isAutoAnimation = true;
    int animateRotate = 0;

    public float dp2Pix(float param) {
        return ((float) dpi / DisplayMetrics.DENSITY_DEFAULT) * param;
    }
    public void init(Context ctx, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = ctx.obtainStyledAttributes(
                    attrs, R.styleable.ICircleLoader);

            CharSequence color = a.getText(R.styleable.ICircleLoader_icl_lineColor);

            if (color != null) {
                paintLine.setColor(Color.parseColor(color.toString()));
            } else paintLine.setColor(Color.WHITE);

            a.recycle();

        } else {
            paintLine.setColor(Color.WHITE);
        }

        paintText.setColor(Color.RED);
        dpi = getResources().getDisplayMetrics().densityDpi;

        // This is only a starting width; onSizeChanged replaces it from the view size. dp2Pix at
        // 480 dpi gives 480 / 160 * 3 = 9 px.
        strokeWidth = dp2Pix(3);

        paintLine.setStrokeWidth(strokeWidth);
        paintLine.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setProgress(int param)
    {
        if (progress != param)
        {
            progress = param;
            // Maps 1..100 onto 1..23: progress 1 gives ceil(0.23) = 1, 48 gives ceil(11.04) = 12,
            // and 100 gives 23.
            countLines = (int) Math.ceil((((float)(count - 1 )) / 100) * progress);

            // The pulse phase is armed once, only during the second pass and only if it has not
            // started yet. It then fires on the first progress value that reaches 12 spokes, about
            // 48. Because repeatCount only grows, it is not armed again until a reset.
            if (repeatCount == 1 && !waitSwitch && animateSteep == 0) waitSwitch = true;
            if (countLines >= 12 )
            {
                if (waitSwitch)
                {
                    waitSwitch = false;
                    animateSteep ++;
                    countLines = 12;
                }
            }

            invalidate();
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        // This callback also fires when an ancestor's visibility changes; only changes to this
        // view itself start or cancel the animation.
        if (changedView == this)
        {
            if (visibility == VISIBLE)
            {
                if (!isInEditMode() && isAutoAnimation) startAnimation();
            }
            else
            {
                if (rotateAnimation != null) rotateAnimation.cancel();
            }
        }

        super.onVisibilityChanged(changedView, visibility);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Attaching again calls onVisibilityChanged, which restarts the spinner.
        if (rotateAnimation != null) rotateAnimation.cancel();
        super.onDetachedFromWindow();
    }

    // Останавливает анимацию и сбрасывает ее на 0
    public void stopAnimation()
    {
        if (rotateAnimation != null)
        {
            // State is reset only while the animator is running. An animator that has finished all
            // its passes keeps its last values until startAnimation runs.
            if (rotateAnimation.isRunning())
            {
                rotateAnimation.cancel();
                animateRotate = 0;
                animateSteep = 0;
                repeatCount = 0;
            }
        }
    }

    // Также запускает анимацию
    public void startAnimation()
    {
        // Cancelling any previous animator first keeps two animators from feeding setProgress at
        // once.
        repeatCount = 0;
        animateSteep = 0;

        if (rotateAnimation != null) rotateAnimation.cancel();
        rotateAnimation = ValueAnimator.ofInt(0, 360);
        rotateAnimation.setDuration(1900);
        rotateAnimation.setRepeatMode(ValueAnimator.RESTART);
        // A null interpolator makes the animator linear, so angle and progress advance at a steady
        // rate.
        rotateAnimation.setInterpolator(null);
        // 30 repeats plus the first run give 31 passes of 1.9 s, about 59 s in total, after which
        // the spinner stays on its last frame.
        rotateAnimation.setRepeatCount(30);

        rotateAnimation.addUpdateListener((valueAnimator) -> {
            int angle = (int) valueAnimator.getAnimatedValue();
            animateRotate = angle;
            // Example: angle 180 gives progress 50. Angle 0 would give 0, which would draw no
            // spokes, so it is lifted to 1.
            int prog = Math.round( ((float) angle) * 100 / 360);
            if (prog == 0) prog = 1;
            setProgress(prog);
        });

        rotateAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                repeatCount++;
            }
        });

        rotateAnimation.start();
    }

    public ICircleLoader(Context context) {
        super(context);
        init(context, null);
    }

    public ICircleLoader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ICircleLoader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public ICircleLoader(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        mWidth = w;
        mHeight = h;

        // The stroke is 7.5% of the smaller side, so a 100 px view gets a 7.5 px stroke.
        strokeWidth = (Math.min(w, h) / 4f) * 0.3f;
        paintLine.setStrokeWidth(strokeWidth);

        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Subtracting the stroke keeps the rounded spoke ends inside the view. radius2 is the
        // inner end of each spoke.
        float radius = Math.min(mWidth, mHeight) / 2f - strokeWidth;
        float radius2 = radius * 0.5f;

        float centerY = mHeight / 2f;
        float centerX = mWidth / 2f;

        canvas.save();
        // The extra 180 degrees turns the spoke at angle 0, which points along +y (downward), so
        // that it points upward when animateRotate is 0.
        canvas.rotate(animateRotate + 180, centerX, centerY);

        int count2 = count >> 1;

        // In the pulse phase, vv sweeps 0..100 five times per pass because the sine argument runs
        // from 0 to 10π. This moves the inner end between radius/2 (vv 100) and radius minus half
        // the stroke (vv 0, clamped so the spokes never vanish). For example, progress 5 gives vv
        // 100 and radius2 = radius / 2.
        if (animateSteep == 1)
        {
            countLines = 12;
            float vv = (float) (Math.sin( (float) progress / 100 * Math.PI * 10) * 50 + 50);
            radius2 = radius - (radius2 / 100 * vv);
            radius2 = Math.min(radius - strokeWidth / 2, radius2);
        }

        if ( countLines >= 12 )
        {
            // From 12 upward, spokes disappear as countLines rises: 12 draws all 12, 18 draws 6,
            // and 23 draws 1.
            int dopCount = countLines % count2;

            for (int i = 0; i < count2 - dopCount; i++)
            {
                float posCosY = (float) Math.cos(PI2 / count2 * i);
                float posSinX = (float) Math.sin(PI2 / count2 * i);

                float startX = centerX + posSinX * radius2;
                float startY = centerY + posCosY * radius2;
                float endX = centerX + posSinX * radius;
                float endY = centerY + posCosY * radius;

                canvas.drawLine(startX, startY, endX, endY, paintLine);
            }
        }
        else {

            // Below 12, countLines spokes are drawn counting down from position 12, which is the
            // same as position 0, so rising progress grows them from that start point. For
            // example, countLines 3 draws positions 12, 11 and 10.
            for (int i = count2 ; i > count2 - countLines; i -- )
            {
                float posCosY = (float) Math.cos(PI2 / count2 * i);
                float posSinX = (float) Math.sin(PI2 / count2 * i);

                float startX = centerX + posSinX * radius2;
                float startY = centerY + posCosY * radius2;
                float endX = centerX + posSinX * radius;
                float endY = centerY + posCosY * radius;

                canvas.drawLine(startX, startY, endX, endY, paintLine);
            }

        }
        // Restoring undoes the rotation so later drawing on the same canvas is unaffected.
        canvas.restore();
    }
}
