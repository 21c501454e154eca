/*
 * Builds one 3-D structure viewer for a selected molecular structure document. createViewer wires
 * together a RootPanel, its toolbar action provider and the save action. The save action travels
 * through an AtomicReference because the command callback has to exist before the toolbar does.
 * Selection changes in the structure tree of a PDB document are turned into sequence selections
 * and broadcast under this class's name, which the incoming handler checks so it can ignore its
 * own echoes. Static helpers check chain consistency and interrupt Jmol hover threads when a
 * viewer closes.
 */
package com.nordedex.plugins.jmol;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.types.MolecularStructureDocument;
import com.nordedex.geneious.publicapi.implementations.structure.PdbDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.plugins.jmol.actions.JmolActionProvider;
import com.nordedex.plugins.jmol.actions.SaveAction;
import com.nordedex.plugins.jmol.controlpanel.structuretree.StructureSelectionMapper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * Creates Jmol based viewers for single 3-D molecular structure documents.
 */
public class JmolViewerFactory extends DocumentViewerFactory {
    public String getName() {
        return "3-D structure";
    }

    public String getDescription() {
        return "3-D structure viewer using Jmol";
    }

    public String getHelp() {
        return HelpText.getHelp();
    }


    @Override
    public ViewPrecedence getPrecedence() {
        return ViewPrecedence.HIGH;
    }

    /**
     * The fully qualified class name serves as the sender tag. It is attached to outgoing
     * selections and compared against incoming ones.
     */
    public static String getSenderName() {
        return JmolViewerFactory.class.getName();
    }

    /**
     * Matches a selection of one molecular structure document, and createViewer reads only doc[0].
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(MolecularStructureDocument.class, 1, 1)
        };
    }

    public DocumentViewer createViewer(final AnnotatedPluginDocument[] doc) {
        // Empty holder that lets the callback built on the next line reach the save action, which
        // exists only after the toolbar is created below.
        final AtomicReference<SaveAction> saveActionAtomicReference = new AtomicReference<SaveAction>();

        final RootPanel rootPanel = RootPanel.get(new JmolViewerFactory$1(this, saveActionAtomicReference));
        // This must run before anything calls rootPanel.getDocument, which throws while no
        // document is set. That includes the tree listener below.
        rootPanel.addComponents(doc[0]);
        JmolActionProvider actionProvider = rootPanel.getToolbar();
        actionProvider.setDocument(doc[0]);
        // From this point the success callback can enable the save action.
        saveActionAtomicReference.set(actionProvider.getSaveAction());

        final DocumentViewer viewer = new JmolViewerFactory$2(this, rootPanel, actionProvider);

        // Each tree selection change re-checks chain consistency first. If any chain fails, or the
        // mapper returns null, nothing is sent.
        rootPanel.getTree().addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                PluginDocument doc = rootPanel.getDocument().getDocumentOrNull();
                if (doc instanceof PdbDocument) {
                    PdbDocument pdbDoc = (PdbDocument)doc;

                    if (!allChainsMatch(pdbDoc)) {
                        return;
                    }

                    List<SequenceSelection> selections = StructureSelectionMapper.getSequenceSelections(rootPanel.getTree(), pdbDoc);

                    if (selections == null) {
                        return;
                    }

                    for (SequenceSelection sel : selections) {
                        // One outgoing message is sent for each sequence selection the mapper
                        // returns.
                        viewer.getOutgoingMessageHandler().setSequenceSelection(sel, getSenderName());
                    }
                }
            }
        });
        return viewer;
    }

    /**
     * Interrupts Jmol's "HoverWatcher" threads so that closed viewers don't leak memory.
     */
    static void interruptHoverWatchers() {
        // Thread.getAllStackTraces snapshots every live thread. A thread is interrupted only when
        // it is named HoverWatcher and its stack has a frame from an org.jmol class, so unrelated
        // threads with the same name are left running.
        for (Map.Entry<Thread, StackTraceElement[]> threadEntry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = threadEntry.getKey();
            if (thread.getName().equals("HoverWatcher") && hasJmolFrames(threadEntry.getValue())) {
                com.nordedex.geneious.common.b.b.b("Jmol viewer closing down, interrupting a " + thread.getName() + " thread to prevent memory leaks!");
                thread.interrupt();
            }
        }
    }
    private static boolean hasJmolFrames(StackTraceElement[] frames) {
        for(StackTraceElement frame : frames) {
            if (frame.getClassName().startsWith("org.jmol.")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when every chain identifier passes seqresAndAtomMatch. A document with no
     * chains also yields true.
     */
    static boolean allChainsMatch(PdbDocument pdbDocument) {
        for (String chain : pdbDocument.getChainIdentifiers()) {
            if (!pdbDocument.seqresAndAtomMatch(chain)) {
                return false;
            }
        }
        return true;
    }
}
