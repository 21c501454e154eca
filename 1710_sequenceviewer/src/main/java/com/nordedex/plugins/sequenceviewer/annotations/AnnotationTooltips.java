/*
 * Builds the hover text for a sequence annotation in HTML or plain form, and derives the automatic
 * protein translation shown in it. buildTooltip drives everything: it looks up the annotation
 * through the context's registry, then appends the name and type (or an edit summary), track,
 * lengths, intervals, residue preview, qualifiers, embedded alignments and notes, calling the
 * helpers below for formatting and links. Positions move between an annotation's 1-based intervals
 * and the context's sequence map through toAlignedIndex and translateInterval, which signal an
 * unmappable position with Integer.MIN_VALUE. translateAnnotation hands the bases collected by
 * extractCodingSequence, which keeps the reading frame, to the genetic-code translator. The outer
 * class's methods are all static and keep no state between calls.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.common.operations.ActiveLinksHelp;
import com.nordedex.geneious.common.qualifiers.QualifierLocation;
import com.nordedex.geneious.common.qualifiers.QualifierMarkers;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.SequenceViewerToolTips;
import com.nordedex.plugins.sequenceviewer.TooltipHtmlUtils;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerBaseTranslation;
import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import jebl.evolution.sequences.GeneticCode;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.Utils;

public class AnnotationTooltips {
    /**
     * Residue preview length in tooltip mode, and the cut-off for the recorded bases shown by
     * describeEdit; e.g. 30 recorded bases become their first 21 plus '...'.
     */
    static final int PREVIEW_LENGTH = 21;
    /**
     * Residue preview length used when buildTooltip is not in tooltip mode; the same figure
     * appears as a literal where buildTooltip logs an oversized result.
     */
    static final int MAX_TOOLTIP_LENGTH = 10000;
    /**
     * Placeholder returned by translateAnnotation instead of a translation while the sequence at
     * index -1 has not finished loading.
     */
    public static final String CALCULATING_TEXT = "Calculating...";

    static final String EDITING_HISTORY_LABEL = "Editing History";
    /**
     * Except for the editing-history label, these labels double as keys: if an annotation carries
     * a '.hidden_SequenceViewerToolTip' qualifier whose value equals the label, buildTooltip omits
     * that line.
     */
    private static final String BASES_LABEL = "Bases";
    private static final String RESIDUES_LABEL = "Residues";
    private static final String NAME_LABEL = "Name";
    private static final String TYPE_LABEL = "Type";
    private static final String LENGTH_LABEL = "Length";
    private static final String CODON_APPLIED_LABEL = "Codon Applied to Sequence";
    private static final String AUTOMATIC_TRANSLATION_LABEL = "Automatic Translation";
    private static final String TRACK_LABEL = "Track";

    /**
     * Matched case-insensitively and never listed among the other qualifiers; 'created by' and
     * 'modified by' are instead folded into the parenthesised note after the type.
     */
    private static final String[] SKIPPED_QUALIFIERS = {"created by", "modified by", "annotation group"};

    /**
     * Maps a 0-based index of the given sequence through context.sequenceMap and then
     * context.convertIndex; an index sequenceMap cannot map yields Integer.MIN_VALUE, returned
     * before convertIndex is reached so callers can test for it.
     */
    public static int toAlignedIndex(SequenceViewerContext context, int sequenceIndex, int index) {
        int alignedIndex = context.sequenceMap.alignedIndex(sequenceIndex, index, null);
        if (alignedIndex == Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        return context.convertIndex(sequenceIndex, index, alignedIndex, null);
    }

    /**
     * Converts a 1-based annotation interval into mapped coordinates by passing both ends through
     * toAlignedIndex. If either end cannot be mapped the caller chooses the outcome: null, or the
     * interval unchanged. The mapping may flip the order of the ends, in which case the direction
     * is reversed and the truncation flags are swapped so each flag stays with its end.
     */
    static SequenceAnnotationInterval translateInterval(SequenceViewerContext context, int sequenceIndex, SequenceAnnotationInterval interval, boolean returnNullIfUnmapped) {
        // Annotation intervals are 1-based and inclusive; subtracting 1 gives the 0-based index
        // the sequence map works with, and the increment below restores the 1-based form.
        int min = toAlignedIndex(context, sequenceIndex, interval.getMinimumIndex()-1);
        int max = toAlignedIndex(context, sequenceIndex, interval.getMaximumIndex()-1);
        if(min == Integer.MIN_VALUE || max == Integer.MIN_VALUE) {
            return returnNullIfUnmapped ? null : interval;
        }
        min++; max++;

        boolean truncatedAtMinimumIndex = interval.isTruncatedAtMinimumIndex();
        boolean truncatedAtMaximumIndex = interval.isTruncatedAtMaximumIndex();
        // A between-bases interval has minimum one greater than maximum, e.g. min 6 and max 5
        // marks the point between bases 5 and 6; it covers no residues, so it is rebuilt from a
        // single mapped position rather than from both ends.
        if(interval.getMinimumIndex() == interval.getMaximumIndex()+1) {
            SequenceAnnotationInterval.Direction direction = interval.getDirection();
            // Normally the mapped max stays below the mapped min; if the mapping inverted them,
            // the ends are swapped and the direction reversed so min is again the larger value.
            if(max > min) {
                direction = direction.reverse();
                int temp = max;
                max = min;
                min = temp;
            }
            // If sequenceMap reports a gap at the interval's minimum index, the point is placed
            // just after the mapped max (max+1, max); otherwise just before the mapped min (min,
            // min-1).
            if(context.sequenceMap.isGap(sequenceIndex, interval.getMinimumIndex()-1)){
                return new SequenceAnnotationInterval(max + 1, max, direction);
            } else {
                return new SequenceAnnotationInterval(min, min-1, direction);
            }
        }
        // Order kept: direction and truncation flags carry over as they are. Order inverted: the
        // ends are swapped, the direction reversed and the two truncation flags exchanged, because
        // the end that was the minimum is now the maximum.
        if(max >= min) {
            return new SequenceAnnotationInterval(min, max, interval.getDirection(), truncatedAtMinimumIndex, truncatedAtMaximumIndex);
        } else {
            return new SequenceAnnotationInterval(max, min, interval.getDirection().reverse(), truncatedAtMaximumIndex, truncatedAtMinimumIndex);
        }
    }

    /**
     * Formats an interval for display: a between-bases point as 'between A and B', a single base
     * as its comma-formatted index with a strand mark, and anything longer through the interval's
     * own toString with both of its flags set to true.
     */
    static String describeInterval(SequenceAnnotationInterval interval, boolean showHtml) {
        if(interval.getMinimumIndex() == interval.getMaximumIndex()+1) {
            return "between " + interval.getMaximumIndex() + " and " + interval.getMinimumIndex();
        }

        // Single-base case: a right-directed base gets a trailing '+', a left-directed one '-',
        // and an undirected one no mark.
        if(interval.getMinimumIndex() == interval.getMaximumIndex()) {
            String intStr = StringUtilities.commaFormat(interval.getMinimumIndex());
            if(interval.getDirection().isDirectedRight()) {
                intStr += "+";
            } else if(interval.getDirection().isDirectedLeft()) {
                intStr += "-";
            }
            return intStr;
        }

        String intervalString =  interval.toString(true, true);
        // In HTML mode any angle brackets in the interval string are escaped so the tooltip
        // renderer shows them instead of parsing them as tags.
        if(showHtml) {
            intervalString = intervalString.replace("<", "&lt;").replace(">", "&gt;");
        }
        return intervalString;
    }

    /**
     * Reads the residues an interval covers, capped at maxLength by the interval's getResidues.
     * For sequence index -1 or the last index in sequenceRange, a sequence longer than the
     * context's maximum display length is first cut to that length; that cut, and any circular
     * sequence, is repeated three times so interval indices past the nominal end still land on
     * characters.
     */
    public static String getResiduesText(SequenceViewerContext context, int sequenceIndex, SequenceAnnotationInterval interval, int maxLength) {
        CharSequence residues = context.sequenceMap.getResidues(sequenceIndex);
        if(context.getMaxDisplayLength() > 0 && (sequenceIndex == -1 || sequenceIndex == context.sequenceRange.getLastIndex())) {
            if(residues.length() > context.getMaxDisplayLength()) {
                residues = CharSequenceUtilities.repeatedCharSequence(residues.subSequence(0, context.getMaxDisplayLength()), 3);
            }
        }
        if(context.isCircular(sequenceIndex)) {
            residues = CharSequenceUtilities.repeatedCharSequence(residues, 3);
        }
        return interval.getResidues(residues, maxLength, context.isNucleotide()).toString();
    }

    /**
     * Assembles the full tooltip for one annotation location. html chooses between markup with
     * <br> breaks and plain text with newlines; tooltipMode shortens residue previews, wraps and
     * truncates long text and windows the interval list; makeLinks adds interval, location, track
     * and variant links and runs the result through TooltipSanitizer. A non-negative
     * intervalIndexOfInterest picks the interval to highlight and describe separately. Sections
     * are appended in a fixed order, and the line breaks between them depend on which sections are
     * hidden.
     */
    public static String buildTooltip(SequenceViewerContext context, final AnnotationLocation location, int intervalIndexOfInterest, boolean html, boolean tooltipMode, boolean makeLinks) {
        // Target line width, in characters, passed to wrapText for the name, the automatic
        // translation and each qualifier value.
        int wordWrapWidth = 120;

        int sequenceIndex = location.getSequenceIndex();
        SequenceAnnotationWrapper wrapper = context.annotationRegistry.getWrapper(location);
        SequenceAnnotation annotation = wrapper.getSequenceAnnotation();
        // Collects the values of all '.hidden_SequenceViewerToolTip' qualifiers (name matched
        // ignoring case); each value names a label or qualifier whose line is left out, e.g. a
        // value of 'Length' suppresses the single-interval length line.
        Set<String> hiddenQualifierNames = annotation.getQualifiers().stream().filter(q -> q.getName().equalsIgnoreCase(".hidden_SequenceViewerToolTip")).map(SequenceAnnotationQualifier::getValue).collect(Collectors.toSet());
        StringBuilder tooltip = new StringBuilder(html ? "<html>" : "");
        String lineBreak = html ? "<br>" : "\n";

        String residuesTitle = context.isNucleotide() ? BASES_LABEL : RESIDUES_LABEL;
        // name
        if(wrapper.isEdit() && annotation.getIntervals().size() == 1) {
            // An edit annotation with a single interval replaces the name and type lines with a
            // one-line edit summary; no break is appended here, the break after the type section
            // below ends this line too.
            String editText = describeEdit(context, wrapper, tooltipMode);
            tooltip.append(bold(EDITING_HISTORY_LABEL + ": ", html)).append(editText);
        } else {
            if(!hiddenQualifierNames.contains(NAME_LABEL)) {
                String label = NAME_LABEL + ": ";
                // The name is wrapped against the width left after its label, and in HTML mode an
                // 'rs'-plus-digits name becomes a dbSNP link even when makeLinks is false.
                String name = wrapText(tooltipMode, annotation.getName(), lineBreak, label, wordWrapWidth);
                if(html) {
                    name = linkifyDbSnp(name);
                }
                tooltip.append(bold(label, html)).append(name).append(lineBreak);
            }
            if(!hiddenQualifierNames.contains(TYPE_LABEL)) {
                String type = annotation.getType();
                // The type line shows the track group's display name, adding the raw type in
                // parentheses only when they differ ignoring case, e.g. a group named 'Genes' for
                // type 'gene' prints 'Genes (gene)'.
                AnnotationTrackGroup trackGroup = context.annotationRegistry.getGroupForType(type);
                String typeLabel = trackGroup.displayName;
                if(!trackGroup.displayName.equalsIgnoreCase(type)) {
                    typeLabel = typeLabel + " (" + type + ")";
                }
                tooltip.append(bold(TYPE_LABEL + ": ", html)).append(typeLabel);
            }
        }

        // A 'modified by' qualifier takes precedence over any 'created by', whatever their order,
        // and among several of the same kind the last wins; e.g. [created by A, modified by B] and
        // [modified by B, created by A] both give 'Modified by B'.
        String createdModifiedLabel = null;
        boolean foundCreated = false;
        for(SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
            if(qualifier.getName().equals("created by") && !foundCreated) {
                createdModifiedLabel = "Created by " + qualifier.getValue();
            } else if(qualifier.getName().equals("modified by")) {
                createdModifiedLabel = "Modified by " + qualifier.getValue();
                foundCreated = true;
            }
        }
        if(createdModifiedLabel != null) {
            tooltip.append(" (").append(createdModifiedLabel).append(")");
        }

        // Ends the type (or edit summary) line; when the type is hidden and there is no creator
        // note, no break is added here.
        if(!hiddenQualifierNames.contains(TYPE_LABEL) || createdModifiedLabel != null) {
            tooltip.append(lineBreak);
        }

        // When debug options are enabled, the raw location identifier and the annotation's
        // toString are added for diagnosis.
        if(context.debugOptions.isEnabled()) {
            tooltip.append(bold("Identifier: ", html)).append(location).append(lineBreak);
            tooltip.append(bold("toString: ", html)).append(annotation.toString()).append(lineBreak);
        }

        // track
        if(location.getTrackIndex() >= 0 && !hiddenQualifierNames.contains(TRACK_LABEL)) {
            // Only locations with a non-negative track index belong to a track; the properties
            // link is added only when links are wanted and the track has qualifiers to edit.
            SequenceViewerAnnotationTrack track = context.annotationRegistry.getTrack(location);
            tooltip.append(bold(TRACK_LABEL + ": ", html)).append(track.getName());
            if(makeLinks && !track.getProperties().getQualifiers().isEmpty()) {
                tooltip.append(" ").append(trackPropertiesLink(track, "properties"));
            }
            tooltip.append(lineBreak);
        }

        // A non-empty 'Junction Source' qualifier marks a spliced annotation; for those, the
        // length, interval, residue and automatic-translation sections are all skipped, leaving
        // the qualifier list, where junction locations get linked, to describe it.
        boolean isSpliced = !annotation.getQualifierValue("Junction Source").isEmpty();

        String autoTranslation = null;
        String autoTranslationFormatted = null;
        if(!isSpliced) {
            List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
            if(!hiddenQualifierNames.contains(LENGTH_LABEL)) {
                appendLengths(context, sequenceIndex, tooltip, html, intervals, lineBreak, intervalIndexOfInterest);
            }

            int previewLength = tooltipMode ? PREVIEW_LENGTH : MAX_TOOLTIP_LENGTH;
            String specificIntervalName = "Interval " + (intervalIndexOfInterest + 1);
            // The separately described interval appears only for multi-interval annotations whose
            // index of interest is in range and whose 'Interval N' label is not hidden; N is
            // 1-based, so index 0 is 'Interval 1'.
            if(!hiddenQualifierNames.contains(specificIntervalName) && intervalIndexOfInterest >= 0 && intervalIndexOfInterest < intervals.size() && intervals.size() > 1) {
                SequenceAnnotationInterval specificInterval = intervals.get(intervalIndexOfInterest);
                tooltip.append(bold(specificIntervalName + ": ", html) + describeInterval(specificInterval, html) + lineBreak);
                String residues = getResiduesText(context, sequenceIndex, specificInterval, previewLength);
                if(residues.length() > 0) {
                    tooltip.append(bold(specificIntervalName + " " + residuesTitle + ": ", html) + residues + lineBreak);
                }
            }

            String intervalsCategory = "Interval" + (intervals.size() > 1 ? "s" : "");
            tooltip.append(bold(intervalsCategory + ": ", html));
            boolean first = true;
            // Sums |from - to| over the listed intervals only; the total gates the automatic
            // translation below.
            long totalLength = 0;
            // Builds a parallel list of the same intervals as mapped by translateInterval, shown
            // in parentheses only if at least one mapped interval differs from its unmapped form.
            StringBuilder translatedIntervalDescription = new StringBuilder();
            boolean hasTranslatedIntervals = false;
            // In tooltip mode the list is windowed two intervals either side of the interval of
            // interest, or limited to the first four when there is none; otherwise every interval
            // is listed. E.g. ten intervals with index of interest 5 list indices 3 to 7, with
            // '...' before and after.
            int startIndex = intervalIndexOfInterest >= 0 && tooltipMode ? Math.max(0, intervalIndexOfInterest - 2) : 0;
            int endIndex = intervalIndexOfInterest >= 0 && tooltipMode ? Math.min(intervals.size()-1, intervalIndexOfInterest + 2) : intervals.size()-1;
            if(tooltipMode && intervalIndexOfInterest < 0) {
                endIndex = Math.min(intervals.size()-1, 3);
            }
            if(startIndex > 0) {
                tooltip.append("...");
                translatedIntervalDescription.append("....");
            }
            for(int i = startIndex; i <= endIndex; i++) {
                SequenceAnnotationInterval interval = intervals.get(i);
                totalLength += Math.abs(interval.getFrom()-interval.getTo());
                if(!first) {
                    tooltip.append(", ");
                    translatedIntervalDescription.append(", ");
                }
                first = false;
                String intervalDescription = describeInterval(interval, html);
                // The interval of interest is bolded only when there is more than one interval to
                // pick it out from.
                if(i == intervalIndexOfInterest && intervals.size() > 1) {
                    intervalDescription = bold(intervalDescription, html);
                }
                if(makeLinks) {
                    intervalDescription = intervalLink(intervalDescription, interval, sequenceIndex, context);
                }
                tooltip.append(intervalDescription);

                // Passing false keeps unmappable intervals as they are, so the parallel
                // description has an entry for each listed interval.
                SequenceAnnotationInterval translatedInterval = translateInterval(context, sequenceIndex, interval, false);
                hasTranslatedIntervals |= !translatedInterval.equals(interval);
                translatedIntervalDescription.append(describeInterval(translatedInterval, html));
            }

            if(endIndex < intervals.size()-1) {
                tooltip.append("...");
                translatedIntervalDescription.append("...");
            }
            if(hasTranslatedIntervals) {
                tooltip.append(" (").append(translatedIntervalDescription).append(")");
            }
            tooltip.append(lineBreak);

            // bases
            if(!hiddenQualifierNames.contains(residuesTitle) && intervals.size() > 0 && !wrapper.isDerived()) {
                // The residue preview comes from the first interval only; for exactly two
                // single-base intervals both bases are shown, otherwise further intervals are
                // indicated by '...'. Derived annotations get no residue line, and for edit
                // annotations it is computed but not printed.
                String residues = getResiduesText(context, sequenceIndex, intervals.get(0), previewLength);
                if(intervals.size() > 1) {
                    if(intervals.size() == 2 && intervals.get(0).getLength() == 1 && intervals.get(1).getLength() == 1) {
                        residues = residues + getResiduesText(context, sequenceIndex, intervals.get(1), previewLength);
                    } else {
                        residues = residues + "...";
                    }
                }

                if(residues.length() > 0 && !wrapper.isEdit()) {
                    tooltip.append(bold(residuesTitle + ": ", html)).append(residues).append(lineBreak);
                }
            }

            // The automatic translation is computed only when the summed span of the listed
            // intervals is below 999999; it is formatted here but placed later, either right after
            // an annotated 'translation' qualifier or near the end of the tooltip.
            if(!hiddenQualifierNames.contains(AUTOMATIC_TRANSLATION_LABEL) && totalLength < 999999) {
                autoTranslation = translateAnnotation(context, wrapper);
                if(autoTranslation != null) {
                    String automaticTranslationLabel = AUTOMATIC_TRANSLATION_LABEL + ": ";
                    autoTranslationFormatted = wrapText(tooltipMode, autoTranslation, lineBreak, automaticTranslationLabel, wordWrapWidth);
                    autoTranslationFormatted = bold(automaticTranslationLabel, html) + autoTranslationFormatted + lineBreak;
                }
            }
        }

        // other qualifiers
        for(SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
            // Skips 'Original Bases' on edits, the skipped-qualifier names, qualifiers named in
            // the hidden list, and '.hidden_' qualifiers unless
            // TooltipHtmlUtils.showHiddenQualifiers is set.
            String qualifierName = qualifier.getName();
            if((wrapper.isEdit() && "Original Bases".equals(qualifierName)) || Arrays.stream(SKIPPED_QUALIFIERS).anyMatch(qualifierName::equalsIgnoreCase)) {
                continue;
            }
            if(hiddenQualifierNames.contains(qualifierName)) {
                continue;
            }
            if(!TooltipHtmlUtils.showHiddenQualifiers && qualifierName.startsWith(".hidden_")) {
                continue;
            }

            boolean isValueHtml = qualifier.isValueHtml();
            String valueStr = qualifier.getDisplayedValue(html);
            // In tooltip mode an HTML value longer than 5000 characters is replaced by its plain
            // rendering, which then goes through number formatting and wrapping like any plain
            // value.
            if(isValueHtml && html && tooltipMode && valueStr.length() > 5000) {
                valueStr = qualifier.getDisplayedValue(false);
                isValueHtml = false;
            }
            // Plain values in HTML output get digit grouping when they parse as whole numbers,
            // e.g. '1234567' is passed through StringUtilities.commaFormat.
            if(!isValueHtml && html) {
                valueStr = formatLargeNumber(valueStr);
            }

            if(makeLinks && qualifier.getName().equals("Variant ID")) {
                valueStr = linkifyDbSnp(valueStr);
            }

            // Relative positions in location qualifiers are resolved against the interval of
            // interest, or the first interval when there is none.
            if(makeLinks && isLocationQualifier(qualifier)) {
                SequenceAnnotationInterval currentInterval = annotation.getInterval(intervalIndexOfInterest >= 0 ? intervalIndexOfInterest : 0);
                valueStr = linkifyRelativePositions(valueStr, currentInterval, sequenceIndex, context);
            }

            // linkifyLocations returns the value unchanged when it does not parse as a qualifier
            // location.
            if(makeLinks) {
                List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
                valueStr = linkifyLocations(valueStr, intervals, sequenceIndex, context);
            }

            String qualifierLabel = qualifierName;
            String appendedText = null;
            // When the annotated translation differs from the automatic one, allowing a single
            // trailing '*' on the automatic side, the line is relabelled 'Annotated Translation'
            // and the automatic translation follows it. Either way the formatted automatic
            // translation is cleared so it is not appended again near the end.
            if(qualifierName.equalsIgnoreCase("translation") && autoTranslationFormatted != null) {
                // check the translations aren't the same
                if(!autoTranslation.equals(valueStr) && !autoTranslation.equals(valueStr+"*")) {
                    qualifierLabel = "Annotated Translation";
                    appendedText = autoTranslationFormatted;
                }
                autoTranslationFormatted = null;
            }
            // Values that are still HTML reach wrapText with truncation off, so they come through
            // unwrapped and uncut.
            valueStr = wrapText(tooltipMode && !isValueHtml, valueStr, lineBreak, qualifierLabel + ": ", wordWrapWidth);
            if(html) {
                valueStr = ScientificFormatter.formatSlashSeparated(valueStr);
            }
            // In HTML mode a 'Primary Match' value is prefixed with the alternative-match marker
            // when the annotation also has a non-empty 'Alternative Match' qualifier.
            if(html && qualifierLabel.equalsIgnoreCase("Primary Match")) {
                if(!annotation.getQualifierValue("Alternative Match").isEmpty()) {
                    valueStr = QualifierMarkers.ALTERNATIVE_MATCH_MARKER + valueStr;
                }
            }
            // 'Methylation' qualifiers are processed like the rest but never printed.
            if(qualifierName.equalsIgnoreCase("Methylation")) {
                continue;
            }
            tooltip.append(bold(qualifierLabel + ": ", html)).append(valueStr).append(lineBreak);
            if(appendedText != null) {
                tooltip.append(appendedText);
            }
        }

        // Alignments stored in the annotation's hidden qualifiers follow the qualifier lines.
        appendAlignments(tooltip, html, lineBreak, annotation, location);

        if(annotation.getType().equals("Optimized Codon")) {
            String name = annotation.getName();
            if(!hiddenQualifierNames.contains(CODON_APPLIED_LABEL) && !name.isEmpty()) {
                // For 'Optimized Codon' annotations the first three residues of each interval are
                // joined and compared with the name; 'Yes' means the sequence now holds exactly
                // the codon text in the name.
                String codonText = annotation.getIntervals().stream().map(interval -> getResiduesText(context, sequenceIndex, interval, 3)).collect(Collectors.joining());
                boolean isApplied = codonText.equals(name);
                tooltip.append(bold(CODON_APPLIED_LABEL + ": ", html)).append(isApplied ? "Yes" : "No");
                tooltip.append(lineBreak);
            }
        }

        // The note appears only on a linked child sequence when the annotation records being added
        // to that child's document URN.
        if(context.isLinkedChild(sequenceIndex) && annotation.isAddedToActivelyLinkedChild(context.getDocument(sequenceIndex, false, false).getURN())) {
            tooltip.append(bold("Active Link Note: ", html)).
                append("This annotation was added or modified only on this sequence, and it is actively linked").append(lineBreak).
                append("to its parent. If the parent document residues are modified, this annotation may disappear.");
            if(html) {
                tooltip.append(" ").append(ActiveLinksHelp.helpLink("Details"));
            }
            tooltip.append(lineBreak);
        }
        // An automatic translation not already placed beside an annotated 'translation' qualifier
        // goes here.
        if(autoTranslationFormatted != null) {
            tooltip.append(autoTranslationFormatted);
        }

        if(wrapper.hasLinks()) {
            tooltip.append(context.linkDescriber.describe(wrapper, html, lineBreak));
        }

        tooltip.append(html ? "</html>" : "");
        String result = tooltip.toString();
        // TooltipSanitizer runs only on output that contains links.
        if(makeLinks) {
            result = TooltipSanitizer.sanitize(result);
        }

        // Oversized tooltips are logged with their qualifier count but still returned whole.
        if(result.length() > 10000) {
            DebugLog.info("tooltip of length " + result.length() + " for #qualifiers=" + annotation.getQualifiers().size());
        }

        return result;
    }

    /**
     * Turns a qualifier value into location links one parsed location at a time: the text before
     * it is kept, the location becomes a link, and the rest of the string is handled by a
     * recursive call until QualifierLocation.parse finds nothing more. Each location names an
     * annotation interval by index plus offsets to its from and to ends; an index outside the
     * annotation returns null.
     */
    private static String linkifyLocations(String input, List<SequenceAnnotationInterval> intervals, int sequenceIndex, SequenceViewerContext context) {
        QualifierLocation location = QualifierLocation.parse(input);
        if(location == null) {
            return input;
        }
        int intervalIndex = location.getIntervalIndex();
        if(intervalIndex < 0 || intervalIndex >= intervals.size()) {
            return null;
        }
        SequenceAnnotationInterval fragmentIntervalFull = intervals.get(intervalIndex);
        // The offsets shift the chosen interval's ends, e.g. an interval from 100 to 200 with
        // offsets 10 and -5 gives 110 to 195.
        SequenceAnnotationInterval fragmentIntervalPart = new SequenceAnnotationInterval(fragmentIntervalFull.getFrom() + location.getFromOffset(), fragmentIntervalFull.getTo() + location.getToOffset());
        String sequenceName = context.sequenceNames.getName(sequenceIndex);
        // The link target carries the 'ungapped_' prefix and the unmapped coordinates, while the
        // visible text shows the interval after translateInterval.
        String linkString = "ungapped_" + sequenceName + ":" + fragmentIntervalPart.asInterval().toString();
        String link = wrapLocationLink(describeInterval(translateInterval(context, sequenceIndex, fragmentIntervalPart, false), true), linkString);
        return location.getPrefix() + link + linkifyLocations(location.getRemainder(), intervals, sequenceIndex, context);
    }

    /**
     * Renders each alignment stored in the annotation's hidden qualifiers as a block of rows, one
     * per sequence, with names padded to a common width. In HTML mode each block gets an 'Open
     * Alignment' link and a small monospace body, and differing characters are shown in bold red.
     */
    private static void appendAlignments(StringBuilder tooltip, boolean html, String lineBreak, SequenceAnnotation sequenceAnnotation, AnnotationLocation location) {
        List<SequenceAlignmentDocument> alignments = sequenceAnnotation.getAlignmentsFromHiddenQualifiers();
        String space = html ? "&nbsp;" : " ";
        for(int alignmentNumber = 0 ; alignmentNumber < alignments.size(); alignmentNumber++) {
            SequenceAlignmentDocument alignment = alignments.get(alignmentNumber);
            boolean isNucleotide = alignment.getSequenceType() == SequenceType.NUCLEOTIDE;
            int referenceSequenceIndex = alignment.getContigReferenceSequenceIndex();
            int maxNameLength = 0;
            for(SequenceDocument sequence : alignment.getSequences()) {
                maxNameLength = Math.max(maxNameLength, sequence.getName().length());
            }

            tooltip.append(bold(alignment.getName() + ": ", html));

            if (html) {
                String link = SequenceViewerToolTips.alignmentLink(location, alignmentNumber);
                tooltip.append("<a href=\"").append(link).append("\">").append("Open Alignment").append("</a>");
                tooltip.append("<br><code><small>");
            } else {
                tooltip.append("\n");
            }
            List<SequenceDocument> sequences = alignment.getSequences();
            List<StringBuilder> columns = new ArrayList<>();
            List<SequenceCharSequence> charSequences = new ArrayList<>();
            for (SequenceDocument sequence : alignment.getSequences()) {
                columns.add(new StringBuilder());
                charSequences.add(sequence.getCharSequence());
            }
            // The column count comes from the first sequence and is used for every row.
            int length = alignment.getSequence(0).getSequenceLength();

            // Long alignments show only their first and last 40 columns around '...'; the cut
            // applies when length exceeds 83. E.g. length 100: columns 0 to 39 are emitted, at
            // column 40 the '...' is added and the index jumps to 59, so the loop's increment
            // resumes at 60 and emits columns 60 to 99.
            int firstPartIfNeedsTruncating = 40;
            for (int i = 0; i < length; i++) {
                if (i == firstPartIfNeedsTruncating && firstPartIfNeedsTruncating * 2 + 3 < length) {
                    for (StringBuilder column : columns) {
                        column.append("...");
                    }

                    i = length - firstPartIfNeedsTruncating - 1;
                } else {
                    // A column is conserved when every sequence matches the first one there, with
                    // U and T treated alike for nucleotides.
                    boolean conserved = true;
                    for(SequenceCharSequence sequence : charSequences) {
                        if (!charsMatch(sequence.charAt(i), charSequences.get(0).charAt(i), isNucleotide)) {
                            conserved = false;
                        }
                    }
                    for(int seq = 0; seq < charSequences.size(); ++seq) {
                        SequenceCharSequence sequence = charSequences.get(seq);
                        boolean different = true;
                        // With a reference sequence, a character is highlighted when it differs
                        // from the reference's character in that column, and the reference row
                        // itself never is; without one, every character of a non-conserved column
                        // is highlighted.
                        if (referenceSequenceIndex >= 0) {
                            different = seq != referenceSequenceIndex && !charsMatch(sequence.charAt(i), charSequences.get(referenceSequenceIndex).charAt(i), isNucleotide);
                        } else {
                            different = !conserved;
                        }
                        String whatToAdd = sequence.charAt(i) + "";
                        // End gaps print as blank space and are never highlighted; plain-text
                        // output carries no highlighting at all.
                        if (sequence.isEndGap(i)) {
                            whatToAdd = space;
                            different = false;
                        }
                        if (!html) {
                            different = false;
                        }
                        if (different) {
                            columns.get(seq).append("<b><font color=red>");
                        }
                        columns.get(seq).append(whatToAdd);
                        if (different) {
                            columns.get(seq).append("</font></b>");
                        }
                    }
                }
            }

            for(int i = 0; i < sequences.size(); i++) {
                SequenceDocument sequence = sequences.get(i);
                // Each row starts with a space, then the name padded to the longest name, then a
                // separator space; e.g. names 'ab' and 'abcd' give two padding spaces after 'ab'.
                tooltip.append(space + sequence.getName() + CharSequenceUtilities.repeatedCharSequence(space, maxNameLength - sequence.getName().length()).toString()).append(" ");
                tooltip.append(columns.get(i));
                tooltip.append(lineBreak);
            }

            if(html) {
                tooltip.append("</small></code>");
            }
        }
    }

    /**
     * Nucleotide comparison folds U onto T within each case so RNA and DNA characters compare
     * equal; other comparisons are exact and case-sensitive. E.g. 'u' matches 't' but not 'T'.
     */
    private static boolean charsMatch(char a, char b, boolean isNucleotide) {
        if(isNucleotide) {
            return uracilToThymine(a) == uracilToThymine(b);
        }
        return a == b;
    }

    private static char uracilToThymine(char nucleotide) {
        if(nucleotide == 'U') {
            return 'T';
        }
        if(nucleotide == 'u') {
            return 't';
        }
        return nucleotide;
    }

    /**
     * Applies digit grouping only to strings longer than three characters whose second and third
     * characters are digits, which lets a leading sign through, e.g. '-1234'. Anything that then
     * fails Long.parseLong, such as '1234a', is returned unchanged.
     */
    private static String formatLargeNumber(String input) {
        if(input != null && input.length() > 3 && Character.isDigit(input.charAt(1)) && Character.isDigit(input.charAt(2))) {
            try {
                long longValue = Long.parseLong(input);
                return StringUtilities.commaFormat(longValue);
            } catch(NumberFormatException ex) {
                return input;
            }
        }
        return input;
    }

    private static String trackPropertiesLink(SequenceViewerAnnotationTrack track, String linkText) {
        return "<a href=\"editTrackProperties:" + track.getKey() + "\">" + linkText + "</a>";
    }

    /**
     * Names of the qualifiers passed to linkifyRelativePositions when links are requested.
     */
    private static boolean isLocationQualifier(SequenceAnnotationQualifier qualifier) {
        return qualifier.getName().equals("All Locations") || qualifier.getName().equals("Junction Source") || qualifier.getName().equals("Junction Destination");
    }

    /**
     * Links an interval description to the same interval in the current document, addressed by
     * sequence name and the interval's asInterval form.
     */
    private static String intervalLink(String intervalString, SequenceAnnotationInterval interval, int sequenceIndex, SequenceViewerContext context) {
        String sequenceName = context.sequenceNames.getName(sequenceIndex);
        return wrapLocationLink(intervalString, sequenceName + ":" + interval.asInterval().toString());
    }

    /**
     * Splits on ';', trimming each part and dropping empty ones, so 'a; ;b' yields two parts.
     */
    private static final Splitter SEMICOLON_SPLITTER = Splitter.on(";").trimResults().omitEmptyStrings();

    /**
     * Rewrites a ';'-separated list of positions such as '1,200+' or 'chr2:500-' as location
     * links. Each position ending in a strand sign is a 1-based start, and the link covers as many
     * bases as the current interval, forward for '+' and backward for '-'. A position whose span
     * matches the current interval in either orientation is bolded. Parts without a strand sign,
     * or whose number fails to parse, are copied through unlinked; a negative sequence index
     * returns the value untouched.
     */
    private static String linkifyRelativePositions(String locationValue, SequenceAnnotationInterval interval, int sequenceIndex, SequenceViewerContext context) {
        if(sequenceIndex < 0) {
            return locationValue;
        }
        StringBuilder result = new StringBuilder();

        int currentLength = interval.getLength();
        // When gaps are shown, the span length becomes the interval's gapped length if sequenceMap
        // can compute it, and the interval is moved to mapped 1-based coordinates, so the
        // comparison below uses the mapped extent.
        if(currentLength >= 1 && context.isShowingGaps()) {
            if(currentLength > 1) {
                int gappedCurrentLength = context.sequenceMap.gappedLength(sequenceIndex, interval.getMinimumIndex()-1, interval.getMaximumIndex()-1, null);
                if(gappedCurrentLength != Integer.MIN_VALUE) {
                    currentLength = gappedCurrentLength;
                }
            }

            int start = context.sequenceMap.alignedIndex(sequenceIndex, interval.getMinimumIndex()-1, null);
            int end = context.sequenceMap.alignedIndex(sequenceIndex, interval.getMaximumIndex()-1, null);
            if(start != Integer.MIN_VALUE && end != Integer.MIN_VALUE) {
                interval = new SequenceAnnotationInterval(start+1, end+1);
            }
        }
        for(String subLocation : SEMICOLON_SPLITTER.splitToList(locationValue)) {
            if(result.length() > 0) {
                result.append("; ");
            }
            String location = subLocation;
            String linkLocation = "";
            if(subLocation.endsWith("+") || subLocation.endsWith("-")) {
                // An optional 'name:' prefix selects another sequence; lastIndexOf lets the name
                // itself contain colons.
                int colon = subLocation.lastIndexOf(":");
                String currentSequenceName = context.sequenceNames.getName(sequenceIndex);
                String sequenceName = currentSequenceName;
                String position = subLocation;
                if(colon >= 0) {
                    sequenceName = subLocation.substring(0, colon);
                    position = subLocation.substring(colon+1);
                }
                try {
                    // Strips the sign and thousands separators before parsing, e.g. '1,200+' gives
                    // 1200.
                    int absoluteStartInitial = Integer.parseInt(position.substring(0, position.length()-1).replace(",", ""));
                    Interval intervalThatMustBeHighlighted;
                    if(subLocation.endsWith("+")) {
                        // Spans are 0-based: '1,200+' with a current length of 50 yields
                        // Interval(1199, 1249), and '1,200-' yields Interval(1199, 1149).
                        intervalThatMustBeHighlighted = new Interval(absoluteStartInitial-1, absoluteStartInitial-1+currentLength);
                    } else {
                        intervalThatMustBeHighlighted = new Interval(absoluteStartInitial-1, absoluteStartInitial-1-currentLength);
                    }

                    // The shown text is normalised to the comma-formatted number plus its sign,
                    // keeping the sequence name only when it names another sequence.
                    location = StringUtilities.commaFormat(absoluteStartInitial) + subLocation.substring(subLocation.length() - 1);
                    if(!sequenceName.equals(currentSequenceName)) {
                        location = sequenceName + ":" + location;
                    }
                    if(intervalThatMustBeHighlighted.equals(interval.asInterval()) || intervalThatMustBeHighlighted.equals(interval.asInterval().reverse())) {
                        location = bold(location, true);
                    }
                    linkLocation = "ungapped_" + sequenceName + ":" + intervalThatMustBeHighlighted.toString();

                } catch(NumberFormatException ignore) { }
            }

            if(linkLocation.length() > 0) {
                location = wrapLocationLink(location, linkLocation);
            }
            result.append(location);
        }
        return result.toString();
    }

    /**
     * Builds a link into the current document; the href is the 'locationInCurrentDocument:' scheme
     * followed by the location string.
     */
    private static String wrapLocationLink(String locationName, String locationString) {
        return "<a href=\"locationInCurrentDocument:" + locationString + "\">" + locationName + "</a>";
    }

    /**
     * Only names of the form 'rs' followed by text that Long.parseLong accepts become dbSNP links,
     * e.g. 'rs12345'; a bare 'rs' fails to parse and is returned as is.
     */
    private static String linkifyDbSnp(String name) {
        if(!name.startsWith("rs")) {
            return name;
        }
        try {
            Long.parseLong(name.substring(2));
        } catch(NumberFormatException e) {
            return name;
        }

        return "<a href=\"http://www.ncbi.nlm.nih.gov/projects/SNP/snp_ref.cgi?rs=" + name + "\">" + name + "</a>";
    }

    /**
     * Summarises an edit annotation by comparing its 'Original Bases' qualifier with the bases now
     * under its first interval: an ordinary interval gives 'Replaced X with Y', or 'Inserted Y'
     * when no earlier bases were recorded, and a between-bases interval gives 'Deleted X'. With
     * truncation on, both sides are cut to 21 characters plus '...'.
     */
    public static String describeEdit(SequenceViewerContext context, SequenceAnnotationWrapper wrapper, boolean truncateLongMessage) {
        int sequenceIndex = wrapper.getSequenceIndex();
        SequenceAnnotationInterval oldInterval = wrapper.getInterval(0);
        String originalBases = wrapper.getQualifierValue("Original Bases");
        if(truncateLongMessage && originalBases.length() > PREVIEW_LENGTH) {
            originalBases = originalBases.substring(0, PREVIEW_LENGTH) + "...";
        }


        SequenceCharSequence currentSequenceData = context.sequenceMap.getSequence(sequenceIndex);

        // Converts the 1-based inclusive interval to a half-open 0-based range for subSequence,
        // e.g. bases 5 to 9 become [4, 9).
        int start = oldInterval.getMinimumIndex() - 1;
        int end = oldInterval.getMaximumIndex();
        boolean showStartEllipsis = false;
        boolean showEndEllipsis = false;
        // Ends outside the current sequence are clamped and marked with an ellipsis on that side.
        if(start < 0) {
            start = 0;
            showStartEllipsis = true;
        }
        if(end > currentSequenceData.length()) {
            end = currentSequenceData.length();
            showEndEllipsis = true;
        }

        int longMessageLength = 21;
        if(truncateLongMessage && end > start+longMessageLength) {
            end = start + longMessageLength;
            showEndEllipsis = true;
        }

        // When the interval starts beyond the current sequence, clamping leaves start past end;
        // start is then pulled back to end so the extract is empty. A negative end is logged and
        // treated as 0.
        if(start > end) {
            if(end < 0) {
                DebugLog.error("Tooltip generated for annotation with original interval " + oldInterval);
                end = 0;
            }
            start = end;
        }

        String newBases = currentSequenceData.subSequence(start, end).toString().toUpperCase();
        if(showStartEllipsis) {
            newBases = "..." + newBases;
        }
        if(showEndEllipsis) {
            newBases = newBases + "...";
        }

        String text;
        if(!oldInterval.isBetweenBases()) {
            if(originalBases.length() > 0) {
                text = "Replaced " + originalBases + " with " + newBases;
            } else {
                text = "Inserted " + newBases;
            }
        } else {
            text = "Deleted " + originalBases;
        }
        return text;
    }

    /**
     * Appends length lines: a single 'Length' for one interval, or 'Total Length (over N
     * intervals)' plus the interval of interest's length for several. When gaps are shown it also
     * sums the lengths of the intervals as mapped by translateInterval; one unmappable interval
     * makes that sum -1, which appendLengthLine then leaves out. A zero total prints nothing.
     */
    private static void appendLengths(SequenceViewerContext context, int sequenceIndex, StringBuilder tooltip, boolean html, List<SequenceAnnotationInterval> intervals, String lineBreak, int intervalIndexOfInterest) {
        if (intervals.size() == 0) {
            return;
        }
        int length = 0;
        int ungappedLengthCache = 0;
        int ungappedCurrentIntervalLength = 0;
        for(int i=0;i<intervals.size();i++) {
            SequenceAnnotationInterval interval = intervals.get(i);
            length += interval.getLength();
            if(context.isShowingGaps()) {
                SequenceAnnotationInterval unGappedInterval = translateInterval(context, sequenceIndex, interval, true);
                // Once the sum is -1 it stays -1, since this guard stops later intervals adding to
                // it.
                if(unGappedInterval != null && ungappedLengthCache >= 0) {
                    ungappedLengthCache += unGappedInterval.getLength();
                } else {
                    ungappedLengthCache = -1;
                }
                if(i == intervalIndexOfInterest) {
                    ungappedCurrentIntervalLength = unGappedInterval != null ? unGappedInterval.getLength() : -1;
                }
            }
        }
        if(length == 0) {
            return;
        }
        if(intervals.size() > 1) {
            appendLengthLine("Total Length", length, ungappedLengthCache, " (over " + intervals.size() + " intervals)", context, tooltip, html, lineBreak);
            if(intervalIndexOfInterest >= 0) {
                appendLengthLine("Interval " + (intervalIndexOfInterest+1) +" Length", intervals.get(intervalIndexOfInterest).getLength(), ungappedCurrentIntervalLength, "", context, tooltip, html, lineBreak);
            }
        } else {
            appendLengthLine(LENGTH_LABEL, length, ungappedLengthCache, "", context, tooltip, html, lineBreak);
        }
    }

    /**
     * When gaps are shown and the two lengths differ, prints the mapped length under the plain
     * label if known and the interval's own length under '(with gaps)'; otherwise one line with
     * the own length. postFix follows each number, e.g. ' (over 3 intervals)'.
     */
    private static void appendLengthLine(String label, int gappedLength, int ungappedLength, String postFix, SequenceViewerContext context, StringBuilder tooltip, boolean html, String lineBreak) {
        if(context.isShowingGaps() && ungappedLength != gappedLength) {
            if(ungappedLength >= 0) {
                tooltip.append(bold(label + ": ", html)).append(ungappedLength).append(postFix).append(lineBreak);
            }
            tooltip.append(bold(label + " (with gaps): ", html)).append(gappedLength).append(postFix).append(lineBreak);
        } else {
            tooltip.append(bold(label + ": ", html)).append(gappedLength).append(postFix).append(lineBreak);
        }
    }

    static String wrapText(boolean truncate, String strToWrap, String eol, String currentLinePrefix, int wrapAt) {
        if(strToWrap.toUpperCase().equals(strToWrap)) {
            wrapAt = wrapAt*3/4; // all-uppercase text is wrapped at a shorter width
        }
        // The first line shares its width with the label, so the label length is subtracted,
        // floored at a third of the width and at 11 characters. E.g. wrapAt 120 and label 'Name: '
        // give 114; a 100-character label gives 40.
        int wrap = wrapAt - currentLinePrefix.length();
        if(wrap < wrapAt/3) {
            wrap = wrapAt/3;
        }
        final int minimum = 10;
        if(wrap < minimum) {
            wrap = minimum+1;
        }

        if(truncate && strToWrap.length() > wrap && !strToWrap.substring(0, wrap).toLowerCase().contains("<a href=")&& !strToWrap.substring(0, wrap).toLowerCase().contains("http://")) {
            // E.g. wrapAt 120 allows 4800 characters; longer text is cut to 4797 plus '...'.
            int numLines = 20, totalChars = wrapAt*numLines*2;
            if(strToWrap.length() > totalChars) {
                strToWrap = strToWrap.substring(0, totalChars-3) + "...";
            }
            int lines = 1;
            String newStr = "";
            // A null eol disables line breaking, leaving only the final cut to width.
            while (eol != null && lines < numLines && strToWrap.length() > wrap) {
                int wrapPoint = wrap;
                // Breaks at the last whitespace after the first 10 characters; if none is found
                // the line is split hard at the width. A whitespace break point is consumed rather
                // than carried to the next line.
                while (wrapPoint > minimum && !Character.isWhitespace(strToWrap.charAt(wrapPoint))) {
                    wrapPoint--;
                }
                if (wrapPoint == minimum) {
                    wrapPoint = wrap;
                }
                int removeFromOriginalStr = wrapPoint;
                if (Character.isWhitespace(strToWrap.charAt(wrapPoint))) {
                    removeFromOriginalStr++;
                }

                // An existing newline, with any preceding carriage return, or a '<br>' inside the
                // width takes priority over the whitespace break, '<br>' winning if both occur,
                // and is removed from the text since eol takes its place.
                int eolPos = strToWrap.indexOf('\n');
                if (eolPos >= 0 && eolPos < wrap) {
                    wrapPoint = eolPos;
                    if (wrapPoint > 0 && strToWrap.charAt(wrapPoint - 1) == '\r') {
                        wrapPoint--;
                    }
                    removeFromOriginalStr = eolPos + 1;
                }

                int brPos = strToWrap.toLowerCase().indexOf("<br>");
                if (brPos >= 0 && brPos < wrap) {
                    wrapPoint = brPos;
                    removeFromOriginalStr = brPos + 4;
                }
                newStr += strToWrap.substring(0, wrapPoint) + eol;
                strToWrap = strToWrap.substring(removeFromOriginalStr);
                // Only the first line carries the label, so later lines use the full width.
                wrap = wrapAt;
                lines++;
            }
            if (strToWrap.length() > wrap) {
                strToWrap = strToWrap.substring(0, wrap - 3) + "...";
            }
            strToWrap = newStr + strToWrap;
        }
        return strToWrap;
    }

    static String bold(String str, boolean html) {
        return html ? "<b>" + str + "</b>" : str;
    }

    /**
     * Produces the automatic translation shown in tooltips, or null when there is none. It is
     * skipped when disabled in the context, for potential restriction sites, and when no genetic
     * code applies; CDS and ORF annotations on nucleotide sequences fall back to the default
     * genetic code from the translation settings. The bases come from extractCodingSequence, and
     * '...' marks a truncated start or end.
     */
    public static String translateAnnotation(SequenceViewerContext context, SequenceAnnotationWrapper wrapper) {
        if(context.isTranslationDisabled()) {
            return null;
        }

        if(wrapper.getType().equals("potential restriction site")) {
            return null;
        }

        GeneticCode geneticCode = SequenceExtractionUtilities.getGeneticCode(wrapper.getSequenceAnnotation());
        if(geneticCode == null && context.isNucleotide() && (wrapper.getType().equalsIgnoreCase("CDS") || wrapper.getType().equalsIgnoreCase("ORF"))) {
            geneticCode = context.options.translationSettings.getDefaultGeneticCode();
        }
        if(geneticCode == null) {
            return null;
        }

        // For sequence index -1, the placeholder is returned until context.sequenceLoader reports
        // loaded.
        if(wrapper.getSequenceIndex() == -1 && !context.sequenceLoader.isLoaded()) {
            return CALCULATING_TEXT;
        }

        SequenceCharSequence currentSequenceData = context.sequenceMap.getSequence(wrapper.getSequenceIndex());
        if(currentSequenceData.length() == 0) {
            return null;
        }

        TranslationResult extractedSequenceData = extractCodingSequence(currentSequenceData, context.isCircular(wrapper.getSequenceIndex()), true, wrapper);
        // The start-complete flag passed to the translator is false whenever leading bases were
        // cut off.
        String translatedSequence = Utils.translateCharSequence(extractedSequenceData.sequence, geneticCode, extractedSequenceData.startComplete);
        if(extractedSequenceData.isLeadingTruncated()) {
            translatedSequence = "..." + translatedSequence;
        }
        if(extractedSequenceData.isTrailingTruncated()) {
            translatedSequence = translatedSequence + "...";
        }
        return translatedSequence;
    }

    /**
     * Concatenates the bases under the wrapper's intervals in reading order, reverse-complementing
     * right-to-left intervals, and reports whether the start or end was cut short. Intervals
     * reaching into leading or trailing gaps are trimmed in whole codons to keep the reading
     * frame, and one that overruns after bases were collected ends extraction. With masking
     * enabled, bases after a truncated end stop extraction or, when stopAtMaskedBases is false,
     * become 'N'.
     */
    public static TranslationResult extractCodingSequence(SequenceCharSequence sequence, boolean circular, boolean stopAtMaskedBases, SequenceAnnotationWrapper wrapper) {
        if(circular) {
            // Circular sequences are tripled so interval indices past the nominal end still
            // address bases.
            sequence = SequenceCharSequence.valueOf(CharSequenceUtilities.repeatedCharSequence(sequence, 3));
        }
        StringBuilder sb = new StringBuilder();
        int intervalCount = wrapper.getNumberOfIntervals();
        boolean completeSequence = false;
        boolean leadingTruncation = false;
        // Skipped bases from the wrapper are consumed from the reading start, whole intervals
        // first; e.g. 4 skipped bases over intervals of length 3 and 10 drop the first interval
        // and trim 1 base from the second.
        int charsToSkip = wrapper.getSkippedBases();

        // startBasesIndex is the 1-based position of the first base after the leading gaps;
        // positions above lastBasesIndex are treated as trailing gaps by the checks below.
        int startBasesIndex = sequence.getLeadingGapsLength() + 1;
        int lastBasesIndex = sequence.getTrailingGapsStartIndex();
        boolean masked = false;
        if(sequence.isAllGaps()) {
            intervalCount = 0;
        }

        for(int i=0;i<intervalCount;i++) {
            SequenceAnnotationInterval interval = wrapper.getInterval(i);

            // An interval truncated at the end where its reading begins masks it from the start;
            // one truncated at either end masks everything after it, once it has been appended.
            boolean leftToRight = interval.getDirection() != SequenceAnnotationInterval.Direction.rightToLeft;
            if(leftToRight && interval.isTruncatedAtMinimumIndex()) {
                masked = true;
            }
            if(!leftToRight && interval.isTruncatedAtMaximumIndex()) {
                masked = true;
            }

            boolean endTruncated = interval.isTruncatedAtMinimumIndex() || interval.isTruncatedAtMaximumIndex();

            boolean wasTruncated = false;
            if(charsToSkip > 0) {
                if(interval.getLength() <= charsToSkip) {
                    charsToSkip -= interval.getLength();
                    continue;
                } else {
                    if(leftToRight) {
                        interval = interval.truncate(interval.getMinimumIndex()+charsToSkip, interval.getMaximumIndex());
                    } else {
                        interval = interval.truncate(interval.getMinimumIndex(), interval.getMaximumIndex()-charsToSkip);
                    }
                    charsToSkip = 0;
                }
            }
            // Reaching into the gaps on the reading-start side marks the result as starting
            // incomplete, unless bases were already collected, in which case extraction stops.
            if(leftToRight && interval.getMinimumIndex() < startBasesIndex) {
                if(sb.length() > 0) {
                    break;
                }
                leadingTruncation = true;
            }
            if(!leftToRight && interval.getMaximumIndex() > lastBasesIndex) {
                if(sb.length() > 0) {
                    break;
                }
                leadingTruncation = true;
            }

            CharSequence toAppend;
            // An interval wholly in the leading or trailing gaps contributes nothing; e.g. a
            // length of 10 leaves remainder 1, so 2 bases of the next interval are skipped.
            if(interval.getMaximumIndex() < startBasesIndex || interval.getMinimumIndex() > lastBasesIndex) {
                // keep the reading frame for the next interval
                int remainder = interval.getLength() % 3;
                if(remainder > 0) {
                    charsToSkip = 3 - remainder;
                }
                continue;
            } else {
                if (leftToRight) {
                    if (interval.getMinimumIndex() < startBasesIndex) {
                        if(sb.length() > 0) {
                            break;
                        }
                        // The overhang into the leading gaps is rounded up to whole codons before
                        // trimming, e.g. start 1 with first base at 6 gives an overhang of 5,
                        // trimmed as 6, so the interval now starts at 7. If nothing is left, or
                        // the trimmed start is past the last base, extraction stops.
                        int toBeWiseWithout = startBasesIndex - interval.getMinimumIndex();
                        int remainder = toBeWiseWithout % 3;
                        if(remainder > 0) {
                            toBeWiseWithout += 3 - remainder;
                        }

                        if(interval.getLength() <= toBeWiseWithout) {
                            break;
                        }

                        interval = interval.truncate(interval.getMinimumIndex() + toBeWiseWithout, interval.getMaximumIndex());
                        if(interval.getMinimumIndex() > lastBasesIndex) {
                            break;
                        }
                    }
                    // Running into trailing gaps trims the interval to the last base and ends
                    // extraction once this interval is appended.
                    if (interval.getMaximumIndex() > lastBasesIndex) {
                        wasTruncated = true;
                        interval = interval.truncate(interval.getMinimumIndex(), lastBasesIndex);
                    }

                    toAppend = SequenceUtilities.removeGaps(sequence.subSequence(interval.getMinimumIndex() - 1, interval.getMaximumIndex()));
                } else {
                    if(interval.getMaximumIndex() > lastBasesIndex) {
                        if(sb.length() > 0) {
                            break;
                        }
                        // Mirror of the left-to-right case: the overhang past the last base is
                        // rounded up to whole codons and cut from the maximum end, where reading
                        // starts in this direction.
                        int toBeWiseWithout = interval.getMaximumIndex() - lastBasesIndex;
                        int remainder = toBeWiseWithout % 3;
                        if(remainder > 0) {
                            toBeWiseWithout += 3 - remainder;
                        }
                        if(interval.getLength() <= toBeWiseWithout) {
                            break;
                        }

                        interval = interval.truncate(interval.getMinimumIndex(), interval.getMaximumIndex() - toBeWiseWithout);
                        if(interval.getMaximumIndex() < startBasesIndex) {
                            break;
                        }
                    }
                    if(interval.getMinimumIndex() < startBasesIndex) {
                        wasTruncated = true;
                        interval = interval.truncate(startBasesIndex, interval.getMaximumIndex());
                    }

                    CharSequence ds = sequence.subSequence(interval.getMinimumIndex() - 1, interval.getMaximumIndex());
                    toAppend = SequenceUtilities.reverseComplement(SequenceUtilities.removeGaps(ds));
                }
                // Masked bases either end extraction or are replaced by the same number of 'N'
                // characters, keeping the length and frame.
                if(masked && SequenceViewerBaseTranslation.isMaskingEnabled()) {
                    if(stopAtMaskedBases) {
                        break;
                    }
                    toAppend = CharSequenceUtilities.repeatedCharSequence("N", toAppend.length());
                }
                sb.append(toAppend);
                if(endTruncated) {
                    masked = true;
                }
                if(wasTruncated) {
                    break;
                }

                // The sequence counts as complete only when the final interval was appended
                // without an early break.
                if(i == intervalCount-1) {
                    completeSequence = true;
                }
            }
        }
        String fullSequence = sb.toString();
        // Trailing truncation is reported whenever extraction did not complete, except when
        // leading truncation left nothing at all, where only the leading flag is reported.
        boolean isTrailingTruncated = !completeSequence;
        if(leadingTruncation && fullSequence.isEmpty()) {
            isTrailingTruncated = false;
        }

        // startComplete is the negation of leadingTruncation.
        return new TranslationResult(fullSequence, !leadingTruncation, leadingTruncation, isTrailingTruncated);
    }

    /**
     * Holds the extracted coding bases and the truncation flags; the fields are set only by the
     * constructor.
     */
    public static class TranslationResult {
        private String sequence;
        private boolean startComplete;
        private boolean leadingTruncated;
        private boolean trailingTruncated;

        public TranslationResult(String sequence, boolean startComplete, boolean leadingTruncated, boolean trailingTruncated) {
            this.sequence = sequence;
            this.startComplete = startComplete;
            this.leadingTruncated = leadingTruncated;
            this.trailingTruncated = trailingTruncated;
        }

        public String getSequence() {
            return sequence;
        }

        public boolean isLeadingTruncated() {
            return leadingTruncated;
        }

        public boolean isTrailingTruncated() {
            return trailingTruncated;
        }

        public boolean isStartComplete() {
            return startComplete;
        }
    }
}
