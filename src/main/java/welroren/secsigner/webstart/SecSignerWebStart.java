/*
 * Collects documents and options from "-key value" arguments or a Properties object, signs or only
 * encrypts the documents with a SecSigner, then either offers save dialogs for the signatures or
 * posts them as a form to PostURL, and finally opens the finish, cancel or error URL. main turns
 * the arguments into properties, and the constructor runs runSigning and then exits the JVM.
 * runSigning fills the fields that finishSigning later reads (postUrl, finishUrl, postParams,
 * documentStreamUrls, signaturePaths and the post flags), so finishSigning must only run after
 * that setup. Indexed parameters such as "Name", "Name.0", "Name.1" are gathered by
 * getParameterList or collectParameterValues, which differ in whether the plain name counts. Most
 * failures show a dialog and go through showError, which may open ErrorURL.
 */
package welroren.secsigner.webstart;

import java.awt.FileDialog;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.SwingUtilities;

import welroren.pdf.PDFAnnotationDataItem;
import welroren.secsignerext.Base64;
import welroren.secsignerext.BlumBlumShubRandom;
import welroren.secsignerext.FileChooser;
import welroren.secsignerext.MessageDialog;
import welroren.secsignerext.Transport;
import welroren.secsignerext.Log;
import welroren.secsignerext.SignatureTimeParser;
import welroren.secsignerext.CertificateInfo;
import welroren.secsignerext.SignerStatusException;
import welroren.secsignerext.Messages;
import welroren.secsignerext.AbstractSignerApplet;
import welroren.secsignerext.BodyContent;
import welroren.secsignerext.FileAndUrlIo;
import welroren.secsignerext.RetrievalHandler;
import welroren.secsignerext.FileNameUtil;
import welroren.secsignerext.HexFormatter;
import welroren.secsignerext.PropertyFile;
import welroren.secsignerext.StringUtil;
import welroren.secsignerext.AppletNavigator;
import welroren.secsignersigg.SecSigner;
import welroren.secsignersigg.SecSignerConstants;
import welroren.secsignersigg.SecSignerException;
import welroren.secsignersigg.SignatureRecord;
import welroren.xml.XmlNameSpaceDef;
import welroren.xml.dsig.XPathTransformFilter;

/**
 * Does one whole signing session from inside its constructor; the constructor ends with
 * System.exit, so an instance is never reused.
 */
public class SecSignerWebStart 
{
	/**
	 * Created in runSigning only after the public property file has loaded; getCipherCerts and
	 * finishSigning call it, so they must not run before that point.
	 */
	private SecSigner signer;

	/**
	 * Opened after a successful save or post; when the code base host carries the ".signvendor."
	 * fragment it must lie in the same vendor domain.
	 */
	private String finishUrl;
	/**
	 * Opened when signing, or the Init step, throws.
	 */
	private String cancelUrl;
	/**
	 * Opened by showError; when null, errors are only logged and shown in dialogs.
	 */
	private String errorUrl;
	/**
	 * When null, finishSigning saves signatures through file dialogs instead of posting them.
	 */
	private String postUrl;
	/**
	 * The field starts false, but runSigning sets it to true whenever ShowUrlsInBrowser is absent,
	 * so true is the effective default.
	 */
	private boolean showUrlsInBrowser = false;
	/**
	 * Default true; only an explicit PostSignedData value other than "on" turns it off.
	 */
	private boolean postSignedData = true;
	private boolean postCertificates = false;
	private boolean postFileName = false;
	/**
	 * After runSigning this is never null once documents are counted: when no DocumentURL is given
	 * it becomes an array of nrDocs nulls, so records can index it per document.
	 */
	private String[] documentUrls = null;
	/**
	 * Kept only when neither inline documents nor document URLs are given; finishSigning replaces
	 * a null value with nulls and uses the entries as a fallback signature file name.
	 */
	private String[] documentStreamUrls = null;
	/**
	 * Set to "autoselect" when HashAlg is absent or empty.
	 */
	private String hashAlgorithm = null;
	private boolean paddingRsaPss = true;
	/**
	 * A Boolean, not a boolean, so that null means "not given" and the record's own setting is
	 * left alone.
	 */
	private Boolean legacyBmuXmlSigFormat;
	private boolean  postSignCertSerialNumber = false;
	private boolean  postSignerAndSigningTime = false;
	
	/**
	 * When set, it must hold exactly one entry per document or runSigning aborts.
	 */
	private String[] xmlDSigNodePaths = null;
	private String[] xmlDSigSignatureIds = null;
	
	/**
	 * Only one document may be processed in this mode; more than one aborts with an error.
	 */
	private boolean encryptDataOnly = false;
	/**
	 * Proposed save names, one per document; reset to null when the count does not match nrDocs or
	 * any entry is blank, in which case the derived names are used.
	 */
	private String[] signaturePaths  = null; 
	
	/**
	 * Passed to FileAndUrlIo.postForm; null when CharSet is absent or empty.
	 */
	private String charSet = null;
	/**
	 * The form sent to PostURL: filled first from the PostParams list, then finishSigning adds the
	 * signature, data, file name, certificate and signer fields.
	 */
	private Hashtable<String, Object> postParams = new Hashtable<String, Object>();	
	
	/**
	 * The only source of all parameters; every lookup goes through getProperty.
	 */
	private Properties properties;
    
    public static 
    void 
    main(String[] _args)
    {
    	Properties propertySet = new Properties();
    	// Reads the arguments as pairs; with an odd count the last one is dropped. For
    	// {"-PostURL", "u", "Init"} the loop runs once and stores PostURL=u. A pair whose key
    	// lacks the leading "-" is skipped together with its value.
    	for (int idx = 0; idx < _args.length/2; ++idx)
    	{
    		String key = _args[2*idx];
    		String val = _args[2*idx+1];
    		if (key.startsWith("-"))
    			propertySet.setProperty(key.substring(1), val);
    	}
    	// The constructor does all the work and exits the JVM, so nothing after this line runs.
    	new SecSignerWebStart(propertySet);
    }
    
    public
    SecSignerWebStart(Properties propertySet)
    {
    	// Must be set before runSigning, because every parameter lookup reads it.
    	properties = propertySet;
    	runSigning();
    	// Runs whenever runSigning returns, on success and on every handled error, so the exit
    	// status is 0 in both cases.
    	System.exit(0);
    }
    
    private final 
    String 
    getProperty(String key)
    {
    	// Returns null for an absent key; callers wrap it in emptyToNull so that an empty value
    	// counts as absent too.
    	return properties.getProperty(key);
    }
    
    private final
    PropertyFile
    loadPublicPropertyFile()
    throws SecSignerException
    {
		String name = "secsigner.properties";
		// Without a code base the file cannot be located, so the signer cannot be created and
		// runSigning aborts.
		URL baseUrl = AppletNavigator.getCodeBase();
		
		if (null == baseUrl)
			throw new SecSignerException("Public property file (" + name + ") cannot not be loaded since the WebStart codebase is unknown.");
		else
		{
			try
			{
				Log.debug("Loading public property file from '" + name + "' in base URL '" + baseUrl + "'.");
				// Any failure while reading the file is rewrapped as a SecSignerException carrying
				// the original exception's text.
				return new PropertyFile(baseUrl, name);
			}
			catch (Exception ex)
			{
				throw new SecSignerException("Public property file (" + name + ") could not be loaded: " + ex);												
			}
		}    	
    }
    
	protected 
	void 
	runSigning()
	{
		try
        {
    		// Plain DocumentURL first, then DocumentURL.1, DocumentURL.2 and so on (see
    		// getParameterList).
    		documentUrls = getParameterValues("DocumentURL");
    		Log.trace("Read parameter DocumentURL '" + documentUrls + "'");
    		
    		// Each FileSubject title opens one file-open dialog, but only when no DocumentURL was
    		// given; a cancelled dialog adds nothing.
    		String[] fileSubjects = getParameterValues("FileSubject");
    		if (null != fileSubjects)
    		{
    			if (null == documentUrls)
    			{
    				Vector<String> urlColl = new Vector<String>();
    				for (int idx = 0; idx < fileSubjects.length; ++idx)
    				{
    					String name = fileSubjects[idx];
    					if (null != name)
    					{
    						FileChooser fileChooser = new FileChooser((java.awt.Frame)null
    																, name
    																, FileDialog.LOAD
    																, 0
    																, null);
    						fileChooser.showDialog();
    						File file = fileChooser.getSelectedFile();
    						if (null != file)
    							urlColl.add("file:///" + file.getAbsolutePath());
    					}    						
    				}
					// If every dialog was cancelled, documentUrls stays null and the later
					// branches treat the run as having no URLs.
					if (urlColl.size() > 0)
						documentUrls = urlColl.toArray(new String[urlColl.size()]);
				}
    			else
    				Log.debug("Ignoring given file subjects as data itself has been submitted.");
    		}
    		
    		byte[][] docData = null;
    		// Inline documents: each value is unescaped and turned into UTF-8 bytes. When present,
    		// DocumentBase64 is not read at all.
    		String[] document = getParameterValues("Document");
    		if (null != document)
    		{
    			int dataItemCount = document.length;
    			docData = new byte[dataItemCount][];
        		for (int idx = 0; idx < dataItemCount; ++idx)
        		{
        			try 
        			{
						// Any exception on one item aborts the whole run after a dialog and
						// showError.
						docData[idx] = StringUtil.unescape(document[idx]).getBytes("UTF-8");
					} 
        			catch (Exception ex) 
					{
						Log.exception(ex);
						String msg = "Das Dokument " + idx + " konnte nicht gelesen werden: " + ex;
						new MessageDialog((java.awt.Frame)null, "Datenfehler", msg).setVisible(true);
						showError(-1, msg);
						return;
					}
        		}
    		}
    		else
    		{
    			String[] base64Document = getParameterValues("DocumentBase64");
    			if (null != base64Document)
    			{
        			// Count the non-empty values first and decode only these.
					int dataItemCount = base64Document.length;
					// Empty Base64 values are dropped, so positions shift: for {"QUJD", "",
					// "REVG"} only two documents remain, at indices 0 and 1.
					boolean[] notEmpty = new boolean[dataItemCount]; // will be initialized to "false"
					int notEmptyCount = 0;
					for (int idx = 0; idx < dataItemCount; ++idx) 
					{
						notEmpty[idx] = 0 < base64Document[idx].length();
    					if (notEmpty[idx])
							++notEmptyCount;
					}
					// Sized to the non-empty count, so the second loop fills every slot exactly
					// once.
					docData = new byte[notEmptyCount][];
    				int ndx = 0;
    				for (int idx = 0; idx < dataItemCount; ++idx) 
    				{
						if (notEmpty[idx])
							docData[ndx++] = Base64.decode(base64Document[idx]);
					}
    			}
    		}
    		// Stays 0 when no inline data was given; later branches use 0 to mean "take the count
    		// from URLs, streams or the file system".
    		int nrDocs = 0;
			if (null != docData)
			{
				nrDocs = docData.length;
				// Documents up to 1000 bytes are logged as hex, larger ones only by their length.
				for (int d = 0; d < nrDocs; ++d)
					Log.debug("Document="
						  + (null == docData[d] ? null
								  				: docData[d].length > 1000 ? "["
										 						   + docData[d].length
										 						   + " byte]" 
										  					 	: HexFormatter.toHexString(docData[d])));
			}
			
    		documentStreamUrls = getParameterValues("DocumentStreamURL");
			if (null != documentStreamUrls)
			{
				// Streams are used only when there is neither inline data nor a URL; docData then
				// becomes an array of nulls, one per stream, so it is no longer null.
				if (null == docData  && null == documentUrls)
				{
					nrDocs = documentStreamUrls.length;
					docData = new byte[nrDocs][];
				}
    			else
    			{
    				Log.warn("Both document(s) and document stream(s) given - ignore document stream(s)");
    				// Clearing the field also makes finishSigning fill it with nulls later.
    				documentStreamUrls = null;
    			}
			}

    		// Old signatures are read here but checked against nrDocs only after the document
    		// count is final.
    		String[] oldSignatureUrls =	getParameterValues("OldSignatureURL");
    		String[] base64OldSignature = getParameterValues("Base64OldSignature");
    		
    		String encryptDataOnly_string = emptyToNull(getProperty("EncryptDataOnly"));
    		// Only "on", in any case, enables encrypt-only; any other value disables it.
    		encryptDataOnly = null == encryptDataOnly_string 
        					  ? false
        					  : encryptDataOnly_string.equalsIgnoreCase("on");
    		if (null != encryptDataOnly_string)
    			Log.debug("EncryptDataOnly=" + encryptDataOnly_string);
    		
    		
			URL codeBase = AppletNavigator.getCodeBase();
			String codeBaseHost = null == codeBase ? null : codeBase.getHost();
			// True only when the code base host contains ".signvendor." after its first character,
			// since indexOf must be greater than 0.
			boolean isCodeBaseWithinWelroRen = null == codeBaseHost ? false : 0 < codeBaseHost.indexOf(".signvendor.");

    		// postUrl is read from PostURL only when it is not already set.
    		if (null == postUrl)
    			postUrl = emptyToNull(getProperty("PostURL"));
    		Log.debug("PostURL=" + postUrl);
    		// For such a code base, a POST URL outside the vendor domain aborts the run before
    		// anything is signed.
    		if (isCodeBaseWithinWelroRen && null != postUrl)
    		{
    			if (!isVendorHost(codeBase, postUrl))
    			{
    				String msg = "POST URL" + postUrl + " cannot be set with code base " + codeBase;
    				new MessageDialog((java.awt.Frame)null, msg).setVisible(true);
    				showError(-1, msg);
    				return;
    			}
    		}
    		finishUrl = emptyToNull(getProperty("FinishURL"));
    		Log.debug("FinishURL=" + finishUrl);
    		// The same domain rule as for PostURL; CancelURL and ErrorURL are read below without
    		// this check.
    		if (isCodeBaseWithinWelroRen && null != finishUrl)
    		{
    			if (!isVendorHost(codeBase, finishUrl))
    			{
    				String msg = "Finish URL" + finishUrl + " cannot be set with code base " + codeBase;
    				new MessageDialog((java.awt.Frame)null, msg).setVisible(true);
    				showError(-1, msg);
    				return;
    			}
    		}
    		String showUrlsInBrowser_string = emptyToNull(getProperty("ShowUrlsInBrowser"));
    		// Absent means true; a given value means true only for "on", so "off" and any other
    		// text give false.
    		this.showUrlsInBrowser = null == showUrlsInBrowser_string ? true : showUrlsInBrowser_string.equalsIgnoreCase("on");
    		if (null != showUrlsInBrowser_string)
    			Log.debug("ShowUrlsInBrowser=" + this.showUrlsInBrowser);
    		
			String postSignedData_str = emptyToNull(getProperty("PostSignedData"));
			if (null != postSignedData_str)
				postSignedData = postSignedData_str.equalsIgnoreCase("on");
			Log.debug("PostSignedData=" + postSignedData);
			
			String postFileName_string = emptyToNull(getProperty("PostFileName"));
			// Stays false unless PostFileName is "on"; when true, finishSigning posts each
			// document's file name Base64 encoded.
			if (null != postFileName_string)
				postFileName = postFileName_string.equalsIgnoreCase("on");
			Log.debug("PostFileName=" + postFileName);
			
			
			String postSignCertSerialNumber_str = emptyToNull(getProperty("PostSignCertSerialNumber"));
			if (null != postSignCertSerialNumber_str)
				postSignCertSerialNumber = postSignCertSerialNumber_str.equalsIgnoreCase("on");
			Log.debug("PostSignCertSerialNumber=" + postSignCertSerialNumber);

			
			String postSignerAndSigningTime_str = emptyToNull(getProperty("PostSignerAndSigningTime"));
			// Stays false unless PostSignerAndSigningTime is "on"; finishSigning then posts the
			// Signer and SigningTime fields.
			if (null != postSignerAndSigningTime_str)
				postSignerAndSigningTime = postSignerAndSigningTime_str.equalsIgnoreCase("on");
			Log.debug("PostSignerAndSigningTime=" + postSignerAndSigningTime);

			
			String postCerts = emptyToNull(getProperty("PostCertificates"));
			// Stays false unless PostCertificates is "on"; the Init path forces it to true.
			if (null != postCerts)
				postCertificates = postCerts.equalsIgnoreCase("on");
			Log.debug("PostCertificates=" + postCertificates);
			
    		cancelUrl = emptyToNull(getProperty("CancelURL"));
    		Log.debug("CancelURL=" + cancelUrl);
    		errorUrl = emptyToNull(getProperty("ErrorURL"));
    		Log.debug("ErrorURL=" + errorUrl);
    		
    		// PostParams names other properties whose values are forwarded as form fields; an
    		// absent or empty value is posted as an empty string.
    		String postParamsString = emptyToNull(getProperty("PostParams"));
    		if (null != postParamsString)
    		{
    			StringTokenizer st = new StringTokenizer(postParamsString, ",");
    			while (st.hasMoreTokens())
    			{
    				String key = st.nextToken();
    				String value = emptyToNull(getProperty(key));
    				if (null == value)
    					value = "";
    				// The field name is stored trimmed, so "a, b" yields fields "a" and "b".
    				postParams.put(key.trim(), value);
    				Log.debug("PostParams: "+ key.trim() + "=" + value );
    			}
    		}
    		
    		charSet = emptyToNull(getProperty("CharSet"));
    		Log.debug("CharSet=" + charSet);
    		Integer dataType = null;
    		// DocumentType is a number matched against the SecSignerConstants data types; an
    		// unknown number leaves dataType null, and text that is not a number is only logged.
    		String dataType_str = emptyToNull(getProperty("DocumentType"));
    		if (null != dataType_str)
    		{
    			Log.debug("DocumentType=" + dataType_str);
    			try
    			{
    				int dataTypeInt = Integer.parseInt(dataType_str);
    				
    				if (SecSignerConstants.SIGNDATATYPE_BINARY.intValue() == dataTypeInt)
    					dataType = SecSignerConstants.SIGNDATATYPE_BINARY;
    				else if (SecSignerConstants.SIGNDATATYPE_HTML.intValue()  == dataTypeInt)
    					dataType = SecSignerConstants.SIGNDATATYPE_HTML;
    				else if (SecSignerConstants.SIGNDATATYPE_IMAGE.intValue()  == dataTypeInt)
    					dataType = SecSignerConstants.SIGNDATATYPE_IMAGE;    					
    				else if (SecSignerConstants.SIGNDATATYPE_PDF.intValue()  == dataTypeInt)
						dataType = SecSignerConstants.SIGNDATATYPE_PDF;    					
    				else if (SecSignerConstants.SIGNDATATYPE_PLAINTEXT.intValue()  == dataTypeInt)
    					dataType = SecSignerConstants.SIGNDATATYPE_PLAINTEXT;    					
    				else if (SecSignerConstants.SIGNDATATYPE_RTF.intValue()  == dataTypeInt)
   						dataType = SecSignerConstants.SIGNDATATYPE_RTF;    					
   					else if (SecSignerConstants.SIGNDATATYPE_XML.intValue()  == dataTypeInt)
   						dataType = SecSignerConstants.SIGNDATATYPE_XML;    					
   					else if (SecSignerConstants.SIGNDATATYPE_ZIP.intValue()  == dataTypeInt)
   						dataType = SecSignerConstants.SIGNDATATYPE_ZIP;    					
   					else if (SecSignerConstants.SIGNDATATYPE_ZKS.intValue()  == dataTypeInt)
   						dataType = SecSignerConstants.SIGNDATATYPE_ZKS;    					
    			}
    			catch (NumberFormatException nfEx)
    			{
    				Log.error("Cannot parse data format type param: " + nfEx.toString());
    			}
    		}

    		// 0 unless SignatureFormatType parses; finishSigning treats 3 and 4 differently when
    		// naming the signature file.
    		int sigFmtType = 0;
			String sigFmtType_str = emptyToNull(getProperty("SignatureFormatType"));
    		if (null != sigFmtType_str)
    		{
    			try 
    			{
					sigFmtType = Integer.parseInt(sigFmtType_str);
				}
    			catch (NumberFormatException nfEx) 
				{
    				Log.error("Cannot parse signature format type param: " + nfEx.toString());
				}
    		}
    		Log.debug("SignatureFormatType=" + sigFmtType);
   							
    		// "autoselect" is used when HashAlg is absent or empty.
    		hashAlgorithm = emptyToNull(getProperty("HashAlg"));
   				if (null == hashAlgorithm)
    					hashAlgorithm = "autoselect";
    		Log.debug("HashAlg=" + hashAlgorithm);
    		
			String paddingRsaPss_str = emptyToNull(getProperty("PaddingRsaPss"));
				if (null != paddingRsaPss_str)
					paddingRsaPss = paddingRsaPss_str.equalsIgnoreCase("on");
			Log.debug("PaddingRsaPss=" +paddingRsaPss);

			// The Boolean stays null unless the parameter is given, so records keep their own
			// default.
			String legacyBmuXmlSigFormat_str = emptyToNull(getProperty("UseLegacyBmuXmlSigFormat"));
				if (null != legacyBmuXmlSigFormat_str)
					legacyBmuXmlSigFormat = new Boolean(legacyBmuXmlSigFormat_str.equalsIgnoreCase("on"));
			Log.debug("UseLegacyBmuXmlSigFormat=" + legacyBmuXmlSigFormat_str);

			// Plain XmlDSigNodePath values win; the Base64 list is decoded as UTF-8 only when no
			// plain list exists.
			xmlDSigNodePaths = getParameterValues("XmlDSigNodePath");
			String[] base64XmlDSigNodePaths = getParameterValues("XmlDSigNodePathBase64");
				if (null != base64XmlDSigNodePaths)
				{
					if (null != xmlDSigNodePaths)
					{
						Log.error("Error: Both XmlDSigNodePath and XmlDSigNodePathBase64 parameters given. Will use XmlDSigNodePath.");
					}
					else
					{
						xmlDSigNodePaths = new String[base64XmlDSigNodePaths.length];
						for (int n = 0; n < base64XmlDSigNodePaths.length; ++n)
						if (base64XmlDSigNodePaths[n].length() > 0)
							xmlDSigNodePaths[n] = new String(Base64.decode(base64XmlDSigNodePaths[n]), "UTF-8");
					}
				}
			// Checked against nrDocs later, together with the node paths.
			xmlDSigSignatureIds = getParameterValues("XmlDSigSignatureId");
			
			
			try 
			{
				// The signer is created without an owner window.
				Window winMain = null;

				PropertyFile publicPropertyFile = loadPublicPropertyFile();
				// Must come before getCipherCerts, which calls signer.setCollectRandom.
				this.signer = new SecSigner(winMain, publicPropertyFile);
			}
			catch (Exception ex)
			{
				Log.exception(ex);
				String msg = "Aufgrund eines technischen Fehlers konnte der SecSigner nicht aufgerufen werden: " + ex;
				new MessageDialog((java.awt.Frame)null, "Initialisierungsfehler", msg).setVisible(true);
				showError(-1, msg);
				return;
			}

			boolean bModal = false;

			// Default false; only "on" makes the signing dialog modal, and the flag goes to
			// signer.sign.
			String modal_str = emptyToNull(getProperty("Modal"));
			Log.debug("Modal=" + modal_str);
			if (null != modal_str)
    			bModal = modal_str.equalsIgnoreCase("on");
			
        	String init_str = emptyToNull(getProperty("Init"));
			Log.debug("Init=" + init_str);
	        // Init=on only initializes the sign units and posts certificates: finishSigning(null)
	        // sees zero documents, so just PostParams and the certificate fields are sent, or
	        // FinishURL is opened when there is no PostURL.
	        if (null != init_str && init_str.equalsIgnoreCase("on"))
	        {
	        	boolean signUnits = false;
	        	try
	        	{
	        		signer.initSignUnits(signUnits);
	        		// Forced true so the POST carries the certificates even if PostCertificates
	        		// was off.
	        		postCertificates = true;
	        		finishSigning(null);	//Do POST containing certs  
	        	}
	        	catch (Exception ex)
	        	{
		            Log.error("initSignUnits failed: "+ ex.getMessage());
	            	Log.exception(ex);
	        		// On failure the CancelURL is opened instead of the error URL.
	        		if (null != cancelUrl)
	        		{
	        			Log.debug("show CancelURL: " + cancelUrl);
	        			openUrl(cancelUrl, showUrlsInBrowser);
	        		}
	        	}
	        		
	        	// The Init path never continues to signing, whatever its outcome.
	        	return;
	        }
			// Otherwise, i.e., in case of regular signing or 
			// encryption but w/o initialization of the client certs

			//Cipher certificate	
			byte[][] cipherCertData = null;
			String docTransportCharset = null;
			try 
			{	cipherCertData = getCipherCerts();
			}
            catch (Exception ex)
            {
                Log.exception(ex);
            	String msg = ex.getMessage();
				new MessageDialog((java.awt.Frame)null, "Datenfehler", msg).setVisible(true);
                showError(-1, msg);
                return;
            }
			
            try
            {
            	// When true, docData holds only nulls and records get no document URL, because the
            	// documents are not supplied by this class.
            	boolean loadDocumentsFromFileSystem = false;
        		if (null != documentUrls)
        		{
	    			int nrDocUrls = documentUrls.length;
	    			// Counts are compared only when both are positive; with inline data and an
	    			// equal number of URLs, the URLs are not fetched and only label the records.
	    			if (nrDocUrls > 0  &&  nrDocs > 0  &&  nrDocs != nrDocUrls)
	    			{
	    				String msg = "Es sind " + nrDocUrls + " URLs f\u00fcr " + nrDocs + " Dokumente \u00fcbergeben worden werden.";
	    				Log.error(msg);
	    				new MessageDialog((java.awt.Frame)null, "Datenfehler", msg).setVisible(true);
	    				showError(-1, msg);
	    				return;
	    			}
	    			for (int idx = 0; idx < nrDocUrls; ++idx)
					{
						// A "fileopen" or "streamfileopen" URL means a single document taken from
						// the file system; combined with any other URL the run aborts.
						if (documentUrls[idx].startsWith("fileopen") || documentUrls[idx].startsWith("streamfileopen"))
						{
							// The document will be loaded from the file system
							loadDocumentsFromFileSystem = true;
							nrDocs = 1;
							docData = new byte[nrDocs][];
							if (nrDocUrls > 1)
							{
								String msg = "'Fileopen' kann nur f\u00fcr die Einzelsignatur verwendet werden.";
			    				Log.error(msg);
			    				new MessageDialog((java.awt.Frame)null, "Datenfehler", msg).setVisible(true);
			    				showError(-1, msg);
			    				return;
							}
						}
					}
	    			
	    			if (!loadDocumentsFromFileSystem)
	    			{
	    				// URLs are fetched only when no inline data was given; each fetch failure
	    				// aborts the whole run.
	    				if (0 == nrDocs)
	    				{
	    					nrDocs = nrDocUrls;
	    					docData = new byte[nrDocs][];
	    					for (int idx = 0; idx < nrDocs; ++idx)
	    					{
	    						try 
	    						{
	    							BodyContent bodyContent = fetchUrl(documentUrls[idx]);
	    							Log.trace("Read " + bodyContent.getLength() + "bytes from url '" + documentUrls[idx] + "'.");
	    							docData[idx] = bodyContent.getData();
	    							// Overwritten on every fetch, so with several URLs the charset
	    							// of the last one is applied to all records.
	    							docTransportCharset = bodyContent.getCharset();
	    						} catch (Exception ex) {
	    							Log.exception(ex);
	    							String msg =
	    							   "Von der URL " + documentUrls[idx] + " konnten keine Daten gelesen werden: " + ex;
	    							new MessageDialog((java.awt.Frame)null, "Datenfehler", msg).setVisible(true);
	    							showError(-1, msg);
	    							return;
	    						};
	    					}
	    				}
	    			}
        		} // if (null != documentUrls)
        		else
        		if (0 == nrDocs)
        		{
        			// No URLs and no data: the documents come from the file system; their count is
        			// the number of load descriptions, at least 1. Three descriptions give nrDocs
        			// 3, none gives 1.
        			loadDocumentsFromFileSystem = true;
        			
        			String[] loadDocumentDescription = getParameterValues("welroren.secsigner.loaddocumentdescription");
        			nrDocs = null == loadDocumentDescription ? 1 : Math.max(1, loadDocumentDescription.length);
        			docData = new byte[nrDocs][];
        		}
    			
				// One slot per document, left null where no old signature exists.
				byte[][] oldSigData = new byte[nrDocs][];
				// Old signatures by URL take precedence over the Base64 form; either list must
				// have exactly nrDocs entries.
				if (null != oldSignatureUrls)
        			{
	    			if (oldSignatureUrls.length != nrDocs)
	    			{
	    				String msg = "Es sind " + oldSignatureUrls.length + " Signaturen f\u00fcr " + nrDocs + " Dokumente \u00fcbergeben worden.";
	    				Log.error(msg);
	    				new MessageDialog((java.awt.Frame)null, "Datenfehler", msg).setVisible(true);
	    				showError(-1, msg);
	    				return;
	    			}
	    			
		        	for (int idx = 0; idx < nrDocs; ++idx)
					{
						try 
						{
							oldSigData[idx] = fetchUrl(oldSignatureUrls[idx]).getData();
						} 
						catch (Exception ex)
						{
							Log.exception(ex);
							String msg =
		    				   "Von der URL " + oldSignatureUrls[idx] + " konnte nicht gelesen werden: " + ex;
		    				new MessageDialog((java.awt.Frame)null, "Datenfehler", msg).setVisible(true);
		    				showError(-1, msg);
		    				return;
		    			};
					}
        		}
				else
				if (null != base64OldSignature)
					{
    				if (base64OldSignature.length != nrDocs)
		    			{
		    				String msg = "Es sind " + base64OldSignature.length + " Signaturen f\u00fcr " + nrDocs + " Dokumente \u00fcbergeben worden.";
		    				Log.error(msg);
		    				new MessageDialog((java.awt.Frame)null, "Datenfehler", msg).setVisible(true);
		    				showError(-1, msg);
		    				return;
		    			}

		        	for (int idx = 0; idx < nrDocs; ++idx)
		    			{
						if (base64OldSignature[idx].length() > 0)
							oldSigData[idx] = Base64.decode(base64OldSignature[idx]);
		    			}
					}
    		
        		// Filled with nulls so the record loop can read documentUrls[idx] for every
        		// document.
        		if (null == documentUrls)
        			documentUrls = new String[nrDocs];
				
        		// One slot per document; entries stay null unless stream URLs survived the earlier
        		// check.
        		InputStream[] docInputStream = new InputStream[nrDocs];
        		
        		if (null != documentStreamUrls)
        			for (int idx = 0; idx < nrDocs; ++idx)
				{
					// Here nrDocs equals the stream count, because streams are kept only when
					// docData was sized from them.
					docInputStream[idx] = new FileAndUrlIo().openStream((URL)null, documentStreamUrls[idx]);
				}

        		// One annotation item per document, created lazily by the option blocks below; a
        		// document without any PDF option keeps null.
        		PDFAnnotationDataItem[] items = new PDFAnnotationDataItem[nrDocs];
        		
                // Each PDF option follows one pattern: indexed values from "name.0" on apply per
                // document, and the plain "name" is the default for the rest. With "name.0=off",
                // "name=on" and 3 documents the result is off, on, on. A missing "name.0" makes
                // the whole indexed list null.
                String[] pdfDisplayAnnotationArray = getParameterList("PDFAnnotation.displayAnnotation", true);
                String pdfDisplayAnnotationDefault_str = emptyToNull(getProperty("PDFAnnotation.displayAnnotation"));
				Log.debug("PDFAnnotation.displayAnnotation=" + pdfDisplayAnnotationDefault_str);
				boolean  pdfDisplayAnnotationDefault = null == pdfDisplayAnnotationDefault_str 
														? false
														: emptyToNull(pdfDisplayAnnotationDefault_str).equalsIgnoreCase("on");

                // The loop runs only when there is a list or the default is "on"; a default of
                // "off" alone changes nothing.
                if (null != pdfDisplayAnnotationArray || pdfDisplayAnnotationDefault)
                	for (int idx = 0; idx < nrDocs; ++idx)
	    			{
	    				if (null == items[idx])
	    					items[idx] = new PDFAnnotationDataItem();
	    				if (null != pdfDisplayAnnotationArray 
	    				&&  idx < pdfDisplayAnnotationArray.length 
	    				&&  null != pdfDisplayAnnotationArray[idx])
	        					items[idx].setPdfDisplayAnnotation(pdfDisplayAnnotationArray[idx].equalsIgnoreCase("on"));
		    			else		
		    				items[idx].setPdfDisplayAnnotation(pdfDisplayAnnotationDefault);
	    			}
                
    			String[] imageBase64Array = getParameterList("PDFAnnotation.imageBase64", true);
				String imageBase64Default_str = emptyToNull(getProperty("PDFAnnotation.imageBase64"));
				boolean hasImageBase64Default = null == imageBase64Default_str ? false : emptyToNull(imageBase64Default_str).length() > 0;
				Log.debug("PDFAnnotation.imageBase64=" + hasImageBase64Default);
				String[] imageUrlArray = getParameterList("PDFAnnotation.imageURL", true);
				String imageUrlDefault_str = emptyToNull(getProperty("PDFAnnotation.imageURL"));
				boolean hasImageUrlDefault = null == imageUrlDefault_str ? false : emptyToNull(imageUrlDefault_str).length() > 0;
				Log.debug("PDFAnnotation.imageURL=" + imageUrlDefault_str);

				if (null != imageBase64Array
				||  null != imageUrlArray
				||  hasImageBase64Default
				||  hasImageUrlDefault)
				{
					// The Base64 default beats the URL default; both are decoded or fetched once,
					// before the loop, even when every document has its own image.
					byte[] imageBase64Default = hasImageBase64Default
							 				    ? Base64.decode(emptyToNull(imageBase64Default_str))
												: null; 
					byte[] imageUrlDefault = hasImageUrlDefault
								  				? fetchUrl(emptyToNull(imageUrlDefault_str)).getData() 
								  				: null;
					for (int idx = 0; idx < nrDocs; ++idx)
	    			{
	    				if (null == items[idx])
	    					items[idx] = new PDFAnnotationDataItem();
	    				boolean gotUrl = false;
	    				// Per document, a Base64 image wins over an image URL; when neither is
	    				// given, the default image is used.
	    				if (null != imageBase64Array
	    				&&  idx < imageBase64Array.length 
		    			&&  null != imageBase64Array[idx])
	    				{
		    				items[idx].setPdfSigBackgroundImage(Base64.decode(imageBase64Array[idx]));
		    				gotUrl = true;
	    				}
	    				else
	    				if (null != imageUrlArray 
		    			&&  idx < imageUrlArray.length
		    			&&  null != imageUrlArray[idx])
		    			{
	    					if (gotUrl) // now Base64 has been set already
	    						Log.warn("Both URL and Base64 encoded signature image given for document " + idx + ". Skipping URL.");
	    					else
	    						items[idx].setPdfSigBackgroundImage(fetchUrl(imageUrlArray[idx]).getData());
		    			}
	    				else
	    				{
	    					// Only a warning: the Base64 default is still chosen in the line
	    					// below.
	    					if (hasImageBase64Default && hasImageUrlDefault)
	    						Log.warn("Both URL and Base64 encoded signature image given for all documents. Skipping URL for document " + idx + ".");
	    					
	    					items[idx].setPdfSigBackgroundImage(null == imageBase64Default ? imageUrlDefault : imageBase64Default);
	    				}	    											
	    			}
				}
				
                String[] pdfDisplayImageTextArray = getParameterList("PDFAnnotation.displayImageText", true);
                String pdfDisplayImageTextDefault_str = emptyToNull(getProperty("PDFAnnotation.displayImageText"));
				Log.debug("PDFAnnotation.displayImageText=" + pdfDisplayImageTextDefault_str);
				boolean  pdfDisplayImageTextDefault = null == pdfDisplayImageTextDefault_str 
														? false
														: emptyToNull(pdfDisplayImageTextDefault_str).equalsIgnoreCase("on");

                // The overlay setting made here is overwritten by the PDFAnnotation.textAnnotation
                // block further down when that block runs.
                if (null != pdfDisplayImageTextArray || pdfDisplayImageTextDefault)
					for (int idx = 0; idx < nrDocs; ++idx)
	    			{
	    				if (null == items[idx])
	    					items[idx] = new PDFAnnotationDataItem();
	    				if (null != pdfDisplayImageTextArray 
	    				&&  idx < pdfDisplayImageTextArray.length 
	    				&&  null != pdfDisplayImageTextArray[idx])
	        					items[idx].setPdfSigBackgroundImageTextOverlay(pdfDisplayImageTextArray[idx].equalsIgnoreCase("on"));
		    			else		
		    				items[idx].setPdfSigBackgroundImageTextOverlay(pdfDisplayImageTextDefault);
	    			}
                
                String[] transparentBackgroundArray = getParameterList("PDFAnnotation.transparentBackground", true);
                String transparentBackgroundDefault_str = emptyToNull(getProperty("PDFAnnotation.transparentBackground"));
				Log.debug("PDFAnnotation.transparentBackground=" + transparentBackgroundDefault_str);
				boolean  transparentBackgroundDefault = null == transparentBackgroundDefault_str 
														? false
														: emptyToNull(transparentBackgroundDefault_str).equalsIgnoreCase("on");

                // Transparency follows the same per-document and default scheme as the other PDF
                // switches.
                if (null != transparentBackgroundArray || transparentBackgroundDefault)
					for (int idx = 0; idx < nrDocs; ++idx)
	    			{
	    				if (null == items[idx])
	    					items[idx] = new PDFAnnotationDataItem();
	    				if (null != transparentBackgroundArray 
	    				&&  idx < transparentBackgroundArray.length 
	    				&&  null != transparentBackgroundArray[idx])
	        					items[idx].setPdfTransparentBackground(transparentBackgroundArray[idx].equalsIgnoreCase("on"));
		    			else		
		    				items[idx].setPdfTransparentBackground(transparentBackgroundDefault);
	    			}
                
				String[] sigTextSizeArray = getParameterList("PDFAnnotation.sigTextSizeAndPosition", true);
				String sigTextSizeDefault = getProperty("PDFAnnotation.sigTextSizeAndPosition");
				Log.debug("PDFAnnotation.sigTextSizeAndPosition=" + sigTextSizeDefault);
				// Unlike the on/off switches, an absent default leaves null, and documents without
				// their own value get that null passed to the setter.
				sigTextSizeDefault = null == sigTextSizeDefault ? null : emptyToNull(sigTextSizeDefault);

				if (null != sigTextSizeArray  ||  null != sigTextSizeDefault)
				{
					for (int idx = 0; idx < nrDocs; ++idx)
	    			{
	    				if (null == items[idx])
	    					items[idx] = new PDFAnnotationDataItem();
	    				if (null != sigTextSizeArray 
	    				&&  idx < sigTextSizeArray.length 
	    				&&  null != sigTextSizeArray[idx])
	        					items[idx].setPdfSigTextSizeAndPosition(sigTextSizeArray[idx]);
	    				else
		    					items[idx].setPdfSigTextSizeAndPosition(sigTextSizeDefault);
	    			}
				}
				
				String[] locationArray = getParameterList("PDFAnnotation.location", true);
				String  locationDefault = getProperty("PDFAnnotation.location");
				// The location text is passed through as given; documents without an indexed value
				// receive the default, which may be null.
				locationDefault = null == locationDefault ? null : emptyToNull(locationDefault);
				Log.debug("PDFAnnotation.location=" + locationDefault);
				if (null != locationArray  ||  null != locationDefault)
				{
					for (int idx = 0; idx < nrDocs; ++idx)
	    			{
	    				if (null == items[idx])
	    					items[idx] = new PDFAnnotationDataItem();
	    				if (null != locationArray 
	    				&&  idx < locationArray.length 
	    				&&  null != locationArray[idx])
	        					items[idx].setPdfSigLocation(locationArray[idx]);
	    				else
		    					items[idx].setPdfSigLocation(locationDefault);
	    			}
				}
				
				String[] positionArray = getParameterList("PDFAnnotation.position", true);
				String  positionDefault = getProperty("PDFAnnotation.position");
				positionDefault = null == positionDefault ? null : emptyToNull(positionDefault);
				Log.debug("PDFAnnotation.position=" + positionDefault);
				if (null != positionArray  ||  null != positionDefault)
				{
					for (int idx = 0; idx < nrDocs; ++idx)
	    			{
	    				if (null == items[idx])
	    					items[idx] = new PDFAnnotationDataItem();
	    				// Positions are parsed as integers; text that is not a number throws,
	    				// which reaches the outer catch and ends the run with a start-error
	    				// dialog.
	    				if (null != positionArray 
	    				&&  idx < positionArray.length 
	    				&&  null != positionArray[idx])
	        					items[idx].setPdfSigPosition(new Integer(positionArray[idx]));
	    				else
	    				if (null != positionDefault)
	    						items[idx].setPdfSigPosition(new Integer(positionDefault));
	    			}
				}
				
				String[] widthArray = getParameterList("PDFAnnotation.width", true);
				String  widthDefault = getProperty("PDFAnnotation.width");
				widthDefault = null == widthDefault ? null : emptyToNull(widthDefault);
				Log.debug("PDFAnnotation.width=" + widthDefault);
				if (null != widthArray  ||  null != widthDefault)
				{
					for (int idx = 0; idx < nrDocs; ++idx)
	    			{
	    				if (null == items[idx])
	    					items[idx] = new PDFAnnotationDataItem();
	    				// Width and height parse the same way as position and fail the same way on
	    				// text that is not a number.
	    				if (null != widthArray 
	    				&&  idx < widthArray.length 
	    				&&  null != widthArray[idx])
	        					items[idx].setPdfSigWidth(Integer.parseInt(widthArray[idx]));
	    				else
	    				if (null != widthDefault)
	    						items[idx].setPdfSigWidth(Integer.parseInt(widthDefault));
	    			}
				}
				
				String[] heightArray = getParameterList("PDFAnnotation.height", true);
				String  heightDefault = getProperty("PDFAnnotation.height");
				heightDefault = null == heightDefault ? null : emptyToNull(heightDefault);
				Log.debug("PDFAnnotation.height=" + heightDefault);
				if (null != heightArray  ||  null != heightDefault)
				{
					for (int idx = 0; idx < nrDocs; ++idx)
	    			{
	    				if (null == items[idx])
	    					items[idx] = new PDFAnnotationDataItem();
	    				if (null != heightArray 
	    				&&  idx < heightArray.length 
	    				&&  null != heightArray[idx])
	        					items[idx].setPdfSigHeight(Integer.parseInt(heightArray[idx]));
	    				else
	    				if (null != heightDefault)
	    						items[idx].setPdfSigHeight(Integer.parseInt(heightDefault));
	    			}
				}
				
				String[] reasonArray = getParameterList("PDFAnnotation.reason", true);
				String  reasonDefault = getProperty("PDFAnnotation.reason");
				reasonDefault = null == reasonDefault ? null : emptyToNull(reasonDefault);
				Log.debug("PDFAnnotation.reason=" + reasonDefault);
				if (null != reasonArray  ||  null != reasonDefault)
				{
					for (int idx = 0; idx < nrDocs; ++idx)
	    			{
	    				if (null == items[idx])
	    					items[idx] = new PDFAnnotationDataItem();
	    				// The reason text is passed through unchanged; a missing default leaves
	    				// null for documents without their own value.
	    				if (null != reasonArray 
	    				&&  idx < reasonArray.length 
	    				&&  null != reasonArray[idx])
	        					items[idx].setPdfSigReason(reasonArray[idx]);
	    				else
		    					items[idx].setPdfSigReason(reasonDefault);
	    			}
				}
				
                String[] pdfShowDateArray = getParameterList("PDFAnnotation.showdate", true);
                String pdfShowDateDefault_str = emptyToNull(getProperty("PDFAnnotation.showdate"));
				boolean  pdfShowDateDefault = null == pdfShowDateDefault_str 
														? false
														: emptyToNull(pdfShowDateDefault_str).equalsIgnoreCase("on");
				Log.debug("PDFAnnotation.showdate=" + pdfShowDateDefault);

                // Unlike the other switches, this loop also runs when the default is present but
                // not "on", setting showdate false for documents without their own value.
                if (null != pdfShowDateArray || pdfShowDateDefault_str != null)
					for (int idx = 0; idx < nrDocs; ++idx)
	    			{
	    				if (null == items[idx])
	    					items[idx] = new PDFAnnotationDataItem();
	    				if (null != pdfShowDateArray 
	    				&&  idx < pdfShowDateArray.length 
	    				&&  null != pdfShowDateArray[idx])
	        					items[idx].setPdfSigShowDate(pdfShowDateArray[idx].equalsIgnoreCase("on"));
		    			else		
		    				items[idx].setPdfSigShowDate(pdfShowDateDefault);
	    			}
              
                
                String[] pdfTextAnnotationArray = getParameterList("PDFAnnotation.textAnnotation", true);
                String pdfTextAnnotationDefault_str = emptyToNull(getProperty("PDFAnnotation.textAnnotation"));
				boolean  pdfTextAnnotationDefault = null == pdfTextAnnotationDefault_str 
														? false
														: emptyToNull(pdfTextAnnotationDefault_str).equalsIgnoreCase("on");
				Log.debug("PDFAnnotation.textAnnotation=" + pdfTextAnnotationDefault);

                // Sets the same text-overlay property as PDFAnnotation.displayImageText and runs
                // later, so where both apply this value wins.
                if (null != pdfTextAnnotationArray || pdfTextAnnotationDefault)
					for (int idx = 0; idx < nrDocs; ++idx)
	    			{
	    				if (null == items[idx])
	    					items[idx] = new PDFAnnotationDataItem();
	    				if (null != pdfTextAnnotationArray 
	    				&&  idx < pdfTextAnnotationArray.length 
	    				&&  null != pdfTextAnnotationArray[idx])
	        					items[idx].setPdfSigBackgroundImageTextOverlay(pdfTextAnnotationArray[idx].equalsIgnoreCase("on"));
		    			else		
		    				items[idx].setPdfSigBackgroundImageTextOverlay(pdfTextAnnotationDefault);
	    			}
                
                
				// Encrypt-only is checked before the "no data" test, so it runs even when docData
				// is null; the record then has a null document.
				if (encryptDataOnly)
				{
					// The single document is only encrypted, not signed.
					if (nrDocs > 1)
					{
						String msg = "Funktion 'nur verschl\u00fcsseln' ist nur f\u00fcr einzelne Dokumente verf\u00fcgbar.";
						Log.error(msg);
						new MessageDialog((java.awt.Frame)null, "Laufzeitfehler", msg).setVisible(true);
						showError(-1, msg);
						return;
				}

					byte[] singleDocument = null != docData && docData.length >= 1 ? docData[0] : null;
					SignatureRecord[] records = new SignatureRecord[1];
					records[0] = new SignatureRecord();
					records[0].setDocument(singleDocument);
					records[0].setDocumentUrl(null != documentUrls && documentUrls.length >= 1 ? documentUrls[0] : null);
					// The record is encrypted with the collected certificates, and finishSigning
					// then posts or saves its result.
					signer.encryptDataOnly(records[0], cipherCertData);
					finishSigning(records);
					return;
				}

				// Otherwise, i.e., if we try to create an electronic signature:
        		if (null == docData && !loadDocumentsFromFileSystem) 
        		{
        			String msg = "Keine Daten zum Signieren gefunden.";
        			new MessageDialog((java.awt.Frame)null, "Laufzeitfehler", msg).setVisible(true);
        			showError(-1, msg);
        			return;
        		}

    			// Each XML signature option list must match the document count exactly; a mismatch
    			// aborts before any signing.
    			if (null != xmlDSigNodePaths 
        		&&  xmlDSigNodePaths.length != nrDocs)
    			{
    				String msg = "Es sind "  + xmlDSigNodePaths.length 
    							 + " " + "XmlDSigNodePath" 
    							 + " f\u00fcr " + nrDocs 
    				             + " Dokumente \u00fcbergeben worden werden.";
    				Log.error(msg);
    				new MessageDialog((java.awt.Frame)null, "Datenfehler", msg).setVisible(true);
    				showError(-1, msg);
    				return;
    			}
    			if (null != xmlDSigSignatureIds 
    			&&  xmlDSigSignatureIds.length != nrDocs)
    			{
    				String msg = "Es sind "  + xmlDSigSignatureIds.length 
    				             + " " + "XmlDSigSignatureId" 
    				             + " f\u00fcr " + nrDocs 
    				             + " Dokumente \u00fcbergeben worden werden.";
    				Log.error(msg);
    				new MessageDialog((java.awt.Frame)null, "Datenfehler", msg).setVisible(true);
    				showError(-1, msg);
    				return;
    			}
    			XPathTransformFilter[][] xPathTransformFilter = new XPathTransformFilter[nrDocs][];
    			for (int idx = 0; idx < nrDocs; ++idx)
    			{
				try 
				{
					// Several documents use the suffix ".idx", so document 1 reads
					// "XmlDSigTransformMethod.1" and its indexed forms; a single document uses the
					// unsuffixed names and falls back to ".0" when those yield nothing.
					xPathTransformFilter[idx] = getXPathFilters(nrDocs > 1?	("." + idx)
																		 : "");
					if (nrDocs == 1 && null == xPathTransformFilter[idx])
						xPathTransformFilter[idx] = getXPathFilters(".0");
					
					for (int f = 0; f < (null == xPathTransformFilter[idx] ? 0 : xPathTransformFilter[idx].length); ++f)
					{
						XPathTransformFilter xPathTransformFilter_i = xPathTransformFilter[idx][f];
						Log.debug("XPathExpression " + f +" for document "
								+ idx +"=" + xPathTransformFilter_i.getXPathExpression());
						Log.debug("TransformFilter " + f + " for document " + idx 
								+"=" + xPathTransformFilter_i.getTransformMethod());
					}
				}
				catch (Exception ex)
				{
					Log.exception(ex);
					String msg = ex.getMessage();
					new MessageDialog((java.awt.Frame) null, "Datenfehler", msg).setVisible(true);
					showError(-1, msg);
					return;
				}
			}
    		// The counterpart - determination of the file path, where the signature(s) should be written to
    		signaturePaths = getParameterValues("SignaturePath");
    		if (null != signaturePaths)
    		{
				if (signaturePaths.length != nrDocs)
				{
					Log.error(nrDocs + " documents given but only " + signaturePaths.length +
					      " " + "SignaturePath" + " paramaters. The latter will be ignored.");
					signaturePaths = null;
				}
				else
				{
					for (int idx = 0; idx < nrDocs; ++idx)
						if (    signaturePaths[idx] == null
							||  signaturePaths[idx].trim().length() == 0)
						{
							Log.error("Parameter " + idx + " for " + "SignaturePath" +
								  " is not valid. All given " + "SignaturePath" +
					      		  " parameters will be ignored.");
							signaturePaths = null;
							break;
						}
				}
    		}

    		// Hook for subclasses, called after all parameters are checked and before the records
    		// are built; an exception here reaches the outer catch.
    		onSignerReady(signer);
    							
			// One record per document, carrying its data, URL, stream, old signature, XPath
			// filters and PDF annotation.
			SignatureRecord[] records = new SignatureRecord[nrDocs];
			for (int idx = 0; idx < nrDocs; ++idx) 
			{
				records[idx] = new SignatureRecord();
				records[idx].setDocumentType(dataType);
				records[idx].setSignatureFormatType(sigFmtType);
				records[idx].setOldSignature(oldSigData[idx]);
				records[idx].setDocument(docData[idx]);
				// File-system loads get a null URL, so the "fileopen" marker URL is never passed
				// on as a document location.
				records[idx].setDocumentUrl(loadDocumentsFromFileSystem ? null : documentUrls[idx]);
				records[idx].setDocumentStream(docInputStream[idx]);
				// The same transport charset, from the last fetched URL, is set on every record.
				records[idx].setCharset(docTransportCharset);
				records[idx].setHashAlgorithm(hashAlgorithm);
				records[idx].setPssPadding(paddingRsaPss);
				// Every record asks for the signer's certificate to be included.
				records[idx].setIncludeSignersCertificate(new Boolean(true));
				
				//XmlDSIG-stuff
				records[idx].setXmlDSigTransformFilter	(null == xPathTransformFilter ? null : xPathTransformFilter[idx]);
				records[idx].setSignatureID				(null == xmlDSigSignatureIds 
														 ? null
														 : xmlDSigSignatureIds[idx]);
				records[idx].setXmlDSigNodePath			(null == xmlDSigNodePaths 
														 ? null
														 : xmlDSigNodePaths[idx]);
				records[idx].setPDFAnnotation(items[idx]);//PDF-Signature-Annotation Parameter
				if (null != legacyBmuXmlSigFormat)
					records[idx].setUseLegacyBmuXmlSigFormat(legacyBmuXmlSigFormat);
			}

			// These stay null and are passed to sign as they are.
			byte[][] cipherOutputData = null;
			byte[] sigInputDataToBeEncrypted = null;
			byte[] dataOfCipherOutputDataToBeSigned = null;
			
			try 
			    {
				signer.sign(records, cipherCertData, sigInputDataToBeEncrypted, dataOfCipherOutputDataToBeSigned,
							   cipherOutputData, bModal);
				// Reached only when sign returns normally; the records now hold the signatures
				// read by finishSigning.
				finishSigning(records);
			}
			catch (Exception ex)
			{
		        Log.error(ex.getMessage());
		            
		        Log.exception(ex);
				
				// A signing failure or cancel opens CancelURL instead of ErrorURL and shows no
				// dialog here.
				if (null != cancelUrl)
	            {
            		Log.debug("show CancelURL: " + cancelUrl);
            		openUrl(cancelUrl, showUrlsInBrowser);
	            }
				return;
			}
					
            } 
            catch (Exception ex) 
            {
                Log.exception(ex);
            	String msg = "Fehler beim Start SecSigner: " + ex;
				new MessageDialog((java.awt.Frame)null, "Laufzeitfehler", msg).setVisible(true);
				showError(-1, msg);
			}
	} catch (Exception exc) {
		Log.exception(exc);
	}
	} 

    private final
    String[]
    getParameterValues(String paramName)
    {
    	// Includes the plain name as the first value; see getParameterList.
    	return getParameterList(paramName, false);
    }
    
    /**
     * Without labelIndexedKeysAlso, the plain name is tried first and, if present, is followed by
     * name.1, name.2 and so on, so name.0 is then skipped. Otherwise, or when the plain name is
     * missing, reading starts at name.0. It stops at the first missing or empty index, and returns
     * null rather than an empty array. Example: "A=x", "A.1=y", "A.3=z" gives {x, y}.
     */
    private final 
    String[] 
    getParameterList(String paramName, boolean labelIndexedKeysAlso)
    {
    	LinkedList<String> parameters = new LinkedList<String>();
    	
    	String firstValue = labelIndexedKeysAlso ? null : emptyToNull(getProperty(paramName));
    	
    	int k = -1;
		if (null == firstValue)
		{
    		firstValue = emptyToNull(getProperty(paramName + ".0"));
    		k = 0;
		}
    	// Only the labelled mode logs the first value; callers of the plain mode log on their own.
    	if (labelIndexedKeysAlso && null != firstValue)
    		Log.debug(paramName + (k < 0 ? "" : ".0") + "=" + firstValue);     		
    	if (null != firstValue)
    	{
    		parameters.add(firstValue);
        	for (int idx = 1;;++idx)
        	{
	    		firstValue = emptyToNull(getProperty(paramName + "." + idx));
	    		if (null == firstValue)
	    			break;
	    		else
	    		{
	    			Log.debug(paramName + "." + idx + "=" + firstValue);
		    		parameters.add(firstValue);
	    		}
        	}
    		return parameters.toArray(new String[0]);
    	}
    	else
    		// There is no parameter value - itemized or not itemized - for the given key
    		return null;
    }
    
    /**
     * Tells whether the host of the URL is the vendor's domain of the code base's
     * host or a subdomain of it.
     */
    private static
    boolean
    isVendorHost(URL codeBase, String url)
    {
    	try
    	{
    		// The domain is the code base host from the character after the dot before
    		// "signvendor". For code base "app.signvendor.example" it is "signvendor.example", so
    		// "signvendor.example" and "x.signvendor.example" pass while "othersignvendor.example"
    		// fails.
    		String host = new URL(url).getHost();
    		String domain = codeBase.getHost().substring(codeBase.getHost().indexOf(".signvendor.") + 1);
    		return host.equals(domain) || host.endsWith("." + domain);
    	}
    	catch (java.net.MalformedURLException ex)
    	{
    		// A URL that cannot be parsed never counts as a vendor host, so the caller aborts.
    		return false;
    	}
    }

    protected
    String
    emptyToNull(String string)
    {
    	// Only the zero-length string becomes null; whitespace-only text is kept.
    	String answer = string;
    	
    	if (null != string && 0 == string.length())
    		answer = null;
    			
    	return answer;
    }
    
    /**
     * Empty hook that subclasses can override to adjust the signer before signing; a
     * SecSignerException ends the run through the outer catch.
     */
    protected
    void
    onSignerReady(SecSigner signer)
    throws SecSignerException
	{
    	// nothing to do here
	}

    private final
    BodyContent
    fetchUrl(String url)
    throws IOException
    {
    	// Resolves the URL against the WebStart code base and returns the body together with its
    	// length and charset.
    	return new FileAndUrlIo().readResource(AppletNavigator.getCodeBase(), url, true, false);
	}
    
    private final
    void 
    showError(int errorType, String msgToShow)
    {
    	// Always logs; the dialog, if any, is shown by the caller before this call.
    	Log.error("SecSigner error: " + msgToShow);
    	
    	if (null != errorUrl)
    	{
    		Log.debug("Show ErrorURL: " + errorUrl);
    		// Failing to open ErrorURL is only logged, so showError never throws.
    		try 
    		{
				openUrl(errorUrl, showUrlsInBrowser);
			}
    		catch (Exception ex)
    		{
    			Log.error("Error-URL could not be retrieved: " + ex.getMessage());
    			Log.exception(ex);
    		}
    	}
    }
    
  
    private final
    void 
    finishSigning(SignatureRecord[] records)
	throws SignerStatusException, IOException
    {
		// A null array stands for "no documents", which the Init path uses to post just the
		// certificates.
		final int nrDocs = null == records ? 0 : records.length;
		
		byte[][] docData = new byte[nrDocs][];
		for (int idx = 0; idx < nrDocs; ++idx)
		{
			// The encrypted form of each document and signature is preferred; the plain one is
			// used when no encrypted form exists.
			docData[idx] = records[idx].getDocumentCiphered();
			if (null == docData[idx])
				docData[idx] = records[idx].getDocument();
		}			
		
		byte[][] sigData = new byte[nrDocs][];
		for (int idx = 0; idx < nrDocs; ++idx)
		{
			sigData[idx] = records[idx].getSignatureCiphered();
			if (null == sigData[idx])
				sigData[idx] = records[idx].getSignature();
		}			
		
		String[] descr = new String[nrDocs];
		for (int idx = 0; idx < nrDocs; ++idx) 
		{
			descr[idx] = records[idx].getDescription();
    	}					
		

		String[] docFileNames = new String[nrDocs];
		for (int idx = 0; idx < nrDocs; ++idx) 
		{
			docFileNames[idx] = records[idx].getDocumentFileName();
    	}					
		

		String[] sigFileNames = new String[nrDocs];
		// Replaced by nulls so the name fallback below can index it for every record.
		if (null == documentStreamUrls) {
			documentStreamUrls = new String[nrDocs];
		}
		for (int idx = 0; idx < nrDocs; ++idx)
		{
			// The name is the first non-null of: signature URL, signature file name, document URL,
			// document file name, stream URL, and finally "signature".
			sigFileNames[idx] =
				records[idx].getSignatureUrl();
			if (null == sigFileNames[idx])
			{
				sigFileNames[idx] = records[idx].getSignatureFileName();
				if (null == sigFileNames[idx])
				{
					sigFileNames[idx] = records[idx].getDocumentUrl();
				}
				if (null == sigFileNames[idx])
				{
					sigFileNames[idx] = records[idx].getDocumentFileName();
					if (null == sigFileNames[idx])
					{
						sigFileNames[idx] = documentStreamUrls[idx];
						if (null == sigFileNames[idx])
							sigFileNames[idx] = "signature";
					}
				}
			}
			
			int sigFmtType = records[idx].getSignatureFormatType(); 
			// Formats 3 and 4 put "-signed" before the extension; every other format appends
			// ".pkcs7". If getExtension gives ".pdf" and removeExtension gives "contract",
			// "contract.pdf" becomes "contract-signed.pdf"; with format 0 it becomes
			// "contract.pdf.pkcs7".
			if (    sigFmtType == 4
				||  sigFmtType == 3)
			{
				String ext = FileNameUtil.getExtension(sigFileNames[idx]);
				sigFileNames[idx] = 	FileNameUtil.removeExtension(sigFileNames[idx])
										+ (    null == ext
											  ? "-signed" 
											  : ext.length() > 0
											     ? "-signed" + ext
												 : "-signed");		
			}
			else
			{
				sigFileNames[idx] += ".pkcs7";
			}
		}

		// Set only after postForm returns, so any failure in building or sending the form leaves
		// it false and leads to the communication-error dialog.
		boolean typicalPostUsed = false;
        // Without PostURL each signature is offered in a save dialog, one after another.
        if (null == this.postUrl)
        {
		   	for (int idx = 0; idx < sigData.length; ++idx)  
		    {
		    		try
		    		{	if (null == sigData[idx])
		    			{
		    				// A missing signature is either only logged or throws; the throw is
		    				// caught below, so the loop goes on with the next document.
		    				if (signer.getExtOptions().allowEmpytDocuments())
		    					Log.debug("Signature" + (sigData.length > 1 ? "." + idx : "") + " has not been created."); 
		    				else
		    					throw new Exception("Signature" + (sigData.length > 1 ? "." + idx : "") + " has not been created.");		    					
		    			}
		    			else
		    			{
		    				if (null != signaturePaths)
		    				{
		    					try
		    					{
		    						// the given path is only proposed: the user confirms it in the save dialog
		    						SwingUtilities.invokeAndWait(new SignatureFileSaver(sigData[idx], signaturePaths[idx]));
		    					}
		    					catch (Exception ex)
		    					{
		    						Log.exception(ex);
		    						Log.error("Could not save the signature to file '" + signaturePaths[idx] + "': " + ex);
		    					}
		    				}
		    				else
		    					SwingUtilities.invokeAndWait(new SignatureFileSaver(sigData[idx], sigFileNames[idx]));
		    			}
		    		}
		    		catch (Exception ex)
		    		{
		    			Log.exception(ex);
		    			Log.error("Could not wait for saving the signature to a file: " + ex);
		    		}
		    }
		    	// FinishURL is opened after the loop even when a save failed or was cancelled.
		    	if (null != finishUrl)
		    	{
		    		Log.debug("post not sent; show FinishURL: " + finishUrl);
		    		openUrl(finishUrl, showUrlsInBrowser);		    	
		    	}
        }
    	else
    	{
    		byte[] postAnswer = null;
    		try
    		{
    		
			for (int idx = 0; idx < sigData.length; ++idx)
		   	{
				// Field names get ".idx" only for several signatures: two documents give
				// "Signature.0" and "Signature.1", one gives "Signature".
				String actualPostParametersSuffix = sigData.length > 1 ? "." + idx : "";
				
	    		if (null == sigData[idx])
	    		{
	    			// A missing signature posts an empty field when empty documents are allowed;
	    			// otherwise the exception cancels the whole POST.
	    			if (signer.getExtOptions().allowEmpytDocuments())
	    				postParams.put("Signature" + actualPostParametersSuffix, "");
	    			else
	    				throw new Exception("Signature" + actualPostParametersSuffix + " has not been created.");		    					
	    		}
	    		else
	    			postParams.put("Signature" + actualPostParametersSuffix, Base64.encode(sigData[idx], false, false));
		
	    		// The posted data is the encrypted document when one exists, else the plain one.
	    		if (postSignedData)
	    			postParams.put("SignedData" + actualPostParametersSuffix, 
	    					   null == docData[idx] ? new byte[0] : Base64.encode(docData[idx], false, false));
	    		if (postFileName)
	    		{
	    			String docFileName = null == docFileNames[idx] ? "" : docFileNames[idx];

	    			// The file name is posted as Base64 encoded UTF-8.
					postParams.put("FileName" + actualPostParametersSuffix,
								   new String(Base64.encode(docFileName.getBytes("UTF-8"), false, false), "UTF-8"));
	    		}
	    		if (null != descr[idx])
	    		{
	    			postParams.put("Description" + actualPostParametersSuffix, descr[idx]);
	    		}
		   	}
			byte[] identityCert = null;
			// Each certificate is posted Base64 encoded and only when the signer returns it.
			if (postCertificates)
			{
				identityCert = signer.getSigningCert();
				if (null != identityCert)
				postParams.put("Base64IdentityCert", Base64.encode(identityCert, false, false));
				byte[] utilityCert = signer.getAuthCert();
				if (null != utilityCert)
				postParams.put("Base64UtilityCert", Base64.encode(utilityCert, false, false));

				byte[] decryptCert = signer.getDecryptCert();
				if (null != decryptCert)
					postParams.put("Base64DecryptCert", Base64.encode(decryptCert, false, false));
			}
			
			
			// Reuses the signing certificate already read for PostCertificates, else asks the
			// signer; failures are logged and the POST still goes ahead.
			if (postSignCertSerialNumber)
			{
				if (null == identityCert)
					identityCert = signer.getSigningCert();
				
				try
				{
					if (null != identityCert)
					{
						CertificateInfo certInfo = new CertificateInfo(identityCert);
						String certSerialNumber = certInfo.getSerialNumber().toString();
						postParams.put("SignCertSerialNumber", certSerialNumber);
					}
					else
						throw new Exception("No signature certificate available");
				}
				catch (Exception ex)
				{
					Log.error("Could not determine signature certificate's serial number: " + ex);
				}
			}
			
			if (postSignerAndSigningTime)
			{
				// Signer name and time are posted only for exactly one document; with several only
				// an error is logged.
				if (0 < nrDocs)
				{
					if (nrDocs > 1)
					{
						Log.error("Multi signature mode does not support posting of signer's name and signing time.");
					}
					else
					{
						if (null == identityCert)
							identityCert = signer.getSigningCert();
						
						try
						{
							String certHolderName;
							Date signingDate;

							if (null != identityCert)
							{
								CertificateInfo certInfo = new CertificateInfo(identityCert);
								certHolderName = certInfo.getSubject().getCommonName();
								postParams.put("Signer", certHolderName);
								SignatureTimeParser timeParser = new SignatureTimeParser(sigData[0]);
								// The time is taken from the last signer in the signature, so with
								// an old signature present the newest signer's time is posted.
								int lastSignatureIndex = timeParser.getSignerCount() - 1;
								signingDate = timeParser.getSigningTime(lastSignatureIndex);
								
								// Formatted as day.month.year with a 24-hour time in the JVM's
								// default time zone.
								SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
								
								String  signingDateS =	sdf.format(signingDate);
								postParams.put("SigningTime", signingDateS);
							}
							else
								throw new Exception("No signature certificate available");
						}
						catch (Exception ex)
						{
							Log.error("Could not determine signing time / signer's name: " + ex);
						}
					}
				}
			}
    		
			// Sends every collected field at once; the server's reply body is kept for display.
			postAnswer = FileAndUrlIo.postForm(postUrl, postParams, charSet);
			typicalPostUsed = true;
			
    		} // try
    		catch (Exception ex)
    		{
    			Log.error("Could not post the signature: " + ex);
    			Log.exception(ex);
				new MessageDialog((java.awt.Frame)null, "\u00dcbertragungsfehler", 
						"Die Signatur konnte nicht gesendet werden. Technische Ursache: " + ex)
					.setVisible(true);
    		}
    		catch (OutOfMemoryError memEx)
    		{
    			Log.error("Could not post the signature since there is not enough RAM: " + memEx);
    			Log.exception(memEx);
				new MessageDialog((java.awt.Frame)null, AbstractSignerApplet.getMemoryStatusMessage())
					.show();
    		}
    		
    		// The server's answer is shown only when no FinishURL will follow; the 10 second sleep
    		// keeps the process alive before the constructor exits the JVM.
    		if (null != postAnswer && postAnswer.length > 0 && null == finishUrl)
    		{
    			final int SECONDS_TO_DISPLAY_POST_ANSWER = 10;
    			
    			try 
    			{
		    		AppletNavigator.openApplicationFromData(postAnswer);
		    		Thread.sleep(SECONDS_TO_DISPLAY_POST_ANSWER * 1000);
    			} catch (Exception ex) {
    				Log.error("Error showPostAnswer: " + ex);
    			}
    		}
        	
        	// No answer, or a failed post, shows a communication error and opens ErrorURL;
        	// FinishURL is opened only after a successful post.
        	if (null == postAnswer || !typicalPostUsed)
        	{
				String msg =
					"Keine Antwort vom Webserver auf das Signaturergebnis erhalten.";
				new MessageDialog((java.awt.Frame)null, "Kommunikationsfehler", msg).setVisible(true);
				showError(-1, msg);
        	}
        	else
	        	if (null != finishUrl)
	            {
            		Log.debug("show FinishURL: " + finishUrl);
				openUrl(finishUrl, showUrlsInBrowser);
	            }
            }
	}    

    private
    final
    LinkedList<String> 
    collectParameterValues (String baseParamName)
    {
    	// Unlike getParameterList, this reads the plain name and then name.0, name.1 and so on,
    	// and a missing plain name does not stop it. "A=x", "A.0=y", "A.1=z" give [x, y, z];
    	// "A.1=z" alone gives an empty list because A.0 is missing. It never returns null.
    	String paramName;
    	
    	int idx = -1;
    	String paramValue;
    	LinkedList<String> collection = new LinkedList<String>();
		do
    	{
			paramName = idx < 0
					  ? baseParamName 
    					: baseParamName + "." + idx;
			paramValue = emptyToNull(getProperty(paramName));
			if (null != paramValue)
			{
				Log.debug(paramName + "=" + paramValue);
				collection.add(paramValue);
			}
			else
				if (idx >= 0)
					break;
    		++idx;
    	} while (true);
		
		return collection;
    }
    
    
    
    
    /**
     * Collects the recipient certificates given by URL or as Base64
     * encoded data.
     * 
     * @return an array of recipient certificates or <code>null</code>
     * 		   if no certificate is given
     * 
     * @throws SecSignerException if the certificate data cannot be decoded
     * 			   or could not be retrieved from the given URL
     */
    private final
    byte[][] 
    getCipherCerts() 
    throws SecSignerException
    {
		// Certificates from URLs come first in the array, followed by the Base64 ones, so the
		// indices follow that order.
		LinkedList<String> certUrls = collectParameterValues("CipherCertURL");
		LinkedList<String> certBase64s = collectParameterValues("CipherCertBase64");
		
		int nrUrls = certUrls.size();
		int nrCerts = nrUrls + certBase64s.size();
		
    	byte[][] cipherCerts = null;
    	if (0 == nrCerts)
    	{
    		Log.debug("Signature will not be encrypted.");
    	}
    	else
    	{
    		// Needs the signer to exist already, which is why runSigning calls this only after
    		// creating it.
    		signer.setCollectRandom(true);

    		cipherCerts = new byte[nrCerts][];
    		
    		int idx = 0;
    		
    		for (idx = 0; idx < nrUrls; ++idx)
    		{
    			String certUrl = certUrls.get(idx);
    			try 
    			{
					cipherCerts[idx] = fetchUrl(certUrl).getData();
				} 
    			catch (Exception ex)
    			{
    				// One failing URL ends collection with a SecSignerException, which runSigning
    				// turns into a data-error dialog.
    				throw new SecSignerException("Could not read a cert from URL " + certUrl + ": " + ex);
				}
    		}
    		
    		for (idx = 0; idx < certBase64s.size(); ++idx)
    		{
    			String certB64 = certBase64s.get(idx);
    			try 
    			{
					// The Base64 text is unescaped first, as the inline Document values are, and
					// then decoded.
					cipherCerts[idx + nrUrls] = Base64.decode(StringUtil.unescape(certB64));
				} 
					catch (Exception ex)
					{
    				throw new SecSignerException("Could not decode the cipher cert " + certB64 + ": " + ex);
    			}
    		}
    	}

    	return cipherCerts;
    }

    /**
     * Parses the XPath expressions and their transformation methods
     * given as parameters.
     * <p>
     * Multiple XPath expressions and corresponding transformation 
     * methods can be defined by suffixing parameter names with an 
     * increasing number, e.g. "XmlDSigXPathExpression.0".
     * 
     * @return the array of XPath transformations or <code>null</code>
     * 		   if none is given
     * 
     * @throws SecSignerException if the XPath or namespace data cannot
     * 			   be parsed or the XPath filters are invalid
     */
    private
    final
    XPathTransformFilter[] 
    getXPathFilters(String suffix) 
    throws SecSignerException
    {
		// The suffix selects the document: "" for a single one, ".1" for the second of several.
		// Method and expression counts must match, and each gathers the plain name plus its
		// indexed forms.
		LinkedList<String> transformMethods = collectParameterValues("XmlDSigTransformMethod"
															   + suffix);
		int nrMethods = transformMethods.size();
		
		boolean isBase64 = false;
		LinkedList<String> xPathExpressions = collectParameterValues("XmlDSigXPathExpression"
																+ suffix);
		int nrExpressions = xPathExpressions.size();
		// Plain expressions are preferred; only when none exist are Base64 ones read, under either
		// of two parameter names.
		if (0 == nrExpressions)
		{
			isBase64 = true;
			xPathExpressions = collectParameterValues("XmlDSigXPathExpressionBase64"
															   + suffix);
			nrExpressions = xPathExpressions.size();
			if (0 == nrExpressions)
			{
				// Alternative name of the Base64 encoded parameter
				xPathExpressions = collectParameterValues("XmlDSigXPathExpression64"
						   										   + suffix);
				nrExpressions = xPathExpressions.size();
			}
		}
		
		if (nrMethods !=  nrExpressions)
		{
			throw new SecSignerException(
					"Inconsistent paramters: Submitted " + nrMethods + " "
				  + "XmlDSigTransformMethod"
				  + suffix
				  + "s and " + nrExpressions + " "
				  + "XmlDSigXPathExpression"
			      + suffix
			      + "s.");
		}
		if (nrExpressions > 0)
		{
			LinkedList<XPathTransformFilter> trFilters = new LinkedList<XPathTransformFilter>();
			
	    	for (int T = 0; T < nrExpressions; ++T)
	    	{
				// Namespaces belong to expression T: for suffix ".1" and T 0 the keys are
				// "XmlDSigNameSpace.1.0.Key" and its indexed forms, paired by position with the
				// matching Value list.
				LinkedList<String> prefixKeys = collectParameterValues("XmlDSigNameSpace"
															   + suffix + "."+ T
															   + ".Key");
				LinkedList<String> namespaceValues = collectParameterValues("XmlDSigNameSpace"
															   + suffix + "."+ T
															   + ".Value");
				int nrPrefixKeys = prefixKeys.size();
				int nrNamespaceValues = namespaceValues.size();
				
				if (nrPrefixKeys != nrNamespaceValues)
				{
					throw new SecSignerException(
							"Inconsistent paramters: Submitted " + nrPrefixKeys + " "
						  + "XmlDSigNameSpace"
						  + suffix + "." + T
						  + ".Keys and " + nrNamespaceValues + " "
						  + "XmlDSigNameSpace"
					      + suffix + "." + T
					      + ".Values.");
				}
		    	
				XPathTransformFilter trFilter;
		    	// Stays null when the expression has no namespace definitions, and the filter
		    	// receives that null.
		    	XmlNameSpaceDef[] namespaceDef = nrPrefixKeys > 0 ? new XmlNameSpaceDef[nrPrefixKeys] : null;
				for (int n = 0; n < nrPrefixKeys; ++	n)
					namespaceDef[n] = new XmlNameSpaceDef(prefixKeys.get(n), namespaceValues.get(n));
				
				try
				{    		
					trFilter = new XPathTransformFilter();
					
					// A method that is not a number, or not 0, 1 or 2, fails the filter; the catch
					// below rewraps it.
					int trType = new Integer(transformMethods.get(T)).intValue();
					if (    trType != 0
						&&  trType != 1
						&&  trType != 2)
					{
						throw new SecSignerException("Paramter XmlDSigTransformMethod can only take values 0 (intersect), 1 (subtract), or 2 (union).");
					}
					trFilter.setTransformMethod(trType);
					
					String trXPathExpressionRaw = xPathExpressions.get(T);
					// Base64 expressions are decoded and read as UTF-8.
					String trXPathExpression = isBase64 ? new String(Base64.decode(trXPathExpressionRaw), "UTF-8") : trXPathExpressionRaw; 
					if (null == trXPathExpression)
						throw new NullPointerException("xpath-expression "+T+" is null");
					trFilter.setXPathExpression(trXPathExpression);
					
					trFilter.setNameSpacePrefixDefs(namespaceDef);
					
					trFilters.add(trFilter);					
					Log.debug("XPathTransformFilter." + T + "=" + trType + ", " 
												   + trXPathExpression 
			              						   + (null == namespaceDef ? "" : ", [namespace def map]") );
				} 
				catch (Exception ex)
				{
					// Every failure, including the range check above, becomes a SecSignerException
					// whose message is the original exception's text.
					throw new SecSignerException("" + ex);
				}
			}
	    	// The order of the filters follows the expression index T.
	    	return trFilters.toArray(new XPathTransformFilter[0]);
		}   	
		else
			return null;
    }

    /**
     * Shows the given URL in the system's default browser or only
     * retrieves its content without displaying it.
     * 
     * @param url    the URL to show or retrieve
     * 
     * @param showUrlsInBrowser    if <code>true</code>, the URL is shown in
     * 							   the system's default browser; otherwise its
     * 							   content is only retrieved.
     * 
     * @throws SignerStatusException if the URL cannot be shown
     * @throws IOException if the URL cannot be accessed
     */
    protected 
    static 
    void 
    openUrl(String  url, boolean showUrlsInBrowser) 
    throws SignerStatusException, IOException
    {
		// True opens the URL in the system's default browser; false fetches it in the background
		// and discards the server's answer.
		if (showUrlsInBrowser)
		{
			Log.debug("Will ask the system's default browser to display the URL " + url);
			
			AppletNavigator.showDocument(new URL(url));
		}
		else
		{
			Log.debug("Will retrieve the content of the URL " + url + " but will not display the answer of the web server anywhere.");
			
			int maxNumberOfParallelTransmissions = 1;
			int restartRetrievalAtGivenStatusCode = Integer.MAX_VALUE;
			boolean outputToCommandEcho = false;
			// The retrieval uses one transmission and Integer.MAX_VALUE as the restart status
			// code, with a RetrievalHandler seeded from a Blum Blum Shub generator over
			// java.util.Random.
			Transport.retrieve(url, true, new RetrievalHandler(new BlumBlumShubRandom(new Random())), maxNumberOfParallelTransmissions, restartRetrievalAtGivenStatusCode, outputToCommandEcho);		
		}
    }

	/**
	 * Runs on the Swing event thread through invokeAndWait and shows one save dialog for one
	 * signature.
	 */
	class SignatureFileSaver
	implements Runnable
	{
		private byte[] signature;
		private String signatureFileName;
		
		public
		SignatureFileSaver(byte [] signature, String signatureFileName)
		{
			this.signature = signature;
			this.signatureFileName = signatureFileName;
		}
		
		public void run()
		{
			try 
			{
				FileChooser fileChooser = new FileChooser((java.awt.Frame)null
						,Messages.get(10350002)
												,FileDialog.SAVE
												,0
												,null);
				// The given name is only proposed; the user can change it or cancel.
				fileChooser.setSelectedFileName(signatureFileName);
				fileChooser.showDialog();
				final File file = fileChooser.getSelectedFile();
				// A cancelled dialog writes nothing; write errors are logged and never reach
				// finishSigning.
				if (null != file)
					FileAndUrlIo.writeFile(file, signature);
			}
			catch (Exception ex)
			{
				Log.exception(ex);
				Log.error("Could not save the signature to file: " + ex);
			}
		}
	}
    
}
