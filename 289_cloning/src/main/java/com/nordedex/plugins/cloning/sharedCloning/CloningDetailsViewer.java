/*
 * Embeds a read-only sequence viewer in a panel, showing a placeholder label until a
 * CloningSequenceWrapper is supplied. setSequence hands three steps to a single-thread executor,
 * which runs them in submission order: loading viewer data, rebuilding the restriction-site
 * annotations, then refreshing. The refresh task in turn posts the viewer rebuild to the Swing
 * thread, so the rebuild sees the annotated document that the earlier task stored in the document
 * field. Each rebuilt viewer has editing disabled, ignores outgoing messages and has the wrapper's
 * region selected. The used enzymes' restriction sites are drawn faded, except sites matching the
 * wrapper's start or end overhang, which are highlighted.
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

public class CloningDetailsViewer {

    /**
     * Written on the executor thread by setSequence and read by queued tasks and by runnables on
     * the Swing thread.
     */
    private CloningSequenceWrapper<?> sequenceWrapper;
    /**
     * Found lazily by createViewer on first use and reused for every later viewer.
     */
    private DocumentViewerFactory viewerFactory;
    private final JPanel viewPanel = new JPanel(new BorderLayout());
    private final JPanel contentPanel = new JPanel(new GridLayout(1, 1));
    /**
     * Outgoing handler for the embedded viewer; it accepts every message and selection change and
     * does nothing with them.
     */
    private final DocumentViewerMessageHandler messageHandler;
    private DocumentViewer documentViewer;
    private final String viewerName = "CloningViewer";
    /**
     * The document actually shown. setSequence sets it from getPluginDocument, and
     * annotateRestrictionSites replaces it with an annotated editable document.
     */
    private PluginDocument document;
    /**
     * When false, selection changes and annotation rebuilding are skipped.
     */
    private boolean active = true;
    private final JScrollPane scrollPane;
    /**
     * Holds the result of the last viewer-data load; it is cleared before each new load.
     */
    private Object cachedViewerData;
    /**
     * A single worker thread, so queued tasks run one at a time in the order they were submitted.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    /**
     * When false, refreshViewer returns without queuing anything.
     */
    private boolean updatesEnabled = true;

    public CloningDetailsViewer(Dimension preferredSize) {
        // A null size leaves the content panel's default preferred size.
        if (preferredSize != null) {
            contentPanel.setPreferredSize(preferredSize);
        }
        contentPanel.setBorder(BorderFactory.createLineBorder(UI.General.getBorderDarkColor(), 1));

        messageHandler = new DocumentViewerMessageHandler() {
            @Override
            public boolean handleMessage(Element element, String s, boolean b) {
                return true;
            }

            @Override
            public boolean setSequenceSelection(SequenceSelection sequenceSelection, String s) {
                return true;
            }
        };

        GPanel placeHolderPanel = new GPanel(new BorderLayout());
        placeHolderPanel.setBackground(UI.ThemeInvertedColor.THEMED_WHITE);
        placeHolderPanel.setOpaque(true);

        try {
            // The label is added on the Swing thread. Off that thread the constructor blocks in
            // invokeAndWait, and any failure there is rethrown as a RuntimeException.
            if(!SwingUtilities.isEventDispatchThread()) {
                SwingUtilities.invokeAndWait(() -> placeHolderPanel.add(new GLabel("Select a tag to see the sequence details", SwingConstants.CENTER)));
            }
            else {
                placeHolderPanel.add(new GLabel("Select a tag to see the sequence details", SwingConstants.CENTER));
            }
        } catch (InterruptedException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }

        // Both scrollbars are disabled, so the placeholder never scrolls.
        scrollPane = new JScrollPane(placeHolderPanel, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        showPlaceholder();
        viewPanel.add(contentPanel, BorderLayout.CENTER);
    }

    public JPanel getViewPanel() {
        return viewPanel;
    }


    public void setSequence(CloningSequenceWrapper<?> sequenceWrapper) {
        // Passing the wrapper already shown is a no-op.
        if(this.sequenceWrapper == sequenceWrapper) {
            return;
        }
        // The new wrapper is assigned on the executor, so it takes effect before any task queued
        // after this line runs.
        executor.execute(() -> this.sequenceWrapper = sequenceWrapper);
        if (sequenceWrapper == null) {
            showPlaceholder();
        }
        else {
            // Holding the lock keeps the load, annotate and refresh tasks from interleaving with
            // another synchronized caller's queue submissions.
            synchronized (this) {
                this.document = getPluginDocument();
                loadViewerData();
                annotateRestrictionSites();
                refreshViewer();
            }
        }
    }

    /**
     * Routed through the executor so the rebuild runs only after earlier queued tasks, such as
     * annotation, have replaced the document. It is then posted to the Swing thread.
     */
    public synchronized void refreshViewer() {

        if (!updatesEnabled) {
            return;
        }

        Runnable refreshRunnable = () -> {
            contentPanel.removeAll();

            if (sequenceWrapper != null) {

                // createViewer stops the previous viewer before building a new one for the current
                // document.
                documentViewer = createViewer(document);
                documentViewer.setEditingEnabled(false, "You cannot edit sequences while you're in the options. To make changes, close these options and open the sequence in a normal sequence viewer.");
                documentViewer.setOutgoingMessageHandler(messageHandler);
                documentViewer.getIncomingMessageHandler().handleMessage(createPreferencesElement(), viewerName, true);

                // Posts its work with another invokeLater call, so it runs after this runnable has
                // added the new viewer component.
                selectSequenceInterval();

                contentPanel.add(documentViewer.getComponent(), BorderLayout.CENTER);
            }

            viewPanel.validate();
            viewPanel.repaint();
        };

        executor.execute(() -> {
            ThreadUtilities.invokeLater(refreshRunnable);
        });
    }

    /**
     * Tells the current viewer it is no longer viewed, passing false. Nothing happens if there is
     * no viewer or it has no listener.
     */
    public void stopViewing() {
        if(documentViewer != null) {
            NoLongerViewedListener noLongerViewedListener = documentViewer.getNoLongerViewedListener();
            if (noLongerViewedListener != null) {
                noLongerViewedListener.noLongerViewed(false);
            }
        }
    }

    public void selectSequenceInterval() {
        ThreadUtilities.invokeLater(() -> {
            // Applies only to single-part wrappers. A multi-part wrapper with more than one part
            // gets no selection.
            if (documentViewer != null && sequenceWrapper != null && active && (!sequenceWrapper.isMultiPart() || sequenceWrapper.getPartCount() <= 1)) {
                DocumentViewerMessageHandler handler = documentViewer.getIncomingMessageHandler();

                int[] regionBounds = sequenceWrapper.getRegionBounds();
                // Element 3 is treated as 1-based and converted to 0-based. Element 4 is used as
                // the exclusive end.
                int regionToAnnotateStart = regionBounds[3] - 1;
                int regionToAnnotateEnd = regionBounds[4];
                // An end before the start is resolved differently by topology. On a circular
                // sequence the end is moved past the origin: with length 100 and elements 3 and 4
                // equal to 91 and 10, the interval becomes 90 to 110. On a linear sequence the two
                // ends are swapped.
                if (regionToAnnotateEnd < regionToAnnotateStart) {
                    if (isCircularDocument() && getPluginDocument() instanceof SequenceDocument) {
                        regionToAnnotateEnd += ((SequenceDocument) getPluginDocument()).getSequenceLength();
                    } else {
                        int temp = regionToAnnotateStart;
                        regionToAnnotateStart = regionToAnnotateEnd;
                        regionToAnnotateEnd = temp;
                    }
                } else if (isCircularDocument() && regionToAnnotateEnd - regionToAnnotateStart < regionBounds[2] && getPluginDocument() instanceof SequenceDocument) {
                    regionToAnnotateEnd += ((SequenceDocument) getPluginDocument()).getSequenceLength();
                }

                SequenceSelection.SelectionInterval selectionInterval = SelectionIntervalUtilities.createInterval(0, regionToAnnotateStart, regionToAnnotateEnd);

                // The selection is applied while the viewer's selectability toggle is set to
                // false, and the toggle is set back to true right afterwards.
                String toggle = "ToggleSequenceSelectability";
                handler.handleMessage(new Element(toggle).setAttribute("value", "false"), viewerName, true);
                handler.setSequenceSelection(new SequenceSelection(new SequenceSelection.SelectionInterval[] {selectionInterval}), viewerName);
                handler.handleMessage(new Element(toggle).setAttribute("value", "true"), viewerName, true);
            }
        });
    }

    /**
     * Queued on the executor, so it sees the wrapper assigned by setSequence. Cancellation of the
     * site search leaves the current document unchanged.
     */
    public synchronized void annotateRestrictionSites() {
        executor.execute(() -> {
            if (sequenceWrapper == null || !active) {
                return;
            }

            // Highlights a restriction-site annotation only if it has a single interval whose
            // minimum and maximum equal the overhang's site location and its name equals the
            // overhang's enzyme. A null overhang or missing restriction information highlights
            // nothing.
            BiConsumer<CloningOverhang, Set<SequenceAnnotation>> correctOverhangRestrictionSiteFormating =
                    (CloningOverhang overhang, Set<SequenceAnnotation> annotations) -> {
                if (overhang == null) {
                    return;
                }

                RestrictionInformation resInfo = overhang.getRestrictionInformation();
                if (resInfo == null) {
                    return;
                }
                IntegerRange resLocation = resInfo.getSiteLocation();

                annotations.stream()
                        .filter(restrictionAnnotation -> restrictionAnnotation.getType().equals(SequenceAnnotation.TYPE_RESTRICTION_SITE))
                        .filter(restrictionAnnotation -> restrictionAnnotation.getIntervals().size() == 1)
                        .filter(restrictionAnnotation -> restrictionAnnotation.getInterval().getMinimumIndex() == resLocation.getMinimum())
                        .filter(restrictionAnnotation -> restrictionAnnotation.getInterval().getMaximumIndex() == resLocation.getMaximum())
                        .filter(restrictionAnnotation -> restrictionAnnotation.getName().equals(overhang.getEnzymeName()))
                        .forEach(restrictionAnnotation -> {
                            // These qualifiers overwrite the fading applied earlier, which is why
                            // this runs after the fading pass.
                            restrictionAnnotation.setQualifier(".hidden_Force Faded", "False");
                            restrictionAnnotation.setQualifier(".hidden_Force Bold", "True");
                            restrictionAnnotation.setQualifier(".hidden_Background Color", "#ccdcfe");
                            restrictionAnnotation.setQualifier(".hidden_High View Priority", "True");
                        });
            };

            try {
                if (getPluginDocument() instanceof SequenceDocument) {
                    SequenceDocument sequenceDocument = (SequenceDocument) getPluginDocument();
                    // Searches the whole sequence, range 1 to Integer.MAX_VALUE, using only the
                    // wrapper's used enzymes. Collecting into a HashSet merges found sites that
                    // compare equal to existing annotations.
                    Set<SequenceAnnotation> sequenceAnnotations = new HashSet<>(RestrictionSiteAnnotationGenerator.findRestrictionSites(
                            sequenceDocument,
                            new EnzymeSet("used enzymes", sequenceWrapper.getUsedEnzymes()),
                            new IntegerRange(1, Integer.MAX_VALUE),
                            new RestrictionAnalysisOptions.AnalysisParameters(),
                            ProgressListener.EMPTY));
                    final DefaultSequenceDocument editableDoc = SequenceUtilities.createSequenceCopyEditable(sequenceDocument);
                    sequenceAnnotations.addAll(editableDoc.getSequenceAnnotations());
                    // Every single-interval restriction site is faded and recoloured first. The
                    // two overhang passes below then restore emphasis on the matching sites.
                    sequenceAnnotations.forEach(sequenceAnnotation -> {
                        if (sequenceAnnotation.getType().equals(SequenceAnnotation.TYPE_RESTRICTION_SITE) && sequenceAnnotation.getIntervals().size() == 1) {
                            sequenceAnnotation.setQualifier(".hidden_Force Faded", "True");
                            sequenceAnnotation.setQualifier("Color", "#264986");
                        }
                    });
                    correctOverhangRestrictionSiteFormating.accept(sequenceWrapper.getStartOverhang(), sequenceAnnotations);
                    correctOverhangRestrictionSiteFormating.accept(sequenceWrapper.getEndOverhang(), sequenceAnnotations);


                    // The merged set replaces the annotations of the editable document, and that
                    // document becomes the one the next refresh displays.
                    editableDoc.setAnnotations(new ArrayList<>(sequenceAnnotations));
                    document = editableDoc;
                } else if (getPluginDocument() instanceof SequenceListDocument) {
                    SequenceListDocument sequenceDocument = (SequenceListDocument) getPluginDocument();
                    List<SequenceDocument> originalDocs = new ArrayList<>();
                    // Amino-acid sequences are collected before nucleotide ones. Each gets found
                    // sites merged in, but no fading or highlighting.
                    originalDocs.addAll(sequenceDocument.getAminoAcidSequences());
                    originalDocs.addAll(sequenceDocument.getNucleotideSequences());

                    List<SequenceDocument> updatedDocs = originalDocs.stream().map(originalDoc -> {
                        Set<SequenceAnnotation> sequenceAnnotations;
                        try {
                            sequenceAnnotations = new HashSet<>(RestrictionSiteAnnotationGenerator.findRestrictionSites(
                                    originalDoc,
                                    new EnzymeSet("used enzymes", sequenceWrapper.getUsedEnzymes()),
                                    new IntegerRange(1, Integer.MAX_VALUE),
                                    new RestrictionAnalysisOptions.AnalysisParameters(),
                                    ProgressListener.EMPTY));

                        } catch (DocumentOperationException.Canceled e) {
                            // A cancelled search on one sequence leaves that sequence with only
                            // its existing annotations, and the other sequences are still
                            // processed.
                            sequenceAnnotations = new HashSet<>();
                        }
                        final DefaultSequenceDocument editableDoc = SequenceUtilities.createSequenceCopyEditable(originalDoc);
                        sequenceAnnotations.addAll(editableDoc.getSequenceAnnotations());
                        editableDoc.setAnnotations(new ArrayList<>(sequenceAnnotations));
                        return editableDoc;
                    }).collect(Collectors.toList());

                    document = DefaultSequenceListDocument.forBothSequenceTypes(updatedDocs, ProgressListener.EMPTY);
                } else {
                    // Thrown inside the executor task, so it does not reach the caller of
                    // annotateRestrictionSites.
                    throw new IllegalStateException("Plugin document type is unusable.");
                }
            } catch (DocumentOperationException.Canceled e) {
                //do nothing
            }
        });
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setUpdatesEnabled(boolean updatesEnabled) {
        this.updatesEnabled = updatesEnabled;
    }

    /**
     * An element carrying only its name, sent to every newly created viewer as a preferences
     * message.
     */
    private Element createPreferencesElement() {
        return new Element("CloningSequenceViewPreferences");
    }


    /**
     * Throws when no matching viewer factory exists. The previous viewer is stopped before the new
     * one is created.
     */
    private DocumentViewer createViewer(PluginDocument doc) {
        if (viewerFactory == null) {
            viewerFactory = findSequenceViewerFactory();
            if (viewerFactory == null) {
                throw new RuntimeException("Could not create the sequence viewer!");
            }
        }
        stopViewing();
        return viewerFactory.createViewer(DocumentUtilities.createAnnotatedPluginDocuments(doc).toArray(new AnnotatedPluginDocument[1]));
    }

    /**
     * Queued on the executor. It is skipped when the wrapper, the document or the wrapper's
     * annotated document is null.
     */
    private synchronized void loadViewerData() {
        executor.execute(() -> {
            if (sequenceWrapper == null || document == null || sequenceWrapper.getAnnotatedDocument() == null) {
                return;
            }
            cachedViewerData = null;
            List<DocumentViewerFactory> viewerFactories = PluginUtilities.getDocumentViewerFactories(new AnnotatedPluginDocument[] {sequenceWrapper.getAnnotatedDocument()});
            cachedViewerData = CoreDocumentUtilities.loadAndCacheDocumentDataForDocumentViewers(Collections.singletonList(sequenceWrapper.getAnnotatedDocument()), viewerFactories, ProgressListener.EMPTY);
        });
    }

    /**
     * Runs on the Swing thread and blocks the caller until the placeholder is in place.
     */
    private void showPlaceholder() {
        ThreadUtilities.invokeNowOrWait(() -> {
                contentPanel.removeAll();
                contentPanel.add(scrollPane);
                contentPanel.repaint();
        });
    }

    /**
     * Accepts only the factory with one specific canonical class name. That factory must also
     * succeed in creating a viewer for the wrapper's annotated document. The trial viewer is
     * stored briefly in documentViewer, then stopped and discarded. Returns null when no factory
     * qualifies.
     */
    private DocumentViewerFactory findSequenceViewerFactory() {

        DocumentViewerFactory sequenceViewerFactory = null;

        for (DocumentViewerFactory documentViewerFactory : PluginUtilities.getDocumentViewerFactories(new AnnotatedPluginDocument[] {sequenceWrapper.getAnnotatedDocument()})) {

            String className = documentViewerFactory.getClass().getCanonicalName();
            System.out.println(className);
            if (!"com.nordedex.plugins.sequenceviewer.SequenceViewerPlugin.SequenceViewerFactory".equals(className)) {
                continue;
            }
            assert documentViewer == null : "If you need to call getViewerFactory() when documentViewer isn't null, you need to save its current state first or it will be destroyed.";
            if ((documentViewer = documentViewerFactory.createViewer(new AnnotatedPluginDocument[] {sequenceWrapper.getAnnotatedDocument()})) != null) {
                sequenceViewerFactory = documentViewerFactory;
                stopViewing();
                documentViewer = null;
                break;
            }
        }

        return sequenceViewerFactory;
    }

    /**
     * Resolves the document in priority order. First comes the document loaded by URN, if a URN
     * exists and its document is loaded. Next is the override document, and last the base
     * document. A null wrapper gives null.
     */
    private PluginDocument getPluginDocument() {
        if (sequenceWrapper == null) {
            return null;
        }
        if (sequenceWrapper.hasDocumentUrn()) {
            AnnotatedPluginDocument absolutePluginDoc = DocumentUtilities.getDocumentByURN(sequenceWrapper.getDocumentUrn());
            if (absolutePluginDoc != null) {
                PluginDocument document = absolutePluginDoc.getDocumentOrNull();
                if (document != null) {
                    return document;
                }
            }
        }
        if (sequenceWrapper.getOverrideDocument() != null) {
            return sequenceWrapper.getOverrideDocument();
        }
        return sequenceWrapper.getBaseDocument();
    }

    /**
     * A document that is not a SequenceDocument counts as circular only when its isCircular field
     * is present and true. A null document counts as not circular.
     */
    private boolean isCircularDocument() {
        PluginDocument document = getPluginDocument();
        if (document == null) {
            return false;
        }

        if (document instanceof SequenceDocument) {
            return ((SequenceDocument) document).isCircular();
        }
        return document.getFieldValue("isCircular") != null && (Boolean) document.getFieldValue("isCircular");
    }

}
