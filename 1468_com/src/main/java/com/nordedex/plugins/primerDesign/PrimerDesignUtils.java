/*
 * Static helpers for primer design with no shared state. They size option components to a common
 * width, reject unsuitable input documents and too-short sequences, and rewrite circular intervals
 * that wrap past the origin into extended coordinates. They also build ordinal labels, merge
 * several Primer3 outputs into min/max ranges per numeric tag, and mask non-ACGT characters.
 * Others list sequence names, find oligos whose annotation doesn't span their binding sequence,
 * and cap design regions on circular sequences. Each method works on its arguments alone, so they
 * can be called in any order.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.primerDesign.primer3io.OutputTag;
import com.nordedex.plugins.primerDesign.primer3io.OutputTagValues;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Output;
import com.nordedex.plugins.primerDesign.primer3io.TypeMarker;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class PrimerDesignUtils {

    private PrimerDesignUtils() {
    }

    /**
     * Keeps the component's current preferred height and replaces only its width.
     */
    public static void setOptionWidth(Options.Option option, int width) {
        JComponent component = option.getComponent();
        component.setPreferredSize(new Dimension(width, (int) component.getPreferredSize().getHeight()));
    }

    /**
     * Works in two passes: the first finds the widest preferred width, adding a word-count
     * allowance for labels, and the second gives every non-null option that width. For example, an
     * 80-wide field and a 120-wide label reading "Max Tm" give max(80, 120 + 3) = 123 for both.
     * Null entries are skipped, and an empty list changes nothing.
     */
    public static void alignOptionWidths(List<? extends Options.Option> options) {
        int maxWidth = 1;
        for (Options.Option option : options) {
            if (option == null) {
                continue;
            }
            JComponent component = option.getComponent();
            maxWidth = Math.max(maxWidth, (int) component.getPreferredSize().getWidth() + getLabelWidthUnits(component));
        }
        for (Options.Option option : options) {
            if (option == null) {
                continue;
            }
            setOptionWidth(option, maxWidth);
        }
    }

    /**
     * A JLabel adds one unit per space-separated word plus one, so "Primer size" adds 3; other
     * components add 0.
     */
    private static int getLabelWidthUnits(JComponent component) {
        int units = 0;

        if (component instanceof JLabel) {
            units += ((JLabel) component).getText().split(" ").length + 1;
        }

        return units;
    }

    /**
     * Returns the message for the first failing document in array order, or null when all pass. A
     * sequence list fails if it holds any protein sequence, and a document whose class is both a
     * sequence and an alignment fails too.
     */
    public static String getInvalidDocumentsMessage(AnnotatedPluginDocument[] docs)
            throws DocumentOperationException {
        for (final AnnotatedPluginDocument doc : docs) {
            if (SequenceListDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                Integer proteinSequenceCount = (Integer) doc
                        .getFieldValue(DocumentField.PROTEIN_SEQUENCE_COUNT);
                // The count comes from the stored field when present; the full document is loaded
                // to count amino-acid sequences only when that field is missing.
                if (proteinSequenceCount == null) {
                    proteinSequenceCount = ((SequenceListDocument) doc
                            .getDocument()).getAminoAcidSequences().size();
                }

                if (proteinSequenceCount > 0) {
                    return "The document '" + doc.getName()
                            + "' is a Sequence List with protein sequences. Please extract out just the nucleotide sequences and rerun.";
                }
            } else if (SequenceDocument.class.isAssignableFrom(doc.getDocumentClass())
                    && SequenceAlignmentDocument.class.isAssignableFrom(doc
                    .getDocumentClass())) {
                return "The document '"
                        + doc.getName()
                        + "' contains both an alignment and a stand-alone sequence. Please extract either the alignment or the sequences and rerun.";
            }
        }
        return null;
    }

    public static SequenceAnnotationInterval clampIntervalToDocument(SequenceAnnotationInterval frag, SequenceDocument sequence) {
        return clampIntervalToSequence(frag, sequence.getCharSequence(), sequence.isCircular());
    }

    public static SequenceAnnotationInterval clampIntervalToSequence(SequenceAnnotationInterval frag, CharSequence sequence, boolean circular) {
        return clampAnnotationInterval(frag, sequence.length(), circular);
    }

    /**
     * Precondition, checked only when assertions are on: from lies in 1..length. On a circular
     * sequence, an interval whose end is before its start wraps past the origin, so its end is
     * moved past the sequence length: with length 100, 95 to 5 becomes 95 to 105. Linear or
     * non-wrapping intervals are returned as given.
     */
    public static SequenceAnnotationInterval clampAnnotationInterval(SequenceAnnotationInterval frag, int sequenceLength, boolean circular) {
        assert frag.getFrom() >= 1 && frag.getFrom() <= sequenceLength;
        if (circular && frag.getTo() < frag.getFrom()) {
            return new SequenceAnnotationInterval(frag.getFrom(), sequenceLength + frag.getTo());
        }
        return frag;
    }

    /**
     * Same rewrite for exclusive ends: with length 100, from 95 and toExclusive 6 becomes
     * Interval(95, 106).
     */
    public static Interval clampInterval(Interval frag, int sequenceLength, boolean circular) {
        assert frag.getFrom() >= 1 && frag.getFrom() <= sequenceLength;

        if (circular && frag.getToExclusive() < frag.getFrom()) {
            return new Interval(frag.getFrom(), sequenceLength + frag.getToExclusive());
        }
        return frag;
    }

    /**
     * Takes a zero-based index and returns the one-based ordinal with a trailing space. Two-digit
     * numbers starting with 1 (10 to 19) take "th": index 0 gives "1st ", 10 gives "11th " and 21
     * gives "22nd ".
     */
    public static String toOrdinal(int ordinalIndex) {
        String ordinal = ordinalIndex + 1 + "";
        if(ordinal.length() == 2 && ordinal.startsWith("1")) {
            ordinal += "th";
        }
        else if (ordinal.endsWith("1")) {
            ordinal+="st";
        } else if (ordinal.endsWith("2")) {
            ordinal += "nd";
        } else if (ordinal.endsWith("3")) {
            ordinal += "rd";
        } else {
            ordinal += "th";
        }
        return ordinal + " ";
    }

    /**
     * The tag list and result counts come from the first output only. For each numeric tag, result
     * index and type marker, all outputs are scanned for the lowest and highest non-null value,
     * and the pair is stored only if the two differ. For example, Tm values 58.0, 60.5 and 59.0
     * give [58.0, 60.5], while three equal values store nothing.
     */
    public static OutputTagValues mergeOutputRanges(List<Primer3Output> outputs) {
        if(outputs.isEmpty()) {
            throw new IllegalArgumentException("Cannot provide empty list of outputs!");
        }
        OutputTagValues mergedOutput = new OutputTagValues();
        Primer3Output firstOutput = outputs.get(0);
        for(OutputTag output : firstOutput.getOutputTags()) {
            if(output.getDataType().getJavaClass()==Integer.class || output.getDataType().getJavaClass()==Double.class) {
                int numberOfResults = firstOutput.getNumberOfResults(output);
                List<TypeMarker> markers = output.getTypeMarkers();
                for(int resultToCheck = 0; resultToCheck < numberOfResults; resultToCheck++) {
                    if(markers.isEmpty()) {
                        markers = Collections.singletonList(null);   //Allows for both empty array and array containing one element
                    }
                    for (TypeMarker marker : markers) {
                        Number lowest = null;
                        Number highest = null;
                        for (Primer3Output testOutput : outputs) {
                            Object newValue = testOutput.getValue(output, resultToCheck, marker);
                            if (newValue == null) {
                                continue;
                            }
                            // The first non-null value seeds both bounds; later values move at
                            // most one of them, since none can be both below the lowest and above
                            // the highest.
                            if (newValue instanceof Double) {
                                Double newValueNum = (Double) newValue;
                                Double lowestNum = (Double) lowest;
                                Double highestNum = (Double) highest;
                                if (lowestNum == null) {
                                    lowest = newValueNum;
                                    highest = newValueNum;
                                } else if (newValueNum < lowestNum) {
                                    lowest = newValueNum;
                                } else if (newValueNum > highestNum) {
                                    highest = newValueNum;
                                }
                            } else {
                                Integer newValueNum = (Integer) newValue;
                                Integer lowestNum = (Integer) lowest;
                                Integer highestNum = (Integer) highest;
                                if (lowestNum == null) {
                                    lowest = newValueNum;
                                    highest = newValueNum;
                                } else if (newValueNum < lowestNum) {
                                    lowest = newValueNum;
                                } else if (newValueNum > highestNum) {
                                    highest = newValueNum;
                                }
                            }
                        }
                        // Tags with no values, or with a single repeated value, are left unset in
                        // the merged result.
                        if (lowest != null && ((lowest instanceof Double && lowest.doubleValue() < highest.doubleValue()) || (lowest instanceof Integer && lowest.intValue() < highest.intValue()))) {
                            mergedOutput.setValue(output, Arrays.asList(lowest, highest), resultToCheck, marker);
                        }
                    }
                }
            }
        }
        return mergedOutput;
    }

    /**
     * Masks characters in {@code sequence} which are not DNA by replacing them with Ns
     *
     * @param sequence The sequence to mask non-dna sites for
     */
    public static String maskNonDnaBases(String sequence) {
        // Every character of the converted text outside A, C, G and T, in either case, becomes N,
        // so ambiguity codes such as R and a lower-case n both turn into N.
        return SequenceUtilities.asDna(sequence).toString().replaceAll("[^AaCcGgTt]", "N");
    }

    /**
     * An empty sequence gets its own message; otherwise anything under 2 bp fails. The message
     * names the sequence when all of it is selected, or "Selection in" plus the name when only
     * part is.
     */
    public static void checkSequenceLength(int sequenceLength, int selectionLength, String sequenceName) throws DocumentOperationException {
        if(sequenceLength == 0) {
            throw new DocumentOperationException("Cannot perform determine characteristics on an empty sequence!");
        }
        int minLength = 2;
        if(sequenceLength < minLength) {
            String documentName = selectionLength == sequenceLength ? sequenceName : ("Selection in " + sequenceName);
            throw new DocumentOperationException("<html><b>" + documentName + " is too short.</b><br><br>Oligos must be " + (minLength) + " bp or more in length.</html>");
        }
    }

    /**
     * Guava's Lists.transform returns a live view, so names are fetched on each access and follow
     * later changes to the list returned by getSequences.
     */
    public static List<String> getSequenceNames(SequenceSelectionWithDocuments sequencesSelected) {
        return Lists.transform(sequencesSelected.getSequences(), new Function<SequenceDocument, String>() {
            @Override
            public String apply(SequenceDocument input) {
                return input.getName();
            }
        });
    }

    /**
     * Keeps oligos whose annotation is split into several intervals, or whose single interval
     * length differs from the binding sequence length; oligos without an annotation are skipped.
     * For example, a 20-base binding sequence annotated over 19 bp is included.
     */
    public static List<ExistingOligoOptionValue> getMismatchedOligos(List<ExistingOligoOptionValue> value) {
        List<ExistingOligoOptionValue> mismatchedOligos = new ArrayList<ExistingOligoOptionValue>();

        for(ExistingOligoOptionValue oligoWithAnnotation : value) {
            if(oligoWithAnnotation.getAnnotation() == null) {
                continue;
            }
            if(oligoWithAnnotation.getAnnotation().getIntervals().size() != 1 || oligoWithAnnotation.getAnnotation().getInterval().getLength() != oligoWithAnnotation.getBindingSequence2().length()) {
                mismatchedOligos.add(oligoWithAnnotation);
            }
        }
        return mismatchedOligos;
    }

    /**
     * A null region stands for the whole sequence, starting at 1. Only circular sequences are
     * capped: the end becomes at most min(length + 2 * padding, maxSequenceLength) + 1, so length
     * 1000, padding 50 and max 5000 give a cap of 1101. Linear regions are returned unchanged.
     */
    public static Interval limitIntervalToRegion(@Nullable Interval regionToDesign, int sequenceLength, boolean isCircular, int maxSequenceLength, int padding) {
        Interval result = regionToDesign != null ? regionToDesign : new Interval(1, Integer.MAX_VALUE);
        if (isCircular) {
            int maxIntervalLength = Math.min(sequenceLength + padding * 2, maxSequenceLength);
            result = new Interval(result.getMin(), Math.min(result.getMaxExclusive(), maxIntervalLength + 1));
        }
        return result;
    }
}
