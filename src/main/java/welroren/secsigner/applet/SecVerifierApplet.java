/*
 * Reads applet parameters that describe one or more signatures with their documents, timestamps,
 * OCSP responses, evidence records and target paths, verifies them through a shared SecSigner, and
 * then saves, posts or navigates according to the result. The work runs on a thread started from
 * start(). run() first parses every parameter into the fields, then loadSignatureData() turns
 * Base64 values or fetched URLs into byte arrays, and SignatureRecord objects are built from those
 * arrays index by index. After verification the records are either handed to saveRecords, or
 * signature and document files are written below a root directory that is given or chosen in a
 * dialog, and finally the browser is sent to the finish, cancel or error URL. All per-signature
 * arrays share the count taken from the signature parameters, so they are always read with the
 * same index.
 */
package welroren.secsigner.applet;

import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import welroren.secsignerext.Base64;
import welroren.secsignerext.FileChooser;
import welroren.secsignerext.MessageDialog;
import welroren.secsignerext.Sequence;
import welroren.secsignerext.ASNWriter;
import welroren.secsignerext.Log;
import welroren.secsignerext.ContentInfo;
import welroren.secsignerext.EnvelopedData;
import welroren.secsignerext.SignatureTimeParser;
import welroren.secsignerext.ByteArrays;
import welroren.secsignerext.Messages;
import welroren.secsignerext.AbstractSignerApplet;
import welroren.secsignerext.BodyContent;
import welroren.secsignerext.FileAndUrlIo;
import welroren.secsignerext.FileNameUtil;
import welroren.secsignerext.StringUtil;
import welroren.secsignerext.AppletNavigator;
import welroren.secsignersigg.SecSigner;
import welroren.secsignersigg.SecSignerConstants;
import welroren.secsignersigg.SignatureRecord;

/** The class SecVerifierApplet verifies signatures.
 *  The verification process runs as far as possible automatically.
 */


public class SecVerifierApplet extends JApplet implements Runnable{

  /**
   * Starts as the applet itself; run() replaces it with the nearest enclosing Frame or a new
   * JFrame, and the dialogs cast it to Frame, so run() must set it before any dialog opens.
   */
  private Container frame = this;

  /**
   * For each kind of input run() fills either the Base64 array or the URL array, and
   * loadSignatureData rejects a pair where both are set.
   */
  private String[] documentBase64;
  private String[] documentUrls;
  /**
   * Whichever signature array is present sets numSignatures, and every indexed parameter below is
   * read with that count.
   */
  private String[] signatureBase64;
  private String[] signatureUrls;
  private String[] timestampBase64;
  private String[] timestampUrls;
  
  /**
   * Treated like timestamps: the Base64 form wins over the URL form, and URL fetch failures leave
   * entries null.
   */
  private String[] ocspBase64;
  private String[] ocspUrls;
  
    /**
     * Evidence records form a free-length list that is not tied to the signature count; the whole
     * decoded list is attached to every record.
     */
    private String[] evidenceRecordBase64;
    private String[] evidenceRecordUrls;
  
    // die Pfade für signactive
    private String[] xmlDSigNodePaths = null;
    /**
     * Read only when no plain XmlDSigNodePath parameter exists; loadSignatureData decodes each
     * entry as UTF-8 text into xmlDSigNodePaths.
     */
    private String[] xmlDSigNodePathsBase64 = null;
  
    //////////////////////////////
    // Variablen für die Parameter
  
	private byte[][] documentData = null;
	/**
	 * Filled only for documents fetched by URL; for Base64 documents each entry stays null.
	 */
	private String[] documentFileNames = null;
	/**
	 * Sized by numSignatures in loadSignatureData; for URL signatures an entry stays null when the
	 * fetch returned no content.
	 */
	private byte[][] signatureData = null;
	private String[] signatureFileNames = null;
	private byte[][] timestampData = null;
  /**
   * Entries stay null where no value was given or where fetching the URL failed, because those
   * failures are only logged.
   */
  private byte[][] ocspData = null;
  private byte[][] evidenceRecords = null;
  
  // Pfad und Dateiname zu welchen die entschlüsselten Dateien geschrieben werden sollen
  private String[] decryptedDocumentPaths = null;
  /**
   * True at index i when the matching path ends with '/'; the save code then treats it as a
   * directory and adds a file name, otherwise the path is used as a file name under the root
   * directory.
   */
  private boolean[] decryptedPathIsDir = null;
  /**
   * Paths from SaveSignatureAndDocumentPath; they are used only when no decrypted path is given
   * for the same index.
   */
  private String[] saveSignaturePaths = null;
  private boolean[] saveSignatureIsDir = null;
  /**
   * Null until first needed; getRootDirectory then fills it from a directory dialog or falls back
   * to '.'.
   */
  private String rootDirectory = null;
  
  // ist die Signatur einem EnvelopedData zugrunde?
  private boolean envelopedData = false;

  // Die URL zum Absenden der Daten mit Formular an den Erzeuger
  private String postUrl;
  /**
   * Raw text of the PostSignedData parameter; 'on' in any letter case turns posting of documents
   * on, and any other non-empty value turns it off.
   */
  private String postSignedDataParam;
  /**
   * Raw text of SaveIncludedDocument, read the same way as PostSignedData.
   */
  private String saveIncludedDocumentParam;
  /**
   * Frame name in which saveRecords shows the server's answer to the post; without it the answer
   * is shown through showPostAnswer.
   */
  protected String postUrlTarget;
  /**
   * Defaults to true when the parameter is absent; saveRecords adds SignedData fields to the post
   * only while it is true.
   */
  private boolean postSignedData = true;

  // URL des Applets nach Erfolg
  private String finishUrl;

  /**
   * Target frame for finishUrl; null lets AppletNavigator use its own default.
   */
  protected String finishUrlTarget;

  // URL des Applets bei Abbruch
  private String cancelUrl;

  /**
   * Target frame for cancelUrl, which run() opens when verification or saving throws.
   */
  protected String cancelUrlTarget;

  // URL des Applets bei Fehler
  private String errorUrl;

  /**
   * Target frame for errorUrl, which is used for failed statuses, initialisation errors and failed
   * posts.
   */
  protected String errorUrlTarget;
  
  /** default = <code>true</code>, ob die enthaltenen bzw. entschlüsselten Daten gespeichert werden.
   */
  private boolean saveIncludedDocument = true;
  
  /**
   * Passed to postForm as the character set of the form data; it is null when the CharSet
   * parameter is absent or empty.
   */
  private String charSet = null;

  // für Daten die per Post übertragen werden sollen
  private Hashtable postParams = new Hashtable();


  /**
   * Cancels and closes the shared signer before the normal applet stop; run() also calls this
   * after an initialisation error.
   */
  public void stop() {
    SecSignerSingleton.cancelAndClose();
    super.stop();
	  }
  
  /**
   * Does nothing; all setup happens in run() on the thread that start() launches.
   */
  public SecVerifierApplet() {
  }

  /**
   * Runs the work on a new thread so that start() returns while dialogs, downloads and
   * verification go on.
   */
  public void start() {
    super.start();
    Thread thread=new Thread(this);
    thread.start();
  }

  // wird vom Start-Thread aufgerufen
  public void run() {
    // Each branch assigns it from the verify result before handleVerifyStatus reads it.
    int status;

    // Walks up the container chain to the first Frame so dialogs get a parent window; both the
    // parent lookup and the test sit in the loop condition, so the loop has no body.
    frame = this;
    while (null != (frame = frame.getParent())
        && !(frame instanceof Frame));
    // With no enclosing Frame, a new JFrame becomes the owner of the dialogs.
    if (null == frame) {
      frame = new JFrame();

    }

    this.setBackground(Color.white);

    System.getProperty("java.vendor").toLowerCase();
    
    // Errors that escape the whole parameter and verification block are only logged here.
    try {      
      // -----------------------------------------------------
      // URL fuer Datenuebertragung
      if (null == postUrl) {
        // Read only when not already set, so a value present before run() is kept; nonEmpty turns
        // an empty parameter into null.
        postUrl = nonEmpty(getParameter("PostURL"));
      }
      Log.debug("PostURL=" + postUrl);
      if (null == postUrlTarget) {
        postUrlTarget = nonEmpty(getParameter("PostURLTarget"));
      }
      Log.debug("PostURLTarget=" + postUrlTarget);
      // Example: PostSignedData=OFF gives false, ON gives true, and an absent parameter keeps the
      // default true.
      this.postSignedDataParam = nonEmpty(getParameter("PostSignedData"));
      if (null != this.postSignedDataParam) {
        postSignedData = postSignedDataParam.equalsIgnoreCase("on");
      }
      Log.debug("PostSignedData=" + postSignedData);
      // Same rule as PostSignedData: absent keeps true, only 'on' in any letter case gives true.
      this.saveIncludedDocumentParam = nonEmpty(getParameter("SaveIncludedDocument"));
      if (null != this.saveIncludedDocumentParam) {
        saveIncludedDocument = saveIncludedDocumentParam.equalsIgnoreCase("on");
      }
      Log.debug("SaveIncludedDocument="+saveIncludedDocument);

      // -----------------------------------------------------
      // URL und Target von erfolgreichem Applet-Ende
      if (null == finishUrl) {
        finishUrl = nonEmpty(getParameter("FinishURL"));
      }
      Log.debug("FinishURL=" + finishUrl);
      // Targets are read again on every run, unlike the URLs above, which keep a value that is
      // already set.
      finishUrlTarget = nonEmpty(getParameter("FinishURLTarget"));
      Log.debug("FinishURLTarget=" + finishUrlTarget);
      
      // -----------------------------------------------------
      // URL und Target von Applet-Ende, wenn Abbruch
      if (null == cancelUrl) {
        cancelUrl = nonEmpty(getParameter("CancelURL"));
      }
      Log.debug("CancelURL=" + cancelUrl);
      cancelUrlTarget = nonEmpty(getParameter("CancelURLTarget"));
      Log.debug("CancelURLTarget=" + cancelUrlTarget);

      // -----------------------------------------------------
      // URL und Target von Applet-Ende, wenn Fehler
      if (null == errorUrl) {
        errorUrl = nonEmpty(getParameter("ErrorURL"));
      }
      Log.debug("ErrorURL=" + errorUrl);
      errorUrlTarget = nonEmpty(getParameter("ErrorURLTarget"));
      Log.debug("ErrorURLTarget=" + errorUrlTarget);
      
      // -----------------------------------------------------
      // Informationen fuer Datenuebertragung
      String tPostParams = nonEmpty(getParameter("PostParams"));
      // PostParams lists other parameter names, separated by commas; e.g. ' a, b' yields keys 'a'
      // and 'b' with the values of parameters a and b, or empty strings where those are missing,
      // and saveRecords sends them with the signature fields.
      if (null != tPostParams) {
        StringTokenizer st = new StringTokenizer(tPostParams, ",");
        while (st.hasMoreTokens()) {
          String paramName = st.nextToken();
          String paramValue = nonEmpty(getParameter(paramName.trim()));
          if (null == paramValue) {
            paramValue = "";
          }
          postParams.put(paramName.trim(), paramValue);
          Log.debug("PostParams: " + paramName.trim() + "=" + paramValue);
        }
      }

      // -----------------------------------------------------
      // CharSet fuer Senden und Empfangen von Post-Daten
      this.charSet = nonEmpty(getParameter("CharSet"));
      Log.debug("CharSet="+this.charSet);
      
      // -----------------------------------------------------
      // Signatur Base64
      this.signatureBase64 = readArrayParam("Base64Signature");
      int numSignatures=(null==signatureBase64 ? 0 : signatureBase64.length);

      // -----------------------------------------------------
      // Signatur URL
      if (null==signatureBase64) {
        // URLs are read only when no Base64 signature was found, and they then supply the count.
        this.signatureUrls=readArrayParam("SignatureURL");
        numSignatures=(null==signatureUrls ? 0 : signatureUrls.length);
      }
      
      // -----------------------------------------------------
      // Dokumente Base64
      this.documentBase64 = readIndexedParams(
          "Base64Document",
          numSignatures);  
      // Base64Data is an alternative name, consulted only when no Base64Document was found.
      if (null==this.documentBase64)
        this.documentBase64 = readIndexedParams(
            "Base64Data",
            numSignatures);
      
      // -----------------------------------------------------
      // Dokumente URL
      if (null==this.documentBase64) {
        // Document URLs are read only without Base64 documents, with DataURL as the alternative
        // name.
        this.documentUrls = readIndexedParams(
            "DocumentURL",
            numSignatures);   
        if (null==this.documentUrls)
          this.documentUrls = readIndexedParams(
              "DataURL",
              numSignatures);     
      }
      
      // -----------------------------------------------------
      // Timestamp Base64
      this.timestampBase64 = readIndexedParams(
          "Base64Timestamp",
          numSignatures);
                
      // -----------------------------------------------------
      // Timestamp URL
      if (null==this.timestampBase64)
        this.timestampUrls = readIndexedParams(
            "TimestampURL",
            numSignatures);
      
      // -----------------------------------------------------
      // OCSPResponse Base64
      this.ocspBase64 = readIndexedParams(
          "Base64OCSPResponse",
          numSignatures);
      
      // -----------------------------------------------------
      // OCSPResponse URL
      if (null==this.ocspBase64)
        this.ocspUrls = readIndexedParams(
            "OCSPResponseURL",
            numSignatures);
      
      // Evidence Records
        this.evidenceRecordBase64 = readArrayParam("Base64EvidenceRecord");
        // Evidence record URLs are read only when no Base64 evidence record exists.
        if (null==evidenceRecordBase64)
            this.evidenceRecordUrls=readArrayParam("EvidenceRecordURL");
      
      // -----------------------------------------------------
      // Dokumenttyp
      Integer dataType = null;
      // DocumentType takes precedence over DataType.
      String strDataType = nonEmpty(getParameter("DocumentType"));
      if (null==strDataType) {
        strDataType = nonEmpty(getParameter("DataType"));
      }
      if (null!=strDataType) {
        Log.debug("DocumentType="+strDataType);
        try {
          // The number is compared with each SIGNDATATYPE constant in turn; a number matching none
          // leaves dataType null, and so does a non-numeric value, which is only logged.
          int ndataType=Integer.parseInt(strDataType);
          if (SecSignerConstants.SIGNDATATYPE_BINARY.intValue()==ndataType)
            dataType=SecSignerConstants.SIGNDATATYPE_BINARY;
          else if (SecSignerConstants.SIGNDATATYPE_HTML.intValue()==ndataType)
            dataType=SecSignerConstants.SIGNDATATYPE_HTML;
          else if (SecSignerConstants.SIGNDATATYPE_IMAGE.intValue()==ndataType)
            dataType=SecSignerConstants.SIGNDATATYPE_IMAGE;
          else if (SecSignerConstants.SIGNDATATYPE_PDF.intValue()==ndataType)
            dataType=SecSignerConstants.SIGNDATATYPE_PDF;
          else if (SecSignerConstants.SIGNDATATYPE_PLAINTEXT.intValue()==ndataType)
            dataType=SecSignerConstants.SIGNDATATYPE_PLAINTEXT;
          else if (SecSignerConstants.SIGNDATATYPE_RTF.intValue()==ndataType)
            dataType=SecSignerConstants.SIGNDATATYPE_RTF;
          else if (SecSignerConstants.SIGNDATATYPE_XML.intValue()==ndataType)
            dataType=SecSignerConstants.SIGNDATATYPE_XML;
          else if (SecSignerConstants.SIGNDATATYPE_ZIP.intValue()==ndataType)
            dataType=SecSignerConstants.SIGNDATATYPE_ZIP;
          else if (SecSignerConstants.SIGNDATATYPE_ZKS.intValue()==ndataType)
            dataType=SecSignerConstants.SIGNDATATYPE_ZKS;
        } catch (NumberFormatException ex) {
          Log.warn("Cannot parse data format type param: "+ex.toString());
        }
      }
      
      // ------------------------------------------------------
      // Pfade für signactive
      this.xmlDSigNodePaths=readIndexedParams("XmlDSigNodePath",numSignatures);  
      // The Base64 form of the node paths is read only when no plain form exists;
      // loadSignatureData decodes it.
      if (null==this.xmlDSigNodePaths)
        this.xmlDSigNodePathsBase64=readIndexedParams("XmlDSigNodePathBase64",numSignatures);       

      // -----------------------------------------------------
      // Zielpfade für entschlüsselte Daten
      this.decryptedDocumentPaths = readIndexedParams(
          "DecryptedDocumentPath",
          numSignatures);
      // Example: with two signatures and paths 'out/' and 'doc.txt', the flags become true and
      // false.
      if (null!=decryptedDocumentPaths) {
        decryptedPathIsDir = new boolean[numSignatures];
        for (int i = 0; i < numSignatures; i++) {
          decryptedPathIsDir[i] = null != decryptedDocumentPaths[i] && decryptedDocumentPaths[i].endsWith("/");
        }
      }
      
      // -----------------------------------------------------
      // Zielpfade zum Speichern von Signatur und Dokument
      this.saveSignaturePaths = readIndexedParams(
          "SaveSignatureAndDocumentPath",
          numSignatures);
      // Same rule as for decrypted paths: a trailing '/' marks a directory.
      if (null!=saveSignaturePaths) {
        saveSignatureIsDir = new boolean[numSignatures];
        for (int i = 0; i < numSignatures; i++) {
          saveSignatureIsDir[i] = null != saveSignaturePaths[i] && saveSignaturePaths[i].endsWith("/");
        }
      }
      
      // -----------------------------------------------------
      // Ob der Verifier modal ausführen soll
      boolean modal=true;
      // Modal defaults to true; any non-empty value other than 'on' turns it off.
      String modalParam=nonEmpty(getParameter("Modal"));
      Log.debug("Modal="+modalParam);
      if (null!=modalParam) modal=modalParam.equalsIgnoreCase("on");
      // Failures while getting the signer or loading data land in the outer catch, which shows an
      // initialisation error and stops the applet.
      try {
        // The signer comes from SecSignerSingleton, and stop() cancels and closes that same
        // instance.
        SecSigner signer=SecSignerSingleton.getInstance(this);
        
        // -----------------------------------------------------
        // Daten verifizieren 
        if (null == this.signatureBase64 && null == this.signatureUrls) {
          // Without any signature parameter, verify gets a single empty record and no documents,
          // and the signature status is shown.
          byte[][] origDocuments = null;
          boolean showSignatureStatus = true;
          boolean hideIssuerCertStatus = false;
          try {
            SignatureRecord[] sigRecord = new SignatureRecord[1];
            sigRecord[0] = new SignatureRecord();
            status = signer.verify(
                sigRecord,
                origDocuments,
                hideIssuerCertStatus,
                showSignatureStatus,
                false,
                modal).getStatus();
            // Only this status decides the navigation in this branch; nothing is saved here.
            handleVerifyStatus(status);
          } catch (Exception ex) {
            Log.exception(ex);
            Log.debug(ex.toString());
            // A failure here leads to the cancel URL, not the error URL.
            if (null != this.cancelUrl) {
              AppletNavigator.showDocument(getDocumentBase(),
                                     getAppletContext(),
                                     cancelUrl,
                                     cancelUrlTarget);
            }
          }
        } else {
          // Read before loading; together with status 9 it decides below whether the records go to
          // saveRecords instead of being written as files.
          boolean endAfterSign=signer.getExtOptions().isPlainDataPosted();
                
          // parameter einlesen
          loadSignatureData();

          // SingatureRecord fuellen
          boolean hasDocument [] = new boolean [numSignatures];
          // Each record takes the index-i entry of every per-signature array; loadSignatureData
          // has put empty arrays of this length in place of missing URL and node path arrays, so
          // these reads do not fail on null arrays.
          SignatureRecord [] sigRecord = new SignatureRecord [numSignatures];
          for (int i = 0; i < numSignatures; i++) {
            sigRecord[i] = new SignatureRecord();
            // Parameter der Signatur
            sigRecord[i].setSignature(this.signatureData[i]);
            sigRecord[i].setSignatureFileName(this.signatureFileNames[i]);
            sigRecord[i].setSignatureUrl(this.signatureUrls[i]);
            // Parameter des Dokuments
            sigRecord[i].setDocument(this.documentData[i]);
            String dataFileName=this.documentFileNames[i];
            // When no document file name is known and the signature bytes themselves match a
            // document format, the signature's file name, or else its URL, becomes the document
            // name.
            if (null==dataFileName && StringUtil.matchesDocumentFormat(this.signatureData[i]))
              dataFileName=(null==this.signatureFileNames[i] ?
                  this.signatureUrls[i] : this.signatureFileNames[i]);
            sigRecord[i].setDocumentFileName(dataFileName);
            // dataType is null when the type parameter is missing or unknown.
            sigRecord[i].setDocumentType(dataType);
            sigRecord[i].setDocumentUrl(this.documentUrls[i]);
            // Timestamps
            sigRecord[i].setTimestamp(this.timestampData[i]);
            // OCSPResponse
            sigRecord[i].setOCSPResponseFirstSigner(this.ocspData[i]);
            // Evidence Records
            sigRecord[i].setEvidenceRecords(this.evidenceRecords);
            
            // Pfade für signactive
            sigRecord[i].setXmlDSigNodePath(this.xmlDSigNodePaths[i]);
            
            // Taken before verification; the save step later writes a document only where none was
            // supplied, unless a save path was given.
            hasDocument[i] = (null != this.documentData[i]);
          }
          byte [][] origDocuments = null;
          boolean showSignatureStatus = false;
          boolean hideIssuerCertStatus = true;
          // Unlike the no-signature case, the signature status is not shown and the issuer
          // certificate status is hidden.
          boolean showIssuerCertStatus=!hideIssuerCertStatus;
          try {
            status = signer.verify(sigRecord, origDocuments, hideIssuerCertStatus, showSignatureStatus,
                                        showIssuerCertStatus,modal).getStatus();

            // bei gesendeten Daten oder Status 9 werden die Signaturen gespeichert bzw. gesendet
            if (endAfterSign ||status==9) {
              // Status 9, or the option that plain data is posted, hands the records to
              // saveRecords, which saves or posts them and navigates on its own;
              // handleVerifyStatus is not called on this path.
              saveRecords(sigRecord);
            } else {
              // Files are written only when SaveIncludedDocument is on; errors are collected per
              // signature so the remaining signatures are still saved.
              if (this.saveIncludedDocument) {
                String errors=null;
                for (int i = 0; i < numSignatures; i++) {
                  try {
                    // Specified explicitely?
                    String decryptedPath=(null==this.decryptedDocumentPaths ? null : this.decryptedDocumentPaths[i]);
                    boolean hasSpecifiedDecryptedPath=(null!=decryptedPath);
                    String saveSignaturePath=(null==this.saveSignaturePaths ? null : this.saveSignaturePaths[i]);
                    boolean hasSpecifiedSignatureAndDecryptedPath=(null!=saveSignaturePath);
                    // the nonNull path is relevant either way
                    String pathToEvaluate=hasSpecifiedDecryptedPath ? decryptedPath : saveSignaturePath;
                    // decryptedPathIsDir exists whenever a decrypted path exists, since both come
                    // from the same array.
                    boolean pathToEvaluateIsDir=hasSpecifiedDecryptedPath ? this.decryptedPathIsDir[i]
                      : (null==this.saveSignatureIsDir ? false : this.saveSignatureIsDir[i]);
                    // Numeric suffix of the signature file; the document file starts from the same
                    // suffix so both names match when the plain names were taken.
                    int sfx=1;
                    // With a decrypted path the decrypted signature is written, otherwise the
                    // signature as stored in the record.
                    byte[] decryptedSignature = hasSpecifiedDecryptedPath ?
                      sigRecord[i].getSignatureDecrypted() : sigRecord[i].getSignature();
                    if (null != decryptedSignature) {
                      String signatureFileName = sigRecord[i].getSignatureFileName();
                      // Name fallback: the stored file name, then the last part of the signature
                      // URL, then the preset name plus '.pkcs7'; with several signatures the index
                      // is inserted, e.g. index 1 of 3 inserts '1'.
                      if (null==signatureFileName) {
                        signatureFileName=FileNameUtil.extractFileName(sigRecord[i].getSignatureUrl());
                        if (null==signatureFileName) {
                          signatureFileName=signer.getExtOptions().getFilenamePresetSignedData()+".pkcs7";
                          if (0<numSignatures-1) signatureFileName=FileNameUtil.insertSuffix(signatureFileName,""+i);
                        }
                      }
                      File file=null;
                      String filePath=null;
                      // In a directory target an existing file leads to '-2', '-3' and so on being
                      // inserted until a free name is found, leaving sfx at the number used.
                      if (null != pathToEvaluate && pathToEvaluateIsDir) {
                        file=new File(pathToEvaluate, signatureFileName);
                        while (file.exists()) {
                          filePath=FileNameUtil.insertSuffix(signatureFileName,"-"+(++sfx));
                          file=new File(pathToEvaluate, filePath);
                        }
                        filePath=file.getAbsolutePath();
                        // Throws when the resolved file lies outside the target directory, e.g.
                        // through a name with '..'; the catch below reports it for this index
                        // only.
                        ensureInside(pathToEvaluate, filePath);
                      } else {
                        // Outside a directory target, a name already present under the root gets
                        // '_decrypted' or '_saved' inserted once, with no further existence check.
                        if (new File(getRootDirectory(), signatureFileName).exists())
                          signatureFileName=FileNameUtil.insertSuffix(signatureFileName,
                              hasSpecifiedDecryptedPath ? "_decrypted" : "_saved");                    
                        // The first call to getRootDirectory may open the directory dialog.
                        String root=getRootDirectory()+File.separator;
                        // A non-directory path is used as a file name relative to the root, with
                        // the extension of the signature file name appended.
                        if (null==pathToEvaluate)
                          filePath=root+signatureFileName;
                        else
                          filePath=root+pathToEvaluate+FileNameUtil.getExtension(signatureFileName);
                        ensureInside(root, filePath);
                      }
                      // Parent directories are created first, because a path parameter may name
                      // sub-directories that do not exist.
                      new File(filePath).getParentFile().mkdirs();              
                      Log.debug("Writing signature file "+filePath);

                      FileAndUrlIo.writeFile(filePath,decryptedSignature);
                    }
                    // Documents are written when none was supplied as a parameter, so the record
                    // holds one taken from the signature, or whenever a save path was given.
                    if (!hasDocument[i] || hasSpecifiedSignatureAndDecryptedPath) {
                      byte[] decryptedData = sigRecord[i].getDocument();
                      if (null != decryptedData) {
                        // Name fallback: the document file name, the last part of the document
                        // URL, the signature file name without extension, then the preset name
                        // with the index inserted when there are several signatures.
                        String dataFileName = FileNameUtil.extractFileName(sigRecord[i].getDocumentFileName());
                        if (null==dataFileName) {
                          dataFileName=FileNameUtil.extractFileName(sigRecord[i].getDocumentUrl());
                          if (null==dataFileName) {
                            String signatureFileName=sigRecord[i].getSignatureFileName();
                            if (null!=signatureFileName) {
                              dataFileName=FileNameUtil.removeExtension(signatureFileName);
                            } else {
                              dataFileName=signer.getExtOptions().getFilenamePresetSignedData();
                              if (0<numSignatures-1) dataFileName=FileNameUtil.insertSuffix(dataFileName,""+i);
                            }
                          }
                        }
                        File file=null;
                        String filePath=null;
                        if (null != pathToEvaluate && pathToEvaluateIsDir) {
                          // Starts from the signature's suffix; if that name is taken, counting
                          // restarts at '-2' from the plain name.
                          String targetFileName=(sfx>1 ? FileNameUtil.insertSuffix(dataFileName,"-"+sfx) : dataFileName);
                          file=new File(pathToEvaluate, targetFileName);
                          int fsfx=1;
                          while (file.exists()) {
                            fsfx++;
                            targetFileName=FileNameUtil.insertSuffix(dataFileName,"-"+fsfx);
                            file=new File(pathToEvaluate, targetFileName);
                          }
                          filePath=file.getAbsolutePath();
                          ensureInside(pathToEvaluate, filePath);
                        } else {
                          String root=getRootDirectory()+File.separator;
                          // Here a non-directory path names the document file itself under the
                          // root, with no extension added.
                          if (null==pathToEvaluate)
                            filePath=root+dataFileName;
                          else
                            filePath=root+pathToEvaluate;
                          ensureInside(root, filePath);
                        }
                        Log.debug("Writing document file "+filePath);
                        new File(filePath).getParentFile().mkdirs();              
                        FileAndUrlIo.writeFile(filePath,decryptedData);
                      }
                    }
                  } catch (Exception ex) {
                    // Each failure shows its own dialog and its message is added to the list that
                    // is thrown after the loop.
                    Log.exception(ex);
                    Log.debug(ex.toString());
                    String errmsg="Ein technischer Fehler ist beim Speichern der entschlüsselten Daten aufgetreten: "+ex;
                    new MessageDialog((Frame)frame,"Fehler",errmsg).setVisible(true);
                    errors=(null==errors?errmsg:errors+"\n"+errmsg);
                  } catch (OutOfMemoryError ex) {
                    Log.exception(ex);
                    Log.debug(ex.toString());
                    // Memory figures are logged to help judge how large the data was.
                    Runtime runtime = Runtime.getRuntime(); 
                      Log.debug("max/total mem=" + runtime.totalMemory() 
                         + ", free mem=" + runtime.freeMemory());
                      String errmsg="Es steht nicht genügend Speicher zur Verfügung um alle entschlüsselten Daten zu speichern: "+ex;
                      new MessageDialog((Frame)frame,"Fehler",errmsg).setVisible(true);
                      errors=(null==errors?errmsg:errors+"\n"+errmsg);
                  }
                }
                // Throwing after the loop skips handleVerifyStatus, so the catch below opens the
                // cancel URL instead of the finish or error URL.
                if (null!=errors) {
                  // erst nach der Schleife, damit alle übrigen Dateien noch gespeichert werden
                  throw new Exception(errors);
                }
                
                // Reached only when every signature was saved without error.
                handleVerifyStatus(status);
              } else {
                // With saving off, only the status decides the navigation.
                handleVerifyStatus(status);
              }
            }
          } catch (Exception ex) {
            Log.exception(ex);
            Log.debug(ex.toString());
            // Errors from verify or from saving both end here.
            if (null != this.cancelUrl) {
              AppletNavigator.showDocument(getDocumentBase(),
                                   getAppletContext(),
                                   cancelUrl,
                                   cancelUrlTarget);
            }
          }
        }
	    } catch (Exception ex) {
        // Reached when the signer cannot be obtained or loading the data fails; shows a dialog,
        // opens the error URL and stops the applet, which closes the signer.
        Log.exception(ex);
        showInitError(ex.getMessage());
        stop();
	    }
    } catch(Exception ex) {
      Log.exception(ex);
    }
    // Repaints once all work is done or has failed.
    repaint();
  }

  /**
   * @return the rootDirectory
   */
  private final String getRootDirectory() {
    // The message is built before the field is set, so it tells whether the dialog is about to be
    // used.
    Log.debug("root dir to save decrypted data is "
        +(null==this.rootDirectory ? " obtained from user." : this.rootDirectory));
    // Set to '.' before asking, so a cancelled dialog or a failing invokeAndWait leaves the
    // current directory as root, and later calls never ask again.
    if (null==this.rootDirectory) {
      this.rootDirectory=".";
      try {
        // The dialog runs on the Swing event thread, and invokeAndWait blocks this worker thread
        // until it closes, so the field is set when the method returns.
        SwingUtilities.invokeAndWait(new Runnable() {
          public void run() {
            FileChooser fc=new FileChooser(getFrame(),
              Messages.get(91000101),
              0,
              1, null);
            fc.setDescription(Messages.get(91000009));
            fc.showDialog();
            File file=fc.getSelectedFile();
            if (null!=file)
              rootDirectory=file.getAbsolutePath();
          }
        });
      } catch(Exception ex) {
        Log.error("Could not ask Swing to get the directory to save the signature file from the"
            + " file-open-dialog: " + ex.getMessage());
        Log.exception(ex);
      }
    }
    return this.rootDirectory;
  }
  
  /**
   * Reads a list given either as a plain value, which counts as element 0, or as name.0, then
   * appends name.1, name.2 and so on; e.g. Base64Signature=A and Base64Signature.1=B give {A, B},
   * and with neither name nor name.0 the result is null.
   */
  private final String [] readArrayParam(String paramName) {
    Vector paramValues=new Vector();
    String paramValue=nonEmpty(getParameter(paramName)); 
    int pdx=-1;
    // name.0 is consulted only when the plain name is missing, so when both exist name.0 is
    // ignored.
    if (null==paramValue) {
      paramValue=nonEmpty(getParameter(paramName+".0"));
      pdx=0;
    }
    Log.debug(paramName + (pdx<0 ? "" : ".0") + "=" + paramValue);
    if (null != paramValue) {
      paramValues.add(paramValue);
      int idx=1;
      // The loop stops at the first missing or empty index, so name.3 after a missing name.2 is
      // never read.
      while (null!=paramValue) {
        paramValue=nonEmpty(getParameter(paramName+"."+idx));
        if (null!=paramValue) {
          Log.debug(paramName +"."+idx+ "=" + paramValue);
          paramValues.add(paramValue);
          idx++;
        }
      }
      return (String[])paramValues.toArray(new String[0]);
    } else {
      return null;
    }
  }
  
  /**
   * Returns null when the count is zero or entry 0 (plain name, else name.0) is missing; otherwise
   * an array of exactly numSignatures entries with null at missing indices, e.g. count 3 with X
   * and X.2 set gives {X, null, X.2}.
   */
  private final String [] readIndexedParams(String paramName, int numSignatures) {
    if (0==numSignatures)
      return null;
    String[] paramArray = new String[numSignatures];
    paramArray[0] = nonEmpty(getParameter(paramName));
    String sfx="";
    if (null == paramArray[0]) {
      paramArray[0] = nonEmpty(getParameter(paramName + ".0"));
      sfx=".0";
    }
    Log.debug(paramName + sfx + "=" + paramArray[0]);
    if (null==paramArray[0])
      return null;
    
    for (int i = 1; i < numSignatures; i++) {
      paramArray[i] = nonEmpty(getParameter(paramName + "." + i));
      if (null != paramArray[i]) {
        Log.debug(paramName + "." + i + "=" + paramArray[i]);
      }
    }
    return paramArray;
  }

  /**
   * Logs the message, shows it in a dialog owned by frame and then opens the error URL if one is
   * set.
   */
  private final void showInitError(String msg) {
    Log.error("verifyError: " + msg);
    String errmsg="Ein technischer Fehler ist beim Aufruf des SecSigners aufgetreten: "+msg;
    // The cast relies on run() having replaced frame with a Frame.
    new MessageDialog((Frame)frame,"Initialisierungsfehler",errmsg).setVisible(true);
    if (null != this.errorUrl) {
      Log.debug("show ErrorURL: " + this.errorUrl);
      AppletNavigator.showDocument(getDocumentBase(),
                             getAppletContext(),
                           this.errorUrl,
                             this.errorUrlTarget);
    }
  }
  
  /**
   * Statuses 1, 4, 6 and 13 open the finish URL; every other value, including -1, -2, 2, 5 and 14,
   * opens the error URL, and nothing happens when the chosen URL is null.
   */
  private final void  handleVerifyStatus(int status) {
    switch (status) {
      case 5:
        Log.debug("Certificate invalid");
        if (null != this.errorUrl) {
          AppletNavigator.showDocument(getDocumentBase(),
              getAppletContext(),
              errorUrl,
              errorUrlTarget);
        }
        break;
      case 4:
        Log.debug("Certificate valid");
        if (null != this.finishUrl) {
          AppletNavigator.showDocument(getDocumentBase(),
              getAppletContext(),
              finishUrl,
              finishUrlTarget);
        }
        break;
      case 2:
        Log.debug("Signature invalid");
        if (null != this.errorUrl) {
          AppletNavigator.showDocument(getDocumentBase(),
              getAppletContext(),
              errorUrl,
              errorUrlTarget);
        }
        break;
      case 1:
        Log.debug("Signature valid");
        if (null != this.finishUrl) {
          AppletNavigator.showDocument(getDocumentBase(),
              getAppletContext(),
              finishUrl,
              finishUrlTarget);
        }
        break;
      case 13:
        Log.debug("Timestamp valid");
        if (null != this.finishUrl) {
          AppletNavigator.showDocument(getDocumentBase(),
              getAppletContext(),
              finishUrl,
              finishUrlTarget);
        }
        break;
      case 14:
        Log.debug("Timestamp invalid");
        if (null != this.errorUrl) {
          AppletNavigator.showDocument(getDocumentBase(),
              getAppletContext(),
              errorUrl,
              errorUrlTarget);
        }
        break;
      case 6:
        Log.debug("Unsigned data decrypted");
        if (null != this.finishUrl) {
          AppletNavigator.showDocument(getDocumentBase(),
              getAppletContext(),
              finishUrl,
              finishUrlTarget);
        }
        break;
      case -2:
        if (null != this.errorUrl) {
          AppletNavigator.showDocument(getDocumentBase(),
              getAppletContext(),
              errorUrl,
              errorUrlTarget);
        }
        break;
      case -1:
        if (null != this.errorUrl) {
          AppletNavigator.showDocument(getDocumentBase(),
              getAppletContext(),
              errorUrl,
              errorUrlTarget);
        }
        break;
      default:
        Log.debug("Unknown verify status: " + status);
        if (null != this.errorUrl) {
          AppletNavigator.showDocument(getDocumentBase(),
              getAppletContext(),
              errorUrl,
              errorUrlTarget);
        }
        break;
    }
  }
  
  /**
   * Turns the parameter strings into byte arrays sized by the signature count, puts empty arrays
   * in place of missing URL and node path arrays, and then checks each signature against its
   * document.
   */
  private final void loadSignatureData() throws Exception {
    
    int numSignatures;
    
    // die Anzahl der Signaturen besorgen
    if (signatureBase64 != null) {
      numSignatures = signatureBase64.length;

      // Only one source per signature set is allowed.
      if (signatureUrls != null) { throw new Exception(
          "URL and BASE64 signature are mutually exclusive"); }

      signatureData = new byte[numSignatures][];
      this.signatureFileNames = new String[numSignatures];
      for (int i = 0; i < numSignatures; i++) {
        signatureData[i] = Base64.decode(this.signatureBase64[i]);
      }

      // An empty URL array keeps the per-index reads in run() from failing.
      signatureUrls = new String[numSignatures];
    } else if (signatureUrls != null) {
      numSignatures = signatureUrls.length;
      this.signatureData = new byte[numSignatures][];
      this.signatureFileNames = new String[numSignatures];
      for (int i = 0; i < numSignatures; i++) {
        try {
          BodyContent fileContent=fetchUrlData(this.signatureUrls[i]);
          this.signatureData[i] = (null==fileContent ? null : fileContent.getData());
          this.signatureFileNames[i] = (null==fileContent ? null : fileContent.getFileName());
        } catch (Exception ex) {
          // Only a malformed URL is retried, as a file URL built from the given text; any other
          // fetch error aborts loading.
          if (!(ex instanceof MalformedURLException)) {
            throw new Exception("Cannot load signature data from "
                                               + this.signatureUrls[i]
                                               + ": " + ex);
          } else {
            try {
              BodyContent fileContent=fetchUrlData("file:///" + this.signatureUrls[i]);
              this.signatureData[i] = (null==fileContent ? null : fileContent.getData());
              this.signatureFileNames[i] = (null==fileContent ? null : fileContent.getFileName());
            } catch (Exception ex2) {
              throw new Exception("Cannot load signature data from "
                  + this.signatureUrls[i] + ": " + ex2);
            }
          }
        }
      }
    } else {
      throw new Exception("No signature data given");
    }
    // Allocated even without document parameters, so each entry can later be filled from the
    // signature itself.
    this.documentData = new byte[numSignatures][];
    this.documentFileNames = new String[numSignatures];
    if (documentBase64 != null) {
      // decode base64
      if (this.documentUrls != null) { throw new Exception(
          "URL and BASE64 document are mutually exclusive"); }

      for (int i = 0; i < numSignatures; i++) {
        this.documentData[i] = Base64.decode(documentBase64[i]);
      }

      // As with signatures, an empty URL array stands in for the Base64 case.
      this.documentUrls = new String[numSignatures];
    } else if (this.documentUrls != null) {
      for (int i = 0; i < numSignatures; i++) {
        try {
          BodyContent fileContent=fetchUrlData(this.documentUrls[i]);
          this.documentData[i] = (null==fileContent ? null : fileContent.getData());
          this.documentFileNames[i] = (null==fileContent ? null : fileContent.getFileName());
        } catch (Exception ex) {
          throw new Exception("Cannot load document data from "
              + this.documentUrls[i]
                                             + ": " + ex);
        }
      }
    } else {
      // No document parameter at all: documents must come from inside the signatures, which the
      // loop at the end checks.
      this.documentUrls = new String[numSignatures];
    }
    
    // decode timestamp
    this.timestampData = new byte[numSignatures][];
    if (null!=this.timestampBase64) {
      if (null!=this.timestampUrls) {
        throw new Exception("URL and BASE64 timestamp are mutually exclusive");          
      } else {
        for (int i=0; i<numSignatures;i++) {
          this.timestampData[i]=Base64.decode(this.timestampBase64[i]);
        }
      }
    } else if (null!=this.timestampUrls) {
      // Fetch failures are only logged and leave the entry null; a null fetch result also ends
      // here, because getData on null throws.
      for (int i=0; i<numSignatures;i++) {
        try {
          this.timestampData[i]=fetchUrlData(this.timestampUrls[i]).getData();
        } catch (Exception ex) {
          Log.exception(ex);
        }
      }
    }
    
    // decode OCSPResponse
    this.ocspData = new byte[numSignatures][];
    if (null!=this.ocspBase64) {
      if (null!=this.ocspUrls) {
        throw new Exception("URL and BASE64 OCSP are mutually exclusive");          
      } else {
        for (int i=0; i<numSignatures;i++) {
          this.ocspData[i]=Base64.decode(this.ocspBase64[i]);
        }
      }
    } else if (null!=this.ocspUrls) {
      for (int i=0; i<numSignatures;i++) {
        try {
          this.ocspData[i]=fetchUrlData(this.ocspUrls[i]).getData();
        } catch (Exception ex) {
          Log.exception(ex);
        }
      }
    }
    
    // decode signactive's path (if any)
    if (null!=this.xmlDSigNodePathsBase64)
    {
      // Each entry is decoded from Base64 and read as UTF-8 text; missing indices stay null.
      this.xmlDSigNodePaths=new String[numSignatures];
      for (int i=0; i<numSignatures;i++) {
        this.xmlDSigNodePaths[i]=(null==this.xmlDSigNodePathsBase64[i] ? null
            : new String(Base64.decode(this.xmlDSigNodePathsBase64[i]),"UTF-8"));
      }
    }
    else if (null==this.xmlDSigNodePaths)
    {
      // No node paths at all: an array of nulls keeps the per-index read in run() working.
      this.xmlDSigNodePaths=new String[numSignatures];
    }
    
    // decode evidence records
    int evidenceRecordNum=(null==this.evidenceRecordBase64 ? 0 : this.evidenceRecordBase64.length);
    int evidenceRecordUrlNum=(null==this.evidenceRecordUrls ? 0 : this.evidenceRecordUrls.length);
    if (evidenceRecordNum>0) {
        if (evidenceRecordUrlNum!=0) {
            throw new Exception("URL and BASE64 ERS are mutually exclusive");
        } else {
            this.evidenceRecords = new byte[evidenceRecordNum][];
            for (int i=0; i<evidenceRecordNum;i++) {
                this.evidenceRecords[i]=Base64.decode(this.evidenceRecordBase64[i]);
            }
        }
    } else if (evidenceRecordUrlNum>0) {
        // A failed fetch ends the loop and leaves the later entries null, with the error only
        // logged.
        try {
            this.evidenceRecords = new byte[evidenceRecordUrlNum][];
            for (int i=0; i<evidenceRecordUrlNum;i++) {
                this.evidenceRecords[i]=fetchUrlData(this.evidenceRecordUrls[i]).getData();
            }
        } catch (Exception ex) {
            Log.exception(ex);
        }
    }

    // Each signature is parsed as SignedData; if that fails and it decodes as ContentInfo with
    // EnvelopedData content, envelopedData is set, which makes saveRecords use the plain
    // signature.
    for (int i = 0; i < numSignatures; i++) {
      SignatureTimeParser stp = null;
      try {
        stp = new SignatureTimeParser(signatureData[i]);
      } catch (Exception ex) {
        try {
          // kein SignedData: als EnvelopedData versuchen
          Sequence sequence=(Sequence)ASNWriter.decode(signatureData[i]);
          EnvelopedData enveloped=(EnvelopedData)new ContentInfo(sequence).getContent();
          this.envelopedData = true;
        } catch (Exception ex2) {
          Log.debug("Not Signed- or EnvelopedData");
          Log.exception(ex);
          Log.exception(ex2);
        }
      }
      // Without parseable SignedData, a separately supplied document is rejected.
      if (null == stp) {
        if (null != this.documentData[i]) { throw new Exception(
            "encr and plain document given!");
        }
      } else {
        // A document carried inside the signature fills a missing one; when both exist they must
        // match byte for byte.
        if (null == this.documentData[i]) {
          if (!stp.hasDocument()) { throw new Exception(
              "no document given!"); }
          this.documentData[i] = stp.getDocument();
        } else if (stp.hasDocument()) {
          if (!ByteArrays.areEqual(
              stp.getDocument(),
              this.documentData[i])) { throw new Exception(
              "signedData within signature and signedDataURL NOT equal!");
          }
        }
      }
    }
  }
  
  /**
   * Compares canonical paths, so '..' parts are resolved before the check; the separator added to
   * the base makes e.g. '/data/out2/x' fail for base '/data/out'.
   */
  private static void ensureInside(String baseDir, String filePath) throws IOException {
    String base=new File(baseDir).getCanonicalPath();
    String target=new File(filePath).getCanonicalPath();
    String prefix=base.endsWith(File.separator) ? base : base+File.separator;
    if (!target.startsWith(prefix)) {
      throw new IOException("Path is outside of the target directory: "+filePath);
    }
  }

  /**
   * Maps empty strings to null so a blank parameter counts as absent; whitespace-only values pass
   * unchanged.
   */
  private final String nonEmpty(String param) {
    String value=param;
    if (null != value && 0 == value.length()) {
      value=null;
    }
    return value;
  }

  /**
   * Passes the applet's base URL together with the given URL to readResource and returns its
   * BodyContent, which callers read through getData and getFileName.
   */
  private final BodyContent fetchUrlData(String url) throws IOException {
    return (new FileAndUrlIo()).readResource(AppletNavigator.getBaseUrl(this), url, true, false);
  }

  /**
   * Valid only after run() has set frame to a Frame.
   */
  private final Frame getFrame() {
    return (Frame) frame;
  }

  /**
   * Without a post URL, shows one save dialog per signature; with one, sends every signature,
   * optionally its document, and its timestamp as Base64 form fields to that URL, then navigates.
   */
  private final void saveRecords(SignatureRecord[] records) {
    int numSignatures = (null == records ? 0 : records.length);
    byte[][] documents = new byte[numSignatures][];
    byte[][] signatures = new byte[numSignatures][];
    byte[][]timestamps=new byte[numSignatures][];
    String[] signatureFileNames = new String[numSignatures];

    // The format of the first record decides the file naming for all records.
    int signatureFormat = (numSignatures > 0 ? records[0]
        .getSignatureFormatType() : 0);

    for (int i = 0; i < numSignatures; i++) {
      // The ciphered document and signature are preferred when a record has them.
      documents[i] = records[i].getDocumentCiphered();
      if (null == documents[i]) {
        documents[i] = records[i].getDocument();
      }
      
      // falls EnvelopedData, wird die unverschlüsselte Signatur verwendet
      signatures[i] = (this.envelopedData?null:records[i].getSignatureCiphered());
      if (null == signatures[i]) {
        signatures[i] = records[i].getSignature();
      }
      
      timestamps[i]=records[i].getTimestamp();
      
      // SignatureFileName besorgen
      signatureFileNames[i] = records[i].getSignatureUrl();
      if (null == signatureFileNames[i]) {
        signatureFileNames[i] = records[i].getSignatureFileName();
        if (null == signatureFileNames[i]) {
          signatureFileNames[i] = records[i].getDocumentUrl();
        }
        if (null == signatureFileNames[i]) {
          signatureFileNames[i] = records[i].getDocumentFileName();
        }
        if (null == signatureFileNames[i]) {
          signatureFileNames[i] = "signature_" + i;
        }
      }
    }
    
    boolean finishCalled=false;
    if (null == this.postUrl) {
      // save signatures on disc as files (standalone).
      for (int i=0;i<numSignatures;i++) {
        
        // add extension for file name
        if (signatureFormat == 4
            || signatureFormat == 3) {
            // For formats 3 and 4 the name without extension gets '-signed' followed by the
            // extension from getExtension, or just '-signed' when there is none; other formats get
            // '.pkcs7' appended.
            String fn=signatureFileNames[i];
            String ext=FileNameUtil.getExtension(fn);
            fn=FileNameUtil.removeExtension(fn);
            signatureFileNames[i]=fn+(null==ext?"-signed"
                : (ext.length()>0?"-signed"+ext:"-signed"));
        } else {
          signatureFileNames[i] += ".pkcs7";
        }
        try {
          // Each dialog runs on the Swing event thread while this thread waits, so the dialogs
          // appear one after another.
          SwingUtilities.invokeAndWait(new SaveSignatureTask(signatures[i],
              signatureFileNames[i]));
        } catch (Exception ex) {
          Log.exception(ex);
          Log.debug("Could not wait for saving the signature to a file: "
              + ex);
        }
      }
      // The finish URL is opened whether or not the user saved or cancelled the dialogs.
      if (null != this.finishUrl) {
        Log.debug("post not sent; show FinishURL: " + this.finishUrl);
        AppletNavigator.showDocument(getDocumentBase(),
                               getAppletContext(),
                               finishUrl,
                               this.finishUrlTarget);
      }
    } else {
      // Send signature and document to postUrl
      byte[] answer=null;
      try {
        for (int i = 0; i < numSignatures; i++) {
          // A single signature uses plain field names such as 'Signature'; several use
          // 'Signature.0', 'Signature.1' and so on.
          String rel = (numSignatures > 1 ? "." + i : "");

          String base64Signature = new String(Base64.encode(signatures[i],
              false,
              false),"UTF-8");
          // Fields go into the same postParams table that already holds the PostParams values read
          // in run().
          this.postParams.put("Signature" + rel, base64Signature);
          if (this.postSignedData && documents[i] != null) {
            String base64Document = new String(Base64.encode(documents[i],
                false,
                false),"UTF-8");
            this.postParams.put("SignedData" + rel, base64Document);   
          }
          if (timestamps[i]!=null) {
            String base64Timestamp = new String(Base64.encode(timestamps[i],
                false,
                false),"UTF-8");
            this.postParams.put("Timestamp" + rel, base64Timestamp);   
          }
        }
        // finishCalled is set only when postForm returns without throwing.
        answer= FileAndUrlIo.postForm(this.postUrl, this.postParams, this.charSet);
        finishCalled=true;
      } catch (Exception ex) {
        Log.debug(""+ex);
        MessageDialog dialog = new MessageDialog(getFrame(),
            "Übertragungsfehler",
            "Die Signatur konnte nicht gesendet werden. "
            + "Technische Ursache: " + ex);
        // After a failed post the error URL is opened, and finishCalled stays false, so no second
        // error dialog follows.
        dialog.show();
        if (null != this.errorUrl) {
          AppletNavigator.showDocument(getDocumentBase(),
              getAppletContext(),
              errorUrl,
              errorUrlTarget);
        }
      } catch (OutOfMemoryError ex) {
        Log.exception(ex);
        MessageDialog dialog = new MessageDialog(getFrame(),
            AbstractSignerApplet.getMemoryStatusMessage());
        dialog.show();
          if (null != this.errorUrl) {
            AppletNavigator.showDocument(getDocumentBase(),
                getAppletContext(),
                errorUrl,
                errorUrlTarget);
          }
      } 
      // Without a finish URL a non-empty server answer is shown instead, in the named target if
      // one is set.
      if (null!=answer && answer.length>0 && null==this.finishUrl) {
        try {
          if (null==this.postUrlTarget) {
            AppletNavigator.showPostAnswer(getAppletContext(), answer);
          } else {
            AppletNavigator.showPostAnswerInTarget(getAppletContext(), answer, this.postUrlTarget);
          }
        } catch (Exception ex2) {
          Log.debug("Error showPostAnswer: " + ex2);
        }
      }
      // if OK, forward finishUrl, otherwise show an error (unless the failed post has shown one)
      if (null != answer && finishCalled) {
        // With a finish URL the answer is not shown; the browser goes to the finish URL instead.
        if (null != this.finishUrl) {
          Log.debug("show FinishURL: " + this.finishUrl);
          AppletNavigator.showDocument(getDocumentBase(),
                                 getAppletContext(),
                                 finishUrl,
                                 this.finishUrlTarget);
      }
      } else if (finishCalled) {
        // Reached when the post returned without throwing but gave a null answer; a failed post
        // has already shown its own dialog.
        showInitError("Fehler beim Signieren!");
      }
    }
  }

  /**
   * Runnable for invokeAndWait that asks for a target file preset to the given name and writes the
   * bytes there; a cancelled dialog writes nothing, and errors are only logged.
   */
  class SaveSignatureTask implements Runnable {

    private byte[] data;

    private String fileName;

    public SaveSignatureTask(byte[] data, String fileName) {
      this.data = data;
      this.fileName = fileName;
    }

    public void run() {
      try {
        FileChooser fc = new FileChooser(getFrame(),
            Messages.get(10350002),
            1,
            0, null);
        // The suggested name comes from the naming rules in saveRecords.
        fc.setSelectedFileName(fileName);
        fc.showDialog();
        File file = fc.getSelectedFile();
        if (null != file) {
          FileAndUrlIo.write(file, data);
        }
      } catch (Exception ex) {
        Log.exception(ex);
        Log.debug("Could not save the signature to file: " + ex);
      }
    }

  }
}
