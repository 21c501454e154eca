/*
 * Builds the tooltip text, plain or HTML, for a sequence annotation in the viewer. The text covers
 * the name and type or an edit description, the lengths, the interval locations, the residues, the
 * qualifiers and an automatic translation. buildTooltip is the entry point: it shows each location
 * both as annotated and as mapped through the manager's coordinate translation (translateInterval,
 * describeInterval), adds ungapped and mapped lengths (appendLengths) and breaks long values
 * (wrapText). It gets the translation from getAutomaticTranslation, which joins coding bases
 * across intervals with extractCodingSequence before translating with a genetic code. All data
 * comes from the SequenceViewerManager passed in, and the class keeps no mutable state of its own.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerConstants;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerBaseTranslation;
import com.google.common.base.Splitter;

import java.util.List;

import jebl.evolution.sequences.GeneticCode;
import jebl.evolution.sequences.Utils;

/**
 * Holds only static helpers and constants; instances carry no state.
 */
public class AnnotationTooltips {

    public static final String EDITING_HISTORY_LABEL="Editing History";

    /**
     * Caps residue and value strings when not in compact mode; buildTooltip also logs a warning,
     * without truncating, when a finished tooltip is longer than this.
     */
    static final int MAX_TOOLTIP_LENGTH = 10000;
    /**
     * Compact-mode cap for residue strings and for the bases shown by describeEdit, which adds
     * "..." after the first 21 characters.
     */
    static final int MAX_SHORT_VALUE_LENGTH = 21;

    //Returns Integer.MIN_VALUE if the index has no position in the alignment
    public static int translateIndex(SequenceViewerManager manager, int sequenceIndex, int index) {
        // alignmentIndexOf takes a 0-based residue index, and Integer.MIN_VALUE means the residue
        // has no alignment column; the check keeps that sentinel from reaching
        // translateCoordinate.
        int indexInAlignment = manager.residues.alignmentIndexOf(sequenceIndex, index, null);
        if (indexInAlignment == Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        // The manager receives both the raw residue index and its alignment column to produce the
        // displayed coordinate.
        return manager.translateCoordinate(sequenceIndex, index, indexInAlignment);
    }

    /** Translates the ends of an interval with translateIndex. Directionality is automatically handled.
     *
     * @param gapFree if true, null is returned when an end can't be translated; otherwise the interval itself is returned
     */
    static SequenceAnnotationInterval translateInterval(SequenceViewerManager manager, int sequenceIndex, SequenceAnnotationInterval interval, boolean gapFree) {
        // Interval ends are 1-based, so one is subtracted to get the 0-based residue index
        // expected by translateIndex; one is added back after the sentinel check.
        int translatedStart = translateIndex(manager, sequenceIndex, interval.getMinimumIndex()-1);
        int translatedEnd = translateIndex(manager, sequenceIndex, interval.getMaximumIndex()-1);
        if (translatedStart == Integer.MIN_VALUE || translatedEnd == Integer.MIN_VALUE) {
            // With gapFree false the caller always gets a displayable interval, the untranslated
            // one, so the result is never null; appendLengths passes true and treats null as an
            // unknown mapped length.
            return gapFree ? null : interval;
        }
        translatedStart++;
        translatedEnd++;

        boolean truncatedAtMinimumIndex = interval.isTruncatedAtMinimumIndex();
        boolean truncatedAtMaximumIndex = interval.isTruncatedAtMaximumIndex();

        // A minimum one greater than the maximum marks a zero-length point between two bases, for
        // example minimum 6 and maximum 5 means between 5 and 6. If mapping reverses the order of
        // the ends, they are swapped and the direction flipped, so translatedStart is the larger
        // value.
        if (interval.getMinimumIndex() == interval.getMaximumIndex()+1) {
            SequenceAnnotationInterval.Direction direction = interval.getDirection();
            if (translatedEnd > translatedStart) {
                direction = direction.reverse();
                int t2 = translatedEnd;
                translatedEnd = translatedStart;
                translatedStart = t2;
            }
            // If the residue just after the insertion point is a gap, the point is placed after
            // translatedEnd; otherwise it is placed before translatedStart. For example, ends
            // mapping to 20 and 19 with no gap give the between-interval (20, 19).
            if (manager.residues.isGapAt(sequenceIndex, interval.getMinimumIndex()-1)) {
                return new SequenceAnnotationInterval(translatedEnd+1, translatedEnd, direction);
            } else {
                return new SequenceAnnotationInterval(translatedStart, translatedStart-1, direction);
            }
        }
        // A reversed mapping swaps the ends, reverses the direction and swaps the truncation
        // flags, because minimum and maximum trade roles. For example, 5..10 mapping to 30..25
        // becomes 25..30 in the opposite direction.
        if (translatedEnd >= translatedStart) {
            return new SequenceAnnotationInterval(translatedStart, translatedEnd, interval.getDirection(), truncatedAtMinimumIndex, truncatedAtMaximumIndex);
        } else {
            return new SequenceAnnotationInterval(translatedEnd, translatedStart, interval.getDirection().reverse(), truncatedAtMaximumIndex, truncatedAtMinimumIndex);
        }
    }

    /**
     * Has three cases: a between-point gives "between 5 and 6"; a single base gives the
     * comma-formatted position with "+" or "-" for its direction; any other interval uses
     * interval.toString(true, true), whose angle brackets are escaped for HTML so they are not
     * read as tags.
     */
    static String describeInterval(SequenceAnnotationInterval interval, boolean forHtml) {
        if (interval.getMinimumIndex() == interval.getMaximumIndex()+1) {
            return "between " + interval.getMaximumIndex() + " and " + interval.getMinimumIndex();
        } else if (interval.getMinimumIndex() == interval.getMaximumIndex()) {
            String s = StringUtilities.commaFormat(interval.getMinimumIndex());
            if (interval.getDirection().isDirectedRight()) {
                return s + "+";
            } else if (interval.getDirection().isDirectedLeft()) {
                return s + "-";
            } else {
                return s;
            }
        } else {
            String s = interval.toString(true, true);
            if (forHtml) {
                s = s.replace("<", "&lt;");
                s = s.replace(">", "&gt;");
            }
            return s;
        }
    }

    static String getIntervalResidues(SequenceViewerManager manager, int sequenceIndex, SequenceAnnotationInterval interval, int maxLength) {
        // Reads the residues of this sequence covered by the interval, limited to maxLength, with
        // the nucleotide flag controlling how they are extracted.
        return interval.getResidues(manager.residues.residuesAt(sequenceIndex), maxLength, manager.isNucleotide()).toString();
    }

    //Returns tooltip text for the annotation at annotation, when the mouse is over interval mouseIndex
    public static String buildTooltip(SequenceViewerManager viewerObjects,
                                      AnnotationPosition annotation, int mouseIndex, boolean isHtml, boolean compactMode, boolean createLinks) {
        // Line width used when wrapping the name, the automatic translation and qualifier values.
        final int MAX_LINE_WIDTH = 120;

        int sequenceIndex = annotation.getSequenceIndex();
        SequenceAnnotationWrapper wrapper = viewerObjects.annotations.getWrapper(annotation);
        SequenceAnnotation sa = wrapper.getSequenceAnnotation();
        // In HTML mode the whole text is enclosed in html tags and lines are separated by <br>; in
        // plain mode lines are separated by "\n".
        StringBuilder tooltip = new StringBuilder(isHtml ? "<html>" : "");
        String newLine = isHtml ? "<br>" : "\n";

        String baseName = viewerObjects.isNucleotide() ? "Bases" : "Residues";

        // An editing-history annotation with exactly one interval is described by describeEdit in
        // place of the name and type lines.
        if (wrapper.isEditingType() && sa.getIntervals().size()==1) {
            String descriptionOfEdit = describeEdit(viewerObjects, wrapper, compactMode);
            tooltip.append(boldIf("Editing History: ", isHtml)).append(descriptionOfEdit);
        } else {
            String namePrefix = "Name: ";
            String name = wrapText(compactMode, sa.getName(), newLine, namePrefix, MAX_LINE_WIDTH);
            if (isHtml) {
                // The name is turned into a variant link in any HTML tooltip, whether or not
                // createLinks is set.
                name = linkifySnpId(name);
            }
            tooltip.append(boldIf(namePrefix, isHtml)).append(name).append(newLine);

            String typeName = sa.getType();
            AnnotationType at = viewerObjects.annotations.getAnnotationType(typeName);
            // Shows the annotation type's bracketType and adds the raw type name in parentheses
            // only when the two differ ignoring case, so bracketType "CDS" with type "cds" shows
            // just "CDS".
            String typeString = at.bracketType;
            if (!at.bracketType.equalsIgnoreCase(typeName)) {
                typeString += " (" + typeName + ")";
            }
            tooltip.append(boldIf("Type: ", isHtml)).append(typeString);
        }

        //Show debugging info
        if (viewerObjects.debugState.isEnabled()) {
            // Debug mode adds the position identifier and the annotation's toString output.
            tooltip.append(newLine).append(boldIf("Identifier: ", isHtml)).append(annotation);
            tooltip.append(newLine).append(boldIf("toString: ", isHtml)).append(sa.toString());
        }

        String createdBy = null;
        boolean foundModified = false;
        // A "modified by" qualifier takes precedence over "created by" in either order: it
        // overwrites an earlier creator and blocks later ones, and among several modifiers the
        // last one wins. The note is appended to the Type or edit line before the newline is added
        // below.
        for (SequenceAnnotationQualifier qualifier : sa.getQualifiers()) {
            if (qualifier.getName().equals("created by") && !foundModified) {
                createdBy = "Created by " + qualifier.getValue();
            } else if (qualifier.getName().equals("modified by")) {
                createdBy = "Modified by " + qualifier.getValue();
                foundModified = true;
            }
        }
        if (createdBy != null) {
            tooltip.append(" (").append(createdBy).append(")");
        }
        tooltip.append(newLine);


        // A negative track index means the annotation is not in a track, so no Track line is
        // written.
        if (annotation.getTrackIndex() >= 0) {
            SequenceViewerAnnotationTrack track = viewerObjects.annotations.getTrack(annotation);
            tooltip.append(boldIf("Track: ", isHtml)).append(track.getDisplayName()).append(newLine);
        }

        // automaticTranslation keeps the raw text for comparison with a "translation" qualifier,
        // while translationToAppend holds the formatted line; that line goes after all qualifiers
        // unless the qualifier loop uses it up.
        String automaticTranslation = null, translationToAppend = null;

        // Junction annotations, marked by a non-empty "Junction Source" qualifier, skip the
        // lengths, intervals, residues and translation.
        boolean isJunction = !sa.getQualifierValue("Junction Source").isEmpty();

        if (!isJunction) {
            List<SequenceAnnotationInterval> intervals = sa.getIntervals();
            appendLengths(viewerObjects, sequenceIndex, tooltip, isHtml, intervals, newLine, mouseIndex);
            int maxValueLength = compactMode ? MAX_SHORT_VALUE_LENGTH : MAX_TOOLTIP_LENGTH;

            // The separate per-interval lines appear only for annotations with more than one
            // interval and a valid interval under the mouse.
            if (mouseIndex >= 0 && mouseIndex < intervals.size() && intervals.size() > 1) {
                SequenceAnnotationInterval mouseInterval = intervals.get(mouseIndex);
                String intervalPrefix = "Interval " + (mouseIndex+1);
                tooltip.append(boldIf(intervalPrefix + ": ",isHtml) + describeInterval(mouseInterval, isHtml) + newLine);
                String mouseIntervalResidues = getIntervalResidues(viewerObjects, sequenceIndex, mouseInterval, maxValueLength);
                if (mouseIntervalResidues.length() > 0) {
                    tooltip.append(boldIf(intervalPrefix + " " + baseName + ": ", isHtml) + mouseIntervalResidues + newLine);
                }
            }

            tooltip.append(boldIf("Interval" + (intervals.size() > 1 ? "s" : "") + ": ", isHtml));
            boolean haveStarted = false;
            long totalLength = 0;

            StringBuilder untranslatedLocations = new StringBuilder();
            boolean containsTranslations  = false;

            // Compact mode shows a window of intervals. With an interval under the mouse it shows
            // up to two on either side, so mouseIndex 5 of 10 intervals shows indices 3 to 7; with
            // no interval under the mouse it shows indices 0 to 3. Leading and trailing ellipses
            // mark the intervals left out.
            int firstIntervalToDisplay = 0, lastIntervalToDisplay = intervals.size()-1;
            if (mouseIndex >= 0 && compactMode) {
                firstIntervalToDisplay = Math.max(0, mouseIndex-2);
                lastIntervalToDisplay = Math.min(intervals.size()-1, mouseIndex+2);
            }
            if (compactMode && mouseIndex < 0) {
                lastIntervalToDisplay = Math.min(intervals.size()-1, 3);
            }

            if (firstIntervalToDisplay > 0) {
                tooltip.append("...");
                untranslatedLocations.append("....");
            }

            for (int i = firstIntervalToDisplay; i <= lastIntervalToDisplay; i++) {
                SequenceAnnotationInterval interval = intervals.get(i);
                // Adds |from - to| for each displayed interval only, so 1..10 adds 9; the sum
                // decides at the 999999 check whether to compute a translation.
                totalLength += Math.abs(interval.getFrom()-interval.getTo());
                if (haveStarted) {
                    tooltip.append(", ");
                    untranslatedLocations.append(", ");
                }
                haveStarted = true;


                String intervalDescription = describeInterval(interval, isHtml);
                //add bolding
                if (i == mouseIndex && intervals.size() > 1) {
                    intervalDescription = boldIf(intervalDescription, isHtml);
                }
                if (createLinks) {
                    intervalDescription = linkifyLocation(intervalDescription, interval, sequenceIndex, viewerObjects);
                }
                tooltip.append(intervalDescription);

                // Each interval is also shown as mapped by translateInterval; the parenthesized
                // list is added only if at least one mapped interval differs from its original.
                SequenceAnnotationInterval untranslatedInterval = translateInterval(viewerObjects, sequenceIndex, interval, false);
                containsTranslations |= !untranslatedInterval.equals(interval);
                untranslatedLocations.append(describeInterval(untranslatedInterval, isHtml));
            }

            if (lastIntervalToDisplay < intervals.size()-1) {
                tooltip.append("...");
                untranslatedLocations.append("...");
            }

            if (containsTranslations) {
                tooltip.append(" (").append(untranslatedLocations).append(")");
            }

            tooltip.append(newLine);

            // Residues come from the first interval and are skipped for primers and probes. Two
            // single-base intervals are joined, for example "A" and "G" give "AG"; any other
            // multi-interval annotation gets "..." after the first interval's residues. Editing
            // annotations never show this line.
            if (intervals.size() > 0 && !wrapper.isPrimerOrProbe()) {
                String alignmentResidues = getIntervalResidues(viewerObjects, sequenceIndex, intervals.get(0), maxValueLength);

                if (intervals.size() > 1) {
                    if (intervals.size() == 2 && intervals.get(0).getLength() == 1 && intervals.get(1).getLength() == 1) {
                        alignmentResidues += getIntervalResidues(viewerObjects, sequenceIndex, intervals.get(1), maxValueLength);
                    } else {
                        alignmentResidues += "...";
                    }
                }
                if (alignmentResidues.length() > 0 && !wrapper.isEditingType()) {
                    tooltip.append(boldIf(baseName + ": ", isHtml)).append(alignmentResidues).append(newLine);
                }
            }
            // The automatic translation is computed only when the summed span of the displayed
            // intervals is below 999999.
            if (totalLength < 999999) {
                automaticTranslation = AnnotationTooltips.getAutomaticTranslation(viewerObjects, wrapper);
                if (automaticTranslation != null) {
                    String translationPrefix = "Automatic Translation: ";
                    String translation = wrapText(compactMode, automaticTranslation, newLine, translationPrefix, MAX_LINE_WIDTH);
                    translationToAppend = boldIf(translationPrefix, isHtml) + translation + newLine;
                }
            }
        }

        // This second pass writes the remaining qualifiers. It skips "Original Bases" for edits,
        // since describeEdit already shows them, the creator qualifiers already placed on the Type
        // line, "annotation group", and names starting with ".hidden_" unless mutable debug mode
        // is on.
        for (SequenceAnnotationQualifier q : sa.getQualifiers()) {
            String qualifierName = q.getName();
            if (wrapper.isEditingType() && "Original Bases".equals(qualifierName)) {
                continue;
            }
            if (qualifierName.equals("created by") || qualifierName.equals("modified by") || qualifierName.equals("annotation group")) {
                continue;
            }
            if (!SequenceViewerConstants.mutableDebugMode && qualifierName.startsWith(".hidden_")) {
                continue;
            }
            String qualifierValue = q.getDisplayedValue(isHtml);
            boolean isHtmlValue = q.isValueHtml();

            // A compact HTML tooltip replaces an HTML value longer than 5000 characters with its
            // plain displayed form, which is then formatted and wrapped as plain text below.
            if (isHtmlValue && isHtml && compactMode && qualifierValue.length() > 5000) {
                qualifierValue = q.getDisplayedValue(false);
                isHtmlValue = false;
            }

            if (!isHtmlValue && isHtml) {
                // A plain value shown in HTML is comma-grouped when it parses as a long.
                qualifierValue = formatNumericValue(qualifierValue);
            }


            if (createLinks && q.getName().equals("Variant ID")) {
                qualifierValue = linkifySnpId(qualifierValue);
            }

            if (createLinks && isLocationQualifier(q)) {
                // Location qualifiers are linked relative to the interval under the mouse, or to
                // the first interval when no interval is under it.
                int intervalIndex = mouseIndex >= 0 ? mouseIndex : 0;
                SequenceAnnotationInterval originalInterval = sa.getInterval(intervalIndex);
                qualifierValue = linkifyUngappedLocations(qualifierValue, originalInterval, sequenceIndex, viewerObjects);
            }
            String autoTranslationDifferences = null;
            //handle old translation qualifier
            if (qualifierName.equalsIgnoreCase("translation") && translationToAppend != null) {
                if (!automaticTranslation.equals(qualifierValue) && !automaticTranslation.equals(qualifierValue + "*")) {
                    autoTranslationDifferences = translationToAppend;
                    qualifierName = "Annotated Translation";
                }
                translationToAppend = null;
            }
            // Wrapping is turned off for HTML values, and it happens only in compact mode.
            String qualifierValueWrapped = AnnotationTooltips.wrapText(compactMode && !isHtmlValue, qualifierValue, newLine, qualifierName + ": ", MAX_LINE_WIDTH);
            if (isHtml) {
                qualifierValueWrapped = ScientificNotationFormatter.formatPath(qualifierValueWrapped);
            }
            tooltip.append(boldIf(qualifierName + ": ", isHtml)).append(qualifierValueWrapped).append(newLine);
            if (autoTranslationDifferences != null) {
                tooltip.append(autoTranslationDifferences);
            }
        }

        if (translationToAppend != null) {
            tooltip.append(translationToAppend);
        }

        tooltip.append(isHtml ? "</html>" : "");

        String toReturn = tooltip.toString();
        if (createLinks) {
            // TooltipFormatter.format runs only on tooltips that may contain links.
            toReturn = TooltipFormatter.format(toReturn);
        }
        // An oversized tooltip is only logged; it is still returned in full.
        if (toReturn.length() > MAX_TOOLTIP_LENGTH) {
            DebugLog.warning("tooltip of length " + toReturn.length() + " for #qualifiers=" + sa.getQualifiers().size());
        }
        return toReturn;
    }


    /**
     * Values of up to three characters, and values whose second or third character is not a digit,
     * are returned unchanged before parsing is tried. Anything else becomes the comma-formatted
     * long, or stays as it is when parseLong rejects it; null also stays as it is.
     */
    private static String formatNumericValue(String s) {
        if (s == null || s.length() <= 3 || !Character.isDigit(s.charAt(1)) || !Character.isDigit(s.charAt(2))) {
            return s;
        }
        try {
            long value = Long.parseLong(s);
            return StringUtilities.commaFormat(value);
        } catch (NumberFormatException e) {
            return s;
        }
    }

    /**
     * Qualifiers whose values hold position lists that linkifyUngappedLocations can turn into
     * links.
     */
    private static boolean isLocationQualifier(SequenceAnnotationQualifier q) {
        return q.getName().equals("All Locations") ||
                q.getName().equals("Junction Source") ||
                q.getName().equals("Junction Destination");
    }

    /**
     * The link target is the sequence's name, a colon and the interval's asInterval string.
     */
    private static String linkifyLocation(String s, SequenceAnnotationInterval interval, int sequenceIndex, SequenceViewerManager manager) {
        String documentName = manager.names.nameAt(sequenceIndex);
        return makeLink(s, documentName + ":" + interval.asInterval().toString());
    }

    /**
     * Splits location lists on ";", trims each piece and drops empty pieces, so "a; ;b" yields two
     * locations.
     */
    private static final Splitter SEMICOLON_SPLITTER = Splitter.on(";").trimResults().omitEmptyStrings();

    /**
     * Turns each location ending in "+" or "-" into a link; other pieces are kept as plain text
     * and rejoined with "; ". A negative sequence index returns the value unchanged.
     */
    private static String linkifyUngappedLocations(String qualifierValue, SequenceAnnotationInterval originalLocation, int sequenceIndex, SequenceViewerManager manager) {
        if (sequenceIndex < 0) {
            return qualifierValue;
        }
        StringBuilder linkifiedValue = new StringBuilder();

        int ungappedLength = originalLocation.getLength();
        // In alignments the length is replaced by the interval's gapped length, when known, and
        // the annotation's location is mapped to 1-based alignment columns, so the bold check
        // below compares alignment coordinates.
        if (ungappedLength >= 1 && manager.isAlignment()) {
            if (ungappedLength > 1) {
                int fullLength = manager.residues.gappedLengthOf(sequenceIndex, originalLocation.getMinimumIndex()-1, originalLocation.getMaximumIndex()-1, null);
                if (fullLength != Integer.MIN_VALUE) {
                    ungappedLength = fullLength;
                }
            }
            int alignmentStart = manager.residues.alignmentIndexOf(sequenceIndex, originalLocation.getMinimumIndex()-1, null);
            int alignmentEnd = manager.residues.alignmentIndexOf(sequenceIndex, originalLocation.getMaximumIndex()-1, null);
            if (alignmentStart != Integer.MIN_VALUE && alignmentEnd != Integer.MIN_VALUE) {
                originalLocation = new SequenceAnnotationInterval(alignmentStart +1, alignmentEnd+1);
            }
        }

        for (String nextLocation : SEMICOLON_SPLITTER.splitToList(qualifierValue)) {
            if (linkifiedValue.length() > 0) {
                linkifiedValue.append("; ");
            }
            String url = "";
            // Parses "[name:]position+" or "-" with optional commas. For example, "seqA:1,200+"
            // with length 50 gives Interval(1199, 1249), or (1199, 1149) for "-". The name is kept
            // in the text only when it differs from the current sequence's name, and the URL is
            // "ungapped_seqA:" followed by the interval's string.
            if (nextLocation.endsWith("+") || nextLocation.endsWith("-")) {
                int index = nextLocation.lastIndexOf(":");
                String defaultSequenceName = manager.names.nameAt(sequenceIndex);
                String sequenceName = defaultSequenceName;
                String locationAsString = nextLocation;
                if (index >= 0) {
                    sequenceName = nextLocation.substring(0, index);
                    locationAsString = nextLocation.substring(index + 1);
                }
                try {
                    int displayedValue = Integer.parseInt(locationAsString.substring(0, locationAsString.length() - 1).replace(",", ""));
                    Interval ungapped;
                    if (nextLocation.endsWith("+")) {
                        ungapped = new Interval(displayedValue-1, displayedValue-1+ungappedLength);
                    } else {
                        ungapped = new Interval(displayedValue-1, displayedValue-1-ungappedLength);
                    }
                    nextLocation = StringUtilities.commaFormat(displayedValue) + nextLocation.substring(nextLocation.length()-1);  //put commas in
                    if (!sequenceName.equals(defaultSequenceName)) {
                        nextLocation = sequenceName + ":" + nextLocation;
                    }
                    // The location is bolded when its interval equals the annotation's location in
                    // either orientation.
                    if (ungapped.equals(originalLocation.asInterval()) || ungapped.equals(originalLocation.asInterval().reverse())) {
                        nextLocation = boldIf(nextLocation, true);
                    }
                    url = "ungapped_" + sequenceName+":"+ungapped.toString();
                } catch (NumberFormatException ignored) {}
            }
            if (url.length() > 0) {
                nextLocation = makeLink(nextLocation, url);
            }
            linkifiedValue.append(nextLocation);
        }
        return linkifiedValue.toString();
    }

    /**
     * Every location link uses the "locationInCurrentDocument:" prefix followed by the given
     * target.
     */
    private static String makeLink(String linkText, String url) {
        return "<a href=\"locationInCurrentDocument:" + url + "\">" + linkText + "</a>";
    }

    /**
     * Only "rs" followed by text that Long.parseLong accepts, such as "rs12345", becomes an
     * external SNP reference link; "rs" alone or "rsX1" is returned unchanged.
     */
    private static String linkifySnpId(String linkText) {
        if (!linkText.startsWith("rs")) {
            return linkText;
        }
        try {
            Long.parseLong(linkText.substring(2));
        } catch (NumberFormatException ex) {
            return linkText;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<a href=\"http://www.ncbi.nlm.nih.gov/projects/SNP/snp_ref.cgi?rs=");
        sb.append(linkText);
        sb.append("\">");
        sb.append(linkText);
        sb.append("</a>");
        return sb.toString();
    }

    //Used for editing-type annotations
    public static String describeEdit(SequenceViewerManager viewerObjects, SequenceAnnotationWrapper editing, boolean compactMode) {
        int sequenceIndex = editing.getSequenceIndex();
        SequenceAnnotationInterval originalInterval = editing.getInterval(0);
        String originalBases = editing.getQualifierValue("Original Bases");
        if (compactMode && originalBases.length() > MAX_SHORT_VALUE_LENGTH) {
            originalBases = originalBases.substring(0, MAX_SHORT_VALUE_LENGTH) + "...";
        }
        SequenceCharSequence sequence = viewerObjects.residues.sequenceAt(sequenceIndex);
        // Converts the 1-based inclusive interval to half-open 0-based bounds, so 5..8 becomes [4,
        // 8).
        int substringStart = originalInterval.getMinimumIndex()-1, substringEnd = originalInterval.getMaximumIndex();
        boolean truncatedAtStart = false, truncatedAtEnd = false;
        // Bounds are clamped to the sequence, and each clamped side gets "..." in the edited
        // bases.
        if (substringStart < 0) {
            truncatedAtStart = true;
            substringStart = 0;
        }
        if (substringEnd > sequence.length()) {
            truncatedAtEnd = true;
            substringEnd = sequence.length();
        }
        if (compactMode && substringEnd > substringStart + MAX_SHORT_VALUE_LENGTH) {
            truncatedAtEnd = true;
            substringEnd = substringStart + MAX_SHORT_VALUE_LENGTH;
        }
        // Clamping can push the start past the end; for example 12..15 on a 10-base sequence gives
        // start 11 and end 10, so the substring collapses to the empty range [10, 10). A negative
        // end is logged and both bounds become 0.
        if (substringStart > substringEnd) {
            if (substringEnd < 0) {
                DebugLog.error("Tooltip generated for annotation with original interval " + originalInterval);
                substringEnd = 0;
            }
            substringStart = substringEnd;
        }

        String editedBases = sequence.subSequence(substringStart, substringEnd).toString().toUpperCase();
        if (truncatedAtStart) {
            editedBases = "..." + editedBases;
        }
        if (truncatedAtEnd) {
            editedBases += "...";
        }
        String description;
        if (originalInterval.isBetweenBases()) {
            description = "Deleted " + originalBases;
        } else if (originalBases.length() > 0) {
            description = "Replaced " + originalBases + " with " + editedBases;
        } else {
            description = "Inserted " + editedBases;
        }
        return description;
    }

    /**
     * Sums the intervals' own lengths and, in alignments, the lengths of their translateInterval
     * mappings. One interval that cannot be mapped sets the mapped total to -1 for good, and the
     * mapped length of the interval under the mouse is kept separately.
     */
    private static void appendLengths(SequenceViewerManager manager, int sequenceIndex, StringBuilder sb, boolean isHtml,
                                      List<SequenceAnnotationInterval> intervals, String newLine,
                                      int mouseIndex) {
        if (intervals.size() == 0) {
            return;
        }
        int totalLength = 0,
                gappedTotalLength = 0, gappedSelectedLength = 0;

        for (int i = 0; i < intervals.size(); i++) {
            SequenceAnnotationInterval interval = intervals.get(i);
            totalLength += interval.getLength();
            if (manager.isAlignment()) {
                SequenceAnnotationInterval gappedInterval = AnnotationTooltips.translateInterval(manager, sequenceIndex, interval, true);
                if (gappedInterval == null || gappedTotalLength < 0) {
                    gappedTotalLength = -1;
                } else {
                    gappedTotalLength += gappedInterval.getLength();
                }
                if (i == mouseIndex) {
                    // The interval under the mouse gets -1 when it cannot be mapped, which hides
                    // its mapped length line.
                    gappedSelectedLength = gappedInterval != null ? gappedInterval.getLength() : -1;
                }
            }
        }

        // An annotation whose intervals all have zero length gets no length lines.
        if (totalLength == 0) {
            return;
        }

        // Multiple intervals give a Total Length line with "(over N intervals)" and, when there is
        // an interval under the mouse, a line for that interval; a single interval gives a plain
        // Length line.
        if (intervals.size() > 1) {
            appendLengthLine("Total Length", totalLength, gappedTotalLength, " (over " + intervals.size() + " intervals)", manager, sb, isHtml, newLine);

            if (mouseIndex >= 0) {
                appendLengthLine("Interval " + (mouseIndex+1) + " Length", intervals.get(mouseIndex).getLength(), gappedSelectedLength, "", manager, sb, isHtml, newLine);
            }
        } else {
            appendLengthLine("Length", totalLength, gappedTotalLength, "", manager, sb, isHtml, newLine);
        }
    }

    private static void appendLengthLine(String lengthType, int totalLength, int gappedTotalLength, String suffix, SequenceViewerManager manager,
                                         StringBuilder sb, boolean isHtml, String newLine) {
        // In an alignment where the two values differ, the mapped value goes under the plain
        // label, and is left out when negative, while the passed total goes under "(with gaps)".
        // For example, 120 and 100 give "Length: 100" then "Length (with gaps): 120"; equal values
        // give one line.
        if (manager.isAlignment() && gappedTotalLength != totalLength) {
            if (gappedTotalLength >= 0) {
                sb.append(AnnotationTooltips.boldIf(lengthType + ": ", isHtml)).append(gappedTotalLength).append(suffix).append(newLine);
            }
            sb.append(AnnotationTooltips.boldIf(lengthType + " (with gaps): ", isHtml)).append(totalLength).append(suffix).append(newLine);
        } else {
            sb.append(AnnotationTooltips.boldIf(lengthType + ": ", isHtml)).append(totalLength).append(suffix).append(newLine);
        }
    }

    //Wraps content
    static String wrapText(boolean wrap, String text, String newLine, String namePrefix, int MAX_LINE_WIDTH) {
        //all-uppercase text gets shorter lines
        if(text.toUpperCase().equals(text)) {
            // Text with no lowercase letters, such as residue strings, gets three quarters of the
            // width, so 120 becomes 90.
            MAX_LINE_WIDTH = MAX_LINE_WIDTH*3/4;
        }

        // The first line is shortened by the prefix length but kept at least a third of the width
        // and at least 11; with width 120 and "Name: " it is 114.
        int firstLineWidth = MAX_LINE_WIDTH - namePrefix.length();
        if (firstLineWidth < MAX_LINE_WIDTH/3) {
            firstLineWidth = MAX_LINE_WIDTH/3;
        }
        int minLength = 10;
        if (firstLineWidth < minLength) {
            firstLineWidth = minLength+1;
        }
        if (wrap && text.length() > firstLineWidth && !text.substring(0, firstLineWidth).toLowerCase().contains("<a href=") && !text.substring(0, firstLineWidth).toLowerCase().contains("http://")) {
            //line break
            int numLines = 20, lineWidth = MAX_LINE_WIDTH;
            // Text longer than 40 lines' worth is cut first; at width 120 that is 4800, leaving
            // 4797 characters plus "...".
            if (text.length() > lineWidth*numLines*2) {
                text = text.substring(0, lineWidth*numLines*2 - 3) + "...";
            }
            int lineNum = 1;
            String newName = "";
            // Makes at most 19 breaks, and none at all when newLine is null.
            while (newLine != null && lineNum < numLines && text.length() > firstLineWidth) {
                int width = firstLineWidth;
                // Scans back from the width for whitespace; reaching 10 counts as no blank, and
                // the line is then broken at the full width.
                while (width > minLength && !Character.isWhitespace(text.charAt(width))) {
                    width--;
                }
                if (width == minLength) { //no blanks
                    width = firstLineWidth;
                }
                int increment = width;
                // A whitespace character at the break is consumed, so it does not begin the next
                // line.
                if (Character.isWhitespace(text.charAt(width))) {
                    increment++;
                }
                int indexOfNewLine = text.indexOf('\n');
                // An earlier "\n" overrides the break point and a preceding "\r" is dropped; a
                // "<br>" checked after it wins when both fall inside the line.
                if (indexOfNewLine >= 0 && indexOfNewLine < firstLineWidth) {
                    width = indexOfNewLine;
                    if (width > 0 && text.charAt(width-1) == '\r') { //\r\n fix
                        width--;
                    }
                    increment = indexOfNewLine+1;
                }
                int indexOfBr = text.toLowerCase().indexOf("<br>");
                if (indexOfBr >= 0 && indexOfBr < firstLineWidth) {
                    width = indexOfBr;
                    increment = indexOfBr+4;
                }

                newName += text.substring(0, width) + newLine;
                text = text.substring(increment);
                // Every line after the first uses the full width, without the prefix allowance.
                firstLineWidth = MAX_LINE_WIDTH;
                lineNum++;
            }
            // Text still left after 20 lines is cut to one line ending in "...".
            if (text.length() > firstLineWidth) {
                text = text.substring(0, firstLineWidth-3) + "...";
            }
            text = newName + text;
        }
        return text;
    }

    static String boldIf(String s, boolean b) { //bold string
        if(b) {
            return "<b>"+s+"</b>";
        } else {
            return s;
        }
    }

    public static String getAutomaticTranslation(SequenceViewerManager manager, SequenceAnnotationWrapper wrapper) {
        // Returns null when nucleotide display is off or for potential restriction sites. The
        // annotation's own genetic code is used first, and only CDS or ORF annotations on
        // nucleotides fall back to the default code.
        if (manager.isNucleotideOff() || wrapper.getType().equals("potential restriction site")) {
            return null;
        }

        GeneticCode gc = SequenceExtractionUtilities.getGeneticCode(wrapper.getSequenceAnnotation());
        if (gc == null && manager.isNucleotide()) {
            if (wrapper.getType().equalsIgnoreCase("CDS") || wrapper.getType().equalsIgnoreCase("ORF")) {
                gc = manager.controls.translationOptions.getDefaultGeneticCode();
            }
        }

        if (gc == null) {
            return null;
        }
        // Sequence index -1 is read as the consensus, which returns "Calculating..." until it has
        // been computed.
        if (wrapper.getSequenceIndex() == -1 && !manager.consensus.isComputed()) {
            return "Calculating...";
        }

        SequenceCharSequence sequence = manager.residues.sequenceAt(wrapper.getSequenceIndex());
        if (sequence.length() == 0) {
            return null;
        }

        // Passing true makes extraction stop at the first interval that truncation masking would
        // cover, instead of filling it with N.
        TranslationResult result = extractCodingSequence(sequence, manager.isCircularSequence(wrapper.getSequenceIndex()), true, wrapper);

        // The complete flag from extraction is passed to the translator, and "..." marks
        // truncation at either end.
        String translation = Utils.translateCharSequence(result.translation, gc, result.complete);
        if (result.isTruncatedAtStart()) {
            translation = "..." + translation;
        }
        if (result.isTruncatedAtEnd()) {
            translation += "...";
        }
        return translation;
    }


    /**
     * Holds the joined coding bases with their flags; extractCodingSequence sets complete to the
     * inverse of truncatedAtStart.
     */
    public static class TranslationResult {
        private String translation;
        private boolean complete, truncatedAtStart, truncatedAtEnd;

        public TranslationResult(String translation, boolean complete, boolean truncatedAtStart, boolean truncatedAtEnd) {
            this.translation = translation;
            this.complete = complete;
            this.truncatedAtStart = truncatedAtStart;
            this.truncatedAtEnd = truncatedAtEnd;
        }
        public String getTranslation(){
            return translation;
        }

        public boolean isTruncatedAtStart(){
            return truncatedAtStart;
        }

        public boolean isTruncatedAtEnd(){
            return truncatedAtEnd;
        }

        public boolean isComplete(){
            return complete;
        }
    }

    /**
     * Returns the coding region, for translation
     * @param sequence the sequence, which may contain gaps
     * @param isCircular    if true, the sequence is repeated three times so intervals can wrap around its end
     * @param checkForOverlap   if true, stops at an interval that follows a truncation instead of masking it with N
     * @return the coding region with its truncation flags
     */
    public static TranslationResult extractCodingSequence(SequenceCharSequence sequence, boolean isCircular, boolean checkForOverlap, SequenceAnnotationWrapper wrapper) {
        // The tripled sequence lets intervals whose indices run past the end still read real
        // bases; gap positions are then measured on the tripled sequence.
        if (isCircular) { //repeat it three times to capture wrap-around
            sequence = SequenceCharSequence.valueOf(CharSequenceUtilities.repeatedCharSequence(sequence, 3));
        }
        StringBuilder result = new StringBuilder();
        int numIntervals = wrapper.getNumberOfIntervals();
        boolean reachedLastInterval = false, truncatedAtStart = false;
        // codonSkip counts bases to drop from the coding start, carried across intervals, and
        // firstDataIndex is the 1-based position just after the leading gaps.
        int codonSkip = wrapper.getCodonStartIndex(), leadingGaps = sequence.getLeadingGapsLength(), firstDataIndex = leadingGaps+1;
        int trailingGapsStart = sequence.getTrailingGapsStartIndex();
        boolean containsTruncation = false;

        // An all-gap sequence skips the loop, leaving an empty result that is flagged as truncated
        // at the end but not at the start.
        if (sequence.isAllGaps()) { //optimization for special case
            numIntervals = 0;
        }
        for (int i = 0; i < numIntervals; i++) {
            SequenceAnnotationInterval interval = wrapper.getInterval(i);
            // Every direction except rightToLeft is treated as forward, undirected intervals
            // included.
            boolean forward = interval.getDirection() != SequenceAnnotationInterval.Direction.rightToLeft;
            // A truncation on an interval's starting side, in coding order, masks that interval
            // itself; any truncation flag also masks the intervals that follow, once this one has
            // been appended.
            if (forward && interval.isTruncatedAtMinimumIndex()) {
                containsTruncation = true;
            }
            if (!forward && interval.isTruncatedAtMaximumIndex()) {
                containsTruncation = true;
            }
            boolean truncated = interval.isTruncatedAtMinimumIndex() || interval.isTruncatedAtMaximumIndex();
            boolean clipped = false;

            // codonSkip removes whole intervals that are no longer than it and trims the coding
            // start of the first longer one; for example, skip 2 on forward 10..30 gives 12..30.
            if (codonSkip > 0) {
                if (interval.getLength() <= codonSkip) {
                    codonSkip -= interval.getLength();
                    continue;
                } else {
                    if (forward) {
                        interval = interval.truncate(interval.getMinimumIndex()+codonSkip, interval.getMaximumIndex());
                    } else {
                        interval = interval.truncate(interval.getMinimumIndex(), interval.getMaximumIndex()-codonSkip);
                    }
                    codonSkip = 0;
                }
            }

            // An interval reaching into the leading gaps stops extraction if bases were already
            // collected; otherwise it marks the result as truncated at the start. The reverse case
            // mirrors this with the trailing gaps.
            if (forward && interval.getMinimumIndex() < firstDataIndex) {
                if (result.length() > 0) {
                    break;
                } else {
                    truncatedAtStart = true;
                }
            }
            if (!forward && interval.getMaximumIndex() > trailingGapsStart) {
                if (result.length() > 0) {
                    break;
                } else {
                    truncatedAtStart = true;
                }
            }
            
            // An interval lying wholly in gaps is skipped, and its length mod 3 sets codonSkip for
            // the next interval to keep the frame; for example, length 10 leaves 1, so the next 2
            // bases are skipped.
            if (interval.getMaximumIndex() < firstDataIndex || interval.getMinimumIndex() > trailingGapsStart) {
                //convert codonSkip back to count of bases, as we're not using interval
                int overlap = interval.getLength() % 3;
                if (overlap > 0) {
                    codonSkip = 3 - overlap;
                }
                continue;
            }

            CharSequence newContent;

            if (forward) {
                //trim leading/trailing gaps to begin at beginning of this interval
                if (interval.getMinimumIndex() < firstDataIndex) {
                    if (result.length() > 0) {
                        break;
                    }
                    // Trims forward past the leading gaps by the distance rounded up to whole
                    // codons. For example, minimum 3 with firstDataIndex 8 gives 7, then 6, moving
                    // the start to 9 and keeping the frame; extraction stops if nothing would be
                    // left.
                    int targetLength = (firstDataIndex - interval.getMinimumIndex() + 2);
                    targetLength -= targetLength%3;
                    if (interval.getLength() <= targetLength) {
                        break;
                    }
                    interval = interval.truncate(interval.getMinimumIndex()+targetLength, interval.getMaximumIndex());
                    if (interval.getMinimumIndex() > trailingGapsStart) {
                        break;
                    }
                }
                
                // An interval running into the trailing gaps is clipped there, and extraction ends
                // right after its bases are appended.
                if (interval.getMaximumIndex() > trailingGapsStart) {
                    clipped = true;
                    interval = interval.truncate(interval.getMinimumIndex(), trailingGapsStart);
                }
                newContent = sequence.subSequence(interval.getMinimumIndex()-1, interval.getMaximumIndex());
                newContent = SequenceUtilities.removeGaps(newContent);
            } else {
                //trim leading/trailing gaps to begin at beginning of this interval
                if (interval.getMaximumIndex() > trailingGapsStart) {
                    if (result.length() > 0) {
                        break;
                    }
                    // Mirrors the forward trim from the maximum end; for example, maximum 50 with
                    // trailingGapsStart 46 gives 6, moving the end to 44.
                    int targetLength = (interval.getMaximumIndex() - trailingGapsStart + 2);
                    targetLength -= targetLength%3;
                    if (interval.getLength() <= targetLength) {
                        break;
                    }
                    interval = interval.truncate(interval.getMinimumIndex(), interval.getMaximumIndex() - targetLength);
                    if (interval.getMaximumIndex() < firstDataIndex) {
                        break;
                    }
                }
                
                if (interval.getMinimumIndex() < firstDataIndex) {
                    clipped = true;
                    interval = interval.truncate(firstDataIndex, interval.getMaximumIndex());
                }
                newContent = sequence.subSequence(interval.getMinimumIndex()-1, interval.getMaximumIndex());
                newContent = SequenceUtilities.removeGaps(newContent);
                // Reverse-strand bases are reverse-complemented so the result always reads in
                // coding order.
                newContent = SequenceUtilities.reverseComplement(newContent);
            }

            // Once a truncation has been seen and masking is enabled, extraction either stops,
            // when checkForOverlap is set, or appends N for every base of the interval.
            if (containsTruncation && SequenceViewerBaseTranslation.isTruncationMaskingEnabled()) {
                if (checkForOverlap) {
                    break;
                }
                newContent = CharSequenceUtilities.repeatedCharSequence("N", newContent.length());
            }

            result.append(newContent);

            if (truncated) {
                containsTruncation = true;
            }
            if (clipped) {
                break;
            }

            // Only appending the last interval sets this flag, so a break, or a skip of the last
            // interval, marks the result as truncated at the end.
            if (i == numIntervals-1) {
                reachedLastInterval = true;
            }
        }

        String resultAsString = result.toString();

        boolean truncatedAtEnd = !reachedLastInterval;
        // A result that was truncated at the start and collected no bases is not also reported as
        // truncated at the end.
        if (truncatedAtStart && resultAsString.isEmpty()) {
            truncatedAtEnd = false;
        }

        return new TranslationResult(resultAsString, !truncatedAtStart, truncatedAtStart, truncatedAtEnd);
    }
}
