/*
 * Builds the connection form for a database server reached over a web service, covering host,
 * protocol, context name, port and proxy options, and turns those options into a service URL and a
 * ServerClient backend. Ticking SSL swaps the disabled protocol and port values. Editing the host
 * moves any protocol, port or context typed into it into their own options, leaving only the host
 * name. createBackend reads the options when a connection is made, after updating the no-proxy
 * list.
 */
package com.nordedex.plugins.serverDatabase.webservice.client;

import com.nordedex.geneious.privateApi.NetworkUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.plugins.serverDatabase.ConnectionMethodOptions;
import com.nordedex.plugins.serverDatabase.ServerDatabaseBackend;
import com.nordedex.plugins.serverDatabase.DatabaseExceptionHandler;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.xml.ws.WebServiceException;

public class ServerConnectionOptions extends ConnectionMethodOptions {

    private final BooleanOption httpsOption;
    private final IntegerOption portOption;
    private final BooleanOption customPortOption;
    private final BooleanOption customContextOption;
    private final StringOption contextOption;
    private final StringOption protocolOption;
    public final StringOption hostOption;

    private final BooleanOption ignoreProxyOption;

    private static final String DEFAULT_CONTEXT_NAME = "GeneiousServer";

    public ServerConnectionOptions(String prefix) {
        super(prefix);

        // Each begin/endAlignHorizontally pair lays out one labelled row. The host row holds the
        // protocol, the host field and the SSL box.
        beginAlignHorizontally("Host:", false);
        protocolOption = addStringOption("protocol","","http://");
        protocolOption.setNumberOfColumns(4);
        // The protocol field stays disabled; its disabled value comes from applySslDefaults.
        protocolOption.setEnabled(false);
        hostOption = addStringOption("host", "", "");
        httpsOption = addBooleanOption("https", "Use SSL", false);
        endAlignHorizontally();

        beginAlignHorizontally("Context:", false);
        contextOption = addStringOption("contextName", "", "");
        contextOption.setDisabledValue(DEFAULT_CONTEXT_NAME);
        customContextOption = addBooleanOption("custom_context", "Custom", false);
        customContextOption.addDependent(contextOption, true);
        endAlignHorizontally();

        beginAlignHorizontally("Port:", false);
        // The range 0 to 65535 covers every valid TCP port number.
        portOption = addIntegerOption("port", "", 0, 0, 65535);
        customPortOption = addBooleanOption("custom_port", "Custom", false);
        customPortOption.addDependent(portOption, true);
        endAlignHorizontally();

        // Runs once before the listener is attached, so the disabled protocol and port values
        // exist from the start, and then again on every SSL change.
        applySslDefaults();
        httpsOption.addChangeListener(this::applySslDefaults);
        hostOption.addChangeListener(this::onHostChanged);

        ignoreProxyOption = addBooleanOption("ignoreProxy", "Ignore Geneious proxy setting", true);
        ignoreProxyOption.setDescription("Ignores the Geneoius proxy setting available in Preferences (Connection Settings) " +
                "when making a connection to the database.  This should be enabled when the database server is hosted inside a " +
                "local network so the connection doesn't go through a proxy server that is  meant for accessing external resources.");
        ignoreProxyOption.setAdvanced(true);
    }

    @Override
    protected String getHost() {
        return hostOption.getValue();
    }

    private void applySslDefaults() {
        Boolean useSsl = httpsOption.getValue();
        protocolOption.setDisabledValue(useSsl ? "https://" : "http://");
        portOption.setDisabledValue(useSsl ? 8443 : 8080);
    }

    private void onHostChanged() {
        stripProtocolFromHost();
        parseHostAndPort();
    }

    private void parseHostAndPort() {
        String value = hostOption.getValue();
        // Trace for "srv:9000/ctx": the parts are "srv" and "9000/ctx", and the slash is at index
        // 4. Port 9000 and context "ctx" are set with their Custom boxes ticked, and the host
        // becomes "srv".
        if(value.contains(":")) {
            String[] parts = value.split(":");
            if(parts.length > 1) {
                String portAndPath = parts[1];
                int firstSlash = portAndPath.indexOf("/");
                // Port and context are read only when a slash follows with text after it. For
                // "srv:9000" or "srv:9000/", only the host is cut back to "srv".
                if (firstSlash != -1 && firstSlash != portAndPath.length() - 1) {
                    try {
                        int port = Integer.parseInt(portAndPath.substring(0, firstSlash));
                        // A port equal to the current value leaves its Custom box unchanged.
                        if (port != portOption.getValue()) {
                            customPortOption.setValue(true);
                            portOption.setValue(port);
                        }
                    } catch (NumberFormatException ex) {
                        // Invalid port. We're still setting the host to stripped value
                    }
                    String contextName = portAndPath.substring(firstSlash + 1);
                    if (!contextName.equals(contextOption.getValue())) {
                        customContextOption.setValue(true);
                        contextOption.setValue(contextName);
                    }
                }
                hostOption.setValue(parts[0]);
            }
        }
    }

    private void stripProtocolFromHost() {
        String value = hostOption.getValue();
        for (String prefix : new String[]{"http://", "https://"}) {
            if(value.startsWith(prefix)) {
                httpsOption.setValue(prefix.equals("https://"));
                hostOption.setValue(value.substring(prefix.length()));
            }
        }
    }
    
    @Override
    public String getServerUrl() {
        // Joined without checks: protocol, host, a colon, the port, a slash, the context, then the
        // fixed service path. For example, host srv, port 8080 and context ctx give srv:8080/ctx/
        // after the protocol.
        return protocolOption.getValue() + hostOption.getValue() + ":" + portOption.getValue() + "/" + contextOption.getValue() + "/services/GeneiousDatabaseWebService?wsdl";
    }

    @Override
    protected String getServerName() {
        String host = hostOption.getValue().trim();
        if(host.length() > 1 && host.charAt(host.length() - 1) == '/') {    // Remove trailing slash
            host = host.substring(0, host.length()-1);
        }
        int lastSlash = host.lastIndexOf("/");
        if(lastSlash != -1 && lastSlash < host.length() - 1) {  // For cases where protocol has been included
            return host.substring(lastSlash + 1);
        }
        if(host.contains("://") && !host.endsWith("://")) { // Strip protocol
            host = host.substring(host.indexOf("://") + "://".length());
        }
        // Uses the last colon, so only a trailing port is removed.
        int portIndex = host.lastIndexOf(':');
        if(portIndex != -1) {
            return host.substring(0, portIndex);
        }
        return host;
    }

    @Override
    public ServerDatabaseBackend createBackend(DatabaseExceptionHandler errorHandler) throws DatabaseServiceException {
        // Adds the host to the no-proxy list when Ignore proxy is ticked and removes it otherwise,
        // before any connection is built.
        if((boolean)ignoreProxyOption.getValue()) {
            NetworkUtilities.addLoginHostToNoProxy(hostOption.getValue());
        } else {
            NetworkUtilities.removeLoginHostFromNoProxy(hostOption.getValue());
        }
        String server = getServerUrl();

        try {
            // Each failure becomes a DatabaseServiceException whose message names the URL or the
            // bad options. A WebServiceException caused by a URISyntaxException is reported as an
            // invalid URL.
            URL url = new URL(server);
            String username = (String) usernameOption.getValue();
            String password = passwordOption.getPassword();
            return new ServerClient(url, username, password, errorHandler);
        } catch (MalformedURLException ex) {
            throw new DatabaseServiceException(ex, "Error in server URL, check that name and port are correct in " + server, false);
        } catch (WebServiceException wse) {
            if(wse.getCause() instanceof URISyntaxException) {
                throw new DatabaseServiceException(wse, "Invalid URL " + server, false);
            }
            throw new DatabaseServiceException(wse, wse.getMessage(), false);
        } catch (IllegalArgumentException e) {
            throw new DatabaseServiceException(e, "Invalid options: " + e.getMessage(), false);
        }
    }

    @Override
    protected JPanel createPanel() {
        // The cast requires the port option's component to be a JSpinner.
        JSpinner spinner = (JSpinner) portOption.getComponent();
        // Don't group the digits of the port number
        JComponent editor = spinner.getEditor();
        // With a grouping size of 0, the editor shows 8443 rather than 8,443.
        if(editor instanceof JSpinner.NumberEditor) {
            ((JSpinner.NumberEditor) editor).getFormat().setGroupingSize(0);
            spinner.invalidate();
        }
        return super.createPanel();
    }

    public void setContextName(String contextName) {
        // A null, blank or default context name clears both the Custom box and the value. Any
        // other name is stored as a custom context.
        if(contextName == null || contextName.trim().length() <= 0 || contextName.equals(DEFAULT_CONTEXT_NAME)) {
            customContextOption.setValue(false);
            contextOption.setValue("");
        } else {
            customContextOption.setValue(true);
            contextOption.setValue(contextName);
        }
    }
}
