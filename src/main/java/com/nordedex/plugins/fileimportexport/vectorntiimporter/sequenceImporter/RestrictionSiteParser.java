/*
 * Turns the text of a restriction site feature into sequence annotations. The feature line is
 * picked by accepts, and parseFeature passes its text to parseSites. parseSites checks the
 * "Name=(CRSite (CStringList) " header, splits the rest on spaces while keeping quoted blocks
 * whole, and builds one shared base annotation holding the recognition qualifier. It then copies
 * that base annotation once for each listed site, giving each copy its own interval and direction.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.sequenceImporter;

import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.RecognitionInformation;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionPattern;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval.Direction;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtils;
import com.nordedex.utilities.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Parses restriction site features ({@code CRSite}) into an {@link java.util.ArrayList} of annotations, one per site.
 */
class RestrictionSiteParser extends FeatureParser {

    @Override
    boolean accepts(String initialLine) {
        // Matches the marker anywhere in the line, not only right after the name.
        return initialLine.contains("CRSite");
    }

    /**
     * Parses the restriction site annotations held by a feature line.
     *
     * @throws java.io.IOException
     * @throws DocumentImportException
     */
    @SuppressWarnings("StringConcatenationMissingWhitespace")
    @Override
    protected List<SequenceAnnotation> parseFeature(FeatureLine line, int lineNumber) throws IOException, DocumentImportException {
        // Only the feature text is used, so the result depends on nothing but the text.
        return parseSites(line.text);
    }

    protected List<SequenceAnnotation> parseSites(String line) throws IOException, DocumentImportException {
        List<SequenceAnnotation> annotations = new ArrayList<>();

        int mainNameEnd = line.indexOf("=");
        if(mainNameEnd == -1) {
            throw new DocumentImportException("No = in " + line);
        }
        // The list marker must start exactly one character after the first '=', otherwise import
        // fails.
        if(line.indexOf("(CRSite (CStringList) ") != mainNameEnd + 1) {
            throw new DocumentImportException("Expected(CRSite (CStringList)  at index " + (mainNameEnd + 1) + " in " + line);
        }
        // The extra 1 skips the '=' itself, so tokens start at the quoted site name.
        line = line.substring(mainNameEnd + "(CRSite (CStringList) ".length() + 1);
        List<String> tokens = Utils.tokenizeAllowingQuotedBlocks(Pattern.compile(" "), line);
        String siteName = unquote(tokens.get(0));
        SequenceAnnotation baseAnnotation = new SequenceAnnotation(siteName, "restriction site");

        String recognitionPattern = unquote(tokens.get(1));
        RestrictionPattern pattern = new RestrictionPattern(recognitionPattern);
        // The file gives a 1-based cut position, which is converted here to 0-based.
        int cutPositionStart = VectorNtiUtils.parseInteger(tokens.get(2)) - 1;
        int cutPositionEnd;
        if(pattern.isPalindromic()) {
            // For palindromic patterns the opposite cut mirrors the first. For example, a 6-base
            // pattern with a cut token of 2 gives a start of 1 and an end of 5.
            cutPositionEnd = recognitionPattern.length() - cutPositionStart;
        } else {
            cutPositionEnd = VectorNtiUtils.parseInteger(tokens.get(3)) - 1;

        }

        CutPosition position = new CutPosition(cutPositionStart, cutPositionEnd);
        RecognitionInformation information = new RecognitionInformation(pattern, Collections.singletonList(position));
        baseAnnotation.addQualifier("Recognition pattern", information.toRebaseDescriptor());

        // Trailing closing parentheses are stripped from the tokens before parsing
        String numberOfSitesString = tokens.get(4);
        while(numberOfSitesString.endsWith(")")) {
            numberOfSitesString = numberOfSitesString.substring(0, numberOfSitesString.length() - 1);
        }
        int numberOfSites = VectorNtiUtils.parseInteger(numberOfSitesString);
        // After the count, each site takes two tokens, an offset and a reverse flag, starting at
        // token 5.
        for(int i = 0; i < numberOfSites; i++) {
            int offset = VectorNtiUtils.parseInteger(tokens.get(5 + i * 2));
            String reverseSenseString = tokens.get(6 + i * 2);
            while(reverseSenseString.endsWith(")")) {
                reverseSenseString = reverseSenseString.substring(0, reverseSenseString.length() - 1);
            }
            boolean reverseSense = VectorNtiUtils.parseBoolean(reverseSenseString);
            // Palindromic forward sites stay without a direction, because both strands read the
            // same.
            Direction direction = Direction.none;
            if(reverseSense) {
                direction = Direction.rightToLeft;
            } else if(!information.restrictionPattern().isPalindromic()) {
                direction = Direction.leftToRight;
            }

            int start;
            int end;
            if(reverseSense) {
                // The offset marks the cut, so the recognition site is placed around it. For
                // example, offset 100 with a cut end of 5 and length 6 gives 99..104.
                start = offset + cutPositionEnd - recognitionPattern.length();
                end = offset + cutPositionEnd - 1;
            } else {
                // With offset 100, a cut start of 1 and length 6, this gives 99..104.
                start = offset - cutPositionStart;
                end = offset - cutPositionStart + recognitionPattern.length() - 1;
            }
            // The copy carries the name and the recognition qualifier, and only the interval
            // differs per site.
            SequenceAnnotation annotation = new SequenceAnnotation(baseAnnotation);
            annotation.addInterval(start, end, direction);
            annotations.add(annotation);
        }

        return annotations;
    }

    @Override
    protected int fieldCount() {
        return 2;
    }
}
