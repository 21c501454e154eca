/*
 * Static helpers for the Vector NTI database import, sharing nothing but constants.
 * nextDatabaseName picks a database folder name that does not clash with existing ones, numbering
 * it one above the highest found. Other helpers render a notes map as HTML, build point-ligation
 * options XML, and make wrap-around circular intervals contiguous. adjustPosition shifts a marked
 * position when splits are detected, reporting this through a mutable flag. The rest filter out
 * restriction site and motif annotations, locate the database file in a folder, read the start of
 * a file, and ask the user to confirm beta use.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.pointligation.LigationFragment;
import com.nordedex.plugins.pointligation.PointLigationOptions;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.jdom.Element;

public class VntiImportUtilities {

    public static final String FOLDER_PREFIX = "Folder: ";
    public static final String DATABASE_NAME = "Vector NTI Database";
    private static final String NAME_FORMAT = DATABASE_NAME + " - %s";
    /**
     * Matches a prefixed name with a trailing number, e.g. "Folder: Vector NTI Database - 3",
     * capturing the digits.
     */
    private static final String NAME_REGEX = "^Folder: " + DATABASE_NAME + " - (\\d+)$";
    private static final Pattern NAME_PATTERN = Pattern.compile(NAME_REGEX);

    /**
     * Example: existing services "Folder: Vector NTI Database" and "Folder: Vector NTI Database -
     * 2" give numbers 0 and 2, so the result is "Vector NTI Database - 3". With no match the plain
     * name is returned. The returned name lacks the "Folder: " prefix that service names carry.
     */
    public static String nextDatabaseName(List<GeneiousService> services) {
        List<String> existing = services.stream()
                .filter(s -> s.getName().startsWith(FOLDER_PREFIX + VntiImportUtilities.DATABASE_NAME))
                .map(GeneiousService::getName)
                .collect(Collectors.toList());

        if (existing.size() > 0) {
            List<Integer> numbers = existing.stream()
                    .map(VntiImportUtilities::parseFolderNumber)
                    .collect(Collectors.toList());

            return String.format(NAME_FORMAT, Collections.max(numbers) + 1);
        }
        return DATABASE_NAME;
    }

    /**
     * Parses a folder name for a Vector NTI database. Note that these will in reality have a FOLDER_PREFIX
     * @return the number extracted from the folder name or 0 if it has none
     */
    private static Integer parseFolderNumber(String name) {
        // The unnumbered base name counts as 0, so the next name becomes "- 1". A prefixed name
        // that fits neither form also counts as 0.
        if (name.equals(FOLDER_PREFIX + DATABASE_NAME)) {
            return 0;
        }
        Matcher matcher = NAME_PATTERN.matcher(name);
        if (!matcher.matches()) {
            return 0;
        }
        return Integer.valueOf(matcher.group(1));
    }

    /**
     * Example: {"A": ["x", "y"]} gives "<b>A:</b><br/>x<br/>y"; further entries are separated by
     * one more "<br/>", in the map's iteration order.
     */
    public static String toHtml(Map<String, List<String>> notes) {
        StringBuilder sb = new StringBuilder();
        String separator = "<br/>";
        for(Map.Entry<String, List<String>> entry : notes.entrySet()) {
            if(sb.length() > 0) {
                sb.append(separator);
            }
            sb.append("<b>");
            sb.append(entry.getKey()).append(':');
            sb.append("</b>");
            sb.append(separator);
            sb.append(String.join(separator, entry.getValue()));
        }
        return sb.toString();
    }

    public static Element buildLigationOptionsXml(URN parentUrn, List<LigationFragment> list, Set<SequenceAnnotation> excludedAnnotations, Integer codonStart) throws DocumentOperationException {
        return new PointLigationOptions(parentUrn, list, excludedAnnotations, codonStart).toXML();
    }

    /**
     * For circular genomes, annotations which run off the origin have a from position higher than the to position.
     * Convert these intervals to be contiguous, by adding the genome length to the to position.
     */
    public static SequenceAnnotationInterval adjustCircularInterval(URN sequenceUrn, SequenceAnnotationInterval interval) throws DocumentOperationException {
        SequenceDocument sequence = (SequenceDocument) DocumentUtilities.getDocumentByURN(sequenceUrn).getDocument();
        // Example: from 95 and to 5 on a 100-residue sequence becomes 95 to 105; the isCircular
        // assert is only checked when assertions are enabled.
        if (interval.getFrom() > interval.getTo()) {
            assert sequence.isCircular();
            interval = new SequenceAnnotationInterval(interval.getFrom(), interval.getTo() + sequence.getSequenceLength());
        }
        return interval;
    }

    /**
     * Looks in an existing set of annotations and returns a new set only of annotations
     * which are not Motifs or restriction sites
     */
    static Set<SequenceAnnotation> withoutSitesAndMotifs(Set<SequenceAnnotation> annotations) {
        // The annotation type lookups run over a list snapshot while the matches are removed from
        // a new set, so the caller's set is left unchanged.
        Set<SequenceAnnotation> result = new HashSet<>(annotations);
        List<SequenceAnnotation> copy = new ArrayList<>(result);
        result.removeAll(SequenceUtilities.getAnnotationsOfType(copy, "restriction site"));
        result.removeAll(SequenceUtilities.getAnnotationsOfType(copy, "motif"));
        return result;
    }

    /**
     * Adjusts the markedFrom or markedTo position according to whether splits occured or not
     */
    public static int adjustPosition(int markedPosition, int split1, int split2, int length, int offset, MutableBoolean foundSplitHolder) {
        // Example: split1 80, split2 20, length 100, offset 5 gives 5 + 1 + 80 = 86; split1 1 with
        // split2 20 gives 6. In every other case the position and flag are unchanged, and the flag
        // is only ever set, never cleared.
        if (split1 > split2 || split1 == 1) {
            foundSplitHolder.setTrue();
            markedPosition = offset + 1;
            if(split1 > split2) {
                markedPosition += (length-split2);
            }
        }
        return markedPosition;
    }

    /**
     * Prefers vnti.h2.db over vntidesigner.h2.db; returns null if folder is not a directory or
     * neither file exists.
     */
    public static File findDatabaseFile(File folder) {
        if(folder.isDirectory()) {
            File child = new File(folder, "vnti.h2.db");
            if(!FileUtilities.exists(child)) {
                child = new File(folder, "vntidesigner.h2.db");
            }
            if(FileUtilities.exists(child)) {
                return child;
            }
        }
        return null;
    }

    static String readHeader(final File file) throws DocumentImportException, IOException {
        try(FileReader reader = new FileReader(file)) {
            int bufferSize = 512;
            char[] buffer = new char[bufferSize];
            // A single read call, so at most 512 characters are returned and possibly fewer.
            int size = reader.read(buffer, 0, bufferSize);
            if(size == -1) {
                throw new DocumentImportException("The file " + file.getName() + " could not be imported because it is empty.");
            }
            return new String(buffer, 0, size);
        }
    }

    static boolean confirmBetaUse() {
        if (TestGeneious.isRunningTest() || Geneious.isHeadless()) {
            return true; // no dialog in test or headless mode
        }
        String msg = "<html><b>The Vector NTI Express Database Importer is beta functionality.</b>" +
                "<br/><br/>The importer works in all cases we are aware of, but has only been tested on a limited " +
                "set of databases. Please let us know if you have any feedback or if your database is not successfully imported.</html>";
        // Returns the dialog's continue or cancel choice; the last argument is the key under which
        // "don't show again" is remembered.
        return Dialogs.showContinueCancelDialogWithDontShowAgain(msg, "Beta Functionality", null, Dialogs.DialogIcon.INFORMATION, "vntiExpressBeta");
    }
}
