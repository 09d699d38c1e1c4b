/*
 * Tests PDF signatures. The -pdf option writes a separate "-signed" copy, and the
 * "!!!embedinsamepdf!!!" marker appends a signature to the same file as an incremental update.
 * Verifying a PDF reports whether the signature holds and whether bytes were added after the last
 * signature. run prefixes the card and trusted-CA options and returns the message dialog texts
 * that the assertions search. One test skips main and calls SecSignerAdapter.signMulti directly,
 * to check that annotation settings reach the widget's rectangle and appearance stream. The PDF/A
 * marker on a folder is covered, as is refusing a non-PDF before any PIN request.
 */
package welroren.secsigner.ext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.pdf.PDFAnnotationDataItem;
import welroren.secsignersigg.SecSignerException;
import welroren.secsignersigg.SignatureRecord;

/**
 * Signatures embedded in PDF documents, their verification and the PDF/A check,
 * through SecSignerMain and SecSignerAdapter with the test card.
 */
class SecSignerMainPdfTest {

	@TempDir
	Path dir;

	/** Runs SecSignerMain with the test card and its CA trusted; returns the texts of the message dialogs. */
	private static String run(String... args) throws Exception {
		// Two fixed options come first, then the caller's arguments.
		String[] all = new String[args.length + 2];
		all[0] = SecSignerMainTest.CARD_OPTION;
		all[1] = SecSignerMainVerifyTest.TRUST_OPTION;
		System.arraycopy(args, 0, all, 2, args.length);
		try (Gui gui = new Gui(SecSignerMainTest.PIN)) {
			SecSignerMainTest.runMain(all);
			// Joining with newlines lets endsWith("Result: ...") test the last line of the last
			// dialog.
			return String.join("\n", gui.messages);
		}
	}

	private Path plainPdf(String name) throws Exception {
		// A new PDPage defaults to US Letter, 612 x 792 points, which the expected rectangles in
		// annotationOptionsReachTheAppearance rely on.
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage());
			doc.save(dir.resolve(name).toFile());
		}
		return dir.resolve(name);
	}

	@Test
	void pdfOptionWritesSignedPdfThatVerifies() throws Exception {
		// x.pdf stays as it is; the signed copy is x-signed.pdf.
		run("-pdf", plainPdf("x.pdf").toString());
		// Passing a signed PDF alone makes main verify it.
		String result = run(dir.resolve("x-signed.pdf").toString());
		assertTrue(result.contains("PDF signature 1") && result.contains("Erika Mustermann")
			&& result.contains("not changed after the last signature") && result.endsWith("Result: valid"), result);
	}

	@Test
	void signingSamePdfTwiceKeepsFirstSignatureValid() throws Exception {
		Path pdf = plainPdf("x.pdf");
		run(pdf + "~!!!embedinsamepdf!!!");
		byte[] once = Files.readAllBytes(pdf);
		// Signs the already signed file again, in place.
		run(pdf + "~!!!embedinsamepdf!!!");
		// The first signed bytes are a prefix of the twice-signed file, so the second signature
		// was appended and the first signature's byte range still covers unchanged bytes.
		assertArrayEquals(once, Arrays.copyOf(Files.readAllBytes(pdf), once.length));
		// No extra file was created in the folder.
		assertEquals(1, dir.toFile().list().length);
		String result = run(pdf + "~!!!verify!!!");
		assertTrue(result.contains("PDF signature 2") && !result.contains("INVALID") && result.endsWith("Result: valid"), result);
	}

	@Test
	void changesAfterSigningAreDetected() throws Exception {
		run("-pdf", plainPdf("x.pdf").toString());
		Path signed = dir.resolve("x-signed.pdf");
		byte[] pdf = Files.readAllBytes(signed);
		// Flipping one bit near the start changes bytes inside the signed range, so the signature
		// itself fails.
		pdf[10] ^= 1;
		Files.write(dir.resolve("inside-signed.pdf"), pdf);
		String result = run(dir.resolve("inside-signed.pdf").toString());
		assertTrue(result.contains("Signature: INVALID") && result.endsWith("Result: INVALID"), result);

		// Second case: the signature is intact, but an incremental update is appended after it.
		try (PDDocument doc = Loader.loadPDF(signed.toFile())) {
			doc.getDocumentCatalog().getCOSObject().setString(COSName.LANG, "de");
			// saveIncremental writes only objects marked for update; without this flag the
			// language change would not be written.
			doc.getDocumentCatalog().getCOSObject().setNeedToBeUpdated(true);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.saveIncremental(out);
			Files.write(dir.resolve("updated-signed.pdf"), out.toByteArray());
		}
		result = run(dir.resolve("updated-signed.pdf").toString());
		// The signature still checks as valid because its range is untouched, yet the overall
		// result is INVALID because of the appended change.
		assertTrue(result.contains("Signature: valid") && result.contains("CHANGED after the last signature")
			&& result.endsWith("Result: INVALID"), result);
	}

	private static PDFAnnotationDataItem annotation(boolean textOverlay, boolean transparent, int position) throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 20 x 10 RGB image, all black since a new BufferedImage starts zeroed, serves as the
		// background.
		ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", png);
		PDFAnnotationDataItem item = new PDFAnnotationDataItem();
		item.setPdfDisplayAnnotation(true);
		item.setPdfSigBackgroundImage(png.toByteArray());
		item.setPdfSigBackgroundImageTextOverlay(textOverlay);
		item.setPdfTransparentBackground(transparent);
		item.setPdfSigPosition(Integer.valueOf(position));
		item.setPdfSigReason("Approved");
		item.setPdfSigLocation("Hamburg");
		item.setPdfSigShowDate(true);
		return item;
	}

	@Test
	void annotationOptionsReachTheAppearance() throws Exception {
		// topLeft uses position 1 with a text overlay and an explicit 200 x 60 size; bottomRight
		// uses position 12, a transparent background, no overlay and the default size.
		PDFAnnotationDataItem topLeft = annotation(true, false, 1), bottomRight = annotation(false, true, 12);
		topLeft.setPdfSigWidth(200);
		topLeft.setPdfSigHeight(60);
		// Only the first value, font size 11, is checked below, as "11 Tf" in the appearance
		// stream.
		topLeft.setPdfSigTextSizeAndPosition("11,5,5");
		byte[] pdf = Files.readAllBytes(plainPdf("x.pdf"));
		SignatureRecord[] recs = new SignatureRecord[2];
		for (int i = 0; i < recs.length; i++) {
			recs[i] = new SignatureRecord();
			recs[i].setDocument(pdf);
			// With type 3, each record's signature comes back as a whole signed PDF, which is
			// loaded below.
			recs[i].setSignatureFormatType(3);
			recs[i].setPDFAnnotation(0 == i ? topLeft : bottomRight);
		}
		Properties card = new Properties();
		// The adapter gets the card file as a property, just as CARD_OPTION passes it on the
		// command line.
		card.setProperty("CardPseFile", new File("stubs/card/testcard.p12").getAbsolutePath());
		SecSignerAdapter adapter = new SecSignerAdapter("SecSigner", card, "src/main/resources/secsigner.properties");
		try (Gui gui = new Gui(SecSignerMainTest.PIN)) {
			// Both records are signed in one call, with Gui answering the PIN dialog.
			adapter.signMulti(recs, null, null);
		} finally {
			adapter.close();
		}
		// Expected x, y, width and height on the 612 x 792 page. Top-left sits 20 points in, so y
		// = 792 - 20 - 60 = 712 at 200 x 60. Bottom-right uses a 220 x 70 default, 20 points from
		// the corner, so x = 612 - 20 - 220 = 372 and y = 20.
		float[][] expected = { { 20, 792 - 20 - 60, 200, 60 }, { 612 - 20 - 220, 20, 220, 70 } };
		for (int i = 0; i < recs.length; i++) {
			try (PDDocument doc = Loader.loadPDF(recs[i].getSignature())) {
				assertEquals("Approved", doc.getLastSignatureDictionary().getReason());
				assertEquals("Hamburg", doc.getLastSignatureDictionary().getLocation());
				PDAnnotationWidget widget = doc.getSignatureFields().get(0).getWidgets().get(0);
				// The widget is the same object as the page's first annotation, so it is placed on
				// page 1.
				assertEquals(widget.getCOSObject(), doc.getPage(0).getAnnotations().get(0).getCOSObject());
				PDRectangle r = widget.getRectangle();
				assertArrayEquals(expected[i], new float[] { r.getLowerLeftX(), r.getLowerLeftY(), r.getWidth(), r.getHeight() });
				PDAppearanceStream ap = widget.getNormalAppearanceStream();
				String content = new String(ap.getContentStream().toByteArray(), StandardCharsets.ISO_8859_1);
				// The first XObject of the appearance is an image, so the background is present in
				// both variants.
				assertTrue(ap.getResources().isImageXObject(ap.getResources().getXObjectNames().iterator().next()));
				// With the overlay, the text lines are drawn at size 11 together with a rectangle;
				// without the overlay, neither text nor a rectangle appears.
				if (0 == i)
					assertTrue(content.contains("11 Tf") && content.contains("(Signed by Erika Mustermann) Tj")
						&& content.contains("(Date: ") && content.contains("(Reason: Approved) Tj")
						&& content.contains("(Location: Hamburg) Tj") && content.contains(" re"), content);
				else
					assertFalse(content.contains("Tj") || content.contains(" re"), content);
			}
		}
	}

	@Test
	void verifyPdfaMarkerReportsEachDocument() throws Exception {
		// The folder holds one PDF, one text file and a subfolder.
		plainPdf("plain.pdf");
		Files.write(dir.resolve("notes.txt"), "notes".getBytes());
		Files.createDirectory(dir.resolve("sub"));
		// Each entry is reported under an "== name ==" header; a blank PDFBox document fails
		// PDF/A-1b.
		String result = run(dir + "~!!!verifypdfa!!!");
		assertTrue(result.contains("== plain.pdf ==\nDoes NOT conform to PDF/A-1b:") && result.contains("== notes.txt ==\nNot a PDF")
			&& result.endsWith("Result: NOT PDF/A"), result);
	}

	@Test
	void pdfOptionRefusesOtherDocumentsBeforeThePin() throws Exception {
		Path notes = Files.write(dir.resolve("notes.txt"), "notes".getBytes());
		try (Gui gui = new Gui(SecSignerMainTest.PIN)) {
			SecSignerException e = assertThrows(SecSignerException.class,
				() -> SecSignerMainTest.runMain(SecSignerMainTest.CARD_OPTION, "-pdf", notes.toString()));
			assertTrue(e.getMessage().contains("Not a PDF"), e.getMessage());
			// No PIN dialog shows that the PDF check runs before the card is asked for a PIN.
			assertEquals(0, gui.pinDialogs);
		}
	}
}
