/*
 * A FrameLayout that draws up to four edge lines over its children, each with an optional second
 * line further inward, and can cut its whole content to a rounded rectangle. Borders come either
 * from XML strings decoded by parseBorder or from the setBorder calls; both fill the paint fields
 * that dispatchDraw reads, and a null paint means no line. onSizeChanged records the size and
 * rebuilds the alpha mask, which dispatchDraw then composites in DST_IN mode after children and
 * borders.
 */
package sylario.widget.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import sylario.widget.R;

public class SControl extends FrameLayout {
    private Bitmap maskBitmap;
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint blackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Outer edge paints; the stroke width is both the line thickness in pixels and its inward
     * offset.
     */
    private Paint pBorderL = null;
    private Paint pBorderT = null;
    private Paint pBorderR = null;
    private Paint pBorderB = null;

    /**
     * Inner edge paints, drawn one outer stroke width further inward and only while the matching
     * outer paint is set.
     */
    private Paint pBorderWL = null;
    private Paint pBorderWT = null;
    private Paint pBorderWR = null;
    private Paint pBorderWB = null;

    private Boolean cacheMask = false;

    /**
     * Replaced in init by the screen density; dpToPixel scales by it.
     */
    private int densityDpi = 1;
    /**
     * Corner radius in pixels; 0 turns off both the hardware layer and the mask.
     */
    private float radiusSize = 0f;
    private Context ctx;

    public SControl(Context context) {
        super(context);
        init(context, null);
    }

    public SControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Read before the attribute check so dpToPixel also works for views built in code.
        densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        imagePaint.setAntiAlias(true);
        imagePaint.setFilterBitmap(true);
        imagePaint.setDither(true);
        ctx = context;
        // Without attributes the view keeps radius 0 and no borders.
        if (attrs == null || context == null)
            return;


        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SControl, 0, 0);
        // Read as a plain float, so the XML value is used as pixels without density scaling.
        radiusSize = a.getFloat(R.styleable.SControl_radius, 0f);
        cacheMask = a.getBoolean(R.styleable.SControl_cache_mask, false);

        String bl = a.getString(R.styleable.SControl_border_left);
        String bt = a.getString(R.styleable.SControl_border_top);
        String br = a.getString(R.styleable.SControl_border_right);
        String bb = a.getString(R.styleable.SControl_border_bottom);

        if (bl != null) {
            int[] border = parseBorder(bl);
            // parseBorder returns {size, color, innerSize, innerColor} while the setters take
            // (color, size, innerColor, innerSize), hence indexes 1, 0, 3, 2.
            setBorderLeft(border[1], border[0], border[3], border[2]);
        }

        if (bt != null) {
            int[] border = parseBorder(bt);
            setBorderTop(border[1], border[0], border[3], border[2]);
        }

        if (br != null) {
            int[] border = parseBorder(br);
            setBorderRight(border[1], border[0], border[3], border[2]);
        }

        if (bb != null) {
            int[] border = parseBorder(bb);
            setBorderBottom(border[1], border[0], border[3], border[2]);
        }
        a.recycle();

    }

    /**
     * Last size from onSizeChanged; zero until the first one, and used for line lengths, positions
     * and the mask rectangle.
     */
    int mWidth = 0;
    int mHeight = 0;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mWidth = w;
        mHeight = h;
        super.onSizeChanged(w, h, oldw, oldh);
        // The mask must match the view's size, so it is rebuilt on every size change.
        makeStates(w, h, false);
    }

    private void makeStates(int w, int h, boolean restyle) {
        // DST_IN keeps existing pixels only where the mask has alpha, erasing content outside the
        // rounded rectangle.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        if (radiusSize != 0) {
            // Draws the view into its own layer so DST_IN composites against this view's pixels
            // only.
            setLayerType(LAYER_TYPE_HARDWARE, null);
            blackPaint.setColor(0xff000000);
            blackPaint.setStyle(Paint.Style.FILL);
            // In edit mode the mask is instead rebuilt on each draw.
            if (!isInEditMode()) {
                // The old mask is released before being replaced to free its pixel memory.
                if (maskBitmap != null && !maskBitmap.isRecycled())
                    maskBitmap.recycle();
                // No mask while a side is zero; dispatchDraw then clips nothing.
                Bitmap mask = makeBitmapMask();
                maskBitmap = mask == null ? null : mask.extractAlpha();
            }
        }
    }


    // Parses "<size>px|dp #color;<size>px|dp #color" into {size, color, innerSize, innerColor}
    private int[] parseBorder(String frm) {
        int[] response = {0, 0, 0, 0};
        // Trace for "2dp #FF0000;1dp #FFFFFF" at 320 dpi: sizes 2 and 1 become 4 and 2 px, giving
        // {4, red, 2, white}.
        try {
            boolean color_hex = true;
            boolean w_dp = true;
            String[] frms = frm.split(";");
            int _pos = 0;
            for (int x = 0; x < frms.length; x++) {
                // A segment with only a color sets size 5 as raw pixels and returns at once, so
                // "#000000" yields {5, black, 0, 0}.
                if (frms[x].startsWith("#")) {
                    response[_pos] = 5;
                    response[_pos + 1] = Color.parseColor(frms[x]);
                    return response;
                }

                // Once a segment contains '@', no color is parsed for it or any later segment, and
                // those colors stay 0.
                if (frms[x].contains("@"))
                    color_hex = false;
                // With neither unit present, the number ends at the first space.
                int ps = frms[x].indexOf(" ");

                if (frms[x].contains("px")) {
                    ps = frms[x].indexOf("px");
                    // Once a px segment is seen, later segments are also taken as pixels.
                    w_dp = false;
                } else if (frms[x].contains("dp")) {
                    ps = frms[x].indexOf("dp");
                }

                response[_pos] = Integer.valueOf(frms[x].substring(0, ps));
                if (w_dp)
                    response[_pos] = dpToPixel(response[_pos]);

                if (color_hex)
                    response[_pos + 1] = Color.parseColor(frms[x].substring(frms[x].indexOf("#")));
                _pos += 2;
            }
        } catch (Exception w) {
        }
        // Any parse error, including a third segment overrunning the array, returns the entries
        // filled so far with zeros after them; a zero size then makes the setter remove that edge.
        return response;
    }

    /**
     * Size 0 removes only the outer paint, which also hides any inner paint left set. An inner
     * size of 0 keeps an inner paint from an earlier call. The other three setters follow the same
     * rules.
     */
    public void setBorderTop(int color, int dp, int wColor, int wDp) {
        if (dp == 0) {
            pBorderT = null;
            return;
        }
        if (pBorderT == null) pBorderT = new Paint();
        if (pBorderWT == null && wDp != 0) pBorderWT = new Paint();
        if (wDp != 0) {
            pBorderWT.setStrokeWidth(wDp);
            pBorderWT.setColor(wColor);
        }
        pBorderT.setStrokeWidth(dp);
        pBorderT.setColor(color);
    }

    public void setBorderLeft(int color, int dp, int wColor, int wDp) {
        if (dp == 0) {
            pBorderL = null;
            return;
        }
        if (pBorderL == null) pBorderL = new Paint();
        if (pBorderWL == null && wDp != 0) pBorderWL = new Paint();
        if (wDp != 0) {
            pBorderWL.setStrokeWidth(wDp);
            pBorderWL.setColor(wColor);
        }
        pBorderL.setStrokeWidth(dp);
        pBorderL.setColor(color);
    }

    public void setBorderRight(int color, int dp, int wColor, int wDp) {
        if (dp == 0) {
            pBorderR = null;
            return;
        }
        if (pBorderR == null) pBorderR = new Paint();
        if (pBorderWR == null && wDp != 0) pBorderWR = new Paint();
        if (wDp != 0) {
            pBorderWR.setStrokeWidth(wDp);
            pBorderWR.setColor(wColor);
        }
        pBorderR.setStrokeWidth(dp);
        pBorderR.setColor(color);
    }

    public void setBorderBottom(int color, int dp, int wColor, int wDp) {
        if (dp == 0) {
            pBorderB = null;
            return;
        }
        if (pBorderB == null) pBorderB = new Paint();
        if (pBorderWB == null && wDp != 0) pBorderWB = new Paint();
        if (wDp != 0) {
            pBorderWB.setStrokeWidth(wDp);
            pBorderWB.setColor(wColor);
        }
        pBorderB.setStrokeWidth(dp);
        pBorderB.setColor(color);
    }


    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, then borders over them, then the mask last so it clips both.
        super.dispatchDraw(canvas);

        if (pBorderL != null) {
            // A line is centered on its coordinate, so a half-stroke offset keeps it inside the
            // view: stroke 4 puts the line at x=2, covering 0 to 4, and the inner line at x=6.
            int b = (int) (pBorderL.getStrokeWidth()) >> 1;
            canvas.drawLine(b, 0, b, mHeight, pBorderL);
            if (pBorderWL != null) {
                b = b + ((int) (pBorderL.getStrokeWidth()));
                canvas.drawLine(b, 0, b, mHeight, pBorderWL);
            }
        }

        if (pBorderT != null) {
            int b = (int) (pBorderT.getStrokeWidth()) >> 1;
            canvas.drawLine(0, b, mWidth, b, pBorderT);
            if (pBorderWT != null) {
                b = b + ((int) (pBorderT.getStrokeWidth()));
                canvas.drawLine(0, b, mWidth, b, pBorderWT);
            }
        }

        if (pBorderR != null) {
            // Mirrors the left edge from the right side: with width 100 and stroke 4, lines sit at
            // x=98 and x=94.
            int b = mWidth - ((int) (pBorderR.getStrokeWidth()) >> 1);
            canvas.drawLine(b, 0, b, mHeight, pBorderR);
            if (pBorderWR != null) {
                b = b - ((int) (pBorderR.getStrokeWidth()));
                canvas.drawLine(b, 0, b, mHeight, pBorderWR);
            }
        }

        if (pBorderB != null) {
            // Like the other edges, the bottom line sits half a stroke inside the edge, and the
            // inner paint one more stroke inward: with height 100 and stroke 4, the lines are at
            // y=98 and y=94.
            int b = mHeight - ((int) (pBorderB.getStrokeWidth()) >> 1);
            canvas.drawLine(0, b, mWidth, b, pBorderB);
            if (pBorderWB != null) {
                b = b - ((int) (pBorderB.getStrokeWidth()));
                canvas.drawLine(0, b, mWidth, b, pBorderWB);
            }
        }


        // Edit mode has no cached mask, so one is built for each frame.
        if (radiusSize != 0) {
            if (isInEditMode())
                canvas.drawBitmap(makeBitmapMask().extractAlpha(), 0, 0, maskPaint);
            else if (maskBitmap != null)
                canvas.drawBitmap(maskBitmap, 0, 0, maskPaint);

        }
    }

    /**
     * Returns null until the view has been measured. Opaque black fills the rounded rectangle, so
     * the alpha is 255 inside it and 0 in the cut corners.
     */
    private Bitmap makeBitmapMask() {
        if (getMeasuredWidth() > 0 && getMeasuredHeight() > 0) {
            Bitmap b = Bitmap.createBitmap(getMeasuredWidth(), getMeasuredHeight(), Bitmap.Config.ALPHA_8);
            Canvas c = new Canvas(b);
            RectF ms = new RectF(0, 0, mWidth, mHeight);
            c.drawRoundRect(ms, radiusSize, radiusSize, blackPaint);
            return b;
        }
        return null;
    }

    /**
     * The factor is densityDpi/160, truncated: at 240 dpi, 2dp gives 3 px and 1dp gives 1 px.
     */
    private int dpToPixel(float dp) {
        return (int) (this.densityDpi / 160f * dp);
    }

}
