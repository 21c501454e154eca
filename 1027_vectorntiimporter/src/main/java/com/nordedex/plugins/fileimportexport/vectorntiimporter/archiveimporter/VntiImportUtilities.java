/*
 * Shared helpers for the VNTI importers. One group picks a numbered name for the folder a database
 * is imported into. Another formats per-database warnings as HTML. A third works with
 * point-ligation options and positions on circular sequences. The rest find the database file in a
 * folder, read a file's leading characters for format checks, and ask the user to confirm the beta
 * importer.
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
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.pointligation.Ligation;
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
    private static final String NAME_TEMPLATE = DATABASE_NAME + " - %s";
    /**
     * Matches a name such as "Folder: Vector NTI Database - 3" and captures the number.
     */
    private static final String NAME_PATTERN_TEXT = "^" + FOLDER_PREFIX + DATABASE_NAME + " - (\\d+)$";
    private static final Pattern NAME_PATTERN = Pattern.compile(NAME_PATTERN_TEXT);

    /**
     * Only sibling names that start with the prefix and database name count. The new name is one
     * past the highest number found, and the bare name counts as 0. For example, siblings "Folder:
     * Vector NTI Database" and "Folder: Vector NTI Database - 2" give "Vector NTI Database - 3".
     * With no such siblings the bare DATABASE_NAME is used.
     */
    public static String getNextFolderName(List<GeneiousService> otherChildren) {
        List<String> definedNames = otherChildren.stream().filter(s -> s.getName().startsWith(VntiImportUtilities.FOLDER_PREFIX + VntiImportUtilities.DATABASE_NAME)).map(GeneiousService::getName).collect(Collectors.toList());
        String newFolderName;
        if(definedNames.size() > 0) {
            List<Integer> numbers = definedNames.stream().map(VntiImportUtilities::parseFolderNumber).collect(Collectors.toList());
            newFolderName = String.format(NAME_TEMPLATE, Collections.max(numbers) + 1);
        }
        else {
            newFolderName = DATABASE_NAME;
        }

        return newFolderName;
    }

    /**
     * A name that starts with the prefix but matches neither form, for example one with a
     * non-numeric suffix, counts as 0.
     */
    private static Integer parseFolderNumber(String name) {
        if(name.equals(FOLDER_PREFIX + DATABASE_NAME)) {
            return 0;
        }
        Matcher matcher = NAME_PATTERN.matcher(name);
        if(!matcher.matches()){
            return 0;
        }
        return Integer.valueOf(matcher.group(1));
    }

    /**
     * Each database name becomes a bold heading, followed by its warnings on separate lines.
     * Groups are separated by a line break, and the map's iteration order decides their order.
     */
    public static String formatWarningList(Map<String, List<String>> warnings) {
        StringBuilder sb = new StringBuilder();
        String br = "<br/>";

        for (Map.Entry<String, List<String>> entry : warnings.entrySet()) {
            if(sb.length() > 0) {
                sb.append(br);
            }
            sb.append("<b>");
            sb.append(entry.getKey()).append(':');
            sb.append("</b>");
            sb.append(br);
            sb.append(String.join(br, entry.getValue()));
        }
        return sb.toString();
    }

    /**
     * Builds point-ligation options from the arguments and returns their XML form.
     */
    public static Element toPointLigationXml(URN relevantURN, List<Ligation> ligations, Set<SequenceAnnotation> annotationsToIgnore, Integer defaultOptionValue) throws DocumentOperationException {
        return new PointLigationOptions(
                relevantURN,
                ligations,
                annotationsToIgnore,
                defaultOptionValue
        ).toXML();

    }

    /**
     *  If the interval starts after it ends (wrapping around a circular sequence), extends its end by the
     *  sequence length, e.g. on a sequence of length 2200 the interval 1453-10 becomes 1453-2210.
     *  Other intervals are returned unchanged.
     *
     * @param documentReference Used to find the sequence length
     * @param intervalToCheck the interval which may not be normalised correctly.
     * @return the correctly normalised interval
     * @throws DocumentOperationException if the `documentReference` does not point to a valid document
     */
    public static SequenceAnnotationInterval normaliseInterval(
            URN documentReference,
            SequenceAnnotationInterval intervalToCheck) throws DocumentOperationException {
        SequenceDocument sequenceDocument = ((SequenceDocument) DocumentUtilities.getDocumentByURN(documentReference).getDocument());
        // Only a strictly reversed interval is changed; one with equal from and to is left as it
        // is. The assert states that reversal is expected only on circular sequences, and it is
        // checked only when assertions are enabled.
        if(intervalToCheck.getFrom() > intervalToCheck.getTo()) {
            assert sequenceDocument.isCircular();
            intervalToCheck = new SequenceAnnotationInterval(
                    intervalToCheck.getFrom(),
                    intervalToCheck.getTo() + sequenceDocument.getSequenceLength()
            );
        }
        return intervalToCheck;
    }

    /**
     * Returns a copy of the annotations without restriction site and motif annotations.
     */
    static Set<SequenceAnnotation> removeSiteAndMotifAnnotations(Set<SequenceAnnotation> annotations) {
        // Works on a copy, so the caller's set is unchanged. The list form is what
        // getAnnotationsOfType is given to search.
        Set<SequenceAnnotation> toReturn = new HashSet<SequenceAnnotation>(annotations);
        ArrayList<SequenceAnnotation> annotationsList = new ArrayList<SequenceAnnotation> (toReturn);
        toReturn.removeAll(SequenceUtilities.getAnnotationsOfType(annotationsList, "restriction site"));
        toReturn.removeAll(SequenceUtilities.getAnnotationsOfType(annotationsList, "motif"));
        return toReturn;
    }

    /** Computes the offset at which annotations begin after a break point, and sets the flag when the offset is
     * recalculated. */
    public static int computeOffset(int offset, int breakAt, int leftFlank, int leftFlankEnd, int originalOffset, MutableBoolean isPastCircleIndex) {
        // When the break point lies beyond leftFlank, or is exactly 1, the flag is set and the
        // offset restarts from originalOffset + 1, with leftFlankEnd - leftFlank added in the
        // first case. Otherwise the offset passed in is returned unchanged. For example, with
        // originalOffset 10, leftFlank 40 and leftFlankEnd 45: breakAt 50 gives 11 + 5 = 16,
        // breakAt 1 gives 11, and breakAt 20 returns the input offset.
        if(breakAt > leftFlank || breakAt == 1) {
            isPastCircleIndex.setTrue();
            offset = originalOffset + 1;
            if(breakAt > leftFlank) {
                offset +=  leftFlankEnd - leftFlank;
            }
        }
        return offset;
    }

    /**
     * Prefers the Express file name over the designer one. Returns null for a non-directory or
     * when neither file exists.
     */
    public static File findDatabaseFile(File possibleFolder) {
        if(possibleFolder.isDirectory()) {
            File toTest = new File(possibleFolder, VNTIExpressDatabaseImporter.EXPRESS_FILE_NAME);
            if(!toTest.exists()) {
                toTest = new File(possibleFolder, VNTIExpressDatabaseImporter.DESIGNER_FILE_NAME);
            }
            if(toTest.exists()) {
                return toTest;
            }
        }
        return null;
    }

    /** Reads up to the first 512 characters of the file as a string */
    static String readFileHeader(File file) throws DocumentImportException, IOException {
        // FileReader decodes with the default charset. One read may return fewer than 512
        // characters even for a longer file, and a result of -1 means the file is empty.
        try (FileReader fr = new FileReader(file)) {
            char[] header = new char[512];
            int read = fr.read(header, 0, header.length);
            if(read == -1) {
                throw new DocumentImportException("The file " + file.getName() + " could not be imported because it is empty.");
            }
            return new String(header, 0, read);
        }
    }


    static boolean showBetaWarning() {
        // Tests and headless runs skip the dialog and continue. Otherwise the continue or cancel
        // choice is returned, and the user may turn off later prompts under the given key.
        if(TestGeneious.isRunningTest() || Geneious.isHeadless()) {
            return true;
        }
        return Dialogs.showContinueCancelDialogWithDontShowAgain(
                "<html><b>The Vector NTI Express Database Importer is beta functionality.</b><br/><br/>" +
                        "The importer works in all cases we are aware of, but has only been tested on a limited set of " +
                        "databases. Please let us know if you have any feedback or if your database is not successfully " +
                        "imported.</html>",
                "Beta Functionality",
                null,
                Dialogs.DialogIcon.INFORMATION,
                "vntiExpressBeta"
        );
    }
}
