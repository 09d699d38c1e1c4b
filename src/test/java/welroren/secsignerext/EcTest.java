/*
 * Tests ECDSA verification by making a fresh JDK key pair, signing a fixed message and decoding
 * both the DER signature and the encoded public key with ASNWriter. The r/s sequence, the message
 * digest and the decoded point then go to EcdsaVerifier. Two more tests build EcCurveParameters
 * from explicit curve parameters that BouncyCastle encodes, and compare the result with a known
 * curve class or with the cofactor BouncyCastle reports.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;

import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.junit.jupiter.api.Test;

/**
 * EcdsaVerifier checks ECDSA signatures made by the JDK on the curves the
 * public keys name.
 */
class EcTest {

	/**
	 * Returns the verifier's result for one freshly generated key. When change is set, the digest
	 * is altered after the signature was made, so the verifier should reject it.
	 */
	private static boolean verify(String curve, String algorithm, String hash, boolean change) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(new ECGenParameterSpec(curve));
		KeyPair pair = generator.generateKeyPair();
		byte[] data = "document".getBytes(StandardCharsets.US_ASCII);
		Signature signature = Signature.getInstance(algorithm);
		signature.initSign(pair.getPrivate());
		signature.update(data);
		// The JDK's ECDSA output is a DER SEQUENCE of the two INTEGERs r and s, and it is passed
		// on as that sequence.
		Sequence rs = (Sequence) ASNWriter.decode(signature.sign());
		// SubjectPublicKeyInfo: { { id-ecPublicKey, named curve }, BIT STRING point }
		Sequence key = (Sequence) ASNWriter.decode(pair.getPublic().getEncoded());
		// The second element of the AlgorithmIdentifier carries the curve parameters, which for
		// JDK keys is a named-curve OID.
		EcCurveParameters params = EcCurveParameters.fromAsn1(((Sequence) key.get(0)).get(1));
		// The BIT STRING contents are the encoded point octets, which EcPoint reads against the
		// curve parameters.
		EcPoint point = new EcPoint(params, ((BitString) key.get(1)).getDataBytes());
		byte[] digest = MessageDigest.getInstance(hash).digest(data);
		if (change) {
			// Flipping the lowest bit of byte 5 gives a digest of other data, while r and s still
			// belong to the original one.
			digest[5] ^= 1;
		}
		return new EcdsaVerifier(params).verifySignature(rs, digest, point);
	}

	@Test
	void acceptsSignatureAndRejectsChangedOne() throws Exception {
		assertTrue(verify("secp256r1", "SHA256withECDSA", "SHA-256", false));
		assertFalse(verify("secp256r1", "SHA256withECDSA", "SHA-256", true));
	}

	@Test
	void shortensHashLongerThanOrder() throws Exception {
		// SHA-512 yields 512 bits but the secp384r1 order has 384 bits, so this passes only if the
		// verifier uses the leftmost 384 bits of the digest.
		assertTrue(verify("secp384r1", "SHA512withECDSA", "SHA-512", false));
	}

	@Test
	void readsExplicitParametersOfNamedCurve() throws Exception {
		// X9ECParameters encodes explicit parameters (field, coefficients, base point, order,
		// cofactor) rather than an OID, so fromAsn1 takes its explicit path; the comparison relies
		// on EcCurveParameters.equals.
		byte[] explicit = ECNamedCurveTable.getByName("brainpoolP256r1").getEncoded();
		assertEquals(new BrainpoolP256r1(), EcCurveParameters.fromAsn1(ASNWriter.decode(explicit)));
	}

	@Test
	void derivesCofactorOfExplicitParameters() throws Exception {
		// secp224k1: the order above the prime, cofactor 1; the GOST curve: cofactor 4
		for (String name : new String[] { "secp224k1", "Tc26-Gost-3410-12-256-paramSetA" }) {
			X9ECParameters curve = ECNamedCurveTable.getByName(name);
			String params = EcCurveParameters.fromAsn1(ASNWriter.decode(curve.getEncoded())).toString();
			// This relies on toString putting the cofactor last, in the form cofactorH=<h>.
			assertTrue(params.endsWith("cofactorH=" + curve.getH()), params);
		}
	}
}
