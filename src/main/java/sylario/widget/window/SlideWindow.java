/*
 * Slides a new panel in from the right over the current screen while pushing the panel beneath it
 * left, then reverses this on close. Every window is a tagged SlideWindowOver added to the first
 * FrameLayout under the container's root view. detectParentSlide treats the newest tagged layer,
 * or else the screen content, as the parent to push aside. Content is either handled directly on
 * the preload view or inflated asynchronously and faded in. Drag callbacks from the layer move the
 * parent and decide whether it closes or resumes. Subclasses get onPreloadCreated,
 * onWindowCreated, onWindowShow and onWindowHide in that order.
 */
package sylario.widget.window;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.asynclayoutinflater.view.AsyncLayoutInflater;

import java.lang.ref.WeakReference;

import sylario.widget.R;

public abstract class SlideWindow {
    /**
     * Durations in milliseconds. They are static, so they apply to every instance.
     */
    public static int showTime = 550;
    public static int hideTime = 450;
    private WindowManager mWindowManager;
    private ViewGroup decorView, parentSlide, parentParentSlide, container;
    private ViewGroup preloadView;
    private int densityDpi = 1;
    int marginTopLayout = 75;
    private final String TAG = "widget_slide_window";
    private WeakReference<View> mParentRootView;
    public Context ctx;
    boolean isAsyncLoadContent = false;
    private AsyncLayoutInflater asyncLayoutInflater = null;
    private int parentSlideIndex = 0;
    SlideWindowOver overSlide;
    ViewGroup contentWindow;
    int[] colors = {0xFFFF0000, 0xFF00FF00, 0xFF888888, 0xFFFFFF00, 0xFF444444};

    /**
     * Because attachToRoot is true, inflate returns the parent, so by default the preload view is
     * the SlideWindowOver itself.
     */
    public View onCreatePreloadView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.widget_slide_window_preload_layout, parent, true);
    }

    public View onGetContentView(View preloadView) {
        return preloadView.findViewById(R.id.mainLayout);
    }

    public abstract void onPreloadCreated(View preloadView);

    public abstract void onCreateView(AsyncLayoutInflater layoutInflater, @NonNull AsyncLayoutInflater.OnInflateFinishedListener callback);

    /**
     * In synchronous mode this receives the preload view. In async mode it receives the inflated
     * content before attachView adds it.
     */
    public abstract void onWindowCreated(View contentWindow);

    public abstract void onWindowHide();

    public abstract void onWindowShow();

    public static class ShowInterpolator implements Interpolator {
        @Override
        public float getInterpolation(float input) {
            // Exponential ease-out, 1 - 2^(-10t): t = 0.5 gives 0.96875. At t = 1 the formula
            // would give 1 - 1/1024, so exactly 1 is returned.
            return (input == 1.0f) ? 1.0f : (float) (-Math.pow(2, -10 * (input)) + 1);
        }

    }


    public SlideWindow(Context ctx, ViewGroup container) {
        init(ctx, container, false);

    }

    public SlideWindow(Context ctx, ViewGroup container, boolean isAsyncLoadContent) {
        init(ctx, container, isAsyncLoadContent);
    }

    private void init(Context ctx, ViewGroup container, boolean isAsyncLoadContent) {
        this.isAsyncLoadContent = isAsyncLoadContent;
        this.ctx = ctx;
        this.container = container;
        densityDpi = ctx.getResources().getDisplayMetrics().densityDpi;
        // At 480 dpi, 45 dp becomes (480 / 160) * 45 = 135 pixels.
        marginTopLayout = dpToPixel(45);
        mWindowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        mParentRootView = new WeakReference<>(container.getRootView());
        asyncLayoutInflater = new AsyncLayoutInflater(ctx);
        detectDecorView();
    }

    /**
     * Uses the first FrameLayout among the children of the root's first child. If none matches,
     * decorView stays null and show fails on it.
     */
    private void detectDecorView() {
        ViewGroup items = (ViewGroup) mParentRootView.get();
        items = (ViewGroup) items.getChildAt(0);

        for (int i = 0; i < items.getChildCount(); i++) {
            if (items.getChildAt(i) instanceof FrameLayout) {
                decorView = (ViewGroup) items.getChildAt(i);
                break;
            }
        }
    }

    private void detectParentSlide() {
        for (int i = 0; i < decorView.getChildCount(); i++) {
            // The reference comparison matches because every instance's TAG is the same interned
            // literal. The last tagged child wins, so the newest open window becomes the parent.
            if (decorView.getChildAt(i).getTag() == TAG) {
                parentParentSlide = parentSlide;
                parentSlide = (ViewGroup) decorView.getChildAt(i);
                parentSlideIndex = i;
            }
        }
        // With no window open, the decor's first child is the view pushed aside.
        if (parentSlide == null) {
            parentSlide = (ViewGroup) decorView.getChildAt(0);
        }
    }

    private void hideParentParent() {
    }

    private void showParentParent() {
    }

    boolean isShowClick = false;

    public void show() {
        // isShowClick is never cleared, so each instance shows only once.
        if(isShowClick){
            return;
        }
        isShowClick = true;

       detectParentSlide();
       hideParentParent();


        overSlide = new SlideWindowOver(ctx);
        // The tag lets the next window's detectParentSlide find this layer.
        overSlide.setTag(TAG);
        overSlide.touchEvents = windowTouch;
        this.addViewSlide(overSlide);

        preloadView = (ViewGroup) onCreatePreloadView(LayoutInflater.from(ctx), overSlide);
        onPreloadCreated(preloadView);

        // The panel starts one decor width to the right and slides to 0. The parent moves left by
        // 30%, for example 324 pixels on a 1080-pixel decor.
        preloadView.setTranslationX(decorView.getWidth());

        float slice = decorView.getWidth() * 0.30f;
        preloadView.animate().translationX(0);

        // animate() returns one animator per view, so these calls configure a single animation.
        // The hardware layer stays until close ends.
        parentSlide.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        parentSlide.animate().translationX(-slice);
        parentSlide.animate().setInterpolator(new ShowInterpolator());
        parentSlide.animate().setDuration(showTime);
        parentSlide.animate().start();

        preloadView.animate().setInterpolator(new ShowInterpolator());
        preloadView.animate().setDuration(showTime);
        preloadView.animate().setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // This listener stays on the preload animator until closeOver clears it.
                onShowComplete();
                onWindowShow();
            }
        });
        preloadView.animate().start();

        if(isAsyncLoadContent){
            asyncLoadView();
        }else{
            onWindowCreated(preloadView);
        }

    }

    void asyncLoadView( ){

     // AsyncLayoutInflater runs this callback on the main thread, so the Handler created in
     // attachView posts back to it.
     this.onCreateView(asyncLayoutInflater, (view, resid, parent) -> {
                contentWindow = (ViewGroup)view;
                onWindowCreated(contentWindow);
                attachView();

            });
    }

    boolean isCompleteAsyncMeasure = false;

    private  void attachView() {


        // This flag is set once measuring finishes and is never cleared, so the content is
        // attached at most once.
        if(isCompleteAsyncMeasure){
            return;
        }
        final Handler ui = new Handler();

        new Thread(() -> {
            // If the preload view has not been laid out yet, both sizes are 0 and the content is
            // measured at 0 by 0.
            int mWidth = preloadView.getWidth();
            int mHeight = preloadView.getHeight();
            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(mWidth, View.MeasureSpec.EXACTLY);
            int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(mHeight, View.MeasureSpec.EXACTLY);
            contentWindow.measure(widthMeasureSpec, heightMeasureSpec);
            contentWindow.layout(0, 0, mWidth, mHeight);
            // Alpha 0 hides the content until it fades in after being added.
            contentWindow.setAlpha(0);
            isCompleteAsyncMeasure = true;

            ui.post(() -> {
                long time_start = System.currentTimeMillis();
                ((ViewGroup) onGetContentView(preloadView)).addView(contentWindow);
                contentWindow.animate().setDuration(showTime);
                contentWindow.animate().setInterpolator(new ShowInterpolator());
                contentWindow.animate().alpha(1);
                contentWindow.animate().start();
                System.out.println("add_VIEW_TIME:" + (System.currentTimeMillis() - time_start));
            });

        }).start();
    }

    private void onShowComplete() {
        System.out.println("EVENT:onShowComplete");
        // Moves the parent 10 pixels past its own width, so it ends up entirely left of its
        // origin.
        parentSlide.setTranslationX(-(parentSlide.getWidth() + 10));
    }

    private int dpToPixel(float dp) {
        return (int) ((densityDpi / 160.0f) * dp);
    }

    private void addViewSlide(View view) {
        // Inserts the layer directly above the parent slide. With no window open, the index is 0
        // and the layer goes to position 1.
        decorView.addView(view, parentSlideIndex+1);
    }

    public void closeOver() {
        preloadView.animate().translationX(preloadView.getWidth());
        preloadView.animate().setInterpolator(new ShowInterpolator());
        preloadView.animate().setDuration(hideTime);
        preloadView.animate().setListener(null);
        preloadView.animate().start();
    }

    public void close() {
        close(true);
    }

    /**
     * button is true for a call to close(), which also slides the panel out and snaps the parent
     * from off screen to the 30% offset. It is false for a finished drag, where the parent keeps
     * its dragged offset.
     */
    private void close(Boolean button) {
        if(button) {
            this.closeOver();
        }
        // Stops the layer from taking clicks and focus while it animates away.
        overSlide.setClickable(false);
        overSlide.setFocusable(false);
        float slice = decorView.getWidth() * 0.30f;
        if(button) {
            parentSlide.setTranslationX(-slice);
        }
        parentSlide.animate().translationX(0);

        parentSlide.animate().setInterpolator(new ShowInterpolator());
        parentSlide.animate().setDuration(showTime);
        // The flag marks a running parent animation, so that onMoveX can cancel it.
        isAnimationWork = true;
        parentSlide.animate().setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The parent's animator outlives this window: a later show on it must not run this.
                parentSlide.animate().setListener(null);
                isAnimationWork = false;
                // Only after the parent is back at 0 is the layer removed and onWindowHide called.
                dismiss();
                onWindowHide();
                parentSlide.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        });
        parentSlide.animate().start();
    }

    boolean isAnimationWork = false;

    private void dismiss() {
        decorView.removeView(this.overSlide);
    }

    SlideWindowOver.IWindowSlideTouch windowTouch = new SlideWindowOver.IWindowSlideTouch() {
        @Override
        public void onMoveStart() {

        }

        @Override
        public float getCurrentTranslationX() {
            return 0;
        }

        @Override
        public boolean onMoveX(float moveX) {
            // A drag cancels a running close or resume animation, then places the parent at moveX.
            if (isAnimationWork) {
                parentSlide.animate().cancel();
                isAnimationWork = false;
            }
            parentSlide.setTranslationX(moveX);
            return false;
        }

        @Override
        public void onWindowClose() {
            close(false);
        }

        @Override
        public void onWindowResume() {
            System.out.println("EVENT:onWindowResume");
            // If the layer's first child is back at 0, the parent is hidden at once. Otherwise it
            // animates to the 30% offset and is hidden when that ends.
            if (overSlide.getChildAt(0).getTranslationX() == 0) {

                onShowComplete();

            } else {
                float slice = decorView.getWidth() * 0.30f;
                parentSlide.animate().translationX(-slice);
                parentSlide.animate().setInterpolator(new ShowInterpolator());
                parentSlide.animate().setDuration(showTime);
                isAnimationWork = true;
                parentSlide.animate().setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        isAnimationWork = false;
                        onShowComplete();
                    }
                });

                parentSlide.animate().start();
            }
        }

        @Override
        public void onMoveEnd() {

            // No listener is set here, so isAnimationWork stays false and onShowComplete does not
            // follow.
            float slice = decorView.getWidth() * 0.30f;
            parentSlide.animate().translationX(-slice);
            parentSlide.animate().setInterpolator(new ShowInterpolator());
            parentSlide.animate().setDuration(showTime);
            parentSlide.animate().start();
        }
    };

}
