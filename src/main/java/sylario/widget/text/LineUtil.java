/*
 * Declares an empty public class in the text widget package, with no members.
 */
package sylario.widget.text;

public class LineUtil {
}
