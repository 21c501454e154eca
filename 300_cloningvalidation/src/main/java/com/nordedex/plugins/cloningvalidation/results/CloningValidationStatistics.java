/*
 * Builds a tree of statistics objects for the overview page from a map of consensus documents to
 * per-variant results. There is one Contig per consensus, a GroupStatistics per named variant and
 * a ReadStatistics per aligned read after the first sequence, and each contig and read holds a
 * sequence viewer created on the Swing thread. The constructor builds the tree and then flattens
 * it into allStatistics and readStatistics, which the getters, resetZoom and dispose walk. Wheel
 * events without Shift on any contig or read viewer are forwarded to the components registered
 * through addMouseWheelTarget. Viewers are driven by XML messages for results, zoom reset and
 * range jumps, and dispose releases them.
 */
package com.nordedex.plugins.cloningvalidation.results;

import com.nordedex.geneious.common.documents.c;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.Percentage;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.cloningvalidation.results.messages.JumpToRangeMessage;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

import org.jdom.Element;

/** Holds information about the cloning validation results necessary to display the overview page
 */
public class CloningValidationStatistics {

    /**
     * One entry per consensus document, in the key iteration order of the results map given to the
     * constructor.
     */
    private final List<Contig> contigs = new ArrayList<Contig>();

    /**
     * Read by the viewers' wheel listeners each time an event fires, so targets added after the
     * viewers were built still receive events.
     */
    private List<JComponent> wheelTargets = new ArrayList<JComponent>();
    /**
     * Display order: each contig, then each of its groups followed by that group's reads, then the
     * contig's ungrouped reads.
     */
    private final List<ResultStatistics> allStatistics = new ArrayList<ResultStatistics>();
    /**
     * Only the reads, in the same order they have in allStatistics.
     */
    private final List<Contig.ReadStatistics> readStatistics = new ArrayList<Contig.ReadStatistics>();

    /**
     * Deferred to the Swing thread. It tells each contig and read viewer it is no longer viewed
     * and nulls the references to it. Groups have no viewer of their own, so only their viewer
     * list is cleared.
     */
    public void dispose() {
        SwingUtilities.invokeLater(() -> {
            getAllStatistics().forEach(resultStatistics -> {
                if(resultStatistics instanceof Contig.ReadStatistics) {
                    ((Contig.ReadStatistics)resultStatistics).viewer.getNoLongerViewedListener().noLongerViewed(false);
                    ((Contig.ReadStatistics)resultStatistics).viewer = null;
                    ((Contig.ReadStatistics)resultStatistics).viewerComponent = null;
                }
                if(resultStatistics instanceof Contig) {
                    ((Contig)resultStatistics).viewer.getNoLongerViewedListener().noLongerViewed(false);
                    ((Contig)resultStatistics).viewer = null;
                    ((Contig)resultStatistics).viewers = null;
                    ((Contig)resultStatistics).viewerComponent = null;
                }
                if(resultStatistics instanceof Contig.GroupStatistics) {
                    ((Contig.GroupStatistics)resultStatistics).viewers = null;
                }
            });
            // The list becomes immutable, so wheel listeners still attached find no targets and a
            // later addMouseWheelTarget throws UnsupportedOperationException.
            wheelTargets = Collections.emptyList();
        });
    }

    /**
     * Call only before dispose. The target then gets every non-Shift wheel event from all contig
     * and read viewers, including those built earlier.
     */
    public void addMouseWheelTarget(JComponent mouseWheelTarget) {
        wheelTargets.add(mouseWheelTarget);
    }

    /**
     * getIsValid gives the short Yes/No column text and toString the longer label. Unknown shows
     * "-" for both.
     */
    public enum ValidState {
        Valid("Yes", "Valid"), Invalid("No", "Not Valid"), Unknown("-", "-");

        private final String isValid;
        private final String state;

        ValidState(String isValid, String state) {
            this.isValid = isValid;
            this.state = state;
        }

        public String getIsValid() {
            return isValid;
        }

        public String toString() {
            return state;
        }
    }

    /**
     * Common state of every row: the source document, a validation outcome that starts as Unknown,
     * and a loaded flag that starts false and is cleared again by resetZoom.
     */
    public abstract static class ResultStatistics {

        ValidState validState = ValidState.Unknown;
        boolean loaded = false;
        final AnnotatedPluginDocument document;

        protected ResultStatistics(AnnotatedPluginDocument document) {
            this.document = document;
        }

        public void setValidState(ValidState validState) {
            this.validState = validState;
        }

        public ValidState getValidState() {
            return validState;
        }

        public void setLoaded(boolean loaded) {
            this.loaded = loaded;
        }
    }

    /**
     * Statistics for one consensus document: its own viewer on the first selected result document,
     * a group per named variant and a read per sequence of the unnamed result.
     */
    public class Contig extends ResultStatistics {

        final String description;
        public final int sequenceLength;
        final String name;
        JComponent viewerComponent;

        public final List<GroupStatistics> groups = new ArrayList<GroupStatistics>();
        public final List<ReadStatistics> reads = new ArrayList<ReadStatistics>();
        DocumentViewer viewer;
        /**
         * The contig's viewer, then its groups' read viewers, then its ungrouped read viewers.
         */
        List<DocumentViewer> viewers = new ArrayList<DocumentViewer>();

        /**
         * Returns a new list with grouped reads first, group by group, then the ungrouped reads.
         * Changing it leaves groups and reads untouched.
         */
        public List<ReadStatistics> getAllReads() {
            List<ReadStatistics> allReads = new ArrayList<ReadStatistics>();
            for(GroupStatistics group : groups) {
                allReads.addAll(group.reads);
            }
            allReads.addAll(reads);
            return allReads;
        }

        /**
         * Sends a bare CloningValidationResetZoom element; true is passed as the handler's
         * invokeLater argument.
         */
        void resetZoom() {
            viewer.getIncomingMessageHandler().handleMessage(new Element("CloningValidationResetZoom"), "CloningViewer", true);
        }

        /**
         * Unlike the read version, only the range is sent, without residue bounds.
         */
        void jumpToRange(int start, int end) {
            viewer.getIncomingMessageHandler().handleMessage(new JumpToRangeMessage(start, end), "CloningViewer", true);
        }
        /**
         * The viewer shows this document rather than the consensus itself.
         */
        public final AnnotatedPluginDocument viewDocument;
        Contig(AnnotatedPluginDocument document, Map<String, CoralResult> variantsPerContig, ProgressListener progressListener) throws DocumentOperationException, InterruptedException, InvocationTargetException {
            super(document);
            SequenceDocument sequenceDocument = (SequenceDocument)document.getDocumentOrCrash();
            sequenceLength = sequenceDocument.getSequenceLength();
            description = sequenceDocument.getDescription();
            name = document.getName();
            // Picks the first value in the map's iteration order. It throws IllegalStateException
            // if the map is empty or that result has no selected document, since map on a null
            // result leaves the Optional empty.
            viewDocument = variantsPerContig.values().stream().findFirst().map(CoralResult::getSelectedDocument).orElseThrow(() -> new IllegalStateException("No documents were found in the given results"));
            // invokeAndWait blocks until the viewer is set up, so viewers holds the contig viewer
            // before any group or read viewer is added below.
            SwingUtilities.invokeAndWait(() -> {
                viewer = createViewer(viewDocument, viewDocument.getDocumentOrThrow(IllegalStateException.class));
                // Uses the message from createResultsMessage with sequence index 0 and no
                // variants.
                viewer.getIncomingMessageHandler().handleMessage(createResultsMessage(0, false), "CloningViewer", true);
                viewer.setEditingEnabled(false, "You cannot edit sequences in cloning validation. To make changes, close these options and open the sequence in a normal sequence viewer.");
                viewers.add(viewer);

                viewerComponent = viewer.getComponent();
                // Without Shift, the event is re-dispatched to every registered target and
                // consumed. With Shift the listener leaves it alone.
                viewerComponent.addMouseWheelListener(e -> {
                    if(!e.isShiftDown()) {
                        for(JComponent wheelTarget : wheelTargets) {
                            wheelTarget.dispatchEvent(e);
                        }
                        e.consume();
                    }
                });
                // Forces a fresh layout and repaint of the new component.
                viewerComponent.invalidate();
                viewerComponent.validate();
                viewerComponent.repaint();
            });

            // The null key holds reads without a variant name; every other key becomes a group.
            CoralResult noVariantResults = variantsPerContig.get(null);
            variantsPerContig.forEach((variantName, selectedDocument) -> {
                if(variantName == null) {
                    return;
                }
                try {
                    GroupStatistics group = new GroupStatistics(variantName, selectedDocument.getSelectedDocument(), progressListener);
                    groups.add(group);
                    viewers.addAll(group.viewers);
                }
                catch(InterruptedException | InvocationTargetException | DocumentOperationException e) {
                    // A forEach lambda cannot throw checked exceptions, so these leave the
                    // constructor wrapped in RuntimeException rather than as the declared
                    // exceptions.
                    throw new RuntimeException(e);
                }
            });

            // Skipped when there is no unnamed result or it has no selected document, which leaves
            // reads empty.
            if(noVariantResults != null && noVariantResults.getSelectedDocument() != null) {
                DefaultAlignmentDocument doc = (DefaultAlignmentDocument)noVariantResults.getSelectedDocument().getDocumentOrThrow(IllegalStateException.class);
                List<List<SequenceAnnotation>> variants = buildVariantLists(doc);
                // Sequence 0 carries the Polymorphism annotations that buildVariantLists reads, so
                // reads start at 1 and use list reference - 1. For example, 3 sequences give reads
                // 1 and 2 with lists 0 and 1.
                for(int reference = 1; reference < doc.getNumberOfSequences(); reference++) {
                    List<SequenceAnnotation> readVariants = variants.get(reference - 1);
                    ReadStatistics read = new ReadStatistics(noVariantResults.getSelectedDocument(), reference, readVariants != null ? readVariants : Collections.emptyList(), progressListener);
                    reads.add(read);
                    viewers.add(read.viewer);
                }
            }
        }

        /**
         * One aligned sequence of a result alignment, with its own viewer on a duplicate of the
         * alignment that carries this read's variant annotations.
         */
        public class ReadStatistics extends ResultStatistics {
            final String name;
            final String description;
            /**
             * Taken from the sequence_length field when present, otherwise from the sequence's own
             * length.
             */
            public int sequenceLength;
            /**
             * 0 when the sequence has no highQualityPercent field.
             */
            public final double highQualityPercent;
            public final Icons icons;
            /**
             * Number of variant annotations passed in, before any filtering.
             */
            public final int annotationCount;
            /**
             * Counts variants whose protein effect is non-empty and not "None", or whose amino
             * acid change is non-empty.
             */
            public final int effectCount;

            public final List<SequenceAnnotation> annotations;

            JComponent viewerComponent;
            DocumentViewer viewer;

            /**
             * Bounds the viewer reports through CloningValidationSetupResidueIndices. They stay 0
             * until that message arrives and are sent back in jumpToRange.
             */
            int firstResidueIndex;
            int lastResidueIndex;
            int sequenceIndex;

            private ReadStatistics(AnnotatedPluginDocument document, int referenceIndex, List<SequenceAnnotation> annotations, ProgressListener progressListener) throws DocumentOperationException.Canceled, InterruptedException, InvocationTargetException {
                super(document);
                // Checked as each read is built, so a cancel stops construction between reads with
                // DocumentOperationException.Canceled.
                if(progressListener.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                this.annotations = annotations;
                DefaultAlignmentDocument alignment = (DefaultAlignmentDocument)document.getDocumentOrThrow(IllegalStateException.class);
                SequenceDocument sequenceDocument = alignment.getSequence(referenceIndex);
                this.sequenceIndex = referenceIndex;
                name = sequenceDocument.getName();
                description = sequenceDocument.getDescription();

                SequenceAlignmentDocument.ReferencedSequence reference = alignment.getReferencedSequence(referenceIndex);
                AnnotatedPluginDocument refDoc = alignment.getReferencedDocument(referenceIndex);
                // For a referenced sequence list, the icon comes from the class of its nucleotide
                // sequence, with chromatogram16.png as the fallback if that sequence can't be
                // obtained. Otherwise the referenced document's own icons are used.
                if(SequenceListDocument.class.isAssignableFrom(refDoc.getDocumentClass())) {
                    Icons icon;
                    try {
                        icon = c.a(reference.getSequenceDocument(SequenceDocument.Alphabet.NUCLEOTIDE).getClass()).documentIcon;
                    } catch (DocumentOperationException e) {
                        icon = IconUtilities.getIcons("chromatogram16.png");
                    }
                    this.icons = icon;
                } else {
                    this.icons = refDoc.getIcons();
                }
                if(sequenceDocument.getFieldValue("sequence_length") != null) {
                    sequenceLength = (Integer)sequenceDocument.getFieldValue("sequence_length");
                }
                else {
                    sequenceLength = sequenceDocument.getSequenceLength();
                }
                SwingUtilities.invokeAndWait(() -> {
                    // The annotations below are set on the alignment of this duplicate. A null
                    // duplicate is reported as an IO failure naming the document.
                    AnnotatedPluginDocument duplicate = DocumentUtilities.duplicateDocument(document, false);
                    if(duplicate == null) {
                        throw new RuntimeException("Cloning validation failed with an IO error when attempting to build the sequence viewer for document: " + document.getName());
                    }
                    DefaultAlignmentDocument alignment1 = (DefaultAlignmentDocument)duplicate.getDocumentOrThrow(IllegalStateException.class);
                    // The sequence's existing annotations plus this read's variants replace that
                    // sequence's annotations in the duplicate.
                    List<SequenceAnnotation> existingAnnotations = new ArrayList<SequenceAnnotation>(alignment1.getSequence(referenceIndex).getSequenceAnnotations());
                    existingAnnotations.addAll(annotations);
                    alignment1.setAnnotations(referenceIndex, existingAnnotations, false);


                    DocumentViewer readViewer = createViewer(duplicate, duplicate.getDocumentOrThrow(IllegalStateException.class));
                    // Records the residue bounds the viewer announces. Any other outgoing message
                    // is reported as unhandled by returning false.
                    readViewer.setOutgoingMessageHandler(new DocumentViewerMessageHandler() {
                        @Override
                        public boolean handleMessage(Element messageContents, String senderUid, boolean invokeLater) {
                            if(messageContents.getName().equals("CloningValidationSetupResidueIndices")) {
                                // Parses the first content node of each child as an int. A missing
                                // child or non-numeric text throws here.
                                firstResidueIndex = Integer.parseInt(messageContents.getChild("firstResidueIndex").getContent(0).getValue());
                                lastResidueIndex = Integer.parseInt(messageContents.getChild("lastResidueIndex").getContent(0).getValue());
                                return true;
                            }
                            return false;
                        }
                    });
                    // hasVariants is true only when this read was given at least one variant
                    // annotation.
                    readViewer.getIncomingMessageHandler().handleMessage(createResultsMessage(referenceIndex, !annotations.isEmpty()), "CloningViewer", true);
                    readViewer.setEditingEnabled(false, "You cannot edit sequences in cloning validation. To make changes, close these options and open the sequence in a normal sequence viewer.");
                    viewer = readViewer;
                    viewerComponent = viewer.getComponent();
                    // Forwards non-Shift wheel events like the contig viewer does, but does not
                    // consume them.
                    viewerComponent.addMouseWheelListener(e -> {
                        if(!e.isShiftDown()) {
                            for(JComponent wheelTarget : wheelTargets) {
                                wheelTarget.dispatchEvent(e);
                            }
                        }
                    });

                    viewerComponent.invalidate();
                    viewerComponent.validate();
                    viewerComponent.repaint();
                });

                Object hq = sequenceDocument.getFieldValue("highQualityPercent");
                // The cast requires the field to hold a Percentage.
                highQualityPercent = hq != null ? ((Percentage)hq).doubleValue() : 0;
                annotationCount = annotations.size();
                // For example, protein effect "None" with an empty amino acid change is not
                // counted. Any non-empty amino acid change is counted whatever the protein effect.
                effectCount = (int)annotations.stream().filter(annotation -> {
                    String aminoAcidChange = annotation.getQualifierValue("Amino Acid Change");
                    String proteinEffect = annotation.getQualifierValue("Protein Effect");
                    return (proteinEffect != null && !"".equals(proteinEffect) && !"None".equals(proteinEffect)) ||
                            (aminoAcidChange != null && !"".equals(aminoAcidChange));
                }).count();
            }

            void resetZoom() {
                viewer.getIncomingMessageHandler().handleMessage(new Element("CloningValidationResetZoom"), "CloningViewer", true);
            }

            void jumpToRange(int start, int end) {
                // Sends the recorded residue bounds along with start and end.
                viewer.getIncomingMessageHandler().handleMessage(new JumpToRangeMessage(firstResidueIndex, lastResidueIndex, start, end), "CloningViewer", true);
            }
        }

        /**
         * Reads that share one variant name, all from one alignment document. It has no viewer of
         * its own; viewers collects its reads' viewers.
         */
        public class GroupStatistics extends ResultStatistics {
            final String name;
            public final double highQualityPercent;
            public final List<ReadStatistics> reads = new ArrayList<ReadStatistics>();

            List<DocumentViewer> viewers = new ArrayList<DocumentViewer>();
            private GroupStatistics(String groupName, AnnotatedPluginDocument pluginDocument, ProgressListener progressListener) throws InterruptedException, InvocationTargetException, DocumentOperationException {
                super(pluginDocument);
                this.name = groupName;

                DefaultAlignmentDocument alignment = (DefaultAlignmentDocument)pluginDocument.getDocumentOrThrow(IllegalStateException.class);
                Object hq = pluginDocument.getFieldValue("highQualityPercent");
                // Read from the annotated document rather than a sequence, and 0 when absent.
                highQualityPercent = hq != null ? ((Percentage)hq).doubleValue() : 0;

                // List i holds the Polymorphism annotations for sequence i + 1.
                final List<List<SequenceAnnotation>> variants = buildVariantLists(alignment);
                for(int referenceIndex = 1; referenceIndex < alignment.getNumberOfSequences(); referenceIndex++) {
                    List<SequenceAnnotation> readVariants = variants.get(referenceIndex - 1);
                    // Same pairing as the contig's ungrouped reads: sequence referenceIndex gets
                    // list referenceIndex - 1.
                    ReadStatistics read = new ReadStatistics(pluginDocument, referenceIndex, readVariants, progressListener);
                    reads.add(read);
                    viewers.add(read.viewer);
                }
            }
        }
    }

    /**
     * Each Contig blocks on SwingUtilities.invokeAndWait, which throws when called on the Swing
     * thread, so construction must run on another thread.
     */
    public CloningValidationStatistics(Map<AnnotatedPluginDocument, Map<String, CoralResult>> results, ProgressListener progressListener) throws DocumentOperationException {
        for(AnnotatedPluginDocument consensus : results.keySet()) {
            try {
                contigs.add(new Contig(consensus, results.get(consensus), progressListener));
            }
            catch(DocumentOperationException.Canceled e) {
                throw e;
            }
            catch(InterruptedException | InvocationTargetException | DocumentOperationException e) {
                throw new DocumentOperationException(e);
            }
        }
        // Runs only after every contig is built, so the flat lists never hold part of a contig.
        for(Contig contig : contigs) {
            allStatistics.add(contig);
            for(Contig.GroupStatistics group : contig.groups) {
                allStatistics.add(group);
                allStatistics.addAll(group.reads);
                readStatistics.addAll(group.reads);
            }
            allStatistics.addAll(contig.reads);
            readStatistics.addAll(contig.reads);
        }
    }

    public List<Contig> getContigs() {
        return contigs;
    }

    public List<ResultStatistics> getAllStatistics() {
        return allStatistics;
    }

    public List<Contig.ReadStatistics> getReadStatistics() {
        return readStatistics;
    }

    /**
     * One consensus document per contig, in contig order.
     */
    public List<AnnotatedPluginDocument> getDocuments() {
        List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
        for(Contig contig : contigs) {
            documents.add(contig.document);
        }
        return documents;
    }

    /**
     * Clears every loaded flag and resets zoom on each contig and read viewer. Groups only have
     * their flag cleared, since they have no viewer.
     */
    void resetZoom() {
        contigs.forEach(contig -> {
            contig.setLoaded(false);
            contig.resetZoom();
            contig.groups.forEach(groupStatistics -> {
                groupStatistics.setLoaded(false);
                groupStatistics.reads.forEach(readStatistics -> {
                    readStatistics.setLoaded(false);
                    readStatistics.resetZoom();
                });
            });
            contig.reads.forEach(readStatistics -> {
                readStatistics.setLoaded(false);
                readStatistics.resetZoom();
            });
        });
    }

    /**
     * Finds the sequence viewer factory by canonical class name among the factories for
     * originalDocument. It creates a probe viewer on that document, then uses the same factory to
     * build the returned viewer on documentToView. Throws RuntimeException if no matching factory
     * produced a viewer.
     */
    private DocumentViewer createViewer(AnnotatedPluginDocument originalDocument, PluginDocument documentToView) {
        DocumentViewer documentViewer = null;
        DocumentViewerFactory factory = null;
        for(DocumentViewerFactory f : PluginUtilities.getDocumentViewerFactories(originalDocument)) {
            if("com.nordedex.plugins.sequenceviewer.SequenceViewerPlugin.SequenceViewerFactory".equals(f.getClass().getCanonicalName())) {
                if (documentViewer == null) {
                    DocumentViewer possibleViewer = f.createViewer(new AnnotatedPluginDocument[]{originalDocument});
                    if (possibleViewer != null) {
                        documentViewer = possibleViewer;
                        factory = f;
                        NoLongerViewedListener noLongerViewedListener = documentViewer.getNoLongerViewedListener();
                        if(noLongerViewedListener != null) {
                            // The probe viewer is released at once; only its factory is kept.
                            noLongerViewedListener.noLongerViewed(false);
                        }
                        break;
                    }
                } else {
                    assert false : "If you need to call getViewerFactory() when documentViewer isn't null, you need to save its current state first or it will be destroyed.";
                    break;
                }
            }
        }
        if(factory == null) {
            throw new RuntimeException("Could not create the sequence viewer!");
        }
        // Wraps documentToView in annotated documents. The one-element array only sets the element
        // type for toArray.
        return factory.createViewer(DocumentUtilities.createAnnotatedPluginDocuments(documentToView).toArray(new AnnotatedPluginDocument[1]));
    }

    /**
     * Builds CloningValidationResults with sequenceIndex and hasVariants children. For example,
     * (2, true) gives the texts "2" and "true".
     */
    private static Element createResultsMessage(int sequenceIndex, boolean hasVariants) {
        Element messageContent = new Element("CloningValidationResults");
        Element index = new Element("sequenceIndex");
        index.addContent(Integer.toString(sequenceIndex));

        Element variant = new Element("hasVariants");
        variant.addContent(Boolean.toString(hasVariants));

        messageContent.addContent(index);
        messageContent.addContent(variant);
        return messageContent;
    }

    /**
     * Spreads the Polymorphism annotations on sequence 0's tracks over the other sequences. The
     * result has one list per sequence from 1 on, so list i belongs to sequence i + 1.
     */
    private static List<List<SequenceAnnotation>> buildVariantLists(DefaultAlignmentDocument doc) {
        List<List<SequenceAnnotation>> readListIndices = new ArrayList<>();
        // 1-indexed
        for(int i = 1; i < doc.getNumberOfSequences(); i++) {
            readListIndices.add(new ArrayList<>());
        }
        // Sequence 0 must implement SequenceTrack.Manager.Provider, or this cast throws.
        for(SequenceTrack track : ((SequenceTrack.Manager.Provider)doc.getSequence(0)).getTrackManager(false).getTracks()) {
            for(SequenceAnnotation annotation : track.getSequenceAnnotations(ProgressListener.EMPTY)) {
                if(annotation.getType().equals("Polymorphism")) {
                    // Get the variants that comprise this polymorphism
                    String variantIndicesString = annotation.getQualifierValue(".hidden_Original Variant Alignment Indices");

                    // If no variants are listed, then it applies to all of the reads
                    if(variantIndicesString == null || variantIndicesString.equals("")) {
                        // The same annotation object goes into every read's list.
                        readListIndices.forEach(indices -> indices.add(annotation));
                    }
                    else {
                        // Otherwise, add the polymorphism to the lists of annotations for the reads that contribute to it
                        List<Integer> variantIndices = Arrays.stream(variantIndicesString.split(",")).map(Integer::parseInt).collect(Collectors.toList());
                        // Indices are 1-based sequence numbers: "1,3" adds the annotation to lists
                        // 0 and 2. An index of 0, or one past the last sequence, throws.
                        for(Integer variantIndex : variantIndices) {
                            readListIndices.get(variantIndex - 1).add(annotation);
                        }
                    }
                }
            }
        }
        return readListIndices;
    }
}
