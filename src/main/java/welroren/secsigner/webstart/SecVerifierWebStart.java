/*
 * Verifies electronic signatures from a Java Web Start launch whose parameters arrive as
 * command-line pairs. main turns the pairs into Properties, and the constructor runs configure and
 * then ends the JVM. configure reads navigation URLs, POST options and the indexed signature,
 * document, timestamp, OCSP and evidence-record parameters into fields, then builds a SecSigner
 * from the property file at the code base. With no signature parameters it runs one manual
 * verification. Otherwise loadSignatureData turns the Base64 and URL fields into byte arrays of
 * one entry per signature, and configure copies them into SignatureRecords, verifies them and
 * passes the status to handleVerifyStatus, which opens the finish or error URL. In posting mode
 * sendOrSaveResults either posts the results as a form or lets the user save each signature to a
 * file on the Swing thread.
 */
package welroren.secsigner.webstart;

import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.SwingUtilities;

import welroren.secsignerext.AbstractSignerApplet;
import welroren.secsignerext.ASNWriter;
import welroren.secsignerext.AppletNavigator;
import welroren.secsignerext.Base64;
import welroren.secsignerext.BodyContent;
import welroren.secsignerext.ByteArrays;
import welroren.secsignerext.ContentInfo;
import welroren.secsignerext.EnvelopedData;
import welroren.secsignerext.FileAndUrlIo;
import welroren.secsignerext.FileChooser;
import welroren.secsignerext.FileNameUtil;
import welroren.secsignerext.Log;
import welroren.secsignerext.MessageDialog;
import welroren.secsignerext.Messages;
import welroren.secsignerext.PropertyFile;
import welroren.secsignerext.Sequence;
import welroren.secsignerext.SignatureTimeParser;
import welroren.secsignerext.SignerStatusException;
import welroren.secsignerext.StringUtil;
import welroren.secsignersigg.SecSigner;
import welroren.secsignersigg.SecSignerConstants;
import welroren.secsignersigg.SecSignerException;
import welroren.secsignersigg.SignatureRecord;

/**
 * Stellt die WebStart-Schnittstelle des SecSigners zur Signaturpruefung dar. Die Verarbeitung der Parameter sowie die
 * Verifizierung ist hier abgelegt, die eigentliche Berechung wird in der SecSigner-Klasse durchgefuehrt.
 */
public class SecVerifierWebStart
{

	/** interner SecSigner */
	private SecSigner secSigner;

	/** an SecSigner zu uebergebene Daten (BASE64) */
	private String base64Documents[];
	/**
	 * Each kind of input below comes as a Base64 array and a URL array indexed by signature.
	 * configure fills the URL form only when the Base64 form is absent, and loadSignatureData
	 * rejects having both.
	 */
	private String documentUrls[];
	private String base64Signatures[];
	private String signatureUrls[];
	private String base64Timestamps[];
	private String timestampUrls[];
	private String base64OcspResponses[];
	private String ocspResponseUrls[];
	private String base64EvidenceRecords[];
	private String evidenceRecordUrls[];
	/**
	 * Both stay null when no node-path parameter is given. loadSignatureData then replaces
	 * xmlDSigNodePaths with the decoded Base64 paths or with an all-null array sized to the
	 * signature count, so the record loop can index it.
	 */
	private String xmlDSigNodePaths[] = null;
	private String xmlDSigNodePathsBase64[] = null;

	/** geladene Daten */
	private byte[][] documents = null;
	/**
	 * loadSignatureData allocates these arrays with one entry per signature. Entries stay null for
	 * data given as Base64 or not loaded. evidenceRecords differs: its length is the number of
	 * evidence-record parameters, and the whole array is handed to every record.
	 */
	private String documentFileNames[] = null;
	private byte[][] signatures = null;
	private String signatureFileNames[] = null;
	private byte[][] timestamps = null;
	private byte[][] ocspResponses = null;
	private byte[][] evidenceRecords = null;

	/** Signatur liegt als EnvelopedData vor */
	private boolean envelopedData = false;

	/** http-post */
	private String postUrl;
	/**
	 * postSignedData starts as true. Once the parameter is given, only "on" (in any case) keeps it
	 * true, and any other non-empty value turns it off.
	 */
	private String postSignedDataValue;
	private boolean postSignedData = true;

	/** Navigations-Urls */
	private String finishUrl;
	/**
	 * cancelUrl is opened when verify or the following status handling throws. errorUrl is used by
	 * showError, by the failing statuses and by failed posts.
	 */
	private String cancelUrl;
	private String errorUrl;

	/** Anzeige der uebergebenen Urls im Browser (Standard) oder im Applet-Kontext */
	private boolean showUrlsInBrowser = false;

	/** Zusaetzliche Magic Key-Value-Pairs */
	private String charSet = null;
	/**
	 * Holds the values named by PostParams. sendOrSaveResults later adds the Signature, SignedData
	 * and Timestamp entries to this same table before posting it, so a user parameter with one of
	 * those keys is replaced.
	 */
	private Hashtable<String, Object> postParams = new Hashtable<String, Object>();

	/** Applet-Parameter */
	private Properties properties;

	/**
	 * Arguments are read in pairs. A key with a leading dash is stored without the dash, a pair
	 * whose key has no dash is dropped, and an odd last argument is ignored. Example: "-FinishURL
	 * done.html -Modal off" yields FinishURL=done.html and Modal=off.
	 */
	public static void main(String[] args)
	{
		Properties properties = new Properties();
		for (int i = 0; i < (args.length / 2); i++)
		{
			String key = args[2 * i];
			String value = args[2 * i + 1];
			if (key.startsWith("-"))
			{
				properties.setProperty(key.substring(1), value);
			}
		}

		// The constructor does all the work and terminates the JVM, so the new instance is not
		// used afterwards.
		new SecVerifierWebStart(properties);
	}

	/**************************************************************************************
	 * Standard-Konstruktor
	 */
	public SecVerifierWebStart(Properties properties)
	{
		this.properties = properties;
		this.configure();
		// Runs after configure returns, including its early returns on errors, so the process ends
		// with status 0 in those cases as well.
		System.exit(0);
	}

	/**************************************************************************************
	 * Lesen eines Applet-Parameters
	 * 
	 * @param s Parameter-Name
	 * 
	 * @return Wert des Parameters
	 */
	private final String getProperty(String s)
	{
		// Returns null for a missing key. Callers wrap the result in nullIfEmpty, so a missing
		// parameter and an empty one are treated alike.
		return properties.getProperty(s);
	}

	/**************************************************************************************
	 * Lädt die Public-Property-Datei.
	 * @return geladene Property-Datei
	 */
	private final PropertyFile loadPublicProperties() throws SecSignerException
	{
		String securePropertiesName = "secsigner.properties";
		// The property file name is resolved against this code base URL. Without it there is
		// nothing to resolve against, hence the exception below.
		URL contextUrl = AppletNavigator.getCodeBase();
		if (null == contextUrl)
		{
			// code base URL not provided by WebStart
			throw new SecSignerException("Public property file (" + securePropertiesName
				+ ") cannot not be loaded since the WebStart codebase is unknown.");
		}

		try
		{
			Log.debug("Loading public property file from '" + securePropertiesName + "' in base URL '" + contextUrl + "'.");
			// Any failure while building the PropertyFile is rethrown as a SecSignerException
			// carrying the original text, and configure reports it as an initialization error.
			return new PropertyFile(contextUrl, securePropertiesName);
		}
		catch (Exception e)
		{
			throw new SecSignerException("Public property file (" + securePropertiesName
				+ ") could not be loaded: " + e);
		}

	}

	/**************************************************************************************
	 * Konfiguration der Applet-Parameter
	 */
	private final void configure()
	{
		URL contextUrl = AppletNavigator.getCodeBase();
		String contextHost = contextUrl == null ? null : contextUrl.getHost();
		boolean welrorenContext = contextHost == null ? false : 0 < contextHost.indexOf(".signer-vendor.");

		/** wird die Mit-Daten Option verwendet */
		if (postUrl == null)
			postUrl = nullIfEmpty(getProperty("PostURL"));
		Log.debug("PostURL=" + postUrl);
		// In the vendor context the post URL must resolve into the vendor domain. errorUrl has not
		// been read yet at this point, so showError only writes the log entry before configure
		// returns.
		if (welrorenContext && null != postUrl && !isVendorHost(contextUrl, postUrl))
		{
			String s = "Verification result POST URL" + postUrl + " cannot be set with code base " + contextUrl;
			(new MessageDialog((Frame) null, s)).setVisible(true);
			showError(s);
			return;
		}

		postSignedDataValue = nullIfEmpty(getProperty("PostSignedData"));
		if (null != postSignedDataValue)
			postSignedData = postSignedDataValue.equalsIgnoreCase("on");
		Log.debug("PostSignedData=" + postSignedData);

		/** URLs der kompletten Signaturseite */
		finishUrl = nullIfEmpty(getProperty("FinishURL"));
		Log.debug("FinishURL=" + finishUrl);
		// FinishURL gets the same domain check. CancelURL and ErrorURL below are not checked.
		if (welrorenContext && null != finishUrl && !isVendorHost(contextUrl, finishUrl))
		{
			String s = "Verification finish URL" + finishUrl + " cannot be set with code base " + contextUrl;
			(new MessageDialog((Frame) null, s)).setVisible(true);
			showError(s);
			return;
		}

		cancelUrl = nullIfEmpty(getProperty("CancelURL"));
		Log.debug("CancelURL=" + cancelUrl);
		errorUrl = nullIfEmpty(getProperty("ErrorURL"));
		Log.debug("ErrorURL=" + errorUrl);

		/** Anzeige der Urls gemaess Parameter */
		String showUrls = nullIfEmpty(getProperty("ShowUrlsInBrowser"));
		// A missing parameter yields true, which replaces the field's false default. Any given
		// value other than "on" yields false.
		showUrlsInBrowser = null == showUrls ? true : showUrls.equalsIgnoreCase("on");
		if (null != showUrls)
			Log.debug("ShowUrlsInBrowser=" + showUrlsInBrowser);

		/** zusaetzliche Mit-Daten */
		String s0 = nullIfEmpty(getProperty("PostParams"));
		if (null != s0)
		{
			// PostParams is a comma-separated list of parameter names. Each value is looked up
			// under the untrimmed token but stored under the trimmed one. Example: "a, b" looks up
			// "a" and " b" and stores keys "a" and "b". A missing value is stored as "".
			StringTokenizer st = new StringTokenizer(s0, ",");
			while (st.hasMoreTokens())
			{
				s0 = st.nextToken();
				String value = nullIfEmpty(getProperty(s0));
				if (null == value)
					value = "";
				postParams.put(s0.trim(), value);
				Log.debug("PostParams: " + s0.trim() + "=" + value);
			}
		}

		this.charSet = nullIfEmpty(getProperty("CharSet"));
		Log.debug("CharSet=" + charSet);

		/** Base64-Signaturen */
		base64Signatures = readIndexedValues("Base64Signature");

		// signatureCount is the number of Base64 signatures, else the number of signature URLs,
		// else 0. It fixes the length of every per-signature readValues call below, and with 0
		// those calls all return null.
		int signatureCount = null == base64Signatures ? 0 : base64Signatures.length;
		if (null == base64Signatures)
		{
			/** Urls der Signatur */
			signatureUrls = readIndexedValues("SignatureURL");
			signatureCount = null == signatureUrls ? 0 : signatureUrls.length;
		}

		/** Base64-Daten */
		base64Documents = readValues("Base64Document", signatureCount);
		if (null == base64Documents)
		{
			/** Urls der Daten */
			documentUrls = readValues("DocumentURL", signatureCount);
		}

		/** Base64-Zeitzertifikate */
		base64Timestamps = readValues("Base64Timestamp", signatureCount);
		if (null == base64Timestamps)
		{
			/** Urls der Zeitzertifikate */
			timestampUrls = readValues("TimestampURL", signatureCount);
		}

		/** Base64-OCSP-Antworten */
		base64OcspResponses = readValues("Base64OCSPResponse", signatureCount);
		if (null == base64OcspResponses)
		{
			/** Urls der OCSP-Antworten */
			ocspResponseUrls = readValues("OCSPResponseURL", signatureCount);
		}

		/** Evidence Record */
		base64EvidenceRecords = readIndexedValues("Base64EvidenceRecord");
		if (null == base64EvidenceRecords)
			evidenceRecordUrls = readIndexedValues("EvidenceRecordURL");

		/** Dateityp */
		Integer iDocumentType = null;
		// The number is matched against each document-type constant in turn. A number that matches
		// none, or text that does not parse, leaves iDocumentType null, and the null is passed to
		// every record.
		String sDocumentType = nullIfEmpty(getProperty("DocumentType"));
		if (null != sDocumentType)
		{
			Log.debug("DocumentType=" + sDocumentType);

			try
			{
				int myType = Integer.parseInt(sDocumentType);

				if (SecSignerConstants.SIGNDATATYPE_BINARY.intValue() == myType)
					iDocumentType = SecSignerConstants.SIGNDATATYPE_BINARY;
				else if (SecSignerConstants.SIGNDATATYPE_HTML.intValue() == myType)
					iDocumentType = SecSignerConstants.SIGNDATATYPE_HTML;
				else if (SecSignerConstants.SIGNDATATYPE_IMAGE.intValue() == myType)
					iDocumentType = SecSignerConstants.SIGNDATATYPE_IMAGE;
				else if (SecSignerConstants.SIGNDATATYPE_PDF.intValue() == myType)
					iDocumentType = SecSignerConstants.SIGNDATATYPE_PDF;
				else if (SecSignerConstants.SIGNDATATYPE_PLAINTEXT.intValue() == myType)
					iDocumentType = SecSignerConstants.SIGNDATATYPE_PLAINTEXT;
				else if (SecSignerConstants.SIGNDATATYPE_RTF.intValue() == myType)
					iDocumentType = SecSignerConstants.SIGNDATATYPE_RTF;
				else if (SecSignerConstants.SIGNDATATYPE_XML.intValue() == myType)
					iDocumentType = SecSignerConstants.SIGNDATATYPE_XML;
				else if (SecSignerConstants.SIGNDATATYPE_ZIP.intValue() == myType)
					iDocumentType = SecSignerConstants.SIGNDATATYPE_ZIP;
				else if (SecSignerConstants.SIGNDATATYPE_ZKS.intValue() == myType)
					iDocumentType = SecSignerConstants.SIGNDATATYPE_ZKS;
			}
			catch (NumberFormatException ne)
			{
				Log.warn("Cannot parse data format type param: " + ne.toString());
			}
		}

		/** Knoten Pfad */
		xmlDSigNodePaths = readValues("XmlDSigNodePath", signatureCount);
		if (null == xmlDSigNodePaths)
			xmlDSigNodePathsBase64 = readValues("XmlDSigNodePathBase64", signatureCount);

		/** Prüfmodus */
		boolean isModal = true;
		String sModal = nullIfEmpty(getProperty("Modal"));
		Log.debug("Modal=" + sModal);
		if (null != sModal)
			isModal = sModal.equalsIgnoreCase("on");

		/** öffne Dialog */
		try
		{
			// No parent window is passed to the SecSigner. Any failure here shows a dialog, runs
			// showError and returns, and the constructor then exits.
			Window parent = null;
			PropertyFile publicPropertyFile = loadPublicProperties();
			secSigner = new SecSigner(parent, publicPropertyFile);
		}
		catch (Exception e)
		{
			Log.exception(e);

			String sMsg = "Aufgrund eines technischen Fehlers konnte der SecSigner nicht aufgerufen werden: " + e;
			Frame fParent = null;
			(new MessageDialog(fParent, "Initialisierungsfehler", sMsg)).setVisible(true);
			showError(sMsg);
			return;
		}

		/******************************************************************************************************
		 * Manuelle Pruefung ohne sign-Data Daten *
		 *****************************************************************************************************/
		try
		{
			// Neither Base64 signatures nor signature URLs were given, so verify receives a single
			// empty SignatureRecord and no signed data.
			if (null == base64Signatures && null == signatureUrls)
			{
				// if no signatures are given do manual verification
				byte[][] signedData = null;
				boolean checkSignature = true;
				boolean checkContent = false;
				boolean onlineCheck = false;
				try
				{
					SignatureRecord[] dRecord = new SignatureRecord[1];

					dRecord[0] = new SignatureRecord();

					// An exception from verify or from handleVerifyStatus leads to the cancel URL,
					// not the error URL.
					int status = secSigner.verify(dRecord, signedData, checkContent, checkSignature, onlineCheck, isModal).getStatus();
					handleVerifyStatus(status);
				}
				catch (Exception e)
				{
					Log.exception(e);
					Log.debug(e.toString());

					/** Navigation: Cancel */
					if (null != cancelUrl)
					{
						Log.debug("show CancelURL: " + cancelUrl);
						SecSignerWebStart.openUrl(cancelUrl, showUrlsInBrowser);
					}
				}
			}
			else
			{
				/******************************************************************************************************
				 * Pruefung mit sign-Data Daten *
				 *****************************************************************************************************/
				boolean includePlainSignedData = secSigner.getExtOptions().isPlainDataPosted();

				/** lade alle Signaturen und Daten */
				loadSignatureData();

				/** ueberpruefe ob zu jeder Signatur auch die entsprechenden Daten vorhanden sind */
				boolean documentGiven[] = new boolean[signatureCount];
				SignatureRecord[] dRecord = new SignatureRecord[signatureCount];

				// Indexes signatureUrls, documentUrls and xmlDSigNodePaths by i. This relies on
				// loadSignatureData having replaced any of them that was null with an array sized
				// to signatureCount.
				for (int i = 0; i < signatureCount; i++)
				{
					dRecord[i] = new SignatureRecord();

					dRecord[i].setSignature(signatures[i]);
					dRecord[i].setSignatureFileName(signatureFileNames[i]);
					dRecord[i].setSignatureUrl(signatureUrls[i]);

					dRecord[i].setDocument(documents[i]);
					String dDocumentFileName = documentFileNames[i];
					// When no document file name is known and the signature bytes are text, the
					// signature's file name, or else its URL, is used as the document name.
					if (null == dDocumentFileName && StringUtil.isTextData(signatures[i]))
					{
						dDocumentFileName = null == signatureFileNames[i] ? signatureUrls[i] : signatureFileNames[i];
					}

					dRecord[i].setDocumentFileName(dDocumentFileName);
					dRecord[i].setDocumentType(iDocumentType);
					dRecord[i].setDocumentUrl(documentUrls[i]);

					dRecord[i].setTimestamp(timestamps[i]);
					dRecord[i].setOCSPResponseFirstSigner(ocspResponses[i]);
					dRecord[i].setEvidenceRecords(evidenceRecords);
					dRecord[i].setXmlDSigNodePath(xmlDSigNodePaths[i]);

					documentGiven[i] = documents[i] != null;
				}
				byte[][] signedData = null;
				boolean checkContent = false;
				boolean checkSignature = true;
				boolean onlineCheck = false;

				int status = -1;
				try
				{
					// The verify result's status drives both posting and navigation below.
					status = secSigner.verify(dRecord, signedData, checkSignature, checkContent, onlineCheck, isModal).getStatus();
			
					/** Im Mitdaten-Mode bzw. bei nicht verfuegbarer Zertifikatspruefung koennen Signatur und Daten auch beim prüfen nicht ausgelesen werden */
					if (includePlainSignedData || status == 9)
					{
						// Posts or saves the records before handleVerifyStatus runs, so both may
						// open a URL.
						sendOrSaveResults(dRecord);
					}
					
					handleVerifyStatus(status);
				}
				catch (Exception e)
				{
					Log.exception(e);
					Log.debug(e.toString());

					/** Navigation: Cancel */
					if (null != cancelUrl)
					{
						Log.debug("Show CancelURL: " + cancelUrl);
						SecSignerWebStart.openUrl(cancelUrl, showUrlsInBrowser);
					}
				}

			}
		}
		catch (Exception e)
		{
			Log.exception(e);

			String sMsg = e.getMessage();
			Frame fParent = null;
			(new MessageDialog(fParent, "Fehler bei Signaturprüfung", sMsg)).setVisible(true);

			showError(sMsg);
			return;
		}

	}

	/**************************************************************************************
	 * Liest die indizierten Parameter aus (Parameter mit Index). Dabei gibt es immer einen Parameter ohne Index, und dann nur
	 * noch eine fortlaufende Reihe mit Index
	 * 
	 * @param sParam Basis-Parameter, z.B. SignatreURL
	 * 
	 * @return String-Array mit den Inhalten
	 */
	private final String[] readIndexedValues(String sParam)
	{
		// The unindexed name is tried first and ".0" only as a fallback. Reading then continues
		// with ".1", ".2" and so on, stopping at the first gap. Example: Sig=a, Sig.1=b, Sig.3=d
		// gives [a, b]. When both Sig and Sig.0 are set, Sig.0 is ignored.
		LinkedList<String> values = new LinkedList<String>();
		String value = null;
		int idx = -1; // needed for display only >= 0 if value may be taken from sParam.0
		value = nullIfEmpty(getProperty(sParam));
		if (null == value)
		{
			value = nullIfEmpty(getProperty(sParam + ".0"));
			idx = 0;
		}

		Log.debug(sParam + (idx < 0 ? "" : ".0") + "=" + value);

		if (null != value)
		{
			values.add(value);

			for (int i = 1; null != value; i++)
			{
				value = nullIfEmpty(getProperty(sParam + "." + i));
				if (null != value)
				{
					Log.debug(sParam + "." + i + "=" + value);
					values.add(value);
				}
			}
			return values.toArray(new String[0]);
		}
		else
		{
			// Neither the unindexed nor the ".0" form is set, so the parameter counts as absent
			// rather than as an empty array.
			return null;
		}
	}

	/**************************************************************************************
	 * Liest einen String aus den Applet-Parametern aus.
	 * 
	 * @param s Parameter-Name
	 * @param count Anzahl der zu lesenden Werte
	 * 
	 * @return String-Array der Werte
	 */
	private final String[] readValues(String s, int count)
	{
		// Unlike readIndexedValues, the length is fixed by count and gaps are allowed. Example:
		// count 3 with Doc=a and Doc.2=c gives [a, null, c].
		if (0 == count)
			return null;

		String[] values = new String[count];

		values[0] = nullIfEmpty(getProperty(s));
		String postfix = "";
		if (null == values[0])
		{
			values[0] = nullIfEmpty(getProperty(s + ".0"));
			postfix = ".0";
		}

		Log.debug(s + postfix + "=" + values[0]);

		/** nur eine Signatur ohne Index */
		if (null == values[0])
			return null;

		/** lese die restlichen signaturen indiziert */
		for (int i = 1; i < count; i++)
		{
			values[i] = nullIfEmpty(getProperty(s + "." + i));

			if (null != values[i])
			{
				Log.debug(s + "." + i + "=" + values[i]);
			}
		}

		return values;
	}

	/**************************************************************************************
	 * Protokolliert einen Fehler und zeigt ggf. die Fehlerseite an.
	 * 
	 * @param s Fehlermeldung
	 */
	private final void showError(String s)
	{
		// Always logs the message. The error URL is opened only when set, and failures opening it
		// are logged and swallowed, so callers can return right after.
		Log.error("verifyError: " + s);

		/** In jedem Fehlerfall wird die Fehlerseite aufgerufen */
		if (null != errorUrl)
		{
			Log.debug("show ErrorURL: " + errorUrl);
			try
			{
				SecSignerWebStart.openUrl(errorUrl, showUrlsInBrowser);
			}
			catch (Exception ex)
			{
				Log.error("Error-URL could not be retrieved: " + ex.getMessage());
				Log.exception(ex);
			}
		}
	}

	/**************************************************************************************
	 * Behandlung des Status und entsprechende Anzeige der jeweiligen URLs
	 * 
	 * @param status Status der Verarbeitung
	 */
	private final void handleVerifyStatus(int status) throws SignerStatusException, IOException
	{
		// Statuses 1, 4, 6 and 13 open the finish URL. Statuses -2, -1, 2, 5, 14 and any other
		// value open the error URL. Each branch passes the same value as showUrlsInBrowser, and
		// exceptions from openUrl propagate to configure.
		switch (status)
		{
			case -2:
				if (null != errorUrl)
				{
					if (showUrlsInBrowser)
					{
						SecSignerWebStart.openUrl(errorUrl, true);
					}
					else
					{
						SecSignerWebStart.openUrl(errorUrl, false);
					}
				}
				break;

			case -1:
				if (null != errorUrl)
				{
					if (showUrlsInBrowser)
					{
						SecSignerWebStart.openUrl(errorUrl, true);
					}
					else
					{
						SecSignerWebStart.openUrl(errorUrl, false);
					}
				}
				break;

			case 1:
				Log.debug("Signature valid");
				if (null != finishUrl)
				{
					if (showUrlsInBrowser)
					{
						SecSignerWebStart.openUrl(finishUrl, true);
					}
					else
					{
						SecSignerWebStart.openUrl(finishUrl, false);
					}
				}
				break;

			case 2:
				Log.debug("Signature invalid");
				if (null != errorUrl)
				{
					if (showUrlsInBrowser)
					{
						SecSignerWebStart.openUrl(errorUrl, true);
					}
					else
					{
						SecSignerWebStart.openUrl(errorUrl, false);
					}
				}
				break;

			case 4:
				Log.debug("Certificate valid");
				if (null != finishUrl)
				{
					if (showUrlsInBrowser)
					{
						SecSignerWebStart.openUrl(finishUrl, true);
					}
					else
					{
						SecSignerWebStart.openUrl(finishUrl, false);
					}
				}
				break;

			case 5:
				Log.debug("Certificate invalid");
				if (null != errorUrl)
				{
					if (showUrlsInBrowser)
					{
						SecSignerWebStart.openUrl(errorUrl, true);
					}
					else
					{
						SecSignerWebStart.openUrl(errorUrl, false);
					}
				}
				break;

			case 6:
				Log.debug("Unsigned data decrypted");
				if (null != finishUrl)
				{
					if (showUrlsInBrowser)
					{
						SecSignerWebStart.openUrl(finishUrl, true);
					}
					else
					{
						SecSignerWebStart.openUrl(finishUrl, false);
					}
				}
				break;

			case 13:
				Log.debug("Timestamp valid");
				if (null != finishUrl)
				{
					if (showUrlsInBrowser)
					{
						SecSignerWebStart.openUrl(finishUrl, true);
					}
					else
					{
						SecSignerWebStart.openUrl(finishUrl, false);
					}
				}
				break;

			case 14:
				Log.debug("Timestamp invalid");
				if (null != errorUrl)
				{
					if (showUrlsInBrowser)
					{
						SecSignerWebStart.openUrl(errorUrl, true);
					}
					else
					{
						SecSignerWebStart.openUrl(errorUrl, false);
					}
				}
				break;

			default:
				Log.debug("Unknown verify status: " + status);
				if (null != errorUrl)
				{
					if (showUrlsInBrowser)
					{
						SecSignerWebStart.openUrl(errorUrl, true);
					}
					else
					{
						SecSignerWebStart.openUrl(errorUrl, false);
					}
				}
				break;
		}
	}

	/**************************************************************************************
	 * Lade alle vorhandenen Signaturen.
	 */
	private final void loadSignatureData() throws Exception
	{
		// signatureCount is derived the same way as in configure, so every array built here
		// matches the per-signature arrays read there.
		int signatureCount = 0;

		/** Signaturen laden (BASE64 oder per URL) */
		if (base64Signatures != null)
		{
			signatureCount = base64Signatures.length;
			if (signatureUrls != null)
				throw new Exception("URL and BASE64 signature are mutually exclusive");

			// laden der eingebetteten Signaturen
			signatures = new byte[signatureCount][];
			signatureFileNames = new String[signatureCount];

			for (int i = 0; i < signatureCount; i++)
			{
				signatures[i] = Base64.decode(base64Signatures[i]);
			}

			// Replaced by an all-null array of matching length so the record loop and
			// sendOrSaveResults can index it.
			signatureUrls = new String[signatureCount];
		}
		else if (signatureUrls != null)
		{
			signatureCount = signatureUrls.length;

			signatures = new byte[signatureCount][];
			signatureFileNames = new String[signatureCount];

			for (int i = 0; i < signatureCount; i++)
			{
				try
				{
					BodyContent bdy = loadUrl(signatureUrls[i]);
					signatures[i] = null == bdy ? null : bdy.getData();
					signatureFileNames[i] = null == bdy ? null : bdy.getFileName();
				}
				catch (Exception myUrlException)
				{
					if (!(myUrlException instanceof MalformedURLException))
					{
						throw new Exception("Cannot load signature data from " + signatureUrls[i] + ": " + myUrlException);
					}

					try
					{
						/** Retry as local file */
						BodyContent bdy = loadUrl("file:///" + signatureUrls[i]);
						signatures[i] = null == bdy ? null : bdy.getData();
						signatureFileNames[i] = null == bdy ? null : bdy.getFileName();
					}
					catch (Exception myException)
					{
						throw new Exception("Cannot load signature data from " + signatureUrls[i] + ": " + myException);
					}
				}
			}
		}
		else
		{
			throw new Exception("No signature data given");
		}

		/** Lade die Daten */
		documents = new byte[signatureCount][];
		documentFileNames = new String[signatureCount];

		if (base64Documents != null)
		{
			if (this.documentUrls != null)
				throw new Exception("URL and BASE64 document are mutually exclusive");
			for (int i = 0; i < signatureCount; i++)
			{
				documents[i] = Base64.decode(base64Documents[i]);
			}
			// As with signatureUrls, the unused URL array is replaced by nulls of matching length.
			documentUrls = new String[signatureCount];

		}
		else if (documentUrls != null)
		{
			for (int i = 0; i < signatureCount; i++)
			{
				try
				{
					// A document that fails to load aborts the whole load, unlike timestamps, OCSP
					// responses and evidence records.
					BodyContent bdy = loadUrl(documentUrls[i]);
					documents[i] = null == bdy ? null : bdy.getData();
					documentFileNames[i] = null == bdy ? null : bdy.getFileName();
				}
				catch (Exception myException)
				{
					throw new Exception("Cannot load document data from " + documentUrls[i] + ": " + myException);
				}
			}
		}
		else
		{
			documentUrls = new String[signatureCount];
		}

		/** Lade die Zeitzertifikate */
		timestamps = new byte[signatureCount][];

		if (null != base64Timestamps)
		{
			if (null != timestampUrls)
				throw new Exception("URL and BASE64 timestamp are mutually exclusive");

			for (int i = 0; i < signatureCount; i++)
			{
				timestamps[i] = Base64.decode(base64Timestamps[i]);
			}
		}
		else if (null != timestampUrls)
		{
			for (int i = 0; i < signatureCount; i++)
			{
				try
				{
					// A failed load, including a null result from loadUrl, is only logged and
					// leaves this entry null.
					timestamps[i] = loadUrl(timestampUrls[i]).getData();
				}
				catch (Exception myException)
				{
					/** Kein Abbruch bei Zeitzertifikatsfehlern */
					Log.exception(myException);
				}
			}
		}

		/** Lade die OCSP Responses */
		ocspResponses = new byte[signatureCount][];

		if (null != base64OcspResponses)
		{
			if (null != ocspResponseUrls)
				throw new Exception("URL and BASE64 OCSP are mutually exclusive");

			for (int i = 0; i < signatureCount; i++)
			{
				ocspResponses[i] = Base64.decode(base64OcspResponses[i]);
			}
		}
		else if (null != ocspResponseUrls)
		{
			for (int i = 0; i < signatureCount; i++)
			{
				try
				{
					ocspResponses[i] = loadUrl(ocspResponseUrls[i]).getData();
				}
				catch (Exception myException)
				{
					/** Kein Abbruch bei OCSP-Fehlern */
					Log.exception(myException);
				}
			}
		}

		/** Lade die XmlDSigNodePaths */
		if (null != xmlDSigNodePathsBase64)
		{
			xmlDSigNodePaths = new String[signatureCount];
			for (int i = 0; i < signatureCount; i++)
			{
				// Each Base64 node path is decoded as UTF-8 text. Null entries stay null.
				xmlDSigNodePaths[i] = xmlDSigNodePathsBase64[i] == null ? null : new String(Base64.decode(xmlDSigNodePathsBase64[i]), "UTF-8");
			}
		}
		else if (null == xmlDSigNodePaths)
		{
			xmlDSigNodePaths = new String[signatureCount];
		}

		/** Lade die Gueltigkeitsverlaengerungsinformationen */
		int ersCount = null == base64EvidenceRecords ? 0 : base64EvidenceRecords.length;
		int ersUrlCount = null == evidenceRecordUrls ? 0 : evidenceRecordUrls.length;

		// The Base64 and URL forms are exclusive. A load failure at any URL stops the loop and
		// leaves the remaining entries null, but the array keeps its full length.
		if (0 < ersCount)
		{
			if (0 != ersUrlCount)
			{
				throw new Exception("URL and BASE64 ERS are mutually exclusive");
			}

			evidenceRecords = new byte[ersCount][];

			for (int j = 0; j < ersCount; j++)
			{
				evidenceRecords[j] = Base64.decode(base64EvidenceRecords[j]);
			}
		}
		else if (0 < ersUrlCount)
		{
			try
			{
				evidenceRecords = new byte[ersUrlCount][];

				for (int j = 0; j < ersUrlCount; j++)
				{
					evidenceRecords[j] = loadUrl(evidenceRecordUrls[j]).getData();
				}

			}
			catch (Exception myException)
			{
				/** Kein Abbruch bei Gueltigkeitsverlauengerungsfehlern */
				Log.exception(myException);
			}

		}

		/** ueberpruefe ob die signaturen zu den vorhandenen daten passen */
		for (int i = 0; i < signatureCount; i++)
		{
			// Each signature is first parsed as signed data. If that fails, it is decoded as a
			// ContentInfo holding EnvelopedData. A success there sets the single envelopedData
			// flag for the whole run, which sendOrSaveResults reads.
			SignatureTimeParser parser = null;
			
			try
			{
				parser = new SignatureTimeParser(signatures[i]);
			}
			catch (Exception sigException)
			{
				// Try ENVELOPED
				try
				{
					Sequence data = (Sequence) ASNWriter.decode(signatures[i]);
					ContentInfo content = new ContentInfo(data);
					// The cast checks the content type. A ContentInfo holding anything other than
					// EnvelopedData throws here and is handled as neither format.
					EnvelopedData envelopedData = (EnvelopedData) content.getContent();

					this.envelopedData = true;
				}
				catch (Exception envelopedException)
				{
					Log.debug("Not Signed- or EnvelopedData");
					Log.exception(sigException);
					Log.exception(envelopedException);
				}
			}

			// Without a parser (enveloped or unreadable data) no separate document may be given.
			// With a parser, a missing document is taken from the signature if it is embedded, and
			// a given document must match the embedded one byte for byte.
			if (null == parser)
			{
				if (null != documents[i])
				{
					throw new Exception("encr and plain document given!");
				}
			}
			else
			{
				if (null == documents[i])
				{
					/** keine Daten uebermittelt */
					if (parser.hasDocument())
					{
						/** uebernehmen */
						documents[i] = parser.getDocument();
					}
					else
					{
						throw new Exception("no document given!");
					}
				}
				else
				// wenn im binary-base 64 format ist zweigleisig testen
				if (parser.hasDocument() && !ByteArrays.areEqual(parser.getDocument(), documents[i]))
				{
					throw new Exception("signedData within signature and signedDataURL NOT equal!");
				}
			}
		}
	}

	/**************************************************************************************
	 * Lese einen Applet-Parameter aus und wandle einen Leerstring in einen Null-String um.
	 * 
	 * @param value Property-Wert
	 * 
	 * @return Property-Wert oder null bei Nullstring
	 */
	private final String nullIfEmpty(String value)
	{
		// Only the empty string becomes null. Whitespace-only values are kept unchanged.
		String s1 = value;
		if (null != value && 0 == value.length())
			s1 = null;
		return s1;
	}

	/**************************************************************************************
	 * Prueft, ob der Host der (ggf. relativen) URL zur Hersteller-Domain der Basis-URL gehoert,
	 * also diese Domain selbst oder eine ihrer Subdomains ist.
	 * 
	 * @param base Basis-URL fuer relative Angaben, ihr Host liegt in der Hersteller-Domain
	 * @param url zu pruefende URL
	 * 
	 * @return true, wenn der Host zur Hersteller-Domain gehoert
	 */
	private static boolean isVendorHost(URL base, String url)
	{
		try
		{
			// Relative URLs are resolved against the base first. The domain starts one character
			// after the first ".signer-vendor." in the base host, which configure guarantees is
			// present.
			String host = new URL(base, url).getHost();
			String domain = base.getHost().substring(base.getHost().indexOf(".signer-vendor.") + 1);
			return null != host && (host.equals(domain) || host.endsWith("." + domain));
		}
		catch (MalformedURLException e)
		{
			return false;
		}
	}

	/**************************************************************************************
	 * Laden eines BodyContent-Objektes, dessen Ort mit der Codebase und der uebergebenen URL beschrieben wird.
	 * 
	 * @param urlString ggf. relative URL, relativ zur Codebase
	 */
	private final BodyContent loadUrl(String urlString) throws IOException
	{
		// Each call resolves the URL against the current code base.
		return new FileAndUrlIo().readResource(AppletNavigator.getCodeBase(), urlString, true, false);
	}

	/**************************************************************************************
	 * Sendet die Signatur zurueck oder speichert diese
	 * 
	 * @param dRecord Signatur-Records, die ggf. gesendet bzw. gespeichert sind
	 */
	private final void sendOrSaveResults(SignatureRecord[] dRecord) throws SignerStatusException, IOException
	{
		// The ciphered document and signature are preferred over the plain ones, except that
		// enveloped input always uses the plain signature.
		int myLen = null == dRecord ? 0 : dRecord.length;
		byte[][] signedData = new byte[myLen][];
		byte[][] signatures = new byte[myLen][];
		byte[][] timestamps = new byte[myLen][];
		String[] fileNames = new String[myLen];

		// The format type of the first record decides the file naming for every record.
		int signatureFormatType = 0;
		if (myLen > 0)
			signatureFormatType = dRecord[0].getSignatureFormatType();

		for (int i = 0; i < myLen; i++)
		{
			signedData[i] = dRecord[i].getDocumentCiphered();
			if (null == signedData[i])
				signedData[i] = dRecord[i].getDocument();

			// keep ENVELOPED data ALWAYS normal
			signatures[i] = envelopedData ? null : dRecord[i].getSignatureCiphered();

			if (null == signatures[i])
				signatures[i] = dRecord[i].getSignature();

			timestamps[i] = dRecord[i].getTimestamp();

			// File names fall back in order: signature URL, signature file name, document URL,
			// document file name, then "signature_" plus the index.
			fileNames[i] = dRecord[i].getSignatureUrl();

			if (null == fileNames[i])
			{
				fileNames[i] = dRecord[i].getSignatureFileName();
			}

			if (null == fileNames[i])
			{
				fileNames[i] = dRecord[i].getDocumentUrl();
			}

			if (null == fileNames[i])
			{
				fileNames[i] = dRecord[i].getDocumentFileName();

				if (null == fileNames[i])
					fileNames[i] = "signature_" + i;
			}
		}

		boolean postSuccessfull = false;
		if (null == postUrl)
		{
			for (int i = 0; i < myLen; i++)
			{
				// Format types 4 and 3 get "-signed" after the base name, followed by the
				// extension as FileNameUtil returns it. Other types get ".pkcs7" appended, e.g.
				// signature_0 becomes signature_0.pkcs7.
				if (signatureFormatType == 4 || signatureFormatType == 3)
				{
					// Dokumenttyp hinzu
					String extension = FileNameUtil.getExtension(fileNames[i]);

					fileNames[i] = FileNameUtil.removeExtension(fileNames[i]) +
							(null == extension ? "-signed" : (extension.length() > 0 ? "-signed" + extension : "-signed"));
				}
				else
				{
					/** alte SecSigner-Konvention */
					fileNames[i] = fileNames[i] + ".pkcs7";
				}

				try
				{
					// invokeAndWait runs each save dialog on the Swing event thread and blocks
					// until it closes, so the dialogs appear one after another.
					SwingUtilities.invokeAndWait(new SignatureFileSaver(signatures[i], fileNames[i]));
				}
				catch (Exception e)
				{
					Log.exception(e);
					Log.debug("Could not wait for saving the signature to a file: " + e);
				}
			}

			// Without a post URL the finish URL is opened here, and handleVerifyStatus may open
			// another URL afterwards in configure.
			if (null != finishUrl)
			{
				Log.debug("post not sent; show FinishURL: " + finishUrl);
				SecSignerWebStart.openUrl(finishUrl, showUrlsInBrowser);
			}
		}
		else
		{
			/** abschicken der Signaturdaten per HTTP-Post */
			byte[] requestedContent = null;

			try
			{
				for (int i = 0; i < myLen; i++)
				{
					/** fuege kein .0 hinzu */
					String iText = myLen > 1 ? ("." + i) : "";

					String sSignature = new String(Base64.encode(signatures[i], false, false), "UTF-8");
					postParams.put("Signature" + iText, sSignature);

					if (postSignedData)
					{
						if (signedData[i] != null)
						{
							String sDoc = new String(Base64.encode(signedData[i], false, false), "UTF-8");
							postParams.put("SignedData" + iText, sDoc);
						}
					}

					if (timestamps[i] != null)
					{
						String sTimestamp = new String(Base64.encode(timestamps[i], false, false), "UTF-8");
						postParams.put("Timestamp" + iText, sTimestamp);
					}
				}
				// Posts the whole postParams table, including the PostParams entries read in
				// configure, using the CharSet parameter, which may be null.
				requestedContent = FileAndUrlIo.postForm(postUrl, postParams, this.charSet);
				postSuccessfull = true;

			}
			catch (Exception thr)
			{
				// A failed post shows a dialog, opens the error URL if one is set and returns, so
				// the finish URL is not opened.
				Log.debug("" + thr);
				(new MessageDialog((Frame) null, "Übertragungsfehler",
						"Die Signatur konnte nicht gesendet werden. Technische Ursache: " + thr)).show();
				if (null != errorUrl)
				{
					SecSignerWebStart.openUrl(errorUrl, showUrlsInBrowser);
				}
				return;
			}
			catch (OutOfMemoryError eP)
			{
				// Running out of memory while encoding or posting is handled apart from other
				// exceptions: it shows the memory status message and returns the same way.
				Log.exception(eP);

				MessageDialog md = new MessageDialog((Frame) null, AbstractSignerApplet.getMemoryStatusMessage());
				md.show();

				if (null != errorUrl)
				{
					SecSignerWebStart.openUrl(errorUrl, showUrlsInBrowser);
				}
				return;
			}

			/** Falls eine Antwort kam, die anzeigen */
			if (null != requestedContent && requestedContent.length > 0 && null == finishUrl)
			{
				try
				{
					AppletNavigator.showPostAnswer(requestedContent);
					Thread.sleep(10000); // Pause before 'finish'
				}
				catch (Exception t)
				{
					Log.error("Error showPostAnswer: " + t);
				}
			}

			// A null response counts as a communication error. An empty response passes this check
			// and still leads to the finish URL.
			if (null == requestedContent || postSuccessfull == false)
			{
				String sMsg = "Keine Antwort vom Webserver auf das Prüfergebnis erhalten.";
				Frame fParent = null;
				(new MessageDialog(fParent, "Kommunikationsfehler", sMsg)).setVisible(true);
				showError(sMsg);
				return;
			}

			/** anzeige des Browser-Fensters am Ende */
			if (null != finishUrl)
			{
				Log.debug("show FinishURL: " + finishUrl);
				SecSignerWebStart.openUrl(finishUrl, showUrlsInBrowser);
			}
		}

	}

	/**
	 * Carries one signature and a suggested file name into the Swing event thread. Cancelling the
	 * dialog writes nothing, and write errors are only logged.
	 */
	class SignatureFileSaver implements Runnable
	{
		private byte[] data;
		private String fileName;

		public SignatureFileSaver(byte[] data, String fileName)
		{
			this.data = data;
			this.fileName = fileName;
		}

		@Override
		public void run()
		{
			try
			{
				/** Auswahl der Zieldatei fuer die Signatur */
				FileChooser fc = new FileChooser((Frame) null, Messages.get(10350002),
						FileDialog.SAVE, 0, null);
				// The computed name is preselected, and the user may change it before saving.
				fc.setSelectedFileName(fileName);
				fc.showDialog(); // "Save as"
				File f = fc.getSelectedFile();

				if (null != f)
				{
					FileAndUrlIo.writeFile(f, data);
				}
			}
			catch (Exception e)
			{
				Log.exception(e);
				Log.debug("Could not save the signature to file: " + e);
			}
		}
	}

}
