/*
 * Registers the Pfam plugin's parts with the host: the Pfam services, three document types, the
 * domain annotation generator, the reference viewer factory and the document operations. One
 * actionOptions instance, set in an instance initializer, is passed to both the annotation
 * generator and OperationFactory, so each receives the same parent menu options. A package-level
 * Preferences node stores the data file location, with a default under the user data directory.
 */
package com.nordedex.plugins.pfam;

import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.plugins.pfam.document.PfamClanDocument;
import com.nordedex.plugins.pfam.document.PfamDomainDocument;
import com.nordedex.plugins.pfam.document.PfamSequenceDocument;
import com.nordedex.plugins.pfam.operations.OperationFactory;
import com.nordedex.plugins.pfam.pfamservices.PfamServices;
import com.nordedex.plugins.pfam.referenceviewer.ReferenceViewerFactory;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.util.prefs.Preferences;

public class PfamPlugin extends NordedexGeneiousPlugin
{
    public String getName()
    {
        return "Pfam";
    }

    public String getDescription()
    {
        return "Provides access to the Pfam databases";
    }

    public String getVersion()
    {
        return "3.0.6";
    }

    public int getMaximumApiVersion()
    {
        return 3;
    }

    public String getMinimumApiVersion() {
        return "3.2";
    }

    /**
     * Each call builds a new array and a new PfamServices; the document type, generator and viewer
     * getters below do the same.
     */
    public GeneiousService[] getServices()
    {
        return new GeneiousService[] {
                new PfamServices()
        };
    }

    public DocumentType[] getDocumentTypes()
    {
        return new DocumentType[] {
                new DocumentType("Pfam Domain", PfamDomainDocument.class, GuiUtils.getIcons("domain32.png")),
                new DocumentType("Pfam Clan", PfamClanDocument.class, GuiUtils.getIcons("clan32.png")),
                new DocumentType("Pfam Domain Sequence", PfamSequenceDocument.class, GuiUtils.getIcons("domainSequence32.png"))
        };
    }
    
    /**
     * The generator receives actionOptions, which the instance initializer has already set by the
     * time any method can run on this object.
     */
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[] {
            new DomainAnnotationGenerator(actionOptions)
        };
    }

    public DocumentViewerFactory[] getDocumentViewerFactories()
    {
        return new DocumentViewerFactory[] {
                new ReferenceViewerFactory()
        };
    }

    private GeneiousActionOptions actionOptions;
    {
        // Instance initializer: it runs during construction, so actionOptions is non-null before
        // any getter is called.
        actionOptions = new NordedexActionOptions("Pfam", GuiUtils.getIcons("domain32.png"), GeneiousActionOptions.MenuLocation.Tools, true, 0.27);
    }
    
    public DocumentOperation[] getDocumentOperations()
    {
        return OperationFactory.createOperations(actionOptions);
    }


    /**
     * Preferences.userNodeForPackage keys the node by this class's package, so the stored location
     * persists per user between sessions.
     */
    private static final Preferences preferences = Preferences.userNodeForPackage(PfamPlugin.class);
    public static String getFileLocation()
    {
        // The default path is computed on every call, even when a stored location exists. It is
        // returned only while FILE_LOCATION has never been set.
        return preferences.get("FILE_LOCATION", Utils.getFileInUserDataDirectory("Pfam").getAbsolutePath());
    }

    public static void setFileLocation(String aFileLocation)
    {
        // getFileLocation returns this value from then on; no check is made that the path exists.
        preferences.put("FILE_LOCATION", aFileLocation);
    }
}
