/*
 * Shows a menu that slides up from the bottom over a dimmed background, inside a FrameLayout found
 * in the screen's view tree. asyncInit finds that FrameLayout and reuses a popup already tagged
 * there, or inflates one off the main thread. initViews then wires up the popup's views and runs
 * any setupItems call queued before inflation finished. setupItems stacks one row per item and
 * stores their total height in offset, which show and close use as the menu's off-screen
 * translation. show and close touch the popup views directly, so initialization must have finished
 * first.
 */
package sylario.widget.window;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.asynclayoutinflater.view.AsyncLayoutInflater;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import sylario.widget.R;
import sylario.widget.controls.SControl;

public class OptionWindow {
    private View backgroundView = null;
    private ViewGroup menuItemsView = null;
    private View menuBlock = null;

    /**
     * Screen density in dpi, set in the constructor; dpToPixel divides it by 160 to scale dp
     * values.
     */
    private int densityDpi = 1;

    private ViewGroup container;
    private ViewGroup popupView;
    private WeakReference<View> mParentRootView;
    private ViewGroup frameContainer;
    private Context ctx;

    private final String TAG = "widget_option_window";
    public IOptionWindowClick events;
    /**
     * The background fades from fully transparent to black at alpha 50 on show, and back again on
     * close.
     */
    public int backgroundColorStart = Color.argb(0, 0, 0, 0);
    public int backgroundColorEnd = Color.argb(50, 0, 0, 0);
    private ValueAnimator backgroundAnimation = null;
    /**
     * Holds a setupItems call made before the views exist; initViews runs it once and then clears
     * it.
     */
    Runnable postInitAsync = null;
    boolean initAsyncLayout = false;

    public OptionWindow(Context ctx, ViewGroup container) {
        this.ctx = ctx;
        this.container = container;
        this.densityDpi = ctx.getResources().getDisplayMetrics().densityDpi;
    }

    public void asyncInit() {
        // Only a weak reference to the root view is kept, so this window does not keep that view
        // tree reachable.
        mParentRootView = new WeakReference<View>(container.getRootView());
        detectContainer();
        if (!detectPopupView()) {
            AsyncLayoutInflater inflator = new AsyncLayoutInflater(ctx);
            // Inflation runs with a null parent on a background thread, and the callback runs on
            // the main thread, so adding the view to the frame there is allowed.
            inflator.inflate(R.layout.widget_option_window_main, null, (view, resId, parent) -> {
                popupView = (ViewGroup) view;
                // The tag lets a later OptionWindow on the same screen find and reuse this popup
                // through detectPopupView.
                popupView.setTag(TAG);
                popupView.findViewById(R.id.option_close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        close();
                    }
                });
                popupView.setVisibility(View.GONE);
                // Adding at the last index draws the popup above every other child of the frame.
                frameContainer.addView(popupView, frameContainer.getChildCount());
                initViews();
            });
        } else {
            this.initViews();
        }
    }

    private void initViews() {
        this.initAsyncLayout = true;
        backgroundView = popupView.findViewById(R.id.widget_option_window_background);
        menuItemsView = (ViewGroup) popupView.findViewById(R.id.menuItems);
        menuBlock = popupView.findViewById(R.id.menuBlock);
        backgroundView.setOnClickListener((v) -> close());
        if (postInitAsync != null) {
            postInitAsync.run();
            postInitAsync = null;
        }
    }

    private boolean detectPopupView() {

        for (int i = 0; i < frameContainer.getChildCount(); i++) {
            // A child matches when its tag is this same TAG string object, as set in asyncInit.
            if (frameContainer.getChildAt(i).getTag() == TAG) {
                popupView = (ViewGroup) frameContainer.getChildAt(i);
                return true;
            }
        }
        return false;
    }

    private void detectContainer() {
        // Takes the root's first child and picks the first FrameLayout among its direct children;
        // if there is none, frameContainer keeps its previous value.
        ViewGroup items = (ViewGroup) ((ViewGroup) mParentRootView.get()).getChildAt(0);
        for (int i = 0; i < items.getChildCount(); i++) {
            if (items.getChildAt(i) instanceof FrameLayout) {
                frameContainer = (ViewGroup) items.getChildAt(i);
                break;
            }
        }
    }

    public void setupItems(ArrayList<OptionWindowItem> menuItems) {
        // Before initViews runs, only the first call is queued; later calls in that period return
        // without effect, and the queued call runs with its own list.
        if (!initAsyncLayout) {
            if (postInitAsync == null) {
                postInitAsync = () -> {
                    setupItems(menuItems);
                };
            }
            return;
        }
        menuItemsView.removeAllViews();
        offset = 0;
        for (int i = 0; i < menuItems.size(); i++) {
            OptionWindowItem item = menuItems.get(i);
            SControl view = (SControl) LayoutInflater.from(ctx).inflate(R.layout.widget_option_window_element, null, false);
            int itemHeight = dpToPixel(item.itemHeightDP);
            // The row's list position travels in the tag and is read back in the click handler.
            view.setTag(Integer.valueOf(i));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
            // Rows are stacked by top margin: with 52 dp items at 320 dpi each row is 104 px, so
            // the margins are 0, 104 and 208.
            lp.setMargins(0, offset, 0, 0);
            view.setLayoutParams(lp);
            offset += itemHeight;
            TextView item_text = (TextView) view.findViewById(R.id.item_text);
            item_text.setText(item.itemText);
            item_text.setTextColor(item.textColor);
            if (i ==menuItems.size()-1){
                view.setBorderBottom(0,0,0,0);
                // After the last row, offset grows by one more row plus 30 px, so three 104 px
                // rows give 312 + 104 + 30 = 446 px, the distance the block slides to hide.
                offset += itemHeight+30;
            }
            view.setOnClickListener((v -> {
                Integer index = (Integer) v.getTag();
                // events is called here without a check, so it must be set before any row can be
                // tapped.
                events.onItemSelect(index);
                close();
            }));
            menuItemsView.addView(view);
        }
    }

    public void close() {
        // Input is turned off at once, so the popup stops taking clicks while it animates out.
        popupView.setClickable(false);
        popupView.setFocusable(false);
        backgroundAnimation = ValueAnimator.ofArgb(backgroundColorEnd, backgroundColorStart);
        backgroundAnimation.addUpdateListener(animation -> backgroundView.setBackgroundColor((Integer) animation.getAnimatedValue()));
        backgroundAnimation.setDuration(200);
        backgroundAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Hiding waits for the 200 ms fade to end; the 370 ms slide is still running then,
                // but its view is already gone.
                popupView.setVisibility(View.GONE);
                super.onAnimationEnd(animation);
            }
        });
        menuBlock.animate().setDuration(370);
        backgroundAnimation.start();
        // Slides the block down by offset, the stacked row height plus margin, which moves it out
        // of view.
        menuBlock.animate().translationY(offset);
        if (events != null)
            events.onWindowClose();
    }

    public void show() {

        popupView.setClickable(true);
        popupView.setFocusable(true);
        popupView.requestLayout();
        popupView.invalidate();
        backgroundAnimation = ValueAnimator.ofArgb(backgroundColorStart, backgroundColorEnd);
        backgroundAnimation.addUpdateListener(animation -> backgroundView.setBackgroundColor((Integer) animation.getAnimatedValue()));
        backgroundAnimation.setDuration(200);
        // Starting from the same offset that close uses places the block out of view before it
        // slides up to 0.
        menuBlock.setTranslationY(offset);
        popupView.setVisibility(View.VISIBLE);
        menuBlock.animate().setDuration(370);
        // The ease-out curve makes the block cover most of its distance early and then settle.
        menuBlock.animate().setInterpolator(menuAnimationInterpolator);
        menuBlock.animate().translationY(0);
        backgroundAnimation.start();
    }
    private static class AnimInterpolator implements Interpolator {
        @Override
        public float getInterpolation(float v) {
            // Exponential ease-out: 0 at v=0, 1 - 2^-5 = 0.96875 at v=0.5, and 1 - 2^-10 ≈ 0.999
            // at v=1.
            return (float) (-1 * Math.pow(2, -10 * v) + 1);
        }
    }
    final private AnimInterpolator menuAnimationInterpolator = new AnimInterpolator();
    int offset = 0;

    private int dpToPixel(float dp) {
        // Truncates toward zero: 52 dp at 480 dpi gives 52 * 3 = 156 px, and at 200 dpi gives 52 *
        // 1.25 = 65 px.
        return (int) ((dp) * (densityDpi / 160f));
    }

    /**
     * Receives the tapped row's position in the list passed to setupItems, and a notice on every
     * close.
     */
    public interface IOptionWindowClick {
        void onItemSelect(int index);

        void onWindowClose();
    }
}
