/*
 * Holds the FASTA export settings and decides, from the selected documents, which of them to
 * offer. The document constructor derives three flags: whether any sequence has editing-history
 * intervals, the gap situation of a single alignment, and whether it is a protein alignment. It
 * passes them to the main constructor, which always adds the wrapping, space-replacement,
 * description and case controls and adds the opposite-case checkbox and the gap choices only when
 * they apply. Options not offered stay null, and the getters FastaExporter reads turn null into
 * the neutral setting. FastaExporter also calls getAnnotationIntervals at write time, so both
 * sides depend on its nucleotide-then-protein ordering.
 */
package com.nordedex.plugins.FastaImporter;

import com.nordedex.geneious.common.j;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.awt.FlowLayout;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import jebl.util.ProgressListener;

import org.jdom.Element;

public class FastaExporterOptions extends Options {
    /**
     * Registered by the field initialiser, before the constructor body adds the rest; the default
     * writes each sequence on one unbroken line.
     */
    private final BooleanOption wrapLines = addBooleanOption("wrap", "Wrap sequence lines every 80 chars", false);
    private final BooleanOption includeDescription;
    private final BooleanOption replaceSpaces;
    private final RadioOption<OptionValue> caseOption;
    /**
     * Null unless the documents carry editing-history intervals.
     */
    private final BooleanOption oppositeCaseEditsOption;
    /**
     * These three are null when gap options are None; the label and all-gaps radio are also null
     * for EndGaps.
     */
    private final Option<String, ? extends JComponent> allGapsLabel;
    private final RadioOption<OptionValue> allGapsOption;
    private final RadioOption<EndGapCharValue> endGapOption;



    /**
     * Element 0 (upper case) is the default and the value isUpperCase compares against.
     */
    private static final List<OptionValue> caseValues = Arrays.asList(
            new OptionValue("uppercase", "Upper case"),
            new OptionValue("lowercase", "Lower case")
    );

    /**
     * Element 0, plain gaps, is the default; the second entry writes N for nucleotides or X for
     * proteins in place of missing ends.
     */
    private static List<EndGapCharValue> endGapValues(boolean isProtein) {
        return Arrays.asList(
                new EndGapCharValue("missingEndsAsGaps", "gaps (-)", "-"),
                new EndGapCharValue("missingEndsAsN", isProtein ? "Xs" : "Ns", isProtein ? "X" : "N")
        );
    }

    /**
     * An option value that also carries the character written for missing ends; toXML saves it as
     * the "char" attribute so a restored selection keeps it.
     */
    static class EndGapCharValue extends OptionValue {
        private final String character;

        public EndGapCharValue(String name, String label, String character) {
            super(name, label);
            this.character = character;
        }

        String getCharacter() {
            return character;
        }

        @Override
        public Element toXML() {
            Element root = super.toXML();
            root.setAttribute("char", "" + character);
            return root;
        }

        /**
         * A value restored from XML without the "char" attribute is rejected instead of being left
         * with a null character.
         */
        public EndGapCharValue(Element element) throws XMLSerializationException {
            super(element);
            character = element.getAttributeValue("char");
            if(character == null) {
                throw new XMLSerializationException("Value was serialized in an old version that didn't support serialization correctly");
            }
        }
    }

    /**
     * Element 0, remove, is the default; isRemoveAllGapSequences tests the current choice against
     * it.
     */
    private static List<OptionValue> allGapValues = Arrays.asList(
        new OptionValue("remove", "Remove them completely"),
        new OptionValue("gaps", "Export them as a sequence made entirely of gaps")
    );

    /**
     * An IOException from reading annotations propagates to FastaExporter.getOptions, which wraps
     * it.
     */
    public FastaExporterOptions(AnnotatedPluginDocument[] documents) throws IOException {
        this(hasAnnotationIntervals(getAnnotationIntervals(documents)), getGapOptions(documents), isProteinAlignment(documents));
    }

    public FastaExporterOptions(boolean hasEditingHistoryAnnotations, GapOptions gapOptions, boolean isProteinAlignment) {
        super(FastaExporter.class);
        wrapLines.setDescription("Some programs, such as BCFtools, cannot cope with FASTA " +
                "files with lines of arbitrary length");

        replaceSpaces = addBooleanOption("replaceSpacesInNameWithUnderscore", "Replace spaces in sequence name with underscores", true);
        replaceSpaces.setDescription("The FASTA format specifies the anything after the first space is the sequence " +
                "description. However, some programs treat the entire name and description as a single value.");

        includeDescription = addBooleanOption("description", "Include sequence description", true);
        includeDescription.setDescription("Some programs cannot cope with FASTA files which include a description after the name");
        // Links includeDescription to the replaceSpaces setting with true as the controlling
        // value, and gives includeDescription false as its disabled value.
        replaceSpaces.addDependent(includeDescription, true);
        includeDescription.setDisabledValue(false);

        caseOption = addRadioOption("exportedSequenceCase", "Export sequence in:", caseValues, caseValues.get(0), Alignment.HORIZONTAL_ALIGN);

        // Offered only when at least one sequence carries editing-history intervals; otherwise
        // isOppositeCaseForEdits returns false.
        if(hasEditingHistoryAnnotations) {            
            oppositeCaseEditsOption = addBooleanOption("exportInsertionsAndReplacementsInOppositeCase",
                                                       "Use different character case for any regions annotated by \"Editing History\" annotations", false);
        } else {
            oppositeCaseEditsOption = null;
        }

        // None means the selection is not a single alignment; then no gap controls exist,
        // getEndGapCharacter returns null and isRemoveAllGapSequences returns false.
        if(gapOptions == GapOptions.None) {
            allGapsLabel = null;
            allGapsOption = null;
            endGapOption = null;
        } else {
            List<EndGapCharValue> characterValues = endGapValues(isProteinAlignment);
            endGapOption = addRadioOption("exportMissingEndAs", "Export missing ends of alignment as:",
                    characterValues, characterValues.get(0), Alignment.HORIZONTAL_ALIGN);

            // The all-gaps question appears only when the alignment really contains an empty
            // sequence.
            if(gapOptions == GapOptions.AllGaps) {
                allGapsLabel = addLabel("One or more sequences in this alignment are made entirely of gaps.  How do you want to treat them?");
                allGapsOption = addRadioOption("allGaps", "", allGapValues, allGapValues.get(0), Alignment.HORIZONTAL_ALIGN);
            } else {
                allGapsLabel = null;
                allGapsOption = null;
            }
        }
    }

    /**
     * Looks only at the first document, and for an alignment only at the alphabet of its first
     * row; anything else counts as not protein, which offers Ns rather than Xs.
     */
    private static Boolean isProteinAlignment(AnnotatedPluginDocument[] documents) {
        if(DocumentType.isAlignment(documents[0])) {
            SequenceDocument sequence = ((SequenceAlignmentDocument) documents[0].getDocumentOrNull()).getSequence(0);
            return SequenceUtilities.getAlphabet(sequence) == SequenceDocument.Alphabet.PROTEIN;
        }
        return false;
    }

    /**
     * Gap options apply only to a single alignment. The empty-row scan is skipped for alignments
     * of 1,000,000 or more sequences, which then get EndGaps even if they contain empty rows.
     */
    private static GapOptions getGapOptions(AnnotatedPluginDocument[] documents) {
        PluginDocument d = documents[0].getDocumentOrNull();

        if(documents.length <= 1 && DocumentType.isAlignment(d)) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)d;
            if(alignment.getNumberOfSequences() < 1000000 && hasEmptySequence(alignment)) {
                return GapOptions.AllGaps;
            } else {
                return GapOptions.EndGaps;
            }
        } else {
            return GapOptions.None;
        }
    }

    /**
     * None: no alignment controls; EndGaps: end-gap character only; AllGaps: end-gap character
     * plus the choice to remove all-gap rows.
     */
    enum GapOptions { None, EndGaps, AllGaps }

    boolean isWrapLines() {
        return (Boolean)wrapLines.getValue();
    }

    void setWrapLines(boolean wrapLines) {
        this.wrapLines.setValue(wrapLines);
    }

    boolean isIncludeDescription() {
        return (Boolean)includeDescription.getValue();
    }

    boolean isReplaceSpaces() {
        return (Boolean)replaceSpaces.getValue();
    }

    void setIncludeDescription(boolean includeDescription) {
        this.includeDescription.setValue(includeDescription);
    }


    /**
     * Stops at the first empty row.
     */
    private static boolean hasEmptySequence(SequenceAlignmentDocument alignment) {
        for(int i=0; i<alignment.getNumberOfSequences(); i++) {
            if(isEmpty(alignment.getSequence(i).getCharSequence())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A sequence whose internal length is zero counts as empty; the exporter uses the same test
     * when it removes such rows.
     */
    static boolean isEmpty(SequenceCharSequence charSequence) {
        return charSequence.getInternalSequenceLength() == 0;
    }

    /**
     * Returns an empty list when the larger of the two alphabet counts across the documents
     * exceeds 10000; that skips reading annotations and keeps the opposite-case checkbox hidden.
     * Otherwise the result is built from the nucleotide per-sequence lists followed by the protein
     * ones, and FastaExporter indexes it in that order. A DocumentOperationException becomes an
     * IOException carrying only its message.
     */
    static List<List<SequenceAnnotationInterval>> getAnnotationIntervals(AnnotatedPluginDocument[] documents) throws IOException {
        try {

            long totalNucs = SequenceUtilities.getNumberOfSequences(Arrays.asList(documents), SequenceDocument.Alphabet.NUCLEOTIDE);
            long totalProteins = SequenceUtilities.getNumberOfSequences(Arrays.asList(documents), SequenceDocument.Alphabet.PROTEIN);
            long max = Math.max(totalNucs, totalProteins);
            if(max > 10000) {
                return Collections.emptyList();
            }

            return j.a(
                    intervalsPerDocument(SequenceUtilities.getSequences(documents, SequenceDocument.Alphabet.NUCLEOTIDE,
                            ProgressListener.EMPTY)),
                    intervalsPerDocument(SequenceUtilities.getSequences(documents, SequenceDocument.Alphabet.PROTEIN,
                            ProgressListener.EMPTY))
            );
        } catch(DocumentOperationException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * One interval list per sequence, in input order, possibly empty.
     */
    private static List<List<SequenceAnnotationInterval>> intervalsPerDocument(List<? extends SequenceDocument> documents) {
        List<List<SequenceAnnotationInterval>> editingHistoryIntervalsPerDocument = new ArrayList<List<SequenceAnnotationInterval>>();
        for(SequenceDocument document : documents) {
            editingHistoryIntervalsPerDocument.add(getIntervalsFromAnnotations(document.getSequenceAnnotations()));
        }
        return editingHistoryIntervalsPerDocument;
    }

    /**
     * Flattens the intervals of every editing-history annotation into one list; annotations of
     * other types are ignored.
     */
    static List<SequenceAnnotationInterval> getIntervalsFromAnnotations(List<SequenceAnnotation> annotations) {
        List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
        for(SequenceAnnotation annotation : getEditingHistoryAnnotations(annotations)) {
            intervals.addAll(annotation.getIntervals());
        }
        return intervals;
    }

    /**
     * Only these two type names count as editing history, with insertion matches passed before
     * replacement matches.
     */
    private static List<SequenceAnnotation> getEditingHistoryAnnotations(List<SequenceAnnotation> annotations) {
        return j.a(SequenceUtilities.getAnnotationsOfType(annotations, "Editing History Insertion"),
                                                           SequenceUtilities.getAnnotationsOfType(annotations, "Editing History Replacement"));
    }

    /**
     * True as soon as any sequence has an interval; an empty outer list, as returned above the
     * size limit, gives false.
     */
    private static boolean hasAnnotationIntervals(List<List<SequenceAnnotationInterval>> annotationIntervalsPerDocument) {
        for(List<SequenceAnnotationInterval> intervals : annotationIntervalsPerDocument) {
            if(!intervals.isEmpty()) {
                return true;
            }
        }
        return false;
    }



    /**
     * False when the checkbox was never created.
     */
    public boolean isOppositeCaseForEdits() {
        return oppositeCaseEditsOption != null && (Boolean)oppositeCaseEditsOption.getValue();
    }

    public boolean isUpperCase() {
        return ((OptionValue)caseOption.getValue()).equals(caseValues.get(0));
    }

    /**
     * Null when no end-gap option exists; FastaExporter.addEndGaps treats null like "-" and leaves
     * the gaps unchanged.
     */
    public String getEndGapCharacter() {
        return endGapOption == null ? null : endGapOption.getValue().getCharacter();
    }
    

    /**
     * False when the all-gaps choice was not offered, so empty rows are then exported.
     */
    boolean isRemoveAllGapSequences() {
        return allGapsOption != null && allGapsOption.getValue() == allGapValues.get(0);
    }

    /**
     * Lays out the three checkboxes, then a case section, then an alignment-ends section only when
     * end-gap options exist; each conditional control is added only if non-null, matching what the
     * constructor created.
     */
    protected JPanel createPanel() {
        OptionsPanel panel = new OptionsPanel(true, true);

        panel.addTwoComponents(new JLabel(""), wrapLines.getComponent(), true, true);
        panel.addTwoComponents(new JLabel(""), replaceSpaces.getComponent(), true, true);
        panel.addTwoComponents(new JLabel(""), includeDescription.getComponent(), true, true);

        panel.addDividerWithLabel("Character case");
        panel.addSpanningComponent(createRadioPanel(caseOption));
        if (oppositeCaseEditsOption != null) {
            panel.addSpanningComponent(oppositeCaseEditsOption.getComponent());
        }

        if(endGapOption != null) {
            panel.addDividerWithLabel("Export of alignment ends");
            panel.addSpanningComponent(createRadioPanel(endGapOption));
            if(allGapsOption != null) {
                panel.addSpanningComponent(allGapsLabel.getComponent());
                panel.addSpanningComponent(allGapsOption.getComponent());
            }
        }

        return panel;
    }

    /**
     * Shows the label and the first two radio buttons; both options passed here have exactly two
     * values.
     */
    private static JPanel createRadioPanel(RadioOption<? extends OptionValue> option) {
        JPanel panel = new JPanel(new FlowLayout());
        panel.add(new JLabel(option.getLabel()));
        panel.add(option.getRadioButtons().get(0));
        panel.add(option.getRadioButtons().get(1));
        return panel;
    }
}
