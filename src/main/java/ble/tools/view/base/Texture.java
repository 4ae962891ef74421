/*
 * Draws a bitmap into the drawable's bounds, either stretched whole or cut into a 3x3 grid so the
 * border cells keep a fixed size while the middle stretches. The constructor splits the source
 * bitmap once, using the margins as bitmap pixels. Each onBoundsChange insets the new bounds by
 * the padding, scales the margins by display density times scale, and splits the target the same
 * way. draw then copies each source cell into the target cell of the same index, so nothing
 * appears until bounds have been set.
 */
package ble.tools.view.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class Texture extends Drawable {
    /**
     * Replaced by the display density in the constructor; together with scale it converts margin
     * values to target pixels.
     */
    public float fDensity = 2f;
    private Bitmap bitmap;
    private Rect bounds, fMargins, imgRect;
    private Paint basePaint;
    /**
     * draw pairs source and target cells by index, and draws nothing if either array is null or
     * their lengths differ.
     */
    private Rect[] fSourceRectParts, fTargetRectParts;
    private int fWidth, fHeight;            // текстуры
    private float scale;                   // Масштабирование
    private int padding_x, padding_y;
    private Bitmap out;
    private Canvas can;

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public Texture(Context ctx, Bitmap btm, Rect margins)
    {
        this(ctx, btm, margins, 1f, 0, 0);
    }

    public Texture(Context ctx, Bitmap btm, Rect margins, float scale)
    {
        this(ctx, btm, margins, scale, 0, 0);
    }
    public Texture(Context ctx, Bitmap btm, Rect margins, float scale, int padding_x, int padding_y)
    {
        fDensity = ctx.getResources().getDisplayMetrics().density;
        bitmap = btm;
        this.scale = scale;

        this.padding_x = padding_x;
        this.padding_y = padding_y;

        fMargins = margins;
        imgRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        fWidth = dpToPixels(imgRect.width(), scale);
        fHeight = dpToPixels(imgRect.height(), scale);
        // Source cells use the margins unscaled, as bitmap pixels; only the target side is scaled.
        fSourceRectParts = CalculateParts(imgRect);
        basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    public void draw(Canvas canvas)
    {
        if (fSourceRectParts != null && fTargetRectParts != null && fSourceRectParts.length == fTargetRectParts.length)
        {
            int length = fSourceRectParts.length;
            for (int i = 0; i < length; i++)
            {
                canvas.drawBitmap(bitmap , fSourceRectParts[i],  fTargetRectParts[i], basePaint);
            }

        }
    }

    @Override
    public void onBoundsChange(Rect rect)
    {
        // Working on a copy keeps the padding off the rect passed in, which super.onBoundsChange
        // still receives unpadded.
        Rect edit_r = new Rect(rect);

        // Padding is taken from both sides, so bounds 0..100 with padding_x 5 give 5..95. Zero or
        // negative padding leaves that axis unchanged.
        if (padding_x > 0)
        {
            edit_r.left += padding_x;
            edit_r.right -= padding_x;
        }

        if (padding_y > 0)
        {
            edit_r.top += padding_y;
            edit_r.bottom -= padding_y;
        }


        super.onBoundsChange(rect);
        if (hasMargins())
        {
            // A fresh Rect keeps the scaling off fMargins, which hasMargins and the source split
            // still read in bitmap pixels. For example, a margin of 10 with density 2 and scale 1
            // becomes 20 px.
            Rect scaledMargins = new Rect();
            scaledMargins.set(fMargins.left, fMargins.top, fMargins.right, fMargins.bottom);
            dpToPixels(scaledMargins, scale);
            fTargetRectParts = CalculateParts3x3(edit_r, scaledMargins);
            return;
        }
        // Without margins the whole bitmap is stretched into the one padded rect.
        fTargetRectParts = CalculateParts(edit_r);
    }

    private Rect[] CalculateParts(Rect rect) {
        if (hasMargins()) {
            return CalculateParts3x3(rect, fMargins);
        }
        return new Rect[] { rect };
    }

    // Splits the rect into a 3x3 grid (row by row) using the margins as the border sizes
    private Rect[] CalculateParts3x3(Rect rect, Rect margins)
    {
        // Index i maps to column i % 3 (the first switch) and row i / 3 (the second switch). With
        // rect 0,0,100,60 and all margins 10, cell 4 is 10,10,90,50 and cell 8 is 90,50,100,60.
        // Margins wider than the rect give cells whose right is below their left.
        Rect[] parts = new Rect[9];
        for (int i = 0; i < 9 ; i++)
        {
            parts[i] = new Rect();
            switch (i)
            {
                case 0:
                case 3:
                case 6:
                    parts[i].left = rect.left;
                    parts[i].right = (rect.left + margins.left);
                    break;
                case 1:
                case 4:
                case 7:
                    parts[i].left = (rect.left + margins.left);
                    parts[i].right = (rect.right - margins.right);
                    break;
                case 2:
                case 5:
                case 8:
                    parts[i].left = (rect.right - margins.right);
                    parts[i].right = rect.right;
                    break;
            }

            switch (i)
            {
                case 0:
                case 1:
                case 2:
                    parts[i].top = rect.top;
                    parts[i].bottom = (rect.top + margins.top);
                    break;
                case 3:
                case 4:
                case 5:
                    parts[i].top = (rect.top + margins.top);
                    parts[i].bottom = (rect.bottom - margins.bottom);
                    break;
                case 6:
                case 7:
                case 8:
                    parts[i].top = (rect.bottom - margins.bottom);
                    parts[i].bottom = rect.bottom;
                    break;
            }
        }
        return parts;
    }

    private boolean hasMargins() {
        // All-zero margins mean a single-part split; any nonzero side turns on the 3x3 grid.
        return (fMargins.left != 0) || (fMargins.top != 0) || (fMargins.right != 0) || (fMargins.bottom != 0);
    }

    /**
     * Converts the given rect in place, mutating it.
     */
    public void dpToPixels(Rect r, float scale)
    {
        r.left = dpToPixels(r.left, scale);
        r.top = dpToPixels(r.top, scale);
        r.right = dpToPixels(r.right, scale);
        r.bottom = dpToPixels(r.bottom, scale);
    }

    public int dpToPixels(float dp, float scale)
    {
        // The result is truncated toward zero, not rounded: density 1.5, scale 1 and dp 3 give
        // 4.5, which becomes 4.
        return (int) ((double) (fDensity * scale) * dp);
    }
}
