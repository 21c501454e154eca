/*
 * Runs the activation utility for Activation, supplying proxy settings and deciding whether the
 * license source is reset after a run. Instances built with mayWriteToTrustedStorage true reset
 * the license API when execute finishes, whether it returned or threw, so later license reads
 * reflect changes to trusted storage. Instances built with it false skip that reset.
 */
package com.nordedex.iseek.license.flexnetactivation;

import com.nordedex.activation.ActivationExecution;
import com.nordedex.activation.OutputListener;
import com.nordedex.activation.ProxyInfo;
import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.license.FlexnetLicenseApi;
import com.nordedex.iseek.standard.preferences.ProxySettings;
import com.nordedex.iseek.standard.preferences.AppSettings;

import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;

public class ApplicationActivationExecution extends ActivationExecution {
    private final boolean mayWriteToTrustedStorage;

    protected ApplicationActivationExecution(boolean mayWriteToTrustedStorage) {
        super("activation", "appactutil");
        this.mayWriteToTrustedStorage = mayWriteToTrustedStorage;
    }

    /**
     * Uses the first proxy the default selector picks for a fixed web address, plus credentials
     * from the proxy settings. On Windows, with no proxy, or when the first proxy has no socket
     * address, as with a direct connection, an empty ProxyInfo is returned.
     */
    protected ProxyInfo getProxy() {
        ProxySettings proxySettings = AppSettings.getProxySettings();
        URI uri = URI.create("http://www.activation.example");
        List<Proxy> proxies = ProxySelector.getDefault().select(uri);

        if(SystemUtilities.isWindows() || proxies.size() == 0 || !(proxies.get(0).address() instanceof InetSocketAddress)) {
            return new ProxyInfo();
        }

        Proxy environmentProxy = proxies.get(0);
        InetSocketAddress address = (InetSocketAddress)environmentProxy.address();
        ProxyInfo proxyInfo = new ProxyInfo(address.getHostName(), address.getPort() + "");
        PasswordAuthentication auth = proxySettings.getProxyCredentials();
        if(auth != null) {
            proxyInfo.setCredentials(auth.getUserName(), new String(auth.getPassword()));
        }
        return proxyInfo;
    }

    @Override
    public void execute(String[] commandArray, boolean talksToOps, OutputListener outputListener) throws DocumentOperationException {
        try {
            super.execute(commandArray, talksToOps, outputListener);
        } finally {
            // The log line is written after every run, even when no reset follows.
            ActivityLog.log("Clearing license source at end of activation");
            if(mayWriteToTrustedStorage) {
                FlexnetLicenseApi.reset();
            }
        }
    }
}
