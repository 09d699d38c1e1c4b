/*
 * Runs each digest class, loaded by name from this package, over the empty input, "abc" and a
 * million 'a' bytes, and compares lowercase hex with the expected values in the CSV rows. Each row
 * names the class and then gives the three hashes; the hex length of the first also fixes the
 * digest length in bytes.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The digests give the published test vectors of "", "abc" and a million "a".
 */
class DigestTest {

	@ParameterizedTest
	@CsvSource({
		"Md5Digest, d41d8cd98f00b204e9800998ecf8427e, 900150983cd24fb0d6963f7d28e17f72, 7707d6ae4e027c70eea2a935c2296f21",
		"RIPEMD160Digest, 9c1185a5c5e9fc54612808977ee8f548b2258d31, 8eb208f7e05d987a9b044a8e98c6b087f15a0bfc, 52783243c1697bdbe16d37f97f68f08325dc1528",
		"Sha512Digest, cf83e1357eefb8bdf1542850d66d8007d620e4050b5715dc83f4a921d36ce9ce47d0d13c5d85f2b0ff8318d2877eec2f63b931bd47417a81a538327af927da3e,"
			+ " ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f,"
			+ " e718483d0ce769644e2e42c7bc15b4638e1f98b13b2044285632a803afa973ebde0ff244877ea60a4cb0432ce577c31beb009c5c2c49aa2e4eadb217ad8cc09b",
		"Sha3384Digest, 0c63a75b845e4f7d01107d852e4c2485c51a50aaaa94fc61995e71bbee983a2ac3713831264adb47fb6bd1e058d5f004,"
			+ " ec01498288516fc926459f58e2c6ad8df9b473cb0fc08c2596da7cf0e49be4b298d88cea927ac7f539f1edf228376d25,"
			+ " eee9e24d78c1855337983451df97c8ad9eedf256c6334f8e948d252d5e0e76847aa0774ddb90a842190d2c558b4b8340",
		"Sha3512Digest, a69f73cca23a9ac5c8b567dc185a756e97c982164fe25859e0d1dcc1475c80a615b2123af1f5f94c11e3e9402c3ac558f500199d95b6d3e301758586281dcd26,"
			+ " b751850b1a57168a5693cd924b6b096e08f621827444f70d884f5d0240d2712e10e116e9192af3c91a7ec57647e3934057340b4cf408d5a56592f8274eec53f0,"
			+ " 3c3a876da14034ab60627c077bb98f7e120a2a5370212dffb3385a18d4f38859ed311d0a9d5141ce9cc5c66ee689b266a8aa18ace8282a0e0db596c90b0a7b87"
	})
	void givesPublishedVectors(String name, String empty, String abc, String millionA) throws Exception {
		// The name from the row is appended to the package name, so a row works only for a class
		// there with a no-argument constructor.
		AbstractHashFunction digest = (AbstractHashFunction) Class.forName("welroren.secsignerext." + name)
			.getDeclaredConstructor().newInstance();
		byte[] a = new byte[1000000];
		Arrays.fill(a, (byte) 'a');
		assertEquals(empty, hash(digest, new byte[0]));
		assertEquals(abc, hash(digest, "abc".getBytes(StandardCharsets.US_ASCII)));
		assertEquals(millionA, hash(digest, a));
		// Two hex digits make one byte; for example, 32 hex digits for MD5 mean 16 bytes.
		assertEquals(empty.length() / 2, digest.getDigestLength());
	}

	private static String hash(AbstractHashFunction digest, byte[] data) {
		// Each hash works on a copy, so the instance from the row never takes data and every input
		// starts from the initial state.
		AbstractHashFunction h = digest.copy();
		h.update(data);
		// Lowercased because the CSV values are lowercase, while HexFormatter gives uppercase, as
		// the ASN.1 tests expect.
		return HexFormatter.toHex(h.digestBytes()).toLowerCase();
	}
}
