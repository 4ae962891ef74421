/*
 * Finds where a line segment crosses the edges of a rectangle. The four-point overload solves two
 * segments parametrically and returns the rounded crossing point or null. The rectangle overload
 * checks the left, top, bottom and right edges in that order and returns the first hit, so when
 * there are two crossings the result depends on that order.
 */
package sylario.widget.scroll.UIScroll;

import android.graphics.Point;
import android.graphics.Rect;

public class GeometryUtils {
    public static Point getIntersection(Point a1, Point a2, Point b1, Point b2) {
        float ua_t = (b2.x - b1.x) * (a1.y - b1.y) - (b2.y - b1.y) * (a1.x - b1.x);
        float ub_t = (a2.x - a1.x) * (a1.y - b1.y) - (a2.y - a1.y) * (a1.x - b1.x);
        float u_b  = (b2.y - b1.y) * (a2.x - a1.x) - (b2.x - b1.x) * (a2.y - a1.y);

        // A zero denominator covers both parallel and collinear segments, so overlapping collinear
        // segments also give null.
        if (u_b == 0) return null; // Parallel lines


        // ua and ub are positions along each segment, 0 at its start and 1 at its end. For
        // example, (0,0)-(10,0) and (5,-5)-(5,5) both give 0.5, which yields the point (5,0).
        float ua = ua_t / u_b;
        float ub = ub_t / u_b;

        // Segments intersect somewhere
        if ( 0 <= ua && ua <= 1 && 0 <= ub && ub <= 1) {
            return new Point(Math.round(a1.x + (a2.x - a1.x) * ua), Math.round(a1.y + (a2.y - a1.y) * ua));
        }

        return null; // No intersection
    }

    public static Point getIntersection(Rect r, Point start, Point end) {
        Point a1 = new Point(r.left, r.top);
        Point a2 = new Point(r.left, r.bottom);
        Point b1 = new Point(r.right, r.top);
        Point b2 = new Point(r.right, r.bottom);
        Point res = null;
        res = getIntersection (a1, a2, start, end);
        if (res != null) return res;
        res = getIntersection (a1, b1, start, end);
        if (res != null) return res;
        res = getIntersection (a2, b2, start, end);
        if (res != null) return res;
        res = getIntersection (b1, b2, start, end);
        if (res != null) return res;

        return null;
    }
}
