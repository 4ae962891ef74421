/*
 * Custom view that draws two rows of numbered cells, filling each cell according to one bit of an
 * integer mask. updateGroup stores the mask and redraws. onSizeChanged derives the font size, and
 * onDraw recomputes the column width from the current size, so the layout only makes sense after
 * the view has been measured. init runs from every constructor and sets colours from styled
 * attributes, falling back to black lines and blue blocks.
 */
package ble.tools.view.base.control;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import ble.tools.R;

public class GroupPreview extends View {

    Paint paintLine = new Paint();
    Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint paintBlock = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Holds densityDpi after init; dp2Pix divides it by 160, so 320 dpi gives a factor of 2 and 3
     * becomes 6.
     */
    int dpi = 1;

    int mWidth = 0;
    int mHeight = 0;

    float strokeWidth = 1f;
    int group = 0;

    float blockSize = 0f;
    float fontSize = 0f;

    public void updateGroup(int group)
    {
        // Redraws only when the mask changes, so repeated calls with the same value cost nothing.
        if (group != this.group) {
            this.group = group;
            invalidate();
        }
    }


    public float dp2Pix(float param) {
        return ((float) dpi / DisplayMetrics.DENSITY_DEFAULT) * param;
    }

    public void init(Context ctx, AttributeSet attrs) {
        if (attrs != null) {
            // Colours are read as text and parsed with Color.parseColor, which throws
            // IllegalArgumentException for an unrecognised string; an absent attribute falls back
            // to the default.
            TypedArray a = ctx.obtainStyledAttributes(
                    attrs, R.styleable.GroupPreview);

            CharSequence lineColor = a.getText(R.styleable.GroupPreview_gp2_lineColor);
            CharSequence blockColor = a.getText(R.styleable.GroupPreview_gp1_blockColor);

            if (lineColor != null) {
                paintLine.setColor(Color.parseColor(lineColor.toString()));
            } else paintLine.setColor(Color.BLACK);

            if (blockColor != null) {
                paintBlock.setColor(Color.parseColor(blockColor.toString()));
            } else paintBlock.setColor(Color.BLUE);

            // Returns the TypedArray to the system; it must not be read after this point.
            a.recycle();

        } else {
            paintLine.setColor(Color.BLACK);
            paintBlock.setColor(Color.BLUE);
        }

        paintText.setColor(Color.BLACK);
        paintText.setTypeface(Typeface.MONOSPACE);
        dpi = getResources().getDisplayMetrics().densityDpi;

        // The stroke width is 2 raw pixels, not converted through dp2Pix.
        strokeWidth = 2;
        paintLine.setStrokeWidth(strokeWidth);
        paintLine.setStyle(Paint.Style.STROKE);
        paintLine.setStrokeCap(Paint.Cap.ROUND);
    }

    public GroupPreview(Context context) {
        super(context);
        init(context, null);
    }

    public GroupPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public GroupPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public GroupPreview(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        mWidth = w;
        mHeight = h;

        // Example: a 400x80 view gives blockSize 50 and fontSize min(40, 50) * 0.6 = 24, so a
        // label fits both the column width and half the height.
        blockSize = (float) mWidth / 8;
        fontSize = Math.min(mHeight / 2f, blockSize) * 0.6f;

        paintText.setTextSize(fontSize);

        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Eight columns share the width; steep equals blockSize.
        float steep = mWidth / 8f;

        // Half the stroke width, used to pull lines and rectangles inward so strokes on the edges
        // stay fully visible.
        float off = strokeWidth / 2;

        float offset = 0f;

        float centerY = mHeight / 2f;

        float textWidth = paintText.measureText("0");

        // Baselines sit at the middle of each half (h/4 and 3h/4), pushed down by a fraction of
        // the font size so the digits look vertically centred. With h 80 and font 24, the upper
        // baseline is 20 + 8.9, about 28.9.
        float centerBY = mHeight / 4f + (fontSize / 2.7f);
        float centerBYY =  (mHeight - mHeight / 4f) + (fontSize / 2.7f);

        int fillUpBlocks = 0;
        int fillDownBlocks = 0;

        // Upper row shows bits 0..8 (labels 1..9), lower row bits 8..16 (labels 9..17)
        for ( int i = 0; i < 9; i++ )
        {
            fillUpBlocks = 0;
            fillDownBlocks = 0;

            // A set bit fills the cell. The right edge stops short by off so the separator line
            // stays visible.
            if ((group & (1 << i)) != 0)
            {
                fillUpBlocks = 1;
                canvas.drawRect(offset, 0, offset + steep - off, centerY, paintBlock);
            }

            if ((group & (1 << (8 + i))) != 0)
            {
                fillDownBlocks = 1;
                canvas.drawRect(offset, centerY, offset + steep - off, mHeight, paintBlock);
            }

            String text = String.valueOf(i + 1);
            float centerX = paintText.measureText(text) / 2;

            // paintText is shared by both rows, so its colour is set again before every label:
            // white on a filled block, black otherwise.
            if ( fillUpBlocks == 1 )
            {
                paintText.setColor(Color.WHITE);
            }
            else
            {
                paintText.setColor(Color.BLACK);
            }

            canvas.drawText(text, offset + steep / 2 - centerX, centerBY, paintText);

            String text2 = String.valueOf(i + 1 + 8);
            float centerX2 = paintText.measureText(text2) / 2;

            if ( fillDownBlocks == 1)
            {
                paintText.setColor(Color.WHITE);
            }
            else
            {
                paintText.setColor(Color.BLACK);
            }

            canvas.drawText(text2, offset + steep / 2 - centerX2, centerBYY, paintText);

            // Column 0 gets no separator because the outer border already draws the left edge.
            if ( i != 0 && i != 8 )
            {
                canvas.drawLine(offset - off, 0, offset - off, mHeight, paintLine);
            }

            offset += steep;
        }

        canvas.drawLine(0, centerY, (float) mWidth, centerY, paintLine);

        // The border is inset by half the stroke so its full width lies inside the view.
        canvas.drawRect(off, off, (float) mWidth - off, (float) mHeight - off , paintLine);
    }
}
