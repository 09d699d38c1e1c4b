package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import welroren.secsignersigg.SecSignerConstants;

/**
 * Document type detection, which decides how a document is shown and signed,
 * and posting a form.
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

	@Test
	void postFormKeepsTheCharactersOfALongValue() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		StringBuilder received = new StringBuilder();
		server.createContext("/", ex -> {
			received.append(URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), "UTF-8"));
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		server.start();
		try {
			String value = "x" + "\u00e4".repeat(300000); // over 500000 bytes: posted in chunks, one ending within a character
			Hashtable<String, Object> form = new Hashtable<String, Object>();
			form.put("v", value.getBytes(StandardCharsets.UTF_8));
			FileAndUrlIo.postForm("http://localhost:" + server.getAddress().getPort() + "/", form, "UTF-8");
			assertEquals("v=" + value, received.toString());
		} finally {
			server.stop(0);
		}
	}
}
