/*
 * Holds a damped spring's parameters and derives damping, beta and the damped natural frequency
 * from them. initNew computes damping before beta because beta reads it; until initNew runs, beta
 * and damping stay 0.
 */
package sylario.widget.scroll.UIScroll;

public class Spring {
	
	public float mass = 1;
	public float stiffness = 100;
	public float dampingRatio = 1;
	public float dampedNaturalFrequency = 0;
	public float beta = 0; //delta / 2m
	public float damping = 0;
	
	private void clDampedNaturalFrequency(){
		// The frequency is 0 when dampingRatio is exactly 1 and NaN when it exceeds 1.
		dampedNaturalFrequency = (float) (Math.sqrt(stiffness / mass) * Math.sqrt(1 - dampingRatio*dampingRatio));
	}
	
	private void clBeta(){
		beta = damping / (2 * mass);
	}
	
	private void clDamping(){
		damping = (float) (2 * dampingRatio * Math.sqrt(mass * stiffness));
	}
	
	
	public void initNew(float mass, float stiff, float dampingRatio){
		this.mass = mass;
		this.stiffness = stiff;
		this.dampingRatio = dampingRatio;
		clDamping();
		clBeta();
		clDampedNaturalFrequency();
	}
}
