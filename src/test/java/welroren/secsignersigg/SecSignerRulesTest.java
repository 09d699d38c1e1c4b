/*
 * Checks how SecSigner.hashAlgorithm maps a requested name to a JDK digest name: null and
 * "autoselect" give SHA-256, other spellings are normalised, and MD5 is refused with
 * SecSignerException.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * The rules signing rests on.
 */
class SecSignerRulesTest {

	@Test
	void hashAlgorithmChoice() throws Exception {
		assertEquals("SHA-256", SecSigner.hashAlgorithm(null));
		assertEquals("SHA-256", SecSigner.hashAlgorithm("autoselect"));
		assertEquals("SHA-384", SecSigner.hashAlgorithm("sha384"));
		assertEquals("SHA-1", SecSigner.hashAlgorithm("SHA-1"));
		assertThrows(SecSignerException.class, () -> SecSigner.hashAlgorithm("MD5"));
	}
}
