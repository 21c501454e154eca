/*
 * Holds the settings for an alternative BLAST server: a display name, a server location and a list
 * of databases edited through a custom option. Both constructors build the controls through
 * createOptions. The XML constructor fills them from the child elements of a saved element and
 * from a database list passed in by the caller. The copy constructor copies another instance's
 * values into a nested options group. toXML writes back only the name and the location, and
 * verifyOptionsAreValid checks that the name is non-empty and that the location parses as a URL.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast.alternativeblast;

import com.nordedex.geneious.privateApi.plugin.BlastDatabase;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.Options;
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
     * These three fields are reassigned on each createOptions call and point at the options inside
     * the group that call builds.
     */
    Options.StringOption serviceNameOption;
    Options.StringOption blastLocationOption;
    DatabaseEditorOption databaseEditorOption;

    private static final String SERVICE_NAME_KEY = "serviceName";
    private static final String BLAST_LOCATION_KEY = "blastLocation";
    protected static final String SETUP_OPTIONS_KEY = "setupOptions";

    /**
     * A missing serviceName or blastLocation child gives null, which leaves the default in place
     * ("alternativeBlast" or an empty location). The databases come from the caller because toXML
     * does not store them.
     */
    public AlternativeBlastSetupOptions(Element optionsElement, List<BlastDatabase> databases ) throws XMLSerializationException {
        createOptions(null);
        String serviceName = optionsElement.getChildText(SERVICE_NAME_KEY);
        String blastLocation = optionsElement.getChildText(BLAST_LOCATION_KEY);
        if (serviceName != null) {
            serviceNameOption.setValue(serviceName);
        }
        if (blastLocation != null) {
            blastLocationOption.setValue(blastLocation);
        }
        databaseEditorOption.setValue(databases);
    }

    public AlternativeBlastSetupOptions(AlternativeBlastSetupOptions optionsToCopy) {
        super(AlternativeBlastSetupOptions.class);
        // The built group sits under the key alternativeBlastSetupOption, so its options live one
        // level below this instance.
        addChildOptions("alternativeBlastSetupOption", "", "", createOptions(optionsToCopy));
    }

    /**
     * Builds fresh option objects each time. If a source instance is given, its current values are
     * copied in. Otherwise the three options are excluded from preference restoring.
     */
    private Options createOptions(AlternativeBlastSetupOptions options) {
        Options optionsPanel = new Options(this.getClass());
        serviceNameOption = optionsPanel.addStringOption(SERVICE_NAME_KEY, "Name:", "alternativeBlast");
        blastLocationOption = optionsPanel.addStringOption(BLAST_LOCATION_KEY, "Location:", "", "Enter the server address");
        // The editor starts with empty lists, and the real database list is set afterwards, either
        // by the XML constructor or by the copy step below.
        databaseEditorOption = new DatabaseEditorOption(
                "editor", "Edit Databases", Collections.<BlastDatabase>emptyList(),
                Collections.emptyList());
        optionsPanel.beginAlignHorizontally("", false);
        optionsPanel.addCustomOption(databaseEditorOption);
        optionsPanel.addLabel("", false, true);
        optionsPanel.addHelpButtonOption("Help", "Adding an alternative BLAST server allows you to run BLAST searches against your organization's server databases or a mirror of NCBI BLAST databases via Geneious.\n\nIn order to access BLAST databases from Geneious, the databases will first need to be added to the remote server by the Server Administrator. Once they are set up remotely, they can be added in Geneious via <b>Edit Databases</b>.\n\nTo learn more about creating custom server databases, refer to the information on using NCBI <a href='https://blast.ncbi.nlm.nih.gov/Blast.cgi?CMD=Web&PAGE_TYPE=BlastDocs&DOC_TYPE=CloudBlast'>Cloud BLAST</a> images.\n\nIf you want to blast sequences locally, use <b>custom BLAST</b> instead.");
        optionsPanel.endAlignHorizontally();

        if (options != null) {
            serviceNameOption.setValue(options.serviceNameOption.getValue());
            blastLocationOption.setValue(options.blastLocationOption.getValue());
            databaseEditorOption.setValue(options.databaseEditorOption.getValue());
        } else {
            serviceNameOption.setRestorePreferenceApplies(false);
            blastLocationOption.setRestorePreferenceApplies(false);
            databaseEditorOption.setRestorePreferenceApplies(false);
        }
        return optionsPanel;
    }

    @Override
    public String verifyOptionsAreValid() {
        String errors = null;
        if (serviceNameOption.getValue().isEmpty()) {
            return "Name can't be empty";
        }
        String blastLocation = withTrailingSlash(blastLocationOption.getValue());
        try {
            // The URL constructor only checks syntax and does not contact the server. A bare host
            // name with no scheme prefix is rejected here.
            new URL(blastLocation);
        } catch (MalformedURLException error) {
            return "BLAST databases not found at " + blastLocation;
        }
        return errors;
    }

    private String withTrailingSlash(String location) {
        if(!location.endsWith("/")) {
            location = location + "/";
        }
        return location;
    }

    public List<BlastDatabase> getDatabases() {
        return databaseEditorOption.a_3();
    }

    public String getServiceName() {
        return serviceNameOption.getValue();
    }

    @Override
    protected JPanel createPanel() {
        JPanel panel = super.createPanel();
        // Widens the panel's preferred size by 150 pixels and keeps its height.
        panel.setPreferredSize(new Dimension(panel.getPreferredSize().width + 150, panel.getPreferredSize().height));
        return panel;
    }

    /**
     * Writes a setupOptions element with serviceName and blastLocation children, the same keys the
     * XML constructor reads. The database list is not included.
     */
    public Element toXML() {
        Element optionsElement = new Element(SETUP_OPTIONS_KEY);
        optionsElement.addContent(new Element(SERVICE_NAME_KEY).addContent(serviceNameOption.getValue()));
        optionsElement.addContent(new Element(BLAST_LOCATION_KEY).addContent(blastLocationOption.getValue()));
        return optionsElement;
    }

}
