/*
 * Extends the signing applet with a server-side permission check: when a smart card is inserted,
 * its signature certificate is sent to SecPKI, and signing is cancelled if SecPKI rejects it.
 * runSigning first reads the SecPKI account parameters and refuses to start without them.
 * beforeSigning registers this object as the insertion listener, and smartCardInsertedCert runs
 * the check and throws a PropertyVetoException to make the signer cancel. The progress and error
 * dialogs are shown and hidden through the Swing event queue, using the validateDialog and
 * validationVeto fields shared with the two nested Runnables.
 */
package welroren.secsigner.applet;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;

import javax.swing.SwingUtilities;

import welroren.secpki.api.SecPKIApi;
import welroren.secpki.api.SecPKIApiException;
import welroren.secpki.bo.CertificateCheckResult;
import welroren.secpki.bo.ReqVerifyCertificate;
import welroren.secpki.bo.ResVerifyCertificate;
import welroren.secsignerext.MessageDialog;
import welroren.secsignerext.Log;
import welroren.secsignersigg.SecSigner;
import welroren.secsignersigg.SecSignerException;
import welroren.secsignersigg.SmartCardInsertionCertListener;

public class SecSignerAppletCertCheck
extends SecSignerApplet
implements SmartCardInsertionCertListener
{
	private String orgShortName;
	private String appAccount;
	private String appAccountPin;
	private SecPKIApi secPKIApi = null;
	private MessageDialog validateDialog = null;
	/**
	 * Result of the latest check, null when it passed; ValidateRunningDialogHider reads it later
	 * on the event thread.
	 */
	private PropertyVetoException validationVeto = null;

	private boolean requireNonRepFlag;

	@Override
	protected void runSigning() {
		String s;

		s = nonEmpty(getParameter("OrgShortName"));
		Log.debug("OrgShortName=" + s);
		orgShortName = s;
		s = nonEmpty(getParameter("AppAccount"));
		Log.debug("AppAccount=" + s);
		appAccount = s;
		s = nonEmpty(getParameter("AppAccountPin"));
		Log.debug("AppAccountPin=" + (null == s ? null : "****"));
		appAccountPin = s;
		s = "";
		if (null == orgShortName) s += "OrgShortName ";
		if (null == appAccount) s += "AppAccount ";
		if (null == appAccountPin) s += "AppAccountPin";
		// All missing names are collected before reporting; e.g. if only AppAccount is missing,
		// the message is "Missing applet parameter for SecPKI access: AppAccount ".
		if (s.length() > 0) {
			s = "Missing applet parameter for SecPKI access: " + s;
			(new MessageDialog(getParentFrame(), "Config error", s)).show();
			reportError(-1, s);
			return;
		}

		s = nonEmpty(getParameter("ReqNonRepFlagAtCardInsert"));
		requireNonRepFlag = false;
		if (null != s) {
			// Only on, ignoring case, makes SecPKI require the non-repudiation flag; an absent
			// parameter or any other value leaves it off.
			requireNonRepFlag = s.equalsIgnoreCase("on");
		}
		Log.debug("ReqNonRepFlagAtCardInsert=" + requireNonRepFlag);

		// Signing starts only after all three SecPKI parameters are present.
		super.runSigning();
	}

	@Override
	protected void beforeSigning(SecSigner signUnits)
		throws SecSignerException
	{
		signUnits.addSmartCardInsertionCertListener(this);
	}

	public void smartCardInsertedCert(byte[] signatureCert,
		byte[] authCert, byte[] decryptCert)
	throws PropertyVetoException {
		if (isShowing()) {
			// The progress dialog is created only while the applet is on screen.
			validateDialog = new MessageDialog(getParentFrame(),
				"Berechtigungspr\u00fcfung",
				"Ihr Signaturzertifikat wird durch SecPKI gepr\u00fcft.");
		}
		if (null != validateDialog) {
			SwingUtilities.invokeLater(new ValidateRunningDialogShower());
		}
		// Reset so that a rejection from an earlier card does not carry over to this one.
		validationVeto = null;
		PropertyChangeEvent cancelEvent = new PropertyChangeEvent(
			new Boolean(false), "prop-veto-cancel-SecSigner", null, null);
		try {
			ResVerifyCertificate response = verifyWithSecPKI(signatureCert);
			// Any non-zero SecPKI status counts as a rejection, and its error message becomes the
			// veto text.
			if (response.getErrorMessageStatus().intValue() != 0) {
				validationVeto = new PropertyVetoException(
					"Pr\u00fcfergebnis: " + response.getErrorMessage(),
					cancelEvent);
			}
		} catch (SecPKIApiException e) {
			Log.exception(e);
			validationVeto = new PropertyVetoException(
				"Fehler beim Aufruf der Pr\u00fcffunktion an SecPKI: " +
					e.getMessage(),
				cancelEvent);
		}
		if (null != validateDialog) {
			// Posted after validationVeto is set, so the hider sees this check's result and can
			// show the error dialog on the event thread.
			SwingUtilities.invokeLater(new ValidateRunningDialogHider());
		}
		if (null != validationVeto) {
			String message = validationVeto.getMessage();
			Log.warn("SecSignerAppletCertCheck will request SecSigner to cancel due to: " +
				message);
			// Throwing the veto is how this listener makes SecSigner cancel; returning normally
			// lets signing continue.
			throw validationVeto;
		}
	}

	public class ValidateRunningDialogShower implements Runnable {
		public void run() {
			validateDialog.show();
		}
	}
	public class ValidateRunningDialogHider implements Runnable {
		public void run() {
			validateDialog.setVisible(false);
			if (null != validationVeto) {
				(new MessageDialog(getParentFrame(),
					"Fehler bei Berechtigungspr\u00fcfung",
					validationVeto.getMessage())).show();
			}
		}
	}


	private final SecPKIApi getSecPKIApi()
	throws SecPKIApiException
	{
		// Created on the first check and reused for later card insertions.
		if (null == secPKIApi) secPKIApi = new SecPKIApi();
		return secPKIApi;
	}

	private final ResVerifyCertificate verifyWithSecPKI(
		byte[] certificate)
	throws SecPKIApiException
	{
		ReqVerifyCertificate request = new ReqVerifyCertificate();
		request.setCertificate(certificate);
		request.setCheckPermissionToSign(true);
		request.setRequireNonRepudiationFlag(requireNonRepFlag);
		// SecPKI authenticates the request with the application account, its PIN and the
		// organisation short name taken from the applet parameters.
		request.setApplicationPINAuthentication(
			appAccount, appAccountPin, orgShortName);

		ResVerifyCertificate response =
			this.getSecPKIApi().verifyCertificate(request);
		Log.debug("Status: " + response.getErrorMessageStatus() +
			" " + response.getErrorMessage());

		CertificateCheckResult ccr = response.getCertCheckResult();
		Log.debug("Certificate check result message: " +
			ccr.getCertStatusCheckMsg());

		return response;
	}

}
