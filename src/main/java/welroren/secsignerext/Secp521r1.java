package welroren.secsignerext;

import java.text.ParseException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;

/**
 * The curve NIST P-521 (secp521r1), named by {@link AlgorithmId#SECP521R1};
 * its parameters come from BouncyCastle's table of named curves.
 */
public class Secp521r1 extends EcCurveParameters {

	/**
	 * The parameters are looked up once, when the class loads, and shared by every instance.
	 */
	private static final X9ECParameters P = ECNamedCurveTable.getByOID(new ASN1ObjectIdentifier(AlgorithmId.SECP521R1));

	public Secp521r1() throws ParseException {
		// The field prime, a, b, order n and cofactor h, in the order the superclass takes them.
		super(P.getCurve().getField().getCharacteristic(), P.getCurve().getA().toBigInteger(),
			P.getCurve().getB().toBigInteger(), P.getN(), P.getH());
		// Uncompressed encoding: 1 prefix byte plus two 66-byte coordinates, 133 bytes.
		setBasePoint(new EcPoint(this, P.getG().getEncoded(false)));
	}
}
