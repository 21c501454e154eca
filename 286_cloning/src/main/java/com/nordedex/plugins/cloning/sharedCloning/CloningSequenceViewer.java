/*
 * Embeds a read-only sequence viewer in a panel. It shows a cloning sequence wrapper's document
 * with its restriction sites highlighted and its region selected, or a placeholder label when
 * there is no wrapper. setSequenceWrapper drives the flow by queuing, on one background executor,
 * the wrapper assignment, data loading and restriction-site annotation. updateViewer then queues a
 * task that posts the viewer rebuild to the Swing thread. Because the executor runs tasks one at a
 * time in submission order, the annotated document is stored before the rebuild is posted. The
 * fields sequenceWrapper, document and documentViewer are read both on the executor thread and on
 * the Swing thread.
 */
package com.nordedex.plugins.cloning.sharedCloning;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.privateApi.CoreDocumentUtilities;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.options.CutCountRange;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionInformation;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionSiteAnnotationGenerator;
import com.nordedex.plugins.cloning.restrictionanalysis.options.RestrictionAnalysisOptions;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

import org.jdom.Element;

public class CloningSequenceViewer {
    /**
     * Assigned on the executor thread by setSequenceWrapper, so tasks queued after that assignment
     * see the new wrapper.
     */
    private CloningSequenceWrapper<?> sequenceWrapper;
    private DocumentViewerFactory viewerFactory;
    private final JPanel viewerPanel = new JPanel(new BorderLayout());
    private final JPanel contentPanel = new JPanel(new GridLayout(1, 1));
    /**
     * Outgoing handler for the embedded viewer. It accepts every message and selection change,
     * returns true and acts on none of them.
     */
    private final DocumentViewerMessageHandler messageHandler;
    private DocumentViewer documentViewer;
    private final String viewerName = "CloningViewer";
    /**
     * Document handed to the viewer factory. It starts as the wrapper's raw document and is
     * replaced by an annotated copy once highlightRestrictionSites has run.
     */
    private PluginDocument document;
    /**
     * When false, updateSelection and highlightRestrictionSites skip their work.
     */
    private boolean enabled = true;
    private final JScrollPane scrollPane;
    /**
     * Result of preloading viewer data for the wrapper's document; cleared and refilled each time
     * loadDocumentData runs.
     */
    private Object loadedData;
    /**
     * A single thread runs queued tasks one after another in submission order. Wrapper assignment,
     * loading, annotation and rebuild depend on that order.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    /**
     * When false, updateViewer returns at once and the displayed viewer stays as it is.
     */
    private boolean autoUpdate = true;

    public CloningSequenceViewer(Dimension size) {
        // A null size keeps the panel's default preferred size.
        if (size != null) {
            contentPanel.setPreferredSize(size);
        }
        contentPanel.setBorder(BorderFactory.createLineBorder(UI.General.getBorderDarkColor(), 1));
        messageHandler = new DocumentViewerMessageHandler() {

            @Override
            public boolean handleMessage(Element message, String senderName, boolean focusReceiever) {
                return true;
            }

            @Override
            public boolean setSequenceSelection(SequenceSelection sequenceSelection, String senderName) {
                return true;
            }
        };

        GPanel blankPanel = new GPanel(new BorderLayout());
        blankPanel.setBackground(UI.ThemeInvertedColor.THEMED_WHITE);
        blankPanel.setOpaque(true);
        // The label is added on the Swing thread. From any other thread, invokeAndWait blocks
        // until it is added, and an interruption or a failure inside the task is rethrown
        // unchecked.
        if (!SwingUtilities.isEventDispatchThread()) {
            try {
                SwingUtilities.invokeAndWait(() -> blankPanel.add( new GLabel("Select a tag to see the sequence details",
                        SwingConstants.CENTER)));
            } catch (InterruptedException | InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        } else {
            blankPanel.add(new GLabel("Select a tag to see the sequence details", SwingConstants.CENTER));
        }
        // The scroll pane, with both scrollbars off, wraps the blank panel and is re-added as the
        // placeholder each time showPlaceholder runs.
        scrollPane = new JScrollPane(blankPanel, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        showPlaceholder();
        // Only contentPanel sits in the outer panel; its single child switches between the
        // placeholder and the live viewer.
        viewerPanel.add(contentPanel, BorderLayout.CENTER);
    }

    public JPanel getPanel() {
        return viewerPanel;
    }

    public void setSequenceWrapper(CloningSequenceWrapper<?> sequenceWrapper) {
        // Passing the current wrapper again, including null when none is set, does nothing, so
        // nothing is reloaded or rebuilt.
        if (this.sequenceWrapper == sequenceWrapper) {
            return;
        }

        // The assignment is queued rather than done here so that it lands on the executor before
        // the loading and annotation tasks queued below read the field.
        executor.execute(() -> {
            this.sequenceWrapper = sequenceWrapper;
        });
        if (sequenceWrapper == null) {
            showPlaceholder();
        } else {
            // Each of the three calls queues executor work. Holding the lock keeps another
            // thread's calls from interleaving their submissions with these.
            synchronized(this) {
                // Starts as the raw document, so the viewer still has something to show if
                // annotation is cancelled.
                document = sequenceWrapper.getPluginDocument();
                loadDocumentData();
                highlightRestrictionSites();
                updateViewer();
            }
        }
    }

    /**
     * The rebuild takes two hops: an executor task that runs after all earlier queued work, and
     * that then posts r to the Swing thread.
     */
    public synchronized void updateViewer() {
        if (!autoUpdate) {
            return;
        }
        Runnable r = () -> {
            // Removes the placeholder or the previous viewer; with no wrapper the panel is left
            // empty but still revalidated.
            contentPanel.removeAll();
            if (sequenceWrapper != null) {
                // createViewer tells the previous viewer it is no longer viewed before the new one
                // replaces it in documentViewer.
                documentViewer = createViewer(document);
                documentViewer.setEditingEnabled(false, "You cannot edit sequences while you're in the options. To make changes, close these options and open the sequence in a normal sequence viewer.");
                documentViewer.setOutgoingMessageHandler(messageHandler);
                // Sends the preferences element to the new viewer as an incoming message.
                documentViewer.getIncomingMessageHandler().handleMessage(createViewerPreferences(), viewerName, true);
                // updateSelection posts its own Swing task, so the selection is applied after this
                // runnable has added the component.
                updateSelection();
                contentPanel.add(documentViewer.getComponent(), BorderLayout.CENTER);
            }
            viewerPanel.validate();
            viewerPanel.repaint();
        };

        executor.execute(() -> {
            ThreadUtilities.invokeLater(r);
        });
    }

    /**
     * Does nothing when there is no viewer or the viewer has no listener.
     */
    public void notifyNoLongerViewed() {
        if (documentViewer != null) {
            NoLongerViewedListener listener = documentViewer.getNoLongerViewedListener();
            if (listener != null) {
                listener.noLongerViewed(false);
            }
        }
    }

    public void updateSelection() {
        ThreadUtilities.invokeLater(() -> {
            // Skipped when there is no viewer or wrapper, when the viewer is disabled, or when the
            // wrapper is a list of more than one sequence.
            if (documentViewer != null && sequenceWrapper != null && enabled && (!sequenceWrapper.isSequenceList() || sequenceWrapper.getSequenceCount() <= 1)) {

                DocumentViewerMessageHandler incomingMessageHandler = documentViewer.getIncomingMessageHandler();
                int[] parts = sequenceWrapper.getRegionBounds();
                // parts[3] is shifted down by one to give the start; parts[4] is used as the end
                // as is.
                int base = parts[3] - 1;
                int end = parts[4];
                // An end before the start is handled by shape. On a circular sequence the end is
                // moved past the origin: with length 100, start 91 (base 90) and end 10, the end
                // becomes 110 and 90..110 is selected. On a linear sequence the two bounds are
                // swapped.
                if (end < base) {
                    if (sequenceWrapper.isCircular()) {
                        end = end + ((SequenceDocument) sequenceWrapper.getPluginDocument()).getSequenceLength();
                    } else {
                        int oldBase = base;
                        base = end;
                        end = oldBase;
                    }
                } else if (sequenceWrapper.isCircular() && ((end - base) < (parts[2]))) {
                    end = end + ((SequenceDocument) sequenceWrapper.getPluginDocument()).getSequenceLength();
                }


                // Sequence index 0 targets the first sequence in the viewer.
                SequenceSelection.SelectionInterval interval = CloningUtilities.createSelectionInterval(0, base, end);

                // Selectability is switched off, the selection set, then selectability switched
                // back on, so the viewer ends with this interval selected and selection
                // re-enabled.
                String trigger = "ToggleSequenceSelectability";
                incomingMessageHandler.handleMessage(new Element(trigger).setAttribute("value", "false"), viewerName, true);

                incomingMessageHandler.setSequenceSelection(new SequenceSelection(new SequenceSelection.SelectionInterval[]{interval}), viewerName);

                incomingMessageHandler.handleMessage(new Element(trigger).setAttribute("value", "true"), viewerName, true);
            }
        });
    }

    public synchronized void highlightRestrictionSites() {
        // Queued on the executor; the finished annotated copy replaces document for the next
        // rebuild.
        executor.execute(() -> {
            if(sequenceWrapper != null && enabled) {
                // For one overhang, picks the restriction-site annotations that have a single
                // interval matching the overhang's site range exactly and the overhang's enzyme
                // name. It marks them unfaded, bold, with a background colour and high view
                // priority. A null overhang or missing restriction information leaves the set
                // untouched.
                BiConsumer<CloningOverhang, Set<SequenceAnnotation>> addAnglFormat = (overhang, restrictions) -> {
                    if(overhang == null) {
                        return;
                    }
                    RestrictionInformation restrictionInfo = overhang.getRestrictionInformation();
                    if(restrictionInfo == null) {
                        return;
                    }
                    CutCountRange range = restrictionInfo.getSiteRange();
                    restrictions.stream().filter(r -> r.getType().equals("restriction site")).
                            filter(r -> r.getIntervals().size() == 1).
                            filter(r -> r.getInterval().getMinimumIndex() == range.getMinimum() && r.getInterval().getMaximumIndex() == range.getMaximum()).
                            filter(r -> r.getName().equals(overhang.getEnzymeName())).forEach(annotation -> {
                        annotation.setQualifier(".hidden_Force Faded", "False");
                        annotation.setQualifier(".hidden_Force Bold", "True");
                        annotation.setQualifier(".hidden_Background Color","#ccdcfe");
                        annotation.setQualifier(".hidden_High View Priority", Boolean.TRUE.toString());
                    });
                };
                Set<SequenceAnnotation> restrictionsToAdd = null;
                try {
                    if(sequenceWrapper.getPluginDocument() instanceof SequenceDocument) {
                        SequenceDocument docMinusAnnots = (SequenceDocument) sequenceWrapper.getPluginDocument();
                        // Sites are generated for the wrapper's enzymes with fragment range 1 to
                        // Integer.MAX_VALUE, then merged in a HashSet with the editable copy's own
                        // annotations, so equal annotations appear once.
                        restrictionsToAdd = new HashSet(
                                RestrictionSiteAnnotationGenerator.generateAnnotations(docMinusAnnots, new EnzymeSet("used enzymes", sequenceWrapper.getEnzymes()), new CutCountRange(1, Integer.MAX_VALUE), new RestrictionAnalysisOptions.TargetOptions(), ProgressListener.EMPTY));
                        com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument docWithHiddenAnnots =
                                SequenceUtilities.createSequenceCopyEditable(docMinusAnnots);
                        restrictionsToAdd.addAll(docWithHiddenAnnots.getSequenceAnnotations());
                        // Every single-interval restriction site is first faded and recoloured;
                        // the overhang pass below then un-fades the matching ones. Running these
                        // in the other order would fade the highlighted sites again.
                        restrictionsToAdd.forEach(annotation -> {
                            if(annotation.getType().equals("restriction site") && annotation.getIntervals().size() == 1) {
                                annotation.setQualifier(".hidden_Force Faded","True");
                                annotation.setQualifier("Color", "#264986");
                            }
                        });
                        addAnglFormat.accept(sequenceWrapper.getFirstOverhang(), restrictionsToAdd);
                        addAnglFormat.accept(sequenceWrapper.getSecondOverhang(), restrictionsToAdd);
                        docWithHiddenAnnots.setAnnotations(new ArrayList<>(restrictionsToAdd));
                        document = docWithHiddenAnnots;
                    } else if(sequenceWrapper.getPluginDocument() instanceof SequenceListDocument) {
                        SequenceListDocument docMinusAnnots2 = (SequenceListDocument) sequenceWrapper.getPluginDocument();
                        List<SequenceDocument> docs = new ArrayList<>();
                        docs.addAll(docMinusAnnots2.getAminoAcidSequences());
                        docs.addAll(docMinusAnnots2.getNucleotideSequences());
                        document = DefaultSequenceListDocument.forBothSequenceTypes(docs.stream().map(doc -> {
                            Set<SequenceAnnotation> s;
                            try {
                                s = new HashSet<>(RestrictionSiteAnnotationGenerator.generateAnnotations(doc, new EnzymeSet("used enzymes", sequenceWrapper.getEnzymes()), new CutCountRange(1, Integer.MAX_VALUE), new RestrictionAnalysisOptions.TargetOptions(), ProgressListener.EMPTY));
                            } catch (DocumentOperationException.Canceled canceled) {
                                s = new HashSet<>();
                            }
                            DefaultSequenceDocument copy = SequenceUtilities.createSequenceCopyEditable((SequenceDocument)doc);
                            s.addAll(copy.getSequenceAnnotations());
                            copy.setAnnotations(new ArrayList<>(s));
                            return (SequenceDocument)copy;
                        }).collect(Collectors.toList()), ProgressListener.EMPTY);
                    } else {
                        // Any other document type throws on the executor thread and leaves
                        // document unchanged.
                        throw new IllegalStateException("Plugin document type is unusable.");
                    }


                } catch (DocumentOperationException.Canceled canceled) {
                    // cancellation leaves the current document unchanged
                }
            }
        });
    }

    /**
     * Does not refresh anything itself; it affects the next queued selection or highlighting task.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    /**
     * The element carries no attributes, only its name.
     */
    private Element createViewerPreferences() {
        return new Element("CloningSequenceViewPreferences");
    }

    /**
     * The factory is looked up on first use and then cached; if none is found, a RuntimeException
     * is thrown.
     */
    private DocumentViewer createViewer(PluginDocument document) {
        if (viewerFactory == null) {
            viewerFactory = findSequenceViewerFactory();
            if (viewerFactory == null) {
                throw new RuntimeException("Could not create the sequence viewer!");
            }
        }
        notifyNoLongerViewed();
        // Wraps the document for the factory, which receives a one-element array.
        return viewerFactory.createViewer(DocumentUtilities.createAnnotatedPluginDocuments(document).toArray(new AnnotatedPluginDocument[1]));
    }

    private synchronized void loadDocumentData() {
        // Skipped when the wrapper, document or wrapper's annotated document is missing.
        executor.execute(() -> {
            if (sequenceWrapper == null || document == null || sequenceWrapper.getAnnotatedDocument() == null) {
                return;
            }
            loadedData = null;
            // Asks every viewer factory for the wrapper's annotated document to load and cache its
            // data.
            List<DocumentViewerFactory> viewerFactories = PluginUtilities.getDocumentViewerFactories(new AnnotatedPluginDocument [] { sequenceWrapper.getAnnotatedDocument() });
            loadedData = CoreDocumentUtilities.loadAndCacheDocumentDataForDocumentViewers(Collections.singletonList(sequenceWrapper.getAnnotatedDocument()), viewerFactories, ProgressListener.EMPTY);
        });
    }

    private void showPlaceholder() {
        // invokeNowOrWait runs on the Swing thread, blocking a caller on another thread until it
        // is done; the same scroll pane is re-added each time.
        ThreadUtilities.invokeNowOrWait(() -> {contentPanel.removeAll();
            contentPanel.add(scrollPane);
            contentPanel.repaint();
        });
    }

    /**
     * Scans the factories for the wrapper's annotated document and keeps the one whose class has
     * the given canonical name, but only if it actually creates a viewer. Returns null if no
     * factory qualifies.
     */
    private DocumentViewerFactory findSequenceViewerFactory() {
        DocumentViewerFactory viewerFactory = null;
        for (DocumentViewerFactory factory : PluginUtilities.getDocumentViewerFactories(new AnnotatedPluginDocument[]{sequenceWrapper.getAnnotatedDocument()})) {
            String canonicalName = factory.getClass().getCanonicalName();
            System.out.println(canonicalName);
            if (!"com.nordedex.plugins.sequenceviewer.SequenceViewerPlugin.SequenceViewerFactory".equals(canonicalName)) {
                continue;
            }
            // Writing documentViewer here would overwrite a live viewer, so the assertion requires
            // it to be empty.
            assert documentViewer == null :
                    "If you need to call getViewerFactory() when documentViewer isn't null, you need to save its current state first or it will be destroyed.";
            documentViewer = factory.createViewer(new AnnotatedPluginDocument[]{sequenceWrapper.getAnnotatedDocument()});
            if (documentViewer != null) {
                viewerFactory = factory;
                // The trial viewer is disposed through documentViewer, then reset so the next
                // createViewer starts without it.
                notifyNoLongerViewed();
                documentViewer = null;
                break;
            }
        }
        return viewerFactory;
    }

}
