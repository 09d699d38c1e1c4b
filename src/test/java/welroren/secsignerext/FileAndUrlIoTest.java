package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import welroren.secsignersigg.SecSignerConstants;

/**
 * Document type detection, which decides how a document is shown and signed.
 */
class FileAndUrlIoTest {

	private static Integer type(String content, String name) {
		return FileAndUrlIo.detectDataType(content.getBytes(StandardCharsets.ISO_8859_1), name, name);
	}

	@Test
	void detectsDocumentTypes() {
		assertEquals(SecSignerConstants.SIGNDATATYPE_XML, type("<?xml version=\"1.0\"?><a/>", "a.xml"));
		assertEquals(SecSignerConstants.SIGNDATATYPE_HTML, type("<html><body>x</body></html>", "a.html"));
		assertEquals(SecSignerConstants.SIGNDATATYPE_RTF, type("{\\rtf1 x}", "a.rtf"));
		assertEquals(SecSignerConstants.SIGNDATATYPE_PDF, type("%PDF-1.4\n", "a.pdf"));
		assertEquals(SecSignerConstants.SIGNDATATYPE_ZIP, type("PK\u0003\u0004xxxx", "a.zip"));
		assertEquals(SecSignerConstants.SIGNDATATYPE_IMAGE, type("\u0089PNG\r\n\u001a\n....", "a.png"));
		assertEquals(SecSignerConstants.SIGNDATATYPE_PLAINTEXT, type("Just text.\n", "a.txt"));
		assertEquals(SecSignerConstants.SIGNDATATYPE_BINARY, type("\u0000\u0001\u0002\u00ff", "a.bin"));
	}
}
