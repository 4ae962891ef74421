/*
 * Gives an underdamped spring's offset over time, x(t) = e^(-βt)(c1 cos ωd t + c2 sin ωd t), and
 * the time at which its envelope falls to the threshold.
 */
package sylario.widget.scroll.UIScroll;

public class UnderdampedSpringTimingParameters extends TimingParameters {

    Spring spring;
    int displacement;
    int initialVelocity;
    float threshold;

    /**
     * Both coefficients are stored as int, so c2 is truncated toward zero.
     */
    private int c1 = 0;
    private int c2 = 0;

    public UnderdampedSpringTimingParameters(Spring spring, int displacement, int initialVelocity, float threshold) {
        initNew(spring, displacement, initialVelocity, threshold);
    }

    public void initNew(Spring spring, int displacement, int initialVelocity, float threshold) {
        this.spring = spring;
        this.displacement = displacement;
        this.initialVelocity = initialVelocity;
        this.threshold = threshold;
        clDuration();
    }

    private void clDuration() {
        if (displacement == 0 && initialVelocity == 0) {
            this.duration = 0;
            return;
        }

        c1 = displacement;
        c2 = (int) ((initialVelocity + spring.beta * displacement) / spring.dampedNaturalFrequency);
        // The envelope (|c1|+|c2|)e^(-βt) reaches the threshold at this t: for c1 40, c2 10 and
        // threshold 0.5, that is ln(100)/β, about 4.6/β.
        this.duration = (float) (Math.log((Math.abs(c1) + Math.abs(c2)) / threshold) / spring.beta);
    }

    @Override
    public float value(float time) {
        float c1 = this.c1;
        float c2 = this.c2;
        float wd = spring.dampedNaturalFrequency;
        return (float) (Math.pow(Math.E, -spring.beta * time) * (c1 * Math.cos(wd * time) + c2 * Math.sin(wd * time)));
    }
}
