/*
 * Represents one user-configured alternative BLAST server. It holds the server's setup options and
 * database list and points BLAST requests at the configured location. It is built either from a
 * freshly applied setup dialog or from one alternativeBlast element of the parent's data file. All
 * saving is delegated to the parent, which writes every sibling server into one file, so editing
 * one server rewrites the entries of all of them.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast.alternativeblast;

import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.File;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;

public class SingleAlternativeBlastService extends AlternativeBlastServices implements XMLSerializable {

    /**
     * Replaced as a whole on apply; name, location and credentials are read from it when needed.
     */
    private AlternativeBlastSetupOptions setupOptions;
    private static final String DATABASES_TAG = "databases";

    public SingleAlternativeBlastService(File pluginUserDirectory, AlternativeBlastSetupOptions setupOptions) {
        super(pluginUserDirectory);
        // The database list is taken directly from the dialog's editor.
        this.databases = setupOptions.getDatabases();
        this.setupOptions = setupOptions;
    }

    public SingleAlternativeBlastService(Element element, File pluginUserDirectory) throws XMLSerializationException {
        super(pluginUserDirectory);
        Element databasesRoot = element.getChild(DATABASES_TAG);
        Element setupOptionsRoot = element.getChild(AlternativeBlastSetupOptions.SETUP_OPTIONS_TAG);
        // The databases element is checked first, so an entry lacking both elements reports
        // "databases" as missing.
        String elementNotFound = databasesRoot == null ? DATABASES_TAG : setupOptionsRoot == null ?
                AlternativeBlastSetupOptions.SETUP_OPTIONS_TAG : null;
        if(elementNotFound != null) {
            throw new XMLSerializationException("Could not find " + elementNotFound + " element in " + getDataFileName() +
                    " . Please check that the file contents look correct, or set up a new " + ALTERNATIVE_BLAST_NAME +
                    " service to generate a new File. (Warning: all existing content will be overwritten)");
        }

        // Parsed databases are appended to the inherited list before the options are rebuilt, so
        // the editor shows them.
        for(Element child : (List<Element>)databasesRoot.getChildren("BlastDatabase")) {
            databases.add(new BlastDatabase(child));
        }
        setupOptions = new AlternativeBlastSetupOptions(setupOptionsRoot, databases);
    }

    @Override
    public void loadDatabases() {
        // do nothing. The databases come from the setup options.
    }

    @Override
    String getTypeCode() {
        return "2";
    }

    @Override
    public String getName() {
        return setupOptions.getServiceName();
    }

    @Override
    public Options getSetupOptions() {
        // Hands out a copy, so dialog edits leave the current options alone until
        // applySetupOptions receives them.
        return new AlternativeBlastSetupOptions(setupOptions);
    }

    @Override
    public void applySetupOptions(Options _setupOptions, ProgressListener progressListener) throws DatabaseServiceException {
        this.setupOptions = (AlternativeBlastSetupOptions) _setupOptions;
        databases = setupOptions.getDatabases();

        // Saving happens only through a parent. With no parent the change stays in memory, and any
        // parent that is not an AlternativeBlastServices raises an IllegalStateException.
        notifyParentOfChange();
    }

    private void notifyParentOfChange() {
        recreateChildServices();
        GeneiousService parent = getParentService();
        if(parent instanceof AlternativeBlastServices) {
            ((AlternativeBlastServices)parent).saveDatabases();
        } else if(parent != null) {
            throw new IllegalStateException("ParentService was " + parent.getName());
        }
    }

    @Override
    protected String getBaseUrl() {
        // Returned as typed, without the trailing slash that validation appends for its check.
        return (String)setupOptions.blastLocationOption.getValue();
    }

    public String getUsername() {
        return (String)setupOptions.usernameOption.getValue();
    }

    public String getPassword() {
        // Credentials are read from the options and are never written by toXML.
        return setupOptions.passwordOption.getPassword();
    }

    @Override
    public Element toXML() {
        Element databasesRoot = new Element(DATABASES_TAG);
        for(BlastDatabase database : databases) {
            databasesRoot.addContent(database.toXML());
        }
        Element root = new Element(AlternativeBlastServices.ALTERNATIVE_BLAST_TAG);
        // Options come before databases under the tags the XML constructor looks up, and the root
        // element carries the name that parseDatabases iterates over.
        root.addContent(setupOptions.toXML());
        root.addContent(databasesRoot);
        return root;
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        throw new UnsupportedOperationException("Use the constructor");
    }

    @Override
    public boolean isSetUp() {
        return true;
    }

    @Override
    public boolean supportsModifyingDatabases(DatabaseService.SequenceSearchQueryType sequenceSearchQueryType) {
        return true;
    }

    @Override
    protected Element databasesToXml(List<BlastDatabase> databases) {
        GeneiousService parentService = getParentService();
        assert parentService.getUniqueID().contains("Add alternative BLAST server") :
                "ParentService was not an AlternativeBlastServices, but " + parentService.getClass().getSimpleName() + " instead.";
        // Delegates to the parent, which ignores the given list and writes every server, this one
        // included.
        return ((AlternativeBlastServices)parentService).databasesToXml(databases);
    }

}
