package welroren.secsignerext;

import java.math.BigInteger;
import java.text.ParseException;

import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

/**
 * A point on an elliptic curve over a prime field. BouncyCastle does the
 * arithmetic.
 */
public class EcPoint {

	private final EcCurveParameters curve;

	private final ECPoint point;

	/**
	 * Decodes a point in the form of X9.62 (compressed or uncompressed).
	 * @param curve the curve of the point
	 * @param encoded the encoded point
	 * @throws ParseException if the bytes are no point of the curve
	 */
	public EcPoint(EcCurveParameters curve, byte[] encoded) throws ParseException {
		this.curve = curve;
		try {
			// Normalizing lets the affine coordinates be read directly. Decoding errors, such as
			// bytes that are no point of the curve, become a ParseException at offset 0.
			this.point = toCurve(curve).decodePoint(encoded).normalize();
		} catch (RuntimeException e) {
			throw new ParseException("Invalid point of the curve: " + e.getMessage(), 0);
		}
	}

	private EcPoint(EcCurveParameters curve, ECPoint point) {
		this.curve = curve;
		this.point = point.normalize();
	}

	private static ECCurve toCurve(EcCurveParameters c) {
		// Each call builds a new curve object from the parameters, with no cofactor.
		return new ECCurve.Fp(c.getPrime(), c.getCurveA(), c.getCurveB(), c.getOrder(), null);
	}

	/** Returns the x coordinate, null for the point at infinity. */
	public BigInteger getX() {
		return point.isInfinity() ? null : point.getAffineXCoord().toBigInteger();
	}

	/** Returns the y coordinate, null for the point at infinity. */
	public BigInteger getY() {
		return point.isInfinity() ? null : point.getAffineYCoord().toBigInteger();
	}

	/** Returns this point multiplied by k. */
	public EcPoint multiply(BigInteger k) {
		return new EcPoint(curve, point.multiply(k));
	}

	/** Returns the sum of this point and p. */
	public EcPoint add(EcPoint p) {
		// Each point can hold its own curve object, so p is imported into this point's curve
		// before adding.
		return new EcPoint(curve, point.add(point.getCurve().importPoint(p.point)));
	}

	/**
	 * Returns this point as one of the given curve.
	 * @throws ParseException if it is no point of that curve
	 */
	public EcPoint withCurve(EcCurveParameters c) throws ParseException {
		// Encoding and then decoding against c checks that the point lies on c.
		return new EcPoint(c, point.getEncoded(false));
	}

	@Override
	public String toString() {
		// Both coordinates are printed in hexadecimal.
		return point.isInfinity() ? "infinity" : "(" + getX().toString(16) + ", " + getY().toString(16) + ")";
	}
}
