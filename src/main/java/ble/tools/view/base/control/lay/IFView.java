/*
 * Gravity and weight accessors; FLinear casts its children to this to read weight.
 */
package ble.tools.view.base.control.lay;

public interface IFView {
   public int getGravity();
   public void setGravity(int gravity);
   public float getWeight();
    
}
