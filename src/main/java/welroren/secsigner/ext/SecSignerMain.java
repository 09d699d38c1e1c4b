/*
 * Drives a signing tool from the command line or as an applet. It parses arguments into sources,
 * overriding properties and an output target, then signs, verifies, encrypts or checks one file or
 * a whole directory through a SecSignerAdapter. Each source carries its operation as an appended
 * marker such as "~!!!embedinpdf!!!", which init strips before dispatching. Signing builds
 * SignatureRecord objects from files, hands them to the adapter in one batch, and writeOutputs
 * then places signature, encrypted signature and timestamp files beside the documents.
 * Verification rebuilds records from a signature file and its companion document, .tsr, .ors and
 * .ers files, and processRecords writes what comes back. initAdapter must run before init, because
 * every path uses the adapter it creates.
 */
package welroren.secsigner.ext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JApplet;
import javax.swing.JFrame;

import welroren.secsignerext.Base64;
import welroren.secsignerext.AppletNavigator;
import welroren.secsignerext.ByteArrays;
import welroren.secsignerext.ConfigBSelector;
import welroren.secsignerext.FileAndUrlIo;
import welroren.secsignerext.FileNameUtil;
import welroren.secsignerext.Log;
import welroren.secsignerext.MessageDialog;
import welroren.secsignerext.Messages;
import welroren.secsignerext.SignatureTimeParser;
import welroren.secsignerext.StreamUtil;
import welroren.secsignerext.StringUtil;
import welroren.secsignerext.TimestampToken;
import welroren.secsignersigg.SecSignerConstants;
import welroren.secsignersigg.SecSignerException;
import welroren.secsignersigg.SignatureRecord;

/**
 * Extension of SecSigner functionality: Management of multiple files.
 * Provides command line for directory signature, drag-and-drop, verifications.
 */
public class SecSignerMain extends JApplet {

    /**
     * Set by initAdapter; every other method uses it without a null check, so initAdapter must run
     * first.
     */
    private SecSignerAdapter adapter;
    /**
     * When true, writeOutputs writes the signature over the document itself and skips the renaming
     * that avoids existing files; init sets it only for the same-PDF embedding marker.
     */
    boolean signInPlace = false;


    //  URL, an die der Browser nach Programmtermination gehen soll
    private String finishUrl, finishUrlTarget, errorUrl, errorUrlTarget;

    /**
     * Builds the adapter and returns the sources found by parseArguments. As an applet there is no
     * base directory and the applet itself is passed to the adapter. On the command line the base
     * is the directory holding SecSigner.jar on the class path, and the properties file is looked
     * up there. A missing archive is logged and rethrown as SecSignerException.
     */
    private final String[] initAdapter(boolean isApplet, String[] args) throws SecSignerException {
        String propsName = ConfigBSelector.isUseConfigB() ? "secsignerB.properties" : "secsigner.properties";
        String baseUrl;
        if (isApplet) {
            baseUrl = null;
        } else {
            try {
                // findClassPathDir locates the jar on the class path; the absolute path of the
                // returned directory becomes the base for the properties file.
                baseUrl = (new FileAndUrlIo()).findClassPathDir("SecSigner.jar").getAbsolutePath();
            } catch (IOException e) {
                Log.error(e);
                throw new SecSignerException("Program archive not found: " + e.getMessage());
            }
        }
        // Filled by parseArguments with each accepted -key=value option, then handed to the
        // adapter together with the properties file path.
        Properties overridingProps = new Properties();
        String[] sources = parseArguments(args, overridingProps);
        // The properties path is the base directory, a '/' and the file name chosen by
        // ConfigBSelector.
        adapter = new SecSignerAdapter(baseUrl, overridingProps, baseUrl
                + '/' + propsName, isApplet ? this : null);
        return sources;
    }

    /**
     * Run as applet.
     * After execution of SecSigner the call adapter.close() ends the applet context.
     */
    public void start() {
        super.start();
        try {
            // The returned sources are ignored, because the applet always works through drag and
            // drop: init gets null sources below.
            initAdapter(true, null);
            //  Update goto-url and -target
            loadUrlParameters();
            //  Run again as long as the dialog asks for it
            for (boolean repeat = true; repeat; )
            {
                // With null args and null sources, init places the drag-and-drop window for a
                // single pass and returns; the dialog then decides whether another pass follows.
                init(null, null);
                MessageDialog dlg = new MessageDialog(adapter.getFrame(), Messages.get(10600000),Messages.get(10600012),null,null,true);
                dlg.setVisible(true);
                repeat = dlg.isRepeatRequested();
            }
            //  Fall back to a default finish URL
            if (null == finishUrl)
                finishUrl = "http://www.vendor.example";
            System.out.println("SecSignerApplet: Show FinishURL: " + finishUrl);
            AppletNavigator.showDocument(getDocumentBase(), getAppletContext(), finishUrl, finishUrlTarget);
        } catch (Exception e) {
            // Any failure during setup or a pass sends the browser to the ErrorURL when one was
            // given. Otherwise the error text is shown in a dialog on a throwaway frame, which is
            // disposed afterwards.
            if (null != errorUrl) {
                System.out.println("SecSignerApplet: Show CancelURL: " + errorUrl);
                AppletNavigator.showDocument(getDocumentBase(), getAppletContext(), errorUrl, errorUrlTarget);
            } else {
                JFrame f = new JFrame();
                new MessageDialog(f, "Error", e.toString()).setVisible(true);
                f.dispose();
            }
        }
        // Reached on both the success path and the error path, so the adapter is closed and the
        // applet torn down either way.
        stop();
    }

    /**
     * Close applet resources.
     */
    public void stop() {
        // Releases the adapter before the Swing components are removed and the applet is
        // destroyed.
        close();
        removeAll();
        destroy();
        super.stop();
    }

    /**
     * Reads the four applet parameters that decide where the browser goes after the run; empty
     * values count as absent.
     */
    protected void loadUrlParameters() {
        finishUrl = nullIfEmpty(getParameter("FinishURL"));
        System.out.println("SecSignerApplet: FinishURL=" + finishUrl);
        finishUrlTarget = nullIfEmpty(getParameter("FinishURLTarget"));
        System.out.println("SecSignerApplet: FinishURLTarget=" + finishUrlTarget);
        errorUrl = nullIfEmpty(getParameter("ErrorURL"));
        System.out.println("SecSignerApplet: ErrorURL=" + errorUrl);
        errorUrlTarget = nullIfEmpty(getParameter("ErrorURLTarget"));
        System.out.println("SecSignerApplet: ErrorURLTarget=" + errorUrlTarget);
    }

    private final String nullIfEmpty(String p)   {
        // Null stays null, a non-empty string is returned unchanged, and only the empty string
        // becomes null: "" gives null, "x" gives "x".
        return (null == p || 0 != p.length()) ? p : null;
    }


    /**
     * The path being processed, reset to null at the start of each pass of init's loop.
     */
    private String source = null;

    /**
     * Output path from -out. writeOutputs uses it for the next record it writes and then clears
     * it, so in a directory run only the first record goes there. parseArguments sets it again on
     * every parse, including the extra parse in loadCertificates.
     */
    private String target = null;

    /**
     * Signs a single file. It builds one record, sets the format code and the signature path, lets
     * the adapter sign, writes the results and, if configured, hands a mail link to the system.
     * certificates comes from loadCertificates and is passed unchanged to the adapter.
     */
    private final void signFile(File file, boolean doEncrypt, boolean doEmbedInPDF,
                                boolean doEmbedInXML, boolean doEmbedInSD,
                                byte[][] certificates) throws SecSignerException {
        // Encryption is signalled to the adapter by an empty certificate array; null means no
        // encryption.
        byte[][] encryptionCertificates = doEncrypt ? new byte[0][] : null;
        SignatureRecord[] arec = new SignatureRecord[1];
        // true: an existing signature beside the file is read as the old signature, instead of the
        // file being skipped as in directory runs (see createRecord).
        arec[0] = createRecord(file, true);
        // Format codes: 0 when no embedding flag is set, 3 for PDF, 4 for XML, 5 for embedding in
        // the signature data. When several flags are set, PDF wins over XML and XML over SD.
        int formatType = 0;
        if (doEmbedInPDF)   formatType = 3;
        else if (doEmbedInXML)   formatType = 4;
        else if (doEmbedInSD)   formatType = 5;
        arec[0].setSignatureFormatType(formatType);

        String url = file.getAbsolutePath();
        if (doEmbedInPDF) {
                String pdfExt = adapter.getExtOptions().getSignatureFileNameExtensionPresetPdf();
                // Cuts the last four characters, which fits a four-character extension such as
                // ".pdf": "/d/a.pdf" becomes "/d/a" plus the configured PDF extension.
                arec[0].setSignatureUrl(url.substring(0, url.length() - 4) + pdfExt);
        } else if (doEmbedInXML) {
                String xmlExt = adapter.getExtOptions().getSignatureFileNameExtensionPresetXml();
                // The same four-character cut for XML: "/d/a.xml" becomes "/d/a" plus the
                // configured XML extension.
                arec[0].setSignatureUrl(url.substring(0, url.length() - 4) + xmlExt);
        } else {
            boolean reuseSuffix = adapter.getExtOptions().isSuffixReplacedInSignature();
            int suffIdx = url.lastIndexOf(".");
            String sigExt = doEmbedInSD
                    ? adapter.getExtOptions().getSignatureFileNameExtensionPresetEmbeddedPkcs7()
                    : adapter.getExtOptions().getSignatureFileNameExtensionPresetPkcs7();
            // With suffix replacement on, "/d/a.txt" becomes "/d/a" plus sigExt; with it off,
            // sigExt is appended to the whole name. suffIdx > 0 leaves a path whose only dot is
            // its first character unchanged.
            if (reuseSuffix && suffIdx > 0)   url = url.substring(0, suffIdx);
            arec[0].setSignatureUrl(url + sigExt);
        }

        // writeOutputs afterwards reads the signature, ciphered signature and timestamp from this
        // same record.
        adapter.signMulti(arec, encryptionCertificates, certificates);

        writeOutputs(arec[0], doEncrypt, doEmbedInPDF, doEmbedInXML, doEmbedInSD);

        // For a format-0 result the mail body names both the signature path and the document path;
        // for embedded formats it names only the signature path.
        if (adapter.getExtOptions().isMailSignatures()) {
            String bodyText = arec[0].getSignatureUrl();
            if (arec[0].getSignatureFormatType() == 0)
                bodyText += ", " +  arec[0].getDocumentUrl();
            sendMail(bodyText);
        }
    }

    /**
     * Opens a mailto link through the configured rundll program with url.dll's
     * FileProtocolHandler. Subject and body are URL-encoded as UTF-8, and the '+' that URLEncoder
     * produces for spaces becomes %20, which mailto handlers read as a space. Any failure,
     * including the exception thrown on a system that is not Windows, is only logged as a warning.
     */
    private final void sendMail(String dynMailBody) throws SecSignerException {
        String mailTo = adapter.getExtOptions().getSignatureMailRecipient();
        String mailSubject = adapter.getExtOptions().getSignatureMailSubject();
        String mailBody = adapter.getExtOptions().getSignatureMailBody();
        String runDll = adapter.getExtOptions().getSignatureMailRunDLL();

        // Appends the dynamic part to the configured body as "[label: paths]" followed by a blank
        // line.
        mailBody += "[" + Messages.get(10600029) + ": " + dynMailBody + "]\n\n";

        try {
            if (System.getProperty("os.name").toLowerCase().indexOf("windows") < 0)
                throw new Exception("Mail is supported for Windows only.");
            Runtime.getRuntime().exec(new String[]{
                runDll,
                "url.dll,FileProtocolHandler",
                "mailto:" + mailTo + "?Subject=" + URLEncoder.encode(mailSubject, "UTF-8").replace("+", "%20")
                    + "&Body=" + URLEncoder.encode(mailBody, "UTF-8").replace("+", "%20")
            },null);
        } catch (Exception e) {
            // An exception without a message is logged through its toString.
            Log.warn(null == e.getMessage() ? "" + e : e.getMessage());
        }
    }

    /**
     * Writes the outputs of one signed record. The signature path is chosen in this order: the
     * one-shot -out target, the document itself when signing in place, the path already on the
     * record, and finally a name derived from the document path as in signFile. A null document
     * URL is rejected before anything is written.
     */
    private final void writeOutputs(SignatureRecord rec, boolean doEncrypt, boolean doEmbedInPDF, boolean doEmbedInXML, boolean doEmbedInSD) throws SecSignerException {
        String documentUrl = rec.getDocumentUrl();
        if (null == documentUrl)
            throw new SecSignerException("Error: Missing document URL.");
        String signatureUrl;
        if (null != target) {
            signatureUrl = target;
            // Cleared so that later records of the same run fall back to their own paths.
            target = null;
        } else if (signInPlace) {
            // Same url as document
            signatureUrl = documentUrl;
        } else if (rec.getSignatureUrl() != null) {
            signatureUrl = rec.getSignatureUrl();
        } else if (doEmbedInPDF) {
                String pdfExt = adapter.getExtOptions().getSignatureFileNameExtensionPresetPdf();
                signatureUrl = documentUrl.substring(0, documentUrl.length() - 4) + pdfExt;
        } else if (doEmbedInXML) {
                String xmlExt = adapter.getExtOptions().getSignatureFileNameExtensionPresetXml();
                signatureUrl = documentUrl.substring(0, documentUrl.length() - 4) + xmlExt;
        } else {
            boolean reuseSuffix = adapter.getExtOptions().isSuffixReplacedInSignature();
            int suffIdx = documentUrl.lastIndexOf(".");
            String sigExt = doEmbedInSD
                ? adapter.getExtOptions().getSignatureFileNameExtensionPresetEmbeddedPkcs7()
                : adapter.getExtOptions().getSignatureFileNameExtensionPresetPkcs7();
            signatureUrl = (reuseSuffix && suffIdx > 0 ? documentUrl.substring(0, suffIdx) : documentUrl) + sigExt;
        }

        File sigFile = new File(signatureUrl);
        String timestampFileUrl = documentUrl.concat(".tsr");
        // While the chosen name is taken and replacement is off, both names are bumped together:
        // "a.txt.p7s" becomes "a.txt_2.p7s", then "a.txt_3.p7s", and "a.txt.tsr" becomes
        // "a.txt_2.tsr", then "a.txt_3.tsr". Signing in place never renames, because its target is
        // the document.
        while (!signInPlace && sigFile.exists() && !adapter.getExtOptions().isSignatureReplacementAllowed()) {
            signatureUrl = incrementFileName(signatureUrl);
            sigFile = new File(signatureUrl);
            // the time-stamp is numbered like its signature (doc.txt_2.tsr)
            timestampFileUrl = incrementFileName(timestampFileUrl);
        }

        File sigEncFile = null;
        // When encrypting, output goes to the document path plus the configured encrypted
        // extension, and the plain signature is not written.
        if (doEncrypt) {
            String encExt = adapter.getExtOptions().getEncryptedFileNameExtensionPreset();
            sigEncFile = new File(documentUrl + encExt);
        }

        if (null == sigEncFile) {
            try {
                // The frame is passed only when neither in-place signing nor automatic replacement
                // is set; with either, null is passed.
                FileAndUrlIo.writeFile(sigFile, rec.getSignature(), (signInPlace || adapter.getExtOptions().isSignatureReplacementAutomatic()) ? null : adapter.getFrame());
            } catch (Exception e) {
                throw new SecSignerException("Cannot write signature into file '" + sigFile.getAbsolutePath() + "': " + e);
            }

        }

        try {
            // Written only when the adapter produced a ciphered signature.
            byte[] sigCiphered = rec.getSignatureCiphered();
            if (null != sigCiphered)
                FileAndUrlIo.writeFile(sigEncFile, sigCiphered, adapter.getFrame());
        } catch (Exception e) {
            throw new SecSignerException("Cannot write encrypted signature into file '" + sigFile.getAbsolutePath() + "': " + e);
        }

        // A timestamp on the record lands at the .tsr path, which may have been renumbered above.
        byte[] timeStampToken = rec.getTimestamp();
        if (null != timeStampToken) {
            try {
                FileAndUrlIo.writeFile(timestampFileUrl, timeStampToken, adapter.getFrame());
            } catch (Exception e) {
                throw new SecSignerException("Cannot write timestamp into file '" + timestampFileUrl + "': " + e);
            }
        }

        // After embedding into a PDF the original document may be deleted. A failed delete only
        // logs a warning, because the signed output has already been written.
        if (doEmbedInPDF && adapter.getExtOptions().isRemoveDocumentAfterPDFSignature())
            try {
                File docFile = new File(documentUrl);
                if ( ! docFile.delete())
                    throw new Exception("Could not delete file '" + documentUrl +"'.");
            } catch (Exception e) {
                Log.warn(null == e.getMessage() ? "" + e : e.getMessage());
            }
    }

    /**
     * Signs every eligible file directly inside a directory, without recursion, in one adapter
     * call, then writes each record's outputs. Subdirectories are skipped. Because signNewFiles is
     * true, existing signature files are not added. For PDF embedding only files ending in .pdf
     * are taken, and createRecord may return null for a file that already has a signature.
     */
    private final void processDirectory(File file, boolean doEncrypt, boolean doEmbedInPDF,
            boolean doEmbedInXML, boolean doEmbedInSD,
            byte[][] certificates, Properties overridingProps) throws SecSignerException {
        boolean signNewFiles = true;
        
        File[] content = file.listFiles();
        // listFiles returns null for a path it cannot list; that counts as an empty directory.
        int cLen = null == content ? 0 : content.length;
        Vector vec = new Vector();
        for (int i = 0; i < cLen; i++) {
            File f = content[i];
            if (f.isDirectory())
                continue;
            if (isSignatureFile(f)) {
                if (!signNewFiles) {
                    SignatureRecord rec = readSignatureRecord(f);
                    if (null != rec) {
                        byte[] sigBuf = rec.getSignature();
                        //  Keep a copy of the existing signature as the old one
                        if (null != sigBuf) {
                            int len = sigBuf.length;
                            byte[] buf = new byte[len];
                            System.arraycopy(sigBuf, 0, buf, 0, len);
                            rec.setOldSignature(buf);
                            rec.setSignature(null);
                            sigBuf = null;
                        }
                        vec.add(rec);
                    }
                }
            } else {
                // Files are filtered by extension only when embedding into PDF; otherwise every
                // file that is not a signature file is a candidate.
                if (f.getName().toLowerCase().endsWith(".pdf") || !doEmbedInPDF) {
                    // false: a file that already has a signature file is left out unless
                    // re-signing is enabled.
                    SignatureRecord rec = createRecord(f, false);
                    if (null != rec)
                        vec.add(rec);
                }
            }
        }
        int vLen = vec.size();


        // With nothing to sign, a message naming the directory is shown on a throwaway frame and
        // the method returns without calling the adapter.
        if (vLen < 1){
            JFrame f = new JFrame();
            new MessageDialog(f, Messages.get(10600010), Messages.format(10600011,null == file ? "" : file.getAbsolutePath())).setVisible(true);
            f.dispose();
            return;
        }
        SignatureRecord[] recs = (SignatureRecord[]) vec.toArray(new SignatureRecord[vLen]);

        // The same format codes as in signFile, applied to every record of the batch.
        int formatType = 0;
        if (doEmbedInPDF)   formatType = 3;
        else if (doEmbedInXML)   formatType = 4;
        else if (doEmbedInSD)   formatType = 5;
        for (int i = 0, il = null == recs ? 0 : recs.length; i < il; i++)
            recs[i].setSignatureFormatType(formatType);

        byte[][] encryptionCertificates = doEncrypt ? new byte[0][] : null;

        adapter.signMulti (recs, encryptionCertificates, certificates);

        // Records are written in listing order, so only the first one picks up a pending -out
        // target.
        for (int i = 0; i < vLen; i++)
            writeOutputs(recs[i], doEncrypt, doEmbedInPDF, doEmbedInXML, doEmbedInSD);
    }

    /**
     * Numbers a file name by the integer between the last '_' and the last '.': "doc_7.txt"
     * becomes "doc_8.txt". If that part is not an integer, "_2" goes before the last dot
     * ("my_file.txt" gives "my_file_2.txt"). The same happens when the last '_' lies after the
     * last dot ("a.b_c" gives "a_2.b_c") or there is no '_' ("a.txt" gives "a_2.txt"). A name with
     * neither character gets "_2" appended ("abc" gives "abc_2").
     */
    private final String incrementFileName(String p) {
        String p1 = null;
        int underscorePos = p.lastIndexOf("_");
        int dotPos = p.lastIndexOf(".");
        if (underscorePos >= 0) {
            if (dotPos > underscorePos)
                try {
                    String intPartStr = p.substring(underscorePos + 1, dotPos);
                    Integer i1 = new Integer(intPartStr);
                    int i = null == i1 ? 2 : i1.intValue() + 1;
                    p1 = p.substring(0, underscorePos + 1) + i + p.substring(dotPos);
                } catch (Exception ignore) {
                    p1 = p.substring(0, dotPos) + "_2" + p.substring(dotPos);
                }
            else
                p1 = p.substring(0, dotPos) + "_2" + p.substring(dotPos);
        } else {
            if (dotPos >= 0)
                p1 = p.substring(0, dotPos) + "_2" + p.substring(dotPos);
            else
                p1 = p + "_2";
        }
        return p1;
    }

    /**
     * Checks PDF/A compliance of one file, or of the regular files directly inside a directory.
     * Each file is read fully into memory with its detected type, and all records go to the
     * adapter in a single call.
     */
    private final void checkPdfaCompliance (String url) throws SecSignerException {
        File f = new File(url);
        File[] files = f.isDirectory() ? f.listFiles(File::isFile) : new File[] {f};
        SignatureRecord[] recs = new SignatureRecord[files.length];
         for (int i = 0; i<files.length;i++){
            byte[] document = readFile(files[i]);

            SignatureRecord r1 = new SignatureRecord();
            r1.setDocument(document);
            r1.setDocumentType(FileAndUrlIo.detectDataType(document,null,null));
            r1.setDocumentUrl(files[i].getAbsolutePath());
            r1.setDocumentFileName(files[i].getName());
            recs[i] = r1;
        }
        adapter.verifyPdfaCompliance(recs);
    }

    /**
     * Erzeugt einen Record (Request) fuer das Signieren einer Datei.
     *
     * @param file the document to sign
     * @param clearOldSignature true, if an existing signature file is read as old signature
     * @return the record, or null, if the file is already signed and must not be re-signed
     * @throws SecSignerException
     */
    private final SignatureRecord createRecord(File file, boolean clearOldSignature) throws SecSignerException {
        // documentContent stays null only when reading runs out of memory; the record then gets
        // the stream opened in the handler below.
        byte[] documentContent = null;
        FileInputStream reading = null;
        try {
            documentContent = readFile(file);
        } catch (OutOfMemoryError mem) {
            // A file too large for memory is reported to the user and opened as a stream instead.
            // The stream is handed to the record and not closed here.
            try {
                System.gc();
                JFrame f = new JFrame();
                new MessageDialog(f,Messages.get(10600026),Messages.get(10600027)).setVisible(true);
                f.dispose();
                reading = new FileInputStream(file);

            } catch (Exception e) {
                Log.warn("Could not create FileInputStream for file '" + file.getAbsolutePath() + "': " + e);
                throw new SecSignerException(e.getMessage());
            }
        } catch (Exception e) {
            throw new SecSignerException(e.getMessage());
        }
        // The existing signature is looked up as the full document path plus the configured PKCS#7
        // extension, for example "/d/a.txt" followed by that extension.
        String pkcs = file.getAbsolutePath() + adapter.getExtOptions().getSignatureFileNameExtensionPresetPkcs7();
        File fp7 = new File(pkcs);
        byte[] oldSignature = null;
        // The else below belongs to the clearOldSignature test. With clearOldSignature, the
        // highest numbered existing signature is read as the old one. Without it, the file is
        // skipped (null) unless re-signing is enabled, and then no old signature is attached.
        if (fp7.exists()) {
            if (clearOldSignature) {
                String pkcs_2 = incrementFileName(pkcs);
                File fp7_2 = new File(pkcs_2);
                // Walks "a.txt.p7s", "a.txt_2.p7s", "a.txt_3.p7s" and so on, keeping the last one
                // that exists. With replacement allowed the loop is skipped and the unnumbered
                // file is read.
                while (fp7_2.exists() && adapter.getExtOptions().isSignatureReplacementAllowed() == false) {
                    fp7 = fp7_2;
                    pkcs_2  = incrementFileName(pkcs_2);
                    fp7_2 = new File(pkcs_2);
            }
            oldSignature = readFile(fp7);
        }
        else if (!adapter.getExtOptions().isResignFilesInDirectory())
                return null;
        }

        SignatureRecord rec = new SignatureRecord();
        // Only a buffered document gets a detected type, with the normalized file name as a hint;
        // a streamed document gets none.
        if (null != documentContent) {
            String documentFileName = FileNameUtil.normalize(file.getName());
            Integer suggestedContentType = FileAndUrlIo.detectDataType(
                documentContent, null, documentFileName);
            rec.setDocument(documentContent);
            rec.setDocumentType(suggestedContentType);
        } else {
            rec.setDocumentStream(reading);
        }
        rec.setOldSignature(oldSignature);
        rec.setDocumentUrl(file.getAbsolutePath());
        rec.setDocumentFileName(file.getName());

        // The configured hash algorithm is set on the record only when one is configured.
        String desiredHashAlg = adapter.getExtOptions().getDesiredHashAlg();
        if (null != desiredHashAlg)   rec.setHashAlgorithm(desiredHashAlg);

        return rec;
    }

    /**
     * Verifies a single certificate file by handing its bytes to the adapter without any signature
     * records. Read or verify failures are rethrown with an "Error: " prefix.
     */
    private final void verifyCertificateFile(String p) throws SecSignerException {
        byte[][] certs = new byte[1][];
        try {
            certs[0] = FileAndUrlIo.readBytes(p);
            adapter.verify(null, certs, true, false, true, false);
        } catch (Exception e) {
            throw new SecSignerException("Error: " + e);
        }
    }

    /**
     * Verifies all records in one adapter call, then writes what verification produced for each
     * record. It writes the current signature when an old one was present and, if the save option
     * is on, the decrypted signature and the extracted document. Null or empty input does nothing.
     */
    private final void processRecords (SignatureRecord[] recs) throws SecSignerException {
        int rl = null == recs ? 0 : recs.length;
        if (rl > 0) {
            adapter.verify(recs, null, true, false, true, false);
            for (int i = 0; i < rl; i++) {
                byte[] document = recs[i].getDocument();
                byte[] signature = recs[i].getSignature();
                byte[] oldSignature = recs[i].getOldSignature();
                byte[] decryptedSignature = recs[i].getSignatureDecrypted();
                String signatureTarget = recs[i].getSignatureFileName();
                String documentTarget = recs[i].getDocumentFileName();
                String documentUrl = recs[i].getDocumentUrl();
                String pkcs = adapter.getExtOptions().getSignatureFileNameExtensionPresetPkcs7();
                String sigUrl = recs[i].getSignatureUrl();
                // Signature path fallback: the record's URL, then its signature file name, then
                // the document URL or the document name plus the PKCS#7 extension, and finally
                // "signature" plus that extension.
                if (null == sigUrl)
                    if (null != signatureTarget)
                        sigUrl = signatureTarget;
                    else if (null != documentUrl)
                        sigUrl = documentUrl + pkcs;
                    else if (null != documentTarget)
                        sigUrl = documentTarget + pkcs;
                    else
                        sigUrl = "signature" + pkcs;

                // A document name taken from the record is kept only if it resolves inside the
                // signature's directory; a name such as "../x.txt" is dropped.
                if (null != documentTarget) {
                    File sigDir = new File(sigUrl).getAbsoluteFile().getParentFile();
                    if (null != sigDir && !isInsideDirectory(sigDir, new File(sigDir, documentTarget)))
                        documentTarget = null;
                }

                // When the record carries an old signature, the current signature is written to
                // sigUrl, replacing the file there.
                if (null != oldSignature) {
                    try {
                        Log.debug("Writing new signature to " + sigUrl);
                        FileAndUrlIo.writeFile(sigUrl, signature);
                    } catch (Exception e) {
                        throw new SecSignerException("Cannot write signature into file '" + sigUrl + "': " + e);
                    }
                }
                if (!adapter.getExtOptions().getSaveExtractedOrDecryptedDocument())
                    Log.debug("Not writing the possibly decrypted signature and document to files, because the regarding property is off.");
                else {
                if (null != decryptedSignature) {
                    File f2 = new File(sigUrl);
                    // The decrypted signature does not replace an existing file: "a.p7m" becomes
                    // "a_decrypted.p7m", and a path without a dot just gets the PKCS#7 extension
                    // appended.
                    if (f2.exists()) {
                        int lastDotIndex = sigUrl.lastIndexOf(".");
                        sigUrl = lastDotIndex < 0 ? sigUrl + pkcs
                                : sigUrl.substring(0, lastDotIndex) + "_decrypted" + sigUrl.substring(lastDotIndex);
                    }
                    File decryptedSigFile = new File (sigUrl);

                    if (null != document) {
                        // Without a document URL, the document is placed beside the decrypted
                        // signature. It is named by the document target, or by "document" plus the
                        // record's extension (".data" if there is none).
                        if (null == documentUrl) {
                            String docExt = recs[i].getDocumentFileNameExtension();
                            documentUrl = decryptedSigFile.getParent() + File.separator +
                                (null == documentTarget ? "document" + (null == docExt ? ".data" : docExt)
                                                         : documentTarget);
                        }
                        recs[i].setDocumentUrl(documentUrl);
                    }
                    try {
                        Log.debug("Writing decrypted signature to " + sigUrl);
                        FileAndUrlIo.writeFile(sigUrl, decryptedSignature);
                    } catch (Exception e) {
                        throw new SecSignerException("Cannot write decrypted signature into file '" + sigUrl + "': " + e);
                    }
                }

                if (null != document) {
                    if (null == documentUrl && null != documentTarget) {
                        File f2 = new File(sigUrl);
                        documentUrl = f2.getParent() + File.separator + documentTarget;
                    }
                    // The document is written only if it differs from the decrypted signature and
                    // no file exists at its path, so existing files are never overwritten here.
                    // The frame is passed only when there is a single record.
                    if (null != documentUrl && ! ByteArrays.areEqual(document, decryptedSignature) && ! (new File(documentUrl).exists()))
                        try {
                            Log.debug("Writing decrypted document to " + documentUrl);
                            FileAndUrlIo.writeFile(documentUrl, document, 1 == rl ? adapter.getFrame() : null);
                        } catch (Exception e) {
                            throw new SecSignerException("Cannot write document into file '" + documentUrl + "': " + e);
                        }
                }
                }
            }
        }
    }

    /**
     * Close applet resources.
     */
    public void close() {
        adapter.close();
    }

    /**
     * Reads a whole file into memory. The input stream is closed even when copying fails, and any
     * error is rethrown with the path in the message.
     */
    private final byte[] readFile(File in) throws SecSignerException {
        byte[] out;
        try {
            FileInputStream ins = new FileInputStream(in);
            ByteArrayOutputStream outs = new ByteArrayOutputStream();
            try {
                StreamUtil.copy(ins, outs);
            } finally {
                ins.close();
            }
            out = outs.toByteArray();
        } catch (Exception e) {
            throw new SecSignerException("Cannot read '" + in.getAbsolutePath() + "': " + e);
        }
        return out;
    }

    private static String canonicalPath(String p) throws IOException {
        return (new File(p)).getCanonicalPath();
    }

    /**
     * Compares canonical paths, so ".." parts are resolved before the prefix test. The appended
     * separator keeps "/a/bc" from counting as inside "/a/b". An I/O error while resolving counts
     * as outside.
     */
    private static boolean isInsideDirectory(File dir, File f) {
        try {
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator))
                base = base + File.separator;
            return f.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Decides by name only, ignoring case: the listed PKCS#7/CMS extensions, ".ads", names ending
     * in "-signed.pdf", and any name ending in "encrypted". Directories never count.
     */
    private static boolean isSignatureFile(File file) {
        if (file.isDirectory())
            return false;
        String nam = (null == file ? "" : file.getName()).toLowerCase();
        return nam.endsWith(".pkcs7") || nam.endsWith(".p7")
                || nam.endsWith(".p7s") || nam.endsWith(".p7m")
                || nam.endsWith(".pk7") || nam.endsWith(".cms")
                || nam.endsWith(".ads")
                || nam.endsWith("-signed.pdf")
                || nam.endsWith("encrypted");
    }

    /**
     * Evidence record files are recognised by the ".ers" extension alone.
     */
    private static boolean isEvidenceRecordFile (File file) {
        if (file.isDirectory())
            return false;
        String nam = (null == file ? "" : file.getName()).toLowerCase();
        return nam.endsWith(".ers");
    }

    /**
     * Reads the signature, related timestamp, OCSP response and evidence records
     * and - if found - the signed document from files.
     * @param file the signature file
     * @return the SignatureRecord, or null, if the file does not exist
     *              or cannot be read
     */
    private final SignatureRecord readSignatureRecord(File file) {
        // rec stays null when the file is missing or its first read fails. A later read failure
        // leaves a partly filled record, which is still returned.
        SignatureRecord rec = null;
        if (file.exists()) {
            try {
                String fileNam = file.getName();
                byte[] lastSignature = null;

                lastSignature = readFile(file);
                rec = new SignatureRecord();
                rec.setSignature(lastSignature);
                //    but it could be a timestamp-token (RFC3161)
                boolean isTimestampFile = false;
                try {
                    new TimestampToken(new ByteArrayInputStream(lastSignature));
                    isTimestampFile = true;
                }
                catch (Exception ignore) {
                    // If the given array does not represent a timestamp-token
                    // which is at least parsable, the exception is ignored, as
                    // it simply is no such token.
                }
                // A parsable timestamp token moves the bytes from the signature field to the
                // timestamp field.
                if (isTimestampFile) {
                    rec.setSignature(null);
                    rec.setTimestamp(lastSignature);
                }

                String url = file.getAbsolutePath();
                rec.setSignatureFileName(fileNam);
                rec.setSignatureUrl(url);
                // A text signature gets its own file name as the document name, which later steps
                // may replace.
                if (StringUtil.isText(lastSignature))
                    rec.setDocumentFileName(fileNam);

                File documentFile        = null,
                     timestampFile       = null,
                     ocspFile            = null,
                     evidenceRecordFile  = null;

                int lastDotIndex =
                    url.lastIndexOf('.');
                boolean documentIsEmbedded = false;
                // Companion files are looked up only when the options list the extension as an
                // embedded-signature extension; otherwise no document, .tsr, .ors or .ers file is
                // read.
                if (      lastDotIndex > 0
                        && adapter.getExtOptions().isEmbeddedSignatureExtension (
                            url.substring (lastDotIndex))    ) {
                    // Path of the document; later the name found for it
                    String basisURL = url.substring(0, lastDotIndex);
                    if (null != basisURL) {
                        // Example: "/d/report.pdf.p7s" gives "/d/report.pdf" as the document and
                        // "/d/report.pdf.tsr", ".ors" and ".ers" as companions.
                        documentFile       = new File(basisURL);
                        timestampFile      = new File(basisURL + ".tsr");
                        ocspFile           = new File(basisURL + ".ors");
                        evidenceRecordFile = new File(basisURL + ".ers");
                        if (documentFile.exists()) {
                            // documentIsEmbedded is set when a regular document file exists at
                            // that path; a directory of that name does not count.
                            documentIsEmbedded = documentFile.isDirectory()
                                ? false : true;
                        } else {
                            // No document at the stripped path, so the signature's directory is
                            // searched for a file with the same name stem.
                            documentFile = null;
                            basisURL = null;
                            //  We can't find the document file. There may be further document files in
                            //  the same dir, that may be candidates for document files.
                            File parentFile = file.getParentFile();
                            File[] files = null == parentFile ? null : parentFile.listFiles();
                            int numFiles = null == files ? 0 : files.length;
                            String referenceName = FileNameUtil.stripExtension(fileNam);
                            for (int i = 0; i < numFiles; i++) {
                                File actFile = files[i];
                                if (!actFile.isFile())
                                    continue;
                                //   might be a candidate of interest
                                String actName = actFile.getName();
                                // Skips the signature itself and any timestamp or OCSP files, so
                                // they are never taken as the document.
                                if (     fileNam.equalsIgnoreCase(actName)
                                      || actName.endsWith(".tsr")
                                      || actName.endsWith(".ors")       )
                                    continue;
                                String compareName = FileNameUtil.stripExtension(actName);
                                if (null == compareName)   continue;
                                // The first match is taken; a following match clears the choice as
                                // ambiguous.
                                if (referenceName.equalsIgnoreCase(compareName)) {
                                    // equal name w/o extension == document
                                    if ( null == basisURL ) {
                                        // first candidate
                                        documentIsEmbedded = true;
                                        documentFile = actFile;
                                        basisURL = actFile.getAbsolutePath();
                                    } else {
                                        // another candidate: ambiguous
                                        documentIsEmbedded = false;
                                        documentFile       = null;
                                        basisURL           = null;
                                    }
                                }
                            }
                            // Companion files are then named after the found document:
                            // "/d/report.doc" gives "/d/report.doc.tsr".
                            if (null != basisURL) {
                                timestampFile      = new File(basisURL + ".tsr");
                                ocspFile           = new File(basisURL + ".ors");
                                evidenceRecordFile = new File(basisURL + ".ers");
                            }
                        } // if (documentFile.exists()) / else
                    } // if (null != basisURL)
                    FileInputStream documentStream = null;
                    byte[] documentBuffer = null;
                    SignatureTimeParser stp = null;
                    boolean isSecuredZipSignature = false;
                    // Only binary signatures are parsed for signing time and recorded file names.
                    // Text and encoded text are left alone, and parse errors are ignored.
                    if (null != lastSignature
                        && ! StringUtil.isText(lastSignature)
                        && ! StringUtil.isEncodedText(lastSignature, null)        ) {
                        try {
                            stp = new SignatureTimeParser(lastSignature);
                            isSecuredZipSignature = stp.isSecuredZip();
                            // For a secured-zip signature, any document file found beside it is
                            // dropped.
                            if (isSecuredZipSignature)
                                documentFile = null;
                        } catch (Exception e) {
                        }
                    }
                    // When no document file was found, the first file name recorded in the
                    // signature is tried, relative to the signature's directory, and accepted only
                    // if it stays inside that directory.
                    if (!documentIsEmbedded && !isSecuredZipSignature && null != stp) {
                        try {
                                //  Use the document name recorded in the signature
                                basisURL = stp.getFileName(0);
                                if (null != basisURL) {
                                    File candidate = new File(file.getParentFile(), basisURL);
                                    File sigDir = file.getAbsoluteFile().getParentFile();
                                    if (null != sigDir && isInsideDirectory(sigDir, candidate)) {
                                        rec.setDocumentFileName(basisURL);
                                        documentFile = candidate;
                                    } else {
                                        basisURL = null;
                                    }
                                }
                            } catch (Exception e) {
                            }
                    }

                    if (null != documentFile && documentFile.exists()) {
                        // Documents under 10,000,000 bytes are buffered; larger ones are passed as
                        // an open stream, which is not closed here.
                        if (documentFile.length() < 10000000L) {
                            Log.debug("Reading signed file into buffer");
                            try {
                                documentBuffer = readFile(documentFile);
                            } catch (Exception e) {
                                Log.error(e);
                            }
                        } else {
                            Log.debug("Keeping stream from signed file");
                            try {
                                documentStream = new FileInputStream(documentFile);
                            } catch (FileNotFoundException e) {
                                Log.error(e);
                            }
                        }
                        rec.setDocument(documentBuffer);
                        rec.setDocumentStream(documentStream);
                        rec.setDocumentFileName(basisURL);
                        rec.setDocumentUrl(documentFile.getAbsolutePath());
                    }
                } // if (signature extension)

                // Companion files are optional; a read failure is logged and the record is
                // returned without that part.
                if (null != timestampFile && timestampFile.exists()) {
                    try {
                        rec.setTimestamp(readFile(timestampFile));
                    } catch (SecSignerException e) {
                        Log.error(e);
                    }
                }

                if( null != ocspFile && ocspFile.exists() ) {
                    byte[] ocspData = null;
                    try {
                        ocspData = readFile(ocspFile);
                        rec.setOCSPResponseFirstSigner(ocspData);
                    } catch (SecSignerException e) {
                        Log.error(e);
                    }
                }

                if (null != evidenceRecordFile
                    && evidenceRecordFile.exists() ) {
                    byte[  ][] evidenceRecords = new byte[1][];
                    try {
                        evidenceRecords[0] = readFile(
                            evidenceRecordFile);
                        rec.setEvidenceRecords(evidenceRecords);
                    } catch(SecSignerException e) {
                        Log.error(e);
                    }
                }
                // Numbered evidence records: starting from the .ers path without its extension,
                // "<base>_0.ers" is tried, and if it is absent the base is stripped once more.
                // Then _0, _1 and so on are read until one is missing, and these replace the
                // single .ers read above.
                String erPath  = null == evidenceRecordFile
                            ? null : evidenceRecordFile.getAbsolutePath();
                String erBase = null == erPath ? null
                                         : FileNameUtil.stripExtension(erPath);
                // numbered evidence records
                if (null != erBase) {
                    int erNum = 0;
                    File erFile = new File(erBase + "_" + erNum + ".ers");
                    if (! erFile.exists()) {
                        erBase = FileNameUtil.stripExtension(erBase);
                        erFile = new File(erBase + "_" + erNum + ".ers");
                    }
                    Vector erBufs = new Vector();
                    while (erFile.exists()) {
                        try {
                              erBufs.add (readFile(erFile));
                        }
                        catch (SecSignerException e) {
                              Log.error(e);
                        }
                        // erNum counts existing files, including those whose read failed, but only
                        // successful reads are kept.
                        erNum++;
                        erFile = new File(erBase + "_" + erNum + ".ers");
                    }
                    if (erNum > 0) {
                        Log.debug("Found " + erNum + " evidence records.");
                        byte[][] evidenceRecords = (byte[][]) erBufs.toArray(
                            new byte[0][0]    );
                        rec.setEvidenceRecords(evidenceRecords);
                    }
                }

            } catch (SecSignerException e) {
                Log.error(e);
            }
        } // if (file.exists())
        return rec;
    }

    private final void setSignInPlace(boolean n) {
        this.signInPlace = n;
    }

    /**
     * Handler des kommandozeilengesteuerten Siegelns bzw. dem einzigen Signieren.
     *
     * @param args command line arguments
     */
    public static void main(String[] args) {
        // Command-line entry point: initAdapter parses the arguments and init processes the first
        // source. A user cancel is logged quietly and other errors are shown in a dialog. The
        // adapter is always closed, and the JVM exits with status 0 in every case.
        SecSignerMain main = null;
        try {
            main = new SecSignerMain();
            main.init(args, main.initAdapter(false, args));
        } catch (Exception e) {   // last minute exception handler
            if (e instanceof SecSignerException && ((SecSignerException) e).getStatus() == SecSignerException.STATUS_CANCELLED) {
                Log.info("User has cancelled SecSigner process");
            } else {
                Log.error(e);
                JFrame f = new JFrame();
                new MessageDialog(f, Messages.get(24020024), e.toString() ).setVisible(true);
                f.dispose();
            }
        } finally {
            if (null != main) {
                try {
                    Log.debug("closing secsigner");
                    main.close();
                } catch (Exception e) {
                    Log.error(e);
                }
            }
        }
        // The exit status is 0 even after an error; only an undecodable Base64 argument exits
        // earlier, with status 3.
        System.exit(0);
    }

    /**
     * Processes the first source: signs, verifies or encrypts it,
     * depending on the marker appended to it. Without a source the
     * drag-and-drop window is shown.
     * @param args the command line
     * @param remainder the sources parsed from the command line
     */
    public void init(String[] args, String[] remainder) throws IOException, SecSignerException {

        // Operation flags set from the marker on the source. Apart from !!!verifycert!!!, only one
        // marker is honoured per pass.
        boolean doEncrypt = false,
                doEmbedInSD = false,
                doEmbedInPDF = false,
                doEmbedInXML = false,
                emuSaveEncCert = false,
                emuEncryptOnly = false,
                emuVerifyOnly = false,
                emuVerifyPdfa = false,
                emuVerifyOldCert = false,
                isEmbeddedInSource = false;
        boolean containsOps = true;

        Properties overridingProperties = null;

                        // Each pass handles at most one source, and an empty string as the only
                        // source counts as none. Without a source the drag-and-drop window is
                        // placed and source stays null, so nothing else happens in that pass. The
                        // loop then repeats only when args is non-null, as on the command line.
                        // With sources, only the first is processed and the loop ends.
                        containsOps = true;
                        while (containsOps) {
                            source = null;
                            if (null == remainder || remainder.length < 1
                                || (remainder.length == 1 && remainder[0].length() < 1)) {
                                adapter.dragAndDrop(false);     // place main window for drag&drop
                                containsOps = null != args;       // as applet: one drop, then start() asks to repeat
                            } else {
                                containsOps = false;
                                source = (null == remainder || remainder.length < 1) ? null : remainder[0];
                                Log.debug("Source: " + source);
                            }
                            if (null != source) {
                                //  Command line, drag and drop
                                if (source.endsWith("!!!verifycert!!!")) {
                                    source = source.substring(0, source.length() - 17);
                                    emuVerifyOldCert = true;
                                }
                                // "!!!encrypt!!!" has 13 characters, so 14 are cut together with
                                // the separator.
                                if (source.endsWith("!!!encrypt!!!")) {
                                    source = source.substring(0, source.length() - 14);
                                    doEncrypt = true;
                                } else if (source.endsWith("!!!embedinsd!!!")) {
                                    source = source.substring(0, source.length() - 16);
                                    doEmbedInSD = true;
                                } else if (source.endsWith("!!!embedinsamepdf!!!")) {
                                    source = source.substring(0, source.length() - 21);
                                    doEmbedInPDF = true;
                                    // Same-PDF embedding also sets isEmbeddedInSource, which
                                    // switches on signing in place below.
                                    isEmbeddedInSource = true;
                                } else if (source.endsWith("!!!embedinpdf!!!")) {
                                    source = source.substring(0, source.length() - 17);
                                    doEmbedInPDF = true;
                                } else if (source.endsWith("!!!embedinxml!!!")) {
                                    source = source.substring(0, source.length() - 17);
                                    doEmbedInXML = true;
                                } else if (source.endsWith("!!!saveEncryptCert!!!")) {
                                    // This marker is not cut, because the save-certificate branch
                                    // never reads source.
                                    emuSaveEncCert = true;
                                } else if (source.endsWith("!!!encryptDataOnly!!!")) {
                                    source = source.substring(0, source.length() - 22);
                                    emuEncryptOnly = true;
                                } else if (source.endsWith("!!!verify!!!")) {
                                    source = source.substring(0, source.length() - 13);
                                    emuVerifyOnly = true;
                                } else if (source.endsWith("!!!verifypdfa!!!")) {
                                    source = source.substring(0, source.length() - 17);
                                    emuVerifyPdfa = true;
                                }

                                // Certificates come from the second and third sources on the
                                // command line; the applet has no args, so it gets null.
                                byte[][] certificates = loadCertificates(args);

                                setSignInPlace(isEmbeddedInSource);

                                // Certificate saving, data-only encryption and PDF/A checks act on
                                // the path directly; everything else resolves the path and
                                // branches on directory versus file.
                                if (emuSaveEncCert) {
                                    adapter.saveEncryptCertificate();
                                } else if (emuEncryptOnly) {
                                    adapter.encryptFile(canonicalPath(source));
                                } else if (emuVerifyPdfa) {
                                    checkPdfaCompliance(canonicalPath(source));
                                } else {
                                    source = canonicalPath(source);
                                    File f = new File(source);
                                    if (f.isDirectory()) {
                                        // Verifying a directory gathers a record for each
                                        // signature file directly in it and verifies them all in
                                        // one batch.
                                        if (emuVerifyOnly) {
                                            File[] fl = f.listFiles();
                                            Vector agg = new Vector();
                                            for (int i = 0, len = null == fl ? 0 : fl.length; i < len; i++)
                                                if (isSignatureFile(fl[i])) {
                                                    SignatureRecord rec = readSignatureRecord(fl[i]);
                                                    if (null != rec)
                                                        agg.add(rec);
                                                }
                                            SignatureRecord[] rs = (SignatureRecord[]) agg.toArray(new SignatureRecord[agg.size()]);
                                            processRecords(rs);
                                        } else
                                            //  !emuVerifyOnly
                                            processDirectory(f, doEncrypt, doEmbedInPDF, doEmbedInXML, doEmbedInSD, certificates, overridingProperties);
                                    } else {  //  !f.isDirectory()
                                        SignatureRecord[] rs = null;
                                        boolean isEvidenceRecord = isEvidenceRecordFile(f);
                                        // The certificate check replaces all other handling of the
                                        // file.
                                        if (emuVerifyOldCert) {
                                            verifyCertificateFile(source);
                                        } else {
                                            // A single file is verified when asked to, when it is
                                            // a signature file and PDF embedding is not requested,
                                            // or when it is an evidence record; otherwise it is
                                            // signed.
                                            if (emuVerifyOnly || (isSignatureFile(f) && !doEmbedInPDF) || isEvidenceRecord) {
                                                rs = new SignatureRecord[1];
                                                // An evidence record file is verified on its own,
                                                // carrying only its bytes and its path as its name.
                                                if (isEvidenceRecord) {
                                                    byte[][] erDocs = new byte[1][];
                                                    erDocs[0] = FileAndUrlIo.readBytes(f);
                                                    String[] erNames = new String[1];
                                                    erNames[0] = source;
                                                    rs[0] = new SignatureRecord();
                                                    rs[0].setEvidenceRecords(erDocs);
                                                    rs[0].setEvidenceRecordFileNames(erNames);
                                                } else {
                                                    rs[0] = readSignatureRecord(f);
                                                    // A path ending in "xml" is treated as an XML
                                                    // signature, with format code 4 and the XML document
                                                    // type.
                                                    if (null != rs[0] && source.toLowerCase().endsWith("xml")) {
                                                        rs[0].setSignatureFormatType(4);
                                                        rs[0].setDocumentType(SecSignerConstants.SIGNDATATYPE_XML);
                                                    }
                                                }
                                                if (null != rs[0]) {
                                                        processRecords(rs);
                                                }
                                            } else
                                                signFile(f, doEncrypt, doEmbedInPDF, doEmbedInXML, doEmbedInSD, certificates);
                                        }    // if (emuVerifyOldCert) else
                                    }
                                }   // if (emuEncryptOnly) else 
                            }  //  main/override program flow
                        } // while (containsOps)
    }

    /**
     * Parses the command line: the options, overriding properties
     * (-key=value), the target (-out) and the sources.
     * @param programParameters System.getArgs or similar.
     * @return the sources, or null, if no parameters are given.
     */
    private final String[] parseArguments(String[] programParameters, Properties overridingProperties) {
        // Null input gives null, which init treats as no sources.
        if (null == programParameters)   return null;
        Vector v = new Vector();
        //  Shared between Command Line and Drag and Drop
        boolean nextIsTarget = false, 
                nextIsBase64 = false;
        // A -embedded or -pdf option attaches its marker, with the "~" separator, to the next
        // source only; a later option of either kind replaces it.
        String trailingOption = "";
        for (int i = 0, l = programParameters.length; i < l; i++) {
            // -out stays in effect until -in, so every parameter in between overwrites the target
            // instead of becoming a source.
            if (programParameters[i].equalsIgnoreCase("-in")) {
                nextIsTarget = false;
            } else if (programParameters[i].equalsIgnoreCase("-out")) {
                nextIsTarget = true;
            } else if (programParameters[i].equalsIgnoreCase("-base64")) {
                // -base64 applies to the next parameter only, which is decoded and read as UTF-8.
                nextIsBase64 = true;
            } else if (programParameters[i].equalsIgnoreCase("-embedded")) {
                trailingOption = "~!!!embedinsd!!!";
            } else if (programParameters[i].equalsIgnoreCase("-pdf")) {
                trailingOption = "~!!!embedinpdf!!!";
            } else if (programParameters[i].startsWith("-")) {
                int equalsIndex = programParameters[i].indexOf("=");
                // The key needs at least two characters and the value at least one: "-ab=c" is
                // stored as ab=c, while "-a=b" and "-ab=" are rejected with a warning. With null
                // properties, as from loadCertificates, every such option only warns.
                if (null == overridingProperties || equalsIndex <= 2 || equalsIndex >= (programParameters[i].length()-1)) {
                    Log.warn("Option " + programParameters[i] + " is not supported.");
                } else {
                    String key = programParameters[i].substring(1, equalsIndex);
                    String val = programParameters[i].substring(equalsIndex + 1);
                    overridingProperties.put (key, val);
                }
            } else {
                //  It's a parameter. 
                String parameter;
                try {
                    parameter = nextIsBase64
                        ? new String(Base64.decode(programParameters[i]), "UTF-8")
                        : programParameters[i];
                } catch (Exception e) {
                    Log.warn("Base64 decoding of the parameter \"" + programParameters[i] + "\" failed: " + e.getMessage());
                    Log.error(e);
                    // An undecodable Base64 parameter ends the program with status 3.
                    System.exit(3);
                    // exit(3) will not return, but the compiler does not know ... 
                    parameter = "";
                }
                if (nextIsTarget) {
                    this.target = parameter;
                    Log.debug("Target: " + target);
                    nextIsBase64 = false;
                } else {
                    // Example: "-pdf" followed by "x.pdf" gives the source
                    // "x.pdf~!!!embedinpdf!!!".
                    v.add(parameter + trailingOption);
                    nextIsBase64 = false;
                    trailingOption = "";
                } // nextIsTarget
            }
        } // for over all program parameters
        // Sources are returned in command-line order, each with any marker appended; the array is
        // empty when none were given.
        return (String[]) v.toArray(new String[0]);
    }  // parseArguments

    /** 
     * Reads the certificates named by the second and third source parameter.
     * @param args the command line
     * @return the certificates, an empty array, if the first one cannot be read,
     *  or null, if fewer than two sources are given
     */
    private final byte[][ ] loadCertificates (String[] args) {
        // Reads certificate files named by the second and third sources. If the third cannot be
        // read, the result stays null.
        byte[][] certificates = null;
        // Parses the command line again without property overrides; this parse also sets target
        // again from any -out parameter.
        String[] programParameters = parseArguments(args, null);
        // With fewer than two sources the result is null; an unreadable second source gives an
        // empty array.
        if (null != programParameters && programParameters.length >= 2) {
                try {
                    byte[] assuranceLevelCA = FileAndUrlIo.readBytes(programParameters[1]);
                    if (programParameters.length >= 3) {
                        try {
                            byte[] providerCA = FileAndUrlIo.readBytes(programParameters[2]);
                            certificates = new byte[2][];
                            certificates[0] = assuranceLevelCA;
                            certificates[1] = providerCA;
                        } catch (Exception e) {
                            Log.debug("Error: Could not read certificate from file '" + programParameters[2] + "': " + e);
                        }
                    } else {
                        certificates = new byte[1][];
                        certificates[0] = assuranceLevelCA;
                    }
                } catch (Exception e) {
                    certificates = new byte[0][];
                }
        } // if (programParameters loaded)
        return certificates;
    }
}
