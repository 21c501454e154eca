/*
 * Shows a read-only sequence viewer for a cloning sequence wrapper's document inside a bordered
 * panel. The constructor and setSequenceWrapper store the wrapper and its document, and refresh
 * rebuilds the embedded viewer through a factory that is found once by class name and then cached.
 * Each new viewer is sent label preferences and then given a selection spanning the wrapper's
 * start and end coordinates. highlightRestrictionSites replaces the displayed document with an
 * editable copy that carries restriction-site annotations, fading them and emphasizing those
 * matching the left and right overhangs. updatesEnabled gates both the highlighting and the
 * selection step.
 */
package com.nordedex.plugins.cloning.sharedCloning;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationGroup;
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
import com.nordedex.options.IntRange;
import com.nordedex.plugins.cloning.restrictionCloning.RestrictionCloningSequenceWrapper;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionInformation;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionSiteAnnotationGenerator;
import com.nordedex.plugins.cloning.restrictionanalysis.options.RestrictionAnalysisOptions;

import java.awt.BorderLayout;
import java.awt.Color;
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
import javax.swing.SwingConstants;

import jebl.util.ProgressListener;

import org.jdom.Element;

public class CloningSequenceViewer {
    /**
     * Source of the document, coordinates, enzymes and overhangs; when null, refresh shows a
     * placeholder instead of a viewer.
     */
    private CloningSequenceWrapper wrapper;
    /**
     * Filled on the first createViewer call, so the factory search runs only once.
     */
    private DocumentViewerFactory viewerFactory;

    private JPanel container = new JPanel(new BorderLayout());

    /**
     * Single-cell grid holding either the live viewer component or the placeholder; refresh
     * empties it before each rebuild.
     */
    private JPanel viewerHolder = new JPanel(new GridLayout(1, 1));

    /**
     * Installed as the viewer's outgoing handler; it reports every message and selection change as
     * handled without acting on them.
     */
    private final DocumentViewerMessageHandler outgoingMessageHandler = new DocumentViewerMessageHandler() {
        @Override
        public boolean handleMessage(Element message, String senderName, boolean focusReciever) {
            return true;
        }

        @Override
        public boolean setSequenceSelection(SequenceSelection newSelection, String senderName) {
            return true;
        }
    };

    /**
     * The viewer currently shown, or null when no wrapper is set; releaseViewer runs on it before
     * it is replaced.
     */
    private DocumentViewer documentViewer;

    private String senderName = "CloningViewer";

    /**
     * Document actually displayed; it starts as the wrapper's document and may be replaced by the
     * annotated copy from highlightRestrictionSites.
     */
    private PluginDocument document;

    private boolean updatesEnabled = true;

    public CloningSequenceViewer(RestrictionCloningSequenceWrapper wrapper) {
        viewerHolder.setPreferredSize(new Dimension(640, 480));
        viewerHolder.setBorder(BorderFactory.createLineBorder(UI.General.getBorderDarkColor(), 1));
        this.wrapper = wrapper;
        // The constructor does not call highlightRestrictionSites, so the first view shows the
        // document without the added site annotations.
        document = wrapper == null ? null : wrapper.getDocument2();
        refresh();
    }

    @SuppressWarnings("unchecked")
    private DocumentViewerFactory findViewerFactory() {
        DocumentViewerFactory theFactoryToReturn = null;
        for (DocumentViewerFactory factory : PluginUtilities.getDocumentViewerFactories(wrapper.getDocument())) {
            String theClassName = factory.getClass().getCanonicalName();
            System.out.println(theClassName);
            if (theClassName != null && theClassName.equals("com.nordedex.plugins.sequenceviewer.SequenceViewerPlugin.SequenceViewerFactory")) {
                assert documentViewer == null : "If you need to call getViewerFactory() when documentViewer isn't null, you need to save its current state first or it will be destroyed.";

                documentViewer = factory.createViewer(wrapper.getDocument());
                if (documentViewer != null) {
                    theFactoryToReturn = factory;

                    // The test viewer is only a probe, so it is released and cleared and refresh
                    // can then install its own viewer.
                    releaseViewer();
                    documentViewer = null;

                    break;
                }
            }
        }
        return theFactoryToReturn;
    }

    public JPanel getPanel() {
        // Swing moves an already-added child, so repeated calls still leave one copy of the holder
        // in the container.
        container.add(viewerHolder, BorderLayout.CENTER);
        return container;
    }

    public void setSequenceWrapper(CloningSequenceWrapper wrapper) {
        // Identity check: passing the same wrapper again skips both re-highlighting and the
        // rebuild.
        if (this.wrapper == wrapper) {
            return;
        }
        this.wrapper = wrapper;
        document = wrapper == null ? null : wrapper.getDocument2();
        // Highlighting must run before refresh because it replaces document, which refresh hands
        // to the new viewer.
        highlightRestrictionSites();
        refresh();
    }

    public void refresh() {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                // The old viewer is released before its component is removed, so its
                // no-longer-viewed listener is told first.
                releaseViewer();
                viewerHolder.removeAll();
                if (wrapper != null) {
                    documentViewer = createViewer(document);
                    documentViewer.setEditingEnabled(false, "You cannot edit sequences while you're in the options. To make changes, close these " +
                            "options and open the sequence in a normal sequence viewer.");
                    documentViewer.setOutgoingMessageHandler(outgoingMessageHandler);
                    // Sends the label preferences from createViewPreferences as an incoming
                    // message, with the focus flag set.
                    documentViewer.getIncomingMessageHandler().handleMessage(createViewPreferences(), senderName, true);

                    // Selection needs documentViewer to be set, so it runs after the viewer has
                    // been created.
                    selectSequenceInterval();

                    viewerHolder.add(documentViewer.getComponent(), BorderLayout.CENTER);
                } else {
                    GPanel panel = new GPanel(new BorderLayout());
                    panel.setBackground(Color.WHITE);
                    panel.setOpaque(true);
                    panel.add(new GLabel("Select a tag to see the sequence details", SwingConstants.CENTER));
                    JScrollPane pane = new JScrollPane(panel, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
                    viewerHolder.add(pane);
                    // Placeholder state: with no viewer, selectSequenceInterval and releaseViewer
                    // do nothing.
                    documentViewer = null;
                }
                // Validate and repaint so the container lays out and draws the swapped child.
                container.validate();
                container.repaint();
            }
        });
    }

    /**
     * Notifies the current viewer's no-longer-viewed listener, if it has one, with false. It does
     * not null documentViewer, so callers either overwrite the field or clear it themselves.
     */
    public void releaseViewer() {
        if (documentViewer != null) {
            NoLongerViewedListener noLongerVisible = documentViewer.getNoLongerViewedListener();
            if (noLongerVisible != null) {
                noLongerVisible.noLongerViewed(false);
            }
        }
    }

    /**
     * Builds an element whose typesToShowLabels child holds a comma-separated list: "restriction
     * site, overhang", followed by the primer group's annotation types.
     */
    private Element createViewPreferences() {
        Element prefs = new Element("CloningSequenceViewPreferences");
        //turn on labels for restriction sites, overhangs and everything in the primer annotation group
        Element toShow = new Element("typesToShowLabels");
        List<String> labels = new ArrayList<>(Arrays.asList("restriction site", "overhang"));
        labels.addAll(SequenceAnnotationGroup.PRIMER.getAnnotationTypes());
        toShow.addContent(String.join(", ", labels));
        prefs.addContent(toShow);
        return prefs;
    }

    /**
     * Selects the wrapper's start-to-end span in the viewer. It is skipped when there is no viewer
     * or no wrapper, or when updates are disabled.
     */
    public void selectSequenceInterval() {
        if (documentViewer != null && wrapper != null && updatesEnabled) {
            // When isDefaultFalse is true, the wrapper is handled as a list wrapper, and nothing
            // is selected if updateOverhangs returns more than 1.
            if (wrapper.isDefaultFalse() && ((CloningSequenceListWrapper)wrapper).updateOverhangs() > 1) {
                return;
            }
            DocumentViewerMessageHandler incomingMessageHandler = documentViewer.getIncomingMessageHandler();
            //select the interval from overhang to overhang
            int[] coordinateArray = wrapper.getStartEndCoordinates();
            // One is subtracted from element 3 while element 4 is used as it is; for example, 11
            // and 20 give start 10 and end 20.
            int start = coordinateArray[3] - 1;
            int end = coordinateArray[4];

            // For a reversed range on a circular document, the end wraps past the origin: start
            // 90, end 10 and length 100 give end 110. On a linear document the two values are
            // swapped instead, giving 10 to 90.
            if (end < start) {
                if (wrapper.isCircularDocument()) {
                    end = end + wrapper.getSequenceDocument().getSequenceLength();
                } else {
                    int temp = start;
                    start = end;
                    end = temp;
                }
            } else if (wrapper.isCircularDocument() && end-start < coordinateArray[2]) {
                end = end + wrapper.getSequenceDocument().getSequenceLength();
            }

            // Sequence index 0 makes the selection target the first sequence shown in the viewer.
            SequenceSelection.SelectionInterval interval = CloningUtilities.createSelectionInterval(0, start, end);
            final String toggleName = "ToggleSequenceSelectability";
            // Selectability is switched off before setSequenceSelection and back on afterwards,
            // and all three messages carry this viewer's sender name.
            incomingMessageHandler.handleMessage(new Element(toggleName).setAttribute("value", "false"), senderName, true);
            incomingMessageHandler.setSequenceSelection(
                    new SequenceSelection(new SequenceSelection.SelectionInterval[]{interval}),
                    senderName);
            incomingMessageHandler.handleMessage(new Element(toggleName).setAttribute("value", "true"), senderName, true);
        }
    }

    /**
     * Looks up the factory on first use and throws a RuntimeException if none matches. The
     * document is wrapped as an AnnotatedPluginDocument array for the factory.
     */
    private DocumentViewer createViewer(PluginDocument docToView) {
        if (viewerFactory == null) {
            viewerFactory = findViewerFactory();
            if (viewerFactory == null) {
                throw new RuntimeException("Could not create the sequence viewer!");
            }
        }

        return viewerFactory.createViewer(DocumentUtilities.createAnnotatedPluginDocuments(docToView).toArray(new AnnotatedPluginDocument[1]));
    }

    JComponent getComponent() {
        return container;
    }

    /**
     * Rebuilds document with restriction-site annotations for the wrapper's enzymes, merged with
     * the document's own annotations. Call refresh afterwards to display the result.
     */
    public void highlightRestrictionSites() {
        if (wrapper == null || !updatesEnabled) {
            return;
        }

        // For an overhang, finds restriction-site annotations that have one interval exactly
        // matching the overhang's site range and the same name, and marks them bold, unfaded,
        // shaded and high priority. A null overhang or missing restriction information changes
        // nothing.
        BiConsumer<CloningOverhang, Set<SequenceAnnotation>> highlightViewAndFadeRelated = (overhang, restrictionSites) -> {
            if (overhang == null) {
                return;
            }
            RestrictionInformation restrictionInformation = overhang.getRestrictionInformation();
            if (restrictionInformation == null) {
                return;
            }
            IntRange range = restrictionInformation.getSiteRange();
            restrictionSites.stream()
                    .filter(annotation -> annotation.getType().equals("restriction site"))
                    .filter(annotation -> annotation.getIntervals().size() == 1)
                    .filter(annotation -> annotation.getInterval().getMinimumIndex() == range.getMinimum() && annotation.getInterval().getMaximumIndex() == range.getMaximum())
                    .filter(annotation -> annotation.getName().equals(overhang.getName()))
                    .forEach(restrictionSite -> {
                        restrictionSite.setQualifier(".hidden_Force Faded", "False");
                        restrictionSite.setQualifier(".hidden_Force Bold", "True");
                        restrictionSite.setQualifier(".hidden_Background Color", "#ccdcfe");
                        restrictionSite.setQualifier(".hidden_High View Priority", "True");
                    });
        };

        try {
            PluginDocument outputDoc;
            if (wrapper.getDocument2() instanceof NucleotideSequenceDocument) {
                NucleotideSequenceDocument doc = (NucleotideSequenceDocument) wrapper.getDocument2();
                // The search range runs from 1 to Integer.MAX_VALUE, so this code sets no upper
                // bound.
                Set<SequenceAnnotation> restrictionSites = new HashSet<>(RestrictionSiteAnnotationGenerator.findRestrictionSites(doc, new EnzymeSet("used enzymes", wrapper.getEnzymes()),
                        new IntRange(1, Integer.MAX_VALUE), new RestrictionAnalysisOptions.MatchSettings(), ProgressListener.EMPTY));
                DefaultSequenceDocument copyDoc = SequenceUtilities.createSequenceCopyEditable(doc);
                // The HashSet merges the found sites with the copy's existing annotations, so
                // equal annotations are kept only once.
                restrictionSites.addAll(copyDoc.getSequenceAnnotations());
                restrictionSites.forEach(annotation -> {
                    if (annotation.getType().equals("restriction site") && annotation.getIntervals().size() == 1) {
                        // All single-interval sites are faded first, and the overhang pass that
                        // follows overrides Force Faded for the matching ones, so the order
                        // matters.
                        annotation.setQualifier(".hidden_Force Faded", "True");
                        annotation.setQualifier("Color", "#264986"); //make the color super contrasty
                    }
                });
                highlightViewAndFadeRelated.accept(wrapper.getLeftOverhang(), restrictionSites);
                highlightViewAndFadeRelated.accept(wrapper.getRightOverhang(), restrictionSites);
                copyDoc.setAnnotations(new ArrayList<>(restrictionSites));
                outputDoc = copyDoc;
            } else if (wrapper.getDocument2() instanceof SequenceListDocument) {
                // For a sequence list, each nucleotide sequence gets its found sites merged with
                // its own annotations, without fading or overhang highlighting.
                outputDoc = DefaultSequenceListDocument.forNucleotideSequences(((SequenceListDocument) wrapper.getDocument2()).getNucleotideSequences().stream().map(doc -> {
                    Set<SequenceAnnotation> restrictionSites;
                    try {
                         restrictionSites = RestrictionSiteAnnotationGenerator.findRestrictionSites(doc, new EnzymeSet("used enzymes", wrapper.getEnzymes()),
                                new IntRange(1, Integer.MAX_VALUE), new RestrictionAnalysisOptions.MatchSettings(), ProgressListener.EMPTY).stream().collect(Collectors.toSet());
                    } catch (DocumentOperationException.Canceled e) {
                        restrictionSites = Collections.emptySet();
                    }
                    DefaultSequenceDocument copyDoc = SequenceUtilities.createSequenceCopyEditable(doc);
                    restrictionSites.addAll(copyDoc.getSequenceAnnotations());
                    copyDoc.setAnnotations(new ArrayList<>(restrictionSites));
                    return (NucleotideSequenceDocument) copyDoc;
                }).collect(Collectors.toList()));
            } else {
                // Any other document type throws, and document keeps its previous value.
                throw new IllegalStateException("Plugin document type is unusable.");
            }
            // Reached only on success; a cancelled search in the nucleotide branch leaves document
            // as it was.
            document = outputDoc;
        } catch (DocumentOperationException.Canceled canceled) {
            //just don't change anything
        }

    }

    public void setUpdatesEnabled(boolean updatesEnabled) {
        // Re-enabling does not trigger a refresh or a re-highlight by itself.
        this.updatesEnabled = updatesEnabled;
    }
}
