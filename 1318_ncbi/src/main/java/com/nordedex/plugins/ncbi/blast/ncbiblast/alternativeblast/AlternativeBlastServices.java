/*
 * Acts as the parent entry for alternative BLAST servers. It keeps one shared static set of
 * SingleAlternativeBlastService children, creates a child from the setup dialog, rebuilds all
 * children from its XML data file and writes them back. Each time the set changes,
 * updateRemoveService registers or withdraws the RemoveAlternativeBlastService entry, which edits
 * the same set. The static getAuthorizationHeader looks up credentials in that set by URL prefix,
 * so it works without an instance. The child and remove classes extend this class, so the
 * overrides here are their defaults.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast.alternativeblast;

import com.nordedex.geneious.common.logging.BlastLogger;
import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.ncbi.blast.ncbiblast.WebBlastServices;
import com.nordedex.plugins.ncbi.blast.AlternativeBlastProvider;

import java.io.File;
import java.net.URL;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.stream.Collectors;

import jebl.util.ProgressListener;

import org.jdom.Element;

public class AlternativeBlastServices extends WebBlastServices implements AlternativeBlastProvider {

    /**
     * Created lazily on the first update that finds children, and kept afterwards even when all
     * children are removed.
     */
    private RemoveAlternativeBlastService removeService;

    public AlternativeBlastServices(File pluginUserDirectory) {
        super(pluginUserDirectory);
    }

    @Override
    protected String getDataFileName() {
        return "AlternativeBlastPreferences.xml";
    }

    @Override
    public String getServiceName() {
        // The unique ID plus an underscore, e.g. "sort8_Add alternative BLAST server_".
        return getUniqueID() + "_";
    }

    @Override
    public String getUniqueID() {
        // Subclasses change only the type code and the name, so a child for a server named "lab"
        // gets "sort2_lab" and the remove entry gets "sort9_Remove alternative BLAST server".
        return "sort" + getTypeCode() + "_" + getName();
    }

    String getTypeCode() {
        return "8";
    }

    @Override
    public String getName() {
        return "Add alternative BLAST server";
    }

    @Override
    public String getDescription() {
        return "Run an alternative BLAST on custom servers or on the cloud similar to NCBI BLAST.";
    }

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public Icons getIcons() {
        return null;
    }

    @Override
    protected String getBaseUrl() {
        // This parent has no server of its own; each SingleAlternativeBlastService overrides this
        // with its configured location.
        throw new UnsupportedOperationException("This service should never be called directly for blast location. Call SingleAlternativeBlastService instead.");
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    protected List<BlastDatabase> getDefaultDatabases() {
        return Collections.emptyList();
    }

    @Override
    public Options getSetupOptions() {
        // Null gives a blank template with the "_Template" child tab and no restored values for
        // name, location or databases.
        return new AlternativeBlastSetupOptions(null);
    }

    static final String ALTERNATIVE_BLAST_NAME = "alternative BLAST";
    static final String ALTERNATIVE_BLAST_TAG = "alternativeBlast";
    /**
     * Static and copy-on-write, so every instance, including the child and remove subclasses,
     * shares one set, and the loops over it see a stable snapshot while it is edited.
     */
    private static final Set<SingleAlternativeBlastService> services = new CopyOnWriteArraySet<>();

    public Set<SingleAlternativeBlastService> getServices() {
        // Returns a copy, so callers cannot change the shared set through it.
        return new HashSet<>(services);
    }

    public RemoveAlternativeBlastService getRemoveService() {
        return removeService;
    }

    @Override
    public void applySetupOptions(Options _setupOptions, ProgressListener progressListener) throws DatabaseServiceException {
        if (!(_setupOptions instanceof AlternativeBlastSetupOptions)) {
            throw new IllegalArgumentException("setupOptions must be an instance of AlternativeBlastSetupOptions");
        }
        AlternativeBlastSetupOptions setupOptions = (AlternativeBlastSetupOptions) _setupOptions;
        // Names are compared exactly, so "Lab" and "lab" both pass. A unique name matters because
        // the remove dialog uses it as the option name of each checkbox.
        for (SingleAlternativeBlastService existingService : services) {
            if (existingService.getName().equals(setupOptions.getServiceName())) {
                throw new DatabaseServiceException("Another service with this name (\"" + existingService.getName() + "\") already exists." +
                        " Please set a unique name.", false);
            }
        }

        // A child is created, announced and saved only when the options report that they can
        // restore defaults; otherwise only the remove entry is refreshed.
        if(_setupOptions.canRestoreDefaults()) {
            SingleAlternativeBlastService service = new SingleAlternativeBlastService(userDirectory, setupOptions);
            services.add(service);
            listener.childServiceAdded(service);
            saveDatabases();
        }

        updateRemoveService();
    }

    @Override
    protected void parseDatabases(Element preferencesRoot) {
        // Without a listener the children could not be announced, so nothing is loaded and the
        // existing set stays as it is.
        if(preferencesRoot == null || listener == null) {
            return;
        }
        // Clearing first makes a reload replace the set instead of adding duplicates.
        services.clear();
        databases.clear();
        for(Element child : (List<Element>)preferencesRoot.getChildren(ALTERNATIVE_BLAST_TAG)) {
            try {
                SingleAlternativeBlastService service = new SingleAlternativeBlastService(child, userDirectory);
                services.add(service);
                listener.childServiceAdded(service);
            } catch (XMLSerializationException e) {
                BlastLogger.logError(e.getMessage()+
                        "\n\nOriginal file content (so that it could potentially be manually restored):\n\n"+StringUtilities.formatElement(preferencesRoot));
            }
        }

        updateRemoveService();
    }

    private void updateRemoveService() {
        if(services.isEmpty()) {
            // addedToParent is not reset here; the remove service resets it itself when it removes
            // the last child.
            if (removeService != null) {
                listener.childServiceRemoved(removeService);
            }
        } else {
            if(removeService == null) {
                removeService = new RemoveAlternativeBlastService(userDirectory, services, listener);
            }
            // The flag keeps the remove entry from being announced twice across repeated updates.
            if(!removeService.addedToParent) {
                listener.childServiceAdded(removeService);
                removeService.addedToParent = true;
            }
        }
    }

    @Override
    protected Element databasesToXml(List<BlastDatabase> databases) {
        // The database list argument is ignored. The file holds one alternativeBlast element per
        // child, each carrying its own databases, which parseDatabases reads back.
        Element databasesRoot = new Element("alternativeBlastOptions");
        for(SingleAlternativeBlastService service : services) {
            databasesRoot.addContent(service.toXML());
        }
        return databasesRoot;
    }

    @Override
    public boolean isSetUp() {
        return false;
    }


    public static String getAuthorizationHeader(URL url) {
        String urlString = url.toString();
        // Matching is by string prefix: a request URL matches when its text begins with a
        // service's location, so a location that is a prefix of another matches both.
        List<SingleAlternativeBlastService> singleRemoveServices = services.stream().filter(
                service -> urlString.startsWith(service.getUrl())).collect(Collectors.toList());
        if(!singleRemoveServices.isEmpty()) {
            if(singleRemoveServices.size() > 1) {
                BlastLogger.logError("Found multiple alternative blast services starting with " + url + "\nUsing the first one with a username & password.");
            }
            // Every match is tried in set order, and the first one with both a non-empty username
            // and a non-empty password wins; if there is none, the method returns null.
            for (SingleAlternativeBlastService singleRemoveService : singleRemoveServices) {
                String username = singleRemoveService.getUsername();
                String password = singleRemoveService.getPassword();
                if (username != null && !username.isEmpty() && password != null && !password.isEmpty()) {
                    // The HTTP Basic value is "Basic " followed by the Base64 encoding of
                    // "username:password", taken from the bytes in the platform default charset.
                    return "Basic " + new String(Base64.getEncoder().encode((username + ":" + password).getBytes()));
                }
            }
        }
        return null;
    }
}
