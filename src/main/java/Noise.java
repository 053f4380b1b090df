import java.util.Random;

/**
 * Smooth 3D gradient noise (improved Perlin noise) in 16.16 fixed point.
 */
public final class Noise {

	private static final long ONE = FixedMath.toFixed(1L);

	/**
	 * Twice the same shuffle, so perm[xi + 1], perm[a + 1] and perm[aa + 1] stay inside the array
	 * without masking again: a and aa reach at most 255 + 255 = 510, and 511 after the + 1.
	 */
	private static final int[] perm = new int[512]; // lattice hash: one shuffle of 0..255, twice

	static {
		// Fixed seed, so the pattern is the same on every run.
		Random rng = new Random(0);
		for (int i = 0; i < 256; i++)
			perm[i] = i;
		// Fisher-Yates shuffle: each slot swaps with one at or below it, so 0..255 stays a
		// permutation.
		for (int i = 255; i > 0; i--) {
			int j = Math.abs(rng.nextInt()) % (i + 1);
			int swap = perm[i];
			perm[i] = perm[j];
			perm[j] = swap;
		}
		for (int i = 0; i < 256; i++)
			perm[256 + i] = perm[i];
	}

	/**
	 * Noise at (x, y, z), each in 16.16 fixed point. The result lies within -65536..65536, is 0 on
	 * every lattice point and changes smoothly in between.
	 */
	public static final int sample(int x, int y, int z) {
		// The arithmetic shift floors negative coordinates too, and & 255 repeats the pattern
		// every 256 units.
		int xi = (x >> 16) & 255;
		int yi = (y >> 16) & 255;
		int zi = (z >> 16) & 255;
		// Always 0..65535, also for negative x: -0x8000 gives cell 255 and fraction 0x8000.
		long xf = x & 0xFFFF; // position inside the lattice cell
		long yf = y & 0xFFFF;
		long zf = z & 0xFFFF;
		long u = fade(xf);
		long v = fade(yf);
		long w = fade(zf);
		// hashes of the eight cell corners
		int a = perm[xi] + yi;
		int aa = perm[a] + zi;
		int ab = perm[a + 1] + zi;
		int b = perm[xi + 1] + yi;
		int ba = perm[b] + zi;
		int bb = perm[b + 1] + zi;
		long near = lerp(v, lerp(u, grad(perm[aa], xf, yf, zf), grad(perm[ba], xf - ONE, yf, zf)),
				lerp(u, grad(perm[ab], xf, yf - ONE, zf), grad(perm[bb], xf - ONE, yf - ONE, zf)));
		long far = lerp(v, lerp(u, grad(perm[aa + 1], xf, yf, zf - ONE), grad(perm[ba + 1], xf - ONE, yf, zf - ONE)),
				lerp(u, grad(perm[ab + 1], xf, yf - ONE, zf - ONE), grad(perm[bb + 1], xf - ONE, yf - ONE, zf - ONE)));
		return (int) Math.max(-ONE, Math.min(ONE, lerp(w, near, far)));
	}

	/**
	 * The slope and the curvature are zero at t = 0 and t = ONE, so neighbouring cells meet
	 * smoothly. Example: fade(0x8000) = 0x8000.
	 */
	private static long fade(long t) { // 6t^5 - 15t^4 + 10t^3
		long inner = FixedMath.multiplyFixed(t, 6L * t - 15L * ONE) + 10L * ONE;
		return FixedMath.multiplyFixed(FixedMath.multiplyFixed(FixedMath.multiplyFixed(t, t), t), inner);
	}

	private static long lerp(long t, long a, long b) {
		return a + FixedMath.multiplyFixed(t, b - a);
	}

	private static long grad(int hash, long x, long y, long z) { // dot with one of 12 cube edge directions
		int h = hash & 15;
		long u = h < 8 ? x : y;
		// Cases 12 and 14 reuse x, so the 16 hash values cover the 12 directions.
		long v = h < 4 ? y : ((h == 12 || h == 14) ? x : z);
		return ((h & 1) == 0 ? u : -u) + ((h & 2) == 0 ? v : -v);
	}
}
