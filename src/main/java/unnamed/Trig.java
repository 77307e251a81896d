/*
 * Computes arcsine without Math.asin by turning it into an arctangent, which is evaluated with a
 * rational polynomial after range reduction.
 */
package unnamed;

public final class Trig {
	private static double atan_imp(double x) {
		double zsq = x * x;
		double t1 = (((16.15364129822302 * zsq + 268.42548195503974) * zsq + 1153.029351540485) * zsq + 1780.406316433197) * zsq
				+ 896.7859740366387;
		double t2 = ((((zsq + 58.95697050844462) * zsq + 536.2653740312153) * zsq + 1666.7838148816338) * zsq + 2079.33497444541) * zsq + 896.7859740366387;
		return x * (t1 / t2);
	}

	/**
	 * Folds x≥0 so that atan_imp sees only small arguments: above the upper threshold it uses
	 * atan(x)=π/2−atan(1/x), and between the thresholds atan(x)=π/4+atan((x−1)/(x+1)).
	 */
	private static double atan_reduce(double x) {
		if (x < 0.41421356237309503)
			return atan_imp(x);
		if (x > 2.414213562373095)
			return 1.5707963267948966 - atan_imp(1.0 / x);
		else
			return 0.7853981633974483 + atan_imp((x - 1.0) / (x + 1.0));
	}

	private static double atan_sign(double v) {
		if (v > 0)
			return atan_reduce(v);
		else
			return -atan_reduce(-v);
	}

	public static double asin(double v) {
		int sign = 0;
		if (v < 0) {
			v = -v;
			sign++;
		}
		if (v > 1.0)
			return Double.NaN;
		double oneMinusVSq = 1.0 - v * v;
		double sqrtx1MinusXSq = Math.sqrt(oneMinusVSq);

		double r;
		// Near |v|=1 the root nears zero, so the reciprocal form avoids dividing by it; v=1 gives
		// π/2.
		if (v > 0.7)
			r = 1.5707963267948966 - atan_sign(sqrtx1MinusXSq / v);
		else
			r = atan_sign(v / sqrtx1MinusXSq);
		if (sign > 0)
			r = -r;
		return r;
	}
}
