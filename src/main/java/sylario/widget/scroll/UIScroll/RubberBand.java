/*
 * Maps a position beyond [mMinY, mMaxY] to a shorter overshoot that grows ever more slowly, and
 * maps such an overshoot back. iniNew must set coeff, dims and the limits first, because clamp and
 * deClamp read them.
 */
package sylario.widget.scroll.UIScroll;

public class RubberBand {
		public float coeff;
		public float dims;
		public float bounds;
		
		public int mMinY = 0;
	    public int mMaxY = 0;
		
		public void iniNew(float coeff, int dims, int minHeight, int maxHeight){
			this.coeff = coeff;
			this.dims = dims;
			this.mMinY = minHeight;
			this.mMaxY = maxHeight;
		}

		public float rubberBandClamp(float x, float coeff, float dim){
			// Overshoot x shrinks to (1 - 1/(x*coeff/dim + 1))*dim, which stays below dim. For
			// example, x 100, coeff 0.55 and dim 1000 give about 52.
			return (float) ((1.0 - (1.0 / ( (x * coeff) / dim + 1.0 ))) * dim);
		}

		public float rubberBandClamp(float x, float coeff, float dim, int minY, int maxY){
			float clampedX = Math.min(Math.max(x, minY), maxY);
			float diff = Math.abs(x - clampedX);
			// sign is -1 below mMinY and +1 otherwise, so the damped overshoot lands on the same
			// side as the input.
			int sign = (clampedX > x) ? -1 : 1;
			float clampedDiff = rubberBandClamp(diff, coeff, dim);
			System.out.println("rubberBandClamp:x:"+x + " clampedX:"+clampedX + " diff:"+diff);
			return clampedDiff*sign + clampedX;
		}

		public static int clamped(float x, int min, int max){ 
			return (int) Math.min(Math.max(x, min), max);
		}

		public float clamp(float Y){
			return rubberBandClamp(Y, coeff, dims, mMinY, mMaxY);
		}

		public float deRubberBandClamp(float x, float coeff, float dim, int minY, int maxY){
			float clampedX = Math.min(Math.max(x, minY), maxY);
			float diff = Math.abs(x - clampedX);
			int sign = (clampedX > x) ? -1 : 1;
			// Inside the limits no inverse is needed, and returning here also avoids dividing by a
			// zero diff.
			if (diff == 0) return x;
			System.out.println("deRubberBandClamp: clampedX:"+clampedX + " x:"+x);
			// Solves d = (1 - 1/(x*coeff/dim + 1))*dim for x, giving x = (1/coeff)/(1/d - 1/dim),
			// the inverse of the three-argument rubberBandClamp.
			return (1/coeff) * sign * ( 1 / ( (1/diff) - (1/dim) ) ) + clampedX;
		}

		public float deClamp(float Y){
			return deRubberBandClamp(Y, coeff, dims, mMinY, mMaxY);
		}
}
