/*
 * Builds the connection form for a web-service server database: protocol, host, SSL, context and
 * port, plus hidden flags recording which values an administrator supplied. Change listeners keep
 * these consistent. A typed host is stripped of any protocol and split on its port and context.
 * SSL switches the protocol and the default port shown when the port is not custom. The admin
 * flags lock fields or restore their defaults. buildServiceUrl joins the fields into a WSDL
 * address, which createServiceAccessor turns into a WebServiceConnection after updating the
 * no-proxy host list.
 */
package com.nordedex.plugins.serverDatabase.webservice.client;

import com.nordedex.geneious.privateApi.NetworkUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.serverDatabase.ConnectionMethodOptions;
import com.nordedex.plugins.serverDatabase.ConnectionSettings;
import com.nordedex.plugins.serverDatabase.DatabaseAccessor;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.xml.ws.WebServiceException;

public class ServerConnectionOptions extends ConnectionMethodOptions {
    private final Options.StringOption protocolOption;
    public final Options.StringOption hostOption;

    private final Options.BooleanOption sslOption;

    private final Options.StringOption contextOption;
    private final Options.BooleanOption customContextOption;
    private final Options.IntegerOption portOption;
    private final Options.BooleanOption customPortOption; //If false, then the defaults of the sslOption will be used

    /**
     * When true, getSettingsKey switches to a fixed shared key and disableFields locks the
     * editable fields.
     */
    private final Options.BooleanOption adminCreatedOption;
    private final Options.BooleanOption hostAdminProvidedOption;
    private final Options.BooleanOption sslAdminProvidedOption;
    private final Options.BooleanOption contextAdminProvidedOption;
    private final Options.BooleanOption portAdminProvidedOption;
    /**
     * Holds the administrator's port so updatePortDefaults can show it as the non-custom port
     * whichever SSL setting is chosen.
     */
    private final Options.IntegerOption portFromAdminOption;
    private final Options.StringOption contextFromAdminOption;

    private final Options.BooleanOption ignoreProxyOption;

    // Default context name and option keys
    public static final String DEFAULT_CONTEXT = "GeneiousServer";
    public static final String HOST_KEY = "host";
    public static final String SSL_KEY = "https";
    public static final String CONTEXT_NAME_KEY = "contextName";
    public static final String CONTEXT_FROM_ADMIN_KEY = "contextFromAdmin";
    public static final String PORT_KEY = "port";
    public static final String CONTEXT_ADMIN_PROVIDED_KEY = "contextAdminProvided";
    public static final String CUSTOM_CONTEXT_KEY = "custom_context";

    public ServerConnectionOptions(String settingsSuffix) {
        super(settingsSuffix);

        beginAlignHorizontally("Host:", false);
        protocolOption = addStringOption("protocol", "", "http://");
        protocolOption.setNumberOfColumns(4);
        protocolOption.setEnabled(false);
        hostOption = addStringOption(HOST_KEY, "", "");
        sslOption = addBooleanOption(SSL_KEY, "Use SSL", false);
        endAlignHorizontally();

        beginAlignHorizontally("Context:", false);
        contextOption = addStringOption(CONTEXT_NAME_KEY, "", DEFAULT_CONTEXT);
        // While Custom is unchecked, the context field shows DEFAULT_CONTEXT.
        contextOption.setDisabledValue(DEFAULT_CONTEXT);
        customContextOption = addBooleanOption(CUSTOM_CONTEXT_KEY, "Custom", false);
        customContextOption.addDependent(contextOption, true);
        endAlignHorizontally();

        beginAlignHorizontally("Port:", false);
        // Accepts 0 to 65535; while Custom is unchecked, the field shows the disabled value from
        // updatePortDefaults instead of this 0.
        portOption = addIntegerOption(PORT_KEY, "", 0,0,65535);
        customPortOption = addBooleanOption("custom_port", "Custom", false);
        customPortOption.addDependent(portOption, true);
        endAlignHorizontally();

        hostOption.addChangeListener(this::onHostChanged);

        adminCreatedOption = addBooleanOption("adminCreated", "Created by an Administrator", false);
        adminCreatedOption.setVisible(false);
        // Each hidden admin option opts out of restore-defaults, so resetting the form keeps what
        // the administrator supplied.
        adminCreatedOption.setRestoreDefaultApplies(false);

        hostAdminProvidedOption = addBooleanOption("hostAdminProvided", "Is host provided by administrator", false);
        hostAdminProvidedOption.setVisible(false);
        hostAdminProvidedOption.setRestoreDefaultApplies(false);

        sslAdminProvidedOption = addBooleanOption("useSSLAdminProvided", "Is useSSL provided by administrator", false);
        sslAdminProvidedOption.setVisible(false);
        sslAdminProvidedOption.setRestoreDefaultApplies(false);

        contextAdminProvidedOption = addBooleanOption(CONTEXT_ADMIN_PROVIDED_KEY, "Is Context provided by administrator", false);
        contextAdminProvidedOption.setVisible(false);
        contextAdminProvidedOption.setRestoreDefaultApplies(false);

        portAdminProvidedOption = addBooleanOption("portAdminProvided", "Is Port provided by administrator", false);
        portAdminProvidedOption.setVisible(false);
        portAdminProvidedOption.setRestoreDefaultApplies(false);

        portFromAdminOption = addIntegerOption("portFromAdmin", "Port provided by an admin through geneious.properties", 0);
        portFromAdminOption.setVisible(false);
        portFromAdminOption.setRestoreDefaultApplies(false);

        contextFromAdminOption = addStringOption(CONTEXT_FROM_ADMIN_KEY, "Context provided by an admin through geneious.properties", "");
        contextFromAdminOption.setVisible(false);
        contextFromAdminOption.setRestoreDefaultApplies(false);

        updatePortDefaults();
        sslOption.addChangeListener(this::updatePortDefaults);

        portAdminProvidedOption.addChangeListener(this::updatePortDefaults);

        // Links the editable fields to adminCreated with the opposite flag to the Custom
        // checkboxes above; the listener below also calls disableFields when the flag turns true.
        adminCreatedOption.addDependent(hostOption, false);
        adminCreatedOption.addDependent(sslOption, false);
        adminCreatedOption.addDependent(contextOption, false);
        adminCreatedOption.addDependent(customContextOption, false);
        adminCreatedOption.addDependent(portOption, false);
        adminCreatedOption.addDependent(customPortOption, false);
        adminCreatedOption.addChangeListener(() -> {
            if ((Boolean) adminCreatedOption.getValue()) {
                disableFields();
            }
        });

        // While SSL is admin-provided, the checkbox is locked and skipped by restore-defaults;
        // clearing the flag unlocks it and resets it to its default of false.
        sslAdminProvidedOption.addChangeListener(() -> {
            boolean provided = (Boolean) sslAdminProvidedOption.getValue();
            sslOption.setEnabled(!provided);
            sslOption.setRestoreDefaultApplies(!provided);
            if (!provided) {
                sslOption.restoreDefault();
            }
        });


        // An admin-provided context makes the Custom checkbox read as checked when disabled;
        // clearing the flag resets the context to DEFAULT_CONTEXT.
        contextAdminProvidedOption.addChangeListener(() -> {
            boolean provided = (Boolean) contextAdminProvidedOption.getValue();
            contextOption.setRestoreDefaultApplies(!provided);
            if (provided) {
                customContextOption.setDisabledValue(true);
            } else {
                contextOption.restoreDefault();
            }

        });

        // Same handling as the context, for the port; updatePortDefaults, registered earlier on
        // the same option, also recomputes the shown default port.
        portAdminProvidedOption.addChangeListener(() -> {
            boolean provided = (Boolean) portAdminProvidedOption.getValue();
            portOption.setRestoreDefaultApplies(!provided);
            if (provided) {
                customPortOption.setDisabledValue(true);
            } else {
                portOption.restoreDefault();
            }
        });

        // Defaults to true, so the host is put on the no-proxy list unless the user changes this
        // advanced setting.
        ignoreProxyOption = addBooleanOption("ignoreProxy", "Ignore Geneious proxy setting", true);
        ignoreProxyOption.setDescription("Ignores the Geneious proxy setting available in Preferences (Connection Settings) when making a connection to the database.  This should be enabled when the database server is hosted inside a local network so the connection doesn't go through a proxy server that is  meant for accessing external resources.");
        ignoreProxyOption.setAdvanced(true);
    }

    public void setAdminCreated(boolean adminCreated) {
        adminCreatedOption.setValue(adminCreated);
    }


    @Override
    public final String getSettingsKey() {
        // All admin-created configurations share one settings key, whatever suffix was passed to
        // the constructor.
        if ((Boolean)adminCreatedOption.getValue()) {
            return "adminGSConfiguration@ANY_CONNECTION";
        }
        return super.getSettingsKey();
    }

    @Override
    public String getHost() {
        return (String) hostOption.getValue();
    }

    private void updatePortDefaults(){
        Boolean https = (Boolean)sslOption.getValue();
        protocolOption.setDisabledValue(https ? "https://" : "http://");
        if ((Boolean) portAdminProvidedOption.getValue()) {
            portOption.setDisabledValue((Integer) portFromAdminOption.getValue());
        } else {
            portOption.setDisabledValue(https ? 8443 : 8080);
        }
    }

    private void onHostChanged() {
        stripProtocolPrefix();

        parseHostPort();

    }

    /**
     * Parses the hostname field to see if it contains the port or context.  If it does it will set the appropriate options
     * and update the contents of the host name field to be stripped of the port/context
     */
    private void parseHostPort() {
        // Trace "host:8443/Ctx": the parts are "host" and "8443/Ctx", and the slash is at index 4.
        // Port becomes 8443, context becomes "Ctx", and the host field becomes "host". With no
        // slash, or a slash only at the end, nothing is parsed, but the text from the colon on is
        // still cut from the host.
        String hostValue = (String) hostOption.getValue();
        if (hostValue.contains(":")) {
            String[] hostValue2 = hostValue.split(":");
            if (hostValue2.length > 1) {
                String portAndContext = hostValue2[1];
                int contextSlash = portAndContext.indexOf("/");
                if (contextSlash != -1 && contextSlash != portAndContext.length() - 1) {
                    try {
                        int parsedPort = Integer.parseInt(portAndContext.substring(0, contextSlash));
                        // Custom is turned on only when the parsed port differs from the current
                        // one; a port that is not a number is skipped, and the context is still
                        // read.
                        if (parsedPort != (Integer) portOption.getValue()) {
                            customPortOption.setValue(true);
                            portOption.setValue(parsedPort);
                        }
                    } catch (NumberFormatException e) {
                        // Do nothing and continue to parse the context
                    }
                    String parsedContext = portAndContext.substring(contextSlash + 1);
                    if(!parsedContext.equals(contextOption.getValue())) {
                        customContextOption.setValue(true);
                        contextOption.setValue(parsedContext);
                    }
                }

                // If this setValue fires onHostChanged again, the stored host has no colon or
                // protocol, so that pass changes nothing.
                hostOption.setValue(hostValue2[0]);
            }
        }
    }

    private void stripProtocolPrefix() {
        String hostValue = (String) hostOption.getValue();

        for (String protocol : new String[] {"http://", "https://"}) {
            if (hostValue.startsWith(protocol)) {
                sslOption.setValue(protocol.equals("https://"));
                hostOption.setValue(hostValue.substring(protocol.length()));
            }
        }
    }

    @Override
    public String buildServiceUrl() {
        return protocolOption.getValue() + (String) hostOption.getValue() + ":" + portOption.getValue() +
                "/" + (String) contextOption.getValue() + "/services/GeneiousDatabaseWebService?wsdl";
    }

    @Override
    protected String getDisplayUrl() {
        return buildServiceUrl();
    }

    @Override
    protected String getHostName() {
        // Trims the host and drops one trailing slash. If any text follows the last slash, that
        // text is returned as-is. Otherwise a "://" scheme is cut and everything from the last
        // colon is removed, so "server:8080" and "server/" both give "server".
        String host = (String)hostOption.getValue();
        host = host.trim();

        if(host.length() > 1 && host.charAt(host.length() - 1) == '/') {
            host = host.substring(0, host.length() - 1);
        }

        int slash = host.lastIndexOf("/");
        if(slash != -1 && slash < host.length() - 1) {
            return host.substring(slash + 1);
        }
        if(host.contains("://") && !host.endsWith("://")) {
            host = host.substring(host.indexOf("://") + 3);
        }
        int portColonIndex = host.lastIndexOf(':');
        if(portColonIndex != -1) {
            return host.substring(0, portColonIndex);
        } else {
            return host;
        }
    }

    @Override
    public DatabaseAccessor createServiceAccessor(ConnectionSettings connectionSettings) throws DatabaseServiceException {
        // Runs before the URL is built, so the connection attempt already sees the updated
        // no-proxy list.
        if ((Boolean) ignoreProxyOption.getValue()) {
            NetworkUtilities.addLoginHostToNoProxy((String) hostOption.getValue());
        } else {
            NetworkUtilities.removeLoginHostFromNoProxy((String) hostOption.getValue());
        }

        String serviceUrl = buildServiceUrl();
        try {
            URL u = new URL(serviceUrl);
            String username = (String)usernameOption.getValue();
            return new WebServiceConnection(u, username, passwordOption.getPassword(), connectionSettings);
        }
        catch (MalformedURLException e) {
            // Each failure is rethrown as a DatabaseServiceException whose message names the URL
            // or the bad option. A WebServiceException caused by URISyntaxException is reported as
            // an invalid URL; any other keeps its own message.
            throw new DatabaseServiceException(e, "Error in server URL, check that name and port are correct in " + serviceUrl, false);
        }
        catch (WebServiceException ex) {
            throw new DatabaseServiceException(ex, ex.getCause() instanceof URISyntaxException ? "Invalid URL " + serviceUrl : ex.getMessage(), false);
        }
        catch (IllegalArgumentException e) {
            throw new DatabaseServiceException(e, "Invalid options: "+ e.getMessage(), false);
        }
    }

    // shows the port without digit grouping
    @Override
    protected JPanel createPanel() {
        // Assumes the port option's component is a JSpinner. Grouping size 0 shows 8443 rather
        // than "8,443".
        JSpinner jSpinner = (JSpinner)portOption.getComponent();
        if (jSpinner.getEditor() instanceof JSpinner.NumberEditor) {
            JSpinner.NumberEditor numberEditor = (JSpinner.NumberEditor)jSpinner.getEditor();
            numberEditor.getFormat().setGroupingSize(0);
            jSpinner.invalidate();
        }

        return super.createPanel();
    }


    @Override
    public String verifyOptionsAreValid() {
        String error = null;
        // Returns null when both fields are filled. With both empty the message is "The following
        // required fields are missing: Username and Host"; with one empty it names only that field
        // after "is".
        boolean missingUsername = ((String) usernameOption.getValue()).isEmpty();
        boolean missingHost = ((String) hostOption.getValue()).isEmpty();
        boolean missingHostAndUsername = missingUsername && missingHost;

        if (missingUsername || missingHost) {
            StringBuilder sb = new StringBuilder();
            sb.append("The following required field");
            sb.append(missingHostAndUsername ? "s are" : " is"); // grammar
            sb.append(" missing: ");
            sb.append(missingUsername ? "Username" : "");
            sb.append(missingHostAndUsername ? " and " : ""); // joins both missing fields
            sb.append(missingHost ? "Host" : "");
            error = sb.toString();
        }

        return error;
    }

    public void setHost(final String host) {
        hostOption.setValue(host);
    }

    public void setHostAdminProvided(boolean hostAdminProvided) {
        hostAdminProvidedOption.setValue(hostAdminProvided);
    }

    public void setSslAdminProvided(boolean sslAdminProvided) {
        sslAdminProvidedOption.setValue(sslAdminProvided);
    }

    public void setContextAdminProvided(boolean contextAdminProvided) {
        contextAdminProvidedOption.setValue(contextAdminProvided);
    }

    public void setPortAdminProvided(boolean portAdminProvided) {
        portAdminProvidedOption.setValue(portAdminProvided);
    }

    /**
     * Setting the disabled value as well keeps the chosen SSL state on screen while the checkbox
     * is locked; the flag is set last, so its listener sees the new value.
     */
    public void setSslSettings(boolean useSSL, boolean sslFromAdmin) {
        sslOption.setValue(useSSL);
        sslOption.setDisabledValue(useSSL);
        setSslAdminProvided(sslFromAdmin);
    }

    public void setContext(String context, boolean contextFromAdmin) {
        contextOption.setValue(context);
        contextOption.setDisabledValue(context);
        if (contextFromAdmin) {
            // The admin copy is stored only for admin-supplied contexts; a plain context leaves
            // the earlier admin value unchanged.
            contextFromAdminOption.setValue(context);
        }
        setContextAdminProvided(contextFromAdmin);
    }

    public void setPort(int port, boolean portFromAdmin) {
        portOption.setValue(port);
        portOption.setDisabledValue(port);
        if (portFromAdmin) {
            // The admin port is stored before the flag, so the updatePortDefaults run triggered by
            // the flag reads the new port.
            portFromAdminOption.setValue(port);
        }
        setPortAdminProvided(portFromAdmin);
    }

    /**
     * Locks the user-editable connection fields; the protocol and hidden admin options are not
     * touched here.
     */
    public void disableFields() {
        hostOption.setEnabled(false);
        sslOption.setEnabled(false);
        contextOption.setEnabled(false);
        customContextOption.setEnabled(false);
        portOption.setEnabled(false);
        customPortOption.setEnabled(false);
    }
}
