/*
 * Checks the DER encoders and the decoder of the ASN.1 element classes against hand-written hex.
 * der encodes an element, checks that getEncodedLength predicted the written size, and returns
 * uppercase hex. decode turns hex into bytes for ASNWriter.decode. The decoder must also take BER
 * indefinite lengths and reject malformed input.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The ASN.1 types encode and decode DER as X.690 says.
 */
class Asn1Test {

	private static String der(ASNElement e) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		e.encode(out);
		assertEquals(out.size(), e.getEncodedLength());
		return HexFormatter.toHex(out.toByteArray());
	}

	private static ASNElement decode(String hex) throws ParseException {
		// The prefix byte 01 keeps leading zero octets that BigInteger would drop, and being
		// positive it adds no sign byte; it is then cut off. For example "0200" gives 01 02 00 and
		// then 02 00.
		byte[] b = new BigInteger("01" + hex, 16).toByteArray();
		return ASNWriter.decode(Arrays.copyOfRange(b, 1, b.length));
	}

	@Test
	void encodesDer() throws Exception {
		// 128 needs a leading 00 to stay positive, giving length 2; -129 is FF7F in two's
		// complement.
		assertEquals("02020080", der(new ASNInteger(BigInteger.valueOf(128))));
		assertEquals("0202FF7F", der(new ASNInteger(BigInteger.valueOf(-129))));
		assertEquals("0101FF", der(new ASNBoolean(true)));
		assertEquals("010100", der(new ASNBoolean(false)));
		assertEquals("0A0103", der(new ASNEnumerated(BigInteger.valueOf(3))));
		// The first contents byte of a BIT STRING is its count of unused bits, here 7.
		assertEquals("03020780", der(new BitString(new byte[] { 7, (byte) 0x80 })));
		assertEquals("0C02C3A4", der(new UTF8String("\u00e4".getBytes("UTF-8"), (byte) 12)));
		assertEquals("1E04004100E4", der(new BMPString("A\u00e4".getBytes("UTF-16BE"))));
		assertEquals("06082A864886F70D0205", der(new AlgorithmId(AlgorithmId.ID_MD5)));
		assertEquals("30060201010101FF", der(new Sequence(0x30,
			new ASNElement[] { new ASNInteger(BigInteger.ONE), new ASNBoolean(true) })));
		// 200 content octets exceed 127, so the length takes the long form 81 C8, C8 being 200.
		assertTrue(der(new OctetString(new byte[200])).startsWith("0481C80000"));
	}

	@Test
	void decodesDer() throws Exception {
		// The sequence length 0x22 is 34, the sum of the seven encoded members: 3, 3, 3, 5, 4, 6
		// and 10 bytes.
		Sequence s = (Sequence) decode("3022020180010100" + "0A0102" + "0303068040" + "0C02C3A4" + "1E04004100E4"
			+ "06082A864886F70D0205");
		assertEquals(7, s.size());
		// The single contents octet 80 has its high bit set, so the INTEGER reads as -128.
		assertEquals(-128, ((ASNInteger) s.get(0)).getBigInteger().intValue());
		assertFalse(((ASNBoolean) s.get(1)).getValue());
		assertEquals(2, ((ASNEnumerated) s.get(2)).getBigInteger().intValue());
		BitString bits = (BitString) s.get(3);
		assertEquals(6, bits.getUnusedBits());
		// Bits count from the top of the first octet after the unused count: 80 sets bit 0, and 40
		// in the next octet sets bit 9; 6 unused bits end the string after bit 9.
		assertTrue(bits.getBit(0) && bits.getBit(9) && !bits.getBit(1));
		assertEquals("\u00e4", s.get(4).format("", false));
		assertEquals("A\u00e4", s.get(5).format("", false));
		assertTrue(((AlgorithmId) s.get(6)).isEqualTo(AlgorithmId.ID_MD5));
	}

	@Test
	void decodesBerIndefiniteAndConstructedIntoDer() throws Exception {
		// An indefinite-length SEQUENCE holds a constructed OCTET STRING of two parts, 01 02 and
		// 03, and a context-tagged NULL; re-encoding gives definite lengths and one primitive
		// OCTET STRING.
		Sequence s = (Sequence) decode("3080" + "2480040201020401030000" + "A0020500" + "0000");
		assertArrayEquals(new byte[] { 1, 2, 3 }, ((OctetString) s.get(0)).getContents());
		assertEquals("30090403010203A0020500", der(s));
	}

	@Test
	void rejectsInvalidEncodings() {
		assertThrows(ParseException.class, () -> decode("01020000")); // BOOLEAN of two octets
		assertThrows(ParseException.class, () -> decode("0200")); // empty INTEGER
		assertThrows(ParseException.class, () -> decode("030108")); // 8 unused bits
		assertThrows(ParseException.class, () -> decode("300302")); // too short
		assertThrows(ParseException.class, () -> decode("02010100")); // bytes left
		// This constructed OCTET STRING holds an INTEGER. Decoding must accept it, since a
		// ParseException would not pass as an IOException, and only getContents fails.
		assertThrows(IOException.class, () -> ((OctetString) decode("24030201FF")).getContents());
	}
}
