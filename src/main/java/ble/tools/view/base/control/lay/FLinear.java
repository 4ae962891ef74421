/*
 * Keeps gravity flags and an orientation for a ViewGroup. During layout it walks the children,
 * totalling the weights of those that match the parent and the current sizes of those that don't.
 * setGravity stores a value and asks for a new layout pass.
 */
package ble.tools.view.base.control.lay;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class FLinear extends ViewGroup implements IFView{
    String namespace = "http://schemas.android.com/apk/ble.tools";
    
    
    /**
     * Each gravity value is a distinct power of two, so values can be combined with bitwise OR and
     * tested with AND; START and END share the bits of LEFT and RIGHT.
     */
    public class FGravity{
        public static final int NO_GRAVITY = 0;
        public static final int LEFT = 2;
        public static final int START = LEFT;
        public static final int RIGHT = 4;
        public static final int END = RIGHT;        
        public static final int TOP = 8;
        public static final int BOTTOM = 16;
        public static final int CENTER_VERTICAL = 128;
        public static final int CENTER_HORIZONTAL = 64;
        public static final int CENTER = 32;
   }
   public class FOrientation{
       public static final int VERTICAL = 0;
       public static final int HORISONTAL = 1;
        
   }
   private int mGravity = FGravity.NO_GRAVITY;
   private int mOrientation = FOrientation.VERTICAL;
   
   

    public FLinear(Context context) {
        super(context);
    }
    
    public FLinear(Context context, AttributeSet attrs) {
        super(context, attrs);

        attrs.getAttributeValue(namespace, "weight");
        
    }

    public FLinear(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int paddingTop = getPaddingTop();
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();
        float weight = 0;
        int fillH = 0;
        int fillW = 0;
        // sum the weights of match_parent children and the sizes of the others
        for (int i = 0; i < getChildCount(); i++) {
            // Every child must be a ViewGroup, and any child matching the parent in either
            // dimension must also implement IFView, or the casts throw ClassCastException.
            ViewGroup child = (ViewGroup) getChildAt(i);
            if (child.getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT)
                weight += ( (IFView) child ).getWeight();
            else
                fillH += child.getHeight();
                
            
            
            // Width is tallied apart from height, so a child of weight 1 that matches the parent
            // in both dimensions adds 2 to weight.
            if (child.getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT)
                weight += ( (IFView) child ).getWeight();
            else
                fillW += child.getWidth();                
        }
        
    }

    @Override
    public int getGravity() {
        return mGravity;
    }

    @Override
    public void setGravity(int gravity) {
        mGravity = gravity ;
        requestLayout();
    }

    @Override
    public float getWeight() {
        // An FLinear always reports weight 0, so one nested in another adds nothing to that
        // parent's weight sum.
        return 0;
    }

    

}
