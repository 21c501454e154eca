/*
 * Static helpers for a primer-design plugin. They check a document selection for unsupported
 * content, reject oligo lengths outside fixed bounds, remap circular intervals that wrap past the
 * origin, reduce DNA text to A, C, G, T and N, and merge numeric primer3 outputs into per-value
 * min/max ranges. Smaller helpers give option components a shared width, build ordinal labels,
 * list sequence names and flag oligos whose annotation does not match their sequence. The class
 * keeps no state of its own.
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
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.primerDesign.primer3io.OutputTag;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Output;
import com.nordedex.plugins.primerDesign.primer3io.TypeMarker;
import com.nordedex.plugins.primerDesign.primer3io.ValueOverrides;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DocumentValidator {

    /**
     * The private constructor means the class is used only through its static methods.
     */
    private DocumentValidator() {
    }

    /**
     * Keeps the component's current preferred height and replaces only its preferred width.
     */
    public static void setOptionWidth(Options.Option option, int width) {
        Component component = option.getComponent();
        component.setPreferredSize(new Dimension(width, (int) component.getPreferredSize().getHeight()));
    }

    /**
     * Works in two passes: first find the widest preferred width, then apply it to every non-null
     * option. For example, widths 80, 120 and 95 all become 120.
     */
    public static void equalizeOptionWidths(List<? extends Options.Option> ops) {
        // Starting at 1 means no option is ever given a width below one pixel. Null entries are
        // skipped in both passes.
        int maxWidth = 1;
        for (Options.Option myOption : ops) {
            if (myOption == null) {
                continue;
            }
            maxWidth = Math.max(maxWidth, (int) myOption.getComponent().getPreferredSize().getWidth());
        }
        for (Options.Option myOption : ops) {
            if (myOption == null) {
                continue;
            }
            setOptionWidth(myOption, maxWidth);
        }
    }

    /**
     * Checks if we have selected a document which is unsupported.
     *
     * @param options Any data class we support can go here.
     */
    public static String getDocumentSelectionError(AnnotatedPluginDocument[] options) throws DocumentOperationException {
        // Returns the message for the first offending document, or null when every document
        // passes.
        for (AnnotatedPluginDocument apd : options) {
            if (SequenceListDocument.class.isAssignableFrom(apd.getDocumentClass())) {
                // Reads the cached protein count field first. The document itself is loaded only
                // when that field is absent.
                Integer numAminoSequences = (Integer) apd.getFieldValue(DocumentField.PROTEIN_SEQUENCE_COUNT);
                if (numAminoSequences == null) {
                    SequenceListDocument sld = (SequenceListDocument) apd.getDocument();
                    numAminoSequences = sld.getAminoAcidSequences().size();
                }
                if (numAminoSequences > 0) {
                    return "The document '" + apd.getName() + "' is a Sequence List with protein sequences. Please extract out just the nucleotide sequences and rerun.";
                }
            } else if (SequenceDocument.class.isAssignableFrom(apd.getDocumentClass()) && SequenceAlignmentDocument.class.isAssignableFrom(apd.getDocumentClass())) {
                return "The document '" + apd.getName() + "' contains both an alignment and a stand-alone sequence. Please extract either the alignment or the sequences and rerun.";
            }
        }
        return null;
    }

    /**
     * Doc can NOT be null
     * <p/>
     * On a circular sequence, an interval that wraps around the 0/length boundary (to &lt; from), e.g. from 29 to 2,
     * is translated so that it runs past the end of the sequence, i.e. from 29 to length + 2.
     *
     * @param interval  the interval you want set
     * @param underTest the doc being hit
     * @return interval adjusted by the length of the underTest doc
     */
    public static SequenceAnnotationInterval resolveCircularInterval(SequenceAnnotationInterval interval, final SequenceDocument underTest) {
        // Passes on the document's residues and its circular flag, so the document must not be
        // null.
        return resolveCircularInterval(interval, underTest.getCharSequence(), underTest.isCircular());
    }

    /**
     * On a circular sequence, an interval that wraps around the 0/length boundary (to &lt; from), e.g. from 29 to 2,
     * is translated so that it runs past the end of the sequence, i.e. from 29 to length + 2.
     *
     * @param inputInterval the interval you want set
     * @param sourceLength  source
     * @param circularMol   if should do this or not
     * @return interval adjusted by the length of the underTest doc
     */
    public static SequenceAnnotationInterval resolveCircularInterval(SequenceAnnotationInterval inputInterval, CharSequence sourceLength, boolean circularMol) {
        // Positions are one-based: from must lie in 1..length. This is checked only when
        // assertions are enabled.
        assert inputInterval.getFrom() >= 1 && inputInterval.getFrom() <= sourceLength.length();
        if (!circularMol) {
            // return the non-adjusted value for linear molecules
            return inputInterval;
        }

        // Only circular molecules with to < from are shifted. For example, with length 30, the
        // interval 29..2 becomes 29..32. Every other interval is returned unchanged.
        return inputInterval.getTo() < inputInterval.getFrom() ? new SequenceAnnotationInterval(inputInterval.getFrom(), sourceLength.length() + inputInterval.getTo()) : inputInterval;
    }

    @SuppressWarnings("MagicCharacter")
    public static String getOrdinalSuffix(int index) {
        // The zero-based index is turned into one-based text, so index 0 gives "1st " and index 2
        // gives "3rd ".
        String ordinalString = "" + (index + 1);
        // Two-digit numbers starting with 1 (10 to 19) always take "th". This makes index 10 give
        // "11th " rather than "11st ".
        int tens = ordinalString.length() == 2 && ordinalString.startsWith("1") ? 10 : 0;
        String ordinalSuffix;
        if (tens != 0) {
            ordinalSuffix = ordinalString + "th";
        } else if (ordinalString.endsWith("1")) {
            ordinalSuffix = ordinalString + "st";
        } else if (ordinalString.endsWith("2")) {
            ordinalSuffix = ordinalString + "nd";
        } else if (ordinalString.endsWith("3")) {
            ordinalSuffix = ordinalString + "rd";
        } else {
            ordinalSuffix = ordinalString + "th";
        }

        // The trailing space lets callers put the result straight in front of a word.
        ordinalSuffix += " ";
        return ordinalSuffix;
    }

    @SuppressWarnings("unchecked")
    public static ValueOverrides mergeOutputRanges(List<Primer3Output> inputOutputs) {
        // The first output sets the tags, occurrence counts and markers that are examined, so it
        // must exist.
        if (inputOutputs.isEmpty()) {
            throw new IllegalArgumentException("Cannot provide empty list of outputs!");
        }
        ValueOverrides returnValueOverrides = new ValueOverrides();
        Primer3Output first = inputOutputs.get(0);
        for (OutputTag myTag : first.getTags()) {
            // Only Integer and Double tags are merged into ranges. Tags of other value types are
            // ignored.
            if (myTag.getValueType().getValueClass() == Integer.class || myTag.getValueType().getValueClass() == Double.class) {
                int maxOccurrences = first.getOccurrenceCount(myTag);
                List<TypeMarker> typeMarkers = myTag.getTypeMarkers();
                for (int i = 0; i < maxOccurrences; i++) {
                    // A tag with no type markers is looked up once with a null marker, so its
                    // values are still merged.
                    if (typeMarkers.isEmpty()) {
                        typeMarkers = Collections.<TypeMarker>singletonList(null);
                    }
                    for (TypeMarker nextMarker : typeMarkers) {
                        Number min = null;
                        Number max = null;
                        // Each output adds its value for this tag, occurrence and marker. Outputs
                        // without that value are skipped.
                        for (Primer3Output nextOutput : inputOutputs) {
                            Object nextValue = nextOutput.getValue(myTag, i, nextMarker);
                            if (nextValue == null) {
                                continue;
                            }
                            // A Double and an Integer branch keep min and max in the value's own
                            // boxed type, so the later comparison can cast them.
                            if (nextValue instanceof Double) {
                                Double thisDouble = (Double) nextValue;
                                Double existingMinDouble = (Double) min;
                                Double existingMaxDouble = (Double) max;
                                // The first value found sets both min and max. Later values can
                                // only widen the range.
                                if (existingMinDouble == null) {
                                    existingMinDouble = thisDouble;
                                    existingMaxDouble = thisDouble;
                                } else if (thisDouble < existingMinDouble) {
                                    existingMinDouble = thisDouble;

                                } else if (thisDouble > existingMaxDouble) {
                                    existingMaxDouble = thisDouble;
                                }
                                min = existingMinDouble;
                                max = existingMaxDouble;
                            } else {
                                Integer thisInt = (Integer) nextValue;
                                Integer existingMinInt = (Integer) min;
                                Integer existingMaxInt = (Integer) max;
                                if (existingMinInt == null) {
                                    existingMinInt = thisInt;
                                    existingMaxInt = thisInt;
                                } else if (thisInt < existingMinInt) {
                                    existingMinInt = thisInt;

                                } else if (thisInt > existingMaxInt) {
                                    existingMaxInt = thisInt;
                                }
                                min = existingMinInt;
                                max = existingMaxInt;
                            }
                        }

                        // No output held this value, so no override is made.
                        if (min == null) {
                            continue;
                        }
                        // An override is stored only when the values differ. For example, 58, 60
                        // and 59 give [58, 60], while values that are all 59 produce no override.
                        if (min instanceof Double && ((Double) min) < ((Double) max)
                                || (min instanceof Integer && ((Integer) min) < ((Integer) max))) {
                            returnValueOverrides.setOverride(myTag, Arrays.asList(new Object[]{min, max}), i, nextMarker);
                        }
                    }
                }
            }
        }
        return returnValueOverrides;

    }

    public static String sanitizeDnaSequence(String string) {
        // After conversion with asDna, every character other than A, C, G or T (either case) is
        // replaced by N. Case is kept.
        String result = SequenceUtilities.asDna(string).toString();
        result = result.replaceAll("[^AaCcGgTt]", "N");
        return result;
    }

    public static void checkOligoLength(int oligoLength, int selectionLength, String referenceName) throws DocumentOperationException {
        // A zero length gets its own message before the bounds check.
        if (oligoLength == 0) {
            throw new DocumentOperationException("Cannot perform determine characteristics on an empty sequence!");
        }
        // Accepted oligo lengths run from 2 to 60 bp inclusive.
        int maxOligoSizeThatPrimer3Can = 60;
        int minOligoSizeThatPrimer3Can = 2;
        if (oligoLength > maxOligoSizeThatPrimer3Can || oligoLength < minOligoSizeThatPrimer3Can) {
            boolean isExceeded = oligoLength > maxOligoSizeThatPrimer3Can;
            String quality = isExceeded ? "long" : "short";
            String computerSizeContrast = isExceeded ? "less" : "more";
            String who = referenceName;
            // When the oligo length differs from the selection length, the message says "Selection
            // in <name>". For example, a 65-bp oligo reports "too long" and "60 bp or less".
            if (!(selectionLength == oligoLength)) {
                who = "Selection in " + who;
            }
            final String message = "<html><b>" + who + " is too " + quality + ".</b><br><br>Oligos must be " + (isExceeded ? maxOligoSizeThatPrimer3Can : minOligoSizeThatPrimer3Can) + " bp or " + computerSizeContrast + " in length.</html>";
            throw new DocumentOperationException(message);
        }
    }

    public static List<String> getSequenceNames(SequenceSelectionWithDocuments selectedDocuments) {
        // Guava's Lists.transform returns a lazy view. Names are read on each access, and changes
        // to the underlying list show through.
        return Lists.transform(selectedDocuments.getSequences(), new Function<SequenceDocument, String>() {
            @Override
            public String apply(SequenceDocument input) {
                return input.getName();
            }
        });
    }

    /**
     * Filter any ExistingOligo values in a list that correspond to any discontiguous annotations.
     *
     * @param oligoOptionValues a list of ExistingOligo values.
     * @return a list containing ExistingOligo values whose annotations do not have exactly 1 interval,
     * or whose interval length differs from the oligo sequence length.
     */
    public static List<ExistingOligoOptionValue> filterMismatchedOligos(List<ExistingOligoOptionValue> oligoOptionValues) {
        List<ExistingOligoOptionValue> invalidOligosList = new ArrayList<ExistingOligoOptionValue>();
        for (ExistingOligoOptionValue oov : oligoOptionValues) {
            // Oligos without an annotation are never reported.
            if (oov.getAnnotation() != null) {
                // For example, a 20-bp oligo whose single annotation interval spans 21 bases is
                // reported, as is any annotation split into two or more intervals.
                if (oov.getAnnotation().getIntervals().size() != 1 || oov.getAnnotation().getInterval().getLength() != oov.getSequence().length()) {
                    invalidOligosList.add(oov);
                }
            }
        }
        return invalidOligosList;
    }
}
