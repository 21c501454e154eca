/*
 * Builds the plain-text or HTML tooltip for a sequence annotation in the viewer, plus helpers that
 * describe intervals, edits and translations. getAnnotationTooltip fetches the annotation through
 * the context's annotation manager and appends sections in a fixed order: edit description or name
 * and type, author, debug data, track, lengths, intervals, residues, qualifiers, attached
 * alignments, codon check, active-link note, any held-back translation and extra provider text.
 * Annotation intervals are 1-based on the unmapped axis; convertPosition and convertInterval map
 * them so editor coordinates can be shown beside them. Translation goes through
 * extractCodingSequence, which joins the intervals into one coding string and reports truncation
 * in an ExtractedSequence. Apart from constants there is no shared state; everything flows through
 * the SequenceViewerContext argument.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.common.operations.ActiveLinksHelp;
import com.nordedex.geneious.common.text.TooltipMarkers;
import com.nordedex.geneious.common.text.UngappedLocationReference;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.SequenceViewerFlags;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerBaseTranslation;
import com.google.common.base.Splitter;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import jebl.evolution.sequences.GeneticCode;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.Utils;

/**
 * Stateless utility; every method is static and reads all viewer data from the context it is
 * given.
 */
public class AnnotationTooltips {
    /**
     * Residue and translation cap used when a short tooltip is wanted; describeEdit also uses it
     * to cut long original and current bases.
     */
    static final int maxTruncatedLength = 21;
    /**
     * Residue cap when truncation is off, so that even full tooltips never pull an unbounded
     * residue string.
     */
    static final int maxUntruncatedLength = 10000;

    /**
     * Returned by translateAnnotation in place of a translation while the consensus row has not
     * been calculated yet.
     */
    public static final String calculatingText = "Calculating...";
    static final String editingHistoryLabel = "Editing History";

    private static final String basesLabel = "Bases";
    private static final String residuesLabel = "Residues";
    private static final String nameLabel = "Name";
    private static final String typeLabel = "Type";
    private static final String lengthLabel = "Length";
    private static final String codonAppliedLabel = "Codon Applied to Sequence";
    private static final String automaticTranslationLabel = "Automatic Translation";
    private static final String trackLabel = "Track";

    /**
     * Matched case-insensitively in the qualifier loop and skipped unless showAllQualifiers is set
     * or the label is an HTML fragment; created and modified by are shown instead as the author
     * suffix after the type.
     */
    private static final String[] hiddenQualifierNames = new String[] {
            "created by",
            "modified by",
            "annotation group",
    };

    /**
     * Converts an unmapped to the mapped sequence axis in the current document and sequence
     * @param context SequenceViewerContext
     * @param sequenceIndex index into the *unmapped* sequence axis. Can be -1, in which case the "master" sequence is
     * used
     * @param unmappedPosition 0 based
     * @return converted position in mapped coordinate system. 0 based.
     */
    public static int convertPosition(SequenceViewerContext context, int sequenceIndex, int unmappedPosition) {
        // A result of Integer.MIN_VALUE marks a position that cannot be located; it is passed
        // straight back so callers only test for one sentinel.
        int gappedPosition = context.sequenceData.getSequencePosition(sequenceIndex, unmappedPosition, null);
        if(gappedPosition == Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        // The mapped position needs both the unmapped and the gapped position for the same
        // residue.
        return context.toMappedPosition(sequenceIndex, unmappedPosition, gappedPosition, null);
    }

    /**
     * Converts an interval on the unmapped sequence axis to the mapped sequence axis.
     * @param context SequenceViewerContext
     * @param sequenceIndex index into the *unmapped* sequence axis. Can be -1, in which case the "master" sequence is
     * used
     * @param unmappedInterval 1 based, closed interval
     * @param returnNullIfUnmapped if true, then if either the start or end cannot be mapped, null will be returned
     * @return converted interval in mapped coordinate system, 1 based.
     */
    static SequenceAnnotationInterval convertInterval(SequenceViewerContext context, int sequenceIndex, SequenceAnnotationInterval unmappedInterval, boolean returnNullIfUnmapped) {
        // Interval ends are 1-based, so 1 is subtracted to get the 0-based positions that
        // convertPosition expects.
        int min = convertPosition(context, sequenceIndex, unmappedInterval.getMinimumIndex() - 1);
        int max = convertPosition(context, sequenceIndex, unmappedInterval.getMaximumIndex() - 1);

        // When either end cannot be mapped the caller chooses between null and the unchanged
        // interval; getAnnotationTooltip passes false so it always has something to print.
        if(min == Integer.MIN_VALUE || max == Integer.MIN_VALUE) {
            return returnNullIfUnmapped ? null : unmappedInterval;
        }
        // Back to 1-based coordinates to match the returned interval.
        min++;
        max++;
        boolean truncatedAtMin = unmappedInterval.isTruncatedAtMinimumIndex();
        boolean truncatedAtMax = unmappedInterval.isTruncatedAtMaximumIndex();
        // A minimum one more than the maximum encodes a zero-length point between two bases, for
        // example minimum 6 and maximum 5 means between 5 and 6.
        if (unmappedInterval.getMinimumIndex() == unmappedInterval.getMaximumIndex() + 1) {
            SequenceAnnotationInterval.Direction dir = unmappedInterval.getDirection();
            // For a between-bases point the mapped ends must keep min above max; if mapping put
            // them the other way they are swapped and the direction reversed to match.
            if (max > min) { //we are in a gap... but max and min are probably inverted because the direction of the gap is the opposite of the original interval
                dir = dir.reverse();
                int temp = max;
                max = min;
                min = temp;
            }

            // If the unmapped residue at the point is a gap the point is anchored just after the
            // mapped max, giving (max+1, max); otherwise it sits just before the mapped min,
            // giving (min, min-1).
            if (context.sequenceData.isGap(sequenceIndex, unmappedInterval.getMinimumIndex() - 1)) {
                return new SequenceAnnotationInterval(max + 1, max, dir);
            } else {
                return new SequenceAnnotationInterval(min, min - 1, dir);
            }
        }
        // Mapping can reverse the order of the ends; then the ends are swapped and their
        // truncation flags and direction go with them, so 10..20 mapped to 30 and 25 becomes
        // 25..30 with reversed direction.
        if (max >= min) {
            return new SequenceAnnotationInterval(min, max, unmappedInterval.getDirection(), truncatedAtMin, truncatedAtMax);
        } else {
            return new SequenceAnnotationInterval(max, min, unmappedInterval.getDirection().reverse(), truncatedAtMax, truncatedAtMin);
        }
    }

    /**
     * Produces one of three forms: "between 5 and 6" for a point between bases, a single
     * comma-formatted position with a + or - for direction, or the interval's own text for
     * anything longer.
     */
    static String describeInterval(SequenceAnnotationInterval interval, boolean html) {
        if (interval.getMinimumIndex() == interval.getMaximumIndex() + 1) {
            // The maximum is printed first because for these points it is the smaller number.
            return "between " + interval.getMaximumIndex() + " and " + interval.getMinimumIndex();
        } else if (interval.getMinimumIndex() == interval.getMaximumIndex()) {
            // A single base at position 1234 directed right reads "1,234+" if commaFormat groups
            // thousands; an undirected base gets no sign.
            String s = StringUtilities.commaFormat(interval.getMinimumIndex());
            if (interval.getDirection().isDirectedRight()) {
                s += "+";
            } else if (interval.getDirection().isDirectedLeft()) {
                s+= "-";
            }
            return s;
        } else {
            String s = interval.toString(true, true);
            if (html) {
                // Escaping keeps any angle brackets in the interval text from being read as HTML
                // tags.
                s = s.replace("<", "&lt;").replace(">", "&gt;");
            }
            return s;
        }
    }

    /**
     * Gets the residues for the specified interval of the specified sequence
     * @param context SequenceViewerContext
     * @param sequenceIndex index into the unmapped sequence axis. Can be -1, in which case the "master" sequence is used
     * @param interval interval on the unmapped sequence axis. left aligned
     * @param displayLimit maximum number of residues to return.
     * @return the residues for the specified interval
     */
    public static String getIntervalResidues(SequenceViewerContext context, int sequenceIndex, SequenceAnnotationInterval interval, int displayLimit) {
        // Residues come from the unmapped sequence, so the interval must be on that axis too.
        CharSequence residues = context.sequenceData.getResidues(sequenceIndex);
        // When the master row is longer than the circular length, only the first circular-length
        // residues are kept and repeated three times, so an interval running past the origin keeps
        // reading from the start.
        if(context.getCircularLength() > 0 && (sequenceIndex == -1 || sequenceIndex == context.masterSequence.getIndex()) && residues.length() > context.getCircularLength()) {
            residues = CharSequenceUtilities.repeatedCharSequence(residues.subSequence(0, context.getCircularLength()),3);
        }
        // Circular sequences are tripled for the same reason: coordinates past one copy's end fall
        // into the next copy.
        if (context.isCircular(sequenceIndex)) {
            residues = CharSequenceUtilities.repeatedCharSequence(residues, 3);
        }
        
        // The interval itself clips the result to displayLimit residues; the nucleotide flag and
        // residue context are passed on for that extraction.
        return interval.getResidues(residues, displayLimit, context.isNucleotide(), context.sequenceData.getResidueContext(sequenceIndex), true).toString();

    }

    /**
     * @param context SequenceViewerContext
     * @param handle identifies the annotation
     * @param selectedIntervalIndex the index of the interval which has been selected. -1 if none selected.
     * @param html asHtml
     * @param truncateLongText passed to  {@link #wrapTooltipText}
     * @param linkify if set then link will be made for {@link com.nordedex.plugins.sequenceviewer.SequenceViewerToolTips} menu actions
     * @return a tooltip for the annotation referred to by handle
     */
    public static String getAnnotationTooltip(SequenceViewerContext context,
                                              AnnotationHandle handle,
                                              int selectedIntervalIndex,
                                              boolean html,
                                              boolean truncateLongText,
                                              boolean linkify) {
        int sequenceIndex = handle.getSequenceIndex();
        SequenceAnnotationWrapper annotationWrapper = context.annotationManager.getAnnotation(handle);
        SequenceAnnotation annotation = annotationWrapper.getSequenceAnnotation();

        //don't display these qualifiers...
        Set<String> qualifiersNotToDisplay = annotation.getQualifiers().stream()
                .filter(qualifier -> qualifier.getName().equalsIgnoreCase(".hidden_SequenceViewerToolTip"))
                .map(SequenceAnnotationQualifier::getValue)
                .collect(Collectors.toSet());

        // The set built above holds the values of every .hidden_SequenceViewerToolTip qualifier;
        // each value names a section label or qualifier to suppress, so a value of Length hides
        // the length lines.
        StringBuilder tooltip = new StringBuilder(html ? "<html>" : "");
        String nl = html ? "<br>" : "\n";
        // Shadows the field of the same name: nucleotide documents say Bases, others Residues, and
        // that word also serves as the suppression key for the residues line.
        final String residuesLabel = context.isNucleotide() ? basesLabel : AnnotationTooltips.residuesLabel;
        // A single-interval edit-history annotation shows its edit description in place of the
        // Name and Type lines.
        if (annotationWrapper.isEditHistory() && annotation.getIntervals().size() == 1) {
            String editingHistory = describeEdit(context, annotationWrapper, truncateLongText);
            tooltip.append(wrapInBold(editingHistoryLabel + ": ", html)).append(editingHistory);
        } else {
            //Name
            if (!qualifiersNotToDisplay.contains(nameLabel)) {
                String labelName = nameLabel + ": ";
                // The label length is passed so the first wrapped line leaves room for "Name: ".
                String name = wrapTooltipText(truncateLongText, annotation.getName(), nl, labelName, 120);
                if (html) {
                    // A name such as rs12345 becomes a link in HTML output.
                    name = linkifySnpId(name);
                }
                tooltip.append(wrapInBold(labelName, html)).append(name).append(nl);
            }

            //Type
            if (!qualifiersNotToDisplay.contains(typeLabel)) {
                String annotType = annotation.getType();
                AnnotationType type = context.annotationManager.getAnnotationType(annotType);
                String v = type.displayName;
                // The raw type is added in parentheses only when the display name differs from it,
                // ignoring case.
                if (!type.displayName.equalsIgnoreCase(annotType)) {
                    v += " (" + annotType + ")";
                }
                tooltip.append(wrapInBold(typeLabel + ": ", html)).append(v);
            }
        }
        //Qualifiers
        String authorQualifier = null;
        boolean modified = false;
        // A modified by qualifier wins over created by whatever their order; later created by
        // entries are ignored once one is seen, and among several modified by entries the last one
        // is shown.
        for (SequenceAnnotationQualifier q : annotation.getQualifiers()) {
            if(q.getName().equals("created by") && !modified) {
                authorQualifier = "Created by " + q.getValue();
            } else if(q.getName().equals("modified by")) {
                authorQualifier = "Modified by " + q.getValue();
                modified = true;
            }
        }
        if(authorQualifier != null) {
            tooltip.append(" (").append(authorQualifier).append(")");
        }
        // Ends the line started by the Type label or the author suffix; if neither was written no
        // blank line is added.
        if (!qualifiersNotToDisplay.contains("Type") || authorQualifier != null) {
            tooltip.append(nl);
        }


        if (context.developerOptions.isDebugMode()) {
            tooltip.append(wrapInBold("Identifier: ", html)).append(handle).append(nl);
            tooltip.append(wrapInBold("toString: ", html)).append(annotation.toString()).append(nl);
        }
        //Track
        if (handle.getTrackIndex() >= 0 && !qualifiersNotToDisplay.contains(trackLabel)) {
            SequenceViewerAnnotationTrack track = context.annotationManager.getTrack(handle);
            tooltip.append(wrapInBold(trackLabel + ": ", html)).append(track.getName());
            // A properties link is offered only when linking is on and the track's properties
            // annotation carries qualifiers.
            if(linkify && !track.getPropertiesAnnotation().getQualifiers().isEmpty()) {
                tooltip.append(" ").append(createPropertiesLink(track, "properties"));
            }
            tooltip.append(nl);
        }

        String translation = null;
        // Junction annotations have no meaningful span here, so a non-empty Junction Source skips
        // lengths, intervals, residues and translation.
        boolean containsJunction = !annotation.getQualifierValue("Junction Source").isEmpty();
        String automaticTranslationToDisplay = null;

        if (!containsJunction) {
            //Length
            List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
            if (!qualifiersNotToDisplay.contains(lengthLabel)) {
                appendLengthInfo(context, sequenceIndex, tooltip, html, intervals, nl, selectedIntervalIndex);
            }

            int maxLen = truncateLongText ? maxTruncatedLength : maxUntruncatedLength;

            //Selected Interval
            String selectedIntervalLabel = "Interval " + (selectedIntervalIndex + 1);
            // The selected-interval lines appear only for annotations with more than one interval
            // and a selection index inside the list.
            if (!qualifiersNotToDisplay.contains(selectedIntervalLabel) && selectedIntervalIndex >= 0 && selectedIntervalIndex < intervals.size() && intervals.size() > 1) {
                SequenceAnnotationInterval interval = intervals.get(selectedIntervalIndex);
                tooltip.append(wrapInBold(selectedIntervalLabel + ": ", html) + describeInterval(interval, html) + nl);
                String intervalResidues = getIntervalResidues(context, sequenceIndex, interval, maxLen);
                if (intervalResidues.length() > 0) {
                    tooltip.append(wrapInBold(selectedIntervalLabel + " " + residuesLabel + ": ", html) + intervalResidues + nl);
                }
            }

            tooltip.append(wrapInBold("Interval" + (intervals.size() > 1 ? "s" : "") + ": ", html));
            boolean first = true;
            long totalInputAnnotationLength = 0;
            StringBuilder intervalsAsDisplayedInEditor = new StringBuilder();
            boolean someConvertedIntervalsHaveShorterLength = false;
            int firstIntervalToDisplay;
            int lastIntervalToDisplay;
            // With truncation and a selection only a window of the selected interval plus two on
            // each side is listed, for example selection 5 of 10 shows indexes 3 to 7.
            firstIntervalToDisplay = selectedIntervalIndex >= 0 && truncateLongText ? Math.max(0, selectedIntervalIndex - 2) : 0;
            lastIntervalToDisplay = selectedIntervalIndex >= 0 && truncateLongText ? Math.min(intervals.size() - 1, selectedIntervalIndex + 2) : intervals.size() - 1;
            // With truncation and no selection the first four intervals are listed.
            if (truncateLongText && selectedIntervalIndex < 0) {
                lastIntervalToDisplay = Math.min(intervals.size() - 1, 3);
            }

            // Leading and trailing "..." mark intervals left out of the window, in both the
            // original and the editor lists.
            if (firstIntervalToDisplay > 0) {
                tooltip.append("...");
                intervalsAsDisplayedInEditor.append("...");
            }
            for (int i = firstIntervalToDisplay; i <= lastIntervalToDisplay; i++) {
                SequenceAnnotationInterval originalInterval = intervals.get(i);
                // Only the listed intervals count towards this total, which later decides whether
                // translation is attempted.
                totalInputAnnotationLength += Math.abs(originalInterval.getFrom() - originalInterval.getTo());
                if (!first) {
                    tooltip.append(", ");
                    intervalsAsDisplayedInEditor.append(", ");
                }
                first = false;
                String intervalAnchor = describeInterval(originalInterval, html);
                // The selected interval is bolded in the list only when there is more than one to
                // tell apart.
                if (i == selectedIntervalIndex && intervals.size() > 1) {
                    intervalAnchor = wrapInBold(intervalAnchor, html);
                }
                if (linkify) {
                    intervalAnchor = createLocationLink(intervalAnchor, originalInterval, sequenceIndex, context);
                }
                tooltip.append(intervalAnchor);
                // Called with returnNullIfUnmapped false, so the result is never null; the
                // editor-coordinate list is shown in parentheses only if some interval changed
                // when mapped.
                SequenceAnnotationInterval convertedInterval = convertInterval(context, sequenceIndex, originalInterval, false);
                someConvertedIntervalsHaveShorterLength |= !convertedInterval.equals(originalInterval);
                intervalsAsDisplayedInEditor.append(describeInterval(convertedInterval, html));
            }
            if (lastIntervalToDisplay < intervals.size() - 1) {
                tooltip.append("...");
                intervalsAsDisplayedInEditor.append("...");
            }
            if (someConvertedIntervalsHaveShorterLength) {
                tooltip.append(" (").append(intervalsAsDisplayedInEditor).append(")");
            }
            tooltip.append(nl);

            //Residues
            if (!qualifiersNotToDisplay.contains(residuesLabel) && intervals.size() > 0 && !annotationWrapper.hasHiddenResidues()) {
                String residues = getIntervalResidues(context, sequenceIndex, intervals.get(0), maxLen);
                if (intervals.size() > 1) {
                    // Two single-base intervals are short enough to show both, for example a split
                    // SNP pair; any other multi-interval annotation gets "..." after the first
                    // interval's residues.
                    if (intervals.size() == 2 && intervals.get(0).getLength() == 1 && intervals.get(1).getLength() == 1) {
                        residues += getIntervalResidues(context, sequenceIndex, intervals.get(1), maxLen);
                    } else {
                        residues += "...";
                    }
                }
                // Edit-history annotations never show this line, since their edit description
                // already gives the bases.
                if (residues.length() > 0 && !annotationWrapper.isEditHistory()) {
                    tooltip.append(wrapInBold(residuesLabel + ": ", html)).append(residues).append(nl);
                }
            }

            //Translation
            if (!qualifiersNotToDisplay.contains(automaticTranslationLabel) && totalInputAnnotationLength < 999999) {
                translation = translateAnnotation(context, annotationWrapper, true);
                if (translation != null) {
                    String translationHeader = automaticTranslationLabel + ": ";
                    String translationTipContent = wrapTooltipText(truncateLongText, translation, nl, translationHeader, 120);
                    // The translation line is held back rather than appended, so it can go right
                    // after a translation qualifier or, failing that, near the end.
                    automaticTranslationToDisplay = wrapInBold(translationHeader, html) + translationTipContent + nl;
                }
            }
        }

        //Qualifiers
        for (SequenceAnnotationQualifier q : annotation.getQualifiers()) {
            String label = q.getName();

            // Original Bases for an edit-history annotation was already used in the edit
            // description.
            if (annotationWrapper.isEditHistory() && "Original Bases".equals(label)) {
                //already output this above
                continue;
            }
            // HTML fragment qualifiers bypass every filter; the rest are dropped if listed as
            // hidden, suppressed by a tooltip qualifier, or named with the .hidden_ prefix.
            if (!SequenceViewerFlags.showAllQualifiers && !label.startsWith(".hidden_tooltipHTMLFragment_")) {
                if(Arrays.stream(hiddenQualifierNames).anyMatch(label::equalsIgnoreCase)) {
                    continue;
                }
                if(qualifiersNotToDisplay.contains(label)) {
                    continue;
                }
                if(label.startsWith(".hidden_")) {
                    continue;
                }
            }

            String value = q.getDisplayedValue(html);

            boolean valueIsHTML = q.isValueHtml();
            if(valueIsHTML && html) {
                // A truncated HTML tooltip swaps very long HTML values, over 5000 characters, for
                // their plain-text form so they can be wrapped and cut.
                if(truncateLongText && value.length() > 5000) {
                    value = q.getDisplayedValue(false);
                    valueIsHTML = false;
                }
            }
            if (!valueIsHTML && html) {
                // Plain values that parse as whole numbers get comma formatting; HTML values are
                // left untouched.
                value = formatLargeNumber(value);
            }
            if (linkify && q.getName().equals("Variant ID")) {
                value = linkifySnpId(value);
            }
            if (linkify && isLocationQualifier(q)) {
                // Location qualifiers are linked relative to the selected interval, or the first
                // interval when none is selected.
                value = linkifyIntervalLocations(value, annotation.getInterval(selectedIntervalIndex >= 0 ? selectedIntervalIndex : 0), sequenceIndex, context);
            }
            if(linkify) {
                value = linkifyUngappedLocation(value, annotation.getIntervals(), sequenceIndex, context);
            }

            String translationToDisplayInFirstQualifier = null;
            if (label.equalsIgnoreCase("translation") && automaticTranslationToDisplay != null) {
                // If the annotated value matches the automatic translation, alone or with a
                // trailing stop "*", only the annotated one is shown; otherwise the qualifier is
                // relabelled and the automatic line follows it.
                if (!translation.equals(value) && !translation.equals(value + "*")) {
                    //add both the annotated translation and the automatic one
                    translationToDisplayInFirstQualifier = automaticTranslationToDisplay;
                    label = "Annotated Translation";
                }
                // Cleared either way so the automatic translation is not printed again at the end.
                automaticTranslationToDisplay = null;
            }

            // HTML values are never cut by wrapTooltipText, since splitting them could break tags.
            String wrappedVAlue = wrapTooltipText(truncateLongText && !valueIsHTML, value, nl, label + ": ", 120);

            // The track name placeholder is left as is if the handle has no track.
            if (wrappedVAlue.contains("{TRACK_NAME_URL_ENCODED}")) {
                SequenceViewerAnnotationTrack track = context.annotationManager.getTrack(handle);
                if (track != null) {
                    wrappedVAlue = wrappedVAlue.replace("{TRACK_NAME_URL_ENCODED}", URLEncoder.encode(track.getName(), StandardCharsets.UTF_8));
                }
            }
            if (wrappedVAlue.contains("{ANNOTATION_NAME_URL_ENCODED}")) {
                wrappedVAlue = wrappedVAlue.replace("{ANNOTATION_NAME_URL_ENCODED}", URLEncoder.encode(annotation.getName(), StandardCharsets.UTF_8));
            }

            if (html) {
                wrappedVAlue = LabelFormatter.formatPath(wrappedVAlue);
            }
            // A Primary Match is marked when the annotation also has an Alternative Match value.
            if (html && label.equalsIgnoreCase("Primary Match") && !annotation.getQualifierValue("Alternative Match").isEmpty()) {
                wrappedVAlue = TooltipMarkers.alternativeMatchPrefix + wrappedVAlue;
            }
            // This check comes after the value has been worked on, so Methylation qualifiers are
            // prepared but never appended.
            if (label.equalsIgnoreCase("Methylation")) {
                //methylation qualifiers are not shown
                continue;
            }
            // HTML fragment qualifiers are added raw, without a label.
            if (label.startsWith(".hidden_tooltipHTMLFragment_")) {
                tooltip.append(wrappedVAlue).append(nl);
            } else if (html && valueIsHTML) {
                // nobr keeps the label and the HTML value on one line.
                tooltip.append("<nobr>").append(wrapInBold(label + ": ", html)).append(wrappedVAlue).append("</nobr>").append(nl);
            } else {
                tooltip.append(wrapInBold(label + ": ", html)).append(wrappedVAlue).append(nl);
            }
            // The automatic translation, when it differs from the annotated one, is placed right
            // under it.
            if (translationToDisplayInFirstQualifier != null) {
                tooltip.append(translationToDisplayInFirstQualifier);
            }

        }

        appendAlignmentDetails(tooltip, html, nl, annotation, handle);

        // Codon Applied to Sequence
        if (annotation.getType().equals("Optimized Codon")) {
            String name = annotation.getName();
            if (!qualifiersNotToDisplay.contains(codonAppliedLabel) && !name.isEmpty()) {
                String codon = annotation.getIntervals().stream()
                    .map(i -> getIntervalResidues(context, sequenceIndex, i, 3))
                    .collect(Collectors.joining());
                boolean codonApplied = codon.equals(name);
                tooltip.append(wrapInBold(codonAppliedLabel + ": ", html)).append(codonApplied ? "Yes" : "No");
                tooltip.append(nl);
            }
        }

        //Active Link Note:
        if(context.isActivelyLinked(sequenceIndex)) {
            // The note appears only for actively linked rows where the annotation was added to
            // this child document.
            boolean addedToChild = annotation.isAddedToActivelyLinkedChild(context.getDocument(sequenceIndex, false, false).getURN());
            if (addedToChild) {
                tooltip.append(wrapInBold("Active Link Note: ", html))
                        .append("This annotation was added or modified only on this sequence, and it is actively linked").append(nl)
                        .append("to its parent. If the parent document residues are modified, this annotation may disappear.");
                if (html) {
                    tooltip.append(" ").append(ActiveLinksHelp.getHelpLink("Details"));
                }
                tooltip.append(nl);
            }
        }

        // A translation not already placed beside a translation qualifier is appended here.
        if (automaticTranslationToDisplay != null) {
            tooltip.append(automaticTranslationToDisplay);
        }

        if (annotationWrapper.hasAdditionalTooltip()) {
            tooltip.append(context.additionalTooltipProvider.getAdditionalTooltip(annotationWrapper, html, nl));
        }
        tooltip.append(html ? "</html>" : "");

        String result = tooltip.toString();
        // Linking of plain URLs runs on the finished text, after all other links have been built.
        if (linkify) {
            result = UrlLinker.linkify(result);
        }
        // Very long tooltips are logged at fine level with their qualifier count.
        if (result.length() > 10000) {
            Logs.fine("tooltip of length " + result.length() + " for #qualifiers=" + annotation.getQualifiers().size());
        }
        return result;
    }

    private static String linkifyUngappedLocation(String value, List<SequenceAnnotationInterval> intervals, int sequenceIndex, SequenceViewerContext context) {
        // Parses a reference holding an interval index and offsets from its ends; text with no
        // reference is returned unchanged.
        UngappedLocationReference m = UngappedLocationReference.parse(value);
        if(m == null) {
            return value;
        }
        int gappedIndex = m.getIntervalIndex();
        if(gappedIndex >= 0 && gappedIndex < intervals.size()) {
            SequenceAnnotationInterval interval = intervals.get(gappedIndex);
            // The offsets shift the chosen interval's ends, so interval 100..200 with offsets 5
            // and -10 gives 105..190.
            SequenceAnnotationInterval ungappedInterval = new SequenceAnnotationInterval(interval.getFrom() + m.getFromOffset(), interval.getTo() + m.getToOffset());
            String id = "ungapped_" + context.sequenceNames.getName(sequenceIndex) + ":" + ungappedInterval.asInterval().toString();
            // The link id uses the shifted interval on the unmapped axis under an "ungapped_"
            // prefix, while the link text shows the same interval mapped to editor coordinates.
            String link = createLocationAnchor(describeInterval(convertInterval(context, sequenceIndex, ungappedInterval, false), true), id);
            // Recursing on the text after the match links each further reference in the same
            // value.
            return m.getTextBefore() + link + linkifyUngappedLocation(m.getTextAfter(), intervals, sequenceIndex, context);
        }
        return null;
    }

    /**
     * Renders every alignment stored in hidden qualifiers as a small fixed-width block, with an
     * Open Alignment link in HTML whose index i selects the alignment.
     */
    private static void appendAlignmentDetails(StringBuilder sb, boolean html, String nl, SequenceAnnotation annotation, AnnotationHandle handle) {
        List<SequenceAlignmentDocument> al = annotation.getAlignmentsFromHiddenQualifiers();
        String space = html ? "&nbsp;" : " ";

        for (int i = 0; i < al.size(); i++) {
            SequenceAlignmentDocument align = al.get(i);
            boolean isNucAlignment = align.getSequenceType() == SequenceType.NUCLEOTIDE;
            int contigReferenceSequenceIndex = align.getContigReferenceSequenceIndex();
            int maxLen = 0;
            // The longest sequence name sets the padding width so residue columns line up.
            for (SequenceDocument seq : align.getSequences()) {
                maxLen = Math.max(maxLen, seq.getName().length());
            }

            // Open Alignment link
            sb.append(wrapInBold(align.getName() + ": ", html));

            if(html) {
                String url = com.nordedex.plugins.sequenceviewer.SequenceViewerToolTips.createViewAlignmentLink(handle, i);
                sb.append("<a href=\"").append(url).append("\">Open Alignment</a>");

                sb.append("<br><code><small>");
            } else {
                sb.append("\n");
            }



            List<SequenceDocument> seqs = align.getSequences();
            List<StringBuilder> seqLines = new ArrayList<>();
            List<SequenceCharSequence> seqMaps = new ArrayList<>();
            for (SequenceDocument seq : align.getSequences()) {
                seqLines.add(new StringBuilder());
                seqMaps.add(seq.getCharSequence());
            }
            // Column count is taken from the first sequence; all rows are read at the same
            // columns, so they must be at least that long.
            int length = align.getSequence(0).getSequenceLength();
            int LEN = 40;
            for (int j = 0; j < length; j++) {
                // Alignments longer than 83 columns show the first 40, "...", and the last 40: for
                // length 100 the jump sets j to 59, the loop adds one, and columns 60 to 99
                // follow.
                if (j == LEN && LEN * 2 + 3 < length) {
                    for (StringBuilder seqLine : seqLines) {
                        seqLine.append("...");
                    }
                    j = length - LEN - 1;
                    continue;
                }
                // A column counts as differing when any row does not match the first row.
                boolean same = true;
                for (SequenceCharSequence seqMap : seqMaps) {
                    if (!basesMatch(seqMap.charAt(j), seqMaps.get(0).charAt(j), isNucAlignment)) {
                        same = false;
                    }
                }
                for (int k = 0; k < seqMaps.size(); k++) {
                    SequenceCharSequence seqMap = seqMaps.get(k);
                    boolean isDiff=false;
                    // With a contig reference only rows that differ from the reference are
                    // highlighted and the reference row never is; otherwise every row in a
                    // differing column is highlighted.
                    if (contigReferenceSequenceIndex >= 0) {
                        isDiff = k != contigReferenceSequenceIndex && !basesMatch(seqMap.charAt(j), seqMaps.get(contigReferenceSequenceIndex).charAt(j), isNucAlignment);
                    } else  {
                        isDiff = !same;
                    }
                    String residue = "" + seqMap.charAt(j);
                    // End gaps are drawn as blank space and never highlighted.
                    if(seqMap.isEndGap(j)) {
                        residue = space;
                        isDiff = false;
                    }

                    // Highlighting is HTML markup, so plain output drops it.
                    if (!html) {
                        isDiff = false;
                    }
                    if (isDiff) {
                        seqLines.get(k).append("<b><font color=red>");
                    }

                    seqLines.get(k).append(residue);

                    if (isDiff) {
                        seqLines.get(k).append("</font></b>");
                    }
                }
            }
            for (int j = 0; j < seqs.size(); j++) {
                SequenceDocument seq = seqs.get(j);
                // Each row is a leading space, the name padded to the longest name, a space, then
                // its residue text.
                sb.append(space + seq.getName() + CharSequenceUtilities.repeatedCharSequence(space, maxLen - seq.getName().length()).toString()).append(" ");
                sb.append(seqLines.get(j));
                sb.append(nl);
            }
            if(html) {
                sb.append("</small></code>");
            }
        }
    }

    /**
     * In nucleotide alignments U and T are treated as equal, each keeping its case, so U matches T
     * but u does not match T.
     */
    private static boolean basesMatch(char base, char base1, boolean isNucAlignment) {
        if (isNucAlignment) {
            return toDnaBase(base) == toDnaBase(base1);
        } else {
            return base == base1;
        }
    }

    private static char toDnaBase(char c) {
        if (c == 'U') {
            c = 'T';
        } else if (c == 'u') {
            c = 't';
        }
        return c;
    }

    /**
     * Only values longer than 3 characters whose second and third characters are digits are tried;
     * the first is not checked, so a leading sign can pass.
     */
    private static String formatLargeNumber(String valString) {
        String value = valString;
        if (value != null && value.length() > 3
                && Character.isDigit(value.charAt(1))
                && Character.isDigit(value.charAt(2))) {
            try {
                // Any value Long.parseLong rejects, such as "12abc", is kept as it is.
                value = StringUtilities.commaFormat(Long.parseLong(value));
            } catch (NumberFormatException e) {
                //not a number, keep the value as it is
            }
        }
        return value;
    }

    private static String createPropertiesLink(SequenceViewerAnnotationTrack track, String text) {
        // The editTrackProperties link carries the track id for the viewer's link handler.
        return "<a href=\"editTrackProperties:" + track.getId() + "\">" + text + "</a>";
    }

    /**
     * These three qualifier names hold location text that linkifyIntervalLocations can turn into
     * links.
     */
    private static boolean isLocationQualifier(SequenceAnnotationQualifier q) {
        return q.getName().equals("All Locations") ||
                q.getName().equals("Junction Source") ||
                q.getName().equals("Junction Destination");
    }

    private static String createLocationLink(String text, SequenceAnnotationInterval interval, int sequenceIndex, SequenceViewerContext context) {
        // The id is the sequence name joined to the interval's text, so the link targets that span
        // of this sequence.
        String id = context.sequenceNames.getName(sequenceIndex) + ":" + interval.asInterval().toString();
        return createLocationAnchor(text, id);
    }

    /**
     * Splits on ";", trims each part and drops empty parts.
     */
    private static final Splitter semicolonSplitter = Splitter.on(";").trimResults().omitEmptyStrings();

    private static String linkifyIntervalLocations(String value, SequenceAnnotationInterval interval, int sequenceIndex, SequenceViewerContext context) {
        // Without a specific row there is no sequence name to build links from, so the value is
        // returned as is.
        if(sequenceIndex < 0) {
            return value;
        }
        StringBuilder sb = new StringBuilder();
        int length = interval.getLength();

        // In an alignment the length and ends are recomputed from gapped positions so they compare
        // with positions quoted in the same coordinates; any unmappable value leaves the original.
        if(length >= 1 && context.isAlignment()) {
            if(length > 1) {
                int gappedLength = context.sequenceData.getLengthBetween(sequenceIndex, interval.getMinimumIndex() - 1, interval.getMaximumIndex() - 1, null);
                if(gappedLength != Integer.MIN_VALUE) {
                    length = gappedLength;
                }
            }

            int startThisSequence = context.sequenceData.getSequencePosition(sequenceIndex, interval.getMinimumIndex() - 1, null);
            int endThisSequence = context.sequenceData.getSequencePosition(sequenceIndex, interval.getMaximumIndex() - 1, null);
            if(startThisSequence != Integer.MIN_VALUE && endThisSequence != Integer.MIN_VALUE) {
                interval = new SequenceAnnotationInterval(startThisSequence + 1, endThisSequence + 1);
            }
        }
        for(String part : semicolonSplitter.splitToList(value)) {

            if(sb.length() > 0) {
                sb.append("; ");
            }
            String id = "";
            // Only parts ending in + or - are treated as a position with a direction; others stay
            // plain text.
            if(part.endsWith("+") || part.endsWith("-")) {
                int lastColon = part.lastIndexOf(":");
                String defaultLocus = context.sequenceNames.getName(sequenceIndex);
                String locus = defaultLocus;
                String start = part;
                // A part may name its locus before the last colon; without one the current
                // sequence name is used.
                if(lastColon >= 0) {
                    locus = part.substring(0, lastColon);
                    start = part.substring(lastColon + 1);
                }
                try {
                    // Index of the final sign character, which is cut off before parsing.
                    int dir = start.length() - 1;
                    int start1Based = Integer.parseInt(start.substring(0, dir).replace(",", ""));
                    Interval partInterval;
                    if(part.endsWith("+")) {
                        // A part "chr1:1,234+" with length 10 gives locus chr1 and the 0-based
                        // interval from 1233 to 1243; a trailing - runs the other way.
                        partInterval = new Interval(start1Based - 1, start1Based - 1 + length);
                    } else {
                        partInterval = new Interval(start1Based - 1, start1Based - 1 - length);
                    }
                    // The number is reformatted, and the locus is shown only when it is not the
                    // current sequence.
                    part = StringUtilities.commaFormat(start1Based) + part.substring(part.length() - 1);
                    if(!locus.equals(defaultLocus)) {
                        part = locus + ":" + part;
                    }

                    // The part matching the annotation's own interval in either direction is
                    // bolded.
                    if(partInterval.equals(interval.asInterval()) || partInterval.equals(interval.asInterval().reverse())) {
                        part = wrapInBold(part, true);
                    }

                    id = "ungapped_" + locus + ":" + partInterval.toString();
                } catch(NumberFormatException ex) {
                    //not a valid number
                }
            }
            // A part whose number failed to parse keeps an empty id and is left unlinked.
            if(id.length() > 0) {
                part = createLocationAnchor(part, id);
            }
            sb.append(part);
        }

        return sb.toString();
    }

    private static String createLocationAnchor(String text, String id) {
        // The locationInCurrentDocument link is handled inside the viewer, not by a browser.
        return "<a href=\"locationInCurrentDocument:" + id + "\">" + text + "</a>";
    }

    private static String linkifySnpId(String value) {
        // Only "rs" followed by text Long.parseLong accepts is linked; "rs" alone fails to parse
        // and is returned unchanged.
        if (!value.startsWith("rs")) {
            return value;
        }

        try {
            Long.parseLong(value.substring(2));
        } catch (NumberFormatException e) {
            return value;
        }

        // The id becomes a link to the public SNP reference page at NCBI.
        return "<a href=\"http://www.ncbi.nlm.nih.gov/projects/SNP/snp_ref.cgi?rs=" + value + "\">" + value + "</a>";
    }

    public static String describeEdit(SequenceViewerContext context, SequenceAnnotationWrapper annotation, boolean truncateLongText) {
        // Describes an edit from the first interval and the Original Bases qualifier, compared
        // with the residues now in that span.
        int sequenceIndex = annotation.getSequenceIndex();
        SequenceAnnotationInterval originalInterval = annotation.getInterval(0);
        String originalBases = annotation.getQualifierValue("Original Bases");
        if (truncateLongText && originalBases.length() > maxTruncatedLength) {
            originalBases = originalBases.substring(0, maxTruncatedLength) + "...";
        }
        SequenceCharSequence cs = context.sequenceData.getCharSequence(sequenceIndex);
        // start is 0-based inclusive and end exclusive, so 1-based interval 5..7 reads positions 4
        // to 6.
        int start = originalInterval.getMinimumIndex() - 1;
        int end = originalInterval.getMaximumIndex();

        boolean truncateStart = false;
        boolean truncateEnd = false;
        // Ends outside the sequence are clamped and flagged so "..." shows the cut.
        if (start < 0) {
            truncateStart = true;
            start = 0;
        }
        if (end > cs.length()) {
            truncateEnd = true;
            end = cs.length();
        }

        if (truncateLongText) {
            // Truncated tooltips show at most 21 current residues.
            if (end > start + maxTruncatedLength) {
                truncateEnd = true;
                end = start + maxTruncatedLength;
            }
        }

        // If clamping leaves start after end the range collapses to empty; a negative end is
        // logged and raised to 0 first.
        if(start > end) {
            if(end < 0) {
                Logs.warning("Tooltip generated for annotation with original interval " + originalInterval);
                end = 0;
            }
            start = end;
        }

        String residues = cs.subSequence(start, end).toString().toUpperCase();
        if (truncateStart) {
            residues = "..." + residues;
        }
        if (truncateEnd) {
            residues += "...";
        }

        String text;
        // A between-bases interval means bases were removed; original bases with a span mean a
        // replacement, such as "Replaced A with GTC"; no original bases means an insertion.
        if (originalInterval.isBetweenBases()) {
            text = "Deleted " + originalBases;
        } else if (originalBases.length() > 0) {
            text = "Replaced " + originalBases + " with " + residues;
        } else {
            text = "Inserted "+ residues;
        }
        return text;
    }

    private static void appendLengthInfo(SequenceViewerContext context, int sequenceIndex, StringBuilder tooltip, boolean html, List<SequenceAnnotationInterval> intervals, String nl, int selectedIntervalIndex) {
        // Nothing is written for annotations without intervals.
        if (intervals.size() == 0) {
            return;
        }

        int gappedTotal = 0;
        int ungappedTotal = 0;
        int gappedSelectedIntervalLength = 0;

        for (int i = 0; i < intervals.size(); i++) {
            SequenceAnnotationInterval interval = intervals.get(i);
            // gappedTotal sums the unmapped lengths; in an alignment ungappedTotal sums the mapped
            // lengths.
            gappedTotal += interval.getLength();
            if (context.isAlignment()) {
                SequenceAnnotationInterval convertedInterval = convertInterval(context, sequenceIndex, interval, true);
                // Once any interval fails to map, ungappedTotal stays -1, since the test on a
                // negative total keeps it there.
                if(convertedInterval == null || ungappedTotal < 0) {
                    ungappedTotal = -1;
                } else {
                    ungappedTotal += convertedInterval.getLength();
                }
                // Holds the selected interval's mapped length, or -1 if it cannot be mapped.
                if(i == selectedIntervalIndex) {
                    gappedSelectedIntervalLength = convertedInterval != null ? convertedInterval.getLength() : -1;
                }
            }
        }
        // A zero total, as for between-bases points, writes no length line.
        if(gappedTotal == 0) {
            return;
        }

        // Several intervals give a total line with an interval count, plus a line for the selected
        // interval if any.
        if (intervals.size() > 1) {
            appendLengthLine("Total Length", gappedTotal, ungappedTotal, " (over " + intervals.size() + " intervals)", context, tooltip, html, nl);
            if(selectedIntervalIndex >= 0) {
                appendLengthLine("Interval " + (selectedIntervalIndex + 1) + " Length", intervals.get(selectedIntervalIndex).getLength(), gappedSelectedIntervalLength, "", context, tooltip, html, nl);
            }
        } else {
            appendLengthLine(lengthLabel, gappedTotal, ungappedTotal, "", context, tooltip, html, nl);
        }
    }

    private static void appendLengthLine(String label, int baseCount, int ungappedBaseCount, String suffix, SequenceViewerContext context, StringBuilder tooltip, boolean html, String nl) {
        // In an alignment where the counts differ both are shown, for example "Length: 10" and
        // "Length (with gaps): 12"; an invalid count of -1 drops the first line.
        if (context.isAlignment() && ungappedBaseCount != baseCount) {
            //if ungappedBaseCount == -1, then it is not valid
            if(ungappedBaseCount >= 0) {
                tooltip.append(wrapInBold(label + ": ", html)).append(ungappedBaseCount).append(suffix).append(nl);
            }
            tooltip.append(wrapInBold(label + " (with gaps): ", html)).append(baseCount).append(suffix).append(nl);
        } else {
            tooltip.append(wrapInBold(label + ": ", html)).append(baseCount).append(suffix).append(nl);
        }

    }

    /**
     * wraps <code>originalText</code> to ~<code>wrapLength</code> characters per line.
     *
     * @param truncateText                if true, long text is wrapped and truncated with "..."
     * @param originalText                text to be wrapped
     * @param nl                          "\n" or "<br>"
     * @param shortDescriptionLabel       should be on the first line of the tooltip
     * @param wrapLength                  approximate number of characters per line
     */
    static String wrapTooltipText(boolean truncateText, String originalText, String nl, String shortDescriptionLabel, int wrapLength) {
        String s = originalText;
        // All-uppercase text such as residues uses 75% of the width, so 120 becomes 90.
        if(s.toUpperCase().equals(s)) {
            wrapLength = wrapLength * 3 / 4; //Screen space at 75%
        }

        final int minLength = 10;
        // The first line leaves room for the label but is kept at no less than a third of the
        // width and at least 11; with "Name: " and width 120 it is 114.
        int firstLineLen = wrapLength - shortDescriptionLabel.length();
        if (firstLineLen < wrapLength / 3) {
            firstLineLen = wrapLength / 3;
        }
        if(firstLineLen < minLength) {
            firstLineLen = minLength + 1;
        }

        // Text is only wrapped when asked, longer than the first line, and free of links or URLs
        // near its start, since breaking them would spoil them.
        if (truncateText && s.length() > firstLineLen
                && !s.substring(0, firstLineLen).toLowerCase().contains("<a href=")
                && !s.substring(0, firstLineLen).toLowerCase().contains("http://")
                && !s.substring(0, firstLineLen).toLowerCase().contains("https://")) {
            int maxLines = 20;
            // At width 120 text over 4800 characters is cut to 4797 plus "...".
            int maxLength = wrapLength * maxLines * 2;
            if(s.length() > maxLength) {
                s = s.substring(0, maxLength - 3) + "...";
            }

            int linesWrittenSoFar = 1;
            String text = "";
            // At most 19 breaks are made, since counting starts at 1 and stops at 20.
            while (nl != null && linesWrittenSoFar < maxLines && s.length() > firstLineLen) {
                int break1 = firstLineLen;
                // Searches back for whitespace; if none is found above 10 the line is broken hard
                // at the limit.
                while(break1 > minLength && !Character.isWhitespace(s.charAt(break1))) {
                    break1--;
                }
                if(break1 == minLength) {
                    break1 = firstLineLen;
                }
                int break2 = break1;
                // The space at the break is dropped rather than carried to the next line.
                if(Character.isWhitespace(s.charAt(break1))) {
                    break2++;
                }

                // An existing newline before the limit wins, with a preceding carriage return
                // dropped from the line.
                int newLine = s.indexOf('\n');
                if(newLine >= 0 && newLine < firstLineLen) {
                    break1 = newLine;
                    if(break1 > 0 && s.charAt(break1 - 1) == '\r') {
                        break1--;
                    }
                    break2 = newLine + 1;
                }

                // An existing "<br>" before the limit wins over both, and its four characters are
                // consumed.
                int newLine2 = s.toLowerCase().indexOf("<br>");
                if(newLine2 >= 0 && newLine2 < firstLineLen) {
                    break1 = newLine2;
                    break2 = newLine2 + 4;
                }

                text += s.substring(0, break1) + nl;
                s = s.substring(break2);
                // Lines after the first use the full width.
                firstLineLen = wrapLength;
                linesWrittenSoFar++;
            }
            // What is left after the last break is cut with "..." if still too long.
            if(s.length() > firstLineLen) {
                s = s.substring(0, firstLineLen - 3) + "...";
            }
            s = text + s;
        }

        return s;
    }

    /**
     * @param makeBold if true, the <code>text</code> will be wrapped in HTML bold tags
     * @param text the text to format
     * @return text possibly in bold
     */
    static String wrapInBold(String text, boolean makeBold) {
        // Tags are added only for HTML output, so plain tooltips keep bare labels.
        if (makeBold) {
            return "<b>" + text + "</b>";
        } else {
            return text;
        }
    }

    public static String translateAnnotation(SequenceViewerContext context, SequenceAnnotationWrapper annotation, boolean truncateLongText) {
        String translation;

        // Protein documents and restriction sites never get a translation.
        if (context.isProtein() || annotation.getType().equals("potential restriction site")) {
            return null;
        }

        // A genetic code taken from the annotation wins; otherwise nucleotide CDS and ORF
        // annotations use the code chosen in the translation options.
        GeneticCode geneticCode = SequenceExtractionUtilities.getGeneticCode(annotation.getSequenceAnnotation());

        if (geneticCode == null) {
            // apply the preferred genetic code to CDS and ORF annotations
            if (context.isNucleotide() && (annotation.getType().equalsIgnoreCase("CDS")  || annotation.getType().equalsIgnoreCase("ORF"))) {
                geneticCode = context.translationOptions.geneticCodeOption.getGeneticCode();
            }
        }
        if (geneticCode == null) {
            return null;
        }

        // Index -1 is the consensus row, which cannot be read until calculated.
        if (annotation.getSequenceIndex() == -1 && !context.consensus.isCalculated()) {
            return calculatingText;
        }

        SequenceCharSequence cs = context.sequenceData.getCharSequence(annotation.getSequenceIndex());
        if (cs.length() == 0) {
            return null;
        }
        ExtractedSequence sequenceToTranslate = extractCodingSequence(cs, context.isCircular(annotation.getSequenceIndex()), annotation);
        // Translation is told the coding sequence is complete only when its start was not
        // truncated.
        translation = Utils.translateCharSequence(sequenceToTranslate.sequence, geneticCode, sequenceToTranslate.complete);

        boolean startTruncated = sequenceToTranslate.isStartTruncated();
        boolean endTruncated = sequenceToTranslate.isEndTruncated();

        // The ellipses mark translations of truncated coding sequences when short output is
        // wanted.
        if (truncateLongText && startTruncated) {
            translation = "..." + translation;
        }
        if (truncateLongText && endTruncated) {
            translation += "...";
        }
        return translation;
    }

    public static ExtractedSequence extractCodingSequence(SequenceCharSequence fullSequence, boolean isCircular, SequenceAnnotationWrapper annotation) {
        if(isCircular) {
            // Circular sequences are tripled so intervals past the origin can be read.
            fullSequence = SequenceCharSequence.valueOf(CharSequenceUtilities.repeatedCharSequence(fullSequence, 3));
        }
        StringBuilder extractedSequence = new StringBuilder();
        int numIntervals = annotation.getNumberOfIntervals();
        boolean startTruncated = false;
        boolean endTruncated = false;
        int offsetBases = annotation.getCodonStartOffset();
        boolean anyTruncatedIntervals = false;

        // firstNonGapIndex and lastNonGapIndex bound the residues in 1-based terms; for "--ACGT--"
        // they are 3 and 6.
        int firstNonGapIndex = fullSequence.getLeadingGapsLength() + 1;
        int lastNonGapIndex = fullSequence.getTrailingGapsStartIndex();
        if(fullSequence.isAllGaps()) {
            numIntervals = 0;
        }

        for (int i = 0; i < numIntervals; i++) {
            SequenceAnnotationInterval origInterval = annotation.getInterval(i);
            // Any direction other than rightToLeft is read as forward.
            boolean directedRight = origInterval.getDirection() != SequenceAnnotationInterval.Direction.rightToLeft;
            boolean minTruncation = origInterval.isTruncatedAtMinimumIndex() || origInterval.getMinimumIndex() < firstNonGapIndex;
            boolean maxTruncation = origInterval.isTruncatedAtMaximumIndex() || origInterval.getMaximumIndex() > lastNonGapIndex;
            // The 5' end is the minimum for forward intervals and the maximum for reverse ones;
            // either end is truncated if flagged or lying outside the residues.
            boolean fivePrimeTruncation = directedRight ? minTruncation : maxTruncation;
            boolean threePrimeTruncation = directedRight ? maxTruncation : minTruncation;
            if(fivePrimeTruncation) {
                anyTruncatedIntervals = true;
                // The start counts as truncated only if no bases were taken before this interval.
                if(extractedSequence.length() == 0) {
                    startTruncated = true;
                }
            }
            // Overwritten each time, so only the last interval processed decides end truncation.
            endTruncated = threePrimeTruncation;

            if (origInterval.getMaximumIndex() >= firstNonGapIndex && origInterval.getMinimumIndex() <= lastNonGapIndex) {
                //annotation overlaps sequence
                int nTrimmedOff = directedRight ? firstNonGapIndex - origInterval.getMinimumIndex() : origInterval.getMaximumIndex() - lastNonGapIndex;
                if (nTrimmedOff > 0) {
                    //round up to a whole codon
                    int modulusI = nTrimmedOff % 3;
                    if (modulusI > 0) {
                        nTrimmedOff += 3 - modulusI;
                    }
                    if (origInterval.getLength() <= nTrimmedOff) {
                        // An interval no longer than the trim has nothing left to read, and
                        // processing stops.
                        break;
                    }
                    if(directedRight) {
                        origInterval = origInterval.truncate(origInterval.getMinimumIndex() + nTrimmedOff, origInterval.getMaximumIndex());
                        if(origInterval.getMinimumIndex() > lastNonGapIndex) {
                            break;
                        }
                    } else {
                        origInterval = origInterval.truncate(origInterval.getMinimumIndex(), origInterval.getMaximumIndex() - nTrimmedOff);
                        if(origInterval.getMaximumIndex() < firstNonGapIndex) {
                            break;
                        }
                    }
                }

                // The 3' end is clamped to the residues without rounding, as only the start
                // decides the frame.
                if (directedRight && origInterval.getMaximumIndex() > lastNonGapIndex) {
                    origInterval = origInterval.truncate(origInterval.getMinimumIndex(), lastNonGapIndex);
                }
                if(!directedRight && origInterval.getMinimumIndex() < firstNonGapIndex) {
                    origInterval = origInterval.truncate(firstNonGapIndex, origInterval.getMaximumIndex());
                }
                // The subSequence call turns the 1-based closed interval into a 0-based half-open
                // range; gaps are removed and reverse intervals reverse-complemented.
                CharSequence bases = SequenceUtilities.removeGaps(fullSequence.subSequence(origInterval.getMinimumIndex() - 1, origInterval.getMaximumIndex()));
                if(!directedRight) {
                    bases = SequenceUtilities.reverseComplement(bases);
                }
                // The codon start offset is used up across intervals, so offset 2 before a 1-base
                // interval skips that interval and leaves 1 for the next.
                if (offsetBases > 0) {
                    if (offsetBases > bases.length()) {
                        offsetBases -= bases.length();
                        //entire interval lies before the start offset
                        continue;
                    } else {
                        bases = bases.subSequence(offsetBases, bases.length());
                        offsetBases = 0;
                    }
                }

                // After any truncation later bases can be masked as N when the translation setting
                // asks for it.
                if (anyTruncatedIntervals && SequenceViewerBaseTranslation.maskExonsAfterTruncation()) {
                    //replace with Ns because we can't translate exons if any of the previous exons are missing
                    bases = CharSequenceUtilities.repeatedCharSequence("N", bases.length());
                }
                extractedSequence.append(bases);
                // A 3' truncation here counts for all later intervals.
                if (threePrimeTruncation) {
                    anyTruncatedIntervals = true;
                }
            } else {
                if (extractedSequence.length() == 0) {
                    // the annotation is totally upstream of the visual representation - so it needs a calculation of the offset
                    startTruncated = true;
                    // An interval wholly before the residues sets how many bases to skip to reach
                    // the next codon: length 50 with offset 0 gives (50+3-0)%3=2, so offset 1;
                    // with offset 1 it gives offset 2.
                    int modulusOffset = (origInterval.getLength() + 3 - offsetBases) % 3;
                    if (modulusOffset > 0) {
                        offsetBases = 3 - modulusOffset;
                    } else {
                        offsetBases = 0;
                    }
                }
            }
        }
        String extractedSeqString = extractedSequence.toString();
        //if the entire sequence is 50 bases long and annotation is only interval 51-53 then it is totally truncated
        //then startTruncated above gets set to true and the annotation length is fine so endTruncation is also set
        //but it is more logical for the annotation should just saying partially truncated where the missing sequence is
        if (startTruncated && extractedSeqString.isEmpty()) {
            endTruncated = false;
        }

        // complete is the inverse of startTruncated and becomes the complete flag passed to
        // translation.
        return new ExtractedSequence(extractedSeqString, !startTruncated, startTruncated, endTruncated);
    }


    /**
     * Holds the result of extractCodingSequence; fields are set once in the constructor and have
     * no setters.
     */
    public static class ExtractedSequence {
        private String sequence;
        private boolean complete;
        private boolean startTruncated;
        private boolean endTruncated;

        public ExtractedSequence(String extractedSequence, boolean complete, boolean startTruncated, boolean endTruncated) {
            this.sequence = extractedSequence;
            this.complete = complete;
            this.startTruncated = startTruncated;
            this.endTruncated = endTruncated;
        }

        public String getSequence() {
            return sequence;
        }

        public boolean isStartTruncated() {
            return startTruncated;
        }

        public boolean isEndTruncated() {
            return endTruncated;
        }

        public boolean isComplete() {
            return complete;
        }
    }
}
