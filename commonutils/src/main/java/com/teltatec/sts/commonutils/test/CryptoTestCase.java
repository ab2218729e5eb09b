/*
 * Base class for JUnit tests that work with keystores, certificates and dates, built around two
 * folders found from the subclass's position on the classpath. Before each test, setUp copies
 * every file the subclass names in getWorkFiles from the work folder into a "temp" subfolder, and
 * tearDown deletes that subfolder again. The loader methods resolve file names through file(),
 * which points at the work folder and not at the temp copies. The date helpers and assertions need
 * no setup state and can be called at any time.
 */
package com.teltatec.sts.commonutils.test;

import com.teltatec.sts.commonutils.resource.TestResourceHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;

import junit.framework.TestCase;

/**
 * Subclasses must implement getWorkFiles; returning noFiles() means nothing is copied.
 */
public abstract class CryptoTestCase extends TestCase {
	private static final String KEYSTORE_TYPE_PKCS12 = "PKCS12";
	private static final String EMPTY_STRING = "";

	/**
	 * Returns a date shifted back from the current time/date.
	 * 
	 * @param validity
	 *            number of days to shift back from the current time/date.
	 * @return date relative to, but not equal to the current time/date.
	 */
	protected Date notBefore(int validity) {
		// A new calendar starts at the current instant, so each call gives a slightly later
		// result. DAY_OF_MONTH arithmetic rolls across month and year boundaries, so notBefore(40)
		// on 10 March gives a date in late January at the same time of day.
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.add(GregorianCalendar.DAY_OF_MONTH, -validity);
		return calendar.getTime();
	}

	/**
	 * Returns a date object with the given validity date set.
	 * 
	 * @param validity
	 *            number of days to shift compared to the current time/date. Use
	 *            negative value to shift back in time.
	 * @return date relative to, but not equal to the current time/date.
	 */
	protected Date notAfter(int validity) {
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.add(GregorianCalendar.DAY_OF_MONTH, validity);
		return calendar.getTime();
	}

	/**
	 * The dates should be equal, but we ignore seconds and milliseconds since
	 * they can differ, when both date set and retrieved.
	 */
	protected void assertEqualsWithoutSeconds(Date expected, Date actual) {
		// Both dates are truncated to the minute before comparing. 10:15:42.123 and 10:15:59.900
		// both become 10:15:00.000 and pass, but 10:15:59 and 10:16:01 fail even though they are
		// only two seconds apart.
		GregorianCalendar expectedTime = asCalendar(expected);
		GregorianCalendar testTime = asCalendar(actual);
		assertEquals(expectedTime, testTime);
	}

	/**
	 * Both calendars use the default time zone and locale, so GregorianCalendar.equals compares
	 * them on the truncated time alone.
	 */
	private GregorianCalendar asCalendar(Date date) {
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(date);
		calendar.set(GregorianCalendar.MILLISECOND, 0);
		calendar.set(GregorianCalendar.SECOND, 0);
		return calendar;
	}

	/**
	 * Returns the date at the moment of call.
	 */
	protected Date now() {
		return new Date();
	}

	protected X509Certificate loadCertFromPKCS12(String filename,
			String password, String alias) throws KeyStoreException,
			IOException, NoSuchAlgorithmException, CertificateException, URISyntaxException {
		// getCertificate returns null for an unknown alias, so the caller gets null rather than an
		// exception.
		KeyStore pkcs12Store = KeyStore.getInstance(KEYSTORE_TYPE_PKCS12);
		InputStream is = resource(filename);
		pkcs12Store.load(is, password.toCharArray());
		return (X509Certificate) pkcs12Store.getCertificate(alias);
	}

	protected X509Certificate loadCertFromJKS(String filename,
												String password, String alias) throws KeyStoreException,
												IOException, NoSuchAlgorithmException, CertificateException, URISyntaxException {
		KeyStore jksStore = KeyStore.getInstance("JKS");
		InputStream is = resource(filename);
		jksStore.load(is, password.toCharArray());
		return (X509Certificate) jksStore.getCertificate(alias);
	}
	
	protected KeyStore.PrivateKeyEntry loadKeyEntryFromJKS(String filename,
			String password, String alias) throws Exception {
		KeyStore jksStore = KeyStore.getInstance("JKS");
		InputStream is = resource(filename);
		jksStore.load(is, password.toCharArray());
		// The store password also unlocks the entry, so this works only for keys protected with
		// the same password. An entry that is not a private key entry makes the cast throw
		// ClassCastException.
		KeyStore.Entry entry = jksStore.getEntry(alias, new KeyStore.PasswordProtection(password.toCharArray()));
		return (KeyStore.PrivateKeyEntry)entry;
	}
	
	protected KeyPair loadKeysFromPKSC12(String filename, String password, String alias,
			String keyPassword) throws KeyStoreException, NoSuchAlgorithmException,
			IOException, CertificateException, UnrecoverableKeyException, URISyntaxException {
		KeyStore pkcs12Store = KeyStore.getInstance(KEYSTORE_TYPE_PKCS12);
		InputStream is = resource(filename);
		pkcs12Store.load(is, password.toCharArray());

		// The key uses its own keyPassword, while the public half comes from the certificate
		// stored under the same alias. If the alias is missing, the getCertificate call yields
		// null and the chained getPublicKey throws NullPointerException.
		PrivateKey privateKey = (PrivateKey) pkcs12Store.getKey(alias, keyPassword.toCharArray());
		PublicKey publicKey = pkcs12Store.getCertificate(alias).getPublicKey();
 
		return new KeyPair(publicKey, privateKey);
	}

	protected KeyStore loadKeystore(String file, String password)
			throws KeyStoreException, IOException, NoSuchAlgorithmException,
			CertificateException, FileNotFoundException,
			URISyntaxException {
		// The store type comes from KeyStore.getDefaultType(), which reads the "keystore.type"
		// security property. Unlike the other loaders, it is not fixed to JKS or PKCS12.
		KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
		keystore.load(resource(file), password.toCharArray());
		return keystore;
	}

	protected InputStream resource(String filename)
			throws FileNotFoundException, URISyntaxException {
		return new FileInputStream(file(filename));
	}

	protected File file(String filename) throws URISyntaxException {
		// Names are resolved against the work folder, so a name may include subfolders such as
		// "certs/a.jks".
		return new File(getWorkFolder() + "/" + filename);
	}

	protected void assertBytesNotSame(String message, byte[] expected,
			byte[] actual) {
		assertFalse(message, Arrays.equals(expected, actual));
	}

	protected void assertBytesAreSame(String message, byte[] expected,
			byte[] actual) {
		assertTrue(message, Arrays.equals(expected, actual));
	}

    protected void assertSignature(String message, X509Certificate expected, PublicKey key) {
        try {
            // verify throws when the certificate was not signed by the private key matching key.
            // Each checked failure becomes a test failure carrying the exception's message.
            expected.verify(key);
        } catch (NoSuchProviderException e) {
            fail(e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            fail(e.getMessage());
        } catch (SignatureException e) {
            fail(e.getMessage());
        } catch (CertificateException e) {
            fail(e.getMessage());
        } catch (InvalidKeyException e) {
            fail(e.getMessage());
        }
    }
    
	protected String loadFile(String filename) throws IOException, URISyntaxException {
		// FileReader uses the platform default charset. The loop appends up to 256 chars per read
		// until read returns -1 at end of stream.
		FileReader reader = new FileReader(file(filename));
		StringBuffer sb = new StringBuffer();
		char[] buff = new char[256];
		int len;
		while ((len = reader.read(buff)) > -1) {
			sb.append(buff, 0, len);
		}
		String content = sb.toString();
		reader.close();
		return content;
	}
	
	protected void assertNoOfKeyEntriesInStore(String message, int expected, String storeFilename, String storePassword) {
		try {
			// Any failure to open or load the store is turned into a test failure, not propagated.
			// Only aliases for which isKeyEntry is true are counted, so trusted-certificate
			// entries are ignored.
			KeyStore store = loadJKSStore(storeFilename, storePassword);
			Enumeration<String> aliases = store.aliases();
			int actual = 0;
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				if (store.isKeyEntry(alias)) {
					++actual;
				}
			}
			assertEquals(message, expected, actual);
		}
		catch(Exception t) {
			fail(message+", but exception occured: "+t.getMessage());
		}
	}

	protected void assertNoOfCertEntriesInStore(String message, int expected, String storeFilename, String storePassword) {
		try {
			KeyStore store = loadJKSStore(storeFilename, storePassword);
			Enumeration<String> aliases = store.aliases();
			int actual = 0;
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				// Counts only trusted-certificate entries. Certificates that belong to key entries
				// are not counted here.
				if (store.isCertificateEntry(alias)) {
					++actual;
				}
			}
			assertEquals(message, expected, actual);
		}
		catch(Exception t) {
			fail(message+", but exception occured: "+t.getMessage());
		}
	}
	
	protected KeyStore loadJKSStore(String storeFilename, String storePassword) 
		throws KeyStoreException, NoSuchAlgorithmException, IOException, CertificateException, URISyntaxException {
		KeyStore store = KeyStore.getInstance("JKS");
		InputStream is = resource(storeFilename);
		store.load(is, storePassword.toCharArray());
		return store;
	}

	protected void setUp() throws Exception {
		prepareTestFiles();
	}

	protected void tearDown() throws Exception {
		removeDirRecursively(new File(getTempFolder()));
	}

	abstract protected String[] getWorkFiles();
	
	protected boolean removeDirRecursively(File dir) {
		// listFiles returns null when dir does not exist or is not a directory, so a missing temp
		// folder is tolerated. Children are deleted first because File.delete fails on a non-empty
		// directory. Only the result of deleting dir itself is returned.
		File[] listFiles = dir.listFiles();
		if (listFiles != null) {
			for (File file : listFiles) {
				if (file.isDirectory())
					removeDirRecursively(file);
				else
					file.delete();
			}
		}
		return dir.delete();
	}

	private void prepareTestFiles() throws Exception {
		for (String fileName : getWorkFiles()) {
			File src = new File(getWorkFolder(), fileName);
			File dest = new File(getTempFolder(), fileName);
			// Creating parent folders lets getWorkFiles list names in subfolders, for example
			// "keys/store.jks" becomes temp/keys/store.jks.
			dest.getParentFile().mkdirs();
			InputStream in;
			OutputStream out;
			in = new FileInputStream(src);
			out = new FileOutputStream(dest);

			byte[] buf = new byte[1024];
			int len;
			// Copies in 1024-byte blocks; read returns -1 at end, which ends the loop.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		}
	}

	public String getTempFolder() throws URISyntaxException {
		// makeResourceUri with an empty path yields the classpath root that holds this subclass's
		// package. The temp folder is always a child of that root.
		String resourceFolder = new File(TestResourceHelper.makeResourceUri(getClass(),
				EMPTY_STRING)).toString();
		return resourceFolder + "/temp";
	}

	public String getWorkFolder() throws URISyntaxException {
		String resourceFolder = new File(TestResourceHelper.makeResourceUri(getClass(),
				EMPTY_STRING)).toString();
		return resourceFolder;
	}
	
	protected String[] noFiles() {
		return new String[]{};
	}
}
