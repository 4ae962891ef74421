/*
 * Shows a bottom sheet over the activity's content. init puts a full-screen PopupWindowChildView
 * into the first FrameLayout under the root view's first child, and places the inflated popup
 * layout inside it. show has the subclass inflate its content asynchronously, then slides the
 * popup up to marginTopLayout while shrinking and dimming appView; hide reverses this. Drags
 * reported through windowTouch move the popup directly, and on release it either snaps back up or
 * is dismissed. show does nothing until init has run: the first early call is parked in
 * postInitAsync and replayed by init.
 */
package sylario.widget.window;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.asynclayoutinflater.view.AsyncLayoutInflater;

import java.lang.ref.WeakReference;

import sylario.widget.R;

public abstract class PopupWindow {
    public Context ctx = null;

    private WindowManager mWindowManager;
    private Boolean
            isWindowCreated = false,
            isViewCreated = false;

    private ViewGroup
            popupView,
            container,
            decorView;

    /**
     * Looked up by tag in decorView before this instance adds its own child view, so it is
     * whichever view already carries that tag. It must be a PopupWindowRootView, because the open
     * and close animations cast it.
     */
    View appView;

    private View
            backgroundView = null,
            menuBlock = null;
    private ViewGroup
            menuItemsView = null,
            containerWindow;

    /**
     * Read by dpToPixel. For example, 480 dpi turns 45 dp into 135 px.
     */
    private int densityDpi = 1;

    private final String TAG = "widget_popup_window";

    public int
            backgroundColorStart = Color.argb(0, 0, 0, 0),
            backgroundColorEnd = Color.argb(50, 0, 0, 0);

    private ValueAnimator backgroundAnimation = null;

    private WeakReference<View> mParentRootView;

    public abstract void onCreateView(AsyncLayoutInflater inflater, @NonNull AsyncLayoutInflater.OnInflateFinishedListener callback);

    public abstract void onWindowCreated(View e);

    /**
     * Set when the show animation ends before attachView's UI post has run, so that onWindowShow
     * fires once the content is attached.
     */
    private Runnable postIsCompleteAsyncMeasure;

    /**
     * densityDpi must be set before dpToPixel is called. The 45 dp result replaces the field
     * default of 75 for marginTopLayout.
     */
    public PopupWindow(Context ctx, ViewGroup container) {
        this.ctx = ctx;
        this.container = container;
        this.densityDpi = ctx.getResources().getDisplayMetrics().densityDpi;
        this.marginTopLayout = dpToPixel(45);
        this.mWindowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
    }

    Runnable postInitAsync = null;

    private PopupWindowChildView popupWindowChildView = null;

    private AsyncLayoutInflater asyncLayoutInflater = null;

    /**
     * Set at the end of init. It makes repeated init calls return early and lets show proceed;
     * destroy does not clear it.
     */
    boolean initAsyncLayout = false;

    /**
     * color becomes the popup layout's background. decorView must already have a child, since the
     * child view is inserted at index 1, above the first child.
     */
    public void init(int color) {

        if(initAsyncLayout) {
            return;
        }
        System.out.println("init POPUP_VIEW:");
        mParentRootView = new WeakReference<>(container.getRootView());

        detectContainer();
        this.appView = this.decorView.findViewWithTag("widget_PopupWindowRootView");

        this.asyncLayoutInflater = new AsyncLayoutInflater(ctx);

        this.popupWindowChildView = new PopupWindowChildView(ctx);
        popupWindowChildView.touchEvents = windowTouch;
        this.popupWindowChildView.setVisibility(View.GONE);
        decorView.addView(this.popupWindowChildView, 1);

        this.popupView = (ViewGroup) LayoutInflater.from(ctx).inflate(R.layout.widget_popup_window_layout, null, false);
        popupView.setTag(TAG);
        popupView.setBackgroundColor(color);

        this.popupWindowChildView.addView(popupView);

        initViews();
    }

    /**
     * Takes the root view's first child and uses its first FrameLayout child as decorView. If
     * there is none, decorView keeps its previous value.
     */
    private void detectContainer() {
        ViewGroup items = (ViewGroup) mParentRootView.get();

        items = (ViewGroup) items.getChildAt(0);

        for (int i = 0; i < items.getChildCount(); i++) {
            if (items.getChildAt(i) instanceof FrameLayout) {
                decorView = (ViewGroup) items.getChildAt(i);
                break;
            }
        }


        /** detect widget_popup_window */
        for (int i = 0; i < decorView.getChildCount(); i++) {
            if (decorView.getChildAt(i).getTag() == TAG) {
                break;
            }
        }
    }

    /**
     * Removes only this instance's child view, and only if it is still attached to decorView.
     */
    public void destroy() {
        // The tagged popupView sits inside popupWindowChildView, the view init added here.
        for (int i = 0; i < decorView.getChildCount(); i++) {
            if (decorView.getChildAt(i) == popupWindowChildView) {
                decorView.removeViewAt(i);
                popupView = null;
                break;
            }
        }
    }

    private void initViews() {
        initAsyncLayout = true;
        if (postInitAsync != null) {
            postInitAsync.run();
            postInitAsync = null;
        }
    }

    /**
     * Set when show proceeds and cleared by hide. Drag callbacks in windowTouch act only while it
     * is set.
     */
    boolean isShow = false;


    /**
     * The first time, onCreateView's callback stores the content as containerWindow, then calls
     * onWindowCreated and attachView once. Later shows call onWindowBeforeShow directly. In either
     * case the slide-up starts at once, possibly before the content is attached.
     */
    public void show() {
        if(isShow) {
            return;
        }
        if (!initAsyncLayout) {
            if (postInitAsync == null) {
                // Only one deferred call is kept; show returns early anyway while isShow is set.
                postInitAsync = this::show;
            }
            return;
        }
        this.isShow = true;
        long time_start = System.currentTimeMillis();
        if (!this.isViewCreated) {
            this.onCreateView(this.asyncLayoutInflater, (view, resid, parent) -> {
                this.isViewCreated = true;
                this.containerWindow = (ViewGroup) view;
                if(!isWindowCreated) {
                    this.isWindowCreated = true;
                    this.onWindowCreated(containerWindow);

                    attachView();
                }

            });

            System.out.println("isViewCreated:" + (System.currentTimeMillis() - time_start));
        } else {
            this.onWindowBeforeShow();
        }

        System.out.println("beforeShow:" + (System.currentTimeMillis() - time_start));

        this.popupWindowChildView.setVisibility(View.VISIBLE);
        // -1 makes showAnimation start from the bottom of decorView.
        this.showAnimation(-1);
    }

    public abstract void onWindowBeforeShow();

    /**
     * isShow is cleared before the slide-out, so drags during the hide animation are ignored.
     */
    public void hide() {
        isShow = false;
        hideAnimation();
    }

    public abstract void onWindowHide();

    public abstract void onWindowShow();

    boolean isCompleteAsyncMeasure = false;

    /**
     * On a new thread, measures and lays out containerWindow at popupView's measured size with
     * alpha 0. The Handler is bound to the calling thread, and AsyncLayoutInflater invokes its
     * callback on the main thread. The posted step then adds the content, calls
     * onWindowBeforeShow, runs any deferred onWindowShow, and fades the content in over 370 ms.
     */
    private void attachView() {
        if(this.isCompleteAsyncMeasure) {
            return;
        }

        Handler ui = new Handler();
        (new Thread(()-> {

            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(this.popupView.getMeasuredWidth(), View.MeasureSpec.EXACTLY);
            int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(this.popupView.getMeasuredHeight(), View.MeasureSpec.EXACTLY);

            this.containerWindow.measure(widthMeasureSpec, heightMeasureSpec);

            this.containerWindow.layout(0, 0, this.popupView.getMeasuredWidth(), this.popupView.getMeasuredHeight());

            this.containerWindow.setAlpha(0);


            ui.post(()-> {
                long time_start = System.currentTimeMillis();
                this.popupView.addView(this.containerWindow);

                this.onWindowBeforeShow();
                this.isCompleteAsyncMeasure = true;

                if(this.postIsCompleteAsyncMeasure != null) {
                    this.postIsCompleteAsyncMeasure.run();
                    this.postIsCompleteAsyncMeasure = null;
                }


                this.containerWindow.animate().setDuration(370);
                this.containerWindow.animate().setInterpolator(new ShowInterpolator());
                this.containerWindow.animate().alpha(1);
                this.containerWindow.animate().start();


                System.out.println("add_VIEW_TIME:"+(System.currentTimeMillis() - time_start));
            });

        })).start();
    }

    /**
     * Receives drag events from PopupWindowChildView and maps them onto the popup and appView.
     */
    private PopupWindowChildView.IWindowTouch windowTouch = new PopupWindowChildView.IWindowTouch() {
        @Override
        public boolean onMoveY(float dy) {
            // The result is stored by the child view in canMovePlace. It is false only when the
            // popup is already held at the top stop.
            return transformWindowY(dy);
        }

        @Override
        public void onMoveEnd() {
            if(isShow) {
                // Stops appView drawing while the release is handled. afterEndTranslate restores
                // it, either directly in onSwipeEnd or at the end of the show or hide animation.
                beforeStartTranslate();
                onSwipeEnd();
            }
        }

        @Override
        public void onMoveStart() {
            if(isShow) {
                // Cancels running animations so the drag takes over from the current position.
                popupView.animate().cancel();
                appView.animate().cancel();
                beforeStartTranslate();
            }
        }

        @Override
        public float getCurrentTranslationY() {
            return popupView.getTranslationY();
        }
    };

    int marginTopLayout = 75;

    /**
     * Clamps the target translation at marginTopLayout, then interpolates appView linearly between
     * its open and closed states. With appView 2000 px tall and a margin of 135, dy 135 gives
     * scale 0.926 and alpha 0.75. dy 2000 gives scale 1 and alpha 1.
     */
    private boolean transformWindowY(float dy) {
        if (dy < marginTopLayout) {
            dy = marginTopLayout;
            if (this.popupView.getTranslationY() == dy) {
                return false;
            }
        }

        this.popupView.setTranslationY(dy);

        if (dy < marginTopLayout) {
            return true;
        }

        float scale = getPercent(this.appView.getHeight(), dy);

        this.appView.setScaleX(scale);
        this.appView.setScaleY(scale);


        int maxHeight = this.appView.getHeight() - marginTopLayout;

        float alpha = 0.25f - (0.25f / maxHeight) * (this.appView.getHeight() - dy);
        this.appView.setAlpha(0.75f + alpha);

        return true;
    }

    private void onSwipeEnd() {
        int height = this.popupView.getHeight();
        System.out.println("appView.getTranslationY():" + this.popupView.getTranslationY());
        if (this.popupView.getTranslationY() == marginTopLayout) {
            // Already at the top stop: no animation runs to end the drag's willNotDraw.
            afterEndTranslate();
            return;
        }
        // The release threshold is the popup height divided by 2.3; for a 1865 px popup that is
        // about 811 px. A release below that point hides; otherwise the popup animates back up
        // from where it was let go.
        if (this.popupView.getTranslationY() > height / 2.3f) {
            this.hideAnimation();
        } else {
            this.showAnimation((int) this.popupView.getTranslationY());
        }
    }

    /**
     * Gives appView's scale when fully open. For a height of 2000 and a margin of 135: (2000 −
     * 148.5) / 2000 ≈ 0.926.
     */
    private float getPercent(int height) {
        return (height - 1.1f * marginTopLayout) / height;
    }

    /**
     * deltaPercent falls linearly from marginTopLayout at offset = marginTopLayout to 0 at offset
     * = height. As a result the scale moves from the fully open value to 1, matching
     * animateMainViewOpen at the top stop.
     */
    private float getPercent(int height, float offset) {
        float deltaPercent = marginTopLayout / ((float) height - marginTopLayout) * (height - offset);
        return (height - 1.1f * deltaPercent) / height;
    }

    private void animateMainViewOpen() {
        ((PopupWindowRootView)this.appView).enableRadius();

        System.out.println("appView:HEIGHT=" + this.appView.getHeight());
        float scale = getPercent(this.appView.getHeight());

        this.appView.animate().scaleX(scale);
        this.appView.animate().scaleY(scale);
        this.appView.animate().alpha(0.75f);
        this.appView.animate().setDuration(this.showTime);
        this.appView.animate().setInterpolator(new ShowInterpolator());
        this.appView.animate().start();
    }

    private void animateMainViewClose() {
        this.appView.animate().scaleX(1);
        this.appView.animate().scaleY(1);
        this.appView.animate().alpha(1);
        this.appView.animate().setDuration(this.hideTime);
        this.appView.animate().setInterpolator(new ShowInterpolator());
        this.appView.animate().start();

        ((PopupWindowRootView)this.appView).disableRadius();
    }

    /**
     * An exponential ease-out; t 0.5 gives 0.969. The formula only reaches 0.999 at t 1, so 1 is
     * returned exactly there.
     */
    private static class ShowInterpolator implements Interpolator {
        public float getInterpolation(float t) {
            if (t == 1) {
                return 1.0f;
            }
            return (float) (1 - Math.pow(2, -10 * t));
        }
    }



    int showTime = 550;

    private void removeBackground(View view) {
        if (view.getBackground() != null) {
            view.setBackground(null);
        }
    }

    /**
     * Replaces the background only when it is missing, is not a ColorDrawable, or has a different
     * color, which avoids resetting a matching drawable.
     */
    private void updateBackground(View view, int color) {
        if (view.getBackground() == null) {
            view.setBackgroundColor(color);
            return;
        }
        if (view.getBackground() instanceof ColorDrawable) {
            if (((ColorDrawable) view.getBackground().mutate()).getColor() != color) {
                view.setBackgroundColor(color);

            }
        } else {
            view.setBackgroundColor(color);
        }
    }

    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    int hideTime = 450;

    /**
     * Makes onWindowShow fire once per show cycle. A swipe that snaps back reruns showAnimation
     * without firing it again; the end of the hide animation clears it.
     */
    boolean isWindowShow = false;

    /**
     * Painted on decorView behind appView while the popup is up and removed when hiding ends. A
     * change takes effect on the next showAnimation.
     */
    int decorBackgroundColor = Color.BLACK;

    public void setDecorBackgroundColor(int color) {
        this.decorBackgroundColor = color;
    }

    /**
     * startPos is the translation to begin from, or -1 for the bottom edge of decorView. The popup
     * always ends at marginTopLayout, and appView is scaled and dimmed alongside it.
     */
    private void showAnimation(int startPos) {

        updateBackground(this.decorView, decorBackgroundColor);

        int startPosition = this.decorView.getMeasuredHeight();
        if (startPos != -1) {
            startPosition = startPos;
        }

        this.popupView.animate().setListener(null);

        this.popupView.setClickable(true);
        this.popupView.setFocusable(true);

        this.popupView.setTranslationY(startPosition);


        this.popupWindowChildView.setVisibility(View.VISIBLE);

        popupView.animate().setDuration(showTime);
        popupView.animate().setInterpolator(new ShowInterpolator());
        popupView.animate().translationY(marginTopLayout);
        popupView.animate().start();

        this.animateMainViewOpen();

        popupView.animate().setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                popupView.animate().setListener(null);


                if(!isWindowShow) {
                    isWindowShow = true;

                    // If attachView's UI post has not run yet, onWindowShow is handed to it
                    // through postIsCompleteAsyncMeasure.
                    if(isCompleteAsyncMeasure) {
                        onWindowShow();
                    } else {
                        postIsCompleteAsyncMeasure = ()-> {
                            onWindowShow();
                        };
                    }
                }

                afterEndTranslate();
                super.onAnimationEnd(animation);

            }
        });
    }

    /**
     * Closes the keyboard and makes the popup unclickable, then slides it below decorView over 370
     * ms while appView returns to scale 1 and alpha 1.
     */
    private void hideAnimation() {
        hideKeyboardFrom(this.ctx, this.popupView);
        this.popupView.clearFocus();

        this.popupView.setClickable(false);
        this.popupView.setFocusable(false);

        this.popupView.animate().setDuration(370);
        this.popupView.animate().setInterpolator(new ShowInterpolator());
        this.popupView.animate().translationY(this.decorView.getMeasuredHeight());

        animateMainViewClose();

        this.popupView.animate().setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                popupView.animate().setListener(null);

                onWindowHide();

                super.onAnimationEnd(animation);

                // Hidden only after the slide-out, so the child view stops taking touches once the
                // popup is off screen.
                popupWindowChildView.setVisibility(View.GONE);

                isWindowShow = false;
                isShow = false;

                removeBackground(decorView);
                afterEndTranslate();
            }
        });
        this.popupView.animate().start();
    }

    private void beforeStartTranslate() {
        appView.setWillNotDraw(true);
    }

    private void afterEndTranslate() {
        appView.setWillNotDraw(false);
    }

    /**
     * For example, 320 dpi and 45 dp give 90 px. The result is truncated, not rounded.
     */
    private int dpToPixel(float dp) {
        return ((int) ((densityDpi / 160f) * dp));
    }
}
