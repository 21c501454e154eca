package com.nordedex.plugins.jmol;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.types.MolecularStructureDocument;
import com.nordedex.geneious.publicapi.implementations.structure.PdbDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.jmol.actions.JmolActionProvider;
import com.nordedex.plugins.jmol.actions.SaveAction;
import com.nordedex.plugins.jmol.controlpanel.structuretree.SequenceText;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

public class JmolViewerFactory extends DocumentViewerFactory {

    /**
     * Returns the name of this document viewer factory.
     * <p/>
     * Note that this name is used as the default name of the view item in the Viewer pull-down
     * and tab name when this viewer is viewing a document.
     *
     * @return The name of this document viewer factory.
     */
    @Override
    public String getName() {
        return "3-D structure";
    }

    /**
     * Returns the description of this document viewer factory.
     *
     * @return The description of this document viewer factory.
     */
    @Override
    public String getDescription() {
        return "3-D structure viewer using Jmol";
    }

    /**
     * Returns the help of this viewer factory.
     *
     * @return The help of this viewer factory. The content must be either plain text or HTML.
     */
    @Override
    public String getHelp() {
        return HelpTextBuilder.build();
    }

    /**
     * Returns how high this viewer factory's viewers are ordered in a list of factories viewing a single document.
     * View factories with higher view orders are listed first.
     * @return the view precedence of this viewer factory.
     */
    @Override
    public ViewPrecedence getPrecedence() {
        return ViewPrecedence.HIGH;
    }

    /**
     * @see com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory#getSelectionSignatures()
     */
    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Exactly one molecular structure document must be selected for this viewer to be offered.
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(
                MolecularStructureDocument.class, 1, 1)};
    }

    public static String getFactoryClassName() {
        return JmolViewerFactory.class.getName();
    }

    /**
     * Per-user saved state for the save action is requested so it is available when the viewer
     * starts.
     */
    public List<String> getKeysForAdditionalXmlNeededDuringInitialization(boolean perUser) {
        if (perUser) {
            return List.of(SaveAction.stateField.getCode());
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * @see com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory#createViewer(com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument[])
     */
    @Override
    public DocumentViewer createViewer(AnnotatedPluginDocument[] docList) {
        // The save action only exists once the toolbar is built from the root panel, yet the panel
        // needs the success callback first, so the callback reads the action through this
        // reference, set just after.
        final AtomicReference<SaveAction> saveActionReference = new AtomicReference<>();
        final RootPanel rootPanel = RootPanel.get(new JmolViewerFactory$1(this, saveActionReference));

        // Must run before getDocument is used, which throws until a document has been added.
        rootPanel.addComponents(docList[0]);

        final JmolActionProvider actionProvider = rootPanel.getToolbar();
        actionProvider.setDocument(docList[0]);
        saveActionReference.set(actionProvider.getSaveActionInstance());
        final DocumentViewer viewer = new JmolViewerFactory$2(this, rootPanel, actionProvider);

        // Forwards residues chosen in the structure tree as sequence selections to other viewers.
        rootPanel.getTree().addTreeSelectionListener(new TreeSelectionListener() {
            /**
             * Called whenever the value of the selection changes.
             *
             * @param e the event that characterizes the change.
             */
            @Override
            public void valueChanged(TreeSelectionEvent e) {
                PluginDocument doc = rootPanel.getDocument().getDocumentOrNull();
                if(!(doc instanceof PdbDocument)) {
                    return;
                }
                PdbDocument pdbDoc = (PdbDocument)doc;
                // Only forwarded when every chain's SEQRES and atom records agree, presumably so
                // residue indices map onto the sequence.
                if(!allChainsMatchSeqres(pdbDoc)) {
                    return;
                }
                List<SequenceSelection> selections = SequenceText.getSequenceSelections(rootPanel.getTree(), pdbDoc);
                if(selections == null) {
                    return;
                }
                for(SequenceSelection selection : selections) {
                    viewer.getOutgoingMessageHandler().setSequenceSelection(selection, getFactoryClassName());
                }
            }
        });

        return viewer;
    }

    /*
    Jmol's HoverWatcher threads can be left running after a viewer has been closed. This goes through all live
    threads and interrupts those named "HoverWatcher" whose stack trace contains classes from org.jmol, so that
    they don't leak memory. It relies on Jmol keeping its classes in the org.jmol package.
    */
    static void interruptHoverWatcherThreads() {
        Map<Thread, StackTraceElement[]> map = Thread.getAllStackTraces();
        for(Map.Entry<Thread, StackTraceElement[]> entry : map.entrySet()) {
            Thread thread = entry.getKey();
            // Both the thread name and an org.jmol frame in its stack must match, so unrelated
            // threads sharing the name are left alone.
            if("HoverWatcher".equals(thread.getName()) && usesJmolClasses(entry.getValue())) {
                Logs.fine("Jmol viewer closing down, interrupting a " + thread.getName() + " thread to prevent memory leaks!");
                thread.interrupt();
            }
        }
    }

    private static boolean usesJmolClasses(StackTraceElement[] stackTrace) {
        for(StackTraceElement traceElement : stackTrace) {
            if(traceElement.getClassName().startsWith("org.jmol.")) {
                return true;
            }
        }
        return false;
    }

    private static boolean allChainsMatchSeqres(PdbDocument pdbDoc) {
        // Unchecked cast from the raw chain identifier collection to strings.
        for(String chainId : (Collection<String>) (Collection) pdbDoc.getChainIdentifiers()) {
            if(!pdbDoc.seqresAndAtomMatch(chainId)) {
                return false;
            }
        }
        return true;
    }

}
