package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;

import welroren.secsignerext.Log;

/**
 * Client of an RFC 3161 time-stamp server: asks it over HTTP for a time-stamp
 * token over a signature value.
 */
class TimeStampClient {

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Asks a time-stamp server for a token over the hash of a signature value,
	 * with the server's certificate and a random nonce; checks the status, the
	 * nonce and the imprint of the answer.
	 * @param url the URL of the time-stamp server
	 * @param signatureValue the signature value to be time-stamped
	 * @param hashAlgorithm the hash algorithm, e.g. SHA-256 (see SecSigner.hashAlgorithm)
	 * @return the DER encoded time-stamp token
	 * @throws SecSignerException if the server cannot be reached or refuses the request
	 */
	static byte[] requestToken(String url, byte[] signatureValue, String hashAlgorithm) throws SecSignerException {
		TimeStampRequest request;
		try {
			String hash = SecSigner.hashAlgorithm(hashAlgorithm);
			TimeStampRequestGenerator gen = new TimeStampRequestGenerator();
			gen.setCertReq(true);
			request = gen.generate(new DefaultDigestAlgorithmIdentifierFinder().find(hash),
				MessageDigest.getInstance(hash).digest(signatureValue), new BigInteger(64, RANDOM));
		} catch (NoSuchAlgorithmException e) {
			throw new SecSignerException("Unsupported hash algorithm " + hashAlgorithm);
		}
		byte[] answer;
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(10000);
			con.setReadTimeout(30000);
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/timestamp-query");
			try (OutputStream out = con.getOutputStream()) {
				out.write(request.getEncoded());
			}
			if (HttpURLConnection.HTTP_OK != con.getResponseCode())
				throw new SecSignerException("The time-stamp server " + url + " answered HTTP "
					+ con.getResponseCode() + " " + con.getResponseMessage() + ".");
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			try (InputStream in = con.getInputStream()) {
				in.transferTo(buf);
			}
			answer = buf.toByteArray();
		} catch (IOException e) {
			Log.exception(e);
			throw new SecSignerException("The time-stamp server " + url + " cannot be reached: " + e);
		}
		try {
			TimeStampResponse response = new TimeStampResponse(answer);
			if (PKIStatus.GRANTED != response.getStatus() && PKIStatus.GRANTED_WITH_MODS != response.getStatus())
				throw new SecSignerException("The time-stamp server " + url + " refused the request (status "
					+ response.getStatus() + (null == response.getStatusString() ? "" : ": " + response.getStatusString())
					+ ").");
			response.validate(request);
			Log.debug("Time-stamp from " + url + ": " + response.getTimeStampToken().getTimeStampInfo().getGenTime());
			return response.getTimeStampToken().getEncoded();
		} catch (TSPException | IOException e) {
			Log.exception(e);
			throw new SecSignerException("The time-stamp server " + url + " gave no valid time-stamp: " + e.getMessage());
		}
	}
}
