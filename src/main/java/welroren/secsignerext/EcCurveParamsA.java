package welroren.secsignerext;

import java.text.ParseException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;

/**
 * The curve brainpoolP256r1 of RFC 5639, named by {@link AlgorithmId#EC_CURVE_PARAMS_A};
 * its parameters come from BouncyCastle's table of named curves.
 */
public class EcCurveParamsA extends EcCurveParameters {

	private static final X9ECParameters P = ECNamedCurveTable.getByOID(new ASN1ObjectIdentifier(AlgorithmId.EC_CURVE_PARAMS_A));

	public EcCurveParamsA() throws ParseException {
		super(P.getCurve().getField().getCharacteristic(), P.getCurve().getA().toBigInteger(),
			P.getCurve().getB().toBigInteger(), P.getN(), P.getH());
		setBasePoint(new EcPoint(this, P.getG().getEncoded(false)));
	}
}
