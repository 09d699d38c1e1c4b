package welroren.secsignerext;

import java.text.ParseException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;

/**
 * The curve brainpoolP384r1 of RFC 5639, named by {@link AlgorithmId#BRAINPOOL_P384R1};
 * its parameters come from BouncyCastle's table of named curves.
 */
public class BrainpoolP384r1 extends EcCurveParameters {

	/**
	 * The parameters are looked up once, when the class loads, and are shared by every instance.
	 */
	private static final X9ECParameters P = ECNamedCurveTable.getByOID(new ASN1ObjectIdentifier(AlgorithmId.BRAINPOOL_P384R1));

	public BrainpoolP384r1() throws ParseException {
		// The superclass takes the prime p, the coefficients a and b, the order n and the cofactor
		// h of the curve.
		super(P.getCurve().getField().getCharacteristic(), P.getCurve().getA().toBigInteger(),
			P.getCurve().getB().toBigInteger(), P.getN(), P.getH());
		// The base point G is passed in uncompressed X9.62 form and decoded against this curve.
		setBasePoint(new EcPoint(this, P.getG().getEncoded(false)));
	}
}
