/*
 * Registers the alignment features with Geneious: document operations for three assembly types and
 * read direction, plus binning parameters and BLAST when their checks pass; one alignment
 * operation; trim and repeat-finding annotation generators; and an assembly report viewer and HTML
 * exporter. The operation and generator lists are rebuilt from runtime checks on every call, so
 * their contents can differ between calls. initialize starts a background vector-database check
 * when running from a servlet. It also registers a listener under the repeat finder name and
 * forwards that listener's changes to this plugin's change listeners.
 */
package com.nordedex.plugins.alignment;

import com.nordedex.blast.GeneiousBlastOperation;
import com.nordedex.geneious.common.G;
import com.nordedex.geneious.common.privateapi.n;
import com.nordedex.geneious.common.privateapi.p;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.plugin.AlignmentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.alignment.assembly.AssemblyOperation;
import com.nordedex.plugins.alignment.assembly.AssemblyReportDocumentHtmlExporter;
import com.nordedex.plugins.alignment.assembly.AssemblyReportDocumentViewerFactory;
import com.nordedex.plugins.alignment.binning.SetBinningParametersOperation;
import com.nordedex.plugins.alignment.trimannotations.TrimAnnotationGenerator;
import com.nordedex.plugins.alignment.vectorscreening.UnivecVectorDatabase;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.prefs.Preferences;

import org.virion.jam.util.SimpleListener;

public class AlignmentPlugin extends NordedexGeneiousPlugin {

    /**
     * One key shared by the dependency list, the listener registration in initialize and the
     * generator check, so all three refer to the same name.
     */
    private static final String REPEAT_FINDER_NAME = "Repeat Finder";

    @Override
    public String getName() {
        return "Sequence Alignment";
    }

    @Override
    public String getDescription() {
        return "Provides pairwise and multiple sequence alignment algorithms";
    }

    @Override
    public String getVersion() {
        return "2020.0.4";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202004";
    }

    /**
     * Passes each change notification on to the plugin's own listeners, so they can ask again for
     * lists that depend on runtime checks.
     */
    private SimpleListener objectChangedListener = new SimpleListener() {
        public void objectChanged() {
            firePluginChangedListeners();
        }
    };

    private Icons icons = null;

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Icons are loaded only on the first call and then kept in the field.
        if(icons == null) {
            icons = StandardIcons.alignment.getIcons();
        }

        // The returned array keeps this order: old, reference and de novo assembly, optional
        // binning, read direction, optional BLAST.
        List<DocumentOperation> operations = new ArrayList<DocumentOperation>();
        operations.add(new AssemblyOperation(AssemblyOperation.AssemblyType.OLD));
        operations.add(new AssemblyOperation(AssemblyOperation.AssemblyType.REFERENCE));
        operations.add(new AssemblyOperation(AssemblyOperation.AssemblyType.DENOVO));
        // The binning operation is added only when the user preference "advancedBinning" is true;
        // if it was never stored, the value from p.n() is used instead.
        if (Preferences.userNodeForPackage(Geneious.class).getBoolean("advancedBinning", p.n())) {
            operations.add(new SetBinningParametersOperation());
        }
        operations.add(new SetReadDirectionOperation());

        // BLAST is offered when any one of these holds: running under test, G.l() returning true,
        // or a headless session.
        if(TestGeneious.isRunningTest() || G.l() || Geneious.isHeadless()) {
            operations.add(new GeneiousBlastOperation());
        }

        return operations.toArray(new DocumentOperation[operations.size()]);

    }

    @Override
    public AlignmentOperation[] getAlignmentOperations() {
        return new AlignmentOperation[]{new GeneiousAlignmentOperation()};
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        List<SequenceAnnotationGenerator> annotations = new ArrayList<SequenceAnnotationGenerator>();
        annotations.add(new TrimAnnotationGenerator(true));
        // Repeat finding is included only when this check on the shared name passes, so the array
        // has one or two generators.
        if (n.a(REPEAT_FINDER_NAME)) {
            annotations.add(new RepeatFindingAnnotationGenerator());
        }
        return annotations.toArray(new SequenceAnnotationGenerator[annotations.size()]);
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        List<DocumentViewerFactory> viewerFactories = new ArrayList<DocumentViewerFactory>();
        viewerFactories.add(new AssemblyReportDocumentViewerFactory());
        return viewerFactories.toArray(new DocumentViewerFactory[viewerFactories.size()]);
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        // The database check runs on its own thread so initialize returns without waiting, and it
        // is skipped when Utils.b() is true.
        if (PrivateApiUtilities.isRunningFromServlet()) {
            new Thread("UnivecDBInitialization") {
                public void run() {
                    if (!Utils.b()) {
                        UnivecVectorDatabase.ensureIfSetupExistsItIsCurrent();
                    }
                }
            }.start();
        }

        // Registered after the servlet branch in every case, so changes under the shared name
        // reach the plugin's change listeners.
        n.a(REPEAT_FINDER_NAME, objectChangedListener);
    }

    @Override
    public List<String> getDependencies() {
        // A single dependency whose name matches the generator check and the listener
        // registration.
        return Collections.singletonList(REPEAT_FINDER_NAME);
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {new AssemblyReportDocumentHtmlExporter()};
    }
}
