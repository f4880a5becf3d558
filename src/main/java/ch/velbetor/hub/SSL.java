/*
 * Builds a TLS socket factory whose peer trust comes from a JKS keystore. createSSLSocketFactory
 * gets the store from loadKeystore, which looks in the class path before the file system, and
 * fills key and trust manager factories from it. It then initialises the context with the trust
 * managers and returns that context's socket factory. Each step logs its details when
 * Const.VerboseLevel exceeds 1.
 */
package ch.velbetor.hub;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class SSL
{
	private static Logger logger = Logger.getLogger(SSL.class.getCanonicalName());

	/**
	 * Prepare an environment to create SSLSockets.
	 *
	 * @param keyStoreName	Keystore path: local file name or resource
	 * @param keyStorePassword	Password of the keystore
	 * @param keyPassword	Not used
	 * @param trustPassword	Not used
	 */
	public SSLSocketFactory createSSLSocketFactory(String keyStoreName, String keyStorePassword, String keyPassword, String trustPassword) throws Exception
	{
		SSLContext context = SSLContext.getInstance("tls");
		if (Const.VerboseLevel > 1)
			logger.log(Level.INFO, "SSLContext "+context.getClass().getName()+"  "+context.getProtocol()+" by "+context.getProvider());

		// The "SunX509" algorithm is provided by the JDK's own JSSE provider, and getInstance
		// throws NoSuchAlgorithmException where no installed provider offers it.
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
		if (Const.VerboseLevel > 1)
			logger.log(Level.INFO, "KeyManagerFactory "+keyManagerFactory.getClass()+"  algorithm " + keyManagerFactory.getAlgorithm() + "  by " + keyManagerFactory.getProvider());

		// The keystore loads before either factory is initialised because both read from it, and a
		// wrong store password makes KeyStore.load throw here.
		KeyStore keyStore = loadKeystore(keyStoreName, keyStorePassword);
		if (Const.VerboseLevel > 1)
			logger.log(Level.INFO, "KeyStore class: " + keyStore.getClass() + "  type " + keyStore.getType() + "  provider " + keyStore.getProvider() + "  size " + keyStore.size());

		// Use same password for all private keys in store.
		char[] keyStorePasswordChars;
		keyStorePasswordChars = "pwdJKS".toCharArray();
		keyManagerFactory.init(keyStore, keyStorePasswordChars);

		KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();
		if (Const.VerboseLevel > 1)
			logger.log(Level.INFO, "KeyManager " + keyManagers[0].getClass());
		if (Const.VerboseLevel > 1)
			logger.log(Level.INFO, " of " + keyManagers.length + " key managers");

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("SunX509");
        // The resulting trust managers accept peer certificate chains that lead to a certificate
        // entry in this same keystore.
        trustManagerFactory.init(keyStore);

		// A null SecureRandom lets the context choose its default source of randomness.
		context.init(null, trustManagerFactory.getTrustManagers(), null);

		SSLSocketFactory socketFactory = context.getSocketFactory();
		if (Const.VerboseLevel > 1)
			logger.log(Level.INFO, "SSLSocketFactory " + socketFactory.getClass());

		return socketFactory;
	}

	protected KeyStore loadKeystore(String keyStorePath, String keyStorePassword) throws Exception
	{
		char[] keyStorePasswordChars;
		// A null keyStorePassword throws NullPointerException here, before any stream is opened.
		keyStorePasswordChars = keyStorePassword.toCharArray();
		KeyStore keyStore = KeyStore.getInstance("JKS");
		java.io.InputStream keystoreInputStream;
		try
		{
			// always search the class path first, and then treat this as a plain file
			if ((keystoreInputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(keyStorePath)) == null)
				keystoreInputStream = new FileInputStream(keyStorePath);
		} catch (Exception ouch)
		{
			String message = "unable to load keystore from " + keyStorePath;
			System.err.println(message);
			throw new Exception(message);
		}
		if (keystoreInputStream != null)
			keyStore.load(keystoreInputStream, keyStorePasswordChars);
		return keyStore;
	}
}
