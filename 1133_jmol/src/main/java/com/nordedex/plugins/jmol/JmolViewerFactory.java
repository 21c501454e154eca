/*
 * Builds the 3-D structure viewer for one selected molecular structure document and links it to
 * the host's sequence-selection messaging. createViewer wires a RootPanel, its toolbar and a
 * DocumentViewer together: selections from other viewers go to the toolbar, and selections made in
 * the structure tree are turned into sequence selections and sent out, but only for PDB documents
 * whose chains all pass the SEQRES and atom match check. When the viewer stops being shown, Jmol
 * hover threads are interrupted.
 */
package com.nordedex.plugins.jmol;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.types.MolecularStructureDocument;
import com.nordedex.geneious.publicapi.implementations.structure.PdbDocument;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.plugins.jmol.actions.JmolActionProvider;
import com.nordedex.plugins.jmol.controlpanel.structuretree.StructureSelectionBuilder;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * A {@link com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory} that creates a viewer for 3D structures.
 */
public class JmolViewerFactory extends DocumentViewerFactory {

    public String getName() {
        return "3-D structure";
    }

    public String getDescription() {
        return "3-D structure viewer using Jmol";
    }

    @Override
    public String getHelp() {
        return HelpProvider.getHelpText();
    }

    public ViewPrecedence getPrecedence() {
        return ViewPrecedence.HIGH;
    }

    /**
     * The signature demands exactly one MolecularStructureDocument (minimum 1, maximum 1), which
     * is why createViewer reads only index 0.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] { new DocumentSelectionSignature(MolecularStructureDocument.class, 1, 1)};
    }

    /**
     * The class name doubles as a sender tag, so the viewer can recognise and skip selections it
     * sent itself.
     */
    public static String getFactoryClassName() {
        return JmolViewerFactory.class.getName();
    }

    @Override
    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedPluginDocuments) {
        // the toolbar is only created after the root panel, so its callback is looked up when a command succeeds
        final AtomicReference<Runnable> commandCallbackReference = new AtomicReference<Runnable>();

        // The callback reads the reference at run time, so no successful command may fire it
        // before the reference is set below.
        final RootPanel rootPanel = RootPanel.get(new Runnable() {
            @Override
            public void run() {
                commandCallbackReference.get().run();
            }
        });
        // If Jmol cannot open the structure, addComponents leaves a message label in the panel
        // instead of the viewer components, and construction here still continues.
        rootPanel.addComponents(annotatedPluginDocuments[0]);

        // getToolbar builds a new provider on every call, so this single instance is kept and
        // shared by the callback, the message handler and getActionProvider.
        final JmolActionProvider toolbar = rootPanel.getToolbar();
        toolbar.setDocument(annotatedPluginDocuments[0]);

        // Must follow toolbar creation, since the callback comes from the toolbar.
        commandCallbackReference.set(toolbar.getOnSuccessfulCommand());

        final DocumentViewer viewer = new DocumentViewer() {
            @Override
            public JComponent getComponent() {
                return rootPanel;
            }

            @Override
            public ExtendedPrintable getExtendedPrintable() {
                return rootPanel.getExtendedPrintable();
            }

            @Override
            public DocumentViewerMessageHandler getIncomingMessageHandler() {
                return new DocumentViewerMessageHandler() {
                    @Override
                    public void setSequenceSelection(SequenceSelection selection, String factoryClassName) {
                        // Selections tagged with this factory's own class name are skipped, so a
                        // selection this viewer sends out is not echoed back into its toolbar.
                        if (!getFactoryClassName().equals(factoryClassName)) {
                            toolbar.showSelection(selection);
                        }
                    }
                };
            }

            @Override
            public NoLongerViewedListener getNoLongerViewedListener() {
                return new NoLongerViewedListener() {
                    @Override
                    public void noLongerViewed(boolean isTemporary) {
                        // The isTemporary flag is not consulted, so hover threads are interrupted
                        // on temporary and permanent hiding alike.
                        interruptHoverWatchers();
                    }
                };
            }

            @Override
            public ActionProvider getActionProvider() {
                return toolbar;
            }

        };


        rootPanel.getTree().addTreeSelectionListener(new TreeSelectionListener() {

            @Override
            public void valueChanged(TreeSelectionEvent e) {
                PluginDocument doc = rootPanel.getDocument().getDocumentOrNull();
                // Only PdbDocument structures send selections; other structure types leave tree
                // selections local.
                if (doc instanceof PdbDocument ) {
                    PdbDocument pdbDocument = (PdbDocument) doc;

                    // If any chain's SEQRES and atom residues differ, nothing is sent for this
                    // tree event.
                    if (!allChainsMatch(pdbDocument)) {
                        return;
                    }
                    List<SequenceSelection> selections = StructureSelectionBuilder.buildSelections(rootPanel.getTree(), pdbDocument);
                    // A null result from the builder means there is nothing to send.
                    if (selections == null) {
                        return;
                    }
                    for (SequenceSelection selection : selections) {
                        // Each selection is sent separately, tagged with this factory's class name
                        // so the receiving handler above ignores it.
                        viewer.getOutgoingMessageHandler().setSequenceSelection(selection, getFactoryClassName());
                    }
                }
            }
        });

        return viewer;
    }

    /**
     * Interrupts Jmol's "HoverWatcher" threads when the viewer closes, so they don't leak.
     */
    static void interruptHoverWatchers() {
        // Scans a stack snapshot of every live thread and interrupts those named exactly
        // "HoverWatcher" that have an org.jmol frame on their stack; threads are not tied to a
        // particular viewer, so matching threads of any other open Jmol viewer are interrupted
        // too.
        for (Map.Entry<Thread,StackTraceElement[]> traces : Thread.getAllStackTraces().entrySet()) {
            Thread threadToInterrupt = traces.getKey();
            if (threadToInterrupt.getName().equals("HoverWatcher")) {
                if (hasJmolFrame(traces.getValue())) {
                    com.nordedex.geneious.common.logging.Logs.log("Jmol viewer closing down, interrupting a " + threadToInterrupt.getName() + " thread to prevent memory leaks!");
                    threadToInterrupt.interrupt();
                }
            }
        }
    }

    /**
     * Returns true at the first org.jmol frame; an empty stack gives false, leaving that thread
     * running.
     */
    private static boolean hasJmolFrame(StackTraceElement[] stackTraceElements) {
        for (StackTraceElement stackTraceElement : stackTraceElements) {
            if (stackTraceElement.getClassName().startsWith("org.jmol.")) {
                return true;
            }
        }
        return false;
    }

    /**
     *
     * @param doc pdb file to test
     * @return true if the residues in structure match the residues in the atoms
     */
    static boolean allChainsMatch(final PdbDocument doc) {
        // The chain identifiers come back as a raw collection and are cast here; a document with
        // no chains passes the check.
        for (String chain : (Collection<String>) doc.getChainIdentifiers()) {
            if (!doc.seqresAndAtomMatch(chain)) {
                return false;
            }
        }
        return true;
    }
}
