package welroren.secsignersigg;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.ExternalSigningSupport;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.preflight.PreflightDocument;
import org.apache.pdfbox.preflight.ValidationResult;
import org.apache.pdfbox.preflight.exception.SyntaxValidationException;
import org.apache.pdfbox.preflight.parser.PreflightParser;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cms.CMSSignedData;

import welroren.pdf.PDFAnnotationDataItem;
import welroren.secsignerext.Log;
import welroren.secsignerext.StringUtil;

/**
 * Signatures embedded in PDF documents (signatureFormatType 3) with Apache PDFBox:
 * signing as an incremental update, verifying every signature of a PDF, and the
 * PDF/A check with PDFBox preflight.
 */
class PdfSignatures {

	/** Bytes reserved in the PDF for the CMS signature */
	private static final int SIGNATURE_SIZE = 0x4000;
	/** Size of a visible signature field and its distance from the page edge, in points */
	private static final int WIDTH = 220, HEIGHT = 70, MARGIN = 20;

	/**
	 * Signs a PDF: a detached CMS signature over the byte range, embedded as an
	 * incremental update so that earlier signatures stay valid.
	 * @param signer the signer with the open card
	 * @param rec the record; its PDFAnnotationDataItem decides a visible field, reason and location
	 * @param extraCerts further certificates and attribute certificates for the SignedData
	 * @return the signed PDF
	 */
	static byte[] sign(SecSigner signer, SignatureRecord rec, List<Object> extraCerts)
		throws SecSignerException {
		PDFAnnotationDataItem item = rec.getPDFAnnotation();
		// SignatureOptions holds the visual-signature template stream, so it is closed with the
		// document.
		try (PDDocument doc = Loader.loadPDF(rec.getDocument()); SignatureOptions options = new SignatureOptions()) {
			PDSignature sig = new PDSignature();
			sig.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
			// adbe.pkcs7.detached: the CMS covers the byte range and does not embed it, hence
			// embed false at signCms below.
			sig.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
			sig.setName(commonName(signer.signatureCertificate()));
			// Also the date shown in a visible field.
			sig.setSignDate(Calendar.getInstance());
			if (null != item) {
				sig.setReason(item.getPdfSigReason());
				sig.setLocation(item.getPdfSigLocation());
			}
			// Space for the encoded CMS from signCms, 0x4000 = 16384 bytes. A larger CMS, for
			// instance with a long certificate chain, does not fit.
			options.setPreferredSignatureSize(SIGNATURE_SIZE);
			// Must come before addSignature, which takes the visual signature and page from the
			// options.
			if (null != item && item.isPdfDisplayAnnotation())
				visibleField(doc, sig, item, options);
			doc.addSignature(sig, options);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Writes the incremental update with a placeholder for the signature; getContent()
			// gives the bytes of the byte range.
			ExternalSigningSupport external = doc.saveIncrementalForExternalSigning(out);
			// A separate record, so signCms signs the byte range and not the whole PDF, and the
			// caller's record keeps its document.
			SignatureRecord range = new SignatureRecord();
			range.setDocument(external.getContent().readAllBytes());
			range.setHashAlgorithm(rec.getHashAlgorithm());
			range.setPssPadding(rec.isPssPadding());
			range.setIncludeSignersCertificate(rec.getIncludeSignersCertificate());
			range.setDescription(rec.getDescription());
			external.setSignature(signer.signCms(range, false, extraCerts));
			if (null != range.getTimestamp())
				rec.setTimestamp(range.getTimestamp());
			// out holds the complete signed PDF only once setSignature has filled in the
			// placeholder.
			return out.toByteArray();
		} catch (IOException e) {
			Log.exception(e);
			throw new SecSignerException("Cannot sign the PDF " + rec.getDescription() + ": " + e.getMessage());
		}
	}

	private static String commonName(X509Certificate cert) {
		RDN[] cn = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()).getRDNs(BCStyle.CN);
		// The first CN of the subject, else the whole subject name.
		return cn.length > 0 ? IETFUtils.valueToString(cn[0].getFirst().getValue()) : cert.getSubjectX500Principal().getName();
	}

	/**
	 * Places the visible signature field as the item says: position 1 to 6 left, centre,
	 * right at the top, then at the bottom of the first page, 7 to 12 the same on the last page.
	 */
	private static void visibleField(PDDocument doc, PDSignature sig, PDFAnnotationDataItem item, SignatureOptions options)
		throws IOException {
		// Null, or a position outside 1 to 12, gives 12: bottom right of the last page.
		int pos = null == item.getPdfSigPosition() ? 0 : item.getPdfSigPosition().intValue();
		if (pos < 1 || pos > 12)
			pos = 12;
		int pageIndex = pos <= 6 ? 0 : doc.getNumberOfPages() - 1;
		PDRectangle box = doc.getPage(pageIndex).getCropBox();
		float w = item.getPdfSigWidth() > 0 ? item.getPdfSigWidth() : WIDTH;
		float h = item.getPdfSigHeight() > 0 ? item.getPdfSigHeight() : HEIGHT;
		// The column is (pos - 1) % 3: 0 left, 1 centre, 2 right. For a crop box 612 wide, w 220
		// and margin 20, the free width is 352, so x is 20, 196 or 372, and the right field ends
		// 20 points from the edge.
		float x = box.getLowerLeftX() + MARGIN + ((pos - 1) % 3) * (box.getWidth() - w - 2 * MARGIN) / 2;
		// Positions 1–3 and 7–9 are the top row. On a crop box 792 high with h 70, the top row
		// gives y 702 and the bottom row y 20.
		float y = (pos - 1) % 6 < 3 ? box.getUpperRightY() - MARGIN - h : box.getLowerLeftY() + MARGIN;
		List<String> lines = new ArrayList<String>();
		lines.add("Signed by " + sig.getName());
		if (item.isPdfSigShowDate())
			lines.add("Date: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z").format(sig.getSignDate().getTime()));
		if (null != sig.getReason())
			lines.add("Reason: " + sig.getReason());
		if (null != sig.getLocation())
			lines.add("Location: " + sig.getLocation());
		options.setVisualSignature(new ByteArrayInputStream(
			template(doc.getPage(pageIndex).getMediaBox(), new PDRectangle(x, y, w, h), item, lines)));
		options.setPage(pageIndex);
	}

	/**
	 * A one-page PDF holding the signature field with its appearance, which PDFBox copies into the document.
	 */
	private static byte[] template(PDRectangle mediaBox, PDRectangle rect, PDFAnnotationDataItem item, List<String> lines)
		throws IOException {
		try (PDDocument t = new PDDocument()) {
			PDPage page = new PDPage(mediaBox);
			t.addPage(page);
			PDAcroForm form = new PDAcroForm(t);
			t.getDocumentCatalog().setAcroForm(form);
			PDSignatureField field = new PDSignatureField(form);
			// Marks the form as holding signatures that may only be appended to.
			form.setSignaturesExist(true);
			form.setAppendOnly(true);
			form.getCOSObject().setDirect(true);
			form.getFields().add(field);
			PDAnnotationWidget widget = field.getWidgets().get(0);
			widget.setRectangle(rect);
			float w = rect.getWidth(), h = rect.getHeight();
			PDFormXObject xobject = new PDFormXObject(new PDStream(t));
			xobject.setResources(new PDResources());
			xobject.setFormType(1);
			// The appearance is drawn in the field's own coordinates, from 0,0 to w,h.
			xobject.setBBox(new PDRectangle(w, h));
			PDAppearanceDictionary appearance = new PDAppearanceDictionary();
			appearance.getCOSObject().setDirect(true);
			PDAppearanceStream stream = new PDAppearanceStream(xobject.getCOSObject());
			appearance.setNormalAppearance(stream);
			widget.setAppearance(appearance);
			// Drawing order: fill, image, text, border. Each later layer lies on top of the
			// earlier ones.
			try (PDPageContentStream cs = new PDPageContentStream(t, stream)) {
				if (!item.isPdfTransparentBackground()) {
					cs.setNonStrokingColor(new Color(0.93f, 0.95f, 1f));
					cs.addRect(0, 0, w, h);
					cs.fill();
				}
				byte[] image = item.getPdfSigBackgroundImage();
				if (null != image)
					cs.drawImage(PDImageXObject.createFromByteArray(t, image, "background"), 0, 0, w, h);
				// With a background image, text is drawn only if an overlay is asked for.
				if (null == image || item.isPdfSigBackgroundImageTextOverlay())
					text(cs, h, item.getPdfSigTextSizeAndPosition(), lines);
				if (!item.isPdfTransparentBackground()) {
					cs.setStrokingColor(Color.GRAY);
					// Inset by half a point so a 1-point stroke stays inside the bounding box.
					cs.addRect(0.5f, 0.5f, w - 1, h - 1);
					cs.stroke();
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			t.save(out);
			return out.toByteArray();
		}
	}

	/**
	 * Writes the lines; sizeAndPosition is "size[,x,y]" in points, x from the left and y from the top of the field.
	 */
	private static void text(PDPageContentStream cs, float h, String sizeAndPosition, List<String> lines) throws IOException {
		// Defaults: 8-point text, 4 points from the left and 4 from the top of the field.
		float[] v = { 8, 4, 4 };
		// Commas, semicolons or whitespace separate the values, and values after the third are
		// ignored. An empty string yields one empty part, which keeps the defaults with a warning.
		String[] parts = null == sizeAndPosition ? new String[0] : sizeAndPosition.trim().split("[,;\\s]+");
		for (int i = 0; i < parts.length && i < v.length; i++) {
			try {
				// A value that is not a number keeps its default.
				v[i] = Float.parseFloat(parts[i]);
			} catch (NumberFormatException e) {
				Log.warn("PDFAnnotation.sigTextSizeAndPosition: not a number: " + parts[i]);
			}
		}
		PDFont font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
		cs.beginText();
		cs.setNonStrokingColor(Color.BLACK);
		cs.setFont(font, v[0]);
		// Line spacing is 1.2 times the font size: 9.6 points for 8-point text.
		cs.setLeading(v[0] * 1.2f);
		// Baseline of the first line: h − y − size, so 70 − 4 − 8 = 58 with the defaults.
		cs.newLineAtOffset(v[1], h - v[2] - v[0]);
		for (String line : lines) {
			StringBuilder shown = new StringBuilder();
			for (char c : line.toCharArray()) {
				try {
					// A character Helvetica cannot encode is shown as '?', so showText does not
					// fail for the whole line.
					font.encode(String.valueOf(c));
					shown.append(c);
				} catch (IllegalArgumentException e) {
					shown.append('?');
				}
			}
			cs.showText(shown.toString());
			cs.newLine();
		}
		cs.endText();
	}

	/** @return whether the data is a PDF: starts with %PDF- */
	static boolean isPdf(byte[] data) {
		// Exactly five bytes "%PDF-" count as not a PDF; more than five are needed.
		return null != data && data.length > 5 && new String(data, 0, 5, StandardCharsets.ISO_8859_1).equals("%PDF-");
	}

	/**
	 * Verifies every signature of a PDF: that its byte range covers the document except
	 * the signature, and its CMS signature over that range; then whether the document
	 * was changed after the last signature.
	 * @param verifier the verifier that checks the CMS signatures and keeps the report
	 * @param rec the record whose signature is the PDF
	 * @param ocspMandatory whether a signature needs an OCSP response for its certificate
	 * @return the status
	 */
	static int verify(SignatureVerifier verifier, SignatureRecord rec, boolean ocspMandatory) throws SecSignerException {
		byte[] pdf = rec.getSignature();
		try (PDDocument doc = Loader.loadPDF(pdf)) {
			List<PDSignature> sigs = doc.getSignatureDictionaries();
			// A PDF without signatures counts as status 2.
			if (sigs.isEmpty()) {
				verifier.line("The PDF holds no signature.");
				return 2;
			}
			int status = 1;
			long end = 0;
			for (int i = 0; i < sigs.size(); i++) {
				PDSignature sig = sigs.get(i);
				verifier.line("PDF signature " + (i + 1) + (null == sig.getReason() ? "" : ", reason: " + sig.getReason())
					+ (null == sig.getLocation() ? "" : ", location: " + sig.getLocation()));
				int[] br = sig.getByteRange();
				// A valid range is [0, a, b, c]: it starts at 0, the gap from a to b−1 holds the
				// hex contents between '<' and '>', and b + c stays within the file. The sum is
				// taken as a long so it cannot overflow.
				if (null == br || br.length != 4 || br[0] != 0 || br[1] < 1 || br[2] <= br[1] || br[3] < 0
					|| (long) br[2] + br[3] > pdf.length || pdf[br[1]] != '<' || pdf[br[2] - 1] != '>') {
					verifier.line("  Byte range INVALID: it does not cover the document except the signature.");
					status = SignatureVerifier.worse(status, 2);
					// An invalid range is reported and its CMS is not checked.
					continue;
				}
				// The furthest byte any valid range reaches. If no range is valid, end stays 0 and
				// the document counts as changed.
				end = Math.max(end, (long) br[2] + br[3]);
				SignatureRecord range = new SignatureRecord();
				range.setDocument(sig.getSignedContent(pdf));
				status = SignatureVerifier.worse(status,
					verifier.verifyCms(new CMSSignedData(ContentInfo.getInstance(
						new ASN1InputStream(sig.getContents(pdf)).readObject())), range, ocspMandatory));
			}
			// Bytes beyond the last signed range, such as a later incremental update, make the
			// result status 2.
			if (end != pdf.length) {
				verifier.line("The document was CHANGED after the last signature.");
				status = SignatureVerifier.worse(status, 2);
			} else
				verifier.line("The document was not changed after the last signature.");
			return status;
		} catch (SecSignerException e) {
			// Rethrown as it is, so its status is kept and it is not wrapped like the other
			// exceptions.
			throw e;
		} catch (Exception e) {
			Log.exception(e);
			throw new SecSignerException("Cannot read the signatures of the PDF: " + e.getMessage());
		}
	}

	/**
	 * Checks each record's document for PDF/A-1b conformance with PDFBox preflight.
	 * @return status 1 if all conform, else 2, and the findings
	 */
	static SecSignerVerifyResult checkPdfA(SignatureRecord[] records) {
		StringBuilder text = new StringBuilder();
		int status = 1;
		for (int i = 0; i < records.length; i++) {
			SignatureRecord rec = records[i];
			text.append("== ").append(null == rec.getDocumentFileName() ? "Document " + (i + 1) : rec.getDocumentFileName()).append(" ==\n");
			if (!StringUtil.isPdf(rec.getDocument())) {
				text.append("Not a PDF document.\n");
				status = 2;
				continue;
			}
			ValidationResult result;
			try (PreflightDocument doc = (PreflightDocument) new PreflightParser(
				new RandomAccessReadBuffer(rec.getDocument())).parse()) {
				result = doc.validate();
			} catch (SyntaxValidationException e) {
				// Syntax errors of the file come with a result and are reported as findings, not
				// as an unreadable PDF.
				result = e.getResult();
			} catch (Exception e) {
				text.append("Not PDF/A: the PDF cannot be checked: ").append(e.getMessage()).append('\n');
				status = 2;
				continue;
			}
			if (result.isValid()) {
				text.append("Conforms to PDF/A-1b.\n");
				continue;
			}
			status = 2;
			text.append("Does NOT conform to PDF/A-1b:\n");
			List<ValidationResult.ValidationError> errors = result.getErrorsList();
			// At most ten errors are listed; the rest are only counted.
			for (int j = 0; j < errors.size() && j < 10; j++)
				text.append("  ").append(errors.get(j).getErrorCode()).append(": ").append(errors.get(j).getDetails()).append('\n');
			if (errors.size() > 10)
				text.append("  ... and ").append(errors.size() - 10).append(" more\n");
		}
		text.append("\nResult: ").append(1 == status ? "PDF/A" : "NOT PDF/A");
		Log.info("PDF/A check status " + status + ":\n" + text);
		return new SecSignerVerifyResult(status, text.toString());
	}
}
