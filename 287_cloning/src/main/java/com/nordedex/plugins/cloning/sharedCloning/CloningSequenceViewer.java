/*
 * Shows a cloning wrapper's sequence in an embedded, non-editable sequence viewer, with
 * restriction sites and the overhang interval emphasized. The constructor and setSequenceWrapper
 * store the wrapper and its document, and updateViewer rebuilds the viewer on the UI thread from
 * whatever `document` holds when it runs. updateAnnotations replaces `document` with an annotated
 * copy, so setSequenceWrapper calls it before updateViewer; the constructor skips it and shows the
 * wrapper's plain document. The viewer factory is found once by class name and cached, and the
 * annotationsEnabled flag gates both annotation rebuilding and overhang selection.
 */
package com.nordedex.plugins.cloning.sharedCloning;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationGroup;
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
import com.nordedex.options.IndexRange;
import com.nordedex.plugins.cloning.restrictionCloning.RestrictionCloningSequenceWrapper;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionInformation;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionSiteAnnotationGenerator;
import com.nordedex.plugins.cloning.restrictionanalysis.options.RestrictionAnalysisOptions;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Owns mainPanel, which holds viewerPanel, whose single child is either the live viewer's
 * component or a placeholder message.
 */
public class CloningSequenceViewer {
    private CloningSequenceWrapper sequenceWrapper;
    private DocumentViewerFactory viewerFactory;
    private JPanel mainPanel = new JPanel(new BorderLayout());
    private JPanel viewerPanel = new JPanel(new GridLayout(1,1));
    private final DocumentViewerMessageHandler messageHandler;
    /**
     * Current embedded viewer, or null when no wrapper is set; each rebuild notifies the old one
     * through notifyViewerClosed before replacing it.
     */
    private DocumentViewer documentViewer;
    /**
     * Sender name attached to every message and selection this class sends into the viewer.
     */
    private String senderName = "CloningViewer";
    /**
     * Document actually shown; it starts as the wrapper's plugin document and becomes an annotated
     * copy after updateAnnotations.
     */
    private PluginDocument document;
    /**
     * When false, updateAnnotations and selectOverhangInterval return without doing anything.
     */
    private boolean annotationsEnabled = true;

    public CloningSequenceViewer(RestrictionCloningSequenceWrapper sequenceWrapper) {
        viewerPanel.setPreferredSize(new Dimension(640, 480));
        viewerPanel.setBorder(BorderFactory.createLineBorder(UI.General.getBorderDarkColor(),1));
        // Outgoing handler that answers every message and selection from the viewer with true and
        // does nothing else with them, so viewer events go no further.
        messageHandler = new DocumentViewerMessageHandler() {
            @Override
            public boolean handleMessage(Element message, String sender, boolean isNonDocrot) {
                return true;
            }

            @Override
            public boolean setSequenceSelection(SequenceSelection newSelection, String senderName) {
                return true;
            }
        };
        this.sequenceWrapper = sequenceWrapper;
        // A null wrapper is allowed and makes updateViewer show the placeholder text.
        this.document = sequenceWrapper == null ? null :sequenceWrapper.getPluginDocument();
        updateViewer();
    }

    private DocumentViewerFactory findSequenceViewerFactory() {
        DocumentViewerFactory found = null;
        // Only factories offered for the wrapper's own document are considered, so the wrapper
        // must not be null here.
        for(DocumentViewerFactory factory : PluginUtilities.getDocumentViewerFactories(new AnnotatedPluginDocument[]{sequenceWrapper.getDocument()})) {
            Class<? extends DocumentViewerFactory> factoryClass = factory.getClass();
            // getCanonicalName is null for anonymous and local classes, which are skipped; for a
            // nested class it joins the outer and inner names with a dot, which is the form
            // matched below.
            String name = factoryClass.getCanonicalName();
            System.out.println(name);
            if(name == null) {
                continue;
            }
            if(name.equals("com.nordedex.plugins.sequenceviewer.SequenceViewerPlugin.SequenceViewerFactory")) {
                // A match is probed by building a throwaway viewer into documentViewer, which is
                // why that field must be empty first; a factory that returns null is passed over
                // and the search continues.
                assert documentViewer == null : "If you need to call getViewerFactory() when documentViewer isn't null, you need to save its current state first or it will be destroyed.";
                documentViewer = factory.createViewer(new AnnotatedPluginDocument[]{sequenceWrapper.getDocument()});
                if(documentViewer != null) {
                    found = factory;
                    // The probe viewer is told it is no longer viewed and then dropped, so only
                    // the factory is kept.
                    notifyViewerClosed();
                    documentViewer = null;
                    break;
                }
            }
        }
        return found;
    }

    public JPanel getPanel() {
        // viewerPanel is placed in the centre on each call, and the same mainPanel instance is
        // returned.
        mainPanel.add(viewerPanel, BorderLayout.CENTER);
        return mainPanel;
    }

    public void setSequenceWrapper(CloningSequenceWrapper sequenceWrapper) {
        // Passing the same wrapper instance again is a no-op, so nothing is rebuilt.
        if(this.sequenceWrapper == sequenceWrapper) {
            return;
        }
        this.sequenceWrapper = sequenceWrapper;
        document = sequenceWrapper == null ? null : sequenceWrapper.getPluginDocument();
        // Annotations must be rebuilt first because they replace `document`, which updateViewer
        // then displays.
        updateAnnotations();
        updateViewer();
    }

    public void updateViewer() {
        // The rebuild runs through ThreadUtilities.invokeNowOrLater, and the runnable reads
        // sequenceWrapper and document when it runs, not when updateViewer is called.
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            @Override
            public void run() {
                // The previous viewer is notified before its component is removed from the panel.
                notifyViewerClosed();
                viewerPanel.removeAll();
                if(sequenceWrapper != null){
                    documentViewer = createViewer(document);
                    // Editing is switched off, with a message that explains why.
                    documentViewer.setEditingEnabled(false, "You cannot edit sequences while you're in the options. To make changes, close these options and open the sequence in a normal sequence viewer.");
                    documentViewer.setOutgoingMessageHandler(messageHandler);
                    // View preferences are sent as an incoming message so the viewer shows labels
                    // for the chosen annotation types.
                    documentViewer.getIncomingMessageHandler().handleMessage(buildViewPreferences(), senderName, true);
                    // Selection needs documentViewer to be set, which is why it comes after the
                    // viewer is created.
                    selectOverhangInterval();
                    viewerPanel.add(documentViewer.getComponent(), BorderLayout.CENTER);
                } else {
                    GPanel noWrapperPanel = new GPanel(new BorderLayout());
                    noWrapperPanel.setBackground(UI.ThemeInvertedColor.THEMED_WHITE);
                    noWrapperPanel.setOpaque(true);
                    noWrapperPanel.add(new GLabel("Select a tag to see the sequence details", SwingConstants.CENTER));
                    JScrollPane errorScrollPane = new JScrollPane(noWrapperPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
                    viewerPanel.add(errorScrollPane);
                    // Clearing the field makes notifyViewerClosed and selectOverhangInterval do
                    // nothing until a wrapper is set again.
                    documentViewer = null;
                }
                // The panel's children changed while it may already be on screen, so it is laid
                // out and repainted again.
                mainPanel.validate();
                mainPanel.repaint();
            }
        });
    }

    public void notifyViewerClosed() {
        if(documentViewer != null) {
            NoLongerViewedListener noLongerViewedListener = documentViewer.getNoLongerViewedListener();
            if(noLongerViewedListener != null) {
                // Only the current documentViewer is notified; the field itself is left as is, and
                // callers replace or clear it.
                noLongerViewedListener.noLongerViewed(false);
            }
        }
    }


    /**
     * Builds a CloningSequenceViewPreferences element with one typesToShowLabels child whose text
     * is the types joined by a comma and a space, e.g. "restriction site, overhang, " followed by
     * each primer annotation type.
     */
    private Element buildViewPreferences() {
        Element viewPreferences = new Element("CloningSequenceViewPreferences");

        Element typesToShow = new Element("typesToShowLabels");

        List<String> types = new ArrayList<>(Arrays.asList(new String[] {"restriction site", "overhang"}));
        types.addAll(SequenceAnnotationGroup.PRIMER.getAnnotationTypes());

        typesToShow.addContent(String.join(", ", types));
        viewPreferences.addContent(typesToShow);

        return viewPreferences;
    }

    public void selectOverhangInterval() {
        if(documentViewer == null || sequenceWrapper == null || !annotationsEnabled) {
            return;
        }

        if(sequenceWrapper.isListWrapper() && ((CloningSequenceListWrapper)sequenceWrapper).getSequenceCount() > 1) {
            //List wrappers holding more than one sequence get no selection
            return;
        }

        DocumentViewerMessageHandler incomingMessageHandler = documentViewer.getIncomingMessageHandler();

        // The start comes from indices[3] shifted down by one and the end from indices[4] as is;
        // indices[2] only bounds the origin check below.
        int[] indices = sequenceWrapper.getIndices();

        int selectionStart = indices[3] - 1;
        int selectionEnd = indices[4];

        // An end before the start is wrapped on circular sequences and swapped on linear ones;
        // e.g. length 100, indices[3]=95 and indices[4]=5 give start 94 and end 5, so a circular
        // end becomes 105, while a linear start 20 and end 10 become 10 to 20.
        if (selectionEnd < selectionStart){
            if(sequenceWrapper.isCircular()){
                selectionEnd += sequenceWrapper.getSequenceDocument().getSequenceLength();
            }
            else{
                int temp = selectionStart;
                selectionStart = selectionEnd;
                selectionEnd = temp;
            }
        }
        else if(sequenceWrapper.isCircular() && selectionEnd - selectionStart < indices[2]) {
            //it is a circular clone but spans the origin, so we can't derive the length of the overhang purely from end - start
            selectionEnd += sequenceWrapper.getSequenceDocument().getSequenceLength();
        }
        // When the end is not before the start on a circular sequence, length 100, start 10, end
        // 12 and indices[2] of 4 give 12 - 10 = 2, below 4, so the end moves to 112; the interval
        // is on document index 0, the only sequence shown.
        SequenceSelection.SelectionInterval selectionInterval = RestrictionSiteUtils.createSelectionInterval(0, selectionStart, selectionEnd);
        String messageTag = "ToggleSequenceSelectability";
        // Selectability is turned off while the selection is set and turned back on afterwards,
        // using the same message tag with value false and then true.
        incomingMessageHandler.handleMessage(
                new Element(messageTag).setAttribute("value", "false"),
                senderName, true);
        incomingMessageHandler.setSequenceSelection(new SequenceSelection(new SequenceSelection.SelectionInterval[]{selectionInterval}), senderName);
        incomingMessageHandler.handleMessage(
                new Element(messageTag).setAttribute("value", "true"),
                senderName, true);
    }

    private DocumentViewer createViewer(PluginDocument document) {
        // The factory is looked up only on first use and cached; a failed lookup throws and leaves
        // the field null, so the next call searches again.
        if (viewerFactory == null) {
            viewerFactory = findSequenceViewerFactory();
            if(viewerFactory == null) {
                throw new RuntimeException("Could not create the sequence viewer!");
            }
        }
        // The plugin document is wrapped into annotated documents and passed as an array; the
        // size-one array only gives toArray its element type.
        return viewerFactory.createViewer(DocumentUtilities.createAnnotatedPluginDocuments(document).toArray(new AnnotatedPluginDocument[1]));
    }

    /**
     * Returns mainPanel as is; viewerPanel is only added to it by getPanel.
     */
    JComponent getComponent() {
        return mainPanel;
    }



    /**
     * Rebuilds `document` as an annotated copy of the wrapper's plugin document; the viewer shows
     * it only after the next updateViewer. Does nothing without a wrapper or when annotations are
     * disabled.
     */
    public void updateAnnotations() {
        if(sequenceWrapper == null || !annotationsEnabled) {
            return;
        }

        // Emphasizes the restriction sites belonging to one overhang; a null overhang or one
        // without restriction information leaves the set unchanged. The set is typed raw and cast
        // back to SequenceAnnotation inside.
        BiConsumer<CloningOverhang, Set> updateOverhangSites = (overhang, annotations) -> {
            if(overhang == null) {
                return;
            }
            RestrictionInformation restrictionInformation = overhang.getRestrictionInformation();
            if(restrictionInformation == null) {
                return;
            }

            // A site matches only if its single interval has exactly the range's start as minimum
            // and end as maximum, and its name equals the overhang's enzyme name.
            IndexRange restrictionRange = restrictionInformation.getRange();
            ((Set<SequenceAnnotation>) annotations).stream()
                    .filter(annotation -> annotation.getType().equals("restriction site"))
                    .filter(annotation -> annotation.getIntervals().size() == 1) //only sites with a single interval are matched
                    .filter(restrictionSite -> restrictionSite.getInterval().getMinimumIndex() == restrictionRange.getStart()
                            && restrictionSite.getInterval().getMaximumIndex() == restrictionRange.getEnd())
                    .filter(restrictionSite -> restrictionSite.getName().equals(overhang.getEnzymeName()))
                    .forEach(matchingRestrictionSite -> {
                        // These hidden qualifiers override the faded style set on every site
                        // earlier, make the match bold with a background color and raise its view
                        // priority.
                        matchingRestrictionSite.setQualifier(".hidden_Force Faded", "False");
                        matchingRestrictionSite.setQualifier(".hidden_Force Bold", "True");
                        matchingRestrictionSite.setQualifier(".hidden_Background Color", "#ccdcfe");
                        matchingRestrictionSite.setQualifier(".hidden_High View Priority", "True");
                    });
        };

        // A canceled site search in the single-sequence branch is swallowed by the closing catch,
        // leaving `document` as it was.
        try {
            if(sequenceWrapper.getPluginDocument() instanceof SequenceDocument) {
                SequenceDocument nakedDocument = (SequenceDocument) sequenceWrapper.getPluginDocument();
                // Sites are found for the wrapper's enzymes over the whole sequence, range 1 to
                // Integer.MAX_VALUE with default analysis settings, and kept in a set so
                // annotations equal to ones already on the copy appear once.
                Set<SequenceAnnotation> annotationSet = new HashSet<>(RestrictionSiteAnnotationGenerator.generateAnnotations(nakedDocument,
                        new EnzymeSet("used enzymes", sequenceWrapper.getEnzymes()), new IndexRange(1, Integer.MAX_VALUE),
                        new RestrictionAnalysisOptions.Settings(), ProgressListener.EMPTY));
                DefaultSequenceDocument editedDocument = SequenceUtilities.createSequenceCopyEditable(nakedDocument);
                annotationSet.addAll(editedDocument.getSequenceAnnotations());

                // Every single-interval restriction site is faded and colored first, so the
                // overhang pass below can undo the fading on just the matching ones.
                annotationSet.forEach(annotation -> {
                    if(annotation.getType().equals("restriction site") && annotation.getIntervals().size() == 1) {
                        annotation.setQualifier(".hidden_Force Faded", "True");
                        annotation.setQualifier("Color", "#264986");
                    }
                });

                // Both overhangs are handled, and either may be null.
                updateOverhangSites.accept(sequenceWrapper.getFirstOverhang(), annotationSet);
                updateOverhangSites.accept(sequenceWrapper.getSecondOverhang(), annotationSet);

                // The merged set replaces the copy's annotations, and the copy becomes the
                // displayed document.
                editedDocument.setAnnotations(new ArrayList<>(annotationSet));
                document = editedDocument;
            } else if(sequenceWrapper.getPluginDocument() instanceof SequenceListDocument) {
                SequenceListDocument docAsList = (SequenceListDocument) sequenceWrapper.getPluginDocument();
                List<SequenceDocument> allSequenceDocuments = new ArrayList<>();
                // Amino acid sequences come first, then nucleotide sequences, and the rebuilt list
                // keeps that order.
                allSequenceDocuments.addAll(docAsList.getAminoAcidSequences());
                allSequenceDocuments.addAll(docAsList.getNucleotideSequences());

                //Overhang sites are not highlighted in sequence lists
                List<SequenceDocument> annotatedDocumentList = allSequenceDocuments.stream()
                    .map(sequenceDocument -> {
                        Set<SequenceAnnotation> annotationSet;
                        try {
                            // Each sequence gets its own site search with the same enzymes, range
                            // and default settings as the single-sequence case.
                            annotationSet = RestrictionSiteAnnotationGenerator.generateAnnotations(sequenceDocument,
                                    new EnzymeSet("used enzymes", sequenceWrapper.getEnzymes()), new IndexRange(1,
                                            Integer.MAX_VALUE), new RestrictionAnalysisOptions.Settings(), ProgressListener.EMPTY).stream().
                                            collect(Collectors.toSet());
                        } catch(DocumentOperationException.Canceled e) {
                            annotationSet = Collections.emptySet();
                        }
                        DefaultSequenceDocument editedDocument = SequenceUtilities
                                .createSequenceCopyEditable(sequenceDocument);
                        annotationSet.addAll(editedDocument.getSequenceAnnotations());
                        editedDocument.setAnnotations(new ArrayList<>(annotationSet));
                        return editedDocument;
                    }).collect(Collectors.toList());
                // The annotated copies are combined into a new list document that becomes
                // `document`.
                document = DefaultSequenceListDocument
                        .forBothSequenceTypes(annotatedDocumentList, ProgressListener.EMPTY);
            }
            else {
                // Any other document type ends with an IllegalStateException, which the catch
                // below does not handle.
                throw new IllegalStateException("Plugin document type is unusable.");
            }
        } catch(DocumentOperationException.Canceled ignored) {

        }
    }

    /**
     * Only stores the flag; the display changes on the next call to updateAnnotations or
     * selectOverhangInterval, not immediately.
     */
    public void setAnnotationsEnabled(boolean enabled) {
        annotationsEnabled = enabled;
    }
}
