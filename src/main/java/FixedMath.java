/**
 * Static fixed point functions
 */
public final class FixedMath {
	
	public final static long toFixed(long integer) { // convert to fixed point
		return integer << 16;
	}
	
	public static final long divideFixed(long a, long b) { // divide using fixed point
		// Shifting a left by 16 before dividing keeps the quotient in 16.16; b of zero throws
		// ArithmeticException.
		return ((a << 16) / b);
	}
	
	public static final int toInt(long fixed) { // convert to integer
		// The cast comes before the shift, so only the low 32 bits are used; values above 32767
		// wrap.
		return (int)fixed >> 16;
	}

	public static final int roundToInt(long value) { // round fixed point to integer
		// Adding 0x8000, half a unit, rounds to nearest; for example 0x18000 (1.5) becomes 2.
		return (int)(value + 0x8000L) >> 16;
	}

	public final static long multiplyFixed(long integer, long fixed) { // fast multiply
		return ((integer * fixed) >> 16);
	}

	public final static long ratioFixed(long integer, long fixed) { // divide using fixed point
		return ((integer << 16) / fixed);
	}
	
	public static final long sinFixed(long angleInFixed) { // sine calc with fixed point units
		int sign = 1; // result polarity
		// Dividing by 2π in fixed point gives the angle in turns; the fraction kept below is the
		// angle within one turn.
		long normalizedAngle = ((angleInFixed << 16) / 0x64888L); // angle in full turns, 0x64888 is 2PI in 16.16 fixed
		long roundedAngle = (normalizedAngle >> 16) << 16;
		long theta = (((normalizedAngle - roundedAngle) * 0x64888L) >> 16); // theta normalized to [0..2PI]
		if (theta < 0L)
			theta += 0x64888L;
		
		// 0x19222, 0x32444 and 0x4B666 are π/2, π and 3π/2; the Taylor series is only accurate on
		// the first quadrant.
		if (theta > 0x19222L) { // fold theta into [0..PI/2]
			if (theta <= 0x32444L) {
				theta = 0x32444L - theta;
			} else {
				if (theta <= 0x4B666L)
					theta = theta - 0x32444L;
				else
					theta = 0x64888L - theta;
				sign = -1;
			}
		}
		
		long sinSquared = ((theta * theta) >> 16); // theta^2
		long sinCubed = ((theta * sinSquared) >> 16); // theta^3
		long sinPow5 = ((sinCubed * sinSquared) >> 16); // theta^5
		long sinPow7 = ((sinPow5 * sinSquared) >> 16); // theta^7
		long sinPow9 = ((sinPow7 * sinSquared) >> 16); // theta^9
		long sine = ((theta-(sinCubed/6L)+(sinPow5/120L)-
				(sinPow7/5040L)+(sinPow9/362880L)));
		
		// Truncation can push the series past 1.0, so the result is capped at 0x10000.
		if (sine > 0x10000L)
			sine = 0x10000L; // precision correction
		return sign * sine;
	}

	public static final long cosFixed(long angleFixed) { // cosine calc with fixed point units
		int sign = 1; // result polarity
		long normalizedAngle = ((angleFixed << 16) / 0x64888L); // angle in full turns, 0x64888 is 2PI in 16.16 fixed
		long roundedAngle = (normalizedAngle >> 16) << 16;
		long theta = (((normalizedAngle - roundedAngle) * 0x64888L) >> 16); // theta normalized to [0..2PI]
		if (theta < 0L)
			theta += 0x64888L;
		
		if (theta > 0x19222L) { // fold theta into [0..PI/2]
			if (theta <= 0x32444L) {
				theta = 0x32444L - theta;
				sign = -1;
			} else if (theta <= 0x4B666L) {
				theta -= 0x32444L;
				sign = -1;
			} else {
				theta = 0x64888L - theta;
			}
		}
		
		long cosSquared = ((theta * theta) >> 16); // theta^2
		long cosPow4 = ((cosSquared * cosSquared) >> 16); // theta^4
		long cosPow6 = ((cosPow4 * cosSquared) >> 16); // theta^6
		long cosPow8 = ((cosPow6 * cosSquared) >> 16); // theta^8
		long cosine = ((0x10000L-(cosSquared/2L)+(cosPow4/24L)-
				(cosPow6/720L)+(cosPow8/40320L)));
		
		if (cosine > 0x10000L)
			cosine = 0x10000L; // precision correction
		return sign * cosine;
	}
	
	public static final long arcCosFixed(long x) {
		if (x >= 0x10000L)
			return 0L; // upper/lower bounds
		if (x <= -0x10000L)
			return 0x32444L;
		if (x == 0)
			return 0x19222L; // trivial solution
		
		// The sum is a truncated arcsine series, and arccos is π/2 minus it; inputs at or beyond
		// ±1 return the end values directly.
		long x2 = ((x * x) >> 16); // series result is PI/2 - arcsin(x)
		long x3 = ((x2 * x) >> 16);
		long x5 = ((x3 * x2) >> 16);
		long x7 = ((x5 * x2) >> 16);
		long x9 = ((x7 * x2) >> 16);
		long x11 = ((x9 * x2) >> 16);
		long term11 = (63L*x11)/2816L;
		long sum = x + (x3/6L) + ((3L*x5)/40L) + ((5L*x7)/112L) + ((35L*x9)/1152L) + term11 + ((231L*term11)/13312L);
		
		return 0x19222L - sum;
	}
	
	public static final long powFixed(long fixed, long exponent) { // integer power
		long result = fixed;
		// An exponent of 1 or below returns the base unchanged, so a power of zero gives the base,
		// not 1.
		while (exponent > 1) {
			result = ((result * fixed) >> 16);
			exponent--;
		}
		return result;
	}
	
	private static long sqrtFixed(long x) { // Newton square root
		long xhi = x;
		long xlo = (xhi + 0x10000L) >> 1;
		// Sixteen fixed Newton steps, with no convergence check; an input of zero divides by zero
		// on the first step.
		for (int i = 0; i < 16; i++) {
			xlo = (xlo + ((xhi << 16) / (xlo))) >> 1;
		}
		return xlo;
	}

	public static final long dotProduct(long[] a, long[] b) { // scalar product
		// Each product carries 32 fraction bits, so one shift brings the sum back to 16.16.
		return (((a[0] * b[0]) + (a[1] * b[1])) >> 16);
	}

	public static final long dotProduct(long x1, long y1, long x2, long y2) { // scalar product
		return (((x1 * x2) + (y1 * y2)) >> 16);
	}

	public static final long vectorLength(long[] vect) { // vector length
		return sqrtFixed(((vect[0] * vect[0]) + (vect[1] * vect[1])) >> 16);
	}

	public static final long vectorLength(long x, long y) { // vector length
		return sqrtFixed(((x * x) + (y * y)) >> 16);
	}

	public static final long[] normalizeVector(long[] vect) { // calculate normalized vector
		long length = vectorLength(vect);
		// A zero-length vector divides by zero here.
		return new long[]{
			(vect[0] << 16) / (length),
			(vect[1] << 16) / (length),
		};
	}

	public static final long[] normalizeComponents(long x, long y) { // calculate normalized vector
		long length = vectorLength(x, y);
		return new long[]{
			(x << 16) / (length),
			(y << 16) / (length),
		};
	}

	public static final long[] projectVector(long x1, long y1, long x2, long y2) { // calculate vector projection
		// A zero second vector divides by zero; the quotient is already in 16.16 because only the
		// denominator is shifted.
		long norm = ((x1 * x2) + (y1 * y2)) / (((x2 * x2) + (y2 * y2)) >> 16);
		return new long[]{
			(norm * x2) >> 16,
			(norm * y2) >> 16,
		};
	}
}
