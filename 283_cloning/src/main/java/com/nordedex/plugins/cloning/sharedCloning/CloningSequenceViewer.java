/*
 * Shows one cloning sequence, or a list of them, in an embedded read-only sequence viewer: it adds
 * restriction-site annotations for the wrapper's used enzymes and selects the wrapper's region.
 * setSequence resolves the source document, then queues data loading, annotation regeneration and
 * a viewer rebuild on one single-thread executor, so they run in that order. The rebuild task then
 * posts its Swing work to the event thread, and updateSelection posts after it. sequenceWrapper
 * and document are shared between the caller, the executor thread and the event thread. The
 * annotation task replaces document with an annotated copy that the later rebuild displays.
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
import com.nordedex.options.IntegerRange;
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
     * Volatile because executor tasks and event-thread lambdas read it when they run, not when
     * they are queued, so they see the latest value set by setSequence.
     */
    private volatile CloningSequenceWrapper<?> sequenceWrapper;
    /**
     * Starts as the resolved source document and is then replaced by the annotated copy from
     * updateRestrictionAnnotations. It is null when the resolved document is neither a sequence
     * nor a sequence list.
     */
    private volatile PluginDocument document;

    /**
     * Looked up lazily by findViewerFactory on the first createViewer call and reused afterwards.
     */
    private DocumentViewerFactory viewerFactory;

    private final JPanel mainPanel = new JPanel(new BorderLayout());
    private final JPanel viewerHolder = new JPanel(new GridLayout(1, 1));
    /**
     * Set as the embedded viewer's outgoing handler. It returns true for every message and
     * selection and does nothing else, so viewer events stop here.
     */
    private final DocumentViewerMessageHandler messageHandler;

    private DocumentViewer viewer;
    private final String senderName = "CloningViewer";
    private boolean annotationsEnabled = true;
    private final JScrollPane emptyScrollPane;
    /**
     * Result of the cache call in loadDocumentData; it is reset to null while a load is in
     * progress.
     */
    private Object loadedData;
    /**
     * One worker thread runs the tasks one at a time, in submission order. So the rebuild queued
     * by setSequence reads document only after the annotation task queued before it has replaced
     * it.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    /**
     * When false, refreshViewer returns at once, but setSequence still regenerates annotations
     * into document.
     */
    private boolean viewerUpdatesEnabled = true;


    public CloningSequenceViewer(Dimension dimension) {
        // A null dimension leaves the holder's default preferred size.
        if (dimension != null) {
            viewerHolder.setPreferredSize(dimension);
        }
        viewerHolder.setBorder(BorderFactory.createLineBorder(UI.General.getBorderDarkColor(), 1));

        messageHandler = new DocumentViewerMessageHandler() {
            public boolean handleMessage(Element msg, String senderName, boolean onlyIfFocusReceiver) {
                return true;
            }

            public boolean setSequenceSelection(SequenceSelection sequenceSelection, String senderName) {
                return true;
            }
        };

        GPanel emptyViewer = new GPanel(new BorderLayout());
        emptyViewer.setBackground(UI.ThemeInvertedColor.THEMED_WHITE);
        emptyViewer.setOpaque(true);

        // The label is added on the event thread. Off that thread, invokeAndWait blocks until it
        // is done, so emptyScrollPane wraps a finished panel; an interrupt or failure is rethrown
        // unchecked.
        if(!SwingUtilities.isEventDispatchThread()) {
            try {
                SwingUtilities.invokeAndWait(() -> emptyViewer.add(new GLabel("Select a tag to see the sequence details", SwingConstants.CENTER)));
            } catch (InterruptedException | InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        } else {
            emptyViewer.add(new GLabel("Select a tag to see the sequence details", SwingConstants.CENTER));
        }
        emptyScrollPane = new JScrollPane(emptyViewer, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        showPlaceholder();
        mainPanel.add(viewerHolder, BorderLayout.CENTER);
    }

    public JPanel getPanel() {
        return mainPanel;
    }

    /**
     * The early return compares identity, so passing the same wrapper again after changing its
     * contents does nothing. Call updateRestrictionAnnotations and refreshViewer directly in that
     * case. Null shows the placeholder but leaves document and the current viewer object as they
     * are.
     */
    public void setSequence(CloningSequenceWrapper<?> sequence) {
        if (sequenceWrapper == sequence) {
            return;
        }
        sequenceWrapper = sequence;
        if(sequence == null) {
            showPlaceholder();
            return;
        }
        // The three callees are synchronized on this as well, and the lock is reentrant. Holding
        // it here keeps another synchronized caller from queueing tasks between this sequence's
        // three submissions.
        synchronized (this) {
            document = resolveDocument(sequence);
            loadDocumentData();
            updateRestrictionAnnotations();
            refreshViewer();
        }
    }

    /**
     * Three outcomes on the event thread. With both values set, a new viewer replaces the old one.
     * With a wrapper but no document, the old viewer is released and the placeholder is shown.
     * With no wrapper, the holder is only cleared.
     */
    public synchronized void refreshViewer() {
        if (!viewerUpdatesEnabled) {
            return;
        }

        executor.execute(() -> {
            // Read inside the task rather than at submission, so any annotation task queued
            // earlier on the same executor has already stored its copy.
            CloningSequenceWrapper submittedSequenceWrapper = sequenceWrapper;
            PluginDocument submittedDocument = document;
            ThreadUtilities.invokeLater(() -> {
                viewerHolder.removeAll();
                if (submittedSequenceWrapper == null || submittedDocument == null) {
                    if (submittedSequenceWrapper != null) {
                        notifyNoLongerViewed();
                        viewer = null;
                        viewerHolder.add(emptyScrollPane);
                    }
                } else {
                    // createViewer releases the previous viewer before building the new one.
                    // Editing is then disabled, and outgoing messages go to the handler that
                    // ignores them.
                    viewer = createViewer(submittedDocument);
                    String reason = "You cannot edit sequences while you're in the options. " +
                            "To make changes, close these options and open " +
                            "the sequence in a normal sequence viewer.";
                    viewer.setEditingEnabled(false, reason);
                    viewer.setOutgoingMessageHandler(messageHandler);
                    viewer.getIncomingMessageHandler().handleMessage(createViewPreferences(), senderName, true);
                    // updateSelection posts a further event-thread task, so the selection is
                    // applied after this one has added the component and validated the panel.
                    updateSelection();
                    viewerHolder.add(viewer.getComponent(), BorderLayout.CENTER);
                }
                mainPanel.validate();
                mainPanel.repaint();
            });
        });
    }

    /**
     * Only the current viewer's listener is told. The viewer field itself is not cleared here.
     */
    public void notifyNoLongerViewed() {
        if (viewer != null) {
            NoLongerViewedListener noLongerViewedListener = viewer.getNoLongerViewedListener();
            if (noLongerViewedListener != null) {
                noLongerViewedListener.noLongerViewed(false);
            }
        }
    }

    /**
     * Skipped when there is no viewer, annotations are off, or the wrapper holds a list of more
     * than one sequence. Region settings index 3 is treated as a one-based start and becomes
     * zero-based, and index 4 is used as the end unchanged.
     */
    public void updateSelection() {
        ThreadUtilities.invokeLater(() -> {
            CloningSequenceWrapper sequence = sequenceWrapper;
            if (viewer == null || sequence == null || !annotationsEnabled || sequence.isSequenceList() && sequence.getSequenceCount() > 1) {
                return;
            }

            DocumentViewerMessageHandler incomingHandler = viewer.getIncomingMessageHandler();
            int[] options = sequence.getRegionSettings();
            int start = options[3] - 1;
            int end = options[4];
            PluginDocument document = resolveDocument(sequence);
            boolean isCircular = isCircular2(document);

            // On a circular sequence a region that wraps past the origin is extended by the sequence length
            if (end < start) {
                // Example on a circular sequence of length 100: settings 91 and 10 give start 90
                // and end 10. End is less than start, so end becomes 110 and the selection runs
                // 90..110 across the origin.
                if (isCircular && document instanceof SequenceDocument) {
                    end += ((SequenceDocument) document).getSequenceLength();
                }
                else {
                    // A linear sequence, or a document that is not a SequenceDocument, gets the
                    // two ends swapped instead. For example, start 90 and end 10 become start 10
                    // and end 90.
                    int temp = start;
                    start = end;
                    end = temp;
                }
            }
            else if (isCircular && (end - start) < options[2] && document instanceof SequenceDocument) {
                // A circular span that is not reversed is still extended when it is shorter than
                // settings index 2. For example, start 40, end 45 and index 2 equal to 50 give a
                // span of 5, so end becomes 145 on a 100-long sequence.
                end += ((SequenceDocument) document).getSequenceLength();
            }
            SequenceSelection.SelectionInterval interval = IntervalUtils.createSelectionInterval(0, start, end);
            // Selectability is switched off before the selection is sent and back on after it, on
            // the same incoming handler.
            String preference = "ToggleSequenceSelectability";
            incomingHandler.handleMessage(
                    new Element(preference).setAttribute("value", "false"), senderName, true);
            incomingHandler.setSequenceSelection(new SequenceSelection(new SequenceSelection.SelectionInterval[]{interval}), senderName);
            incomingHandler.handleMessage(
                    new Element(preference).setAttribute("value", "true"), senderName, true);
        });
    }

    /**
     * Always starts from resolveDocument, not from the current document field, so repeated runs
     * rebuild from the source and do not stack earlier generated sites. On cancellation the task
     * returns and document keeps its previous value.
     */
    public synchronized void updateRestrictionAnnotations() {
        this.executor.execute(() -> {
            CloningSequenceWrapper sequence = sequenceWrapper;
            if (sequence == null || !annotationsEnabled) {
                return;
            }

            // Picks restriction-site annotations with exactly one interval whose bounds equal the
            // overhang's site range and whose name equals its enzyme name. It un-fades, bolds and
            // highlights them. A null overhang or missing restriction information changes nothing.
            BiConsumer<CloningOverhang, Set<SequenceAnnotation>> hideFivePrimeEnds = (endSite, allAnnotations) -> {
                if (endSite == null) {
                    return;
                }
                RestrictionInformation endSiteInformation = endSite.getRestrictionInformation();
                if (endSiteInformation == null) {
                    return;
                }
                IntegerRange endBounds = endSiteInformation.getSiteRange();
                allAnnotations.stream()
                        .filter(a -> a.getType().equals("restriction site"))
                        .filter(a -> a.getIntervals().size() == 1)
                        .filter(a -> a.getInterval().getMinimumIndex() == endBounds.getMinimum() && a.getInterval().getMaximumIndex() == endBounds.getMaximum())
                        .filter(a -> a.getName().equals(endSite.getEnzymeName()))
                        .forEach(extraEndOnEnd -> {
                            extraEndOnEnd.setQualifier(".hidden_Force Faded", "False");
                            extraEndOnEnd.setQualifier(".hidden_Force Bold", "True");
                            extraEndOnEnd.setQualifier(".hidden_Background Color", "#ccdcfe");
                            extraEndOnEnd.setQualifier(".hidden_High View Priority", "True");
                        });
            };

            try {
                if (resolveDocument(sequence) instanceof SequenceDocument document) {
                    EnzymeSet enzymeSet = new EnzymeSet("used enzymes", sequence.getUsedEnzymes());
                    // Sites are searched over the whole sequence, from 1 to Integer.MAX_VALUE,
                    // with default analysis settings. Merging into a HashSet together with the
                    // copy's existing annotations drops duplicates by equals.
                    Set<SequenceAnnotation> newAnnotations = new HashSet<>(RestrictionSiteAnnotationGenerator.generateAnnotations(document, enzymeSet, new IntegerRange(1, Integer.MAX_VALUE), new RestrictionAnalysisOptions.AnalysisSettings(), ProgressListener.EMPTY));
                    DefaultSequenceDocument createdDocument = SequenceUtilities.createSequenceCopyEditable(document);
                    newAnnotations.addAll(createdDocument.getSequenceAnnotations());
                    newAnnotations.forEach(annotation -> {
                        if (annotation.getType().equals("restriction site")
                                && annotation.getIntervals().size() == 1) {
                            // Every single-interval restriction site, both generated and existing,
                            // is faded and recoloured first. The overhang pass that follows then
                            // overrides the Force Faded flag for the matching sites.
                            annotation.setQualifier(".hidden_Force Faded", "True");
                            annotation.setQualifier("Color", "#264986");
                        }
                    });

                    // Must run after the fading loop above, or the fade would undo the emphasis on
                    // the overhang sites.
                    hideFivePrimeEnds.accept(sequence.getLeftOverhang(), newAnnotations);
                    hideFivePrimeEnds.accept(sequence.getRightOverhang(), newAnnotations);

                    createdDocument.setAnnotations(new ArrayList<>(newAnnotations));
                    this.document = createdDocument;
                }
                else if (resolveDocument(sequence) instanceof SequenceListDocument document) {
                    List<SequenceDocument> newDocuments = new ArrayList<>();
                    newDocuments.addAll(document.getAminoAcidSequences());
                    newDocuments.addAll(document.getNucleotideSequences());

                    List<SequenceDocument> updatedSequenceDocuments = newDocuments.stream().map(singleDocument -> {
                        Set<SequenceAnnotation> updatedAnnotations;
                        try {
                            EnzymeSet enzymeSet = new EnzymeSet("used enzymes", sequence.getUsedEnzymes());
                            updatedAnnotations = new HashSet<>(RestrictionSiteAnnotationGenerator.generateAnnotations(singleDocument, enzymeSet, new IntegerRange(1, Integer.MAX_VALUE), new RestrictionAnalysisOptions.AnalysisSettings(), ProgressListener.EMPTY));
                        } catch (DocumentOperationException.Canceled e) {
                            updatedAnnotations = new HashSet<>();
                        }
                        DefaultSequenceDocument updatedSingleDocument = SequenceUtilities.createSequenceCopyEditable(singleDocument);
                        updatedAnnotations.addAll(updatedSingleDocument.getSequenceAnnotations());
                        updatedSingleDocument.setAnnotations(new ArrayList<>(updatedAnnotations));
                        return updatedSingleDocument;
                    }).collect(Collectors.toList());

                    this.document = DefaultSequenceListDocument.forBothSequenceTypes(updatedSequenceDocuments, ProgressListener.EMPTY);
                }
                else {
                    // A null document makes the next refreshViewer show the placeholder.
                    this.document = null;
                }
            } catch (DocumentOperationException.Canceled e) {
                return;
            }
        });
    }

    /**
     * Affects only later calls of updateRestrictionAnnotations and updateSelection; nothing is
     * refreshed here.
     */
    public void setAnnotationsEnabled(boolean enabled) {
        this.annotationsEnabled = enabled;
    }

    public void setViewerUpdatesEnabled(boolean enabled) {
        this.viewerUpdatesEnabled = enabled;
    }

    private Element createViewPreferences() {
        return new Element("CloningSequenceViewPreferences");
    }

    /**
     * Throws unchecked when there is no document or no matching viewer factory. The document is
     * wrapped as annotated documents for the factory.
     */
    private DocumentViewer createViewer(PluginDocument document) {
        if (document == null) {
            throw new RuntimeException("Could not create the sequence viewer!");
        }
        if (viewerFactory == null) {
            viewerFactory = findViewerFactory();
            if (viewerFactory == null) {
                throw new RuntimeException("Could not create the sequence viewer!");
            }
        }

        notifyNoLongerViewed();
        return viewerFactory.createViewer(DocumentUtilities.createAnnotatedPluginDocuments(document).toArray(new AnnotatedPluginDocument[0]));
    }

    /**
     * Runs only when setSequence has already resolved a document and the wrapper has an annotated
     * document. It loads data for every viewer factory that can show that annotated document.
     */
    private synchronized void loadDocumentData() {
        this.executor.execute(() -> {
            CloningSequenceWrapper sequence = sequenceWrapper;
            if (sequence == null || document == null || sequence.getAnnotatedDocument() == null) {
                return;
            }
            loadedData = null;
            List<DocumentViewerFactory> availableViewerFactories = PluginUtilities.getDocumentViewerFactories(new AnnotatedPluginDocument[] {sequence.getAnnotatedDocument()} );
            loadedData = CoreDocumentUtilities.loadAndCacheDocumentDataForDocumentViewers(Collections.singletonList(sequence.getAnnotatedDocument()),
                    availableViewerFactories, ProgressListener.EMPTY);
        });
    }

    private void showPlaceholder() {
        // Runs on the event thread and returns after the placeholder is in place.
        ThreadUtilities.invokeNowOrWait(() -> {
            viewerHolder.removeAll();
            viewerHolder.add(emptyScrollPane);
            viewerHolder.repaint();
        });
    }

    /**
     * Picks the factory whose canonical class name matches the given name. A throwaway viewer is
     * created to check that it works, then released, and the viewer field is reset to null.
     * Returns null when no factory matches or none produces a viewer.
     */
    private DocumentViewerFactory findViewerFactory() {
        DocumentViewerFactory viewerFactory = null;
        List<DocumentViewerFactory> availableViewerFactories = PluginUtilities.getDocumentViewerFactories(new AnnotatedPluginDocument[] {sequenceWrapper.getAnnotatedDocument()} );
        for (DocumentViewerFactory factory : availableViewerFactories) {
            String factoryClassName = factory.getClass().getCanonicalName();
            System.out.println(factoryClassName);
            if ("com.nordedex.plugins.sequenceviewer.SequenceViewerPlugin.SequenceViewerFactory".equals(factoryClassName)) {
                assert viewer == null : "If you need to call getViewerFactory() when documentViewer isn't null, you need to save its current state first or it will be destroyed.";
                viewer = factory.createViewer(new AnnotatedPluginDocument[] {sequenceWrapper.getAnnotatedDocument()} );
                if (viewer != null) {
                    viewerFactory = factory;
                    notifyNoLongerViewed();
                    viewer = null;
                    break;
                }
            }
        }
        return viewerFactory;
    }

    /**
     * Lookup order: the document loaded by URN lookup, then the edited document, then the original
     * document. A URN whose document cannot be found or is not loaded falls through to the next
     * two.
     */
    private static PluginDocument resolveDocument(CloningSequenceWrapper<?> sequence) {
        if (sequence == null) {
            return null;
        }

        if(sequence.hasDocumentUrn()) {
            AnnotatedPluginDocument annotatedDocument = DocumentUtilities.getDocumentByURN(sequence.getDocumentUrn());
            if (annotatedDocument != null) {
                PluginDocument document = annotatedDocument.getDocumentOrNull();
                if(document != null) {
                    return document;
                }
            }
        }

        if (sequence.getEditedDocument() != null) {
            return sequence.getEditedDocument();
        }

        return sequence.getOriginalDocument();
    }

    /**
     * A SequenceDocument answers directly. Any other document is circular only when its isCircular
     * field is present and true, and a null document counts as not circular.
     */
    private static boolean isCircular2(PluginDocument document) {
        if (document == null) {
            return false;
        }
        if (document instanceof SequenceDocument) {
            return ((SequenceDocument) document).isCircular();
        }
        return document.getFieldValue("isCircular") != null && (Boolean) document.getFieldValue("isCircular");
    }
}
