/*
 * Builds an EnvelopedData with Bouncy Castle for the test CA certificate and a SignedData with the
 * test card, decodes each with ASNWriter, and checks that ContentInfo yields an EnvelopedData for
 * the first only.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.junit.jupiter.api.Test;

import welroren.secsignersigg.TestPki;

/**
 * ContentInfo tells an EnvelopedData (an encrypted signature) from a SignedData, as the verifiers ask it.
 */
class ContentInfoTest {

	@Test
	void envelopedDataIsRecognisedAndSignedDataIsNot() throws Exception {
		CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
		// The content is encrypted with AES-256-CBC and the key is wrapped for the CA certificate;
		// the test reads only the outer structure and never decrypts.
		gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(TestPki.CA));
		byte[] enveloped = gen.generate(new CMSProcessableByteArray("secret".getBytes()),
			new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).build()).getEncoded();
		assertTrue(new ContentInfo((Sequence) ASNWriter.decode(enveloped)).getContent() instanceof EnvelopedData);
		byte[] signed = TestPki.signWithCard("doc".getBytes());
		// A SignedData from the test card must not be taken for encrypted content.
		assertFalse(new ContentInfo((Sequence) ASNWriter.decode(signed)).getContent() instanceof EnvelopedData);
	}
}
