/*
 * Models a scroll that slows exponentially, with velocity multiplied by decelerationRate every
 * millisecond, and derives from it the resting point and a stopping time. The constructor and
 * newInit store the inputs and precompute mDestination and mDuration; value, velocity and
 * duration(value) recompute from the stored fields on each call. Time is in seconds, hence the
 * factor 1000 in the exponent.
 */
package sylario.widget.scroll.UIScroll;

public class DecelerationTimingParameters {
	public int initialValue;
	public int initialVelocity;
	public float decelerationRate;
	public float threshold;
	
	float mDestination = 0;
	float mDuration = 0;
	
	public DecelerationTimingParameters(int initialValue,
			int initialVelocity, float decelerationRate,
			float threshold){
		this.initialValue = initialValue;
		this.initialVelocity = initialVelocity;
		this.decelerationRate = decelerationRate;
		this.threshold = threshold;
		mDestination = getMDestination();
		mDuration = getMDuration();
	}
	
	public void newInit(int initialValue,
			int initialVelocity, float decelerationRate,
			float threshold){
		this.initialValue = initialValue;
		this.initialVelocity = initialVelocity;
		this.decelerationRate = decelerationRate;
		this.threshold = threshold;
		mDestination = getMDestination();
		mDuration = getMDuration();
	}
	
	private float getMDestination() {
		// dCoeff is negative for a rate below 1, so subtracting velocity/dCoeff moves the
		// destination in the direction of the velocity. For example, rate 0.998 gives about -2.0,
		// and value 0 with velocity 1000 gives a destination of about 500.
		float dCoeff = (float) (1000.0 * Math.log(decelerationRate));
		return initialValue - ( (initialVelocity / dCoeff));
	}
	
	private float getMDuration() {
		float dCoeff = (float) (1000.0 * Math.log(decelerationRate));
		// Time at which the distance still to travel, |velocity| / -dCoeff, shrinks to threshold.
		return (float) (Math.log((-dCoeff * threshold) / Math.abs(initialVelocity)) / dCoeff);
	}
	
	public int value(float time){
		float dCoeff = (float) (1000.0 * Math.log(decelerationRate));
		return (int) (initialValue + (( Math.pow(decelerationRate, 1000 * time) -1 ) / dCoeff) * initialVelocity);
	}
	
	/**
	 * Inverts value(): the time needed to cover the distance from initialValue to value at this
	 * rate.
	 */
	public float duration(float value){
		double dCoeff = 1000.0 * Math.log(decelerationRate);
		return (float) (Math.log ((dCoeff * Math.abs(value - initialValue))/
				Math.abs(initialVelocity) + 1) / dCoeff);
	}
	
	public int velocity(float time){
		return (int) Math.round(initialVelocity * Math.pow(decelerationRate, 1000 * time));
	}
}
