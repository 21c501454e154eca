/*
 * Turns a restriction site entry into one annotation per recognition site. Each is built from a
 * shared template holding the enzyme name and a Recognition pattern qualifier. The body must have
 * the site prefix straight after its first equals sign. The tokens after the prefix give the name,
 * the recognition sequence, the cut positions, a site count, and then a location and direction
 * pair for each site.
 */
package unnamed;

import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionPattern;
import com.nordedex.geneious.common.restrictionAnalysis.RecognitionInformation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.ParseUtilities;
import com.nordedex.utilities.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

class RestrictionSiteParser extends FeatureParser {
    private static final String SITE_PREFIX = "(CRSite (CStringList) ";

    @Override
    public boolean canParse(String line) {
        return line.contains("CRSite");
    }

    @Override
    protected List<SequenceAnnotation> parseEntry(Entry entry, int seqLength) throws IOException, DocumentImportException {
        return parseRestrictionSites(entry.body);
    }

    protected List<SequenceAnnotation> parseRestrictionSites(String siteText) throws IOException, DocumentImportException {
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        int keyIndex = siteText.indexOf("=");
        if (keyIndex == -1) {
            throw new DocumentImportException("No = in " + siteText);
        }
        if (siteText.indexOf(SITE_PREFIX) != keyIndex + 1) {
            throw new DocumentImportException(
                    "Expected" + SITE_PREFIX + " at index " + (keyIndex + 1) + " in " + siteText);
        }

        // The extra 1 skips the equals sign itself.
        String remaining = siteText.substring(keyIndex + SITE_PREFIX.length() + 1);
        List<String> items = Utils.tokenizeAllowingQuotedBlocks(Pattern.compile(" "), remaining);
        String name = unquote(items.get(0));
        SequenceAnnotation annotation = new SequenceAnnotation(name, "restriction site");

        String recognitionText = unquote(items.get(1));
        RestrictionPattern recognition = new RestrictionPattern(recognitionText);

        int cutOffset = ParseUtilities.parseInt(items.get(2)) - 1; //first cut before the nth base, move back index to start of base

        int secondCutOffset;
        // A palindromic site's second cut is mirrored from the first. For example, recognition
        // GAATTC with cut 2 gives cutOffset 1 and secondCutOffset 5. Otherwise token 3 gives the
        // second cut, made zero-based the same way.
        if (recognition.isPalindromic()) {
            secondCutOffset = recognitionText.length() - cutOffset;
        } else {
            secondCutOffset = ParseUtilities.parseInt(items.get(3)) - 1;
        }

        CutPosition cutRange = new CutPosition(cutOffset, secondCutOffset);
        RecognitionInformation restrictionSite = new RecognitionInformation(recognition, Collections.singletonList(cutRange));
        annotation.addQualifier("Recognition pattern", restrictionSite.toRebaseDescriptor());


        // The count may carry the entry's closing parentheses, which are stripped before parsing.
        String countString = items.get(4);
        while (countString.endsWith(")")) {
            countString = countString.substring(0, countString.length() - 1);
        }
        int numberOfRecognitionSites = ParseUtilities.parseInt(countString);

        // Site i uses token 5 + 2i for its location and token 6 + 2i for its direction.
        for (int i = 0; i < numberOfRecognitionSites; i++) {
            int location = ParseUtilities.parseInt(items.get(5 + (2 * i)));

            String directionText = items.get(6 + (2 * i));
            while (directionText.endsWith(")")) {
                directionText = directionText.substring(0, directionText.length() - 1);
            }
            boolean reverse = ParseUtilities.isReversed(directionText);

            SequenceAnnotationInterval.Direction direction;
            if (reverse) {
                direction = SequenceAnnotationInterval.Direction.rightToLeft;
            } else {
                // A forward palindromic site reads the same on both strands, so it gets no
                // direction.
                direction = restrictionSite.restrictionPattern().isPalindromic() ? SequenceAnnotationInterval.Direction.none : SequenceAnnotationInterval.Direction.leftToRight;
            }

            int start;
            int end;
            // Forward sites start cutOffset bases before the location, and reverse sites end at
            // location + secondCutOffset - 1; both span the recognition length. With GAATTC and
            // cuts 1 and 5, a forward site at 100 gives 99 to 104, and a reverse site at 100 also
            // gives 99 to 104.
            if (reverse) {
                start = (location + secondCutOffset) - recognitionText.length();
                end = location + secondCutOffset - 1;
            } else {
                start = location - cutOffset;
                end = location - cutOffset + recognitionText.length() - 1;
            }

            // The template itself has no intervals; each site's interval goes on a new annotation
            // made from it.
            SequenceAnnotation sequenceAnnotation = new SequenceAnnotation(annotation);
            sequenceAnnotation.addInterval(start, end, direction);
            annotations.add(sequenceAnnotation);
        }
        return annotations;
    }

    @Override
    protected int getParserVersion() {
        return 2;
    }
}
