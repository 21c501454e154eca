/*
 * Holds one tab-separated BED line as up to twelve text fields and answers BedRecord's questions
 * about it: name, coordinates, strand, extra qualifiers and block layout. The fields are read
 * once, in the constructor. Every getter indexes the stored array, and the ones for optional
 * columns check tokenCount first, so a three-field line gives null or empty results for everything
 * past the end coordinate. The BedAnnotationReader passed in decides how those answers become
 * annotations.
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.utilities.bJ;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BedFeatureParser extends BedRecord {
    public static final String SCORE_LABEL = "Score";

    /**
     * Twelve slots, the most fields a line may have here.
     */
    private final String[] tokens = new String[12];
    private int tokenCount = 0;

    private String rawLine;
    /**
     * Null until isBlockFeature first runs, then holds its cached answer.
     */
    private Boolean hasBlocks = null;

    static final String OVERLAP_COUNT_LABEL = "# bases in interval overlapping features in alignment";
    static final String OVERLAP_FRACTION_LABEL = "Fraction of bases in interval overlapping features in alignment";

    public BedFeatureParser(BedAnnotationReader parserSource, bJ tokenizer, Collection<String> track) throws DocumentImportException {
        super(parserSource, track);

        try {
            while (!tokenizer.a()) {
                // A thirteenth field throws rather than being silently dropped.
                if(tokenCount == tokens.length) {
                    throw new DocumentImportException("Too many tokens on line: " + tokenizer.b());
                }
                tokens[tokenCount++] = tokenizer.a(true);
            }
        } catch (DocumentOperationException e) {
            // Tokenizer errors are rethrown as import errors with the same message.
            throw new DocumentImportException(e.getMessage(), e);
        }

        rawLine = tokenizer.b();
    }

    @Override
    protected String getRawLine() {
        return rawLine;
    }

    @Override
    protected boolean hasValidRecord() {
        return tokenCount >= getTokenCount();
    }

    @Override
    protected int getTokenCount() {
        return 3;
    }

    @Override
    public String getName() {
        // Uses the fourth field when present, else the chromosome; for example, the line chr1 100
        // 200 is named chr1.
        return tokenCount > 3 ? tokens[3] : tokens[0];
    }

    @Override
    protected Collection<SequenceAnnotationQualifier> getQualifiers() {
        List<SequenceAnnotationQualifier> qualifiers = new ArrayList<SequenceAnnotationQualifier>();
        String score = getScore();
        if(score != null) {
            qualifiers.add(new SequenceAnnotationQualifier(SCORE_LABEL, score));
        }
        // Only when the tenth field holds a fraction do the seventh, eighth and tenth fields
        // become overlap qualifiers instead of thick or block data.
        if(isBlockFeature()) {
            qualifiers.add(new SequenceAnnotationQualifier("# features in alignment overlapping interval", tokens[6]));
            qualifiers.add(new SequenceAnnotationQualifier(OVERLAP_COUNT_LABEL, tokens[7]));
            qualifiers.add(new SequenceAnnotationQualifier(OVERLAP_FRACTION_LABEL, tokens[9]));
        }
        return qualifiers;
    }

    private String getScore() {
        if(tokenCount > 4) {
            String score = tokens[4];
            // An empty fifth field counts as score 0; with four or fewer fields there is no score
            // at all.
            if("".equals(score)) {
                return "0";
            } else {
                return score;
            }
        } else {
            return null;
        }
    }

    @Override
    protected String getNameForKey() {
        return getName();
    }

    /**
     * Checks whether the tenth field holds a fraction: a number below 1, or 1 written in another form than "1".
     * The result is cached after the first call.
     *
     * @return True if the tenth field is such a fraction, otherwise false
     */
    private boolean isBlockFeature() {
        if(hasBlocks == null) {
            if(tokenCount < 10) {
                hasBlocks = false;
            } else {
                try {
                    double field9 = Double.parseDouble(tokens[9]);
                    if(field9 > 1) {
                        hasBlocks = false;
                    } else if(field9 == 1) {
                        hasBlocks = !"1".equals(tokens[9]);
                    } else {
                        hasBlocks = true;
                    }
                } catch(NumberFormatException e) {
                    hasBlocks = false;
                }
            }
        }
        return hasBlocks;
    }

    @Override
    public BedBlock[] getBlocks(final SequenceAnnotationInterval mainInterval) throws DocumentImportException {
        if(tokenCount > 9) {
            // A ten-field line has no block lists, so it is allowed only when the tenth field is 0
            // or a fraction; any other count between 10 and 12 throws.
            if(tokenCount == 10 && ("0".equals(tokens[9]) || isBlockFeature())) {
                return new BedBlock[0];
            }
            else if(tokenCount != 12) {
                throw new DocumentImportException("Invalid data. Cannot have blockCount without block coordinates");
            }

            // String.split drops trailing empty strings, so a list ending in a comma, such as
            // 50,30, gives two entries.
            String[] blockSizes = tokens[10].split(",");
            String[] blockStarts = tokens[11].split(",");

            if(blockSizes.length != blockStarts.length) {
                throw new DocumentImportException("" + blockSizes.length + " block sizes and " + blockStarts.length + " block starts");
            }

            BedBlock[] blocks = new BedBlock[blockSizes.length];

            for (int i = 0; i < blockSizes.length; i++) {
                try {
                    // Block starts are relative to the feature. With a main interval starting at
                    // 101, size 50 and start 0 give BedBlock(50, 101), which toInterval turns into
                    // 101 to 150.
                    blocks[i] = new BedBlock(Integer.parseInt(blockSizes[i]), Integer.parseInt(blockStarts[i]) + mainInterval.getMinimumIndex());
                } catch (NumberFormatException e) {
                    throw new DocumentImportException(e.getMessage(), e);
                }
            }
            return blocks;
        } else {
            return new BedBlock[0];
        }
    }

    @Override
    protected String getStartField() {
        return tokens[1];
    }

    @Override
    protected String getEndField() {
        return tokens[2];
    }

    @Override
    protected String getBlockCountField() {
        // The seventh and eighth fields are what BedRecord.getThickInterval reads as the thick
        // start and end.
        return tokenCount > 6 ? tokens[6] : null;
    }

    @Override
    protected String getBlockSizesField() {
        return tokenCount > 7 ? tokens[7] : null;
    }

    @Override
    protected boolean isReverseStrand() {
        return tokenCount > 5 && "-".equals(tokens[5]);
    }

    @Override
    protected String getChromosome() {
        return tokens[0];
    }

    @Override
    public SequenceAnnotationQualifier getScoreQualifier() {
        // The ninth field goes to ColorUtils.parseColorQualifier, and the result is what BedRecord
        // adds to every annotation built from the line.
        return tokenCount > 8 ? ColorUtils.parseColorQualifier(tokens[8]) : null;
    }
}
