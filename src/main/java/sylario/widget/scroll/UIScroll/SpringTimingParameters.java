/*
 * Chooses a motion model from the spring's damping ratio and forwards duration and value to it.
 * iniNew must run before value, since impl is null until then.
 */
package sylario.widget.scroll.UIScroll;

public class SpringTimingParameters extends TimingParameters {
	public Spring spring;
	public int displacement;
	public int initialVelocity;
	public float threshold;
	private TimingParameters impl;

	public void iniNew(Spring spring, int displacement, int initialVelocity,
			float threshold) {
		this.initialVelocity = initialVelocity;
		this.displacement = displacement;
		this.spring = spring;
		this.threshold = threshold;
        // A ratio of exactly 1 picks the critically damped form, and a ratio strictly between 0
        // and 1 picks the underdamped form.
        if (spring.dampingRatio == 1)
            impl = new CriticallyDampedSpringTimingParameters(
                    spring, displacement, initialVelocity, threshold);
		else if (spring.dampingRatio > 0 && spring.dampingRatio < 1)
			impl = new UnderdampedSpringTimingParameters(
                spring, displacement, initialVelocity, threshold);
		duration = impl.duration;
	}

	@Override
	public float value(float time) {
		return impl.value(time);
	}
}
