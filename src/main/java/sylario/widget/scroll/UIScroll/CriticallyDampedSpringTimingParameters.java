/*
 * Models a critically damped spring's motion as e^(-beta*t)*(c1 + c2*t), starting from the given
 * displacement and velocity. The constructor and initNew both store the inputs and then compute
 * the coefficients and the settling duration, so value gives meaningful results only after one of
 * them has run with a spring whose beta is already set.
 */
package sylario.widget.scroll.UIScroll;

public class CriticallyDampedSpringTimingParameters extends TimingParameters {
	
	public CriticallyDampedSpringTimingParameters(Spring spring, int displacement,
			int initialVelocity, float threshold) {
		this.initNew(spring, displacement, initialVelocity, threshold);
	}
	
	public void initNew(Spring spring,int displacement,
			int initialVelocity, float threshold){
		this.spring = spring;
		this.displacement = displacement;
		this.initialVelocity = initialVelocity;
		this.threshold = threshold;
		clDuration();
	}
	
	Spring spring;
	int displacement;
	int initialVelocity;
	float threshold;
	
	private void clDuration(){
		
		// With no offset and no velocity the spring is already at rest, so the duration is zero
		// and the logarithms below, which would see a zero argument, are skipped.
		if (displacement == 0 && initialVelocity == 0){
			duration = 0;
			return; //no need to animate
		}
		c1 = displacement;
		// c2 is truncated to int; for example, displacement 100, velocity 0 and beta 10 give c2 =
		// 1000.
		c2 = (int) (initialVelocity + spring.beta * displacement);
		float b = spring.beta;
		double e = Math.E;
		// t1 and t2 bound the time for each term of the solution to fall under threshold, and the
		// larger one is used so that both bounds hold.
		double t1 = (1 / b) * Math.log( 
				(2 * Math.abs(c1)) / threshold);
		double t2 = (2 / b) * Math.log(
				 (4 * Math.abs(c2)) / (b * e * threshold));
		duration = (float) Math.max(t1, t2);
	}
	
	private int c1 = 0;
	private int c2 = 0;
	
	@Override
	public float value(float time){
		double e = Math.E;
		return (float) (Math.pow(e, -spring.beta * time) *
					(c1 + c2 * time));
	}
}
