/*
 * Holds the user's choices for the FASTA exporter and draws the dialog that sets them. Which
 * controls exist depends on the constructor: the editing-case checkbox only when editing-history
 * intervals are present, and the end-gap and all-gaps choices only when the gap mode asks for
 * them. Fields for absent controls stay null, and the getters fall back to neutral answers in that
 * case. The static helpers that inspect documents (editing intervals, all-gap sequences, the
 * empty-sequence test) are also called by the exporter while it writes.
 */
package com.nordedex.plugins.FastaImporter;

import com.nordedex.geneious.common.B;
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

import java.awt.Component;
import java.awt.FlowLayout;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import jebl.util.ProgressListener;

import org.jdom.Element;

public class FastaExporterOptions extends Options {

    /**
     * The last four option fields may be null, depending on the constructor's arguments, and every
     * reader checks for that.
     */
    private final BooleanOption wrapLines;
    private final BooleanOption includeDescription;
    private final BooleanOption replaceSpaces;
    private final RadioOption<OptionValue> caseOption;
    private final BooleanOption editingCaseOption;
    private final Option<String, ? extends JComponent> gapsLabel;
    private final RadioOption<OptionValue> allGapsOption;
    private final RadioOption<EndGapCharValue> endGapOption;
    /**
     * isExportInUpperCase compares against entry 0, so the order of this list fixes which value
     * means upper case.
     */
    private static List<OptionValue> caseOptionValues = Arrays.asList(
            new OptionValue("uppercase", "Upper case"),
            new OptionValue("lowercase", "Lower case")
    );

    /**
     * Entry 0 writes end gaps as "-", which the exporter leaves untouched; entry 1 writes "X" for
     * proteins and "N" otherwise.
     */
    private static List<EndGapCharValue> endGapValues(final boolean protein) {
        return Arrays.asList(
                new EndGapCharValue("missingEndsAsGaps", "gaps (-)", "-"),
                new EndGapCharValue("missingEndsAsN", protein ? "Xs" : "Ns", protein ? "X" : "N")
        );
    }

    /**
     * A radio value that also carries the character used to replace end gaps.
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
            Element xml = super.toXML();
            // The character is stored as a "char" attribute so the XML constructor below can
            // restore it.
            xml.setAttribute("char", character + "");
            return xml;
        }

        /**
         * Rejects XML with no "char" attribute instead of creating a value whose character is
         * null.
         */
        public EndGapCharValue(Element xml) throws XMLSerializationException {
            super(xml);
            character = xml.getAttributeValue("char");
            if(character == null) {
                throw new XMLSerializationException("Value was serialized in an old version that didn't support serialization correctly");
            }
        }
    }

    /**
     * isRemoveAllGapSequences tests the chosen value against entry 0, so "remove" must stay first.
     */
    private static List<OptionValue> gapOptionValues = Arrays.asList(
            new OptionValue("remove", "Remove them completely"),
            new OptionValue("gaps", "Export them as a sequence made entirely of gaps")
    );

    /**
     * All three settings are worked out from the documents; the gap mode and the protein flag look
     * only at the first document, and reading editing intervals can throw IOException.
     */
    public FastaExporterOptions(AnnotatedPluginDocument[] documentsToExport) throws IOException {
        this(
                hasAnyIntervals(getIntervalsPerDocument(documentsToExport)),
                gapOptionsFor(documentsToExport),
                isProteinAlignment(documentsToExport)
        );
    }

    /**
     * Options are registered in display-independent order; the gap controls are chosen by
     * gapOptions: None adds neither, EndGaps adds the end-character choice only, and AllGaps adds
     * it plus a label and the remove-or-keep choice for all-gap sequences.
     */
    public FastaExporterOptions(boolean containsEditIntervals, GapOptions gapOptions, boolean protein) {
        super(FastaExporter.class);
        wrapLines = addBooleanOption("wrap", "Wrap sequence lines every 80 chars", false);
        wrapLines.setDescription("Some programs, such as BCFtools, cannot cope with FASTA files with lines of arbitrary length");
        replaceSpaces = addBooleanOption("replaceSpacesInNameWithUnderscore", "Replace spaces in sequence name with underscores", true);
        replaceSpaces.setDescription("The FASTA format specifies the anything after the first space is the sequence description. However, some programs treat the entire name and description as a single value.");
        includeDescription = addBooleanOption("description", "Include sequence description", true);
        includeDescription.setDescription("Some programs cannot cope with FASTA files which include a description after the name");
        // includeDescription is set up as a dependent of replaceSpaces, and its disabled value is
        // false, so when it is disabled the exporter reads false and writes no description.
        replaceSpaces.addDependent(includeDescription, true);
        includeDescription.setDisabledValue(false);

        caseOption = addRadioOption("exportedSequenceCase", "Export sequence in:", caseOptionValues, caseOptionValues.get(0), Options.Alignment.HORIZONTAL_ALIGN);
        if(containsEditIntervals) {
            editingCaseOption = addBooleanOption("exportInsertionsAndReplacementsInOppositeCase",
                    "Use different character case for any regions annotated by \"Editing History\" annotations",
                    false);
        } else {
            editingCaseOption = null;
        }
        if(gapOptions != GapOptions.None) {
            List<EndGapCharValue> endGapValues = endGapValues(protein);
            endGapOption = addRadioOption("exportMissingEndAs", "Export missing ends of alignment as:", endGapValues, endGapValues.get(0), Options.Alignment.HORIZONTAL_ALIGN);
            if(gapOptions == GapOptions.AllGaps) {
                gapsLabel = addLabel("One or more sequences in this alignment are made entirely of gaps.  How do you want to treat them?");
                allGapsOption = addRadioOption("allGaps", "", gapOptionValues, gapOptionValues.get(0), Options.Alignment.HORIZONTAL_ALIGN);
            } else {
                gapsLabel = null;
                allGapsOption = null;
            }
        } else {
            gapsLabel = null;
            endGapOption = null;
            allGapsOption = null;
        }
    }

    /**
     * True only when the first document is an alignment whose first sequence uses the protein
     * alphabet; that choice only changes the end-gap labels and character.
     */
    private static Boolean isProteinAlignment(AnnotatedPluginDocument[] documentsToExport) {
        if(DocumentType.isAlignment(documentsToExport[0])) {
            SequenceAlignmentDocument sequenceAlignmentDocument = (SequenceAlignmentDocument) documentsToExport[0].getDocumentOrNull();
            return SequenceUtilities.getAlphabet(sequenceAlignmentDocument.getSequence(0)) == SequenceDocument.Alphabet.PROTEIN;
        }
        return false;
    }

    /**
     * Multiple documents or a non-alignment give None. For an alignment, the all-gaps scan runs
     * only below 1,000,000 sequences; larger alignments, and those with no all-gap sequence, get
     * EndGaps.
     */
    private static GapOptions gapOptionsFor(AnnotatedPluginDocument[] documentsToExport) {
        PluginDocument doc = documentsToExport[0].getDocumentOrNull();
        if(documentsToExport.length > 1 || !DocumentType.isAlignment(doc)) {
            return GapOptions.None;
        }

        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) doc;
        if(alignment.getNumberOfSequences() < 1000000 && hasAllGapsSequence(alignment)) {
            return GapOptions.AllGaps;
        }
        return GapOptions.EndGaps;
    }

    enum GapOptions {
        None,
        EndGaps,
        AllGaps
    }

    boolean isWrapLines() {
        return (Boolean) wrapLines.getValue();
    }

    void setWrapLines(boolean newValue) {
        wrapLines.setValue(newValue);
    }

    boolean isIncludeDescription() {
        return (Boolean) includeDescription.getValue();
    }

    boolean isReplaceSpaces() {
        return (Boolean) replaceSpaces.getValue();
    }

    void setIncludeDescription(boolean newValue) {
        includeDescription.setValue(newValue);
    }


    /**
     * Stops at the first all-gap sequence, so the worst case reads every sequence in the
     * alignment.
     */
    private static boolean hasAllGapsSequence(SequenceAlignmentDocument sequenceAlignmentDocument) {
        for (int i = 0; i < sequenceAlignmentDocument.getNumberOfSequences(); i++) {
            SequenceCharSequence seq = sequenceAlignmentDocument.getSequence(i).getCharSequence();
            if (isEmptySequence(seq)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A sequence with no internal residues is made only of end gaps, so it counts as empty.
     */
    static boolean isEmptySequence(SequenceCharSequence seq) {
        return seq.getInternalSequenceLength() == 0;
    }

    /**
     * Selections counted as over 10,000 sequences return an empty list and skip the interval scan.
     * Otherwise one interval list per sequence is built for nucleotide sequences and then protein
     * sequences, and both are handed to B.a in that order; a DocumentOperationException is turned
     * into an IOException with the same message.
     */
    static List<List<SequenceAnnotationInterval>> getIntervalsPerDocument(AnnotatedPluginDocument[] documents) throws IOException {
        try {
            List<AnnotatedPluginDocument> documentsList = Arrays.asList(documents);
            long numberOfNucleotides = SequenceUtilities.getNumberOfSequences(documentsList, SequenceDocument.Alphabet.NUCLEOTIDE);
            long numberOfAminos = SequenceUtilities.getNumberOfSequences(documentsList, SequenceDocument.Alphabet.NUCLEOTIDE);
            long totalSequences = Math.max(numberOfNucleotides, numberOfAminos);
            if (totalSequences > 10000L) {
                return Collections.emptyList();
            }
            List<? extends SequenceDocument> nucs = SequenceUtilities.getSequences(documents, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
            List<List<SequenceAnnotationInterval>> nucleotideIntervals = getEditingIntervalsPerSequence(nucs);
            List<? extends SequenceDocument> aminos = SequenceUtilities.getSequences(documents, SequenceDocument.Alphabet.PROTEIN, ProgressListener.EMPTY);
            List<List<SequenceAnnotationInterval>> aminoAcidIntervals = getEditingIntervalsPerSequence(aminos);
            return B.a(new Collection[]{nucleotideIntervals, aminoAcidIntervals});
        } catch (DocumentOperationException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Produces one list per input sequence, in the same order, with an empty list for a sequence
     * that has no editing annotations, so positions line up with the sequences.
     */
    private static List<List<SequenceAnnotationInterval>> getEditingIntervalsPerSequence(List<? extends SequenceDocument> nucs) {
        List<List<SequenceAnnotationInterval>> nucleotideIntervals;
        nucleotideIntervals = new ArrayList<List<SequenceAnnotationInterval>>();
        for (SequenceDocument nuc : nucs) {
            nucleotideIntervals.add(getEditingIntervals(nuc.getSequenceAnnotations()));
        }
        return nucleotideIntervals;
    }

    /**
     * Gathers every interval of every insertion or replacement editing annotation into one list;
     * an annotation with several intervals adds all of them.
     */
    static List<SequenceAnnotationInterval> getEditingIntervals(List<SequenceAnnotation> annotations) {
        List<SequenceAnnotationInterval> result = new ArrayList<SequenceAnnotationInterval>();
        for (SequenceAnnotation annotation : getEditingAnnotations(annotations)) {
            result.addAll(annotation.getIntervals());
        }
        return result;
    }

    private static List<SequenceAnnotation> getEditingAnnotations(List<SequenceAnnotation> annotations) {
        return B.a(new Collection[]{
                SequenceUtilities.getAnnotationsOfType(annotations, "Editing History Insertion"),
                SequenceUtilities.getAnnotationsOfType(annotations, "Editing History Replacement")
        });
    }

    /**
     * @param listList a list of lists
     * @return <code>true</code> if at least one of the lists is not empty, <code>false</code> if all lists are empty or
     * if listList is empty
     */
    private static boolean hasAnyIntervals(List<List<SequenceAnnotationInterval>> listList) {
        for (List<SequenceAnnotationInterval> list : listList) {
            if (!list.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public boolean isUseEditingCase() {
        // False whenever the checkbox was not created, which happens when no editing intervals
        // were found.
        return editingCaseOption != null && (Boolean)editingCaseOption.getValue();
    }

    public boolean isExportInUpperCase() {
        return  ((OptionValue)caseOption.getValue()).equals(caseOptionValues.get(0));
    }

    public String getGapCharacter() {
        // Null when no end-gap choice was offered; the exporter treats null the same as "-" and
        // leaves end gaps as they are.
        return endGapOption == null ? null : ((EndGapCharValue) endGapOption.getValue()).getCharacter();
    }

    boolean isRemoveAllGapSequences() {
        // False when the all-gaps choice was not offered, so all-gap sequences are then written.
        return allGapsOption != null && allGapsOption.getValue() == gapOptionValues.get(0);
    }

    /**
     * The editing-case checkbox and the end-gap section appear only when those options exist, and
     * the all-gaps controls only inside the end-gap section, matching how the constructor creates
     * them.
     */
    protected JPanel createPanel() {
        OptionsPanel panel = new OptionsPanel(true, true);
        panel.addTwoComponents(new JLabel(""), wrapLines.getComponent(), true, true);
        panel.addTwoComponents(new JLabel(""), replaceSpaces.getComponent(), true, true);
        panel.addTwoComponents(new JLabel(""), includeDescription.getComponent(), true, true);
        panel.addDividerWithLabel("Character case");
        panel.addSpanningComponent(radioPanel(caseOption));
        if(editingCaseOption != null) {
            panel.addSpanningComponent(editingCaseOption.getComponent());
        }
        if(endGapOption != null) {
            panel.addDividerWithLabel("Export of alignment ends");
            panel.addSpanningComponent(radioPanel(endGapOption));
            if(allGapsOption != null) {
                panel.addSpanningComponent(gapsLabel.getComponent());
                panel.addSpanningComponent(allGapsOption.getComponent());
            }
        }
        return panel;
    }

    /**
     * Reads buttons 0 and 1 only, which fits caseOption and endGapOption since each has exactly
     * two values.
     */
    private static JPanel radioPanel(final RadioOption<? extends OptionValue> option)
    {
        JPanel panel = new JPanel(new FlowLayout());
        panel.add(new JLabel(option.getLabel()));
        panel.add((Component) option.getRadioButtons().get(0));
        panel.add((Component) option.getRadioButtons().get(1));

        return panel;
    }

}
