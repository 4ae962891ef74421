/*
 * Base timing curve: a duration, and a value that returns time unchanged.
 */
package sylario.widget.scroll.UIScroll;

public class TimingParameters {
    float duration;
    public float value(float t) {
        return t;
    }
}
