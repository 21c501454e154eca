/*
 * Builds the hover text for a sequence-viewer annotation, either as HTML or as plain text.
 * getAnnotationTooltip is the entry point. It reads the annotation through the manager's wrapper
 * and appends sections one after another: edit history or name and type, author, track, lengths,
 * intervals with their ungapped equivalents, residues, visible qualifiers, alignment snippets,
 * codon and active-link notes, a deferred automatic translation and restriction-site text.
 * Coordinates are mapped to ungapped positions by mapInterval, which goes through translateIndex.
 * The translation comes from translateAnnotation, which uses extractCodingSequence to join
 * interval residues into one reading frame and report truncation in a CodingSequence. The class
 * holds only static constants, so every call reads its state afresh from the manager.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.common.display.DisplayStrings;
import com.nordedex.geneious.common.display.IntervalReference;
import com.nordedex.geneious.common.operations.ActiveLinksHelp;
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
import com.nordedex.plugins.sequenceviewer.SequenceViewerSettings;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.SequenceViewerToolTips;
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

/**
 * Static methods for generating annotation tooltips
 */
public class AnnotationTooltips {
    
    /**
     * Residue cap used when the tooltip is length-limited; describeEdit uses its own local 21 for
     * the same purpose.
     */
    static final int MAX_SHORT_RESIDUES = 21;
    /**
     * Residue cap for full tooltips, and the size above which a finished tooltip is logged (it is
     * not cut).
     */
    static final int MAX_TOOLTIP_LENGTH = 10000;
    /**
     * Returned by translateAnnotation for sequence index -1 while the manager's consensus builder
     * is not ready.
     */
    public static final String CALCULATING_MESSAGE = "Calculating...";
    static final String EDITING_HISTORY_LABEL = "Editing History";
    private static final String BASES_LABEL = "Bases";
    private static final String RESIDUES_LABEL = "Residues";
    private static final String NAME_LABEL = "Name";
    private static final String TYPE_LABEL = "Type";
    private static final String LENGTH_LABEL = "Length";
    private static final String CODON_APPLIED_LABEL = "Codon Applied to Sequence";
    private static final String AUTOMATIC_TRANSLATION_LABEL = "Automatic Translation";
    private static final String TRACK_LABEL = "Track";
    /**
     * Omitted from the qualifier list unless showHiddenQualifiers is set; the two authorship
     * entries are shown instead as the "(Created by ...)" or "(Modified by ...)" suffix after the
     * type.
     */
    private static final String[] HIDDEN_QUALIFIER_NAMES = new String[]{"created by", "modified by", "annotation group"};
    
    /**
     * Converts a zero-based index to the ungapped index of that sequence, then passes it through
     * manager.findMatches. Integer.MIN_VALUE from the first step is returned as is and marks an
     * unmapped position for callers.
     */
    public static int translateIndex(SequenceViewerManager manager, int unsortedSequenceIndex, int zeroBasedIndex) {
        int referenceIndex = manager.residues.getUngappedIndex(unsortedSequenceIndex, zeroBasedIndex, null);
        return referenceIndex == Integer.MIN_VALUE ? referenceIndex : manager.findMatches(unsortedSequenceIndex, zeroBasedIndex, referenceIndex, null);
    }

    /**
	 * Maps an interval through {@link #translateIndex}, keeping its truncation flags.
	 * <p>
	 * If either end can't be mapped, returns null when <code>dropIfUnmapped</code> is set, otherwise the original interval.
     */
    static SequenceAnnotationInterval mapInterval(SequenceViewerManager manager, int unsortedSequenceIndex, SequenceAnnotationInterval interval, boolean dropIfUnmapped) {
        // Annotation intervals are 1-based and translateIndex is zero-based, so each end is
        // lowered by one here and raised again after mapping.
        int from = translateIndex(manager, unsortedSequenceIndex, interval.getMinimumIndex()-1);
        int to = translateIndex(manager, unsortedSequenceIndex, interval.getMaximumIndex()-1);
        // An unmapped end aborts the mapping; appendLengths asks for null so it can flag the total
        // as unknown, while display callers take the interval back unchanged.
        if (from == Integer.MIN_VALUE || to == Integer.MIN_VALUE) {
            return dropIfUnmapped ? null : interval;
        }
        from++; //convert back to 1-based
        to++;
        boolean truncateLeft = interval.isTruncatedAtMinimumIndex();
        boolean truncateRight = interval.isTruncatedAtMaximumIndex();
        // A between-bases interval is stored with minimum one greater than maximum, e.g. minimum 6
        // and maximum 5 means the point between residues 5 and 6; the result must keep that form.
        if(interval.getMinimumIndex() == interval.getMaximumIndex() + 1) {
            //between bases
            SequenceAnnotationInterval.Direction direction = interval.getDirection();
            // If mapping left the ends in rising order, they are swapped and the direction
            // reversed, so from again refers to the larger end.
            if(to > from) {
                direction = direction.reverse();
                int temp = to;
                to = from;
                from = temp;
            }
            // Tests whether the residue just right of the gap point is a gap in this sequence; if
            // so the point is placed after the mapped lower end, otherwise before the mapped upper
            // end. Either way the result has minimum = maximum + 1.
            boolean deletion = manager.residues.isGap(unsortedSequenceIndex, interval.getMinimumIndex() - 1);
            if(deletion) {
                return new SequenceAnnotationInterval(to + 1, to, direction);
            }
            else {
                return new SequenceAnnotationInterval(from, from - 1, direction);
            }
        }
        else {
            // An ordinary interval keeps its ends when mapping kept their order. Otherwise the
            // ends are swapped and the direction reversed, and the truncation flags are swapped
            // too so each flag stays with the same physical end.
            if(to >= from) {
                return new SequenceAnnotationInterval(from, to, interval.getDirection(), truncateLeft, truncateRight); 
            }
            else {
                return new SequenceAnnotationInterval(to, from, interval.getDirection().reverse(), truncateRight, truncateLeft);
            }
        }
    }

    /**
     * Produces one of three forms: "between 5 and 6" for a gap point, a single comma-formatted
     * position with + or - for its direction, or the interval's own string. For HTML, angle
     * brackets in that string are escaped so they aren't read as tags.
     */
    static String describeInterval(SequenceAnnotationInterval interval, boolean forHtml) {
        if(interval.getMinimumIndex() == interval.getMaximumIndex() + 1) {
            return "between " + interval.getMaximumIndex() + " and " + interval.getMinimumIndex();
        }
        if(interval.getMinimumIndex() == interval.getMaximumIndex()) {
            String s = StringUtilities.commaFormat(interval.getMinimumIndex());
            if(interval.getDirection().isDirectedRight()) {
                s += "+"; //if it's right-pointing mark the interval as being to the right of the position
            } else if(interval.getDirection().isDirectedLeft()) {
                s += "-";
            }
            return s;
        }
        String intervalString = interval.toString(true, true);
        if(forHtml) {
            intervalString = intervalString.replace("<", "&lt;");
            intervalString = intervalString.replace(">", "&gt;");
        }
        return intervalString;
    }

    /**
     * Gets interval residues for display
     *
     * @param maxLength if the interval is longer than this, the residues will be truncated
     * @return the residues for the given interval
     */
    public static String getIntervalResidues(SequenceViewerManager manager, int unsortedSequenceIndex, SequenceAnnotationInterval interval, int maxLength) {
        // Returns the residues under an interval, at most maxLength of them; the cutting and
        // orientation are left to interval.getResidues.
        CharSequence residues = manager.residues.getResidues(unsortedSequenceIndex);
        // Applies only to the reference row (index -1 or the reference sequence's index) when its
        // residues run past the circular length. The circular part is repeated three times so that
        // an interval crossing the origin can be read; e.g. circular length 100 with 120 residues
        // gives 300 characters built from the first 100.
        if(manager.getCircularLength() > 0 && (unsortedSequenceIndex == -1 || unsortedSequenceIndex == manager.referenceSequence.getSequenceIndex()) && residues.length() > manager.getCircularLength()) {
            // repeat the circular part so intervals running past the origin can be read
            residues = CharSequenceUtilities.repeatedCharSequence(residues.subSequence(0, manager.getCircularLength()), 3);
        }
        // Transformed sequences are also tripled, as extractCodingSequence does, so their
        // intervals can index beyond a single copy.
        if(manager.isSequenceTransformed(unsortedSequenceIndex)) {
            residues = CharSequenceUtilities.repeatedCharSequence(residues, 3);
        }
        return interval.getResidues(residues, maxLength, manager.isNucleotide(), manager.residues.isCircular(unsortedSequenceIndex), true).toString();
    }

    /**
     * @param residueIndex zero-based index of the interval being hovered over, or negative if none
     * @param forHTML if true the result will be HTML
     * @param lengthLimited if true, the output will be compact for efficiency in bulk-rendering use cases.
     * @param longForm if true, locations, track properties and SNP ids are turned into links
     * @return annotation tooltip
     */
    public static String getAnnotationTooltip(
            SequenceViewerManager manager,
            AnnotationPosition identifier,
            int residueIndex,
            boolean forHTML,
            boolean lengthLimited,
            boolean longForm) {

        // Hovering adds context: residueIndex picks an interval to emphasise and describe.
        // lengthLimited shrinks the residue caps, the interval window and long HTML values.
        // longForm adds links and runs HtmlPostProcessor. Sections appear only when their label is
        // not listed in the annotation's hidden set.
        int unsortedSequenceIndex = identifier.getSequenceIndex();
        // Target line width in characters for wrapTooltipText on the name, the translation and the
        // qualifier values.
        int wrappingWidth = 120; // characters
        SequenceAnnotationWrapper wrapper = manager.annotationsManager.getWrapper(identifier);
        SequenceAnnotation annotation = wrapper.getSequenceAnnotation();

        // Collects the values of every qualifier named ".hidden_SequenceViewerToolTip" (name
        // matched ignoring case). Each value names a section label such as Name, Type, Track,
        // Length, Bases or Residues, "Interval 3", Automatic Translation, or a qualifier to leave
        // out; lookups in this set are case-sensitive.
        Set<String> hiddenNamesDeclaredOnAnnotation = annotation.getQualifiers().stream().filter(q -> q.getName().equalsIgnoreCase(".hidden_SequenceViewerToolTip")).map(SequenceAnnotationQualifier::getValue).collect(Collectors.toSet());

        StringBuilder returnValue = new StringBuilder(forHTML ? "<html>" : "");
        String newline = forHTML ? "<br>" : "\n";
        String residuesName = manager.isNucleotide() ? BASES_LABEL : RESIDUES_LABEL;
        // Edit annotations with exactly one interval show the describeEdit text in place of the
        // Name and Type lines.
        if(wrapper.isEditingType() && annotation.getIntervals().size() == 1) {
            String editDescription = describeEdit(manager, wrapper, lengthLimited);
            returnValue.append(emphasizeIf(EDITING_HISTORY_LABEL + ": ", forHTML)).append(editDescription);
        }
        else {
            if(!hiddenNamesDeclaredOnAnnotation.contains(NAME_LABEL)) {
                String key = NAME_LABEL + ": ";
                // The label is passed only so that its length shortens the first wrapped line; the
                // variable then holds the wrapped name, not a key.
                key = wrapTooltipText(lengthLimited, annotation.getName(), newline, key, wrappingWidth);
                if (forHTML) {
                    // Turns a name of the form "rs" followed by digits into a SNP link; other
                    // names are left unchanged.
                    key = linkSnpId(key);
                }
                returnValue.append(emphasizeIf(NAME_LABEL + ": ", forHTML)).append(key).append(newline);
            }

            if(!hiddenNamesDeclaredOnAnnotation.contains(TYPE_LABEL)) {
                String type = annotation.getType();
                // When the display name differs from the raw type, ignoring case, the raw type
                // follows in parentheses, e.g. "Display (raw)".
                AnnotationType annotationType = manager.annotationsManager.getAnnotationType(type);
                String friendlyName = annotationType.displayName;
                if(!annotationType.displayName.equalsIgnoreCase(type)) {
                    friendlyName += " (" + type + ")";
                }
                returnValue.append(emphasizeIf(TYPE_LABEL + ": ", forHTML)).append(friendlyName);
            }
        }
        String edits = null;
        // Once a "modified by" qualifier has been seen, later "created by" values are ignored. The
        // last "modified by" wins; among "created by" values seen before any modification, the
        // last one wins.
        boolean triedMofication = false;
        for (SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
            if(qualifier.getName().equals("created by") && !triedMofication) {
                edits = "Created by " + qualifier.getValue();
            }
            else if(qualifier.getName().equals("modified by")) {
                edits = "Modified by " + qualifier.getValue();
                triedMofication = true;
            }
        }
        if(edits != null) {
            returnValue.append(" (").append(edits).append(")");
        }
        // Ends the type line. When Type is hidden and there is no author suffix, nothing was
        // written on that line, so no newline is added.
        if(!hiddenNamesDeclaredOnAnnotation.contains(TYPE_LABEL) || edits != null) {
            returnValue.append(newline);
        }
        // Debug details are shown only when the manager's easter-egg switch is on.
        if(manager.easterEggs.isEnabled()) {
            returnValue.append(emphasizeIf("Identifier: ",  forHTML)).append(identifier);
            returnValue.append(newline);
            returnValue.append(emphasizeIf("toString: ",  forHTML)).append(annotation.toString());
            returnValue.append(newline);
        }
        // A negative track index means the annotation is not on a track.
        if(identifier.getTrackIndex() >= 0 && !hiddenNamesDeclaredOnAnnotation.contains(TRACK_LABEL)) {
            SequenceViewerAnnotationTrack track = manager.annotationsManager.getTrack(identifier);
            returnValue.append(emphasizeIf(TRACK_LABEL + ": ", forHTML)).append(track.getName());
            // The properties link appears only in long form and only when the track annotation
            // carries qualifiers.
            if(longForm && !track.getTrackAnnotation().getQualifiers().isEmpty()) {
                returnValue.append(" ").append(linkTrackProperties(track, "properties"));
            }
            returnValue.append(newline);
        }

        String automaticTranslation = null;
        String tempTranslation = null;
        // Annotations with a non-empty "Junction Source" qualifier skip the whole block of
        // lengths, intervals, residues and automatic translation.
        if (annotation.getQualifierValue("Junction Source").isEmpty()) {
            List<SequenceAnnotationInterval> intervals = annotation.getIntervals();

            if(!hiddenNamesDeclaredOnAnnotation.contains(LENGTH_LABEL)) {
                appendLengths(manager, unsortedSequenceIndex, returnValue, forHTML, intervals, newline, residueIndex);
            }

            // For example, hovering in length-limited mode shows at most 21 residues per interval,
            // against 10000 otherwise.
            int lengthLimit = lengthLimited ? MAX_SHORT_RESIDUES : MAX_TOOLTIP_LENGTH;

            // Uses a 1-based heading, e.g. residueIndex 2 gives "Interval 3". It is shown only for
            // multi-interval annotations with the index in range, and it can be hidden under
            // exactly that heading.
            String heading = "Interval " + (residueIndex + 1);
            if (!hiddenNamesDeclaredOnAnnotation.contains(heading) && residueIndex >= 0 && residueIndex < intervals.size() && intervals.size() > 1) {
                SequenceAnnotationInterval specificInterval = intervals.get(residueIndex);
                returnValue.append(emphasizeIf(heading + ": ", forHTML)).append(describeInterval(specificInterval, forHTML)).append(newline);
                String residues = getIntervalResidues(manager, unsortedSequenceIndex, specificInterval, lengthLimit);
                if (residues.length() > 0) {
                    returnValue.append(emphasizeIf(heading + " " + residuesName + ": ", forHTML)).append(residues).append(newline);
                }
            }

            returnValue.append(emphasizeIf("Interval" + (intervals.size() > 1 ? "s" : "") + ": ", forHTML));
            boolean firstIntervalAdded = false;
            long totalIntervalLength = 0;
            StringBuilder unsortedMappedIntervals = new StringBuilder();
            boolean sequenceIsGappy = false;

            int endExclusive;
            int startInclusive;
            // In length-limited mode with an interval hovered, only intervals residueIndex-2 to
            // residueIndex+2 are listed, clamped to the list. Despite its name, endExclusive is
            // inclusive because the loop uses <=. E.g. with 10 intervals, index 5 lists 3..7 and
            // index 0 lists 0..2.
            if (residueIndex >= 0 && lengthLimited) {
                startInclusive = Math.max(0, residueIndex - 2);
                endExclusive = Math.min(intervals.size() - 1, residueIndex + 2);
            } else {
                startInclusive = 0;
                endExclusive = intervals.size() - 1;
            }
            // Length-limited with nothing hovered lists at most the first four intervals, indices
            // 0..3.
            if (lengthLimited && residueIndex < 0) {
                endExclusive = Math.min(intervals.size() - 1, 3);
            }

            // Ellipses mark intervals left out before and after the window, in both the gapped and
            // the ungapped lists.
            if(startInclusive > 0) {
                returnValue.append("...");
                unsortedMappedIntervals.append("...");
            }

            for (int i = startInclusive; i <= endExclusive; i++) {
                SequenceAnnotationInterval interval = intervals.get(i);
                // Sums |from - to|, which is one less than each interval's length, and only for
                // the listed window; the total serves only as the 999999 guard before translating.
                totalIntervalLength += Math.abs(interval.getFrom() - interval.getTo());
                if (firstIntervalAdded) {
                    returnValue.append(", ");
                    unsortedMappedIntervals.append(", ");
                }
                firstIntervalAdded = true;
                String thisInterval = describeInterval(interval, forHTML);
                // The hovered interval is bolded only when there is more than one interval to tell
                // apart.
                if (i == residueIndex && intervals.size() > 1) {
                    thisInterval = emphasizeIf(thisInterval, forHTML);
                }
                if (longForm) {
                    thisInterval = linkInterval(thisInterval, interval, unsortedSequenceIndex, manager);
                }
                returnValue.append(thisInterval);
                // With dropIfUnmapped false, an unmapped interval comes back unchanged, so the
                // result is never null here and simply matches the original.
                SequenceAnnotationInterval mappedInterval = AnnotationTooltips.mapInterval(manager, unsortedSequenceIndex, interval, false);
                // If any listed interval changes under mapping, the ungapped list is appended in
                // parentheses after the gapped one.
                sequenceIsGappy |= !mappedInterval.equals(interval);
                unsortedMappedIntervals.append(describeInterval(mappedInterval, forHTML));
            }
            if(endExclusive < intervals.size()-1) {
                returnValue.append("...");
                unsortedMappedIntervals.append("...");
            }

            if (sequenceIsGappy) {
                returnValue.append(" (").append(unsortedMappedIntervals).append(")");
            }
            returnValue.append(newline);
            // Primers and probes get no residue line. Edit annotations compute it but skip it
            // below, because their residues are already in the edit description.
            if (!hiddenNamesDeclaredOnAnnotation.contains(residuesName) && intervals.size() > 0 && !wrapper.isPrimerOrProbe()) {
                SequenceAnnotationInterval firstInterval = intervals.get(0);
                String residues = getIntervalResidues(manager, unsortedSequenceIndex, firstInterval, lengthLimit);
                if (intervals.size() > 1) {

                    // Only the first interval's residues are shown, plus "...", unless there are
                    // exactly two single-residue intervals, which are shown joined.
                    if (intervals.size() == 2 && intervals.get(0).getLength() == 1 && intervals.get(1).getLength() == 1) {
                        //two single-residue intervals are short enough to show both
                        residues += getIntervalResidues(manager, unsortedSequenceIndex, intervals.get(1), lengthLimit);
                    } else {
                        residues += "...";
                    }
                }
                if (residues.length() > 0 && !wrapper.isEditingType()) {
                    returnValue.append(emphasizeIf(residuesName + ": ", forHTML)).append(residues).append(newline);
                }
            }

            // The translation is computed before the qualifiers so that a "translation" qualifier
            // can be compared with it. tempTranslation holds the finished line until it is placed,
            // either after that qualifier or near the end.
            if (!hiddenNamesDeclaredOnAnnotation.contains(AUTOMATIC_TRANSLATION_LABEL) && totalIntervalLength < 999999) {
                automaticTranslation = translateAnnotation(manager, wrapper, true);
                if (automaticTranslation != null) {
                    String translationKey = AUTOMATIC_TRANSLATION_LABEL + ": ";
                    String wrappedTranslation = wrapTooltipText(lengthLimited, automaticTranslation, newline, translationKey, wrappingWidth);
                    tempTranslation = emphasizeIf(translationKey, forHTML) + wrappedTranslation + newline;
                }
            }
        }

        // Lists the qualifiers in annotation order, after filtering, formatting and linking each
        // value.
        for (SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
            String qualifierName = qualifier.getName();

            // On edit annotations "Original Bases" is always dropped, even with
            // showHiddenQualifiers, since describeEdit already shows it.
            boolean hideQualifier = wrapper.isEditingType() && "Original Bases".equals(qualifierName);
            // A qualifier shows when showHiddenQualifiers is set. Otherwise it must not be an
            // authorship or group name (ignoring case), must not be in the hidden set and must not
            // start with ".hidden_".
            if(!hideQualifier && (SequenceViewerSettings.showHiddenQualifiers || (
                    !Arrays.stream(HIDDEN_QUALIFIER_NAMES).anyMatch(qualifierName::equalsIgnoreCase)
                    && !hiddenNamesDeclaredOnAnnotation.contains(qualifierName)
                    && !qualifierName.startsWith(".hidden_")))) {

                String value = qualifier.getDisplayedValue(forHTML);
                boolean valueIsHTML = qualifier.isValueHtml();
                // In HTML, length-limited mode, HTML values longer than 5000 characters are
                // re-read as plain text so they can be wrapped and cut.
                if (valueIsHTML && forHTML && lengthLimited && value.length() > 5000) {
                    // Very long HTML values are shown as plain text instead
                    value = qualifier.getDisplayedValue(false);
                    valueIsHTML = false;
                }
                if (!valueIsHTML && forHTML) {
                    // Plain values shown in HTML that are whole numbers get comma separators.
                    value = formatLongNumbers(value);
                }
                if (longForm && qualifier.getName().equals("Variant ID")) {
                    value = linkSnpId(value);
                }
                if (longForm && isLocationQualifier(qualifier)) {
                    // Location qualifiers link each "position+" or "position-" entry, measured
                    // against the hovered interval or, with none hovered, the first.
                    value = linkIntervalsInValue(value, annotation.getInterval(residueIndex >= 0 ? residueIndex : 0), unsortedSequenceIndex, manager);
                }
                if (longForm) {
                    // Each interval reference that IntervalReference can parse in the value is
                    // replaced by a link to the offset target.
                    value = linkifyLocations(value, annotation.getIntervals(), unsortedSequenceIndex, manager);
                }

                String annotatedTranslation = null;
                // A "translation" qualifier is compared with the automatic translation. On a
                // match, exact or missing only a final "*", the automatic line is dropped.
                // Otherwise the qualifier is relabelled "Annotated Translation" and the automatic
                // line follows it. In both cases tempTranslation is cleared so it isn't appended
                // again at the end.
                if (qualifierName.equalsIgnoreCase("translation") && tempTranslation != null) {
                    // automaticTranslation is non-null here, because tempTranslation is only set
                    // when it is.
                    if (automaticTranslation.equals(value) || automaticTranslation.equals(value + "*")) {
                        tempTranslation = null;
                    }
                    else {
                        annotatedTranslation = tempTranslation;
                        qualifierName = "Annotated Translation";
                        tempTranslation = null;
                    }
                }

                String qualifierName1 = qualifierName + ": ";
                // HTML values are never wrapped, so their markup isn't split. The variable then
                // holds the wrapped value, not a name.
                qualifierName1 = wrapTooltipText(lengthLimited && !valueIsHTML, value, newline, qualifierName1, wrappingWidth);
                String valueString = forHTML ? HtmlUtilities.formatValue(qualifierName1) : qualifierName1;
                // When an "Alternative Match" qualifier is present, the Primary Match value is
                // prefixed with the marker in HTML output.
                if (forHTML && qualifierName.equalsIgnoreCase("Primary Match") && !annotation.getQualifierValue("Alternative Match").isEmpty()) {
                    valueString = DisplayStrings.ALTERNATIVE_MATCH_MARKER + valueString;
                }
                // Methylation qualifiers are skipped only here, after their value has already been
                // formatted.
                if (qualifierName.equalsIgnoreCase("Methylation")) { // methylation qualifiers are not shown
                    continue;
                }
                returnValue.append(emphasizeIf(qualifierName + ": ", forHTML)).append(valueString).append(newline);
                if (annotatedTranslation != null) {
                    returnValue.append(annotatedTranslation);
                }
            }
        }
        appendAlignmentTooltips(returnValue, forHTML, newline, annotation, identifier);
        // For "Optimized Codon" annotations, the residues of all intervals (each capped at 3) are
        // joined and compared with the annotation name; equal text reports Yes.
        if (annotation.getType().equals("Optimized Codon")) {
            String name = annotation.getName();
            if(!hiddenNamesDeclaredOnAnnotation.contains(CODON_APPLIED_LABEL) && !name.isEmpty()) {
                String sequence = annotation.getIntervals().stream().map(i->getIntervalResidues(manager, unsortedSequenceIndex, i, 3)).collect(Collectors.joining());
                boolean codonApplied = sequence.equals(name);
                returnValue.append(emphasizeIf(CODON_APPLIED_LABEL + ": ", forHTML)).append(codonApplied ? "Yes" : "No");
                returnValue.append(newline);
            }
        }
        // The note appears only when the document is visible and the annotation was added to the
        // actively linked child with that document's URN.
        if(manager.isDocumentVisible(unsortedSequenceIndex) && annotation.isAddedToActivelyLinkedChild(manager.getDocumentAt(unsortedSequenceIndex, false, false).getURN())) {
            returnValue.append(emphasizeIf("Active Link Note: ",  forHTML)).append("This annotation was added or modified only on this sequence, and it is actively linked").append(newline)
            .append("to its parent. If the parent document residues are modified, this annotation may disappear.");
            if(forHTML) {
                returnValue.append(" ").append(ActiveLinksHelp.getHelpLink("Details"));
            }
            returnValue.append(newline);
        }

        // Reached only when no "translation" qualifier consumed the automatic translation line.
        if (tempTranslation != null) {
            returnValue.append(tempTranslation);
        }
        if(wrapper.isRestrictionSite()) {
            returnValue.append(manager.annotationsAux.getRestrictionSiteTooltip(wrapper, forHTML, newline));
        }

        returnValue.append(forHTML ? "</html>" : "");

        String returnString = returnValue.toString();
        // Only long-form output goes through HtmlPostProcessor.
        if(longForm)  {
            returnString = HtmlPostProcessor.process(returnString);
        }
        // The over-long tooltip is logged at fine level but returned whole.
        if(returnString.length() > MAX_TOOLTIP_LENGTH) {
            Logs.fine("tooltip of length " + returnString.length() + " for #qualifiers=" + annotation.getQualifiers().size());
        }

        return returnString;
    }

    /**
     * Replaces interval references in a value with links to the referenced locations.
     */
    private static String linkifyLocations(String value, List<SequenceAnnotationInterval> intervals, int unsortedSequenceIndex, SequenceViewerManager manager) {
        // Parses one interval reference from the value and returns the value unchanged when there
        // is none. The text after the reference goes through this method again, so references are
        // handled left to right. The target adds the reference's offsets to the interval's ends,
        // e.g. 100..200 with offsets -3 and +3 becomes 97..203. The link uses the "ungapped_"
        // scheme, while the shown text is the mapped target.
        IntervalReference l = IntervalReference.parse(value);
        if(l == null) {
            return value;
        }
        int intervalIndex = l.getIntervalIndex();
        if(intervalIndex < 0 || intervalIndex >= intervals.size()) {
            return null;
        }
        SequenceAnnotationInterval interval = intervals.get(intervalIndex);
        SequenceAnnotationInterval targetInterval = new SequenceAnnotationInterval(interval.getFrom() + l.getFromOffset(), interval.getTo() + l.getToOffset());
        String link = "ungapped_" + manager.sequenceNames.getName(unsortedSequenceIndex) + ":" + targetInterval.asInterval().toString();
        String prettyTargetInterval = wrapInLocationLink(describeInterval(mapInterval(manager, unsortedSequenceIndex, targetInterval, false), true), link);
        return l.getPrefix() + prettyTargetInterval + linkifyLocations(l.getSuffix(), intervals, unsortedSequenceIndex, manager);
    }

    /**
     * For each alignment kept in hidden qualifiers, appends its name, an Open Alignment link in
     * HTML, and one row per sequence: the name padded to the longest name, then the residues. In
     * HTML, mismatches are shown in bold red.
     */
    private static void appendAlignmentTooltips(StringBuilder returnValue, boolean forHTML, String newline, SequenceAnnotation annotation, AnnotationPosition identifier) {
        List<SequenceAlignmentDocument> alignments = annotation.getAlignmentsFromHiddenQualifiers();
        String space = forHTML ? "&nbsp;" : " ";

        for (int alignmentIndex = 0; alignmentIndex < alignments.size(); alignmentIndex++) {
            SequenceAlignmentDocument alignment = alignments.get(alignmentIndex);
            // For nucleotide alignments basesMatch treats U and T as equal.
            boolean nucleotide = alignment.getSequenceType() == SequenceType.NUCLEOTIDE;
            // A negative contig reference index means the alignment has no consensus row to
            // compare against.
            int consensusIndex = alignment.getContigReferenceSequenceIndex();

            //calculate the longest name because we want to right-pad all the names
            int longestName = 0;
            for (SequenceDocument seqDoc : alignment.getSequences()) {
                longestName = Math.max(longestName, seqDoc.getName().length());
            }

            returnValue.append(emphasizeIf(alignment.getName() + ": ", forHTML));
            if (forHTML) {
                String openAlignmentLink = SequenceViewerToolTips.getOpenAlignmentLink(identifier, alignmentIndex);
                returnValue.append("<a href=\"").append(openAlignmentLink).append("\">Open Alignment</a>");
                returnValue.append("<br><code><small>");
            } else {
                returnValue.append("\n");
            }

            List<SequenceDocument> sequences = alignment.getSequences();

            // Traverse each sequence and append char in their appropriate char builders, evaluate each char and append
            List<StringBuilder> builders = new ArrayList<StringBuilder>();
            List<SequenceCharSequence> sequencesChars = new ArrayList<SequenceCharSequence>();
            for (SequenceDocument seqDoc : alignment.getSequences()) {
                builders.add(new StringBuilder());
                sequencesChars.add(seqDoc.getCharSequence());
            }

            // The first sequence's length is used as the number of columns for all rows.
            int length = alignment.getSequence(0).getSequenceLength();
            int changeVisualizationThreshold = 40;
            for(int i = 0; i < length; i++) {

                // Instead of having the whole alignment and just a few mismatches we preserve the first 40 characters
                // and last 40 characters and cut off the rest. If the whole alignment has 83 or fewer bases the
                // whole alignment will be shown.
                if(i == changeVisualizationThreshold && changeVisualizationThreshold * 2 + "...".length() < length) {

                    for (StringBuilder builder : builders) {
                        builder.append("...");
                    }
                    i = length - changeVisualizationThreshold - 1;
                    continue;
                }

                // Check if a base is different from the first base at the visited column
                boolean allIdentical = true;
                // allIdentical compares each row with the first row in this column.
                for (SequenceCharSequence sequenceCharSequence : sequencesChars) {
                    if(! basesMatch(sequenceCharSequence.charAt(i), sequencesChars.get(0).charAt(i), nucleotide)) {
                        allIdentical = false;
                    }
                }

                for (int sequenceIndex=0; sequenceIndex<sequencesChars.size(); sequenceIndex++) {
                    SequenceCharSequence sequenceChars = sequencesChars.get(sequenceIndex);
                    // Mark mismatches against the consensus, or any disagreement in the column when there is no consensus
                    boolean isMismatch;
                    // Without a consensus, a column with any difference is highlighted in every
                    // row. With one, only non-consensus rows whose base differs from the consensus
                    // are marked.
                    if(consensusIndex < 0) {
                        isMismatch = !allIdentical;
                    } else {
                        isMismatch = sequenceIndex != consensusIndex && (!basesMatch(sequenceChars.charAt(i),
                                sequencesChars.get(consensusIndex).charAt(i), nucleotide));
                    }

                    String normalChar = "" + sequenceChars.charAt(i);
                    // End gaps are drawn as blank space and never highlighted.
                    if(sequenceChars.isEndGap(i)) {
                        normalChar = space;
                        isMismatch = false;
                    }

                    // Plain text has no markup, so mismatches are not marked.
                    if(!forHTML) {
                        isMismatch = false;
                    }

                    if(isMismatch) {
                        builders.get(sequenceIndex).append("<b><font color=red>");
                    }
                    builders.get(sequenceIndex).append(normalChar);
                    if(isMismatch) {
                        builders.get(sequenceIndex).append("</font></b>");
                    }
                }
            }
            for (int i = 0; i < sequences.size(); i++) {
                SequenceDocument seqDoc = sequences.get(i);
                // In HTML each "&nbsp;" pads one visible character, so names line up even though
                // the padding strings are longer.
                returnValue.append(space+seqDoc.getName() + CharSequenceUtilities.repeatedCharSequence(space, longestName - seqDoc.getName().length()).toString()).append(" ");
                returnValue.append(builders.get(i));
                returnValue.append(newline);
            }
            if (forHTML) {
                returnValue.append("</small></code>");
            }
        }
    }

    /**
     * Checks whether two bases are the same.
     *
     * @param b1 Base 1.
     * @param b2 Base 2.
     * @param ignoreCase If true, U and T are treated as the same base.
     * @return True if the bases are equal.
     */
    private static boolean basesMatch(char b1, char b2, boolean ignoreCase) {
        // Case is not folded: with U/T equivalence, 'u' matches 't' but not 'T', and 'a' never
        // matches 'A'.
        if(ignoreCase) {
            return normalizeBase(b1) == normalizeBase(b2);
        } else {
            return b1 == b2;
        }
    }

    /**
     * Normalizes a base by replacing 'U's with 'T's and 'u's with 't's.
     *
     * @param b Base to normalize.
     * @return The normalized base.
     */
    private static char normalizeBase(char b) {
        // Only U and u change; every other character, including ambiguity codes, is returned as
        // is.
        if(b == 'U') {
            return 'T';
        } else if(b == 'u') {
            return 't';
        } else {
            return b;
        }
    }

    /**
     * Formats a value that is a long number with comma separators. Other values are returned unchanged.
     *
     * @param value          value
     * @return Comma delimited long, or the value itself.
     */
    private static String formatLongNumbers(String value) {
        //Add commas if there are more than 3 characters
        String returnValue = value;
        // Requires more than three characters with digits at positions 1 and 2; position 0 is not
        // checked, so a leading sign can pass. The text is then handed to Long.parseLong, and
        // anything that fails, e.g. "12ab" or a value out of long range, is returned unchanged.
        if(returnValue != null && returnValue.length() > 3 && Character.isDigit(returnValue.charAt(1)) && Character.isDigit(returnValue.charAt(2))) {
            try {
                returnValue = StringUtilities.commaFormat(Long.parseLong(returnValue));
            } catch (NumberFormatException e) {
                //Ignore
            }
        }

        return returnValue;
    }

    /**
     * Builds a link with the editTrackProperties scheme and the track id, which the viewer's link
     * handling resolves.
     */
    private static String linkTrackProperties(SequenceViewerAnnotationTrack track, String ui) {
        return "<a href=\"editTrackProperties:" + track.getId() + "\">" + (ui) + "</a>";
    }

    /**
     * These are the qualifiers whose semicolon-separated entries linkIntervalsInValue turns into
     * links.
     */
    private static boolean isLocationQualifier(SequenceAnnotationQualifier qualifier) {
        return qualifier.getName().equals("All Locations") || qualifier.getName().equals("Junction Source") || qualifier.getName().equals("Junction Destination");
    }

    /**
     * @param interval the description of the interval
     */
    private static String linkInterval(String interval, SequenceAnnotationInterval studiedInterval, int sequenceIndex, SequenceViewerManager manager) {
        // Targets the interval's gapped coordinates without the "ungapped_" prefix that the other
        // location links carry.
        String link = manager.sequenceNames.getName(sequenceIndex) + ":" + studiedInterval.asInterval().toString();
        return wrapInLocationLink(interval, link);
    }
    
    /**
     * Splits on semicolons, trims each entry and drops empty ones, so "a; ;b" gives two entries.
     */
    private static final Splitter SEMICOLON_SPLITTER = Splitter.on(";").trimResults().omitEmptyStrings();

    /**
     * @param qualifierValue A qualifier value for a "relative" qualifier of an annotation like "All Locations" has.
     *                       Entries are separated by semicolons; those ending in + or - (optionally prefixed with
     *                       "sequence name:") are turned into links.
     */
    private static String linkIntervalsInValue(String qualifierValue, SequenceAnnotationInterval studiedInterval, int sequenceIndex, SequenceViewerManager manager) {
        // A negative sequence index leaves the value unlinked.
        if(sequenceIndex < 0) {
            return qualifierValue;
        }
        
        StringBuilder returnString = new StringBuilder();
        
        // Every linked entry is given the studied interval's length. In alignments that length
        // becomes the ungapped length when over one residue and mappable, and the studied interval
        // is moved to ungapped 1-based coordinates so it can be compared with the entries.
        int length = studiedInterval.getLength();
        if(length >= 1 && manager.isAlignment()) {
            if(length > 1) {                    
                int unsortedLength = manager.residues.getUngappedLength(sequenceIndex, studiedInterval.getMinimumIndex()-1, studiedInterval.getMaximumIndex()-1, null);
                if(unsortedLength != Integer.MIN_VALUE) {
                    length = unsortedLength;
                }
            }
            int from = manager.residues.getUngappedIndex(sequenceIndex,  studiedInterval.getMinimumIndex()-1, null);
            int to = manager.residues.getUngappedIndex(sequenceIndex,  studiedInterval.getMaximumIndex()-1, null);
            if(from != Integer.MIN_VALUE && to != Integer.MIN_VALUE) {
                studiedInterval = new SequenceAnnotationInterval(from + 1, to + 1);
            }
        }

        for (String s : SEMICOLON_SPLITTER.splitToList(qualifierValue)) {
            if(returnString.length() > 0) {
                returnString.append("; ");
            }
            String link = "";
            // Only entries ending in + or - are linked. An optional "name:" prefix is split off at
            // the last colon, and commas are removed before the number is parsed.
            if(s.endsWith("+") || s.endsWith("-")) {
                int colonIndex = s.lastIndexOf(":");
                String defaultSequenceName = manager.sequenceNames.getName(sequenceIndex);
                String sequenceName = defaultSequenceName;
                String junctionString = s;
                if(colonIndex >= 0) {
                    sequenceName = s.substring(0, colonIndex);
                    junctionString = s.substring(colonIndex + 1);
                }
                try {
                    int index = Integer.parseInt(junctionString.substring(0, junctionString.length() - 1).replace(",", ""));
                    Interval interval;
                    // A "+" entry N gives Interval(N-1, N-1+length) and a "-" entry gives
                    // Interval(N-1, N-1-length); e.g. "1,200+" with length 30 gives Interval(1199,
                    // 1229).
                    if(s.endsWith("+")) {
                        interval = new Interval(index - 1, index - 1 + length);
                    }
                    else {
                        interval = new Interval(index - 1, index - 1 - length);
                    }
                    // The entry is rewritten with comma formatting, and the sequence name is kept
                    // only when it differs from the current sequence's name.
                    s = StringUtilities.commaFormat(index) + s.substring(s.length() - 1);
                    if(!sequenceName.equals(defaultSequenceName)) {
                        s = sequenceName + ":" + s;
                    }
                    // The entry that matches the studied interval, in either direction, is bolded.
                    if(interval.equals(studiedInterval.asInterval()) || interval.equals(studiedInterval.asInterval().reverse())) {
                        s = emphasizeIf(s, true);
                    }
                    link = "ungapped_" + sequenceName + ":" + interval.toString();
                }
                catch (NumberFormatException e) {
                    //ignore 
                }
            }
            if(link.length() > 0) {
                s = wrapInLocationLink(s, link);
            }
            returnString.append(s);
        }
        return returnString.toString();
    }

    /**
     * The locationInCurrentDocument scheme, followed by the target, is what the viewer follows for
     * these links.
     */
    private static String wrapInLocationLink(String s, String link) {
        return "<a href=\"locationInCurrentDocument:" + link + "\">" + s + "</a>";
    }

    /**
     * Only "rs" followed by text that Long.parseLong accepts becomes a link to the NCBI SNP page;
     * anything else is returned unchanged.
     */
    private static String linkSnpId(String value) {
        if(!value.startsWith("rs")) {
            return value;
        }
        try {
            Long.parseLong(value.substring(2));
        }
        catch (NumberFormatException e) {
            return value;
        }
        return "<a href=\"http://www.ncbi.nlm.nih.gov/projects/SNP/snp_ref.cgi?rs=" + value + "\">" + value + "</a>";
    }

    /**
     *
     * @return a string describing the edit, in the form "Deleted ...", "Replaced ... with ..." or "Inserted ..."
     */
    public static String describeEdit(SequenceViewerManager manager, SequenceAnnotationWrapper wrapper, boolean maintainSpeed) {
        // Old residues come from the "Original Bases" qualifier, and new residues are read from
        // the current sequence under the interval. A between-bases interval reads as a deletion, a
        // non-empty original as a replacement, and otherwise an insertion. With maintainSpeed both
        // sides are cut to 21 residues plus "...".
        final int maxResiduesToTruncateAt = 21;

        int oneBasedSequenceIndex = wrapper.getSequenceIndex();

        SequenceAnnotationInterval origInterval = wrapper.getInterval(0);
        String oldResidues = wrapper.getQualifierValue("Original Bases");
        if(maintainSpeed && oldResidues.length() > maxResiduesToTruncateAt) {
            oldResidues = oldResidues.substring(0, maxResiduesToTruncateAt) + "...";
        }


        SequenceCharSequence newSequence = manager.residues.getCharSequence(oneBasedSequenceIndex);
        // Converts the interval to a zero-based start and an exclusive end for subSequence; e.g.
        // 5..10 becomes 4..10.
        int maintainSpeedStart = origInterval.getMinimumIndex() - 1;
        int maintainSpeedEnd = origInterval .getMaximumIndex();
        boolean truncatedAtStart = false;
        boolean truncatedAtEnd = false;


        // Ends clamped to the sequence bounds are shown with "..." on that side.
        if(maintainSpeedStart < 0) {
            truncatedAtStart = true;
            maintainSpeedStart = 0;
        }
        if(maintainSpeedEnd > newSequence.length()) {
            truncatedAtEnd = true;
            maintainSpeedEnd = newSequence.length();
        }

        // In fast mode a long span is capped; e.g. start 4 and end 40 become 4..25, with a
        // trailing "...".
        if(maintainSpeed && maintainSpeedEnd > maintainSpeedStart + maxResiduesToTruncateAt) {
            truncatedAtEnd = true;
            maintainSpeedEnd = maintainSpeedStart + maxResiduesToTruncateAt;
        }
        // An inverted range yields an empty string rather than an exception; e.g. 50..60 on a
        // 40-residue sequence becomes start 49 and end 40, then both 40. Only a negative end is
        // logged as a warning.
        if(maintainSpeedStart > maintainSpeedEnd)  {
            if(maintainSpeedEnd < 0) {
                Logs.warning("Tooltip generated for annotation with original interval " + origInterval);
                maintainSpeedEnd = 0;
            }
            maintainSpeedStart = maintainSpeedEnd;
        }

        String newResiduesString = newSequence.subSequence(maintainSpeedStart, maintainSpeedEnd).toString().toUpperCase();
        if(truncatedAtStart) {
            newResiduesString = "..." + newResiduesString;
        }
        if(truncatedAtEnd) {
            newResiduesString = newResiduesString + "...";
        }

        String editType;
        if(origInterval.isBetweenBases()) {
            editType = "Deleted " + oldResidues;
        } else if(oldResidues.length() > 0) {
            editType = "Replaced " + oldResidues + " with " + newResiduesString;
        } else {
            editType = "Inserted " + newResiduesString;
        }
        return editType;
    }

    /**
     * Adds up interval lengths with gaps and, in alignments, the ungapped lengths through
     * mapInterval. An unmapped interval sets the ungapped total to -1, and the >= 0 test keeps it
     * there. No interval, or a total of zero, prints nothing.
     */
    private static void appendLengths(SequenceViewerManager manager, int unsortedSequenceIndex, StringBuilder returnString, boolean forHTML,
            List<SequenceAnnotationInterval> intervals, String newline, int residueIndex) {
        if(intervals.size() == 0) {
            return;
        }
        int totalIntervalsWithGaps = 0;
        int totalIntervalsWithoutGaps = 0;
        int totalInterestingIntervalWithGaps = 0;
        for (int i=0; i<intervals.size(); i++) {
            SequenceAnnotationInterval interval = intervals.get(i);
            totalIntervalsWithGaps += interval.getLength();
            if(manager.isAlignment()) {
                SequenceAnnotationInterval withoutGaps = mapInterval(manager, unsortedSequenceIndex, interval, true);
                if(withoutGaps != null && totalIntervalsWithoutGaps >= 0) {
                    totalIntervalsWithoutGaps += withoutGaps.getLength();
                } else {
                    totalIntervalsWithoutGaps = -1;
                }
                // Despite its name, this holds the hovered interval's ungapped length, or -1 when
                // it can't be mapped.
                if(i == residueIndex) {
                    totalInterestingIntervalWithGaps = withoutGaps != null ? withoutGaps.getLength() : -1;
                }
            }
        }
        if(totalIntervalsWithGaps == 0) {
            return;
        }
        // Several intervals give "Total Length ... (over N intervals)", plus the hovered
        // interval's own line; a single interval gives plain "Length".
        if(intervals.size() > 1) {
            appendLengthLine("Total Length", totalIntervalsWithGaps, totalIntervalsWithoutGaps, " (over " + intervals.size() + " intervals)", manager, returnString, forHTML, newline);
            if(residueIndex >= 0) {
                appendLengthLine("Interval " + (residueIndex + 1) + " Length", intervals.get(residueIndex).getLength(), totalInterestingIntervalWithGaps, "", manager, returnString, forHTML, newline);
            }
        } else {
            appendLengthLine("Length", totalIntervalsWithGaps, totalIntervalsWithoutGaps, "", manager, returnString, forHTML, newline);
        }
    }

    /**
     * In an alignment where the two lengths differ, prints the ungapped line (unless -1) followed
     * by a "(with gaps)" line; otherwise prints one line. E.g. 12 gapped and 10 ungapped give
     * "Length: 10" and "Length (with gaps): 12".
     */
    private static void appendLengthLine(String legend, int totalIntervalsWithGaps, int totalIntervalsWithoutGaps, String suffix, SequenceViewerManager manager, StringBuilder returnString, boolean forHTML, String newline) {
        if(manager.isAlignment() && totalIntervalsWithoutGaps != totalIntervalsWithGaps) {
            if(totalIntervalsWithoutGaps >= 0) {
                //hide this when -1 (split annotations on alignments)
                returnString.append(emphasizeIf(legend + ": ", forHTML)).append(totalIntervalsWithoutGaps).append(suffix).append(newline);
            }

            returnString.append(emphasizeIf(legend + " (with gaps): ", forHTML)).append(totalIntervalsWithGaps).append(suffix).append(newline);
        } else {
            returnString.append(emphasizeIf(legend + ": ", forHTML)).append(totalIntervalsWithGaps).append(suffix).append(newline);
        }
    }

    /**
     * @param maximumWidth Desired width in characters
     */
    static String wrapTooltipText(boolean shouldWrapTooltip, String text, String embolden, String valueString, int maximumWidth) {
        {
            // Inserts the embolden separator at word breaks so the text fits maximumWidth per
            // line. The first line is shortened by the valueString label, and the result is capped
            // at 20 lines. Text equal to its upper case, which includes text with no letters, uses
            // three quarters of the width: 120 becomes 90.
            if (text.toUpperCase().equals(text)) {
                //capitals are wide, so fit only 3/4 as many on each line
                maximumWidth = maximumWidth * 3 / 4;
            }
            // The first line's width is the width minus the label length, but at least a third of
            // the width. E.g. width 120 and "Name: " give 114; a 100-character label gives 40.
            int wrappingWidth = maximumWidth - valueString.length();
            if (wrappingWidth < maximumWidth / 3) {
                wrappingWidth = maximumWidth / 3;
            }

            //assume minimum long lines would be 10 letters without spaces
            int index = wrappingWidth;
            // A width under 10 is raised to 11, leaving room for the 10-character minimum that the
            // word-break search keeps.
            if (index < 10) {
                index = 10 + 1;
            }

            // Wrapping happens only when asked for, when the text is longer than the first line,
            // and when that first line holds no anchor or http text, so links aren't broken.
            if (shouldWrapTooltip && text.length() > index && !text.substring(0, index).toLowerCase().contains("<a href=") && !text.substring(0, index).toLowerCase().contains("http://")) { //don't mangle links
                int maximumAmountOfLines = 20;


                //if we need to truncate, do so here to avoid wasting calculation time on the wrapping below
                int maximumAmountOfCharacters = maximumWidth*maximumAmountOfLines*2;
                if(text.length() > maximumAmountOfCharacters) {
                    text = text.substring(0, maximumAmountOfCharacters-3) + "...";
                }

                {
                    int line = 1;

                    //heuristic: first line is shorter because of valueString (eg. "Alleles: ")
                    String wrappedText = "";
                    // A null separator disables the loop. At most 19 breaks are made, since line
                    // starts at 1 and stops before 20.
                    while (embolden != null && line < maximumAmountOfLines && text.length() > index) {
                        int wrapIndex = index;
                        int oneAfterwrapIndex = index;
                        // Searches back from the limit for whitespace, stopping at position 10. If
                        // it gets there, the line is broken hard at the limit.
                        while (wrapIndex > 10 && !Character.isWhitespace(text.charAt(wrapIndex))) {
                            wrapIndex--;
                        }
                        if (wrapIndex == 10) {
                            // failed to wrap on word boundary, just wrap at max line length by default
                            wrapIndex =  index;
                        }
                        oneAfterwrapIndex = wrapIndex;
                        // A break on whitespace drops that space from the start of the next line.
                        if(Character.isWhitespace(text.charAt(wrapIndex))) {
                            oneAfterwrapIndex++;
                        }

                        //if we have text up to a newline, shorten our string to the newline as well
                        int eol = text.indexOf('\n');
                        // An earlier newline within the line wins over the word break; a CR before
                        // it is dropped, and the text resumes after the LF.
                        if(eol >= 0 && eol < index) {
                            wrapIndex = eol;
                            if(wrapIndex > 0 && text.charAt(wrapIndex-1) == '\r') {
                                wrapIndex--;
                            }
                            oneAfterwrapIndex = eol + 1;
                        }
                        
                        //same thing for HTML newlines
                        int browserBR = text.toLowerCase().indexOf("<br>");
                        // A "<br>" within the line takes precedence even over a newline; its four
                        // characters are skipped.
                        if(browserBR >= 0 && browserBR < index) {
                            wrapIndex = browserBR;
                            oneAfterwrapIndex = browserBR + 4;
                        }

                        wrappedText += text.substring(0, wrapIndex) + embolden;

                        text = text.substring(oneAfterwrapIndex);
                        // Every line after the first uses the full width, since only the first
                        // line shares space with the label.
                        index = maximumWidth;
                        line++;
                    }
                    // Whatever is left after the last break that is still too wide is cut to width
                    // minus 3, plus "...".
                    if (text.length() > index) {
                        text = text.substring(0, index - 3) + "...";
                    }
                    text = wrappedText + text;
                }
            }
            return text;
        }
    }

    /**
     * Bolds the text only when the flag is set; callers pass forHTML here, so plain-text output
     * never gets tags.
     */
    static String emphasizeIf(String prefix, boolean ifBool) {
        return ifBool ? "<b>" + prefix + "</b>" : prefix;
    }

    /**
     * Translates an annotation
     * @return the translation of that annotation, "Calculating..." while the consensus is not ready, or null if
     * the annotation can't be translated
     */
    public static String translateAnnotation(SequenceViewerManager manager, SequenceAnnotationWrapper wrapper, boolean addEllipsis) {
        // Amino-acid documents and potential restriction sites return null. The genetic code comes
        // from the annotation, or, for CDS and ORF types in nucleotide documents, from the
        // viewer's translation options. With no code the result is null.
        if (manager.isAminoAcid() || wrapper.getType().equals("potential restriction site")) {
            return null;  //"Translation" doesn't apply to an amino acid sequence
        }
        GeneticCode geneticCode = SequenceExtractionUtilities.getGeneticCode(wrapper.getSequenceAnnotation());
        if(geneticCode == null && manager.isNucleotide() && (wrapper.getType().equalsIgnoreCase("CDS") || wrapper.getType().equalsIgnoreCase("ORF"))) {
            geneticCode = manager.controls.translationOptions.getGeneticCode();
        }
        if (geneticCode == null) {
            return null;
        }
        // For sequence index -1 the translation waits until manager.consensusBuilder reports
        // ready.
        if (wrapper.getSequenceIndex() == -1 && !manager.consensusBuilder.isReady()) {
            return CALCULATING_MESSAGE;
        }
        SequenceCharSequence seq = manager.residues.getCharSequence(wrapper.getSequenceIndex());
        if (seq.length() == 0) {
            return null;  //can be empty
        }
        boolean transformSequence = manager.isSequenceTransformed(wrapper.getSequenceIndex());
        CodingSequence cdSequence = extractCodingSequence(seq, transformSequence, wrapper);
        String sequenceResidues = cdSequence.sequence;
        // Whether the start was intact is passed to the jebl translator along with the residues
        // and the code.
        String residues = Utils.translateCharSequence(sequenceResidues, geneticCode, cdSequence.isComplete());
        boolean startTruncated = cdSequence.isTruncatedAtStart();
        boolean endTruncated = cdSequence.isTruncatedAtEnd();
        // With addEllipsis, truncated ends of the coding sequence are marked with "..." on the
        // matching side of the protein.
        if (addEllipsis && startTruncated) {
            residues = "..." + residues;
        }
        if (addEllipsis && endTruncated) {
            residues = residues + "...";
        }
        return residues;
    }

    /**
     * Joins the interval residues, in interval order, into one ungapped coding string in coding
     * orientation. Parts lying in leading or trailing gaps are clipped in whole codons, and the
     * codon start offset is honoured across intervals. The result records whether the coding start
     * or end was cut.
     */
    public static CodingSequence extractCodingSequence(
            SequenceCharSequence seq, boolean transformSequence, SequenceAnnotationWrapper wrapper
    ) {
        // Transformed sequences are tripled, matching getIntervalResidues, so intervals past one
        // copy can still be read.
        if (transformSequence) {
            seq = SequenceCharSequence.valueOf(CharSequenceUtilities.repeatedCharSequence(seq, 3));
        }
        StringBuilder cs = new StringBuilder();
        int numIntervals = wrapper.getNumberOfIntervals();
        boolean startTruncated = false;
        boolean endTruncated = false;
        int codonOffset = wrapper.getCodonStartIndex();
        // start is the 1-based first non-gap position; end, the trailing-gap start index, is used
        // as the last usable 1-based position.
        int start = seq.getLeadingGapsLength() + 1;
        int end = seq.getTrailingGapsStartIndex();
        boolean intervalTruncated = false;


        // An all-gap sequence processes no intervals and yields an empty, untruncated-at-start
        // result.
        if (seq.isAllGaps()) {
            numIntervals = 0;
        }

        for(int i=0; i<numIntervals; i++) {
            SequenceAnnotationInterval interval = wrapper.getInterval(i);
            boolean forward = interval.getDirection() != SequenceAnnotationInterval.Direction.rightToLeft;
            boolean truncateLeft = interval.isTruncatedAtMinimumIndex() || interval.getMinimumIndex() < start;
            boolean truncateRight = interval.isTruncatedAtMaximumIndex() || interval.getMaximumIndex() > end;
            // Flags are turned into coding order: for a reverse interval the maximum end is where
            // coding begins.
            boolean truncateLeftForCoding = forward ? truncateLeft : truncateRight;
            boolean truncateRightForCoding = forward ? truncateRight : truncateLeft;
            if(truncateLeftForCoding) {
                intervalTruncated = true;
                // The coding start counts as truncated only if a cut happens before any residues
                // were collected.
                if(cs.length() == 0) {
                    startTruncated = true;
                }
            }
            // Each interval overwrites endTruncated, so the last processed interval decides it.
            endTruncated = truncateRightForCoding;

            // ignore intervals that are entirely gap
            if (interval.getMaximumIndex() < start || interval.getMinimumIndex() > end) {
                if (cs.length() == 0) {
                    // nothing collected yet, so the coding sequence is truncated at its start
                    startTruncated = true;
                    // carry the reading frame over the skipped interval
                    int intervalPreviousMod3 = (interval.getLength() + 3 - codonOffset) % 3;
                    if (intervalPreviousMod3 > 0) {
                        codonOffset = 3 - intervalPreviousMod3;
                    } else {
                        codonOffset = 0;
                    }
                }
                continue;
            }
            // Counts how far the coding start reaches into gaps: from the left for forward
            // intervals, from the right for reverse ones.
            int truncateStartBy = forward ? start - interval.getMinimumIndex() : interval.getMaximumIndex() - end;
            if(truncateStartBy > 0) {
                int leftOver = truncateStartBy % 3;
                if(leftOver > 0) {
                    // Rounds the cut up to whole codons, so 4 gap positions cut 6 and the frame is
                    // kept.
                    truncateStartBy += 3 - leftOver;
                }
                // An interval no longer than the cut ends the whole extraction, not just this
                // interval.
                if(interval.getLength() <= truncateStartBy) {
                    break;
                }
                if(forward) {
                    interval = interval.truncate(interval.getMinimumIndex() + truncateStartBy, interval.getMaximumIndex());
                    if(interval.getMinimumIndex() > end) {
                        break; //nothing left to translate
                    }
                } else {
                    interval = interval.truncate(interval.getMinimumIndex(), interval.getMaximumIndex() - truncateStartBy);
                    if(interval.getMaximumIndex() < start) {
                        break; //nothing left to translate
                    }
                }
            }
            // The far end is clipped to the non-gap region without codon rounding.
            if (forward && interval.getMaximumIndex() > end) {
                interval = interval.truncate(interval.getMinimumIndex(), end);
            }
            if(!forward && interval.getMinimumIndex() < start) {
                interval = interval.truncate(start, interval.getMaximumIndex());
            }

            // Converts the 1-based inclusive interval to subSequence bounds, removes gaps, and
            // reverse-complements reverse intervals into coding orientation.
            CharSequence partialCodingSequence = SequenceUtilities.removeGaps(seq.subSequence(interval.getMinimumIndex() - 1, interval.getMaximumIndex()));
            if(!forward) {
                partialCodingSequence = SequenceUtilities.reverseComplement(partialCodingSequence);
            }
            if (codonOffset > 0) {
                // An offset longer than this piece is used up across it; e.g. offset 2 on a
                // 1-residue piece leaves offset 1 for the next interval.
                if (codonOffset > partialCodingSequence.length()) {
                    codonOffset -= partialCodingSequence.length();
                    continue;
                }
                partialCodingSequence = partialCodingSequence.subSequence(codonOffset, partialCodingSequence.length());
                codonOffset = 0;
            }

            // Once any interval was truncated at its coding start, or a previous one at its coding
            // end, this and all later pieces become N when masking is on.
            if (intervalTruncated && SequenceViewerBaseTranslation.isTruncatedTranslationMasked()) {
                partialCodingSequence = CharSequenceUtilities.repeatedCharSequence("N", partialCodingSequence.length());
            }

            cs.append(partialCodingSequence);
            if(truncateRightForCoding) {
                intervalTruncated = true;
            }
        }

        String sequenceResidues = cs.toString();

        // If a truncated start left nothing, only the start is reported as truncated.
        if (startTruncated && sequenceResidues.isEmpty()) {
            endTruncated = false;
        }
        // Completeness is the inverse of start truncation; a cut end alone still counts as
        // complete.
        return new CodingSequence(sequenceResidues, !startTruncated, startTruncated, endTruncated);
    }

    /**
     * Holds the result of extractCodingSequence: ungapped coding residues in coding orientation,
     * plus the truncation flags. It has no setters, and translateAnnotation reads the private
     * fields directly from its enclosing class.
     */
    public static class CodingSequence {
        private String sequence;
        private boolean complete;
        private boolean truncatedAtStart;
        private boolean truncatedAtEnd;

        public CodingSequence(String sequence, boolean complete, boolean truncatedAtStart, boolean truncatedAtEnd) {
            this.sequence = sequence;
            this.complete = complete;
            this.truncatedAtStart = truncatedAtStart;
            this.truncatedAtEnd = truncatedAtEnd;
        }

        public String getSequence() {
            return sequence;
        }

        public boolean isTruncatedAtStart() {
            return truncatedAtStart;
        }

        public boolean isTruncatedAtEnd() {
            return truncatedAtEnd;
        }

        public boolean isComplete() {
            return complete;
        }
    }
}
