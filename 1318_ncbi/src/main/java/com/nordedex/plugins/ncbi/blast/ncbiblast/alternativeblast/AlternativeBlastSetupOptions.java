/*
 * Builds the setup dialog for one alternative BLAST server, with name, location, username,
 * password and a database editor, all held in a nested child Options panel. The fields point at
 * the options inside that child, so validation and the getters read the nested values. An instance
 * is built blank, copied from an existing service so the dialog edits a copy, or rebuilt from XML.
 * toXML writes only name and location, so username and password reach a restored instance only
 * through stored preferences.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast.alternativeblast;

import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PasswordOption;
import com.nordedex.plugins.ncbi.blast.DatabaseEditorOption;

import java.awt.Dimension;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import javax.swing.JPanel;

import org.jdom.Element;

class AlternativeBlastSetupOptions extends Options {
    /**
     * Each createOptions call reassigns all five fields, so they always refer to the most recently
     * built option set.
     */
    Options.StringOption serviceNameOption;
    Options.StringOption blastLocationOption;
    StringOption usernameOption;
    PasswordOption passwordOption;
    DatabaseEditorOption databaseEditor;

    /**
     * These keys double as option names and as XML element names, so renaming one breaks reading
     * files already saved.
     */
    private static final String SERVICE_NAME_KEY = "serviceName";
    private static final String BLAST_LOCATION_KEY = "blastLocation";
    private static final String USERNAME_KEY = "username";
    private static final String PASSWORD_KEY = "password";

    /**
     * SingleAlternativeBlastService also reads this tag to find the element in its saved entry.
     */
    protected static final String SETUP_OPTIONS_TAG = "setupOptions";

    public AlternativeBlastSetupOptions(Element restoredElement, List<BlastDatabase> databases) throws XMLSerializationException {
        String name = restoredElement.getChildText(SERVICE_NAME_KEY);
        String fastaPath = restoredElement.getChildText(BLAST_LOCATION_KEY);
        // The options are built with the saved name, so createOptions marks username and password
        // as restorable and restorePreferences can fill them. Name and location are not restorable
        // here and are set from the XML afterwards.
        Options dynamicOptions = createOptions(null, name);
        dynamicOptions.restorePreferences();

        if(name != null) {
            serviceNameOption.setValue(name);
        }
        if(fastaPath != null) {
            blastLocationOption.setValue(fastaPath);
        }

        // The editor gets the databases already parsed from the same saved entry.
        databaseEditor.setValue(databases);
    }

    public AlternativeBlastSetupOptions(AlternativeBlastSetupOptions copyFrom) {
        // A null copyFrom gives a template titled with an empty name; otherwise the title is the
        // copied service name.
        super(AlternativeBlastSetupOptions.class, copyFrom == null ? "" : (String)copyFrom.serviceNameOption.getValue());
        Options serviceOptions = buildOptionsFrom(copyFrom);
        // For a server called "lab" the child key becomes "alternativeBlastSetupOption_lab"; a new
        // server uses "alternativeBlastSetupOption_Template".
        String tabTitle = copyFrom == null ? "_Template" : "_" + (String)copyFrom.serviceNameOption.getValue();
        addChildOptions("alternativeBlastSetupOption" + tabTitle, "", "", serviceOptions);
    }

    private Options buildOptionsFrom(AlternativeBlastSetupOptions copyFrom) {
        String name = copyFrom != null ? (String)copyFrom.serviceNameOption.getValue() : "";
        return createOptions(copyFrom, name);
    }

    private Options createOptions(AlternativeBlastSetupOptions copyFrom, String name) {
        Options options = new Options(this.getClass(), name);

        serviceNameOption = options.addStringOption(SERVICE_NAME_KEY, "Name:", AlternativeBlastServices.ALTERNATIVE_BLAST_TAG);
        blastLocationOption = options.addStringOption(BLAST_LOCATION_KEY, "Location:", "", "Enter the server address");
        usernameOption = options.addStringOption(USERNAME_KEY, "Username:", "", "Provide a Username if necessary");
        passwordOption = new PasswordOption(PASSWORD_KEY, "Password:", false, !name.isEmpty());
        options.addCustomOption(passwordOption);
        databaseEditor = new DatabaseEditorOption("editor", "Edit Databases", Collections.emptyList(), Collections.emptyList());
        options.beginAlignHorizontally("", false);
        options.addCustomOption(databaseEditor);
        options.addLabel("", false, true);
        options.addHelpButtonOption("Help", "" +
                "Adding an alternative BLAST server allows you to run BLAST searches against your organization's " +
                "server databases or a mirror of NCBI BLAST databases via Geneious. If it runs on a server that is protected by a " +
                "login, you can provide a username and password.\n" +
                "\n" +
                "In order to access BLAST databases from Geneious, the databases will first need to be added to the remote " +
                "server by the Server Administrator. Once they are set up remotely, they can be added in Geneious via <b>Edit Databases</b>." +
                "\n\n" +
                "To learn more about creating custom server databases, refer to the information on using NCBI" +
                " <a href='https://blast.ncbi.nlm.nih.gov/Blast.cgi?CMD=Web&PAGE_TYPE=BlastDocs&DOC_TYPE=CloudBlast'>Cloud BLAST</a> images." +
                "\n\n" +
                "If you want to blast sequences locally, use <b>custom BLAST</b> instead.");
        options.endAlignHorizontally();

        // Values are copied into the new options, so dialog edits change only the copy until it is
        // applied.
        if(copyFrom != null) {
            serviceNameOption.setValue(copyFrom.serviceNameOption.getValue());
            blastLocationOption.setValue(copyFrom.blastLocationOption.getValue());
            usernameOption.setValue(copyFrom.usernameOption.getValue());
            passwordOption.setValue(copyFrom.passwordOption.getValue());
            databaseEditor.setValue(copyFrom.databaseEditor.getValue());
        } else {
            // Without a source, restoring is turned off for name, location and databases, so a new
            // server opens blank. Username and password are restorable only when a name is given.
            serviceNameOption.setRestorePreferenceApplies(false);
            blastLocationOption.setRestorePreferenceApplies(false);
            usernameOption.setRestorePreferenceApplies(name.isEmpty() ? false : true);
            passwordOption.setRestorePreferenceApplies(name.isEmpty() ? false : true);
            databaseEditor.setRestorePreferenceApplies(false);
        }

        return options;
    }

    @Override
    public String verifyOptionsAreValid() {
        // A blank template has an empty name, so submitting it unchanged fails at this check
        // first.
        if(((String)serviceNameOption.getValue()).isEmpty()) {
            return "Name can't be empty";
        }
        // The slash is appended only for this check and its message; the stored location is left
        // unchanged.
        String blastLocation = withTrailingSlash((String) blastLocationOption.getValue());
        try {
            // Only the syntax is checked, and no connection is made. A location with no protocol,
            // such as "myserver", becomes "myserver/" and fails with "The URL myserver/ is
            // invalid".
            new URL(blastLocation);
        } catch (MalformedURLException e) {
            return "The URL " + blastLocation + " is invalid";
        }
        return null;
    }

    private String withTrailingSlash(String withSlash) {
        if (!withSlash.endsWith("/")) {
            withSlash += "/";
        }
        return withSlash;
    }

    public List<BlastDatabase> getDatabases() {
        return databaseEditor.getDatabases();
    }

    public String getServiceName() {
        return (String)serviceNameOption.getValue();
    }

    @Override
    protected JPanel createPanel() {
        JPanel p = super.createPanel();
        // Widens the panel by 150 pixels beyond its preferred width and keeps the preferred
        // height.
        p.setPreferredSize(new Dimension(p.getPreferredSize().width + 150, p.getPreferredSize().height));
        return p;
    }

    public Element toXML() {
        Element root = new Element(SETUP_OPTIONS_TAG);
        // Username, password and databases are left out; SingleAlternativeBlastService writes the
        // databases separately.
        root.addContent(new Element(SERVICE_NAME_KEY).addContent((String)serviceNameOption.getValue()));
        root.addContent(new Element(BLAST_LOCATION_KEY).addContent((String)blastLocationOption.getValue()));
        return root;
    }
}
