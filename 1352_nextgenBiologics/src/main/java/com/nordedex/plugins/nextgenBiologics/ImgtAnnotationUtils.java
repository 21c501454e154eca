/*
 * Builds and maintains antibody region annotations (FR, CDR, V/J/C regions, CDS and template
 * regions, linkers, FR4–constant gaps and liabilities) on a sequence, storing every result as
 * string qualifiers on SequenceAnnotation objects. annotateSequence is the main path: it makes one
 * guess annotation per motif region through createGuessAnnotation, reverse-complements everything
 * if a guess is left-directed, gathers gene hits with collectAnnotations, merges numbering, clips
 * to the sequence, and then adds the FR4 gap, template regions, expected errors, liabilities and
 * chain info. addTranslation is the shared step that rebuilds translation qualifiers whenever an
 * interval is created or changed. The codon_start/Source-codon_start qualifier pair and
 * .hidden_biologicsChain carry state between calls. Liability spans flow from addLiabilities
 * through addLiabilitySpans, flushLiabilitySpan and liabilitiesForSpan, with an AnnotationBuffer
 * holding text between flushes.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.common.QualityScores;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.CodonUsage;
import com.nordedex.utilities.SequenceTranslator;
import com.nordedex.utilities.TranslationEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Only static methods plus one private buffer class, so every piece of state reaches a method
 * through its arguments or through annotation qualifiers.
 */
public class ImgtAnnotationUtils {

    /**
     * Looks only at the annotation's single interval and overwrites or removes whatever Status
     * value the annotation already carries.
     */
    static void updateTruncationStatus(SequenceAnnotation annotation) {
        if(annotation.getInterval().isTruncatedAtMinimumIndex() || annotation.getInterval().isTruncatedAtMaximumIndex()) {
            annotation.setQualifier("Status", "Truncated");
        }
        else {
            annotation.removeQualifier("Status");
        }
    }

    /**
     * Returns a new annotation with exactly one interval, newInterval, and leaves the caller to
     * swap it into its list. Motif statistics are dropped only for the ends that changed.
     * Translations are rebuilt for the region and CDS types. When updatePositions is set, the
     * IMGT-relative positions are shifted by how far each end moved.
     */
    static SequenceAnnotation copyWithInterval(AnnotationContext context, CharSequence sequence, SequenceAnnotation annotation,
          SequenceAnnotationInterval newInterval, String newIntervalName, boolean updateMotifs, boolean updatePositions) {
        SequenceAnnotationInterval oldInterval = annotation.getInterval();
        // The new annotation is built from the old one, so qualifiers not touched below carry over
        // unchanged.
        SequenceAnnotation newAnnotation = new SequenceAnnotation(annotation);
        newAnnotation.setIntervals(Collections.singletonList(newInterval));
        updateTruncationStatus(newAnnotation);
        if (updateMotifs) {
            // An end counts as changed if its index moved or its truncation flag flipped. The
            // motif figures describe the old boundary, so they no longer apply.
            if (newInterval.getMinimumIndex() != oldInterval.getMinimumIndex() || newInterval.isTruncatedAtMinimumIndex() != oldInterval.isTruncatedAtMinimumIndex()) {
                newAnnotation.removeQualifier("Start Motif Differences");
                newAnnotation.removeQualifier("Start Motif Frequency");
                newAnnotation.removeQualifier("Start Motif Score");
                // A null name removes the stale motif qualifiers but records no location.
                // addMissingFrameRegions relies on this by passing null.
                if (newIntervalName != null) {
                    newAnnotation.addQualifier("Start Location", newIntervalName);
                }
            }
            if (newInterval.getMaximumIndex() != oldInterval.getMaximumIndex() || newInterval.isTruncatedAtMaximumIndex() != oldInterval.isTruncatedAtMaximumIndex()) {
                newAnnotation.removeQualifier("End Motif Differences");
                newAnnotation.removeQualifier("End Motif Frequency");
                newAnnotation.removeQualifier("End Motif Score");
                if (newIntervalName != null) {
                    newAnnotation.addQualifier("End Location", newIntervalName);
                }
            }
        }

        String annotationType = newAnnotation.getType();
        // Only these types get a fresh translation. The offset of -1 lets addTranslation choose
        // the frame by trimming truncated ends.
        if (annotationType.equals("FR") || annotationType.equals("CDR") || annotationType.equals("CDS")
                || annotationType.equals("VDJ-REGION") || annotationType.equals("VJ-REGION")
                || annotationType.equals("VDJC-REGION") || annotationType.equals("VJC-REGION")) {
            addTranslation(context, sequence, newAnnotation, true, -1);
        }

        if (updatePositions) {
            // Shifts each position by the movement of its end. For example, a stored start of 5
            // with the minimum moving from 10 to 13 becomes 8. A result of 0 removes the qualifier
            // (see setIntQualifier).
            setIntQualifier(newAnnotation, "Start Position Relative To IMGT", getIntQualifier(annotation, "Start Position Relative To IMGT") + (newInterval.getMinimumIndex() - oldInterval.getMinimumIndex()));
            setIntQualifier(newAnnotation, "End Position Relative To IMGT", getIntQualifier(annotation, "End Position Relative To IMGT") + (newInterval.getMaximumIndex() - oldInterval.getMaximumIndex()));
        }

        return newAnnotation;
    }

    /**
     * An absent qualifier reads as an empty string and maps to 0. Any other non-numeric text makes
     * Integer.parseInt throw NumberFormatException.
     */
    private static int getIntQualifier(SequenceAnnotation annotation, String qualifier) {
        String stringValue = annotation.getQualifierValue(qualifier);
        if(stringValue.isEmpty()) {
            return 0;
        }
        return Integer.parseInt(stringValue);
    }

    /**
     * Zero is stored as absence, so a value written here and read back through getIntQualifier
     * gives the same number for zero as for a missing qualifier.
     */
    private static void setIntQualifier(SequenceAnnotation annotation, String qualifier, int value) {
        if(value==0) {
            annotation.removeQualifier(qualifier);
        }
        else {
            annotation.setQualifier(qualifier, ""+value);
        }
    }

    /**
     * Clears all translation qualifiers, then rebuilds them from the annotation's first interval.
     * If context.translator is null, the covered residues are copied as they stand; otherwise the
     * bases are translated, optionally recording codon usage. codonOffset >= 0 forces the reading
     * frame and sets codon_start to codonOffset+1. A negative offset trims truncated ends to a
     * whole number of codons. Truncated starts and finishes are marked with "...". The result goes
     * to translation or Partial Translation, plus an Ambiguous variant when simplification changes
     * it.
     */
    static void addTranslation(AnnotationContext context, CharSequence sequence, SequenceAnnotation annotation, boolean useCodonUsage, int codonOffset) {
        annotation.removeQualifier("Split First Codon Translation");
        annotation.removeQualifier("Partial Translation");
        annotation.removeQualifier("translation");
        annotation.removeQualifier("Ambiguous Partial Translation");
        annotation.removeQualifier("Ambiguous Translation");
        // Source-codon_start holds the codon_start that an earlier call moved aside at the step
        // below. Moving it back first means repeated calls start from the same codon_start value.
        String sourceCodonTransl = annotation.getQualifierValue("Source-codon_start");
        if(!sourceCodonTransl.isEmpty()) {
            annotation.setQualifier("codon_start", sourceCodonTransl);
            annotation.removeQualifier("Source-codon_start");
        }

        // A null translator puts the method in copy mode: the residues under the interval are
        // stored as the translation unchanged.
        boolean noNumbering = context.translator==null;

        SequenceAnnotationInterval interval = annotation.getInterval();
        // Set before any gate, so the annotation is marked translatable even when the gates below
        // produce no translation.
        annotation.setQualifier(".hidden_translatable", "true");
        // Translation is attempted when there is no translator, the length is a multiple of 3, an
        // offset is given, either end is truncated, or this is the Full Sequence annotation. An
        // untruncated 10-base region with a translator and offset -1 therefore gets no translation
        // qualifiers.
        if(noNumbering || interval.getLength()%3==0 || codonOffset>=0 || interval.isTruncatedAtMinimumIndex() || interval.isTruncatedAtMaximumIndex() || isFullSequence(annotation)) {

            // Skips only when no offset was given and both ends are truncated, so a fragment
            // truncated at both ends needs an explicit frame to be translated.
            if(codonOffset>=0 || !interval.isTruncatedAtMinimumIndex() || !interval.isTruncatedAtMaximumIndex()) {

              CharSequence nucSequence = sequence;
              // A left-directed interval is read from the reverse complement. The coordinates are
              // remapped where the translator is called below.
              if(interval.getDirection().isDirectedLeft()) {
                  nucSequence = SequenceUtilities.reverseComplement(sequence);
              }

              CodonUsage codonUsage = null;
              if(useCodonUsage && !noNumbering && interval.getLength()<=context.maxCodonUsageCodons*3) {
                  // Codon usage is only recorded for annotations of at most context.maxCodonUsageCodons codons
                  codonUsage = new CodonUsage();
              }
              int maxIndex = interval.getMaximumIndex();
              int minIndex = interval.getMinimumIndex();

              // Either truncated end makes this a partial translation. That flag selects the
              // "Partial" qualifier names and suppresses codon usage.
              boolean isPartialTranslation = interval.isTruncatedAtMinimumIndex() || interval.isTruncatedAtMaximumIndex();
              // A forced offset skips that many bases at the reading start: the minimum for
              // right-directed intervals, the maximum for left-directed ones. For example, offset
              // 2 on a right-directed 10..30 reads 12..30.
              if(codonOffset>=0) {
                  if(interval.getDirection().isDirectedRight()) {
                      minIndex += codonOffset;
                  }
                  else {
                      maxIndex -= codonOffset;
                  }
              }
              else if(!noNumbering) {
                  // Trim truncated ends until the length is a whole number of codons
                  while(interval.isTruncatedAtMinimumIndex() && (maxIndex-minIndex+1) %3!=0) {
                      minIndex++;
                  }
                  // If both ends are truncated, the first loop has already reached a whole number
                  // of codons, so only the minimum end is trimmed. For example, 5..20 truncated at
                  // the minimum has length 16 and becomes 6..20 (15 bases).
                  while(interval.isTruncatedAtMaximumIndex() && (maxIndex-minIndex+1)%3!=0) {
                      maxIndex--;
                  }
              }
              // Copy mode returns null when the interval falls outside the sequence. With a
              // translator, a left-directed interval maps onto reverse-complement coordinates as
              // [length-max, length-min+1). For example, length 100 with 11..40 reads 60..90,
              // which is 30 bases.
              String translatedSequence = noNumbering ? (minIndex<1 || maxIndex>sequence.length() ? null : sequence.subSequence(minIndex-1, maxIndex).toString())
                    :  (interval.getDirection().isDirectedLeft() ? context.translator.translate(nucSequence, sequence.length() - maxIndex, sequence.length() - minIndex + 1, codonUsage, true) :
                        context.translator.translate(nucSequence, minIndex-1, maxIndex, codonUsage, true));
              // codon_start is moved aside into Source-codon_start and removed. It is written
              // again only when an explicit offset was used, so afterwards codon_start describes
              // only the frame chosen in this call.
              String codonStart = annotation.getQualifierValue("codon_start");

              if(!codonStart.isEmpty()) {
            	  annotation.addQualifier("Source-codon_start", codonStart);
              } else {
            	  annotation.removeQualifier("Source-codon_start");
              }
              annotation.removeQualifier("codon_start");
              // Removed every time so a stale value cannot survive. It is rewritten below only for
              // non-partial regions that had a CodonUsage collector.
              annotation.removeQualifier(".hidden_codonUsage");
              if(translatedSequence!=null) {
                  // The markers follow the reading direction (start/finish, not min/max).
                  // addLiabilitySpans and translationOrPartial depend on these leading and
                  // trailing "..." markers.
                  if(interval.isTruncatedAtStartIndex()) {
                      translatedSequence = "..."+translatedSequence;
                  }
                  if(interval.isTruncatedAtFinishIndex()) {
                      translatedSequence = translatedSequence+"...";
                  }
                  // The simplified text is the main value. The original is kept as well, as the
                  // Ambiguous variant, only when simplify changed more than letter case.
                  String simplifiedTranslation = SequenceTranslator.simplify(translatedSequence);
                  annotation.addQualifier(isPartialTranslation ? "Partial Translation" : "translation", simplifiedTranslation);
                  if(!simplifiedTranslation.equalsIgnoreCase(translatedSequence)) {
                      annotation.addQualifier(isPartialTranslation ? "Ambiguous Partial Translation" : "Ambiguous Translation", translatedSequence);
                  }

                  if(codonOffset>=0) {
                      // codon_start is 1-based: offset 0 is stored as 1, and offset 2 as 3.
                      annotation.addQualifier("codon_start", ""+(codonOffset+1));
                  }
                  // Codon usage is only stored for regions that are not partial translations
                  if(codonUsage!=null && !isPartialTranslation) {
                      annotation.addQualifier(".hidden_codonUsage", codonUsage.toString());
                  }

                  // Translate the codon that is split across the start of this annotation
                  if(codonOffset>=1) {
                      // 0-based start of the annotation on the strand being read, moved back by
                      // 3-codonOffset. For example, a right-directed minimum of 11 with offset 2
                      // gives 10, then 9. The codon 9..12 covers the base just before the
                      // annotation and the two skipped bases.
                      int firstIndex = interval.getDirection().isDirectedLeft() ? sequence.length() - interval.getMaximumIndex() : interval.getMinimumIndex() -1;
                      firstIndex = firstIndex + codonOffset-3;
                      // A negative index means the split codon would begin before the sequence, so
                      // no first-codon translation is written.
                      if(firstIndex>=0) {
                          if(!interval.isTruncatedAtStartIndex()) {
                              // Passes no CodonUsage, so these bases are never counted in the
                              // region's codon usage.
                              String translationOfFirstCodon = context.translator.translate(nucSequence, firstIndex, firstIndex + 3, null, false);
                              if(!translationOfFirstCodon.isEmpty()) {
                                  annotation.addQualifier("Split First Codon Translation", translationOfFirstCodon);
                              }
                          }
                      }
                  }
              }
            }
        }
    }

    /**
     * Turns one motif-search hit into an annotation. When hasSequenceSource is set, the guess is
     * compared with an existing interval, and the outcome is written to Status and
     * CompareWithExistingResults. Motif statistics are added when known; -1 marks an unknown
     * value. Style, translation and chain follow through addStyleAndTranslation. With no guess, a
     * whole-sequence "<name>-No-Guess" marker (plus "-X" when an existing interval was present) is
     * returned while comparing on a document not named bad_; otherwise the result is null.
     */
    static SequenceAnnotation createGuessAnnotation(AnnotationContext context, SequenceDocument fullSequence, CharSequence sequence, String annotationName, String annotationType, SequenceAnnotationInterval existingInterval, boolean checkIsNovel, SequenceAnnotationInterval guessInterval, int startMotifDifferences, int endMotifDifferences,
                                                    double startMotifFrequency, double endMotifFrequency,
                                                    double startMotifScore, double endMotifScore, boolean hasSequenceSource, int codonOffset, AnnotationStyle style, BiologicsChain chain) {
        if(guessInterval!=null) {
            SequenceAnnotation annotation = new SequenceAnnotation(annotationName, annotationType,
                    guessInterval);
            // Accumulates the comparison outcome, for example "FR2-Guess" followed by
            // "-Different", and is written at the end only when comparing.
            String status = "";

            if(hasSequenceSource) {
                status = annotationName+"-Guess";
            }
            // The comparison runs only when an existing interval differs from the guess and
            // checkIsNovel is false. annotateSequence passes true there only for bad_ documents.
            if (existingInterval != null && !existingInterval.equals(guessInterval) && !checkIsNovel) {
                List<SequenceAnnotationInterval> extraGuessIntervals = new ArrayList<>();
                // For FR4 trim the existing interval to a multiple of 3 and also accept slightly longer guesses
                if(annotationName.equals("FR4") && existingInterval.getLength()%3!=0) {
                    if(existingInterval.getDirection().isDirectedRight()) {
                        // Trims the existing FR4 to whole codons and accepts guesses 3 or 4 bases
                        // longer. For example, right-directed 10..43 (length 34) becomes 10..42,
                        // and the extras 10..45 and 10..46 are computed from the trimmed interval.
                        existingInterval = new SequenceAnnotationInterval(existingInterval.getMinimumIndex(), existingInterval.getMaximumIndex() - existingInterval.getLength()%3, existingInterval.getDirection(), existingInterval.isTruncatedAtMinimumIndex(), existingInterval.isTruncatedAtMaximumIndex());
                        extraGuessIntervals.add(new SequenceAnnotationInterval(existingInterval.getMinimumIndex(), existingInterval.getMaximumIndex() - existingInterval.getLength()%3 + 3, existingInterval.getDirection(), existingInterval.isTruncatedAtMinimumIndex(), existingInterval.isTruncatedAtMaximumIndex()));
                        extraGuessIntervals.add(new SequenceAnnotationInterval(existingInterval.getMinimumIndex(), existingInterval.getMaximumIndex() - existingInterval.getLength()%3 + 4, existingInterval.getDirection(), existingInterval.isTruncatedAtMinimumIndex(), existingInterval.isTruncatedAtMaximumIndex()));
                    }
                    else {
                        // Mirror of the right-directed case: the extra bases are removed from, and
                        // the longer guesses extend past, the minimum end.
                        existingInterval = new SequenceAnnotationInterval(existingInterval.getMinimumIndex() + existingInterval.getLength()%3, existingInterval.getMaximumIndex(), existingInterval.getDirection(), existingInterval.isTruncatedAtMinimumIndex(), existingInterval.isTruncatedAtMaximumIndex());
                        extraGuessIntervals.add(new SequenceAnnotationInterval(existingInterval.getMinimumIndex() + existingInterval.getLength()%3 - 3, existingInterval.getMaximumIndex(), existingInterval.getDirection(), existingInterval.isTruncatedAtMinimumIndex(), existingInterval.isTruncatedAtMaximumIndex()));
                        extraGuessIntervals.add(new SequenceAnnotationInterval(existingInterval.getMinimumIndex() + existingInterval.getLength()%3 - 4, existingInterval.getMaximumIndex(), existingInterval.getDirection(), existingInterval.isTruncatedAtMinimumIndex(), existingInterval.isTruncatedAtMaximumIndex()));
                    }
                }

                // FR4 never reaches this branch, because the trimming above leaves its length a
                // multiple of 3. For other regions this status does not extend the compare string.
                if(existingInterval.getLength()%3!=0) {
                    annotation.addQualifier("Status", "Original-Not-MultipleOf3");
                } else if(existingInterval.equals(guessInterval)||existingInterval.isTruncatedAtMinimumIndex() || existingInterval.isTruncatedAtMaximumIndex() || extraGuessIntervals.contains(guessInterval)) {
                    // Nothing to report
                }
                else if(!guessInterval.isTruncatedAtMinimumIndex() && !guessInterval.isTruncatedAtMaximumIndex()) {
                    annotation.addQualifier("Status", "Different");
                    status += "-Different";
                }
                else {
                    annotation.addQualifier("Status", "Different-Truncated");
                    status += "-Different-Truncated";
                }
            }
            else if(existingInterval==null && hasSequenceSource) {
                annotation.addQualifier("Status", "Novel");
                status += "-Novel";
            }
            if(hasSequenceSource) {
                annotation.setQualifier("CompareWithExistingResults", status);
            }

            // A known difference count requires a non-negative score. Otherwise
            // IllegalStateException is thrown, because callers supply all three figures together
            // or all as -1.
            if (startMotifDifferences >= 0) {
                annotation.addQualifier("Start Motif Differences", "" + startMotifDifferences);
                annotation.addQualifier("Start Motif Frequency", StringUtilities.formatDouble(startMotifFrequency, 3, false));
                if(startMotifScore<0) {
                    throw new IllegalStateException();
                }
            }
            // A zero score on a truncated end is not reported
            if(startMotifScore>=0 && !(guessInterval.isTruncatedAtStartIndex() && startMotifScore==0)) {
                // Formatted with three decimal places, for example 0.5 becomes "0.500" (given
                // formatDouble's third argument as used here).
                annotation.addQualifier("Start Motif Score", StringUtilities.formatDouble(startMotifScore, 3, false));
            }
            if (endMotifDifferences >= 0) {
                annotation.addQualifier("End Motif Differences", "" + endMotifDifferences);
                annotation.addQualifier("End Motif Frequency", StringUtilities.formatDouble(endMotifFrequency, 3, false));
                if(endMotifScore<0) {
                    throw new IllegalStateException();
                }
            }
            // A zero score on a truncated end is not reported
            if(endMotifScore>=0 && !(guessInterval.isTruncatedAtFinishIndex() && endMotifScore==0)) {
                annotation.addQualifier("End Motif Score", StringUtilities.formatDouble(endMotifScore, 3, false));
            }

            // codonOffset -1 lets addTranslation choose the frame. findTemplateAnnotation passes a
            // computed offset of 0..2 instead.
            addStyleAndTranslation(context, sequence, codonOffset, style, chain, annotation);

            return annotation;
        }
        else {
            if(!isBadDocument(fullSequence)) {
                if (hasSequenceSource) {
                    // The empty name with the outcome carried in the type lets these markers be
                    // told apart from real regions. The interval spans 1..sequence length.
                    return new SequenceAnnotation("", annotationName + "-No-Guess" + ((existingInterval != null) ? "-X" : ""), new SequenceAnnotationInterval(1, sequence.length()));
                }
            }
        }
        return null;
    }

    /**
     * Order matters: truncation status is set before translation, and Chain is added last.
     * biologicsChain must be non-null because toString is called on it.
     */
    static void addStyleAndTranslation(AnnotationContext context, CharSequence sequence, int codonOffset, AnnotationStyle style, BiologicsChain biologicsChain, SequenceAnnotation annotation) {
        if(style!=null) {
            annotation.addQualifier("Style", style.getHumanReadableName());
        }
        updateTruncationStatus(annotation);
        addTranslation(context, sequence, annotation, true, codonOffset);
        annotation.addQualifier("Chain", biologicsChain.toString());
    }

    /**
     * A bad_ name prefix suppresses No-Guess markers here and, in annotateSequence, turns on
     * checkIsNovel for the comparison.
     */
    static boolean isBadDocument(SequenceDocument fullDocument) {
        return fullDocument.getName().startsWith("bad_");
    }

    static void setUnknownChain(SequenceAnnotation annotation) {
        setChainInfo(annotation, new ChainInfo(BiologicsChain.Unknown));
    }

    /**
     * A null chainInfo writes nothing. The stored text is ChainInfo.toString, which getChainInfo
     * later parses with ChainInfo.fromString.
     */
    static void setChainInfo(SequenceAnnotation annotation, ChainInfo chainInfo) {
        if(chainInfo!=null) {
            annotation.addQualifier(".hidden_biologicsChain", chainInfo.toString());
        }
    }

    /**
     * Tests only the hidden qualifier; the visible Chain qualifier is not considered.
     */
    public static boolean hasChainInfo(SequenceAnnotation annotation) {
        return !annotation.getQualifierValue(".hidden_biologicsChain").isEmpty();
    }

    /**
     * Adds the "Expected Sequencing Errors" qualifier to the annotation if the source sequence has sequence qualities.
     *
     * @param annotation The annotation to add the qualifier to
     * @param sourceSequence The source sequence with sequence qualities to be used to calculate the expected errors
     * @param isRcHit Set to true if this is a reverse complement hit
     */
    static void addExpectedErrors(SequenceAnnotation annotation, SequenceDocument sourceSequence, boolean isRcHit) {
        if(sourceSequence instanceof NucleotideGraph && ((NucleotideGraph)sourceSequence).hasSequenceQualities()) {
            // Converts the 1-based inclusive interval to a 0-based half-open range and clamps it
            // to the sequence bounds.
            int start = annotation.getInterval().getMinimumIndex() - 1;
            int end = annotation.getInterval().getMaximumIndex();

            if(start < 0) {
                start = 0;
            }

            if(end > sourceSequence.getSequenceLength()) {
                end = sourceSequence.getSequenceLength();
            }

            // Quality values are indexed on the stored strand, so a reverse-complement hit is
            // mirrored. For example, length 100 with 10..40 becomes 60..90.
            if (isRcHit) {
                int originalStart = start;
                start = sourceSequence.getSequenceLength() - end;
                end = sourceSequence.getSequenceLength() - originalStart;
            }

            double expectedErrors = 0;
            for(int i = start; i < end; i++) {
                // Each base contributes its error probability from its quality score, so the total
                // is the expected number of wrong bases in the region.
                expectedErrors += QualityScores.toErrorProbability(((NucleotideGraph) sourceSequence).getSequenceQuality(i));
            }
            // Two decimals, so a sum of 0.0347 is written as "0.03". String.format uses the
            // default locale, so the decimal separator can vary.
            annotation.addQualifier("Expected Sequencing Errors", String.format("%1.2f", expectedErrors));
        }
    }

    /**
     * Prefers the hidden chain qualifier. When it is empty and fallback is allowed, a ChainInfo is
     * rebuilt from the visible Chain and optional Chain Name qualifiers. A Chain value that is not
     * a BiologicsChain constant makes valueOf throw IllegalArgumentException. The result is null
     * when nothing is found.
     */
    static ChainInfo getChainInfo(SequenceAnnotation annotation, boolean allowFallbackToChain) {
        String biologicsChain = annotation.getQualifierValue(".hidden_biologicsChain");
        if(allowFallbackToChain && (biologicsChain==null || biologicsChain.isEmpty())) {
            String biologicsChain2 = annotation.getQualifierValue("Chain");
            if(!biologicsChain2.isEmpty()) {
                BiologicsChain chain = BiologicsChain.valueOf(biologicsChain2);
                String name = annotation.getQualifierValue("Chain Name");
                if(!name.isEmpty()) {
                    return new ChainInfo(chain, name);
                }
                return new ChainInfo(chain);
            }
        }
        return biologicsChain==null || biologicsChain.isEmpty() ?  null : ChainInfo.fromString(biologicsChain);
    }

    static Set<ChainInfo> collectChainInfos(SequenceDocument fullDocument, boolean allowFallbackToChain) {
        // LinkedHashSet keeps the first-seen order of chains in the document and collapses repeats
        // according to ChainInfo equality. Unknown chains and annotations without chain info are
        // left out.
        Set<ChainInfo> chainInfos = new LinkedHashSet<>();

        for (SequenceAnnotation annotation : fullDocument.getSequenceAnnotations()) {
            ChainInfo chainInfo = getChainInfo(annotation, allowFallbackToChain);
            if(chainInfo!=null && chainInfo.chain!= BiologicsChain.Unknown) {
                chainInfos.add(chainInfo);
            }
        }
        return chainInfos;
    }

    /**
     * Returns whether the flag existed before removal, so callers can tell whether an annotation
     * had been tagged.
     */
    public static boolean removeChainInfoFlag(SequenceAnnotation oldAnnotation) {
        boolean hasFlag = !oldAnnotation.getQualifierValue(".hidden_biologicsChain").isEmpty();
        oldAnnotation.removeQualifier(".hidden_biologicsChain");
        return hasFlag;
    }

    /**
     * When AnnotationFactory.canFixFrame accepts newFrInterval for this CDR, the frame record is
     * updated first. The CDR annotation in annotationsToAdd is then replaced by a copy on the
     * clipped interval, with motif data refreshed and positions left alone. Finally, short
     * truncated FR stubs of up to 3 bases are added on any side where the original was truncated
     * and no FR of that name exists yet.
     */
    static void addMissingFrameRegions(AnnotationContext context, List<SequenceAnnotation> annotationsToAdd, String sequence, BiologicsChain biologicsChain, FrameIntervals frameIntervals,
          List<SequenceAnnotation> existingAnnotations, int cdr, SequenceAnnotationInterval originalFRInterval, SequenceAnnotationInterval newFrInterval, boolean alsoAddFrsEitherSideOfGene) {
        if(AnnotationFactory.canFixFrame(newFrInterval, cdr, existingAnnotations, biologicsChain, sequence.length(), alsoAddFrsEitherSideOfGene)) {
            frameIntervals.setCdrInterval(cdr, newFrInterval);

            // If no CDR annotation is found, the method returns after frameIntervals has already
            // been updated.
            int cdrIndex = AnnotationMerger.indexOf(annotationsToAdd, "CDR" + cdr, "CDR", originalFRInterval);
            if (cdrIndex==-1) {
                return;
            }
            // Clips the new interval to 1..sequence length before copying the CDR onto it.
            SequenceAnnotationInterval newRegionIntervalForCdr = newFrInterval.truncate(1, sequence.length());
            assert newRegionIntervalForCdr != null;
            annotationsToAdd.set(cdrIndex, copyWithInterval(context, sequence, annotationsToAdd.get(cdrIndex), newRegionIntervalForCdr, null, true, false));
            String startFrName = "FR" + cdr;
            String endFrName = "FR" + (cdr + 1);
            // Add a short truncated FR on either side of the CDR if none exists
            if (originalFRInterval.isTruncatedAtMinimumIndex() && newRegionIntervalForCdr.getMinimumIndex() > 1 && AnnotationMerger.indexOf(annotationsToAdd, startFrName, "FR", null) == -1) {

                // Up to three bases before the CDR, stopping at position 1. For example, a CDR
                // starting at 20 gives an FR stub of 17..19, and one starting at 2 gives 1..1.
                int truncatedMinIndex = Math.max(1, newRegionIntervalForCdr.getMinimumIndex()-3);
                int truncatedMaxIndex = newRegionIntervalForCdr.getMinimumIndex()-1;
                // Stubs are always left-to-right and truncated on their outer end: the minimum for
                // the left stub, the maximum for the right one.
                SequenceAnnotationInterval leftTruncatedFrInterval = new SequenceAnnotationInterval(truncatedMinIndex, truncatedMaxIndex, SequenceAnnotationInterval.Direction.leftToRight, true, false);
                SequenceAnnotation leftTruncatedFr = new SequenceAnnotation(startFrName, "FR", leftTruncatedFrInterval);
                String alignmentMessage = "From Gene Alignment";
                addStyleAndTranslation(context, sequence, -1, AnnotationStyle.IMGT, biologicsChain, leftTruncatedFr);
                leftTruncatedFr.addQualifier("End Location", alignmentMessage);
                annotationsToAdd.add(leftTruncatedFr);
            }
            // The right stub follows the same rules: up to three bases after the CDR, capped at
            // the sequence length, for example 41..43 after a CDR ending at 40.
            if (originalFRInterval.isTruncatedAtMaximumIndex() && newRegionIntervalForCdr.getMaximumIndex() < sequence.length() && AnnotationMerger.indexOf(annotationsToAdd, endFrName, "FR", null) == -1) {
                int truncatedMinIndex = newRegionIntervalForCdr.getMaximumIndex()+1;
                int truncatedMaxIndex = Math.min(sequence.length(), newRegionIntervalForCdr.getMaximumIndex()+3);
                SequenceAnnotationInterval rightTruncatedFrInterval = new SequenceAnnotationInterval(truncatedMinIndex, truncatedMaxIndex, SequenceAnnotationInterval.Direction.leftToRight, false, true);
                SequenceAnnotation rightTruncatedFr = new SequenceAnnotation(endFrName, "FR", rightTruncatedFrInterval);

                addStyleAndTranslation(context, sequence, -1, AnnotationStyle.IMGT, biologicsChain, rightTruncatedFr);
                rightTruncatedFr.addQualifier("End Location", "From Gene Alignment");
                annotationsToAdd.add(rightTruncatedFr);
            }
        }
    }

    /**
     * Compares where FR4 ends with where the constant region begins, after moving the constant
     * start back to its codon boundary. A gap between them becomes an "FR4-C Gap" annotation. An
     * overlap, plus any leadingTruncation qualifier, becomes a max-truncated "C-Region Truncation"
     * annotation covering the last bases of FR4. Nothing is added when either region is missing.
     */
    static void addFr4CGapOrTruncation(AnnotationContext context, String sequence, List<SequenceAnnotation> annotationList) {
        SequenceAnnotation fr4Annotation = findByRegionKey(annotationList, "FR4");
        SequenceAnnotation constantRegionAnnotation = findByRegionKey(annotationList, "Constant Region");
        if (fr4Annotation!=null && constantRegionAnnotation!=null) {
            int fr4MaxIndex = fr4Annotation.getInterval().getMaximumIndex();
            // Move the constant region start back according to its codon start
            int constantRegionMinIndex = constantRegionAnnotation.getInterval().getMinimumIndex();
            // Reads the frame stashed in Source-codon_start, defaulting to 1. Codon start 2 moves
            // the start back 2 bases and 3 moves it back 1. For example, a constant region at 100
            // with frame 3 is treated as starting at 99. Non-numeric text throws
            // NumberFormatException.
            int frame = (!constantRegionAnnotation.getQualifierValue("Source-codon_start").isEmpty()) ? Integer.parseInt(constantRegionAnnotation.getQualifierValue("Source-codon_start")) : 1;
            if (frame == 3) {
                constantRegionMinIndex--;
            } else if (frame == 2) {
                constantRegionMinIndex = constantRegionMinIndex - 2;
            }
            // The gap branch requires an untruncated constant start and an FR4 that ends at or
            // before the adjusted start. All other cases go to the truncation branch.
            if(!constantRegionAnnotation.getInterval().isTruncatedAtMinimumIndex() && fr4MaxIndex<=(constantRegionMinIndex-1)) {
                if(!fr4Annotation.getInterval().isTruncatedAtMaximumIndex()) {
                    if (fr4MaxIndex == (constantRegionMinIndex - 1)) {
                        // No gap or truncation
                    } else if (fr4MaxIndex >= (constantRegionMinIndex - 1)) {
                        throw new IllegalStateException();
                    } else {
                        // The gap covers fr4Max+1..start-1. For example, FR4 ending at 300 and a
                        // constant region starting at 306 give 301..305.
                        SequenceAnnotation fr4CAnnotation = new SequenceAnnotation("FR4-C Gap", "FR4-C Gap", new SequenceAnnotationInterval(fr4MaxIndex + 1, constantRegionMinIndex - 1, SequenceAnnotationInterval.Direction.leftToRight));
                        fr4CAnnotation.addQualifier("Chain", fr4Annotation.getQualifierValue("Chain"));
                        fr4CAnnotation.setQualifier("FR4-C Gap", "An insertion between the end of FR4 and the start of the constant region");
                        addTranslation(context, sequence, fr4CAnnotation, true, -1);
                        annotationList.add(fr4CAnnotation);
                    }
                }
            }
            else {
                String truncationQualifierValue = constantRegionAnnotation.getQualifierValue("leadingTruncation");
                // The overlap in bases plus any declared leading truncation. For example, FR4
                // ending at 300 against a constant start of 298 gives 3, which marks 298..300. A
                // zero or negative result adds nothing.
                int truncation = fr4MaxIndex - (constantRegionMinIndex-1);
                if(truncationQualifierValue.length() > 0) {
                    truncation += Integer.parseInt(truncationQualifierValue);
                }
                if(truncation>0) {
                    SequenceAnnotation fr4CAnnotation = new SequenceAnnotation("C-Region Truncation",
                            "C-Region Truncation", new SequenceAnnotationInterval(fr4MaxIndex-truncation+1, fr4MaxIndex, SequenceAnnotationInterval.Direction.leftToRight, false, true));
                    fr4CAnnotation.addQualifier("Chain", fr4Annotation.getQualifierValue("Chain"));
                    fr4CAnnotation.setQualifier("C-Region Truncation",
                            "A deletion at the end of FR4 or the start of the constant region");
                    annotationList.add(fr4CAnnotation);
                }
            }
        }
    }

    /**
     * A C-REGION Region qualifier wins over the type. Otherwise, any type starting with CDR or FR
     * uses the annotation name as its key, so the "FR4-C Gap" type is keyed by its name. All other
     * types map to the empty string.
     */
    static String regionKey(SequenceAnnotation annotation) {
        if(annotation.getQualifierValue("Region").equals("C-REGION")) {
            return "Constant Region";
        }
        return (annotation.getType().startsWith("CDR") || annotation.getType().startsWith("FR")) ? annotation.getName() : "";
    }

    /**
     * Check whether all of the required keys are present in annotationList
     *
     * @param missingRegionKeys The keys to check in the format returned by {@link #regionKey}
     */
    static boolean hasAllRegions(List<SequenceAnnotation> annotationList, List<String> missingRegionKeys) {
        // Works on a copy so the caller's list stays unchanged. Each qualifying annotation removes
        // one occurrence of its key.
        missingRegionKeys = new ArrayList<>(missingRegionKeys);

        for (SequenceAnnotation annotation : annotationList) {
            String regionKey = regionKey(annotation);
            // An annotation counts only if it has a single interval that is not truncated at the
            // maximum. Truncation at the minimum is tolerated only for the constant region.
            if(annotation.getNumberOfIntervals()==1 && (!annotation.getInterval().isTruncatedAtMinimumIndex()
                    || regionKey.equals("Constant Region")) && !annotation.getInterval().isTruncatedAtMaximumIndex()) {
                missingRegionKeys.remove(regionKey);
            }
        }

        return missingRegionKeys.isEmpty();
    }

    /**
     * Returns the first match in list order.
     */
    private static SequenceAnnotation findByRegionKey(List<SequenceAnnotation> annotations, String key) {
        for (SequenceAnnotation annotation : annotations) {
            if(key.equals(regionKey(annotation))) {
                return annotation;
            }
        }
        return null;
    }

    /**
     * Returns a new list holding the same annotation objects. When liability sources are not being
     * collected, those objects lose their chain flag and codon usage in place.
     */
    static List<SequenceAnnotation> prepareAnnotations(boolean collectLiabilitySource, List<SequenceAnnotation> annotations) {
        List<SequenceAnnotation> annotationsCopy = new ArrayList<>();

        for (SequenceAnnotation annotation : annotations) {
            if(!collectLiabilitySource) {
                ImgtAnnotationUtils.removeChainInfoFlag(annotation);
                annotation.removeQualifier(".hidden_codonUsage");
            }
            annotationsCopy.add(annotation);
        }
        return annotationsCopy;
    }

    /**
     * Needs at least two annotations named VDJ-REGION or VJ-REGION and uses the first two in list
     * order. With fewer than two, existingAnnotations is returned as given. Otherwise the result
     * holds either the retranslated existing annotations or an optional linker between the two
     * regions, followed by a CDS spanning both. That CDS is translated in the frame of whichever
     * region the reading starts from.
     */
    static Collection<? extends SequenceAnnotation> buildCdsAnnotations(AnnotationContext context,
            List<SequenceAnnotation> annotationList, String sequence,
            BiologicsChain biologicsChain, List<SequenceAnnotation> existingAnnotations) {
        SequenceTranslator translator = context.translator;

        List<SequenceAnnotation> vRegionList = annotationList.stream().filter(annotation -> annotation.getName().equals("VDJ-REGION")
                || annotation.getName().equals("VJ-REGION")).collect(Collectors.toList());
        if(vRegionList.size()<2) {
            return existingAnnotations;
        }
        SequenceAnnotation vRegion = vRegionList.get(0);
        SequenceAnnotation jRegion = vRegionList.get(1);

        SequenceAnnotationInterval leftRegion, rightRegion;
        boolean isInitializedOk;
        // isInitializedOk ends up true when vRegion is where reading begins. For example, with
        // right-directed regions at 500 and 10 in that list order, the left region is the one at
        // 10, the flag is false, and mainRegion is jRegion.
        if(jRegion.getInterval().getMinimumIndex()<vRegion.getInterval().getMinimumIndex()) {
            leftRegion = jRegion.getInterval();
            rightRegion = vRegion.getInterval();
            isInitializedOk = false;
        }
        else {
            leftRegion = vRegion.getInterval();
            rightRegion = jRegion.getInterval();
            isInitializedOk = true;
        }
        SequenceAnnotationInterval.Direction direction = vRegion.getInterval().getDirection();
        if (direction.isDirectedLeft()) {
            isInitializedOk = !isInitializedOk;
        }

        SequenceAnnotation mainRegion = isInitializedOk ? vRegion : jRegion;

        List<SequenceAnnotation> annotationsToAdd = new ArrayList<>();
        if(!existingAnnotations.isEmpty()) {
            for (SequenceAnnotation annotation : existingAnnotations) {
                addTranslation(context, sequence, annotation, false, -1);
                annotationsToAdd.add(annotation);
            }
        }
        else if((!context.igBlastMode.isSimple()||context.options.isShowLinkerRegions()) && !leftRegion.intersectsWith(rightRegion)&& !leftRegion.isTruncatedAtMaximumIndex()&& !rightRegion.isTruncatedAtMinimumIndex()) {
            // Covers the bases strictly between the regions. For example, a left region ending at
            // 350 and a right region starting at 400 give 351..399.
            SequenceAnnotationInterval linkerRegionInterval = new SequenceAnnotationInterval(leftRegion.getMaximumIndex()+1, rightRegion.getMinimumIndex()-1, direction, leftRegion.isTruncatedAtMaximumIndex(), rightRegion.isTruncatedAtMinimumIndex());
            String name = (context.igBlastMode.isSimple()) ? "! No Database Match" : ImgtAnnotationUtils.linkerLabel(biologicsChain);
            SequenceAnnotation linkerRegion = new SequenceAnnotation(name, ImgtAnnotationUtils.linkerTypeName(biologicsChain), linkerRegionInterval);
            addTranslation(context, sequence, linkerRegion, false, -1);
            annotationsToAdd.add(linkerRegion);
        }
        SequenceAnnotationInterval newRegionInterval = new SequenceAnnotationInterval(leftRegion.getMinimumIndex(), rightRegion.getMaximumIndex(), direction, leftRegion.isTruncatedAtMinimumIndex(), rightRegion.isTruncatedAtMaximumIndex());
        SequenceAnnotation regionAnnotation = new SequenceAnnotation(regionLabel(biologicsChain), "CDS", newRegionInterval);

        // Converts the 1-based codon start to an offset, so 2 becomes 1. Values below 1 pass -1,
        // which lets addTranslation choose the frame.
        int codonStart = mainRegion.getCodonStart();
        addTranslation(context, sequence, regionAnnotation, false, (codonStart>=1 ? codonStart-1 : -1));
        annotationsToAdd.add(regionAnnotation);
        return annotationsToAdd;
    }

    /**
     * BothWithLinker gives the scFv name, and any other chain whose hasLinker is true gives the
     * multi-chain name. Chains without a linker throw IllegalArgumentException.
     */
    public static String linkerTypeName(BiologicsChain biologicsChain) {
        if(biologicsChain==BiologicsChain.BothWithLinker) {
            return "scFv Linker";
        }
        else if(biologicsChain.hasLinker()) {
            return "Multi-Chain Linker";
        }
        throw new IllegalArgumentException("chain="+biologicsChain);
    }


    /**
     * Maps chains to display labels with the same rules, and the same exception, as
     * linkerTypeName.
     */
    public static String linkerLabel(BiologicsChain biologicsChain) {
        if(biologicsChain==BiologicsChain.BothWithLinker) {
            return "scFv Linker";
        }
        else if(biologicsChain.hasLinker()) {
            return "Multi-Chain Linker";
        }
        throw new IllegalArgumentException("chain="+biologicsChain);
    }

    /**
     * Appends " Match" to the linker label, so it throws for the same chains.
     */
    public static String matchLabel(BiologicsChain biologicsChain) {
        return linkerLabel(biologicsChain) +" Match";
    }

    /**
     * Same chain rules, but names the whole region spanning both chains. The result is used as the
     * name of the CDS built in buildCdsAnnotations.
     */
    public static String regionLabel(BiologicsChain biologicsChain) {
        if(biologicsChain==BiologicsChain.BothWithLinker) {
            return "scFv Region";
        }
        else if(biologicsChain.hasLinker()) {
            return "Multi-Chain Region";
        }
        throw new IllegalArgumentException("chain="+biologicsChain);
    }
    /**
     * Returns the ambiguous translation or, if there is none, the translation
     */
    static String ambiguousTranslationOf(SequenceAnnotation annotation) {
        String ambiguous = annotation.getQualifierValue("Ambiguous Translation");
        if(ambiguous.length()>0) {
            return ambiguous;
        }
        return annotation.getQualifierValue("translation");
    }

    /**
     * Partial counterpart of ambiguousTranslationOf. The returned text may still carry the "..."
     * truncation markers.
     */
    static String ambiguousPartialOf(SequenceAnnotation annotation) {
        String ambiguousPartialTranslation = annotation.getQualifierValue("Ambiguous Partial Translation");
        if(ambiguousPartialTranslation.length() > 0) {
            return ambiguousPartialTranslation;
        }
        return annotation.getQualifierValue("Partial Translation");
    }

    /**
     * Gives the 0-based number of leading bases to skip before the first full codon. Amino-acid
     * input is 0. A stored codon_start gives codon_start-1. Otherwise, a region truncated only at
     * its start uses length%3, because its finish is taken as a codon boundary. For example, 31
     * bases gives 1. Anything else is 0.
     */
    static int codonOffset(SequenceAnnotation annotation, boolean isAminoAcid) {
        if (isAminoAcid) {
            return 0;
        }
        int codonOffset;
        codonOffset = annotation.getCodonStart();
        if(codonOffset>=1) {
            codonOffset -= 1;
        }
        else {
            codonOffset = 0;
            SequenceAnnotationInterval firstInterval = annotation.getInterval(0);
            if(firstInterval.isTruncatedAtStartIndex() && !firstInterval.isTruncatedAtFinishIndex()) {
                codonOffset = (firstInterval.getLength() % 3);
            }
        }
        return codonOffset;
    }

    /**
     * Liability searches run on the CDS template, CDRs and FRs, a liability-source full sequence,
     * constant regions and FR4-C gaps. Truncation annotations are included only when
     * allowTruncatedFullSequences is set.
     */
    static boolean isLiabilityCandidate(SequenceAnnotation annotation, boolean allowTruncatedFullSequences) {
        return ImgtAnnotationUtils.isCdsTemplate(annotation)
              || ImgtAnnotationUtils.isCdrOrFr(annotation)
              || ImgtAnnotationUtils.isLiabilitySourceFullSequence(annotation)
              || annotation.getQualifierValue("Region").equals("C-REGION")
              || annotation.getType().equals("FR4-C Gap")
              || (allowTruncatedFullSequences&&annotation.getType().equals("C-Region Truncation"));
    }

    /**
     * The type match ignores case, so "cdr" and "Fr" qualify.
     */
    public static boolean isCdrOrFr(SequenceAnnotation annotation) {
        return "CDR".equalsIgnoreCase(annotation.getType()) || "FR".equalsIgnoreCase(annotation.getType());
    }

    /**
     * Builds the template CDS for one chain from the FR, CDR, V, J and optionally C regions. It
     * takes the furthest start and end in reading direction, marks each end truncated unless it
     * comes from an untruncated boundary region, and derives a reading frame from a reference FR
     * start. The interval and frame are then passed to createGuessAnnotation with no comparison.
     * The result is null when no usable region or direction is found.
     */
    static SequenceAnnotation findTemplateAnnotation(AnnotationContext context, SequenceDocument sourceDocument, String sequence, BiologicsChain chain,
            List<SequenceAnnotation> annotationList, boolean includeCregion, boolean isReversed) {
        int startPcrPosition = -1;
        boolean startPcrPositionIsTruncated = false;
        int endPcrPosition = -1;
        boolean endPcrPositionIsTruncated = false;
        // Regions whose extent determines the start and end of the template region
        List<String> regionNamesForTruncation = new ArrayList<>(Arrays.asList("FR1", "FR2", "FR3", "FR4", "CDR1", "CDR2", "CDR3", "V-REGION", "J-REGION"));
        if (includeCregion) {
            regionNamesForTruncation.add("C-REGION");
        }

        // Set from the first region found. Regions pointing the other way are ignored from then
        // on, so mixed-direction lists follow the earliest region in the fixed order above.
        Boolean isLeftDirected = null;
        int firstUntruncatedFrStartIndex = -1;
        boolean hasMatchingFr2AndFr4FrameLengths = false;
        SequenceAnnotationInterval previousFrInterval = null;
        for (String regionName : regionNamesForTruncation) {
            SequenceAnnotation regionAnnotation = findByName(annotationList, regionName);
            if (regionAnnotation == null) {
                continue;
            }
            SequenceAnnotationInterval regionInterval = regionAnnotation.getInterval();
            SequenceAnnotationInterval.Direction regionDirection = regionInterval.getDirection();
            if (isLeftDirected == null) {
                isLeftDirected = regionDirection.isDirectedLeft();
            }
            // Skip regions in the other direction
            if (isLeftDirected != regionDirection.isDirectedLeft()) {
                continue;
            }
            // The first region, in list order, with an untruncated start becomes the frame
            // reference until a matching FR pair replaces it.
            if (!regionInterval.isTruncatedAtStartIndex() && firstUntruncatedFrStartIndex == -1) {
                firstUntruncatedFrStartIndex = regionInterval.getFrom();
            }
            // FRs are visited in order FR1..FR4, so consecutive pairs are FR1/FR2, FR2/FR3 and
            // FR3/FR4. The first fully untruncated pair whose lengths and starting distance are
            // multiples of 3 fixes the reference to the later FR's start.
            if (regionAnnotation.getType().equals("FR")) {
                if (previousFrInterval != null && !hasMatchingFr2AndFr4FrameLengths) {
                    if (!previousFrInterval.isTruncatedAtMinimumIndex() && !previousFrInterval.isTruncatedAtMaximumIndex() && !regionInterval.isTruncatedAtMinimumIndex() && !regionInterval.isTruncatedAtMaximumIndex()) {
                        int previousFrLength = previousFrInterval.getLength();
                        int currentFrLength = regionInterval.getLength();
                        // Two complete FRs in the same frame define the reading frame
                        if (previousFrLength % 3 == 0 && currentFrLength % 3 == 0 && Math.abs(previousFrInterval.getMinimumIndex() - regionInterval.getMinimumIndex()) % 3 == 0) {
                            hasMatchingFr2AndFr4FrameLengths = true;
                            firstUntruncatedFrStartIndex = regionInterval.getFrom();
                        }
                    }
                }
                previousFrInterval = regionInterval;
            }
            // Keep the furthest start
            if ((startPcrPosition >= 0) ? !((isLeftDirected) ? regionInterval.getFrom() <= startPcrPosition : regionInterval.getFrom() >= startPcrPosition)
                    : true) {
                startPcrPosition = regionInterval.getFrom();
                startPcrPositionIsTruncated = isStartTruncatedOnSide(regionInterval);
                // Only FR1 or V-REGION can give an untruncated template start. Any other region at
                // the extreme marks the start as truncated.
                if (!regionName.equals("FR1") && !regionName.equals("V-REGION")) {
                    startPcrPositionIsTruncated = true;
                }
            }
            // Keep the furthest end
            if ((endPcrPosition >= 0) ? !((isLeftDirected) ? regionInterval.getTo() >= endPcrPosition : regionInterval.getTo() <= endPcrPosition) :
                    true) {
                endPcrPosition = regionInterval.getTo();
                endPcrPositionIsTruncated = isEndTruncatedOnSide(regionInterval);
                // With the constant region included, only C-REGION can end the template
                // untruncated. Without it, FR4 or J-REGION can.
                if (includeCregion) {
                    if (!regionName.equals("C-REGION")) {
                        endPcrPositionIsTruncated = true;
                    }
                } else if (!regionName.equals("FR4") && !regionName.equals("J-REGION")) {
                    endPcrPositionIsTruncated = true;
                }
            }
        }
        SequenceAnnotation fr1 = findByName(annotationList, "FR1");
        // An untruncated FR1 overrides the scanned start, even if another region reached further.
        if (fr1 != null && !isStartTruncatedOnSide(fr1.getInterval())) {
            startPcrPosition = fr1.getInterval().getFrom();
            startPcrPositionIsTruncated = false;
        }

        // Likewise, an untruncated C-REGION (or FR4 when C is excluded) overrides the scanned end.
        SequenceAnnotation lastCompleteRegion = findByName(annotationList, (includeCregion) ? "C-REGION" : "FR4");
        if (lastCompleteRegion!=null && !isEndTruncatedOnSide(lastCompleteRegion.getInterval())) {
            endPcrPosition = lastCompleteRegion.getInterval().getTo();
            endPcrPositionIsTruncated = false;
        }

        if (startPcrPosition > 0 && endPcrPosition > 0 && isLeftDirected != null) {
            SequenceAnnotationInterval.Direction regionDirection = (isLeftDirected) ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight;
            // The interval is built as minimum..maximum, so for left-directed regions the end
            // position becomes the minimum and the truncation flags swap sides.
            SequenceAnnotationInterval newRegionInterval = new SequenceAnnotationInterval(((isLeftDirected) ? endPcrPosition : startPcrPosition),
                    ((isLeftDirected) ? startPcrPosition : endPcrPosition), regionDirection,
                    ((isLeftDirected) ? endPcrPositionIsTruncated : startPcrPositionIsTruncated),
                    ((isLeftDirected) ? startPcrPositionIsTruncated : endPcrPositionIsTruncated));
            int codonStart = -1;
            // The frame offset is the distance from the template start to the reference, mod 3.
            // For example, a start at 26 with the reference at 190 gives 164%3 = 2. It stays -1
            // for reversed searches or when there is no reference, so addTranslation picks the
            // frame.
            if (firstUntruncatedFrStartIndex != -1 && !isReversed) {
                if (isLeftDirected) {
                    codonStart = (startPcrPosition - firstUntruncatedFrStartIndex) % 3;
                } else {
                    codonStart = (firstUntruncatedFrStartIndex - startPcrPosition) % 3;
                }
            }

            // A D segment gives VDJ names, otherwise VJ, with a C added when the constant region
            // is included. hasSequenceSource is false, so no comparison status is written.
            return createGuessAnnotation(context, sourceDocument, sequence, includeCregion ? (chain.hasDSegment() ? "VDJC-REGION" : "VJC-REGION")
                            : (chain.hasDSegment() ? "VDJ-REGION" : "VJ-REGION"),
                    "CDS", null, false,
                    newRegionInterval, -1,
                    -1, -1, -1, -1, -1, false,
                    codonStart, null, chain);

        }
        return null;
    }

    /**
     * True when the end where reading starts is truncated: the maximum for left-directed
     * intervals, the minimum for right-directed ones.
     */
    private static boolean isStartTruncatedOnSide(SequenceAnnotationInterval regionInterval) {
        boolean isLeftDirected = regionInterval.getDirection().isDirectedLeft();
        return (isLeftDirected && regionInterval.isTruncatedAtMaximumIndex())
                || (!isLeftDirected && regionInterval.isTruncatedAtMinimumIndex());
    }

    /**
     * True when the end where reading finishes is truncated, mirroring isStartTruncatedOnSide.
     */
    private static boolean isEndTruncatedOnSide(SequenceAnnotationInterval regionInterval) {
        boolean isLeftDirected = regionInterval.getDirection().isDirectedLeft();
        return (isLeftDirected && regionInterval.isTruncatedAtMinimumIndex())
                || (!isLeftDirected && regionInterval.isTruncatedAtMaximumIndex());
    }

    static SequenceAnnotation findByName(List<SequenceAnnotation> annotationList, String name) {
        // We search both names and regions.
        for (SequenceAnnotation annotation : annotationList) {
            // A name match anywhere in the list wins over a Region qualifier match. Within each
            // pass, the first match in list order is returned.
            if (annotation.getName().equals(name)) {
                return annotation;
            }
        }
        for (SequenceAnnotation sequenceAnnotation : annotationList) {
            if (sequenceAnnotation.getQualifierValue("Region").equals(name)) {
                return sequenceAnnotation;
            }
        }
        return null;
    }

    /**
     * When the flag is set, nucleotide positions become 1-based codon positions. For example, 4..9
     * becomes 2..3, because (4-1)/3+1 = 2 and (9-1)/3+1 = 3. Direction and truncation flags are
     * kept. Otherwise the interval is returned unchanged, and null stays null.
     */
    static SequenceAnnotationInterval toCodonCoordinates(SequenceAnnotationInterval guessInterval, boolean reverseGuess) {
        if (guessInterval == null) {
            return null;
        }
        if(reverseGuess) {
            return new SequenceAnnotationInterval((guessInterval.getMinimumIndex() - 1) / 3 + 1, (guessInterval.getMaximumIndex() - 1) / 3 + 1, guessInterval.getDirection(), guessInterval.isTruncatedAtMinimumIndex(), guessInterval.isTruncatedAtMaximumIndex());
        }
        return guessInterval;
    }

    private static SequenceAnnotation findByNameAndType(List<SequenceAnnotation> annotationList, String name, String type) {
        for (SequenceAnnotation annotation : annotationList) {
            if(annotation.getName().equals(name) && annotation.getType().equals(type)) {
                return annotation;
            }
        }
        return null;
    }

    /**
     * For CDR1 to CDR3, adds a CDR when it is missing and its flanking FRs both exist, sit
     * directly next to each other, and are untruncated on the facing ends. The CDR is placed by
     * SequenceAnnotationInterval.between at that junction, with an empty translation and the
     * translatable flag. The input list is left unchanged; a new, longer list is returned.
     */
    static List<SequenceAnnotation> addMissingCdrs(List<SequenceAnnotation> annotationList) {
        List<SequenceAnnotation> annotationsToAdd = new ArrayList<>();
        for(int i=1; i<=3; i++) {
            String cdrLabel = "CDR"+i;
            SequenceAnnotation cdrAnnot = findByNameAndType(annotationList, cdrLabel, "CDR");
            SequenceAnnotation frAnnotLeft = findByNameAndType(annotationList, "FR"+i, "FR");
            SequenceAnnotation frAnnotRight = findByNameAndType(annotationList, "FR"+(i+1), "FR");
            if(cdrAnnot==null && frAnnotLeft!=null && frAnnotRight!=null
                    && frAnnotLeft.getInterval().getMaximumIndex()==frAnnotRight.getInterval().getMinimumIndex()-1
                    && !frAnnotLeft.getInterval().isTruncatedAtMaximumIndex()
                    && !frAnnotRight.getInterval().isTruncatedAtMinimumIndex()) {
                SequenceAnnotationInterval newCdrInterval = SequenceAnnotationInterval.between(frAnnotLeft.getInterval().getMaximumIndex(), frAnnotRight.getInterval().getMinimumIndex()).withDirection(SequenceAnnotationInterval.Direction.leftToRight);
                SequenceAnnotation annotation = new SequenceAnnotation(cdrLabel, "CDR", newCdrInterval);

                annotation.addQualifier("translation", "");
                annotation.addQualifier(".hidden_translatable", "true");

                annotationsToAdd.add(annotation);
            }
        }

        List<SequenceAnnotation> newAnnotationList = new ArrayList<>(annotationList);
        newAnnotationList.addAll(annotationsToAdd);
        return newAnnotationList;
    }

    /**
     * Searches the given sequence for the regions (V, J, CDR1-3, FR1-4) of an antibody or antibody-like molecule.
     *
     * @return The list of annotations that were found.
     */
    static List<SequenceAnnotation> annotateSequence(AnnotationContext context,
                                                     SequenceDocument sourceDocument,
                                                     String sequence,
                                                     TranslationEngine engine,
                                                     List<NextgenBiologicsAnnotatorGeneBlast> blastAnnotatorList,
                                                     ChainData chainData,
                                                     NextgenBiologicsLiabilities biologicsLiabilities,
                                                     SequenceAnnotationInterval interval,
                                                     boolean isSearchingForImgt,
                                                     boolean isReverseComplement,
                                                     String referenceLabel,
                                                     NextgenBiologicsAnnotatorOptions.NameSource nameFrom, List<SequenceAnnotation> complexAnnotations)
            throws DocumentOperationException {
        BiologicsChain chain = chainData.chainInfo.chain;
        // Motif region i is paired with regionResults[i], so both lists must list regions in the
        // same order and length.
        List<ImgtDatabase.RegionMatcher> motifRegionList = (List<ImgtDatabase.RegionMatcher>) context.database.getMotifRegions().get(chain);

        // When searching in IMGT mode, the length is scaled by 3 so frame intervals use the same
        // nucleotide-scale positions as the hits.
        int sequenceLength = isSearchingForImgt ? sequence.length()*3 : sequence.length();
        List<SequenceAnnotation> newAnnotationList = new ArrayList<>();
        SequenceAnnotationInterval previousGuessInterval=null;
        ImgtDatabase.AlignmentHit previousHit = null;
        FrameIntervals frameIntervals = new FrameIntervals(chainData.alignmentResult.regionResults, sequenceLength);
        boolean checkIsNovel = context.options.isCompareWithExisting();
        for (int i=0; i<motifRegionList.size(); i++) {
            ImgtDatabase.RegionMatcher motifRegion = motifRegionList.get(i);
            ImgtDatabase.AlignmentHit imgtResult = chainData.alignmentResult.regionResults[i].getHit();
            SequenceAnnotationInterval existingInterval = null;
            SequenceAnnotationInterval existingIntervalSecond = null;
            boolean checkIsNovel1 = checkIsNovel;
            // When comparing, the flag passed on to createGuessAnnotation becomes true only for
            // bad_ documents. That suppresses the Different statuses for them. If several existing
            // annotations match, the last one wins.
            if(checkIsNovel1) {
                checkIsNovel1 = isBadDocument(sourceDocument);
                for (SequenceAnnotation existingAnnotation : sourceDocument.getSequenceAnnotations()){
                    if(motifRegion.matches(existingAnnotation)) {
                        existingInterval = existingAnnotation.getInterval();
                    }
                    if(motifRegion.matchesSecond(existingAnnotation)) {
                        existingIntervalSecond = existingAnnotation.getInterval();
                    }
                }
            }
            // A region with no hit gets a null guess, and -1 for every motif statistic, which
            // createGuessAnnotation treats as unknown.
            SequenceAnnotationInterval guessInterval = imgtResult != null ? imgtResult.interval : null;
            SequenceAnnotation annotation = createGuessAnnotation(context, sourceDocument, sequence, motifRegion.name, motifRegion.type,
                    existingInterval, checkIsNovel1, toCodonCoordinates(guessInterval, isSearchingForImgt), imgtResult != null ? imgtResult.startMotifDifferences : -1, imgtResult != null ? imgtResult.endMotifDifferences : -1,
                    (imgtResult != null) ?  imgtResult.startMotifFrequency : -1, (imgtResult != null) ?  imgtResult.endMotifFrequency : -1,
                    (imgtResult != null) ?  imgtResult.startMotifScore : -1, (imgtResult != null) ?  imgtResult.endMotifScore : -1,
                    checkIsNovel, -1, AnnotationStyle.IMGT, chain);
            if(annotation!=null) {
                newAnnotationList.add(annotation);
            }

            if(motifRegion.secondName!=null) {
                // The second region spans the gap between the previous hit and this one. Its start
                // motif comes from the previous hit's end motif, and its end motif from this hit's
                // start motif.
                SequenceAnnotationInterval secondGuessInterval = FrameIntervals.between(sequence.length(), previousGuessInterval, guessInterval);
                // A side is usable only if its hit exists and is not truncated at the end touching
                // the gap.
                boolean previousIsValidToProcess = !(previousGuessInterval==null || previousGuessInterval.isTruncatedAtFinishIndex() || previousHit==null);
                boolean currentIsValidToProcess = !(guessInterval==null || guessInterval.isTruncatedAtStartIndex() || imgtResult==null);

                // -1 marks values that are unknown
                int secondStartMotifDifferences = (previousIsValidToProcess) ? previousHit.endMotifDifferences : -1;
                int secondEndMotifDifferences = (currentIsValidToProcess) ? imgtResult.startMotifDifferences : -1;
                double secondStartMotifFrequency = (previousIsValidToProcess) ? previousHit.endMotifFrequency : -1;
                double secondEndMotifFrequency = (currentIsValidToProcess) ? imgtResult.startMotifFrequency : -1;
                double secondStartMotifScore = (previousIsValidToProcess) ? previousHit.endMotifScore : -1;
                double secondEndMotifScore = (currentIsValidToProcess) ? imgtResult.startMotifScore : -1;

                SequenceAnnotation secondAnnotation = createGuessAnnotation(context, sourceDocument, sequence, motifRegion.secondName, motifRegion.secondType,
                        existingIntervalSecond, checkIsNovel1, toCodonCoordinates(secondGuessInterval, isSearchingForImgt), secondStartMotifDifferences, secondEndMotifDifferences,
                        secondStartMotifFrequency, secondEndMotifFrequency, secondStartMotifScore, secondEndMotifScore,
                        checkIsNovel, -1, AnnotationStyle.IMGT, chain);
                if(secondAnnotation!=null) {
                    newAnnotationList.add(secondAnnotation);
                }
            }
            // Updated even when this region had no hit, so a missing hit breaks the pairing for
            // the next second region.
            previousGuessInterval =guessInterval;
            previousHit = imgtResult;
        }

        // If any guess points left, the whole sequence, every guess and the search interval are
        // reverse-complemented once. The engine is marked reversed so later steps know. The break
        // keeps the flip from being repeated.
        for (SequenceAnnotation annotation : newAnnotationList) {
            if(annotation.getInterval().getDirection().isDirectedLeft()) {
                engine.setReversed(true);
                sequence = SequenceUtilities.reverseComplement(sequence).toString();

                for (int i = 0; i < newAnnotationList.size(); i++) {
                    SequenceAnnotation originalAnnotation = newAnnotationList.get(i);
                    newAnnotationList.set(i, originalAnnotation.reverse(sequence.length(), SequenceDocument.Alphabet.NUCLEOTIDE));
                }
                if(interval!=null) {
                    interval = interval.getReverseComplement(sequence.length());
                }
                break;
            }
        }
        List<SequenceAnnotation> collectedAnnotations = Collections.emptyList();
        if(frameIntervals.getCdr3Hit()!=null || context.annotateAllGenes) {

            // Arguments are positional: checkIsNovel fills collectAnnotations' isImgtMode
            // parameter, and isReverseComplement fills its checkIsNovel parameter. A reversal
            // inside the gene search is accepted only when there are no guess annotations; the
            // sequence is then reverse-complemented here to match.
            TranslationEngine blastReverseComplementEngine = new TranslationEngine(false);
            collectedAnnotations = collectAnnotations(context, newAnnotationList, sourceDocument,
                sequence, blastAnnotatorList, checkIsNovel, chain, interval, frameIntervals, context.addNumbering ? context.numberingStyle : null,
                context.database, isReverseComplement, context.numberingContext, blastReverseComplementEngine, complexAnnotations);
            if(blastReverseComplementEngine.isReversed()) {
                if(!newAnnotationList.isEmpty()) {
                    throw new IllegalStateException();
                }
                engine.setReversed(true);
                sequence = SequenceUtilities.reverseComplement(sequence).toString();
            }
        }

        // With a name source, only the source annotation and the collected annotations of the IMGT
        // type are kept. Otherwise every collected annotation is added.
        if(nameFrom!=null) {
            newAnnotationList.add(SourceAnnotations.create(sourceDocument, referenceLabel, nameFrom));
            for (SequenceAnnotation collectedAnnotation : collectedAnnotations) {
                if(collectedAnnotation.getType().equals(AnnotationStyle.IMGT.getAnnotationType())) {
                    newAnnotationList.add(collectedAnnotation);
                }
            }
        }
        else {
            newAnnotationList.addAll(collectedAnnotations);
        }

        boolean isLightLambda = isLightLambda(chain, newAnnotationList, frameIntervals);
        // Merges using the numbering scheme for this chain. The lambda check picks the light-chain
        // scheme variant.
        List<SequenceAnnotation> mergedAnnotations = AnnotationMerger.merge(newAnnotationList, context.numberingContext.schemes.forChain(chain, isLightLambda),
                isSearchingForImgt, context, sequence, context.numberingStyle.getHumanReadableName());

        if(context.addNumbering) {
            // Codon buckets are built only in nucleotide mode; in IMGT search mode they are null.
            CodonBuckets buckets = isSearchingForImgt ? null : new CodonBuckets(sequenceLength, mergedAnnotations);

            mergedAnnotations.addAll(NumberingRules.createAnnotations(context.numberingStyle, frameIntervals, chain, isLightLambda, isSearchingForImgt, buckets,
                sequence, context.translator));
        }

        if(context.numberingContext.adjustedSchemes!=null) {
            // A second merge against the adjusted schemes, labelled with the numbering style name
            // plus "-Adjusted".
            mergedAnnotations = AnnotationMerger.merge(mergedAnnotations, context.numberingContext.adjustedSchemes.forChain(chain, isLightLambda), isSearchingForImgt, context, sequence, context.numberingStyle.getHumanReadableName()+"-Adjusted");
        }

        // Clips every annotation to 1..sequence length, so nothing added from here on needs to be
        // clipped again.
        List<SequenceAnnotation> finalAnnotationList = AnnotationMerger.clipToSequence(mergedAnnotations, 1, sequence.length(), context, sequence);

        ImgtAnnotationUtils.setChainName(finalAnnotationList, chainData.chainInfo.name);

        // Gap, template, expected-error and liability steps run only for heavy or light chains and
        // only without a name source.
        if(nameFrom==null && chain!=null && (chain.isHeavy() || chain.isLight())) {
            ImgtAnnotationUtils.addFr4CGapOrTruncation(context, sequence, finalAnnotationList);

            // The C-including template is built only when a C-REGION exists. It is appended after
            // the template without C.
            SequenceAnnotation includeConstantRegion = findByName(finalAnnotationList, "C-REGION") !=null ? findTemplateAnnotation(context, sourceDocument, sequence, chain, finalAnnotationList, true, isSearchingForImgt) : null;
            SequenceAnnotation excludeConstantRegion = findTemplateAnnotation(context, sourceDocument, sequence, chain, finalAnnotationList, false, isSearchingForImgt);
            if(excludeConstantRegion!=null) {
                finalAnnotationList.add(excludeConstantRegion);
            }
            if(includeConstantRegion!=null) {
                finalAnnotationList.add(includeConstantRegion);
            }
            // Complex annotations are skipped. The engine's reversal state decides whether quality
            // positions are mirrored.
            for (SequenceAnnotation sequenceAnnotation : finalAnnotationList) {
                if(NextgenBiologicsAnnotatorGeneBlast.isComplexAnnotation(sequenceAnnotation)) {
                    continue;
                }
                ImgtAnnotationUtils.addExpectedErrors(sequenceAnnotation, sourceDocument, engine.isReversed());
            }

            if(biologicsLiabilities!=null) {
                ImgtAnnotationUtils.setChainName(finalAnnotationList, chainData.chainInfo.name);
                // Span liabilities are computed only when a template without the constant region
                // was found.
                addLiabilities(finalAnnotationList, sequence, biologicsLiabilities, excludeConstantRegion!=null);
            }
        }

        if(finalAnnotationList.size()>0) {
            // By this point a non-empty result must belong to a single chain, so Unknown and
            // combined-chain values throw.
            if(chain==BiologicsChain.Unknown || chain == BiologicsChain.BothNoLinker || chain == BiologicsChain.BothWithLinker || chain == BiologicsChain.BothNoLinkerOppositeDirections) {
                throw new IllegalStateException();
            }
            for (SequenceAnnotation sequenceAnnotation : finalAnnotationList) {
                ImgtAnnotationUtils.setChainInfo(sequenceAnnotation, chainData.chainInfo);
            }
        }

        // Applied again so annotations added after the first call, such as gaps, templates and
        // liabilities, also carry the chain name.
        ImgtAnnotationUtils.setChainName(finalAnnotationList, chainData.chainInfo.name);
        return finalAnnotationList;
    }

    /**
     * Adds liabilities in order: across the whole set, per candidate annotation, optionally across
     * contiguous spans, and finally summary liabilities computed over everything added before.
     */
    public static void addLiabilities(List<SequenceAnnotation> allAnnotations, String originalSequence,
                                      NextgenBiologicsLiabilities biologicsLiabilities, boolean applyFr4CTruncationOrGap) {
        allAnnotations.addAll(biologicsLiabilities.findForAnnotations(allAnnotations));
        // Iterates a snapshot because the list grows inside the loop. This avoids
        // ConcurrentModificationException and keeps new liability annotations from being inspected
        // themselves.
        for (SequenceAnnotation annotation : new ArrayList<>(allAnnotations)) {
            if(ImgtAnnotationUtils.isLiabilityCandidate(annotation, true)) {
                allAnnotations.addAll(biologicsLiabilities.findForAnnotation(annotation));
            }
        }

        if(applyFr4CTruncationOrGap) {
            addLiabilitySpans(biologicsLiabilities, allAnnotations, originalSequence);
        }
        allAnnotations.addAll(biologicsLiabilities.findSummaryLiabilities(allAnnotations));
    }

    /**
     * Does nothing unless template-region liabilities are enabled. When the length validator
     * rejects the annotations (two chains expected for multi-chain sequences, otherwise one),
     * whole-length template regions are added with the given chain info. A null liabilities object
     * also adds nothing.
     */
    public static void addLiabilitiesForLength(List<SequenceAnnotation> allAnnotations, AnnotationContext annotationContext, NextgenBiologicsLiabilities biologicsLiabilities, String originalSequence, boolean applyFr4CTruncationOrGap, SequenceTranslator translator, ChainInfo chainInfo) {
        if(!annotationContext.addTemplateRegionLiabilities) {
            return;
        }
        NextgenBiologicsAnnotatorOptions options = annotationContext.options;
        int chainCount = options.getChainType().isMultipleChainsInSameSequence() ? 2 : 1;
        boolean optionHasLinker = options.getChainType().hasLinker();

        if (biologicsLiabilities != null && !options.getLengthValidator().validate(allAnnotations, chainCount, applyFr4CTruncationOrGap, originalSequence, translator, options.getValidationSettings(), optionHasLinker).valid) {
            List<SequenceAnnotation> templateRegions = biologicsLiabilities.createTemplateRegions(originalSequence.length());
            for (SequenceAnnotation templateRegion : templateRegions) {
                setChainInfo(templateRegion, chainInfo);
                allAnnotations.add(templateRegion);
            }
        }
    }


    /**
     * A null name leaves the annotations unchanged; otherwise it overwrites every annotation's
     * Chain Name.
     */
    static void setChainName(List<SequenceAnnotation> annotationList, String chainName) {
        if(chainName!=null) {
            for (SequenceAnnotation sequenceAnnotation : annotationList) {
                sequenceAnnotation.setQualifier("Chain Name", chainName);
            }
        }
    }
    /**
     * Only light chains can be lambda. The V-REGION found by findByName decides first, through its
     * name prefix, and then J-REGION. Without either, a complete FR4 frame interval of exactly 75
     * bases counts as lambda.
     */
    private static boolean isLightLambda(BiologicsChain chain, List<SequenceAnnotation> newAnnotationList, FrameIntervals fwdFr4Rf1CdrIntervals) {
        if(chain!=null && chain.isLight()) {
            SequenceAnnotation vAnnotation = findByName(newAnnotationList, "V-REGION");
            if(vAnnotation!=null){
                return vAnnotation.getName().startsWith("IGLV");
            }
            SequenceAnnotation jAnnotation = findByName(newAnnotationList, "J-REGION");
            if(jAnnotation!=null){
                return jAnnotation.getName().startsWith("IGLJ");
            }
            SequenceAnnotationInterval fr4FrameInterval = fwdFr4Rf1CdrIntervals.getFr4FrameInterval();
            if(fr4FrameInterval!=null && !fr4FrameInterval.isTruncatedAtMinimumIndex() && !fr4FrameInterval.isTruncatedAtMaximumIndex() && fr4FrameInterval.getLength()==75) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Returns the nucleotide sequence covered by the annotation, or null if isThirdCdr is true.
     */
    static String regionSequence(SequenceAnnotation annotation, String sequenceForAnnotation, boolean isThirdCdr) {
        if(isThirdCdr) {
            return null;
        }
        return buildRegionSequence(annotation, sequenceForAnnotation, isThirdCdr);
    }

    private static String buildRegionSequence(SequenceAnnotation annotation, String sequence, boolean isThirdCdr) {
        StringBuilder sb = new StringBuilder();
        // Concatenates the intervals in order, converting each 1-based inclusive range to a
        // substring. Left-directed pieces are reverse-complemented before appending.
        for(SequenceAnnotationInterval interval : annotation.getIntervals()) {
            String sequenceInterval = sequence.substring(interval.getMinimumIndex()-1, interval.getMaximumIndex());
            if(interval.getDirection().isDirectedLeft()) {
                if(isThirdCdr) {
                    sequenceInterval = CharSequenceUtilities.reverse(sequence).toString();
                }
                else {
                    sequenceInterval = SequenceUtilities.reverseComplement(sequenceInterval).toString();
                }

            }
            sb.append(sequenceInterval);
        }
        return sb.toString();
    }

    /**
     * Splits candidate annotations from the rest, sorts candidates by start, and joins the
     * translations of directly adjacent regions into spans. Each span is searched for liabilities
     * once, as one string. A span is closed at a truncated start, a gap, a truncated end, and
     * after the last annotation. The non-candidate annotations are passed along to each search.
     */
    private static void addLiabilitySpans(NextgenBiologicsLiabilities biologicsLiabilities, List<SequenceAnnotation> allAnnotations, String originalSequence) {
        List<SequenceAnnotation> allLiabilityApplicableAnnotations = new ArrayList<>();
        List<SequenceAnnotation> otherAnnotations = new ArrayList<>();
        for (SequenceAnnotation annotation : allAnnotations) {
            if(ImgtAnnotationUtils.isLiabilityCandidate(annotation, false)) {
                allLiabilityApplicableAnnotations.add(annotation);
            }
            else {
                otherAnnotations.add(annotation);
            }
        }

        // Order regions by position
        allLiabilityApplicableAnnotations.sort(Comparator.comparingInt(a -> a.getInterval().getMinimumIndex()));

        List<SequenceAnnotation> annotationsPerLiabilityRegion = new ArrayList<>();
        AnnotationBuffer annotationBuffer = new AnnotationBuffer();
        StringBuilder completeAnnotationSequence = (biologicsLiabilities.isAminoAcid()) ?  null : new StringBuilder();
        for (SequenceAnnotation annotation : allLiabilityApplicableAnnotations) {

            // Prefers the full translation, falls back to the partial one, and prefixes any
            // split-first-codon residue.
            String fullTranslation = ImgtAnnotationUtils.ambiguousTranslationOf(annotation);
            String fullTranslationPartial = ImgtAnnotationUtils.ambiguousPartialOf(annotation);
            if(fullTranslation.isEmpty()) {
                fullTranslation = fullTranslationPartial;
            }
            String firstCodonTranslation = annotation.getQualifierValue("Split First Codon Translation");
            fullTranslation = firstCodonTranslation+fullTranslation;

            // Null in amino-acid mode, where no nucleotide sequence is collected.
            String sequenceForAnnotation = regionSequence(annotation, originalSequence, biologicsLiabilities.isAminoAcid());
            if(fullTranslation.isEmpty()) {
                // An empty translation becomes "......". The first "..." closes the current span
                // and the trailing "..." closes it again after stripping, so the empty annotation
                // is never added and nothing joins across it.
                fullTranslation = "......";
            }

            boolean isProcessing = true;

            // A truncated start ends the current span
            if(fullTranslation.startsWith("...")) {
                flushLiabilitySpan(biologicsLiabilities, allAnnotations, annotationsPerLiabilityRegion, annotationBuffer, completeAnnotationSequence, otherAnnotations);
                fullTranslation = fullTranslation.substring(3);
            }
            // A truncated end ends the span after this annotation
            if(fullTranslation.endsWith("...")) {
                fullTranslation = fullTranslation.substring(0, fullTranslation.length() - 3);
                isProcessing = false;
            }

            // Check the regions are contiguous
            if(!annotationsPerLiabilityRegion.isEmpty()) {
                // Checks that the previous span member ends right where this annotation's sequence
                // (or its split first codon) begins.
                SequenceAnnotationInterval previousInterval = annotationsPerLiabilityRegion.get(annotationsPerLiabilityRegion.size()-1).getInterval();
                SequenceAnnotationInterval newInterval = annotation.getInterval();
                // These asserts run only with assertions enabled. The span is normally closed
                // before a truncated end is reached, because that end carries a "..." marker.
                assert !previousInterval.isTruncatedAtMaximumIndex();
                assert !newInterval.isTruncatedAtMinimumIndex();

                boolean hasBases = false;
                if(!firstCodonTranslation.isEmpty() && annotation.getCodonStart()>1) {
                    // With a split first codon, the span joins where that codon begins. For
                    // example, codon start 3 requires the previous region to end two bases before
                    // this annotation's minimum.
                    hasBases = previousInterval.getMaximumIndex() + 1 == newInterval.getMinimumIndex()+(annotation.getCodonStart()-1)-3;
                }
                else {
                    hasBases = previousInterval.getMaximumIndex() + 1 == newInterval.getMinimumIndex();
                }
                if(!hasBases){
                    if(!annotationsPerLiabilityRegion.isEmpty()) {
                        flushLiabilitySpan(biologicsLiabilities, allAnnotations, annotationsPerLiabilityRegion, annotationBuffer, completeAnnotationSequence, otherAnnotations);
                    }
                }
            }
            if(fullTranslation.length()>0) {
                annotationsPerLiabilityRegion.add(annotation);
                // Recorded only for the first member, because only the span's starting position is
                // shifted by a split first codon.
                if(annotationBuffer.backboneMotifSequence.length()==0) {
                    annotationBuffer.hasFirstCodonTranslation = !firstCodonTranslation.isEmpty();
                }
                annotationBuffer.backboneMotifSequence.append(fullTranslation);
                if(completeAnnotationSequence!=null) {
                    if(annotation.getCodonStart()>1) {
                        // Prepend the preceding bases of the split first codon
                        int bases = 3- (annotation.getCodonStart() - 1);
                        // Codon start 2 prepends 2 bases and codon start 3 prepends 1. Positions
                        // before the sequence start are written as N.
                        for(int i=annotation.getInterval().getMinimumIndex()-1 - bases; i<annotation.getInterval().getMinimumIndex()-1; i++) {
                            char c = (i<0) ? 'N' : originalSequence.charAt(i);
                            completeAnnotationSequence.append(c);
                        }
                    }
                    completeAnnotationSequence.append(sequenceForAnnotation);
                }
            }
            if(!isProcessing) {
                flushLiabilitySpan(biologicsLiabilities, allAnnotations, annotationsPerLiabilityRegion, annotationBuffer, completeAnnotationSequence, otherAnnotations);
            }
        }

        // Closes whatever span is still open after the last annotation.
        flushLiabilitySpan(biologicsLiabilities, allAnnotations, annotationsPerLiabilityRegion, annotationBuffer, completeAnnotationSequence, otherAnnotations);
    }

    /**
     * Searches one span twice: once in its joined translation, and once in its nucleotide sequence
     * when one was built. Both use a start position derived from the first annotation. For
     * example, a minimum of 100 with codon start 3 gives offset 2 and start 102, or 99 when the
     * span opens with a split first codon.
     */
    static List<SequenceAnnotation> liabilitiesForSpan(NextgenBiologicsLiabilities biologicsLiabilities, SequenceAnnotation baseAnnotation,
                                                       String backboneMotifSequence, boolean hasFirstCodonTranslation, String completeAnnotationSequence, List<SequenceAnnotation> otherAnnotations) {
        List<SequenceAnnotation> allTemplateAnnotations = new ArrayList<>();
        int start = baseAnnotation.getInterval().getMinimumIndex();
        int codonOffset = ImgtAnnotationUtils.codonOffset(baseAnnotation, biologicsLiabilities.isAminoAcid());
        start += codonOffset;
        if(hasFirstCodonTranslation) {
            start = start - 3;
        }

        allTemplateAnnotations.addAll(biologicsLiabilities.findInSequence(backboneMotifSequence, false, start, otherAnnotations, false, false));
        if(completeAnnotationSequence!=null) {
            // The first codonOffset characters are dropped from the nucleotide text before this
            // second search.
            allTemplateAnnotations.addAll(biologicsLiabilities.findInSequence(completeAnnotationSequence.substring(codonOffset), true, start, otherAnnotations, false, true));
        }
        return allTemplateAnnotations;
    }
    /**
     * Searches only a non-empty span, supplying the span members and the non-candidate annotations
     * as context. It then always resets the shared buffer, flag, nucleotide builder and member
     * list, so the next span starts empty.
     */
    private static void flushLiabilitySpan(NextgenBiologicsLiabilities biologicsLiabilities, List<SequenceAnnotation> allAnnotations, List<SequenceAnnotation> annotationsPerLiabilityRegion, AnnotationBuffer annotationBuffer, StringBuilder completeAnnotationSequence, List<SequenceAnnotation> otherAnnotations) {

        if(annotationBuffer.backboneMotifSequence.length()>0) {

            List<SequenceAnnotation> annotationsWithNovelties = new ArrayList<>(annotationsPerLiabilityRegion);
            annotationsWithNovelties.addAll(otherAnnotations);
            List<SequenceAnnotation> allLiabilities = liabilitiesForSpan(biologicsLiabilities, annotationsPerLiabilityRegion.get(0),
                    annotationBuffer.backboneMotifSequence.toString(), annotationBuffer.hasFirstCodonTranslation, completeAnnotationSequence!=null?completeAnnotationSequence.toString():null,
                    annotationsWithNovelties);
            allAnnotations.addAll(allLiabilities);
        }
        annotationBuffer.backboneMotifSequence.delete(0, annotationBuffer.backboneMotifSequence.length());
        annotationBuffer.hasFirstCodonTranslation = false;
        if(completeAnnotationSequence !=null) {
            completeAnnotationSequence.delete(0, completeAnnotationSequence.length());
        }
        annotationsPerLiabilityRegion.clear();
    }

    /**
     * Runs each selected gene annotator in list order, reruns earlier annotators on overlaps, adds
     * translations and region qualifiers, and gathers every annotator's results. Complex and
     * numbering merges into annotationList follow. In IMGT style, truncated CDR frames are
     * extended from gene hits and factory filters are applied. The filtered gene annotations are
     * returned.
     */
    public static List<SequenceAnnotation> collectAnnotations(AnnotationContext context, List<SequenceAnnotation> annotationList, SequenceDocument sourceDocument,
                                                              String sequence, List<NextgenBiologicsAnnotatorGeneBlast> blastAnnotatorList, boolean isImgtMode,
                                                              BiologicsChain biologicsChain, SequenceAnnotationInterval sequenceInterval,
                                                              FrameIntervals frameIntervals, AnnotationStyle style, NextgenBiologicsDatabase database,
                                                              boolean checkIsNovel, NumberingContext numberingContext, TranslationEngine engine, List<SequenceAnnotation> complexAnnotations)
            throws DocumentOperationException {

        boolean isReverseComplement = context.reverseComplementFrames;
        if(isReverseComplement && frameIntervals!=null) {
            // In reverse-complement mode, the frame intervals used from here on are the reversed
            // ones.
            frameIntervals = frameIntervals.reversed();
        }

        List<SequenceAnnotation> newAnnotations = new ArrayList<>();

        List<List<SequenceAnnotation>> allBlastAnnotations = new ArrayList<>();

        for (int i = 0; i < blastAnnotatorList.size(); i++) {
            NextgenBiologicsAnnotatorGeneBlast geneBlast = blastAnnotatorList.get(i);

            // A null placeholder keeps slot i aligned with annotator i, so j below indexes both
            // lists. Slots stay null for annotators that did not run or found nothing.
            allBlastAnnotations.add(null);
            // && binds tighter than ||, so annotating all genes alone is enough. Otherwise the
            // annotator's chain must match, and J-gene annotators run only when checkIsNovel is
            // set.
            if(context.annotateAllGenes || (geneBlast.isLightChain() && biologicsChain == BiologicsChain.Light || (!geneBlast.isLightChain() && biologicsChain == BiologicsChain.Heavy)) &&
               (!geneBlast.isJGene() || checkIsNovel))
            {
                List<SequenceAnnotation> blastFrameworkAnnotations = geneBlast.annotate(context,
                    sequence, newAnnotations, frameIntervals, sequenceInterval, null,
                        style, engine);
                // A reversal by the engine is allowed only with a single annotator. The local
                // sequence is then reverse-complemented to match.
                if(engine.isReversed()) {
                    if(blastAnnotatorList.size()>1) {
                        throw new IllegalStateException();
                    }
                    sequence = SequenceUtilities.reverseComplement(sequence).toString();
                }
                // The first annotation of the hit represents it for the overlap test, translation
                // and qualifiers below.
                SequenceAnnotation blastAnnotation = !blastFrameworkAnnotations.isEmpty() ? blastFrameworkAnnotations.get(0) : null;
                // Re-run earlier searches restricted to the overlap with this hit
                if (!isImgtMode && (!blastFrameworkAnnotations.isEmpty() && geneBlast.reblastsOverlaps())) {
                    // Only earlier slots can be non-null here. An overlapping earlier result is
                    // replaced by a rerun restricted to this hit's interval, unless that annotator
                    // sets the Region qualifier or the rerun returns null.
                    for (int j = 0; j < allBlastAnnotations.size(); j++) {
                        List<SequenceAnnotation> existingAnnotations = allBlastAnnotations.get(j);
                        if(existingAnnotations==null) {
                            continue;
                        }
                        if(!existingAnnotations.isEmpty() && blastAnnotation.getInterval().intersectsWith(existingAnnotations.get(0).getInterval())) {
                            NextgenBiologicsAnnotatorGeneBlast existingGeneBlast = blastAnnotatorList.get(j);
                            if(existingGeneBlast.setsRegionQualifier()) {
                                continue;
                            }
                            List<SequenceAnnotation> annotationsOnIntersect = existingGeneBlast.annotate(context, sequence, newAnnotations, frameIntervals, sequenceInterval, blastAnnotation.getInterval(), style, engine);
                            if(engine.isReversed()) {
                                throw new IllegalStateException();
                            }
                            if (annotationsOnIntersect != null) {
                                allBlastAnnotations.set(j, annotationsOnIntersect);
                            }
                        }
                    }
                }

                String mixcrGene = "";
                String mixcrGeneList = "";
                if(isImgtMode) {
                    // Picks up the gene call stored on the source document for this annotator's
                    // region. The last matching annotation wins.
                    for (SequenceAnnotation annotation : sourceDocument.getSequenceAnnotations()) {
                        if(annotation.getType().equals("MIXCR-Gene") && annotation.getQualifierValue("Region").equalsIgnoreCase(geneBlast.getRegionName())) {
                            mixcrGene = annotation.getName();
                            mixcrGeneList = annotation.getQualifierValue("Gene Hits");
                        }
                    }
                }
                if(blastAnnotation != null) {
                    if (geneBlast.isJGene()) {
                        // J-gene translation uses offset 0 in reverse-complement mode. Otherwise
                        // it uses codon_start-1, except when a complete, codon-length FR4 ends
                        // immediately before the hit, which resets the offset to 0.
                        int codonOffset = 0;
                        if(!isReverseComplement) {
                            int frPlaceholderCodonOffset = blastAnnotation.getCodonStart();
                            if(frPlaceholderCodonOffset>=1) {
                                frPlaceholderCodonOffset--;
                            }
                            SequenceAnnotationInterval fr4Interval = frameIntervals.getFrInterval(4);
                            // No codon offset when the hit directly follows a complete FR4 that is a multiple of 3
                            if (fr4Interval != null && fr4Interval.getLength() % 3 == 0 && !fr4Interval.isTruncatedAtMaximumIndex() && fr4Interval.getMaximumIndex() == blastAnnotation.getInterval().getMinimumIndex() - 1) {
                                codonOffset = 0;
                            } else {
                                codonOffset = frPlaceholderCodonOffset;
                            }
                        }
                        addTranslation(context, sequence, blastAnnotation, true, codonOffset);
                    }
                    if (geneBlast.setsRegionQualifier()) {
                        addRegionQualifierWithFlag(context, sequence, isReverseComplement, blastAnnotation);
                    }
                    if(isImgtMode && !mixcrGene.isEmpty()) {
                        blastAnnotation.addQualifier("MIXCR-Gene", mixcrGene);
                        blastAnnotation.addQualifier("MIXCR-List", mixcrGeneList);

                        // The flag's name records whether the stored gene call equals this hit's
                        // name.
                        blastAnnotation.addQualifier(mixcrGene.equals(blastAnnotation.getName()) ?  "Mixcr-Match" : "Mixcr-Mismatch", "true");
                    }
                    allBlastAnnotations.set(i, blastFrameworkAnnotations);
                    newAnnotations.add(blastAnnotation);
                }
            }
        }
        List<SequenceAnnotation> gaplessAnnotations = new ArrayList<>();
        // Flattens the per-annotator results in annotator order, skipping empty slots.
        for(List<SequenceAnnotation> gaplessForBlast : allBlastAnnotations) {
            if(gaplessForBlast!=null) {
                gaplessAnnotations.addAll(gaplessForBlast);
            }
        }
        if(!context.annotateAllGenes && frameIntervals!=null) {
            AnnotationMerger.mergeComplexAnnotations(annotationList, frameIntervals, context, sequence, gaplessAnnotations, complexAnnotations);
        }


        // Numbering is merged only for forward frames and only when not annotating all genes.
        if(!isReverseComplement && !context.annotateAllGenes) {
            boolean isLightLambda = isLightLambda(biologicsChain, gaplessAnnotations, frameIntervals);
            AnnotationMerger.mergeNumbering(
                annotationList,
                    frameIntervals,
                context, sequence, gaplessAnnotations, numberingContext.schemes.forChain(biologicsChain, isLightLambda));
        }
        if(database.supportsStyle(style) && biologicsChain !=null && style == AnnotationStyle.IMGT) {
            for(int i=1; i<=3; i++) {
                SequenceAnnotationInterval frInterval = frameIntervals.getCdrInterval(i);
                // A CDR frame truncated only at its start is extended back to the start of the
                // matching gene hit, keeping its own end.
                if (frInterval != null && frInterval.isTruncatedAtMinimumIndex() && !frInterval.isTruncatedAtMaximumIndex()) {
                    SequenceAnnotationInterval startToFrInterval = AnnotationFactory.findGeneInterval(gaplessAnnotations, AnnotationFactory.startGeneName(i), AnnotationStyle.IMGT, biologicsChain);
                    if(startToFrInterval != null) {
                        SequenceAnnotationInterval newFrInterval = new SequenceAnnotationInterval(startToFrInterval.getMinimumIndex(), frInterval.getMaximumIndex());
                        addMissingFrameRegions(context, annotationList, sequence, biologicsChain, frameIntervals, gaplessAnnotations, i, frInterval, newFrInterval, isReverseComplement);
                    }
                }
                // A CDR frame truncated only at its end is extended forward to the end of the
                // matching gene hit.
                if (frInterval != null && !frInterval.isTruncatedAtMinimumIndex() && frInterval.isTruncatedAtMaximumIndex()) {
                    SequenceAnnotationInterval frToEndInterval = AnnotationFactory.findGeneInterval(gaplessAnnotations, AnnotationFactory.endGeneName(i), AnnotationStyle.IMGT, biologicsChain);
                    if(frToEndInterval != null) {
                        SequenceAnnotationInterval newFrInterval = new SequenceAnnotationInterval(frInterval.getMinimumIndex(), frToEndInterval.getMaximumIndex());
                        addMissingFrameRegions(context, annotationList, sequence, biologicsChain, frameIntervals, gaplessAnnotations, i, frInterval, newFrInterval, isReverseComplement);
                    }
                }
            }
            List<SequenceAnnotation> filteredAnnotations = applyFactoryFilters(gaplessAnnotations, sequence, biologicsChain, frameIntervals, style, database, isReverseComplement);
            gaplessAnnotations = filteredAnnotations;
            // The filtered list is sorted by minimum index before being returned.
            gaplessAnnotations.sort(Comparator.comparingInt(a -> a.getInterval().getMinimumIndex()));
        }

        return gaplessAnnotations;
    }

    /**
     * Adjusts only framework annotations: the three CDRs from their frame hits, then germline
     * adjustments, then frameworks 1 to 4 through the chain's factory. Other annotations come
     * first in the returned list, followed by the adjusted frameworks.
     */
    private static List<SequenceAnnotation> applyFactoryFilters(List<SequenceAnnotation> allAnnotations, String sequence, BiologicsChain biologicsChain, FrameIntervals fwdfi, AnnotationStyle style, NextgenBiologicsDatabase database, boolean threeDirection) {
        List<SequenceAnnotation> frameworkAnnotations = allAnnotations.stream().filter(annotation -> AnnotationFactory.isFrameworkAnnotation(annotation)).collect(Collectors.toList());
        List<SequenceAnnotation> otherAnnotations = allAnnotations.stream().filter(annotation -> !AnnotationFactory.isFrameworkAnnotation(annotation)).collect(Collectors.toList());
        frameworkAnnotations = AnnotationFactory.adjustCdr(frameworkAnnotations, fwdfi.getCdr1Hit(), 1, biologicsChain, sequence.length(), threeDirection);
        frameworkAnnotations = AnnotationFactory.adjustCdr(frameworkAnnotations, fwdfi.getCdr2Hit(), 2, biologicsChain, sequence.length(), threeDirection);
        frameworkAnnotations = AnnotationFactory.adjustCdr(frameworkAnnotations, fwdfi.getCdr3Hit(), 3, biologicsChain, sequence.length(), threeDirection);
        frameworkAnnotations = AnnotationFactory.adjustGermline(frameworkAnnotations, database.getGermlineAdjustments(biologicsChain), threeDirection, biologicsChain);
        AnnotationFactory annotationFactory = database.getAnnotationFactory(biologicsChain);
        for(int frameworkNumber = 1; frameworkNumber<=4; frameworkNumber++) {
            frameworkAnnotations = annotationFactory.adjustFramework(style, frameworkNumber, fwdfi.getFrInterval(frameworkNumber), frameworkAnnotations, biologicsChain, threeDirection);
        }
        List<SequenceAnnotation> newAnnotations = new ArrayList<>(otherAnnotations);
        newAnnotations.addAll(frameworkAnnotations);
        return newAnnotations;
    }

    /**
     * In forward mode, the frame offset reported for the annotation decides the translation frame,
     * with 0 used when none is reported. Reverse mode always uses 0. The Region qualifier is then
     * set to the annotation's type.
     */
    private static void addRegionQualifierWithFlag(AnnotationContext context, String sequence, boolean threeDirection, SequenceAnnotation newAnnotation) {
        int codonOffset = 0;
        if(!threeDirection) {
            Integer codon = NextgenBiologicsAnnotator.getFrameOffset(newAnnotation);
            if (codon != null) {
                codonOffset = codon;
            }
        }
        addTranslation(context, sequence, newAnnotation, true, codonOffset);
        newAnnotation.setQualifier("Region", newAnnotation.getType());
    }

    /**
     * Prefers the full translation. Otherwise the partial one is returned with every "..." marker
     * removed.
     */
    static String translationOrPartial(SequenceAnnotation annotation) {
        String tranlation = ambiguousTranslationOf(annotation);
        if(tranlation.length()>0) {
            return tranlation;
        }
        return ambiguousPartialOf(annotation).replace("...", "");
    }

    /**
     * Reverse-complements the document first when requested, so the annotation always runs
     * left-to-right over 1..length. Expected errors are then computed without mirroring. When all
     * genes are annotated without template liabilities, the hidden flag makes isLiabilityCandidate
     * accept this annotation. Its Full Sequence name lets addTranslation translate it whatever its
     * length.
     */
    static SequenceAnnotation createFullSequenceAnnotation(SequenceDocument newSequenceDocument, AnnotationContext context, boolean isReverseOrientation, int frameOffset) {
        if(isReverseOrientation) {
            newSequenceDocument = SequenceExtractionUtilities.reverseComplement(newSequenceDocument);
        }
        SequenceAnnotation sequenceAnnotation = new SequenceAnnotation("Full Sequence", "Full Sequence",
                new SequenceAnnotationInterval(1, newSequenceDocument.getSequenceLength(), SequenceAnnotationInterval.Direction.leftToRight));
        if(context.annotateAllGenes && !context.addTemplateRegionLiabilities) {
            // Marks this full sequence as the source for liabilities
            sequenceAnnotation.setQualifier(".hidden_LiabilitySource", "true");
        }
        addTranslation(context, newSequenceDocument.getSequenceString(), sequenceAnnotation, true, frameOffset);
        setUnknownChain(sequenceAnnotation);
        addExpectedErrors(sequenceAnnotation, newSequenceDocument, false);
        return sequenceAnnotation;
    }

    /**
     * Holds the joined span translation and the first-codon flag between flushLiabilitySpan calls
     * in addLiabilitySpans.
     */
    private static class AnnotationBuffer {
        StringBuilder backboneMotifSequence = new StringBuilder();
        boolean hasFirstCodonTranslation;
    }

    public static boolean isCdsTemplate(SequenceAnnotation annotation) {
        return annotation.getType().equals("CDS") && annotation.getName().equals("Template Region");
    }

    /**
     * Requires both the type and the Region qualifier, after stripping any chain prefix, to equal
     * Template Region.
     */
    public static boolean isTemplateRegion(SequenceAnnotation annotation) {
        return annotation.getType().equals("Template Region") && "Template Region".equals(RegionNames.stripChainPrefix(annotation.getQualifierValue("Region")));
    }

    public static boolean isFullSequence(SequenceAnnotation annotation) {
        return annotation.getName().equals("Full Sequence") && annotation.getType().equals("Full Sequence");
    }

    /**
     * True only when the annotation is the Full Sequence annotation and its hidden
     * liability-source qualifier is exactly "true".
     */
    public static boolean isLiabilitySourceFullSequence(SequenceAnnotation annotation) {
        return isFullSequence(annotation) && "true".equals(annotation.getQualifierValue(".hidden_LiabilitySource"));
    }

    /**
     * Returns the first template region in list order, or null when there is none.
     */
    public static SequenceAnnotation findTemplateRegion(List<SequenceAnnotation> allAnnotations) {
        for (SequenceAnnotation annotation : allAnnotations) {
            if(isTemplateRegion(annotation)) {
                return annotation;
            }
        }
        return null;
    }
}
