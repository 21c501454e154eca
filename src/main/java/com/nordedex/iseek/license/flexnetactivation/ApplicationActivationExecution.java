/*
 * Runs the "appactutil" activation utility through the base execution class and adds two things.
 * Instances created for activation clear the cached license source after every run, so later reads
 * go back to trusted storage. Proxy settings for networked runs come from the JVM's default proxy
 * selector, plus any credentials stored in the connection preferences.
 */
package com.nordedex.iseek.license.flexnetactivation;

import com.nordedex.activation.ActivationExecution;
import com.nordedex.activation.OutputListener;
import com.nordedex.activation.ProxySettings;
import com.nordedex.geneious.common.logging.ApplicationLog;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.license.LicenseSources;
import com.nordedex.iseek.standard.preferences.ConnectionPreferences;
import com.nordedex.iseek.standard.preferences.PreferencesRegistry;

import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;

/**
 * Runs the activation utility with the given arguments and, when trusted storage may have been written,
 * clears the license source afterwards.
 */
public class ApplicationActivationExecution extends ActivationExecution {
    /**
     * True only for instances that may change trusted storage; read-only runs such as views leave
     * the license source alone.
     */
    private final boolean mayWriteToTrustedStorage;

    protected ApplicationActivationExecution(boolean isActivation){
        super("activation", "appactutil");

        mayWriteToTrustedStorage = isActivation;
    }

    @Override
    public void execute(String[] commands, boolean withNetwork, OutputListener callback) throws DocumentOperationException {
        try {
            super.execute(commands, withNetwork, callback);
        }
        finally {
            // clear the license source so that it is read again from trusted storage
            ApplicationLog.log("Clearing license source at end of activation");
            // This sits in a finally block, so it runs whether or not the utility call throws, and
            // a failed activation still forces a reread.
            if(mayWriteToTrustedStorage) {
                LicenseSources.clearLicenseSource();
            }
        }
    }

    /*
    Get proxy from default setting by Geneious
    */
    protected ProxySettings getProxy(){
        ConnectionPreferences pp = new ConnectionPreferences();
        List<Proxy> proxyList = ProxySelector.getDefault().select(URI.create("http://www.licensing.example"));
        // Empty settings are returned on Windows, when no proxy is listed, or when the first proxy
        // has no socket address, as with Proxy.NO_PROXY.
        if (SystemUtilities.isWindows() || proxyList.size() == 0 || !(proxyList.get(0).address() instanceof InetSocketAddress)) {
            return new ProxySettings();
        }
        InetSocketAddress address = (InetSocketAddress) proxyList.get(0).address();
        // Only the first proxy is used; its port is passed as text, so port 8080 becomes "8080".
        ProxySettings proxy = new ProxySettings(address.getHostName(), ""+address.getPort());
        PasswordAuthentication pa = pp.getProxyAuthentication();
        if(pa!=null) {
            proxy.setCredentials(pa.getUserName(), String.valueOf(pa.getPassword()));
        }
        return proxy;
    }
}
