/*
 * Reads its configuration from applet parameters, gathers one or more documents, has a shared
 * signer sign or encrypt them, and then either saves the signatures through file dialogs or posts
 * them as a form to a server. Documents can come inline, Base64-encoded, from URLs, from streams
 * or from file choices. start() runs run() on a new thread; run() finds a Frame to own dialogs,
 * calls runSigning() and then closes the shared signer. runSigning() stores several settings in
 * fields, builds one SignatureRecord per document and hands them to deliverResults(), which saves
 * or posts and then navigates to a finish, cancel or error page. Multi-valued parameters follow a
 * name, name.0, name.1 … scheme read by getIndexedParameters() and getParameterList().
 */
package welroren.secsigner.applet;

import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import welroren.pdf.PDFAnnotationDataItem;
import welroren.secsignerext.Base64;
import welroren.secsignerext.FileChooser;
import welroren.secsignerext.MessageDialog;
import welroren.secsignerext.Log;
import welroren.secsignerext.SignatureTimeParser;
import welroren.secsignerext.CertificateInfo;
import welroren.secsignerext.Messages;
import welroren.secsignerext.AbstractSignerApplet;
import welroren.secsignerext.BodyContent;
import welroren.secsignerext.FileAndUrlIo;
import welroren.secsignerext.FileNameUtil;
import welroren.secsignerext.HexFormatter;
import welroren.secsignerext.StringUtil;
import welroren.secsignerext.AppletNavigator;
import welroren.secsignersigg.SecSigner;
import welroren.secsignersigg.SecSignerConstants;
import welroren.secsignersigg.SecSignerException;
import welroren.secsignersigg.SignatureRecord;
import welroren.xml.XmlNameSpaceDef;
import welroren.xml.dsig.XPathTransformFilter;

public class SecSignerApplet extends JApplet implements Runnable {


  /**
   * Owner for all dialogs. It starts as the applet itself and is replaced in run() by the nearest
   * enclosing Frame, or by a new JFrame. getParentFrame() casts it to Frame, so it must not be
   * called before run() has done that replacement.
   */
  private Container container           = this;
  /**
   * Navigation targets used after signing. A null URL means no page is shown for that outcome. A
   * null target is passed on as is to AppletNavigator.
   */
  private String finishUrl;
  private String finishUrlTarget;
  private String cancelUrl;
  private String cancelUrlTarget;
  private String errorUrl;
  private String errorUrlTarget;
  /**
   * When null after runSigning(), deliverResults() saves signatures locally instead of posting
   * them. It and postUrlTarget are read from parameters only while still null, so values set
   * beforehand take precedence.
   */
  private String postUrl;
  private String postUrlTarget;
   /**
    * When non-null, these take precedence over the DocumentURL/DataURL, OldSignatureURL and
    * Base64OldSignature parameters.
    */
   private String[] presetDocumentUrls;
   private String[] oldSignatureUrls;
   private String[] oldSignatureBase64;
  /**
   * Defaults for the Post* switches. Each switch is overwritten only if its parameter is present,
   * and then it becomes true only for the value "on" in any letter case.
   */
  private boolean postSignedData           = true;
  private boolean postCertificates         = false;
  private boolean postFileName             = false;
  private String[] documentUrls            = null;
  /**
   * Stays non-null only when stream URLs were the sole document source. deliverResults() uses its
   * entries as a last-but-one fallback for signature file names, and replaces null with an array
   * sized to the result count.
   */
  private String[] documentStreamUrls      = null;
  private String   hashAlgorithm           = null;
  /**
   * RSA-PSS padding is on unless PaddingRsaPss is given with a value other than "on".
   */
  private boolean  pssPadding              = true;
  /**
   * Three-state flag: null means the parameter was absent, and then the records are not touched at
   * all.
   */
  private Boolean  useLegacyBmuXmlSigFormat;
  private boolean  postSignCertSerialNumber   = false;
  private boolean  postSignerAndSigningTime   = false;
  private String[] xmlDSigNodePaths        = null;
  private String[] xmlDSigSignatureIds     = null;
  private boolean  encryptDataOnly         = false;
  /**
   * Proposed save names, one per document. It is reset to null when its count differs from the
   * document count or when any entry is blank.
   */
  private String[] signaturePaths          = null;
  private String   charSet                 = null;
  /**
   * Form fields for the post to postUrl. runSigning() first puts the PostParams pass-through
   * values here, and deliverResults() later adds the signature, data and certificate fields, so
   * both kinds are sent together.
   */
  private Hashtable postParams = new Hashtable();



  /**
   * Starts signing on its own thread, so the browser's start callback returns at once while
   * dialogs, network reads and signing run.
   */
  @Override
  public void start() {
    super.start();
    (new Thread(this)).start();
  }


  /**
   * Runs one full signing session. The parent walk has to finish before runSigning(), because
   * every error dialog is owned by getParentFrame().
   */
  public void run() {

    // Resets the walk so that it always starts at the applet itself, even on a repeated start().
    container = this;
    do { container = container.getParent(); }
    while (null != container && !(container instanceof Frame));
    // If no Frame encloses the applet, a fresh JFrame is created only to own the dialogs.
    if (null == container) { container= new JFrame(); }

    this.setBackground(Color.white);
    this.runSigning();
    // Closes the shared signer after every outcome of runSigning(), whether it delivered results
    // or returned early. runSigning() catches all Exceptions, so this line is reached unless an
    // Error escapes.
    SecSignerSingleton.cancelAndClose();
  }


  /**
   * Reads a parameter family and returns its non-empty values in order, or null if the first value
   * is missing. Unless indexedOnly is set, the plain name is tried first and replaces name.0;
   * reading then continues at name.1. Example: X="a", X.0="z", X.1="b", X.2 missing gives
   * ["a","b"]. With indexedOnly set, only X.0, X.1 … are read, so a family that lacks X.0 yields
   * null. A gap ends the list: X.0 and X.2 alone give [X.0].
   */
  private final String[] getIndexedParameters(String paramName, boolean indexedOnly) {

    String value = null;
    Vector values = new Vector();
    // index only records whether the first value came from the ".0" name; it is used for the log
    // text alone.
    int index = -1, idx = 0;
    if (!indexedOnly)  {
      value = nonEmpty(this.getParameter(paramName));
      ++index;
    }

    if (null == value) {
      value = nonEmpty(this.getParameter(paramName + ".0"));
      ++index;
    }
    if (indexedOnly && null != value) 
      Log.debug(paramName + (0>index?"":(".0")) + "=" + value);
    if (null != value) {
      values.add(value);
      idx = 1;
      // Stops at the first missing or empty index, because nonEmpty() turns "" into null.
      while (null != value) {
        value = nonEmpty(this.getParameter(paramName + "." + idx));
        if (null != value) {
          Log.debug(paramName + "." + idx + "=" + value);
          values.add(value);
          ++idx;
        }
      }
      // The result never holds null entries, and it is never an empty array.
      return (String[])values.toArray(new String[0]);
    }
    return null;
  }



  /**
   * Reads all parameters in a fixed order and settles the document count dl from inline data,
   * URLs, streams or file-open requests. It loads documents, old signatures, cipher certificates,
   * PDF annotation and XML signature settings, and checks every per-document list against dl. Each
   * failure after the signer is obtained shows a dialog, calls reportError() and returns. Only a
   * failure inside sign() leads to the CancelURL instead. The order matters: dl must be final
   * before the old signatures, annotations and records are sized.
   */
  protected void runSigning() {

    try {
      //=== get document url(s)
      documentUrls = presetDocumentUrls;
      if (null == documentUrls) {
        documentUrls = getParameterValues("DocumentURL");
        Log.trace("Read parameter DocumentURL '" + documentUrls + "'");
      }
      if (null == documentUrls) {
        documentUrls = getParameterValues("DataURL");
        Log.trace("Read parameter DataURL '" + documentUrls + "'");
      }
      
      //=== check for file subject(s)
      String[] fileSubjects = getParameterValues("FileSubject");
      if (null != fileSubjects) {
        if (null == documentUrls) {
          FileChooser fileChooser;
          Vector fileUrls = new Vector();
          for (int i=0; i<fileSubjects.length; ++i) {
            if (null == fileSubjects[i]) continue;
            fileChooser = new FileChooser(getParentFrame(), fileSubjects[i], 0, 0, null);
            fileChooser.showDialog();
            File file = fileChooser.getSelectedFile();
            if (null != file) 
              fileUrls.add("file:///" + file.getAbsolutePath());
          }
          if (fileUrls.size()>0)
            documentUrls = (String[])fileUrls.toArray(new String[0]);
        }
        else Log.debug("Ignoring given file subjects as data itself has been submitted.");
      }


      //=== get document(s)
      byte[][] document = null;
      // Number of documents. It stays 0 until inline data, stream URLs or later URL and file-open
      // handling set it.
      int dl = 0;
      // Inline text documents: the Document family, falling back to DataToBeSigned. Each one is
      // unescaped and then encoded as UTF-8. If that fails, the error is logged and the slot stays
      // null.
      String[] tmpDocument = getParameterValues("Document");
      if (null == tmpDocument) tmpDocument=getParameterValues("DataToBeSigned");
      if (null != tmpDocument) {
        dl = tmpDocument.length;
        document=new byte[dl][];
        for (int i=0; i<dl; i++) {
          try {
            document[i]=(StringUtil.unescape(tmpDocument[i])).getBytes("UTF-8");
          } catch (Exception e) {Log.exception(e);}
        }
      }
      else {
        // now try Base64 encoded parameter
        String dataB64[]=getParameterValues("DocumentBase64");
        if (null==dataB64) dataB64=getParameterValues("DataToBeSignedBase64");
        if (null!=dataB64) {
          dl = dataB64.length;
          boolean[] allowedData=new boolean[dl];
          int alldl = 0;
          for (int i=0; i<dl; ++i) {
            allowedData[i]=(dataB64[i].length()>0);
            alldl = alldl + (allowedData[i]?1:0);
          }
          // Only kept entries are decoded. j advances only for them, so document has alldl slots
          // with no gaps and dl is set to that count.
          document=new byte[alldl][];
          for (int i=0, j=0; i<dl; ++i) {
            if (allowedData[i]) {
              document[j]=Base64.decode(dataB64[i]);
              ++j;
            }
          }
          dl = alldl;
        }
      }
      if (null != document) {
        dl = document.length;
        for (int i=0; i<dl; ++i) {
          // Documents larger than 1000 bytes are logged by size only; smaller ones are logged as
          // hex.
          Log.debug("Document="+(null==document[i]?null:(document[i].length>1000?"["+document[i].length+" byte]":HexFormatter.toHex(document[i]))));
        }
      }

      // check for document stream url(s)
      documentStreamUrls = getParameterValues("DocumentStreamURL");
      // Stream URLs are used only when there is neither inline data nor a document URL. In that
      // case dl becomes the stream count and document gets that many empty slots, filled later
      // through docStream. Otherwise they are dropped and set to null, so deliverResults() will
      // not use them as file names.
      if (null != documentStreamUrls) {
        if (null == document && null == documentUrls) {
          dl = documentStreamUrls.length;
          document=new byte[dl][];
        }
        else {
          Log.warn("Both document(s) and document stream(s) given - ignore document stream(s)");
          documentStreamUrls = null;
        }
      }
  
      //=== get old signature(s)
      String[] tmpOldSignature = oldSignatureUrls;
      if (null == tmpOldSignature) tmpOldSignature = getParameterValues("OldSignatureURL");
      String[] b64OldSignature = oldSignatureBase64;
      if (null == b64OldSignature) b64OldSignature = getParameterValues("Base64OldSignature");

      //---- check whether we shall encrypt the data only
      String encryptDataOnly_tmp = nonEmpty(this.getParameter("EncryptDataOnly"));
      // Only "on" (any case) turns on the encrypt-only path; any other value or absence means
      // normal signing.
      this.encryptDataOnly = (null==encryptDataOnly_tmp?false:encryptDataOnly_tmp.equalsIgnoreCase("on"));
      if (null!=encryptDataOnly_tmp)  Log.debug("EncryptDataOnly="+encryptDataOnly_tmp);

      //---- get PostURL & Target
      if (null==postUrl)
        postUrl = nonEmpty(this.getParameter("PostURL"));
      Log.debug("PostURL="+postUrl);
      if (null==postUrlTarget)
        postUrlTarget = nonEmpty(this.getParameter("PostURLTarget"));
      Log.debug("PostURLTarget="+postUrlTarget);

      //---- get FinishURL & Target
      this.finishUrl = nonEmpty(this.getParameter("FinishURL"));
      Log.debug("FinishURL="+this.finishUrl);
      this.finishUrlTarget = nonEmpty(this.getParameter("FinishURLTarget"));
      Log.debug("FinishURLTarget="+this.finishUrlTarget);

      //---- check whether to send signed data as well
      String postSignedData_tmp = nonEmpty(this.getParameter("PostSignedData"));
      // Same pattern for every Post* switch: any present value other than "on" turns the flag off.
      // Example: PostSignedData="yes" sets postSignedData to false even though its default is
      // true.
      if (null!=postSignedData_tmp)
        this.postSignedData=postSignedData_tmp.equalsIgnoreCase("on");
      Log.debug("PostSignedData="+this.postSignedData);

      //---- check whether to send file name
      String postFileName_tmp = nonEmpty(this.getParameter("PostFileName"));
      if (null!=postFileName_tmp)
        this.postFileName=postFileName_tmp.equalsIgnoreCase("on");
      Log.debug("PostFileName="+this.postFileName);

      //---- check whether to send signer cert's serial number
      String postSignCertSerialNumber_tmp = nonEmpty(this.getParameter("PostSignCertSerialNumber"));
      if (null!=postSignCertSerialNumber_tmp)
        this.postSignCertSerialNumber=postSignCertSerialNumber_tmp.equalsIgnoreCase("on");
      Log.debug("PostSignCertSerialNumber="+this.postSignCertSerialNumber);

      //---- check whether to send signer's name and signing time
      String postSignerAndSigningTime_tmp = nonEmpty(this.getParameter("PostSignerAndSigningTime"));
      if (null!=postSignerAndSigningTime_tmp)
        this.postSignerAndSigningTime=postSignerAndSigningTime_tmp.equalsIgnoreCase("on");
      Log.debug("PostSignerAndSigningTime="+this.postSignerAndSigningTime);

      //---- check whether to send Certificates
      String postCertificates_tmp = nonEmpty(this.getParameter("PostCertificates"));
      if (null!=postCertificates_tmp)
        this.postCertificates=postCertificates_tmp.equalsIgnoreCase("on");
      Log.debug("PostCertificates="+this.postCertificates);

      //---- get CancelURL
      cancelUrl = nonEmpty(this.getParameter("CancelURL"));
      Log.debug("CancelURL="+cancelUrl);
      cancelUrlTarget = nonEmpty(this.getParameter("CancelURLTarget"));
      Log.debug("CancelURLTarget="+cancelUrlTarget);

      //---- get ErrorURL
      errorUrl = nonEmpty(this.getParameter("ErrorURL"));
      Log.debug("ErrorURL="+errorUrl);
      errorUrlTarget = nonEmpty(this.getParameter("ErrorURLTarget"));
      Log.debug("ErrorURLTarget="+errorUrlTarget);

      //---- get PostParams
      String postParams_tmp = nonEmpty(this.getParameter("PostParams"));
      // PostParams is a comma-separated list of other parameter names whose values are forwarded
      // as form fields under the trimmed name. A missing value becomes "". Example:
      // PostParams="orderId, user" with orderId=42 and no user parameter gives {orderId:"42",
      // user:""}.
      if (null!=postParams_tmp) {
        StringTokenizer st = new StringTokenizer(postParams_tmp, ",");
        while (st.hasMoreTokens()) {
          String param_tmp = st.nextToken();
          String val_tmp = nonEmpty(this.getParameter(param_tmp.trim()));
          if (null==val_tmp)
            val_tmp = "";
          postParams.put(param_tmp.trim(),val_tmp);
          Log.debug("PostParams: "+param_tmp.trim()+"="+val_tmp);
        }
      }

      //---- get CharSet
      charSet = nonEmpty(this.getParameter("CharSet"));
      Log.debug("CharSet="+charSet);

      //---- get DocumentType
      Integer documentType = null;
      // DocumentType falls back to DataType. The number is matched against the SecSignerConstants
      // data types. An unmatched number leaves documentType null, and a non-numeric value is only
      // logged.
      String intTmp = nonEmpty(this.getParameter("DocumentType"));
      if (null == intTmp) intTmp = nonEmpty(this.getParameter("DataType"));
      if (null!=intTmp) {
        Log.debug("DocumentType="+intTmp);
        try {
          int sd_tmp = Integer.parseInt(intTmp);
          if (SecSignerConstants.SIGNDATATYPE_BINARY.intValue() == sd_tmp)
            documentType = SecSignerConstants.SIGNDATATYPE_BINARY;
          else if (SecSignerConstants.SIGNDATATYPE_HTML.intValue() == sd_tmp)
            documentType = SecSignerConstants.SIGNDATATYPE_HTML;
          else if (SecSignerConstants.SIGNDATATYPE_IMAGE.intValue() == sd_tmp)
            documentType = SecSignerConstants.SIGNDATATYPE_IMAGE;
          else if (SecSignerConstants.SIGNDATATYPE_PDF.intValue() == sd_tmp)
            documentType = SecSignerConstants.SIGNDATATYPE_PDF;
          else if (SecSignerConstants.SIGNDATATYPE_PLAINTEXT.intValue() == sd_tmp)
            documentType = SecSignerConstants.SIGNDATATYPE_PLAINTEXT;
          else if (SecSignerConstants.SIGNDATATYPE_RTF.intValue() == sd_tmp)
            documentType = SecSignerConstants.SIGNDATATYPE_RTF;
          else if (SecSignerConstants.SIGNDATATYPE_XML.intValue() == sd_tmp)
            documentType = SecSignerConstants.SIGNDATATYPE_XML;
          else if (SecSignerConstants.SIGNDATATYPE_ZIP.intValue() == sd_tmp)
            documentType = SecSignerConstants.SIGNDATATYPE_ZIP;
          else if (SecSignerConstants.SIGNDATATYPE_ZKS.intValue() == sd_tmp)
            documentType = SecSignerConstants.SIGNDATATYPE_ZKS;
        }
        catch (NumberFormatException e) {
          Log.error("Cannot parse data format type param: " + e.toString());
        }
      }
      //---- get SignatureFormatType
      intTmp = nonEmpty(this.getParameter("SignatureFormatType"));
      // Defaults to 0 when absent or unparsable. deliverResults() later uses the value to choose
      // between a "-signed" name and a ".pkcs7" suffix.
      int formatType = 0;
      if (null!=intTmp) {
        try {
          formatType = Integer.parseInt(intTmp);
        }
        catch (NumberFormatException e) {
          Log.error("Cannot parse signature format type param: " + e.toString());
        }
      }
      Log.debug("SignatureFormatType=" + formatType);

      //---- get Hashalg
      hashAlgorithm = nonEmpty(this.getParameter("HashAlg"));
      // Without HashAlg the string "autoselect" is passed to every record.
      if (null == hashAlgorithm) hashAlgorithm="autoselect";
      Log.debug("HashAlg="+hashAlgorithm);
      //---- get PaddingRsaPss
      String pssPadding_tmp = nonEmpty(this.getParameter("PaddingRsaPss"));
      if (null!=pssPadding_tmp)
        this.pssPadding=pssPadding_tmp.equalsIgnoreCase("on");
      Log.debug("PaddingRsaPss=" + this.pssPadding);
      //---- get LegacyBmuXmlFormat
      String ulbxf_tmp = nonEmpty(this.getParameter("UseLegacyBmuXmlSigFormat"));
      if (null!=ulbxf_tmp)
        useLegacyBmuXmlSigFormat = new Boolean(ulbxf_tmp.equalsIgnoreCase("on"));
      Log.debug(useLegacyBmuXmlSigFormat + "=" + ulbxf_tmp);

      //---- get XmlDSigNodePath / Base64
      xmlDSigNodePaths = getParameterValues("XmlDSigNodePath");
      String[] xmlDSigNodePaths64 = getParameterValues("XmlDSigNodePathBase64");
      if (null != xmlDSigNodePaths64) {
        if (null != xmlDSigNodePaths) {
          Log.error("Error: Both XmlDSigNodePath and XmlDSigNodePathBase64 parameters given. "
          + "Will use XmlDSigNodePath.");
        }
        else {
          xmlDSigNodePaths = new String[xmlDSigNodePaths64.length];
          for (int i=0; i<xmlDSigNodePaths64.length; ++i) {
            if (xmlDSigNodePaths64[i].length()>0) {
              xmlDSigNodePaths[i] = new String(Base64.decode(xmlDSigNodePaths64[i]), "UTF-8");
            }
          }
        }
      }
      //---- get XmlDSigSignatureId
      xmlDSigSignatureIds = getParameterValues("XmlDSigSignatureId");

      // initialize SecSigner
      SecSigner signer;
      try {
        // Gets the shared signer. If that fails, the session ends with a dialog and reportError()
        // before any document is fetched from a URL.
        signer = SecSignerSingleton.getInstance(this);
      }
      catch (Exception e) {
        Log.exception(e);
        String initErrorText = "Aufgrund eines technischen Fehlers konnte der "+
            "SecSigner nicht aufgerufen werden: " + e;
        (new MessageDialog(getParentFrame(), "Initialisierungsfehler", initErrorText)).setVisible(true);
        reportError(-1,initErrorText);
        return;
      }
      // === some more configuration parameters
      boolean modal= false;
      // Modal is passed straight through to sign(); it is false unless the value is "on".
      String modal_tmp = nonEmpty(this.getParameter("Modal"));
      Log.debug("Modal="+modal_tmp);
      if (null!=modal_tmp)
        modal = modal_tmp.equalsIgnoreCase("on");

      String init = nonEmpty(this.getParameter("Init"));
      Log.debug("Init="+init);
      // Init mode only initializes the sign units and delivers an empty result with
      // postCertificates forced on. With a PostURL, the certificates and PostParams fields are
      // posted without any signature. Without one, nothing is saved and only the FinishURL is
      // shown.
      if (null!=init && init.equalsIgnoreCase("on")) {
        signer.initSignUnits(false);
        postCertificates=true;
        deliverResults(null);
        return;
       }
      // === set up cipher certificates (try to provide keys)
      byte[][] cipherCerts = null;
      byte[][] decryptCert = null;
      // charsets of the documents read from URLs
      String[] documentCharset = null;
      try {
        // Null means there are no cipher certificates. A load failure shows the exception's own
        // message, which loadCipherCertificates() builds to name the URL or value.
        cipherCerts = loadCipherCertificates(signer);
      }
      catch (Exception e) {
        Log.exception(e);
        String errorText = e.getMessage();
        (new MessageDialog(getParentFrame(), "Datenfehler", errorText)).setVisible(true);
        reportError(-1,errorText);
        return;
      }

      // Any Exception from here to the end of signing, including NumberFormatException from the
      // annotation sizes and a failing image fetch, ends in the runtime error dialog and
      // reportError().
      try {

      // check some things
      boolean fileOpen=false;
      if (null!=documentUrls) {
        // check this prior to data loading
        int surl = documentUrls.length;
        // When inline documents exist, the URL count must match them. Example: 2 URLs with 3
        // Base64 documents aborts. With dl still 0, any number of URLs is accepted.
        if (surl>0 && dl>0 && surl!=dl) {
          String errorText = "Es sind " + surl + " URLs für " + dl + " Dokumente "+
              "übergeben worden werden.";
          Log.error(errorText);
          (new MessageDialog(getParentFrame(), "Datenfehler", errorText)).setVisible(true);
          reportError(-1,errorText);
          return;
        }

        // load datasets from given URLs
        for (int i=0; i<surl; i++) {
          // A URL starting with "fileopen" or "streamfileopen" is a request for a user-selected
          // file. It forces a single empty document slot and is allowed only when exactly one URL
          // is given.
          if (documentUrls[i].startsWith("fileopen")
          || documentUrls[i].startsWith("streamfileopen")) {
            dl=1;
            fileOpen = true;
            document=new byte[1][];
            if (surl>1) {
              String errorText = "'Fileopen' kann nur für die Einzelsignatur verwendet werden.";
              Log.error(errorText);
              (new MessageDialog(getParentFrame(), "Datenfehler", errorText)).setVisible(true);
              reportError(-1,errorText);
              return;
            }
          }
        }
        // URLs are fetched only when no inline or file-open document exists. Otherwise they serve
        // only as record URLs. Each body and its charset are kept per document, and a single
        // failed fetch aborts the whole session.
        if (!fileOpen && dl==0) {
          dl = surl;
          document=new byte[dl][];
          documentCharset = new String[dl];
          for (int i=0; i<dl; i++) {
            try {
              BodyContent bc = fetchUrl(documentUrls[i]);
              Log.trace("Read " + bc.getLength() + "bytes from url '" + documentUrls[i] + "'.");
              document[i] = bc.getData();
              documentCharset[i] = bc.getCharset();
            }
            catch (Exception e) {
              Log.exception(e);
              String errorText = "Von der URL " + documentUrls[i] + " konnten keine "
                  + "Daten gelesen werden: " + e;
              (new MessageDialog(getParentFrame(), "Datenfehler", errorText)).setVisible(true);
              reportError(-1,errorText);
              return;
            }
          }
        }
      }
      else if (dl==0) {
        // dataload may have been invoked; get number of dataloads
        String[] loadMessages = getParameterValues("welroren.secsigner.loaddocumentdescription");
        fileOpen=true;
        dl = null==loadMessages?1:Math.max(1,loadMessages.length);
        document=new byte[dl][];
      }

      //=== fetch old signature(s) if necessary
      byte[][] oldSignature = new byte[dl][];
      if (null != tmpOldSignature) {
        if (tmpOldSignature.length != dl) {
          String errorText = "Es sind " + tmpOldSignature.length + " Signaturen "
              + "für " + dl + " Dokumente übergeben worden.";
          Log.error(errorText);
          (new MessageDialog(getParentFrame(), "Datenfehler", errorText)).setVisible(true);
          reportError(-1, errorText);
          return;
        }
        for (int i=0; i<dl; i++) {
          try {
            oldSignature[i] = fetchUrl(tmpOldSignature[i]).getData();
          }
          catch (Exception e) {
            Log.exception(e);
            String errorText = "Von der URL " + tmpOldSignature[i] + " konnte nicht gelesen "
                + "werden: " + e;
            (new MessageDialog(getParentFrame(), "Datenfehler", errorText)).setVisible(true);
            reportError(-1, errorText);
            return;
          }
        }
      }
      else if (null != b64OldSignature) {
        if (b64OldSignature.length != dl) {
          String errorText = "Es sind " + b64OldSignature.length + " Signaturen "
              + "für " + dl + " Dokumente übergeben worden.";
          Log.error(errorText);
          (new MessageDialog(getParentFrame(), "Datenfehler", errorText)).setVisible(true);
          reportError(-1, errorText);
          return;
        }
        for (int i=0; i<dl; ++i) {
          if (b64OldSignature[i].length()>0)
            oldSignature[i] = Base64.decode(b64OldSignature[i]);
        }
      }

      //=== provide a document url slot per document
      if (null == documentUrls) documentUrls = new String[dl];
      //== load document from stream if appropriate
      InputStream[] docStream = new InputStream[dl];
      // One stream per document, opened relative to the applet's base URL. Stream URLs survive
      // only when they themselves set dl, so the lengths match.
      if (null != documentStreamUrls) {
        for (int i = 0; i < dl; ++i) {
          docStream[i] = 
              (new welroren.secsignerext.FileAndUrlIo()).openStream(
                  AppletNavigator.getBaseUrl(this), documentStreamUrls[i]);
        }
      }
      
      // PDF annotation settings follow one pattern. A global PDFAnnotation.x value applies to
      // every document, and indexed PDFAnnotation.x.0, .1 … values override it per document. The
      // indexed list must start at .0 and ends at its first gap. As soon as any one setting is
      // present, every document gets an item; with none present, the slots stay null. Example:
      // displayAnnotation=on and displayAnnotation.0=off with dl=3 gives false for document 0 and
      // true for documents 1 and 2.
      PDFAnnotationDataItem[] pdfTextAnnotationData = new PDFAnnotationDataItem[dl];
      // ### Text Annotation Data
      //---- get AnnotationDisplayData
      String[] annotationDisplayData_tmp = this.getIndexedParameters("PDFAnnotation.displayAnnotation", true);
      String annotationDisplayData_str = nonEmpty(this.getParameter("PDFAnnotation.displayAnnotation"));
      Log.debug("PDFAnnotation.displayAnnotation="+annotationDisplayData_str);
      boolean annotationDisplayData;
      if (null==annotationDisplayData_str) {
        annotationDisplayData = false;
      }
      else {
        annotationDisplayData_str = nonEmpty(annotationDisplayData_str);
        annotationDisplayData = (annotationDisplayData_str.equalsIgnoreCase("on"));
      }
      if (null!=annotationDisplayData_tmp 
          || annotationDisplayData)  {
        //---- set AnnotationDisplayDatas
        for (int i=0; i<dl; i++) {
          if (null==pdfTextAnnotationData[i]) pdfTextAnnotationData[i] = new PDFAnnotationDataItem();
          if (null==annotationDisplayData_tmp 
              || i>=annotationDisplayData_tmp.length 
              || null==annotationDisplayData_tmp[i]) {
            pdfTextAnnotationData[i].setPdfDisplayAnnotation(annotationDisplayData);
          }
          else {
            pdfTextAnnotationData[i].setPdfDisplayAnnotation(annotationDisplayData_tmp[i].equalsIgnoreCase("on"));
          }
        }
      }
      //---- get SigBackgroundImageBase64
      String[] sigBackgroundImageBase64_tmp = this.getIndexedParameters("PDFAnnotation.imageBase64", true);
      String sigBackgroundImageBase64_global_str = nonEmpty(this.getParameter("PDFAnnotation.imageBase64"));
      boolean sigBackgroundImageBase64;
      if (null==sigBackgroundImageBase64_global_str)
        sigBackgroundImageBase64 = false;
      else {
        sigBackgroundImageBase64_global_str = nonEmpty(sigBackgroundImageBase64_global_str);
        sigBackgroundImageBase64 = !(sigBackgroundImageBase64_global_str.length()==0);
      }
      Log.debug("PDFAnnotation.imageBase64="+sigBackgroundImageBase64);
      //---- get SigBackgroundImageURL
      String[] sigBackgroundImageURL_tmp = this.getIndexedParameters("PDFAnnotation.imageURL", true);
      String sigBackgroundImageURL_global_str = nonEmpty(this.getParameter("PDFAnnotation.imageURL"));
      boolean sigBackgroundImageURL;
      if (null==sigBackgroundImageURL_global_str)
        sigBackgroundImageURL = false;
      else {
        sigBackgroundImageURL_global_str = nonEmpty(sigBackgroundImageURL_global_str);
        sigBackgroundImageURL = sigBackgroundImageURL_global_str.length()>0;
      }
      Log.debug("PDFAnnotation.imageURL="+sigBackgroundImageURL_global_str);
      //---- set background images
      if (null!=sigBackgroundImageBase64_tmp
          || null!=sigBackgroundImageURL_tmp
          || sigBackgroundImageBase64
          || sigBackgroundImageURL) {
        // Global images are decoded and fetched once, before the loop, and the same array is
        // passed to every document that lacks its own image. A failed fetch aborts the session
        // through the surrounding catch.
        byte[] sigBackgroundImage = sigBackgroundImageBase64?Base64.decode(nonEmpty(sigBackgroundImageBase64_global_str)):null;
        byte[] sigBackgroundImageTmp = sigBackgroundImageURL?fetchUrl(nonEmpty(sigBackgroundImageURL_global_str)).getData():null;
        for (int i=0; i<dl; i++) {
          if (null==pdfTextAnnotationData[i]) pdfTextAnnotationData[i] = new PDFAnnotationDataItem();
          boolean sigBackgroundImage_set = false;
          if (null!=sigBackgroundImageBase64_tmp 
              && i<sigBackgroundImageBase64_tmp.length 
              && null!=sigBackgroundImageBase64_tmp[i]) {
            pdfTextAnnotationData[i].setPdfSigBackgroundImage(Base64.decode(sigBackgroundImageBase64_tmp[i]));
            sigBackgroundImage_set=true;
          }
          else if (null!=sigBackgroundImageURL_tmp 
              && i<sigBackgroundImageURL_tmp.length 
              && null!=sigBackgroundImageURL_tmp[i]) {
            if (sigBackgroundImage_set)
              Log.info("Both URL and Base64 encoded signature image given for document "
                  +i+". Skipping URL.");
            else {
              pdfTextAnnotationData[i].setPdfSigBackgroundImage(fetchUrl(sigBackgroundImageURL_tmp[i]).getData());
            }
          }
          // set global both if there is no data specific
          else {
            if (sigBackgroundImageBase64 && sigBackgroundImageURL) {
              Log.info("Both URL and Base64 encoded signature image given for all documents. "
                  + "Skipping URL for document "+i+".");
            }
            pdfTextAnnotationData[i].setPdfSigBackgroundImage((null==sigBackgroundImage?sigBackgroundImageTmp:sigBackgroundImage));
          }
        }
      }
      //---- get SigAnnotationOverlayImage
      String[] sigAnnotationOverlayImage_tmp = this.getIndexedParameters("PDFAnnotation.displayImageText", true);
      String sigAnnotationOverlayImage_global_str = nonEmpty(this.getParameter("PDFAnnotation.displayImageText"));
      Log.debug("PDFAnnotation.displayImageText="+sigAnnotationOverlayImage_global_str);
      boolean sigAnnotationOverlayImage;
      if (null==sigAnnotationOverlayImage_global_str)
        sigAnnotationOverlayImage = false;
      else {
        sigAnnotationOverlayImage_global_str = nonEmpty(sigAnnotationOverlayImage_global_str);
        sigAnnotationOverlayImage = sigAnnotationOverlayImage_global_str.equalsIgnoreCase("on");
      }
      if (null!=sigAnnotationOverlayImage_tmp 
          || sigAnnotationOverlayImage)  {
        //---- set SigAnnotationOverlayImages
        for (int i=0; i<dl; i++) {
          if (null==pdfTextAnnotationData[i]) pdfTextAnnotationData[i] = new PDFAnnotationDataItem();
          if (null==sigAnnotationOverlayImage_tmp 
              || i>=sigAnnotationOverlayImage_tmp.length 
              || null==sigAnnotationOverlayImage_tmp[i]) {
            pdfTextAnnotationData[i].setPdfSigBackgroundImageTextOverlay(sigAnnotationOverlayImage);
          }
          else {
            pdfTextAnnotationData[i].setPdfSigBackgroundImageTextOverlay(sigAnnotationOverlayImage_tmp[i].equalsIgnoreCase("on"));
          }
        }
      }
      
      
      //---- get TransparentBackground
      String[] transparentBackground_tmp = this.getIndexedParameters("PDFAnnotation.transparentBackground", true);
      String transparentBackground_str = nonEmpty(this.getParameter("PDFAnnotation.transparentBackground"));
      Log.debug("PDFAnnotation.transparentBackground="+transparentBackground_str);
      boolean transparentBackground;
      if (null==transparentBackground_str)
        transparentBackground = false;
      else {
        transparentBackground_str = nonEmpty(transparentBackground_str);
        transparentBackground = transparentBackground_str.equalsIgnoreCase("on");
      }
      if (null!=transparentBackground_tmp 
          || transparentBackground)  {
        //---- set TransparentBackgrounds
        for (int i=0; i<dl; i++) {
          if (null==pdfTextAnnotationData[i]) pdfTextAnnotationData[i] = new PDFAnnotationDataItem();
          if (null==transparentBackground_tmp 
              || i>=transparentBackground_tmp.length 
              || null==transparentBackground_tmp[i]) {
            pdfTextAnnotationData[i].setPdfTransparentBackground(transparentBackground);
          }
          else {
            pdfTextAnnotationData[i].setPdfTransparentBackground(transparentBackground_tmp[i].equalsIgnoreCase("on"));
          }
        }
      }
      
      // PDF Signature Text Overlay Position / Font Size
      //---- get sigTextSizeAndPosition
      String[] sigTextSizeAndPosition_tmp = this.getIndexedParameters("PDFAnnotation.sigTextSizeAndPosition", true);
      // The text size and position string is passed on unparsed; an empty global value becomes
      // null.
      String sigTextSizeAndPosition_global_str = this.getParameter("PDFAnnotation.sigTextSizeAndPosition");
      Log.debug("PDFAnnotation.sigTextSizeAndPosition="+sigTextSizeAndPosition_global_str);
      String sigTextSizeAndPosition;
      if (null==sigTextSizeAndPosition_global_str)
        sigTextSizeAndPosition = null;
      else {
        sigTextSizeAndPosition_global_str = nonEmpty(sigTextSizeAndPosition_global_str);
        sigTextSizeAndPosition = sigTextSizeAndPosition_global_str;
      }
      if (null!=sigTextSizeAndPosition_tmp 
          || null!=sigTextSizeAndPosition)  {
        //---- set sigTextSizeAndPositions
        for (int i=0; i<dl; i++) {
          if (null==pdfTextAnnotationData[i]) pdfTextAnnotationData[i] = new PDFAnnotationDataItem();
          if (null==sigTextSizeAndPosition_tmp 
              || i>=sigTextSizeAndPosition_tmp.length 
              || null==sigTextSizeAndPosition_tmp[i]) {
            pdfTextAnnotationData[i].setPdfSigTextSizeAndPosition(sigTextSizeAndPosition);
          }
          else {
            pdfTextAnnotationData[i].setPdfSigTextSizeAndPosition(sigTextSizeAndPosition_tmp[i]);
          }
        }
      }
      
      //---- get Location
      String[] location_tmp = this.getIndexedParameters("PDFAnnotation.location", true);
      String location_global_str = this.getParameter("PDFAnnotation.location");
      String location;
      if (null==location_global_str)
        location = null;
      else {
        location_global_str = nonEmpty(location_global_str);
        location = location_global_str;
      }
      Log.debug("PDFAnnotation.location="+location);
      if (null!=location_tmp 
          || null!=location)  {
        //---- set Locations
        for (int i=0; i<dl; i++) {
          if (null==pdfTextAnnotationData[i]) pdfTextAnnotationData[i] = new PDFAnnotationDataItem();
          if (null==location_tmp 
              || i>=location_tmp.length 
              || null==location_tmp[i]) {
            pdfTextAnnotationData[i].setPdfSigLocation(location);
          }
          else {
            pdfTextAnnotationData[i].setPdfSigLocation(location_tmp[i]);
          }
        }
      }
      
      //---- get Position
      String[] position_tmp = this.getIndexedParameters("PDFAnnotation.position", true);
      // Positions are parsed into Integer; a non-numeric value throws and aborts the session.
      // Unlike the flag settings, a document with neither an indexed nor a global value keeps its
      // item's position untouched.
      String position_global_str = this.getParameter("PDFAnnotation.position");
      String position;
      if (null==position_global_str)
        position = null;
      else {
        position_global_str = nonEmpty(position_global_str);
        position = position_global_str;
      }
      Log.debug("PDFAnnotation.position="+position);
      if (null!=position_tmp 
          || null!=position)  {
        //---- set Positions
        for (int i=0; i<dl; i++) {
          if (null==pdfTextAnnotationData[i]) pdfTextAnnotationData[i] = new PDFAnnotationDataItem();
          if (null!=position_tmp 
              && i<position_tmp.length 
              && null!=position_tmp[i]) {
        	pdfTextAnnotationData[i].setPdfSigPosition(new Integer(position_tmp[i]));
          } else if (null!=position) {
        	  pdfTextAnnotationData[i].setPdfSigPosition(new Integer(position));
          }
        }
      }
      
      //---- get Width
      String[] width_tmp = this.getIndexedParameters("PDFAnnotation.width", true);
      // Width and height are parsed with parseInt and behave like position. A bad number aborts
      // the session, and a missing value leaves the item unchanged.
      String width_global_str = this.getParameter("PDFAnnotation.width");
      String width;
      if (null==width_global_str)
    	  width = null;
      else {
    	  width_global_str = nonEmpty(width_global_str);
    	  width = width_global_str;
      }
      Log.debug("PDFAnnotation.width="+width_global_str);
      if (null!=width_tmp 
          || null!=width)  {
        //---- set Width
        for (int i=0; i<dl; i++) {
          if (null==pdfTextAnnotationData[i]) pdfTextAnnotationData[i] = new PDFAnnotationDataItem();
          if (null!=width_tmp 
              && i<width_tmp.length 
              && null!=width_tmp[i]) {
            pdfTextAnnotationData[i].setPdfSigWidth(Integer.parseInt(width_tmp[i]));
          } else if (null!=width) {
              pdfTextAnnotationData[i].setPdfSigWidth(Integer.parseInt(width));
            }
        }
      }
      
      //---- get Height
      String[] height_tmp = this.getIndexedParameters("PDFAnnotation.height", true);
      String height_global_str = this.getParameter("PDFAnnotation.height");
      String height;
      if (null==height_global_str)
    	  height = null;
      else {
    	  height_global_str = nonEmpty(height_global_str);
    	  height = height_global_str;
      }
      Log.debug("PDFAnnotation.height="+height_global_str);
      if (null!=height_tmp 
          || null!=height)  {
        //---- set Height
        for (int i=0; i<dl; i++) {
          if (null==pdfTextAnnotationData[i]) pdfTextAnnotationData[i] = new PDFAnnotationDataItem();
          if (null!=height_tmp 
              && i<height_tmp.length 
              && null!=height_tmp[i]) {
            pdfTextAnnotationData[i].setPdfSigHeight(Integer.parseInt(height_tmp[i]));
          } else if (null!=height) {
        	  pdfTextAnnotationData[i].setPdfSigHeight(Integer.parseInt(height));
          }
        }
      }
      
      //---- get Reason
      String[] reason_tmp = this.getIndexedParameters("PDFAnnotation.reason", true);
      String reason_global_str = this.getParameter("PDFAnnotation.reason");
      String reason;
      if (null==reason_global_str)
        reason = null;
      else {
        reason_global_str = nonEmpty(reason_global_str);
        reason = reason_global_str;
      }
      Log.debug("PDFAnnotation.reason="+reason);
      if (null!=reason_tmp 
          || null!=reason)  {
        //---- set Reasons
        for (int i=0; i<dl; i++) {
          if (null==pdfTextAnnotationData[i]) pdfTextAnnotationData[i] = new PDFAnnotationDataItem();
          if (null==reason_tmp 
              || i>=reason_tmp.length 
              || null==reason_tmp[i]) {
            pdfTextAnnotationData[i].setPdfSigReason(reason);
          }
          else {
            pdfTextAnnotationData[i].setPdfSigReason(reason_tmp[i]);
          }
        }
      }
      
      //---- get show date
      String[] show_date_tmp = this.getIndexedParameters("PDFAnnotation.showdate", true);
      // This block runs whenever the global string is present, even for "off", so an explicit off
      // is written to every item that has no indexed value.
      String show_date_global_str = nonEmpty(this.getParameter("PDFAnnotation.showdate"));
      boolean show_date;
      if (null==show_date_global_str)
        show_date = false;
      else {
        show_date_global_str = nonEmpty(show_date_global_str);
        show_date = show_date_global_str.equalsIgnoreCase("on");
      }
      Log.debug("PDFAnnotation.showdate="+show_date);
      if (null!=show_date_tmp 
          || show_date_global_str!=null)  {
        //---- set show date
        for (int i=0; i<dl; i++) {
          if (null==pdfTextAnnotationData[i]) pdfTextAnnotationData[i] = new PDFAnnotationDataItem();
          if (null==show_date_tmp 
              || i>=show_date_tmp.length 
              || null==show_date_tmp[i]) {
            pdfTextAnnotationData[i].setPdfSigShowDate(show_date);
          }
          else {
            pdfTextAnnotationData[i].setPdfSigShowDate(show_date_tmp[i].equalsIgnoreCase("on"));
          }
        }
      }
      
      //---- get TextAnnotation
      String[] pdf_text_annotation_tmp = this.getIndexedParameters("PDFAnnotation.textAnnotation", true);
      String pdf_text_annotation_str = nonEmpty(this.getParameter("PDFAnnotation.textAnnotation"));
      boolean pdf_text_annotation;
      if (null==pdf_text_annotation_str)
        pdf_text_annotation = false;
      else {
        pdf_text_annotation_str = nonEmpty(pdf_text_annotation_str);
        pdf_text_annotation = pdf_text_annotation_str.equalsIgnoreCase("on");
      }
      Log.debug("PDFAnnotation.textAnnotation="+pdf_text_annotation);
      if (null!=pdf_text_annotation_tmp 
          || pdf_text_annotation)  {
        //---- set TextAnnotation
        for (int i=0; i<dl; i++) {
          if (null==pdfTextAnnotationData[i]) pdfTextAnnotationData[i] = new PDFAnnotationDataItem();
          if (null==pdf_text_annotation_tmp 
              || i>=pdf_text_annotation_tmp.length 
              || null==pdf_text_annotation_tmp[i]) {
            pdfTextAnnotationData[i].setPdfSigBackgroundImageTextOverlay(pdf_text_annotation);
          }
          else {
            pdfTextAnnotationData[i].setPdfSigBackgroundImageTextOverlay(pdf_text_annotation_tmp[i].equalsIgnoreCase("on"));
          }
        }
      }
      
      
      // check for only encrytption request
      if (this.encryptDataOnly) {
        if (dl > 1) {
          String errorText = "Funktion 'nur verschlüsseln' ist nur für einzelne"
              + " Dokumente verfügbar.";
          Log.error(errorText);
          (new MessageDialog(getParentFrame(), "Laufzeitfehler", errorText))
              .setVisible(true);
          reportError(-1, errorText);
          return;
        }
        
        byte[] callerDocument = (null != document && 1 <= document.length
            ? document[0] : null); 

        SignatureRecord[] record = new SignatureRecord[1];
        record[0] = new SignatureRecord();
        record[0].setDocument(callerDocument);
        record[0].setDocumentUrl(null != documentUrls && 1 <= documentUrls.length
            ? documentUrls[0] : null);

        signer.encryptDataOnly(record[0], cipherCerts);
        deliverResults(record);
        return;
      }
      
      // ---- document(s) given?
      if (null == document && !fileOpen) {
      	String errorText = "Keine Daten zum Signieren gefunden.";
      	(new MessageDialog(getParentFrame(), "Laufzeitfehler", errorText)).setVisible(true);
      	reportError(-1,errorText);
      	return;
      }

      // ---- node path(s) (both unicode and Base64) defined and feasible?
      if (null != xmlDSigNodePaths && xmlDSigNodePaths.length != dl) {
        String errorText = "Es sind " + xmlDSigNodePaths.length + " " + "XmlDSigNodePath"
          + " für " + dl + " Dokumente übergeben worden werden.";
        Log.error(errorText);
        (new MessageDialog(getParentFrame(), "Datenfehler", errorText)).setVisible(true);
        reportError(-1,errorText);
        return;
      }

      // ---- signature id(s) defined and feasible?
      if (null != xmlDSigSignatureIds && xmlDSigSignatureIds.length != dl) {
        String errorText = "Es sind " + xmlDSigSignatureIds.length + " " + "XmlDSigSignatureId"
          + " für " + dl + " Dokumente übergeben worden werden.";
        Log.error(errorText);
        (new MessageDialog(getParentFrame(), "Datenfehler", errorText)).setVisible(true);
        reportError(-1,errorText);
        return;
      }

      // set up the xpath filters per document (an entry stays null if no filter is defined)
      XPathTransformFilter[][] xpathDSigFilters = new XPathTransformFilter[dl][];
      for (int i=0; i<dl; i++) {
        try {
          String index_tmp = (dl==1?"":"."+i);
          xpathDSigFilters[i] = getTransformFilters(index_tmp);
          // check new format with '.0' appended as well when dl==1 and no filters found
          if (dl == 1 && null == xpathDSigFilters[i]) {
            xpathDSigFilters[i] = getTransformFilters(".0");
          }
          if (null != xpathDSigFilters[i]) {
            for (int j=0; j<xpathDSigFilters[i].length; ++j) {
              XPathTransformFilter xpathItem = xpathDSigFilters[i][j];
              Log.info("XPathExpression " + j + " for document " + i + "="
                  + xpathItem.getXPathExpression());
              Log.info("TransformFilter " + j + " for document " + i + "="
                  + xpathItem.getTransformMethod());
            }
          }
        }
        catch (Exception e) {
          Log.exception(e);
          String errorText = e.getMessage();
          (new MessageDialog(getParentFrame(), "Datenfehler", errorText)).setVisible(true);
          reportError(-1,errorText);
          return;
        }
      }

      // ---- signature path(s) defined and feasible?
      this.signaturePaths = getParameterValues("SignaturePath");
      if (null != this.signaturePaths) {
        if (this.signaturePaths.length != dl) {
          Log.error(dl + " documents given but only " + this.signaturePaths.length+ " "
              + "SignaturePath" + " paramaters. The latter will be ignored.");
          this.signaturePaths = null;
        }
        else {
          for (int i=0; i<dl; ++i) {
            if (null == this.signaturePaths[i]
                || this.signaturePaths[i].trim().length() == 0) {
              Log.error("Parameter "+i+" for "+ "SignaturePath" + " is not valid. All "
                   + "given " + "SignaturePath" + " parameters will be ignored.");
              this.signaturePaths = null;
              break;
            }
          }
        }
      }

      // do presign action if and only if everything turned out so far
      beforeSigning(signer);

      //=== set up SignatureRecord
      SignatureRecord[] sigRecord = new SignatureRecord[dl];
      // One record per document. File-open records get no document URL; charsets are set only for
      // documents fetched from URLs, and the signer certificate is always included.
      for (int i = 0; i < sigRecord.length; ++i) {
        sigRecord[i] = new SignatureRecord();
        sigRecord[i].setDocumentType(documentType);
        sigRecord[i].setSignatureFormatType(formatType);
        sigRecord[i].setOldSignature(oldSignature[i]);
        sigRecord[i].setDocument(document[i]);
        sigRecord[i].setDocumentUrl(fileOpen
            ? null : documentUrls[i]);
        sigRecord[i].setDocumentStream(docStream[i]);
        sigRecord[i].setCharset(null == documentCharset ? null : documentCharset[i]);
        sigRecord[i].setHashAlgorithm(hashAlgorithm);
        sigRecord[i].setPssPadding(pssPadding);
        // set IncludeSignerCertificate to true
        sigRecord[i].setIncludeSignersCertificate(new Boolean(true));
        sigRecord[i].setXmlDSigTransformFilter(
            null == xpathDSigFilters ? null : xpathDSigFilters[i]);
        sigRecord[i].setSignatureID(
            null == xmlDSigSignatureIds ? null : xmlDSigSignatureIds[i]);
        sigRecord[i].setXmlDSigNodePath(
            null == xmlDSigNodePaths ? null : xmlDSigNodePaths[i]);
        sigRecord[i].setPDFAnnotation(pdfTextAnnotationData[i]);
        sigRecord[i].setPDFAnnotation(pdfTextAnnotationData[i]);
        // only set the legacy xml format flag if the parameter was given
        if (null != useLegacyBmuXmlSigFormat) {
          sigRecord[i].setUseLegacyBmuXmlSigFormat(useLegacyBmuXmlSigFormat);
        }
      }

      // sign without further certificates
      byte[][] chainCerts = null;
      byte[] decryptcertTmp = null;
      byte[] authcertTmp = null;
      try {
        // sign() fills the records in place, and deliverResults() then reads the signatures and
        // any encrypted data from them. Any exception here is treated as a cancel: it leads only
        // to the CancelURL, with no dialog and no ErrorURL.
        signer.sign(sigRecord, cipherCerts, decryptcertTmp, authcertTmp, chainCerts, modal);
        deliverResults(sigRecord);
        return;
      }
      catch (Exception ex) {
        Log.info(ex.getMessage());
        Log.exception(ex);
        if (null!=cancelUrl) {
          Log.debug("show CancelURL: "+cancelUrl);
          AppletNavigator.showDocument(this.getDocumentBase(), this.getAppletContext(), 
            cancelUrl, cancelUrlTarget);
        }
        return;
      }

      }
      catch (Exception e) {
        Log.exception(e);
        String errorText = "Fehler beim Start SecSigner: " + e;
        (new MessageDialog(getParentFrame(), "Laufzeitfehler", errorText)).setVisible(true);
        reportError(-1,errorText);
        return;
      }
    }
    catch (Exception e) {
      Log.exception(e);
    }
  }

  /**
   * The non-indexed form: the plain name first, otherwise name.0, then name.1 ….
   */
  private final String[] getParameterValues(String name) {
    return getIndexedParameters(name, false);
  }


  /**
   * Treats empty parameter values like missing ones.
   *
   * @param   param <code>String</code> object to be checked.
   * @return  the specified parameter, or <code>null</code> if the
   *          input parameter was null or of length 0
   */
  protected String nonEmpty(String param) {
  	String ret = param;
  	// Only the empty string is mapped to null; whitespace-only values are kept.
  	if (null!=param && 0==param.length()) ret = null;
  	return ret;
  }


  /**
   * before signing action; throwing an exception aborts
   */
  protected void beforeSigning(SecSigner signer) throws SecSignerException {}


  /**
   * Closes the shared signer when the browser stops the applet. run() also calls it after a
   * session, so it may be called twice.
   */
  @Override
  public void stop() {

    SecSignerSingleton.cancelAndClose();
    super.stop();
  }


  /**
   * Relative URLs are resolved against the applet's base URL; I/O failures propagate to the
   * caller.
   */
  private final BodyContent fetchUrl(String url) throws IOException {
    return (new FileAndUrlIo()).readResource(AppletNavigator.getBaseUrl(this), url, true, false);
  }


  /**
   * The cast is valid only after run() has replaced container with a Frame.
   */
  protected Frame getParentFrame() {
    return (Frame)container;
  }


  /**
   * Shows a save dialog on the event thread through invokeAndWait and proposes fileName. A
   * cancelled dialog writes nothing. Failures are caught and only logged, so deliverResults()
   * still counts the signature as saved.
   */
  class SignatureSaver implements Runnable {

     private byte[] signatureData;
     private String fileName;

     public SignatureSaver(byte[] sig, String filename) {
       signatureData = sig;
       this.fileName = filename;
     }

     public void run() {
       try {
         FileChooser fileChooser = new FileChooser(getParentFrame(),
            Messages.get(10350002),
            1, 0, null);
         fileChooser.setSelectedFileName(fileName);
         fileChooser.showDialog();
         File file = fileChooser.getSelectedFile();
         if (null!=file)
           FileAndUrlIo.writeFile(file, signatureData);
       }
       catch (Exception e) {
         Log.exception(e);
         Log.info("Could not save the signature to file: " + e);
        }
     }
  }


  /**
   * Turns filled records into output. Without a PostURL, each signature is saved through a dialog;
   * with one, all results go into a single form post. null records, as in Init mode, mean zero
   * documents. Afterwards it navigates to FinishURL or ErrorURL depending on the outcome.
   */
  private final void deliverResults(SignatureRecord[] sigRecord) {

    int dl = (null==sigRecord?0:sigRecord.length);

    // data to be posted
    byte[][] postData = new byte[dl][];
    for (int i=0; i<dl; i++) {
      // The encrypted document or signature takes precedence over the plain one, so posts and
      // files carry the encrypted form whenever the signer produced it.
      postData[i] = sigRecord[i].getDocumentCiphered();
      if (null == postData[i]) postData[i] = sigRecord[i].getDocument();
    }

    byte[][] signature = new byte[dl][];
    for (int i=0; i<dl; ++i) {
      signature[i] = sigRecord[i].getSignatureCiphered();
      if (null == signature[i]) signature[i] = sigRecord[i].getSignature();
    }

    String[] description = new String[dl];
    for (int i=0; i<dl; i++) {
      description[i] = sigRecord[i].getDescription();
    }

    String[] postDocumentFileName = new String[dl];
    for (int i=0; i<dl; i++) {
      postDocumentFileName[i] = sigRecord[i].getDocumentFileName();
    }

    // Proposed file name, in order of precedence: signature URL, signature file name, document
    // URL, document file name, stream URL, then "signature". Format types 3 and 4 keep the
    // extension with "-signed" inserted before it; every other type gets ".pkcs7" appended.
    // Example: "report" with format 0 becomes "report.pkcs7".
    String[] signaturefilename = new String[dl];
    // Replaces a null field so that documentStreamUrls[i] can be indexed as the last fallback.
    if (null == documentStreamUrls) documentStreamUrls = new String[dl];
    for (int i=0; i<dl; i++) {
      signaturefilename[i] = sigRecord[i].getSignatureUrl();
      if (null == signaturefilename[i]) {
        signaturefilename[i] = sigRecord[i].getSignatureFileName();
        if (null == signaturefilename[i]) {
          signaturefilename[i] = sigRecord[i].getDocumentUrl();
        }
        if (null == signaturefilename[i]) {
          signaturefilename[i] = sigRecord[i].getDocumentFileName();
          if (null == signaturefilename[i]) {
            signaturefilename[i] = documentStreamUrls[i];
            if (null == signaturefilename[i])
              signaturefilename[i] = "signature";
          }
        }
      }
      // format types 3 and 4 get "-signed" inserted before the extension, all others ".pkcs7" appended
      int formatType = sigRecord[i].getSignatureFormatType();
      if (formatType != 4 && formatType != 3) {
        signaturefilename[i] += ".pkcs7";
      }
      else {
        String extension = FileNameUtil.getExtension(signaturefilename[i]);
        signaturefilename[i] = FileNameUtil.removeExtension(signaturefilename[i])
            + (null == extension ? "-signed"
                : (extension.length() > 0 ? "-signed" + extension : "-signed"));
      }
    }



    //==== get the SecSigner instance
    SecSigner signer;
    try {
      signer = SecSignerSingleton.getInstance(this);
    }
    catch (Exception e) {
      Log.exception(e);
      String errorText = "Aufgrund eines technischen Fehlers konnte der "+
          "SecSigner nicht aufgerufen werden: " + e;
      (new MessageDialog(getParentFrame(), "Initialisierungsfehler", errorText)).setVisible(true);
      reportError(-1,errorText);
      return;
    }

    // Write Signature to disk
    boolean postSuccess = false;
    // Save path. A missing signature counts as a failure unless the signer's extended options
    // allow empty documents. Each document is handled on its own, so one failure marks saved as
    // false without skipping the rest.
    if (null==this.postUrl) { // save the signature
      boolean saved = true;
      for (int i=0; i<dl; i++) {
        try {
          if (null == signature[i]) {
            if (!signer.getExtOptions().allowEmpytDocuments())
              throw new Exception("Signature"
                  +(dl>1?"."+i:"")+" has not been created.");
            else
              Log.debug("Signature"
                   +(dl>1?"."+i:"")+" has not been created.");
          }
          else {
            // With SignaturePath, the dialog runs directly on this thread and proposes the page's
            // path; the user still confirms it.
            if (null != this.signaturePaths) {
              try {
                // the page only proposes the path: the user confirms it in the save dialog
                FileChooser fileChooser = new FileChooser(getParentFrame(), Messages.get(10350002), 1, 0, null);
                fileChooser.setSelectedFileName(this.signaturePaths[i]);
                fileChooser.showDialog();
                if (null != fileChooser.getSelectedFile())
                  FileAndUrlIo.writeFile(fileChooser.getSelectedFile(), signature[i]);
              }
              catch (Exception e) {
                Log.exception(e);
                Log.info("Could not save the signature to file '" +this.signaturePaths[i]
                    + "': " + e);
                saved = false;
              }
            }
            else
              SwingUtilities.invokeAndWait(new SignatureSaver(signature[i], signaturefilename[i]));
          }
        }
        catch (Exception e) {
          Log.exception(e);
          Log.info("Could not wait for saving the signature to a file: " + e);
          saved = false;
        }
      }
      // show FinishURL if set, once all signatures are saved
      if (!saved)
        reportError(-1,"Die Signatur konnte nicht gespeichert werden.");
      else if (null!=this.finishUrl) {
        Log.debug("post not sent; show FinishURL: "+this.finishUrl);
        AppletNavigator.showDocument(this.getDocumentBase(), this.getAppletContext(), 
            finishUrl, finishUrlTarget);
      }
    }
    else { // post the document and signature to a given url
      byte[] postAnswer = null;
      try {
        // set up postData
        for (int i=0; i<dl; ++i) {
          String postindex = (dl>1?"."+i:"");
          if (null == signature[i]) {
            if (!signer.getExtOptions().allowEmpytDocuments())
              throw new Exception("Signature" + postindex+ " has not been created.");
            else
              postParams.put("Signature"+postindex,"");
          }
          else
            postParams.put("Signature"+postindex, Base64.encode(signature[i],false,false));
          if (this.postSignedData)  {
            postParams.put("SignedData"+postindex, null==postData[i]?new byte[0]
                :Base64.encode(postData[i],false,false));
          }
          if (this.postFileName) {
            // The file name is UTF-8 encoded and then Base64-encoded, so non-ASCII names survive
            // the form; a missing name is sent as an empty encoded value.
            String fn = null==postDocumentFileName[i]?"":postDocumentFileName[i];
            fn=new String(Base64.encode(fn.getBytes("UTF-8"),false,false),"UTF-8");
            postParams.put("FileName"+postindex, fn);
          }
          if (null!=description[i])
            postParams.put("Description"+postindex, description[i]);
        }
        byte[] identityCert = null;
        // Each certificate field is added only when the signer returns that certificate.
        if (postCertificates) {
          identityCert = signer.getSigningCert();
          if (null!=identityCert) {
            postParams.put("Base64IdentityCert", 
                Base64.encode(identityCert,false,false));
          }
          byte[] utilCert = signer.getAuthCert();
          if (null!=utilCert) {
            postParams.put("Base64UtilityCert",
                Base64.encode(utilCert,false,false));
          }
          byte[] decryptCert = signer.getDecryptCert();
          if (null!=decryptCert) {
            postParams.put("Base64DecryptCert",
                Base64.encode(decryptCert,false,false));
          }
        }
        // A serial number that cannot be read is only logged; the post still goes out without it.
        if (this.postSignCertSerialNumber) {
          if (null == identityCert)
            identityCert = signer.getSigningCert();
          try {
            if (null != identityCert) {
              String serial =
                  (new CertificateInfo(identityCert)).getSerialNumber().toString();
              postParams.put("SignCertSerialNumber", serial);
            }
            else
              throw new Exception("No signature certificate available");
          }
          catch (Exception e) {
            Log.info("Error: Could not determine signature certificate's serial number: " + e);
          }
        }
        // Signer name and signing time are posted for a single document only. The time is that of
        // the last signer found in the signature, formatted as day.month.year and 24-hour time.
        // Errors are logged and the field is omitted.
        if (this.postSignerAndSigningTime && dl>0) {
          if (1 < dl) Log.info("Error: Multi signature mode does not support posting"
              + " of signer's name and signing time.");
          else {
            if (null == identityCert) identityCert = signer.getSigningCert();
            try {
              if (null != identityCert) {
                String name = (new CertificateInfo(identityCert)).getSubject().getName();
                postParams.put("Signer", name);
                SignatureTimeParser signatureTimeParser = 
                    new SignatureTimeParser(signature[0]);
                Date signingTime = 
                    signatureTimeParser.getSigningTime(signatureTimeParser.getSignerCount()-1);
                SimpleDateFormat formatter = 
                    new SimpleDateFormat ("dd.MM.yyyy HH:mm:ss");
                String dateString = formatter.format(signingTime);
                postParams.put("SigningTime", dateString);
              }
              else
                throw new Exception("No signature certificate available");
            }
            catch (Exception e) {
              Log.info("Error: Could not determine signing time / signer's name: " + e);
            }
          }
        }
        // postRequest
        postAnswer = FileAndUrlIo.postForm(postUrl, postParams, charSet);
        postSuccess = true;
      }
      catch (Exception e1) {
        Log.info(""+e1);
        (new MessageDialog(getParentFrame(), "Übertragungsfehler",
            "Die Signatur konnte nicht gesendet "+
            "werden. Technische Ursache: " + e1)).setVisible(true);
        if (null != this.errorUrl) {
          AppletNavigator.showDocument(this.getDocumentBase(), 
              this.getAppletContext(), errorUrl, errorUrlTarget);
        }
      }
      catch (OutOfMemoryError t) {
        Log.exception(t);
        (new MessageDialog(getParentFrame(), AbstractSignerApplet.getMemoryStatusMessage())).show();
        if (null != this.errorUrl) {
          AppletNavigator.showDocument(this.getDocumentBase(), 
              this.getAppletContext(), errorUrl, errorUrlTarget);
        }
      }

      //=== show the post answer unless a FinishURL is set
      if (null!=postAnswer && postAnswer.length>0 && null==finishUrl) {
        try {
          if (null==this.postUrlTarget)
            AppletNavigator.showPostAnswer(this.getAppletContext(), postAnswer);
          else {
            AppletNavigator.showPostAnswerInTarget(this.getAppletContext(), postAnswer, this.postUrlTarget);
          }
        } catch (Exception ex) {
          Log.error("Error showPostAnswer: "+ex);
        }
      }

      // A post that succeeded but returned no answer is reported through reportError(). A
      // non-empty answer leads to FinishURL when one is set.
      if (null == postAnswer || !postSuccess) {
        // a post that failed with an exception has been reported above
        if (postSuccess) reportError(-1,"Fehler beim Signieren!");
      }
      else if (null!=this.finishUrl) {
        Log.debug("show FinishURL: "+finishUrl);
        AppletNavigator.showDocument(this.getDocumentBase(), getAppletContext(),
            this.finishUrl, this.finishUrlTarget);
      }
    }
  }


  /**
   * Logs the message and opens ErrorURL if configured. It shows no dialog, so callers show their
   * own before calling it.
   */
  protected void reportError(int id, String message) {
    Log.error("SecSigner error: "+message);
    if (null != this.errorUrl) {
      Log.debug("show ErrorURL: "+this.errorUrl);
      AppletNavigator.showDocument(this.getDocumentBase(), 
          this.getAppletContext(), errorUrl, errorUrlTarget);
    }
  }


  /**
   * Collects a parameter family into a Vector that is never null. Unlike getIndexedParameters(),
   * it includes the plain name and name.0 both, and skips a missing plain name without stopping.
   * Reading ends at the first missing index. Example: X="a", X.0="b", X.1 missing gives ["a","b"];
   * with X absent and X.0="b", the result is ["b"].
   */
  private final Vector getParameterList(String paramNamePrefix) {
    int i=-1;
    Vector paramlist = new Vector();
    while (true) {
      String key_tmp = paramNamePrefix;
      if (i>=0) key_tmp = key_tmp + "." + i;
      String val_tmp = nonEmpty(this.getParameter(key_tmp));
      if (null != val_tmp) {
        Log.debug(key_tmp+"="+val_tmp);
        paramlist.addElement(val_tmp);
      }
      else if (i>=0) {
        break;
      }
      ++i;
    }
    return paramlist;
  }


  /**
   * Builds the cipher certificate list: URL certificates first, then Base64 ones, which are
   * unescaped before decoding. Returns null when neither is given. Random collection is switched
   * on in the signer only when at least one certificate exists. Any failure becomes a
   * SecSignerException naming the URL or value.
   */
  private final byte[][] loadCipherCertificates(SecSigner signer)
      throws SecSignerException {

    Vector urls = getParameterList("CipherCertURL");
    Vector base64certs = getParameterList("CipherCertBase64");

    int n_cert = urls.size() + base64certs.size();
    if (0 == n_cert) {
      Log.debug("Signature will not be encrypted.");
      return null;
    }
    signer.setCollectRandom(true);
    // load certs from URLs
    byte[][] cipherCerts = new byte[n_cert][];
    int i = 0;
    for ( ; i<urls.size(); ++i) {
      String url = (String)urls.elementAt(i);
      try {
         cipherCerts[i] = fetchUrl(url).getData();
      }
      catch (Exception e) {
        throw new SecSignerException("Could not read a cert from URL "+url+": "+e);
      }
    }
    // load base64 encoded certs
    for (i=0; i<base64certs.size(); ++i) {
      String base64cert = (String)base64certs.elementAt(i);
      try {
        // Base64 certificates are placed after all URL certificates, hence the offset by the URL
        // count.
        cipherCerts[i+urls.size()] = Base64.decode(StringUtil.unescape(base64cert));
      }
      catch (Exception e) {
        throw new SecSignerException("Could not decode the cipher cert "
            +base64cert+": "+e);
      }
    }
    return cipherCerts;
  }


  /**
   * Builds the XPath transform filters for one document suffix, or returns null when no expression
   * is given. Methods and expressions are paired by index, and both lists must have the same
   * length. Example: two methods and one expression throw. Expressions come from the plain family,
   * otherwise from the Base64 family, otherwise from the "64" family; both fallbacks are decoded.
   * Errors inside the loop are rewrapped with the original exception's text.
   */
  private final XPathTransformFilter[] getTransformFilters(String param_ext)
      throws SecSignerException {

    Vector transformMethods = getParameterList("XmlDSigTransformMethod"+param_ext);
        int modes=transformMethods.size();
        boolean base64Encoded = false;
        Vector xpaths = getParameterList("XmlDSigXPathExpression"+param_ext);
        int xpaths_size=xpaths.size();
        if (0==xpaths_size) {
        	xpaths = getParameterList("XmlDSigXPathExpressionBase64"+param_ext);
        	xpaths_size=xpaths.size();
        	// Set as soon as the plain family is empty, so it also covers the "64" family read
        	// next.
        	base64Encoded = true;
            if (0==xpaths_size) {
            	xpaths = getParameterList("XmlDSigXPathExpression64"+param_ext);
            	xpaths_size=xpaths.size();
            }
        }
        // check if all needed values and not more have been submitted
        if (modes!=xpaths_size) {
          throw new SecSignerException("Inconsistent paramters: Submitted "
             +modes+" "+"XmlDSigTransformMethod"+param_ext+"s and "
             +xpaths_size+" "+"XmlDSigXPathExpression"+param_ext+"s.");
        }
        if (xpaths_size>0) {
          Vector filters = new Vector();
          for (int j=0; j<xpaths_size; j++) {
            // Namespace prefix definitions for expression j come in Key/Value pairs that must
            // match in count. With none given, the filter gets null.
            Vector nsKeys = getParameterList("XmlDSigNameSpace"+param_ext+"."+j+".Key");
            Vector nsValues = getParameterList("XmlDSigNameSpace"+param_ext+"."+j+".Value");
            int nsKeys_size = nsKeys.size();
            int nsValues_size = nsValues.size();
            // check if all needed values and not more have been submitted
            if (nsKeys_size != nsValues_size) {
              throw new SecSignerException("Inconsistent paramters: Submitted "
                 +nsKeys_size+" "+"XmlDSigNameSpace"+param_ext+"."+j+".Keys and "
                 +nsValues_size+" "+"XmlDSigNameSpace"+param_ext+"."+j+".Values.");
            }
            XmlNameSpaceDef[] nameSpaceDefs = nsKeys_size>0?
              new XmlNameSpaceDef[nsKeys_size]:null;
            for (int k=0; k<nsKeys_size; k++) {
              nameSpaceDefs[k]=new XmlNameSpaceDef(
                (String)nsKeys.get(k),
                (String)nsValues.get(k)
              );
            }
            try {
              XPathTransformFilter filter = new XPathTransformFilter();
              Integer mode = new Integer( (String)transformMethods.get(j) );
              // Only modes 0, 1 and 2 are accepted, which the message calls intersect, subtract
              // and union; a non-numeric mode fails in the Integer constructor.
              if (0!=mode.intValue()
                && 1!=mode.intValue()
                && 2!=mode.intValue()) {
                throw new SecSignerException(
                  "Paramter XmlDSigTransformMethod can only take values "
                  +"0 (intersect), 1 (subtract), or 2 (union)."
                );
              }
              filter.setTransformMethod(mode.intValue());
              String xpath = (String)xpaths.get(j);
              String decodedXPath = xpath;
              if (base64Encoded) decodedXPath = new String(Base64.decode(xpath), "UTF-8");
              if (null == decodedXPath) {
                throw new NullPointerException("xpath-expression " + j + " is null");
              }
              filter.setXPathExpression(decodedXPath);
              filter.setNameSpacePrefixDefs(nameSpaceDefs);
              filters.add(filter);
              Log.debug("XPathTransformFilter."+j+"="+mode.intValue()
                +", "+decodedXPath+(null==nameSpaceDefs?"":", [namespace def map]"));
            }
            catch (Exception e){
              throw new SecSignerException(""+e);
            }
          }
          return (XPathTransformFilter[])filters.toArray(new XPathTransformFilter[0]);
        }
        return null;
  }

}
