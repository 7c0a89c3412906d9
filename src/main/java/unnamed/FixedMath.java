/*
 * Signed fixed-point arithmetic on long values with 24 fraction bits, so ONE is 2^24. mul and div
 * strip the signs and shift their operands right until they fit, trading low fraction bits for
 * range, then shift the result back; sqrt, atan2 and hypot are built on them. Angles are radians
 * in the same format, and parse and format convert to and from decimal text with eight fraction
 * digits.
 */
package unnamed;

//fixed point math library (24 fraction bits)
public abstract class FixedMath {

	/* Number of bits reserved for the fraction part */
	private static int FRACTION_BITS = 24;
	/* Number of decimal digits in a standart number */
	private static int DECIMAL_DIGITS = 8;

	/** Fixed point representation of number one */
	public static long ONE = 1L << FRACTION_BITS;
	/** Fixed point representation of Pi */
	private static long PI = 52707178;

	/**
	 * The int 0xFFFFFFFF shifted unsigned right by 8 keeps the low 24 bits, which hold the
	 * fraction part.
	 */
	private static long FRACTION_MASK = 0xFFFFFFFF >>> (32 - FRACTION_BITS);
	// used for extended formats
	private static long SCALE = 100000000L;
	private static long ZERO = 0;
	

	public static int toInt(long value) {
		return (int) (value >> FRACTION_BITS);
	}

	public static long fromInt(long value) {
		return (value << FRACTION_BITS);
	}

	//formats number to String - expensive, not meant for general use
	public static String format(long value) {
		boolean negative = false;
		if (value < ZERO) {
			negative = true;
			value = -value;
		}
		// Example for 1.5: real is 1, and the fraction bits 2^23 times 10^8, shifted down by 24,
		// give 50000000, so the result is 1.50000000.
		long real = (value >> FRACTION_BITS);
		long mag = SCALE * (value & FRACTION_MASK);
		long frac = mag >> FRACTION_BITS;
		String description = Long.toString(frac);
		while (description.length() < DECIMAL_DIGITS) {
			description = "0" + description;
		}
		return (negative ? "-" : "") + Long.toString(real) + "." + description;
	}

	//formats number to String - again, expensive, not meant for general use
	public static String formatDegrees(long angle) {
		return format(mul(angle,parse("57.29578")));
	}

	private static long max(long a, long b) {
		return (a >= b) ? a : b;
	}
	
	public static long min(long a, long b) {
		return (b >= a) ? a : b;
	}

	public static long mul(long a, long b) {
		int bits = FRACTION_BITS;
		long maskU = FRACTION_MASK;
		boolean wasNegative;

		// If one operand has no fraction bits, its integer part scales the other directly, so 2.0
		// x 1.5 becomes 2 * 1.5 in fixed point.
		if ((a & maskU) == 0) {
			long r = a >> bits;
			return r * b;
		} else if ((b & maskU) == 0) {
			long r = b >> bits;
			return a * r;
		}

		wasNegative = false;
		if ((a < ZERO && b > ZERO) || (a > ZERO && b < ZERO)) {
			wasNegative = true;
		}

		if (a < ZERO) {
			a = -a;
		}
		if (b < ZERO) {
			b = -b;
		}

		//drop precision until both operands fit
		while (max(a, b) >= (1L << (63 - bits))) {
			a >>= 1;
			b >>= 1;
			--bits;
			maskU >>= 1;
		}
		//[ar][af] x [br][bf]
		//= ar * br + af * bf + ar * bf + af * br
		long r = ((a >> bits) * (b >> bits) << bits)
				+ ((a & maskU) * (b & maskU) >> bits)
				+ ((a & ~maskU) * (b & maskU) >> bits)
				+ ((a & maskU) * (b & ~maskU) >> bits);
		r <<= (FRACTION_BITS - bits);
		if (r < ZERO) {
			throw new ArithmeticException("Overflow");
		}
		if (wasNegative) {
			r = -r;
		}
		return r;
	}

	public static long div(long a, long b) {

		int bits = FRACTION_BITS;

		// Dividing by ONE returns a. A divisor with no fraction bits uses integer division, and a
		// zero divisor also lands there, so Java throws ArithmeticException, which atan2 catches.
		if (b == ONE) {
			return a;
		} else {
			// [ar][af] / [br][bf]
			if ((b & FRACTION_MASK) == 0) {
				// check for zero fraction, do simple division
				long r = a / (b >> bits);
				return r;
				/** In this implementation the only division which
				 *  surely overflows is when MIN_VALUE is divided
				 *  by -1.
				 */
			}
		}

		boolean isNegative = false;
		if ((a < ZERO && b > ZERO) || (a > ZERO && b < ZERO)) {
			isNegative = true;
		}

		if (a < ZERO) {
			a = -a;
		}
		if (b < ZERO) {
			b = -b;
		}

		// shift both down until they fit
		while (max(a, b) >= (1L << (63 - bits))) {
			a >>= 1;
			b >>= 1;
			--bits;
		}

		long r = (a << bits) / b;
		// restore the fraction bits lost by shifting
		r <<= (FRACTION_BITS - bits);
		if (isNegative) {
			r = -r;
		}

		return r;

	}

	public static long abs(long p) {
		return (p < ZERO ? -p : p);
	}
	
	//long version of Math.signum()
	public static int signum(long p) {
		if(p<ZERO) {
			return -1;
		}
		else if(p>ZERO) {
			return 1;
		}
		else {
			return 0;
		}
	}

	public static long sqrt(long p) {
		long in = p;
		int iterations = 24;
		if (p < ZERO) {
			System.out.println("sqrt:" + format(in));
			throw new ArithmeticException("Bad Input");
		} else if (p == ZERO) {
			return ZERO;
		}

		// initial guess
		long r = (p + ONE) >> 1;

		// Newton's method: r = (r + p / r) / 2
		while (iterations-- > 0) {
			r = (r + div(p, r)) >> 1;
		}

		if (r < ZERO) {
			throw new ArithmeticException("Overflow");
		}

		return r;
	}
	
	public static long PI_VALUE = PI;
	private static long[] SERIES_COEFFS = new long[]{ONE,45605201,123967790,336979391,916004956};
	//polynomial approximation of sine, angle in radians
	public static long sin(long p) {
		// Radians are turned into degrees, reduced to [0, 360), then folded into [-90, 90] with
		// the same sine, so 120 becomes 60 and 300 becomes -60.
		long angle = mul(p,div(180L<<FRACTION_BITS, PI_VALUE));
		angle = angle % (360L<<FRACTION_BITS);
		if(angle<0) {
			angle += 360L<<FRACTION_BITS;
		}
		if (angle >= 90L<<FRACTION_BITS&&angle < 270L<<FRACTION_BITS) {
			angle = (180L<<FRACTION_BITS) - angle;
		}
		else if (angle >= 270L<<FRACTION_BITS&&angle < 360L<<FRACTION_BITS) {
			angle = -((360L<<FRACTION_BITS) - angle);
		}
		// Dividing by 90 maps [-90, 90] degrees onto [-1, 1], the domain of the odd polynomial
		// below.
		angle /= 90;
		long p2 = mul(angle,angle);
		return mul(mul(mul(mul(-73190, p2) + 1333581, p2) - 10836755, p2) + 26353564, angle);
	}
	
	public static long cos(long p) {
		return sin((PI_VALUE/2)-p);
	}
	
	public static boolean segmentsIntersect(long a1, long b1, long a2, long b2, long a3, long b3, long a4, long b4) {
		long dax = a2-a1;
		long dbx = a4-a3;
		long day = b2-b1;
		long dby = b4-b3;
		long dx = a1-a3;
		long dy = b1-b3;
		// dm is the cross product of the two directions; zero means the segments are parallel or
		// collinear, which is reported as no intersection.
		long dm = FixedMath.mul(dby,dax)-FixedMath.mul(dbx,day);
		if(dm==0) {
			return false;
		}
		// ua and ub are the parameters along each segment scaled by dm, so the segments meet only
		// if both lie in [0, dm], endpoints included. For a negative dm the signs are flipped so
		// the same test applies.
		if(dm>0) {
			long ua = FixedMath.mul(dax,dy)-FixedMath.mul(day,dx);
			if(ua<0||ua>dm) {
				return false;
			}
			long ub = FixedMath.mul(dbx,dy)-FixedMath.mul(dby,dx);
			if(ub<0||ub>dm) {
				return false;
			}
		}
		else {
			long ua = -(FixedMath.mul(dax,dy)-FixedMath.mul(day,dx));
			if(ua<0||ua>-dm) {
				return false;
			}
			long ub = -(FixedMath.mul(dbx,dy)-FixedMath.mul(dby,dx));
			if(ub<0||ub>-dm) {
				return false;
			}
		}
		return true;
	}
	
	public static long vectorAngle(long x1, long y1, long x2, long y2) {
		// The arguments reach atan2 in (x, y) order, not the (y, x) order of Math.atan2.
		return atan2((x2-x1),(y2-y1));
	}
	
	//angle of the vector (x, y), computed through an arcsine approximation
	public static long atan2(long x, long y) {
		try {
			// y / x divided by sqrt(1 + (y/x)^2) is the sine of the angle, which an arcsine
			// approximation turns back into an angle. An x of 0 makes div throw, and the catch
			// returns PI/2 or -PI/2 by the sign of y.
			long temp = FixedMath.div(y,x);
			temp = FixedMath.div(temp,FixedMath.sqrt(FixedMath.ONE+FixedMath.mul(temp,temp)));
			if(FixedMath.abs(temp)>FixedMath.ONE) {
				System.out.println("asin");
				throw new ArithmeticException("Bad Input");
			} 
			boolean inv = (temp<0);
			temp = FixedMath.abs(temp);
			long poly = FixedMath.mul(FixedMath.mul(FixedMath.mul(FixedMath.mul(145103,temp)-599880,temp)+1420468,temp)-3592413,temp)+26353447;
			// A negative x adds PI, so the results span about -PI/2 to 3PI/2.
			temp = (PI_VALUE/2)-FixedMath.mul(sqrt(FixedMath.ONE-temp),poly);
			if(inv) {
				temp = -temp;
			}
			if(x<0) {
				temp = temp+PI;
			}
			return temp;
		}
		catch(ArithmeticException e) {
			if(y<0) {
				return -PI/2;
			}
			else {
				return PI/2;
			}
		}
	}
	
	public static long hypot(long a, long b) {
		try {
			return sqrt(mul(a,a)+mul(b,b));
		} catch(Exception e) {
			return 0;
		}
	}
	
	public static long wrapAngle(long angle) {
		// Java's % keeps the sign of the dividend, leaving a value in (-2PI, 2PI) that the
		// branches fold into [-PI, PI]; for example, 3PI/2 becomes -PI/2.
		angle = angle % (PI<<1);
		if(angle>PI) {
			angle -= (PI<<1);
		}
		else if(angle<-PI) {
			angle += (PI<<1);
		}
		return angle;
	}
	
	public static long wrapAnglepositive(long angle) {
		angle = wrapAngle(angle);
		if(angle<ZERO) {
			angle += (PI_VALUE<<1);
		}
		return angle;
	}
	
	public static long parse(String sNum) {
		int i = 0;
		boolean neg = false;
		if (sNum.charAt(0) == '-') {
			neg = true;
			i = 1;
		}

		// Without a decimal point, decs stays -1, and the increment below turns that into a zero
		// fraction.
		String decs = "-1";
		int decInd = sNum.indexOf('.');
		if (decInd >= 0) {
			decs = sNum.substring(decInd + 1, sNum.length());
			while (decs.length() < DECIMAL_DIGITS) {
				decs += "0";
			}
			if (decs.length() > DECIMAL_DIGITS) {
				decs = decs.substring(0, DECIMAL_DIGITS);
			}
		} else {
			decInd = sNum.length();
		}

		long decimals = ZERO;
		if (i != decInd) {
			decimals = Long.parseLong(sNum.substring(i, decInd));
		}

		long nrDecs = Long.parseLong(decs);
		// Adds one in the eighth decimal place. For example, "-0.5" gives 50000001 x 2^24 / 10^8 =
		// 8388608, which is half of ONE, and is then negated.
		nrDecs++;

		long nrDecsShifted = (nrDecs << FRACTION_BITS);

		long x = (decimals << FRACTION_BITS) + nrDecsShifted / SCALE;

		if (neg) {
			x = -x;
		}

		return x;
	}

}
