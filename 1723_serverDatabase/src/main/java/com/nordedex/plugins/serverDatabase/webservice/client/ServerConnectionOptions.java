/*
 * Holds the settings for connecting to a database web service (protocol, host, SSL, context, port,
 * proxy bypass) and turns them into a WebServiceAccessor. The constructor builds the visible
 * fields and a set of hidden flags recording which values an administrator supplied, then wires
 * the listeners. Host edits are normalised by stripping a protocol and splitting off port and
 * context. SSL and admin-port changes recompute the defaults, and admin flags lock fields.
 * getServiceUrl joins the current values into the WSDL address that createAccessor uses, after it
 * updates the no-proxy list for the host.
 */
package com.nordedex.plugins.serverDatabase.webservice.client;

import com.nordedex.geneious.privateApi.NetworkUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.serverDatabase.ConnectionContext;
import com.nordedex.plugins.serverDatabase.ConnectionMethodOptions;
import com.nordedex.plugins.serverDatabase.DatabaseAccessor;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DecimalFormat;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.xml.ws.WebServiceException;

/**
 * Stores server details.
 * Checks that the required values have been entered.
 * Has a method to create a WebServiceAccessor using a particular set of server details.
 */
public class ServerConnectionOptions extends ConnectionMethodOptions {
    public final static String DEFAULT_CONTEXT = "GeneiousServer";
    private final StringOption protocolOption;
    public final StringOption hostOption;
    private final BooleanOption sslOption;
    private final StringOption contextOption;
    private final BooleanOption customContextOption;
    private final IntegerOption portOption;
    private final BooleanOption customPortOption;
    private final BooleanOption adminCreatedOption;

    private final BooleanOption hostAdminProvidedOption;
    private final BooleanOption sslAdminProvidedOption;
    private final BooleanOption contextAdminProvidedOption;
    private final BooleanOption portAdminProvidedOption;
    private final IntegerOption portFromAdminOption;
    private final StringOption contextFromAdminOption;
    private final BooleanOption ignoreProxyOption;

    public static final String HOST_PREF = "host";
    public static final String HTTPS_PREF = "https";
    public static final String CONTEXT_NAME_PREF = "contextName";
    public static final String CONTEXT_FROM_ADMIN_PREF = "contextFromAdmin";
    public static final String PORT_PREF = "port";
    public static final String CONTEXT_ADMIN_PROVIDED_PREF = "contextAdminProvided";
    public static final String CUSTOM_CONTEXT_PREF = "custom_context";

    public ServerConnectionOptions(String preferenceNameSuffix) {
        super(preferenceNameSuffix);

        beginAlignHorizontally("Host:", false);
        // Always disabled, so its text is the disabled value that updateDefaults derives from the
        // SSL flag.
        protocolOption = addStringOption("protocol", "", "http://");
        protocolOption.setNumberOfColumns(4);
        protocolOption.setEnabled(false);
        hostOption = addStringOption(HOST_PREF, "", "");
        sslOption = addBooleanOption(HTTPS_PREF, "Use SSL", false);
        endAlignHorizontally();

        beginAlignHorizontally("Context:", false);
        contextOption = addStringOption(CONTEXT_NAME_PREF, "", DEFAULT_CONTEXT);
        // Context is enabled only while Custom is checked; otherwise it reads as DEFAULT_CONTEXT.
        contextOption.setDisabledValue(DEFAULT_CONTEXT);
        customContextOption = addBooleanOption(CUSTOM_CONTEXT_PREF, "Custom", false);
        customContextOption.addDependent(contextOption, true);
        endAlignHorizontally();

        beginAlignHorizontally("Port:", false);
        // Accepts 0 to 65535; while Custom is unchecked its value comes from the disabled value
        // set in updateDefaults.
        portOption = addIntegerOption(PORT_PREF, "", 0, 0, 65535);
        customPortOption = addBooleanOption("custom_port", "Custom", false);
        customPortOption.addDependent(portOption, true);
        endAlignHorizontally();

        hostOption.addChangeListener(this::onHostChanged);


        // These hidden flags keep their values through restore-defaults because
        // setRestoreDefaultApplies is false.
        adminCreatedOption = addBooleanOption("adminCreated", "Created by an Administrator", false);
        adminCreatedOption.setVisible(false);
        adminCreatedOption.setRestoreDefaultApplies(false);

        hostAdminProvidedOption = addBooleanOption("hostAdminProvided", "Is host provided by administrator", false);
        hostAdminProvidedOption.setVisible(false);
        hostAdminProvidedOption.setRestoreDefaultApplies(false);

        sslAdminProvidedOption = addBooleanOption("useSSLAdminProvided", "Is useSSL provided by administrator", false);
        sslAdminProvidedOption.setVisible(false);
        sslAdminProvidedOption.setRestoreDefaultApplies(false);

        contextAdminProvidedOption = addBooleanOption(CONTEXT_ADMIN_PROVIDED_PREF, "Is Context provided by administrator", false);
        contextAdminProvidedOption.setVisible(false);
        contextAdminProvidedOption.setRestoreDefaultApplies(false);

        portAdminProvidedOption = addBooleanOption("portAdminProvided", "Is Port provided by administrator", false);
        portAdminProvidedOption.setVisible(false);
        portAdminProvidedOption.setRestoreDefaultApplies(false);

        portFromAdminOption = addIntegerOption("portFromAdmin", "Port provided by an admin through geneious.properties", 0);
        portFromAdminOption.setVisible(false);
        portFromAdminOption.setRestoreDefaultApplies(false);

        contextFromAdminOption = addStringOption("contextFromAdmin", "Context provided by an admin through geneious.properties", "");
        contextFromAdminOption.setVisible(false);
        contextFromAdminOption.setRestoreDefaultApplies(false);

        // Run once before the listeners are attached so protocol and port defaults exist from the
        // start.
        updateDefaults();

        sslOption.addChangeListener(this::updateDefaults);
        portAdminProvidedOption.addChangeListener(this::updateDefaults);

        // With false as the condition, these fields are enabled only while the configuration is
        // not admin-created.
        adminCreatedOption.addDependent(hostOption, false);
        adminCreatedOption.addDependent(sslOption, false);
        adminCreatedOption.addDependent(contextOption, false);
        adminCreatedOption.addDependent(customContextOption, false);
        adminCreatedOption.addDependent(portOption, false);
        adminCreatedOption.addDependent(customPortOption, false);

        adminCreatedOption.addChangeListener(() -> {
            // Only acts on true; clearing the flag does not re-enable the fields here.
            if (adminCreatedOption.getValue()) {
                disableEditing();
            }
        });

        // An admin-provided SSL value locks the checkbox; clearing the flag unlocks it and resets
        // it to its default of false.
        sslAdminProvidedOption.addChangeListener(() -> {
            boolean adminProvided = this.sslAdminProvidedOption.getValue();
            sslOption.setEnabled(!adminProvided);
            sslOption.setRestoreDefaultApplies(!adminProvided);
            if(!adminProvided) {
                sslOption.restoreDefault(); //if admin not provided then restore default (false in this case)
            }
        });

        contextAdminProvidedOption.addChangeListener(() -> {
            boolean adminProvided = contextAdminProvidedOption.getValue();
            contextOption.setRestoreDefaultApplies(!adminProvided);
            if(adminProvided) {
                // Custom is shown as checked when locked, so the admin-supplied context is used
                // instead of the default.
                customContextOption.setDisabledValue(true);
            } else {
                contextOption.restoreDefault(); //if admin not provided then restore default
            }
        });

        portAdminProvidedOption.addChangeListener(() -> {
            boolean adminProvided = portAdminProvidedOption.getValue();
            portOption.setRestoreDefaultApplies(!adminProvided);
            if(adminProvided) {
                // Custom is shown as checked when locked, so the admin-supplied port is used
                // instead of the SSL-based default.
                customPortOption.setDisabledValue(true);
            } else {
                portOption.restoreDefault(); //if admin not provided then restore default
            }
        });

        // Defaults to true and sits among the advanced options.
        ignoreProxyOption = addBooleanOption("ignoreProxy", "Ignore Geneious proxy setting", true);
        ignoreProxyOption.setDescription("Ignores the Geneious proxy setting available in Preferences (Connection Settings) when making a connection to the database.  This should be enabled when the database server is hosted inside a local network so the connection doesn't go through a proxy server that is  meant for accessing external resources.");
        ignoreProxyOption.setAdvanced(true);
    }


    public void setAdminCreated(boolean adminCreated) {
        this.adminCreatedOption.setValue(adminCreated);
    }

    @Override
    public final String getConnectionKey() {
        // Every admin-created configuration shares one fixed key, whatever its host or user.
        return adminCreatedOption.getValue() ? "adminGSConfiguration@ANY_CONNECTION" : super.getConnectionKey();
    }

    @Override
    public String getHost() {
        return hostOption.getValue();
    }

    private void updateDefaults() {
        Boolean ssl = sslOption.getValue();
        protocolOption.setDisabledValue(ssl ? "https://" : "http://");
        if(this.portAdminProvidedOption.getValue()) {
            portOption.setDisabledValue(portFromAdminOption.getValue());
        } else {
            portOption.setDisabledValue(ssl ? 8443 : 8080);
        }
    }

    private void onHostChanged() {
        // The protocol is stripped first so its "://" colon does not confuse the port split.
        stripProtocolFromHost();
        parseHostAndPort();
    }

    /**
     * Trace "db:9443/ctx": split gives "db" and "9443/ctx", the slash at index 4 is not last, so
     * port 9443, context "ctx" and host "db". For "db:9443" or "db:9443/" port and context are
     * left alone, but the host still becomes "db".
     */
    private void parseHostAndPort() {
        String host = hostOption.getValue();
        if(host.contains(":")) {
            String[] split = host.split(":");
            if(split.length > 1) {
                String afterColon = split[1];
                int indexOfSlash = afterColon.indexOf("/");
                if(indexOfSlash != -1 && indexOfSlash != afterColon.length() - 1) {
                    try {
                        int port = Integer.parseInt(afterColon.substring(0, indexOfSlash));
                        // A port that matches the current value is not written again, so Custom
                        // stays as it was.
                        if(port != portOption.getValue()) {
                            customPortOption.setValue(true);
                            portOption.setValue(port);
                        }
                    } catch (NumberFormatException ex) {
                        //do nothing
                    }

                    String context = afterColon.substring(indexOfSlash + 1);
                    if(!context.equals(contextOption.getValue())) {
                        customContextOption.setValue(true);
                        contextOption.setValue(context);
                    }
                }
                hostOption.setValue(split[0]);
            }
        }
    }

    private void stripProtocolFromHost() {
        String host = hostOption.getValue();
        // The host is read once before the loop, and the SSL flag follows whichever prefix
        // matched.
        for(String prefix : new String[]{"http://", "https://"}) {
            if(host.startsWith(prefix)) {
                sslOption.setValue(prefix.equals("https://"));
                hostOption.setValue(host.substring(prefix.length()));
            }
        }
    }

    @Override
    public String getServiceUrl() {
        return protocolOption.getValue() + hostOption.getValue() + ":" + portOption.getValue() + "/" + contextOption.getValue() + "/services/GeneiousDatabaseWebService?wsdl";
    }

    @Override
    protected String getDisplayUrl() {
        return getServiceUrl();
    }

    @Override
    protected String getHostName() {
        String hostname = hostOption.getValue().trim();

        // Strip trailing / if present
        if (hostname.length() > 1 && hostname.charAt(hostname.length() - 1) == '/') {
            hostname = hostname.substring(0, hostname.length() - 1);
        }

        // Host name might be "http://host:port/context".  Return just the context
        int lastSlash = hostname.lastIndexOf("/");
        if (lastSlash != -1 && lastSlash < hostname.length()-1) {
            return hostname.substring(lastSlash+1);
        }

        // Remove protocol if present, without doing anything silly if host name is ://
        if (hostname.contains("://") && !hostname.endsWith("://")) {
            hostname = hostname.substring(hostname.indexOf("://")+3);
        }

        // Strip port number if present
        int lastColon = hostname.lastIndexOf(':');
        if (lastColon != -1) {
                return hostname.substring(0, lastColon);
        }
        return hostname;
    }

    @Override
    public DatabaseAccessor createAccessor(ConnectionContext connectionContext) throws DatabaseServiceException {
        // The no-proxy list is updated before the URL is built, so it changes even if the accessor
        // cannot be created.
        if(ignoreProxyOption.getValue()) {
            NetworkUtilities.addLoginHostToNoProxy(hostOption.getValue());
        } else {
            NetworkUtilities.removeLoginHostFromNoProxy(hostOption.getValue());
        }
        String serviceUrlString = getServiceUrl();
        // Malformed URLs, web service failures and bad arguments all become
        // DatabaseServiceException; a URISyntaxException cause is reported as an invalid URL.
        try {
            URL serviceUrl = new URL(serviceUrlString);
            String username = this.usernameOption.getValue();
            return new WebServiceAccessor(serviceUrl, username, passwordOption.getPassword(), connectionContext);
        } catch (MalformedURLException e) {
            throw new DatabaseServiceException(e, "Error in server URL, check that name and port are correct in " + serviceUrlString, false);
        }
        catch(WebServiceException ex) {
            String message = ex.getCause() instanceof URISyntaxException ? "Invalid URL " + serviceUrlString : ex.getMessage();
            throw new DatabaseServiceException(ex, message, false);
        } catch (IllegalArgumentException e) {
            throw new DatabaseServiceException(e, "Invalid options: " + e.getMessage(), false);
        }
    }

    @Override
    protected JPanel createPanel() {
        // Grouping size 0 shows a port as 8443 rather than "8,443". The cast assumes the port
        // component is a JSpinner.
        JSpinner portSpinner = (JSpinner) portOption.getComponent();
        JComponent jSpinner = portSpinner.getEditor();
        if(jSpinner instanceof JSpinner.NumberEditor) {
            DecimalFormat format = ((JSpinner.NumberEditor)jSpinner).getFormat();
            format.setGroupingSize(0);
            portSpinner.invalidate();
        }
        return super.createPanel();
    }

    @Override
    public String verifyOptionsAreValid() {
        boolean missingUsername = usernameOption.getValue().isEmpty();
        boolean missingHost = hostOption.getValue().isEmpty();
        boolean missingBoth = missingUsername && missingHost;
        String message = null;
        if(missingUsername || missingHost) {
            StringBuilder builder = new StringBuilder();
            builder.append("The following required field");
            builder.append(missingBoth ? "s are" : " is");
            builder.append(" missing: ");
            builder.append(missingUsername ? "Username" : "");
            builder.append(missingBoth ? " and " : "");
            builder.append(missingHost ? "Host" : "");
            message = builder.toString();
        }
        return message;
    }


    public void setHost(String host) {
        this.hostOption.setValue(host);
    }

    public void setHostAdminProvided(boolean adminProvided) {
        this.hostAdminProvidedOption.setValue(adminProvided);
    }

    public void setSslAdminProvided(boolean adminProvided) {
        this.sslAdminProvidedOption.setValue(adminProvided);
    }

    public void setContextAdminProvided(boolean adminProvided) {
        this.contextAdminProvidedOption.setValue(adminProvided);
    }

    public void setPortAdminProvided(boolean adminProvided) {
        this.portAdminProvidedOption.setValue(adminProvided);
    }

    public void setSsl(boolean ssl, boolean adminProvided) {
        // Value and disabled value are both set so the choice reads the same whether the field is
        // enabled or locked. The admin flag is set last so its listener sees the new value.
        this.sslOption.setValue(ssl);
        this.sslOption.setDisabledValue(ssl);
        setSslAdminProvided(adminProvided);
    }

    public void setContext(String context, boolean adminProvided) {
        contextOption.setValue(context);
        contextOption.setDisabledValue(context);
        // Only admin-provided contexts are kept in the hidden contextFromAdmin field.
        if(adminProvided) {
            contextFromAdminOption.setValue(context);
        }
        setContextAdminProvided(adminProvided);
    }

    public void setPort(int port, boolean adminProvided) {
        this.portOption.setValue(port);
        portOption.setDisabledValue(port);
        // An admin-provided port is also copied to portFromAdmin, which updateDefaults uses as the
        // disabled port.
        if(adminProvided) {
            portFromAdminOption.setValue(port);
        }
        setPortAdminProvided(adminProvided);
    }

    /**
     * Locks the six editable connection fields; the protocol field is already disabled, and the
     * proxy option stays editable.
     */
    public void disableEditing() {
        hostOption.setEnabled(false);
        sslOption.setEnabled(false);
        contextOption.setEnabled(false);
        customContextOption.setEnabled(false);
        portOption.setEnabled(false);
        customPortOption.setEnabled(false);
    }

}
