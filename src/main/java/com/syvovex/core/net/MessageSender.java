/*
 * Sends one JSON body per call by POST and reads the whole reply as UTF-8 text. When a certificate
 * was given and the URL opens an HTTPS connection, send installs a socket factory from trustOnly
 * whose trust store holds just that certificate, while plain HTTP connections ignore it. Replies
 * of status 400 and above are read from the error stream, so the caller gets the status and body
 * instead of an exception.
 */
package com.syvovex.core.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Posts a JSON message over HTTP(S) and returns the reply's status and body. Built with a
 * certificate, an HTTPS connection trusts only that certificate; otherwise the platform's.
 */
public class MessageSender {

	/**
	 * Null means the platform's default trust decides HTTPS connections.
	 */
	private final X509Certificate trustedCert;

	public MessageSender() {
		this(null);
	}

	public MessageSender(X509Certificate trustedCert) {
		this.trustedCert = trustedCert;
	}

	/** flag and the last argument are passed by every caller as 2 and false; they change nothing here. */
	public MessageResponse send(String json, String url, int flag, boolean unused)
			throws IOException, NoSuchAlgorithmException, KeyManagementException, CertificateException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// The socket factory has to be set before getOutputStream, because that call opens the
			// connection.
			if (trustedCert != null && connection instanceof HttpsURLConnection) {
				((HttpsURLConnection) connection).setSSLSocketFactory(trustOnly(trustedCert).getSocketFactory());
			}
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(json.getBytes("UTF-8"));
			out.close();
			int status = connection.getResponseCode();
			// getInputStream throws for statuses of 400 and up, so these read the error stream
			// instead, and a 404 comes back as status 404 with its body. getErrorStream may return
			// null when there is no body, which yields an empty string.
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			return new MessageResponse(status, in == null ? "" : read(in));
		} finally {
			// This runs after the body has been fully read, because read drains the stream inside
			// the try.
			connection.disconnect();
		}
	}

	private static SSLContext trustOnly(X509Certificate cert)
			throws NoSuchAlgorithmException, KeyManagementException, CertificateException, IOException {
		try {
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with null creates an empty store, and a KeyStore must be loaded before
			// setCertificateEntry accepts an entry.
			keyStore.load(null, null);
			keyStore.setCertificateEntry("server", cert);
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init(keyStore);
			SSLContext context = SSLContext.getInstance("TLS");
			// Null key managers mean no client certificate is offered, and a null SecureRandom
			// selects the default source.
			context.init(null, factory.getTrustManagers(), null);
			return context;
		} catch (KeyStoreException e) {
			// KeyStoreException is wrapped because send and trustOnly declare CertificateException
			// but not KeyStoreException.
			throw new CertificateException(e);
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		// The loop reads in 4 KB chunks until read returns -1, and the stream is closed once it is
		// drained.
		while ((n = in.read(buffer)) != -1) {
			body.write(buffer, 0, n);
		}
		in.close();
		return body.toString("UTF-8");
	}
}
