/*
 * Parses a motif entry body into at most one motif annotation, with one interval per recognition
 * site. Text after the CMSite key is split on spaces, with quoted blocks kept whole. The tokens
 * hold the name, the motif bases and the site count, followed by five tokens for each site.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.ParseUtilities;
import com.nordedex.utilities.Utils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

class MotifParser extends FeatureParser {
    private final String MOTIF_NAME = "CMSite";

    private static final int MOTIF_FIELD_COUNT = 5;
    private static final int MOTIF_HEADER_COUNT = 4;

    @Override
    public boolean canParse(String line) {
        return line.contains(MOTIF_NAME);
    }

    @Override
    protected List<SequenceAnnotation> parseEntry(Entry entry, int seqLength) throws IOException, DocumentImportException {
        return parseMotifs(entry.body, seqLength);
    }

    protected List<SequenceAnnotation> parseMotifs(String siteText, int seqLength) throws IOException, DocumentImportException {
        int keyIndex = siteText.indexOf(MOTIF_NAME);
        if (keyIndex == -1) {
            throw new DocumentImportException("No " + MOTIF_NAME + " in " + siteText);
        }

        String restOfEntry = siteText.substring(keyIndex + MOTIF_NAME.length()).trim();

        List<String> entryItems = Utils.tokenizeAllowingQuotedBlocks(Pattern.compile(" "), restOfEntry);

        // A site count of 0, possibly followed by closing parentheses, means the entry has no
        // motifs and yields an empty list.
        boolean noMotifs = isEmptyMotif(entryItems);
        if (noMotifs) {
            return Collections.emptyList();
        }

        // Four header tokens plus at least one five-token site are required.
        if (entryItems.size() < MOTIF_FIELD_COUNT+MOTIF_HEADER_COUNT) {
            throw new DocumentImportException("Incomplete motif");
        }

        String name = unquote(entryItems.get(0));
        SequenceAnnotation result = new SequenceAnnotation(name, "motif");

        String motifDnaText = unquote(entryItems.get(1));
        int motifLength = motifDnaText.length();

        int recognitionSiteCount = ParseUtilities.parseInt(entryItems.get(3));

        for (int i = 0; i < recognitionSiteCount; i++) {
            // Site i starts at token 4 + 5i, holding its location and then its direction. Each
            // interval spans the motif length; for example, bases GATC at location 10 give 10 to
            // 13.
            int offset = MOTIF_HEADER_COUNT + (i * MOTIF_FIELD_COUNT);
            int location = ParseUtilities.parseInt(entryItems.get(offset));
            result.addInterval(ParseUtilities.createInterval(location, location+motifLength-1, ParseUtilities.isReversed(entryItems.get(offset + 1)), seqLength));
        }
        return Collections.singletonList(result);
    }

    private boolean isEmptyMotif(List<String> entryItems) {
        return entryItems.get(3).replace(")", "").equals("0");
    }

    @Override
    protected int getParserVersion() {
        return 1;
    }
}
