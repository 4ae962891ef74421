/*
 * A FrameLayout that rounds the top corners of its children's drawing by masking them after
 * dispatch. Unlike PopupWindowRootView, clipping is on from construction: isEnabledRadius starts
 * true and init sets a hardware layer at once. onSizeChanged and changeRadius rebuild the alpha
 * mask through resetPath, and dispatchDraw applies it with a DST_IN paint. The mask exists only
 * once the view has a measured size.
 */
package sylario.widget.window;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class PopupWindowView extends FrameLayout {
    private Path path = new Path();
    /**
     * Pixel radius of the top corners. A value of 0 disables both mask building and masking.
     */
    private float cornerRadius = 25;

    private int densityDpi = 1;
    private final Paint blackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Last size seen by onSizeChanged. Both mask creation and the stretched draw depend on these
     * values, which are 0 until layout.
     */
    int mWidth = 0, mHeight = 0;
    boolean isEnabledRadius = true;
    private Bitmap maskBitmap;

    public PopupWindowView(Context context) {
        super(context);
        init(context, null);
    }


    public PopupWindowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PopupWindowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        // With DST_IN, the mask's alpha multiplies the children's pixels, so the corners outside
        // the round rect are cleared.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // The layer is set here because clipping starts enabled. DST_IN needs the view's own
        // buffer.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    private RectF rectF;
    private RectF src;
    private RectF dst;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mWidth = w;
        mHeight = h;
        super.onSizeChanged(w, h, oldw, oldh);
        rectF = new RectF(0, 0, w, h);
        src = new RectF(0, 0, w, cornerRadius);
        dst = new RectF(0, 0, w, h);

        resetPath();
    }

    public void enableRadius() {
        if (this.isEnabledRadius == false) {
            this.isEnabledRadius = true;
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
    }

    /**
     * Removing the layer together with the flag turns the view back into plain drawing, and
     * dispatchDraw skips the mask.
     */
    public void disableRadius() {
        if (this.isEnabledRadius == true) {
            this.isEnabledRadius = false;
            setLayerType(View.LAYER_TYPE_NONE, null);
        }
    }

    /**
     * An unchanged radius does nothing. A new radius rebuilds the mask, then invalidates so that
     * the next dispatchDraw applies it.
     */
    public void changeRadius(float radius) {
        if (radius != cornerRadius) {
            cornerRadius = radius;
            resetPath();
            invalidate();
        }
    }

    public float getRadius() {
        return this.cornerRadius;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        System.out.println("PopupWindowRootView:dispatchDraw");
        super.dispatchDraw(canvas);
        // A zero radius has no corners to clip, and no mask exists until the view has a size.
        if (this.isEnabledRadius == true && cornerRadius != 0 && maskBitmap != null) {
            // top rounded corners from the mask, then its first straight row stretched down the sides
            canvas.drawBitmap(maskBitmap, new Rect(0, 0, mWidth, (int) cornerRadius), new RectF(0, 0, mWidth, cornerRadius), maskPaint);
            // For height 400 and radius 20, the single full-width row at y 20 fills rows 20 to
            // 380. The bottom 20 rows get no mask, so DST_IN keeps them as drawn.
            canvas.drawBitmap(maskBitmap, new Rect(0, (int) cornerRadius, mWidth, (int) this.cornerRadius + 1), new RectF(0, cornerRadius, mWidth, mHeight - cornerRadius), maskPaint);
        }

    }

    private void resetPath() {
        // A zero radius keeps the previous mask, which dispatchDraw then leaves unused.
        if (cornerRadius != 0) {
            blackPaint.setColor(0xff000000);
            blackPaint.setStyle(Paint.Style.FILL);

            if (!isInEditMode()) {
                if(maskBitmap!=null && !maskBitmap.isRecycled()){
                    maskBitmap.recycle();
                }
                // makeBitmapMask returns null until the view has a positive measured size; the mask
                // is then made by onSizeChanged.
                Bitmap mask = makeBitmapMask();
                maskBitmap = mask == null ? null : mask.extractAlpha();
            }
        }
    }

    private int dpToPixel(float dp) {
        // The scaled value is cast down: at 320 dpi, 12.5 dp becomes (320 / 160) * 12.5 = 25
        // pixels.
        return (int) ((densityDpi / 160.0f) * dp);
    }

    private Bitmap makeBitmapMask() {
        if (getMeasuredWidth() > 0 && getMeasuredHeight() > 0) {
            // The bitmap is 2 * radius rows high, for example 40 for radius 20, and keeps only
            // alpha coverage.
            Bitmap bm = Bitmap.createBitmap(getMeasuredWidth(), (int) (cornerRadius * 2), Bitmap.Config.ALPHA_8);
            Canvas newCanvas = new Canvas(bm);
            newCanvas.drawRoundRect(new RectF(0, 0, mWidth, (int) (cornerRadius * 2)), cornerRadius, cornerRadius, blackPaint);
            return bm;
        } else {
            return null;
        }
    }

}
