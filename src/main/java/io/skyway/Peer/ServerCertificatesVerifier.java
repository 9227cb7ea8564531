/*
 * Decides whether a server's certificate bytes form a currently valid X.509 chain that the
 * device's default trust store accepts. verify parses every certificate, checks each one's
 * validity period, then hands the chain to the platform X509TrustManager obtained from
 * defaultTrustManager. Every failure path returns false instead of throwing.
 */
package io.skyway.Peer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class ServerCertificatesVerifier {

	static private final String TAG = "SkyWayAndroid_ServerCertificatesVerifier";

	/**
	 * SSL サーバーの証明書がすべてX.509証明書で、有効期間内であり、端末の信頼する認証局まで証明書チェーンがつながるか検証します。
	 * @param serverCertificatesBytes 検証対象の証明書のbyte配列
	 * @return 証明書が有効であるか
	 */
	boolean verify(final byte[] serverCertificatesBytes) {

		// Null or empty input skips all parsing and reaches the final return false.
		if (serverCertificatesBytes != null && serverCertificatesBytes.length != 0) {

			// 提示された証明書を確認
			try {
				CertificateFactory factory = CertificateFactory.getInstance("X.509");

				ByteArrayInputStream bai = new ByteArrayInputStream(serverCertificatesBytes);

				try {
					Collection<? extends Certificate> certificates = factory.generateCertificates(bai);

					List<X509Certificate> chain = new ArrayList<X509Certificate>();
					// Any certificate that is not X.509 rejects the whole input; checkValidity
					// throws for an expired or not-yet-valid certificate, which the catch below
					// turns into false.
					for (Certificate cer : certificates) {
						if (cer instanceof X509Certificate) {
							// 有効性確認
							((X509Certificate) cer).checkValidity();
							chain.add((X509Certificate) cer);
						} else {
							return false;
						}
					}
					if (chain.isEmpty()) {
						return false;
					}

					// 証明書チェーンの信頼性確認
					X509Certificate[] chainArray = chain.toArray(new X509Certificate[chain.size()]);
					// The first certificate is treated as the leaf, so the bytes must list it
					// first; its key algorithm, such as "RSA" or "EC", is passed as the auth type.
					String authType = chainArray[0].getPublicKey().getAlgorithm();
					defaultTrustManager().checkServerTrusted(chainArray, authType);
					return true;
				} catch (CertificateException e) {
					return false;
				} catch (GeneralSecurityException e) {
					return false;
				} finally {
					try {
						bai.close();
					} catch (IOException e) {
					}
				}
			} catch (CertificateException e) {
			}

		}

		return false;
	}

	private static X509TrustManager defaultTrustManager() throws GeneralSecurityException {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null KeyStore makes the factory use the platform's default trusted roots. The first
		// X509TrustManager found is used, and if none exists a KeyStoreException, which is a
		// GeneralSecurityException, is thrown.
		tmf.init((KeyStore) null);
		for (TrustManager tm : tmf.getTrustManagers()) {
			if (tm instanceof X509TrustManager) {
				return (X509TrustManager) tm;
			}
		}
		throw new KeyStoreException("No X509TrustManager available");
	}

}
