/*
 * Sets the trust policy for HTTPS in the whole process. installDefaultSslFactory collects X509
 * trust managers for the JVM default store, for the operating system stores (when the
 * SSL.useOsKeystore preference allows) and for PEM certificates held in a user preference. It
 * wraps them in a CompositeTrustManager and makes its TLS socket factory the default for
 * HttpsURLConnection. The helpers return null instead of throwing when a store or algorithm is
 * unavailable, and the constructor drops those nulls, so a missing source only narrows the set.
 * Checks try the managers in list order and accept at the first one that does not throw.
 */
package com.nordedex.geneious.ssl;

import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * A composite {@link javax.net.ssl.X509TrustManager} that collates various trusted certificate stores together into one
 * single trust store. A certificate chain is trusted if any of the collated trust managers trusts it.
 */
public class CompositeTrustManager implements X509TrustManager {
    /**
     * Ordered and with no nulls. The order decides which manager is asked first, and
     * getAcceptedIssuers joins the issuers in this order.
     */
    private final List<X509TrustManager> trustManagers;

    private CompositeTrustManager(List<X509TrustManager> orderedTrustManagers) {
        // Removing nulls here is what lets every factory helper return null for an unavailable
        // source.
        trustManagers = Collections.unmodifiableList(orderedTrustManagers.stream().filter(Objects::nonNull).collect(Collectors.toList()));
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // With an empty list the loop never runs and every chain is rejected. Only
        // CertificateException moves on to the next manager; other exceptions reach the caller.
        for (X509TrustManager tm : trustManagers) {
            try {
                tm.checkClientTrusted(chain, authType);
                return; // expect no exception to mean success
            } catch (CertificateException e) {
                // try next one
            }
        }
        throw new CertificateException("None of the TrustManagers trust this certificate chain");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        // Same rule as for client chains: the first manager that does not throw accepts the chain,
        // and an empty list rejects every chain.
        for (X509TrustManager trustManager : trustManagers) {
            try {
                trustManager.checkServerTrusted(chain, authType);
                return; // expect no exception to mean success
            } catch (CertificateException e) {
                // try next one
            }
        }
        throw new CertificateException("None of the TrustManagers trust this certificate chain");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Issuers from all managers are joined in list order; a certificate held in more than one
        // store appears more than once.
        List<X509Certificate> allCerts = new ArrayList<>();
        for (X509TrustManager trustManager : trustManagers) {
            if(trustManager != null) {
                allCerts.addAll(Arrays.asList(trustManager.getAcceptedIssuers()));
            }
        }
        return allCerts.toArray(new X509Certificate[0]);
    }

    private static X509TrustManager defaultTrustManager() {
        // Passing a null KeyStore to TrustManagerFactory.init makes the factory use the JVM's
        // default trust store.
        return createTrustManagerFor(null);
    }

    private static X509TrustManager keychainTrustManager() {
        // Gives null wherever the Apple provider or KeychainStore type is missing, for example on
        // other operating systems.
        return createTrustManager("KeychainStore", "Apple");
    }

    private static List<X509TrustManager> windowsTrustManagers() {
        // Either entry may be null if the SunMSCAPI provider cannot load it; the constructor
        // filters such nulls out.
        return Arrays.asList(createTrustManager("Windows-MY", "SunMSCAPI"), createTrustManager("Windows-ROOT", "SunMSCAPI"));
    }

    /**
     * Draws trusted certificates from the Java Keystore file on the Linux filesystem
     */
    private static X509TrustManager linuxTrustManager() {
        // Tried in this order, and the first file that loads wins.
        String[] possibleCustomKeyStoreFilePaths = new String[] {
                "/etc/pki/java/cacerts",
                "/etc/ssl/certs/java/cacerts"
        };

        // Use the first of these keystore files that exists and loads
        KeyStore customKeyStore = null;
        for (String possibleCustomKeyStoreFilePath : possibleCustomKeyStoreFilePaths) {
            FileInputStream fis = null;
            try {
                File customKeyStoreFile = new File(possibleCustomKeyStoreFilePath);
                if (customKeyStoreFile.isFile()) {
                    fis = new FileInputStream(possibleCustomKeyStoreFilePath);
                    customKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    // A null password loads the store without checking its integrity.
                    customKeyStore.load(fis, null);
                    fis.close();
                    // Clearing the stream after closing it means the finally block has nothing
                    // left to close; on an exception the finally block closes it instead.
                    fis = null;
                }
            } catch (IOException | CertificateException |
                    NoSuchAlgorithmException | KeyStoreException exception) {
                // A file that fails to load is dropped, so the next path is tried.
                customKeyStore = null;
            } finally {
                GeneralUtilities.attemptClose(fis);
            }
            if (customKeyStore != null) {
                break;
            }
        }

        // If no file loaded, the store is null, so this gives the same JVM default trust as
        // defaultTrustManager.
        return createTrustManagerFor(customKeyStore);
    }

    /**
     * Custom trusted certificates, specified by the user in the preferences.
     *
     * @return certificates in PEM format; the preference stores them separated by spaces, which are turned back into line breaks
     */
    @Nonnull
    private static String getCustomCertificates() {
        // A missing preference gives an empty string, which buildCustomKeyStore treats as no
        // custom certificates.
        String pref = UserEditablePreferences.getStringSettingIfNotPresent(customCertificatesPref, "");
        // Turning every space into a line break also splits the "BEGIN CERTIFICATE" and "END
        // CERTIFICATE" markers, so the next two replacements put those spaces back, leaving the
        // header, the body lines and the footer each on their own line.
        return pref.replace(' ', '\n')
                .replace("BEGIN\nCERTIFICATE", "BEGIN CERTIFICATE")
                .replace("END\nCERTIFICATE", "END CERTIFICATE");
    }

    private static List<X509TrustManager> getOsTrustManagers() {
        // Only the first matching system is used; any other system gets an empty list, leaving
        // just the default and custom managers.
        if(SystemUtilities.isLinux()) {
            return Collections.singletonList(linuxTrustManager());
        } else if(SystemUtilities.isMac()) {
            return Collections.singletonList(keychainTrustManager());
        } else if(SystemUtilities.isWindows()) {
            return windowsTrustManagers();
        }
        return Collections.emptyList();
    }

    private static X509TrustManager customTrustManager() {
        // Null means there are no usable custom certificates, and the constructor then drops the
        // null manager.
        KeyStore customKeyStore = buildCustomKeyStore();
        if(customKeyStore != null) {
            return createTrustManagerFor(customKeyStore);
        }
        return null;
    }

    private static KeyStore buildCustomKeyStore() {
        KeyStore customKeyStore = null;

        // User-specified
        String pemCustomCertificates = getCustomCertificates();
        if (!pemCustomCertificates.isEmpty()) {
            ByteArrayInputStream is = new ByteArrayInputStream(pemCustomCertificates.getBytes(StandardCharsets.UTF_8));
            try {
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                // generateCertificates reads every PEM block in the stream, so several
                // certificates can come from one preference.
                Collection<? extends Certificate> certificates = certificateFactory.generateCertificates(is);
                if (!certificates.isEmpty()) {
                    customKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    // Loading from null creates an empty store in memory, ready for entries.
                    customKeyStore.load(null);
                    for (Certificate certificate : certificates) {
                        // A random alias per entry means two certificates never overwrite each
                        // other.
                        String aliasName = "Cert-" + UUID.randomUUID();
                        try {
                            customKeyStore.setCertificateEntry(aliasName, (X509Certificate) certificate);
                        } catch (KeyStoreException e) {
                            e.printStackTrace();
                            // Skip this entry so that one bad certificate doesn't block the whole keystore.
                        }
                    }
                    // Returns null instead of an empty store when every entry failed, so
                    // customTrustManager adds nothing.
                    if (customKeyStore.size() == 0) {
                        customKeyStore = null;
                    }
                }
            } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException ignored) {
                // Any parse or store failure throws away every custom certificate, not just the
                // bad one.
                customKeyStore = null;
            }
        }
        return customKeyStore;
    }

    private static X509TrustManager createTrustManager(String keyStoreType, String provider) {
        KeyStore keyStore;
        try {
            if(provider == null) {
                keyStore = KeyStore.getInstance(keyStoreType);
            } else {
                keyStore = KeyStore.getInstance(keyStoreType, provider);
            }
            keyStore.load(null);
        } catch (KeyStoreException | NoSuchProviderException | CertificateException | NoSuchAlgorithmException | IOException e) {
            return null;
        }
        return createTrustManagerFor(keyStore);
    }

    private static X509TrustManager createTrustManagerFor(KeyStore keyStore) {
        TrustManagerFactory trustManagerFactory;
        try {
            trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        try {
            // A null keyStore here means the JVM default trust store, which is how
            // defaultTrustManager and linuxTrustManager get default trust.
            trustManagerFactory.init(keyStore);
        } catch (KeyStoreException e) {
            return null;
        }

        X509TrustManager customX509TrustManager = null;
        // Takes the first X509TrustManager the factory returns; the result stays null if there is
        // none.
        for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                customX509TrustManager = (X509TrustManager) trustManager;
                break;
            }
        }

        return customX509TrustManager;
    }
    
    private static final String customCertificatesPref = "SSL.CustomTrustedCertificates";

    /**
     * Installs a default SSL socket factory that trusts the JVM's default trust store, the OS certificate stores
     * (unless disabled in the preferences) and the user's custom trusted certificates.
     */
    public static void installDefaultSslFactory() {
        // Order matters: the JVM store is asked first, then the OS stores, then the user's
        // certificates.
        List<X509TrustManager> trustManagers = new ArrayList<>();

        // Put the default JVM trust store first
        trustManagers.add(defaultTrustManager());

        // Load in OS-specific keychains
        if (UserEditablePreferences.getBooleanSettingIfNotPresent("SSL.useOsKeystore", true)) {
            trustManagers.addAll(getOsTrustManagers());
        }

        // Also the custom set by a user
        trustManagers.add(customTrustManager());

        // Any null entries in the list, from unavailable stores, are dropped by the constructor.
        CompositeTrustManager compositeTrustManager = new CompositeTrustManager(trustManagers);
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Only trust is customised; the nulls leave the key managers and the random source to
            // the provider defaults.
            sslContext.init(null, new TrustManager[]{compositeTrustManager}, null);
            // HttpsURLConnection instances created after this call use the new factory.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            // If the context cannot be built, the error is only printed and the earlier default
            // socket factory stays in place.
            e.printStackTrace();
        }
    }
}
