/*
 * Builds per-document statistics for cloning validation results and owns the sequence viewers that
 * display them. The constructor turns each input document's map of named alignment results into a
 * SequenceStatistics. Each SequenceStatistics creates its own viewer at once, builds a
 * GroupStatistics for each named alignment, and builds a ReadStatistics for each read of the
 * alignment stored under the null key. Reads keep a duplicated alignment with their variants added
 * and create a viewer only when openViewer is called. The flattened lists allStatistics and
 * readStatistics are filled once after that. Viewers communicate through JDOM messages, non-shift
 * mouse-wheel scrolling is forwarded to registered synced components, and releaseViewers drops the
 * viewers on the event thread.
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
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

import org.jdom.Element;

public class CloningValidationStatistics {
    /**
     * One entry per key of the results map passed to the constructor, in that map's iteration
     * order.
     */
    private final List<SequenceStatistics> sequenceStatistics = new ArrayList<>();
    /**
     * Components that receive mouse-wheel events forwarded from the viewers built here;
     * releaseViewers replaces it with an immutable empty list, so addSyncedComponent must not be
     * called after that.
     */
    private List<JComponent> syncedComponents = new ArrayList<>();
    /**
     * Each sequence, then each of its groups followed by that group's reads, then the sequence's
     * ungrouped reads; filled only in the constructor.
     */
    private final List<DocumentStatistics> allStatistics = new ArrayList<>();
    /**
     * Same order as allStatistics but holding only the reads, grouped and ungrouped.
     */
    private final List<SequenceStatistics.ReadStatistics> readStatistics = new ArrayList<>();

    public void releaseViewers() {
        // Runs later on the event dispatch thread, so viewer listeners are called from the Swing
        // thread and this method returns before the release has happened.
        SwingUtilities.invokeLater(() -> {
            getAllStatistics().forEach(s -> {
                if (s instanceof SequenceStatistics.ReadStatistics) {
                    // A read only has a viewer once openViewer was called, so its listener is told
                    // only in that case.
                    if (((SequenceStatistics.ReadStatistics) s).getViewer().isPresent()) {
                        ((SequenceStatistics.ReadStatistics) s).getViewer().get().getNoLongerViewedListener().noLongerViewed(false);
                    }
                    ((SequenceStatistics.ReadStatistics)s).viewer = null;
                    ((SequenceStatistics.ReadStatistics)s).component = null;
                }
                if (s instanceof SequenceStatistics) {

                    ((SequenceStatistics) s).viewer.getNoLongerViewedListener().noLongerViewed(false);
                    ((SequenceStatistics) s).viewer = null;
                    ((SequenceStatistics) s).component = null;
                }
                // Only the list is dropped; the viewers it holds belong to reads and are handled
                // through their own entries.
                if (s instanceof  SequenceStatistics.GroupStatistics) {
                    ((SequenceStatistics.GroupStatistics) s).viewers = null;
                }
            });
            syncedComponents = Collections.emptyList();
        });
    }

    public void addSyncedComponent(JComponent component) {
        syncedComponents.add(component);
    }

    /**
     * Clears the selection on every sequence, group and read and sends the reset-zoom message to
     * each sequence viewer and to any read viewer that is open; groups have no viewer of their
     * own, so they are only deselected.
     */
    void resetZoom() {
        for (SequenceStatistics s : sequenceStatistics) {
            s.setSelected(false);
            s.resetZoom();
            s.groups.forEach(groupStatistics -> {
                groupStatistics.setSelected(false);
                groupStatistics.reads.forEach(gr -> {
                    gr.setSelected(false);
                    gr.resetZoom();
                });
            });
            s.reads.forEach(rs -> {
                rs.setSelected(false);
                rs.resetZoom();
            });
        }
    }

    /**
     * Validation verdict shown per document: getIsValid gives the short Yes, No or - label and
     * toString the longer text.
     */
    public enum ValidState {
        Valid("Yes", "Valid"),
        Invalid("No", "Not Valid"),
        Unknown("-", "-");

        private final String isValid;
        private final String state;

        ValidState(String isValid, String state){
            this.isValid = isValid;
            this.state = state;
        }

        public String getIsValid() {
            return isValid;
        }

        @Override
        public String toString() {
            return state;
        }

    }

    /**
     * Common state for sequence, group and read entries: the verdict, starting as Unknown, and a
     * selection flag that resetZoom clears.
     */
    public static abstract class DocumentStatistics {

        ValidState state = ValidState.Unknown;
        boolean selected = false;
        final AnnotatedPluginDocument document;

        protected DocumentStatistics(AnnotatedPluginDocument document) {
            this.document = document;
        }

        public void setState(ValidState state) {
            this.state = state;
        }

        public ValidState getState() {
            return state;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }


    }

    /**
     * Statistics for one input sequence; its viewer is built eagerly in the constructor, while its
     * group and read children are built from the result map.
     */
    public class SequenceStatistics extends DocumentStatistics {
        final String description;
        public final int sequenceLength;
        final String name;
        JComponent component;
        /**
         * One per non-null key of the result map.
         */
        public final List<GroupStatistics> groups = new ArrayList<>();
        /**
         * Reads of the alignment stored under the null key, one per row after row 0.
         */
        public final List<ReadStatistics> reads = new ArrayList<>();
        DocumentViewer viewer;
        /**
         * Document of the first entry in the result map; this, not the input document, is what the
         * sequence viewer shows.
         */
        public final AnnotatedPluginDocument sequenceDocument;

        /**
         * Must not be called on the event dispatch thread, since it waits on
         * SwingUtilities.invokeAndWait; an empty result map ends in IllegalStateException.
         */
        SequenceStatistics(AnnotatedPluginDocument document, Map<String, DocumentResult> result, ProgressListener progressListener)
                throws InterruptedException, InvocationTargetException, DocumentOperationException {
            super(document);
            SequenceDocument sequence = (SequenceDocument) document.getDocumentOrCrash();
            this.sequenceLength = sequence.getSequenceLength();
            this.description = sequence.getDescription();
            this.name = document.getName();
            this.sequenceDocument = result.values().stream().findFirst().map(DocumentResult::getDocument).orElseThrow(() -> new IllegalStateException("No documents were found in the given results"));
            // Viewer creation and wiring run on the Swing thread, and the constructor blocks until
            // they finish so viewer and component are set before any later use.
            SwingUtilities.invokeAndWait(() -> {
                this.viewer = createViewer(sequenceDocument, sequenceDocument.getDocumentOrThrow(IllegalStateException.class));
                // Sends index 0 with hasVariants false, the row that the read loops below skip.
                viewer.getIncomingMessageHandler().handleMessage(createResultsMessage(0, false), "CloningViewer", true);
                viewer.setEditingEnabled(false, "You cannot edit sequences in cloning validation. To make changes, close these options and open the sequence in a normal sequence viewer.");
                component = viewer.getComponent();
                component.addMouseWheelListener(e -> {
                    // Without shift, wheel events are passed on to the synced components
                    if (!e.isShiftDown()) {
                        for (JComponent c : syncedComponents) {
                            c.dispatchEvent(e);
                        }
                        e.consume();
                    }
                });
                component.invalidate();
                component.validate();
                component.repaint();
            });


            // The null key holds the alignment of all reads; every other key names a group
            // alignment.
            DocumentResult allAlignmentResult = result.get(null);

            result.forEach((k, v) -> {
                if(k == null) {
                    return;
                }
                // forEach cannot throw checked exceptions, so group failures are wrapped in
                // RuntimeException; a cancel inside a group therefore reaches the caller as a
                // RuntimeException rather than as DocumentOperationException.Canceled.
                try {
                    GroupStatistics groupStatistics = new GroupStatistics(k, v.getDocument(), progressListener);
                    groups.add(groupStatistics);
                } catch (InterruptedException | InvocationTargetException | DocumentOperationException e) {
                    throw new RuntimeException(e);
                }
            });

            // Without a usable all-reads alignment, reads stays empty and only grouped reads
            // exist.
            if (allAlignmentResult != null && allAlignmentResult.getDocument() != null) {
                DefaultAlignmentDocument alignmentDocument = (DefaultAlignmentDocument) allAlignmentResult.getDocument().getDocumentOrThrow(IllegalStateException.class);
                List<List<SequenceAnnotation>> variantsBySequence = groupVariantsBySequence(alignmentDocument);
                // Row 0 is skipped and row i takes variant list i - 1; e.g. with 4 rows the reads
                // are rows 1 to 3, using lists 0 to 2.
                for (int i = 1; i < alignmentDocument.getNumberOfSequences(); i++) {
                    List<SequenceAnnotation> variants = variantsBySequence.get(i - 1);
                    ReadStatistics statistics = new ReadStatistics(allAlignmentResult.getDocument(), i, variants == null ? Collections.emptyList() : variants, progressListener);
                    reads.add(statistics);
                }
            }
        }

        /**
         * Grouped reads first, in group order, then ungrouped reads, collected into a new list on
         * each call.
         */
        public List<ReadStatistics> getAllReads() {
            List<ReadStatistics> allReads = new ArrayList<>();
            for(GroupStatistics groupStatistic : groups) {
                allReads.addAll(groupStatistic.reads);
            }
            allReads.addAll(reads);
            return allReads;
        }

        /**
         * Asks the sequence viewer to show the given range through a JumpToRangeMessage.
         */
        void jumpToRange(int start, int end) {
            viewer.getIncomingMessageHandler().handleMessage(new JumpToRangeMessage(start, end), "CloningViewer", true);
        }

        void resetZoom() {
            viewer.getIncomingMessageHandler().handleMessage(new Element("CloningValidationResetZoom"), "CloningViewer", true);
        }

        /**
         * One named read alignment for a sequence, with its high-quality percentage and one
         * ReadStatistics per row after row 0.
         */
        public class GroupStatistics extends DocumentStatistics {
            final String groupName;
            public final double highQualityPercent;
            public final List<ReadStatistics> reads = new ArrayList<>();
            /**
             * Collects read viewers that exist while the group is built; releaseViewers sets it to
             * null.
             */
            List<DocumentViewer> viewers = new ArrayList<>();

            private GroupStatistics(String groupName, AnnotatedPluginDocument document, ProgressListener progressListener)
                    throws InterruptedException, InvocationTargetException, DocumentOperationException {
                super(document);

                this.groupName = groupName;
                DefaultAlignmentDocument alignment = (DefaultAlignmentDocument) document.getDocumentOrThrow(IllegalStateException.class);

                Object tempQuality = document.getFieldValue("highQualityPercent");
                // A missing highQualityPercent field counts as 0.0; a present one must be a
                // Percentage.
                highQualityPercent = tempQuality != null ? ((Percentage)tempQuality).doubleValue() : 0.0;

                List<List<SequenceAnnotation>> variantsBySequence = groupVariantsBySequence(alignment);
                for (int i = 1; i < alignment.getNumberOfSequences(); i++) {
                    List<SequenceAnnotation> variants = variantsBySequence.get(i - 1);
                    ReadStatistics statistics = new ReadStatistics(document, i, variants, progressListener);
                    reads.add(statistics);
                    if(statistics.getViewer().isPresent()) {
                        viewers.add(statistics.getViewer().get());
                    }

                }
            }
        }

        /**
         * One read row of an alignment: display values, annotation and variant counts, and a
         * duplicate of the alignment carrying this read's variants for its viewer, which is opened
         * on demand.
         */
        public class ReadStatistics extends DocumentStatistics {

            final String name;
            final String description;
            public int sequenceLength;
            public final double highQualityPercent;
            public final Icons icons;
            public final int annotationCount;
            public final int variantCount;
            public final List<SequenceAnnotation> annotations;
            /**
             * Both stay empty until openViewer runs.
             */
            private Optional<JComponent> component;
            private Optional<DocumentViewer> viewer;
            AnnotatedPluginDocument duplicatedDocument;
            /**
             * Residue bounds reported by the viewer in a CloningValidationSetupResidueIndices
             * message; zero until that message arrives, and sent along by jumpToRange.
             */
            int firstResidueIndex;
            int lastResidueIndex;
            /**
             * Row of this read in the alignment, at least 1.
             */
            int sequenceIndex;

            private ReadStatistics(AnnotatedPluginDocument document, int index,
                                  List<SequenceAnnotation> annotations, ProgressListener progressListener)
                    throws InterruptedException, InvocationTargetException, DocumentOperationException.Canceled {
                super(document);
                // Checked before any work, so a cancel stops the building of the remaining reads.
                if(progressListener.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }

                this.annotations = annotations;
                DefaultAlignmentDocument alignment = (DefaultAlignmentDocument) document.getDocumentOrThrow(IllegalStateException.class);
                SequenceDocument s = alignment.getSequence(index);
                this.sequenceIndex = index;
                this.name = s.getName();
                this.description = s.getDescription();
                SequenceAlignmentDocument.ReferencedSequence referencedSequence = alignment.getReferencedSequence(index);
                AnnotatedPluginDocument documentForReadSequence = alignment.getReferencedDocument(index);
                Icons icons;
                // A read that is not part of a sequence list uses its own document icons;
                // otherwise icons come from the referenced nucleotide sequence, with a
                // chromatogram icon if that lookup fails.
                if(!SequenceListDocument.class.isAssignableFrom(documentForReadSequence.getDocumentClass())) {
                    icons = documentForReadSequence.getIcons();
                } else {
                    try {
                        icons = c.a(referencedSequence.getSequenceDocument(SequenceDocument.Alphabet.NUCLEOTIDE).getClass()).documentIcon;
                    } catch (DocumentOperationException e) {
                        icons = IconUtilities.getIcons("chromatogram16.png");
                    }
                }
                this.icons = icons;
                // A stored sequence_length field takes precedence over the sequence's own length
                // and must hold an Integer.
                if (s.getFieldValue("sequence_length") != null)
                    this.sequenceLength = (int)s.getFieldValue("sequence_length");
                else
                    this.sequenceLength = s.getSequenceLength();

                // Variants are added to this duplicate below rather than to the passed alignment;
                // a null duplicate is reported as an IO failure.
                this.duplicatedDocument = DocumentUtilities.duplicateDocument(document, false);
                if(this.duplicatedDocument == null) {
                    throw new RuntimeException("Cloning validation failed with an IO error when attempting to build the sequence viewer for document: " +
                            document.getName());
                }

                DefaultAlignmentDocument duplicatedAlignment = (DefaultAlignmentDocument) this.duplicatedDocument.getDocumentOrThrow(IllegalStateException.class);

                // Now that we're sure that the document has loaded, we want to add all the variants to it
                List<SequenceAnnotation> newList = new ArrayList<>(duplicatedAlignment.getSequence(index).getSequenceAnnotations());
                // Keeps the row's existing annotations and appends this read's variants after
                // them.
                newList.addAll(annotations);
                duplicatedAlignment.setAnnotations(index, newList, false);
                
                this.component = Optional.empty();
                this.viewer = Optional.empty();

                Object tempQuality = s.getFieldValue("highQualityPercent");
                highQualityPercent = tempQuality != null ? ((Percentage)tempQuality).doubleValue() : 0.0;

                this.annotationCount = annotations.size();
                // Counts annotations with a non-empty Protein Effect other than None, or a
                // non-empty Amino Acid Change; e.g. pairs (Frame Shift, empty), (None, K12R) and
                // (empty, empty) give 2.
                this.variantCount = (int)annotations.stream().filter(a -> {
                    String aminoAcid = a.getQualifierValue("Amino Acid Change");
                    String proteinEffect = a.getQualifierValue("Protein Effect");
                    return (proteinEffect != null && !"".equals(proteinEffect) && !"None".equals(proteinEffect)) ||
                            (aminoAcid != null && !"".equals(aminoAcid));
                }).count();
            }

            /**
             * Sends the viewer-reported residue bounds together with the requested range; does
             * nothing while no viewer is open.
             */
            void jumpToRange(int startIndex, int endIndex) {
                if(getViewer().isPresent()) {
                    getViewer().get().getIncomingMessageHandler().handleMessage(new JumpToRangeMessage(firstResidueIndex, lastResidueIndex, startIndex, endIndex), "CloningViewer", true);
                }
            }

            void resetZoom() {
                if(getViewer().isPresent()) {
                    viewer.get().getIncomingMessageHandler().handleMessage(new Element("CloningValidationResetZoom"), "CloningViewer", true);
                }
            }

            Optional<JComponent> getComponent() {
                return this.component;
            }

            Optional<DocumentViewer> getViewer() {
                return this.viewer;
            }

            /**
             * Forwards a message to the open viewer and drops it when none is open.
             */
            void sendMessage(Element message, String source, boolean requestFocus) {
                if(getViewer().isPresent()) {
                    getViewer().get().getIncomingMessageHandler().handleMessage(message, source, requestFocus);
                }
            }

            /**
             * Builds the read's viewer on the duplicated alignment; each call builds a new viewer
             * and replaces the stored one.
             */
            void openViewer() {
                DocumentViewer viewer = createViewer(this.duplicatedDocument,
                        this.duplicatedDocument.getDocumentOrThrow(IllegalStateException.class));
                // Captures the residue bounds the viewer sends back; any other outgoing message is
                // left unhandled by returning false.
                viewer.setOutgoingMessageHandler(new DocumentViewerMessageHandler() {
                    @Override
                    public boolean handleMessage(Element message, String source, boolean hasFocus) {
                        if(message.getName().equals("CloningValidationSetupResidueIndices")) {
                            // Reads the first content of each child as a decimal integer.
                            firstResidueIndex = Integer.parseInt(message.getChild("firstResidueIndex").getContent(0).getValue());
                            lastResidueIndex = Integer.parseInt(message.getChild("lastResidueIndex").getContent(0).getValue());
                            return true;
                        }
                        return false;
                    }
                });
                // Tells the viewer which row to show and whether this read has any variant
                // annotations.
                viewer.getIncomingMessageHandler().handleMessage(createResultsMessage(sequenceIndex, !annotations.isEmpty()), "CloningViewer", true);
                viewer.setEditingEnabled(false, "You cannot edit sequences in cloning validation. To make changes, close these options and open the sequence in a normal sequence viewer.");
                this.viewer = Optional.of(viewer);
                // component.get below assumes the viewer returned a non-null component.
                this.component = Optional.ofNullable(viewer.getComponent());
                // Forwards non-shift wheel events to the synced components without consuming them.
                this.component.get().addMouseWheelListener(e -> {
                    // Without shift, wheel events are passed on to the synced components
                    if(!e.isShiftDown()) {
                        for (JComponent c : syncedComponents) {
                            c.dispatchEvent(e);
                        }
                    }
                });
                this.component.get().invalidate();
                this.component.get().validate();
                this.component.get().repaint();
            }


        }
    }

    /**
     * Builds every sequence's statistics first, then flattens them in the order described on
     * allStatistics; a cancel is rethrown unchanged, and other checked failures are wrapped in
     * DocumentOperationException.
     */
    public CloningValidationStatistics(Map<AnnotatedPluginDocument, Map<String, DocumentResult>> results, ProgressListener progressListener) throws DocumentOperationException {
        for (AnnotatedPluginDocument doc : results.keySet()) {
            try {
                sequenceStatistics.add(new SequenceStatistics(doc, results.get(doc), progressListener));
            } catch( DocumentOperationException.Canceled ex) {
                throw ex;
            } catch (InterruptedException | InvocationTargetException | DocumentOperationException e) {
                throw new DocumentOperationException(e);
            }
        }
        for(SequenceStatistics statistics : sequenceStatistics) {
            allStatistics.add(statistics);
            for(SequenceStatistics.GroupStatistics group : statistics.groups) {
                allStatistics.add(group);
                allStatistics.addAll(group.reads);
                readStatistics.addAll(group.reads);
            }
            allStatistics.addAll(statistics.reads);
            readStatistics.addAll(statistics.reads);
        }
    }

    public List<SequenceStatistics> getSequenceStatistics(){
        return sequenceStatistics;
    }

    public List<DocumentStatistics> getAllStatistics() {
        return allStatistics;
    }

    public List<SequenceStatistics.ReadStatistics> getReadStatistics() {
        return readStatistics;
    }

    /**
     * Input documents in the order of sequenceStatistics.
     */
    public List<AnnotatedPluginDocument> getDocuments(){
        List<AnnotatedPluginDocument> documents = new ArrayList<>();
        for (SequenceStatistics s : sequenceStatistics) {
            documents.add(s.document);
        }
        return documents;
    }

    /**
     * Picks the sequence viewer factory by class name among the factories offered for
     * annotDocument. A probe viewer confirms that the factory accepts the document and is then
     * released. The viewer returned is a second one, built for a new annotated wrapper of
     * document. Throws RuntimeException if no factory matches or none produces a viewer.
     */
    private DocumentViewer createViewer(AnnotatedPluginDocument annotDocument, PluginDocument document) {

        DocumentViewerFactory factory = null;
        DocumentViewer viewer = null;
        for(DocumentViewerFactory factory2 : PluginUtilities.getDocumentViewerFactories(annotDocument)){
            if (!"com.nordedex.plugins.sequenceviewer.SequenceViewerPlugin.SequenceViewerFactory".equals(factory2.getClass().getCanonicalName()))
                continue;
            assert viewer == null : "If you need to call getViewerFactory() when documentViewer isn't null, you need to save its current state first or it will be destroyed.";
            if((viewer = factory2.createViewer(annotDocument)) == null)
                continue;
            factory = factory2;
            NoLongerViewedListener noLongerViewedListener = viewer.getNoLongerViewedListener();
            if(noLongerViewedListener != null){
                noLongerViewedListener.noLongerViewed(false);
            }
            break;
        }
        if(factory == null) {
            throw new RuntimeException("Could not create the sequence viewer!");
        }

        AnnotatedPluginDocument[] docs = DocumentUtilities.createAnnotatedPluginDocuments(document).toArray(new AnnotatedPluginDocument[1]);
        return factory.createViewer(docs);
    }

    /**
     * Builds a CloningValidationResults element with sequenceIndex and hasVariants children as
     * text; e.g. index 2 and true give children holding 2 and true.
     */
    private static Element createResultsMessage(int sequenceIndex, boolean hasVariants) {
        Element requestElement = new Element("CloningValidationResults");
        Element sequenceIndexElement = new Element("sequenceIndex");
        sequenceIndexElement.addContent(Integer.toString(sequenceIndex));
        Element hasVariantsElement = new Element("hasVariants");
        hasVariantsElement.addContent(Boolean.toString(hasVariants));

        requestElement.addContent(sequenceIndexElement);
        requestElement.addContent(hasVariantsElement);
        return requestElement;
    }

    /**
     * Returns one list per row after row 0 (n - 1 lists for n rows), filled from the annotation
     * tracks of row 0; only Polymorphism annotations are taken.
     */
    private static List<List<SequenceAnnotation>> groupVariantsBySequence(DefaultAlignmentDocument alignmentDocument) {
        List<List<SequenceAnnotation>> variantsBySequence = new ArrayList<>();
        for(int i = 1; i < alignmentDocument.getNumberOfSequences(); i++) {
            variantsBySequence.add(new ArrayList<>());
        }

        // Row 0's sequence must be a track manager provider, otherwise this cast throws
        // ClassCastException.
        SequenceTrack.Manager trackManager = ((SequenceTrack.Manager.Provider) alignmentDocument.getSequence(0)).getTrackManager(false);
        List<SequenceTrack> tracks = trackManager.getTracks();
        for(SequenceTrack track : tracks) {
            List<SequenceAnnotation> variantList = track.getSequenceAnnotations(ProgressListener.EMPTY);
            for(SequenceAnnotation variant : variantList) {
                // A hidden qualifier lists the alignment indices of the sequences that the variant was found in.
                if(variant.getType().equals("Polymorphism")) {
                    String indices = variant.getQualifierValue(".hidden_Original Variant Alignment Indices");
                    // If you can't find the qualifier, just add the variant to every sequence.
                    if (indices == null || indices.equals("")) {
                        variantsBySequence.forEach(v -> v.add(variant));
                    } else {
                        // Comma-separated alignment rows; e.g. 1,3 puts the variant in lists 0 and
                        // 2. Tokens must be plain integers without spaces, and a row outside 1 to
                        // n - 1 throws IndexOutOfBoundsException.
                        String[] tokens = indices.split(",");
                        List<Integer> indicesValues = Arrays.stream(tokens).map(Integer::parseInt).collect(Collectors.toList());
                        for (Integer index : indicesValues) {
                            variantsBySequence.get(index - 1).add(variant); // SequenceList indices are 1 off the alignment indices
                        }
                    }
                }
            }
        }
        return variantsBySequence;
    }
}
