package com.nordedex.plugins.bedimporter;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.utilities.Tokenizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Class representing a line of a bed file
 *
 */
public class BedLine extends BedRecord {
    public static final String SCORE_QUALIFIER = "Score";
    private String lineName;
    /**
     * BED defines at most 12 columns. A 13th token is rejected.
     */
    private final String[] tokens = new String[12];
    private int tokenCount = 0;

    private Boolean fractionScoreCache = null; //Caches the result of isFractionScore()
    static final String BASES_OVERLAP_QUALIFIER = "# bases in interval overlapping features in alignment";
    static final String FRACTION_OVERLAP_QUALIFIER = "Fraction of bases in interval overlapping features in alignment";

    /**
     * A BedRecord based on a line of a BED file.
     *
     * @param builder The builder to use to build the annotations
     * @param lineTokens The tokens of a line of a BED file.
     * @param allowedNames The chromosome names to keep, or null to keep all
     * @throws DocumentImportException If lineTokens does not contain a valid line from BED file.
     */
    public BedLine(AnnotationBuilder builder, Tokenizer lineTokens, Collection<String> allowedNames) throws DocumentImportException {
        super(builder, allowedNames);
        try {
            while(!lineTokens.isFinished()) {
                if(tokenCount == tokens.length) {
                    throw new DocumentImportException("Too many tokens on line: " + lineTokens.getLine());
                }
                // Token indexes follow BED columns: 0 chrom, 1 start, 2 end, 3 name, 4 score, 5
                // strand, 6-7 thick start/end, 8 item RGB (read here as a qualifier), 9 block
                // count, 10 sizes, 11 starts.
                tokens[tokenCount++] = lineTokens.nextToken(true);
            }
        }
        catch (DocumentOperationException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
        // The whole raw line serves as the SNP id.
        lineName = lineTokens.getLine();
    }

    @Override
    protected String getSnpId() {
        return lineName;
    }

    @Override
    protected boolean hasRequiredTokens() {
        return tokenCount >= requiredTokenCount();
    }

    @Override
    protected int requiredTokenCount() {
        return 3;
    }

    /**
     * @return The name of the annotation as read from the line. If the line doesn't have a name then the chromosome is returned.
     */
    @Override
    public String getAnnotationName() {
        // Falls back to the chromosome when there is no name column, so the name is never null
        // once the required tokens exist.
        return tokenCount > 3 ? tokens[3] : tokens[0];
    }

    @Override
    protected Collection<SequenceAnnotationQualifier> buildQualifiers() {
        List<SequenceAnnotationQualifier> qualifiers = new ArrayList<SequenceAnnotationQualifier>();
        String score = getScoreValue();
        if(score != null) {
            qualifiers.add(new SequenceAnnotationQualifier(SCORE_QUALIFIER, score));
        }
        if(isFractionScore()) {
            qualifiers.add(new SequenceAnnotationQualifier("# features in alignment overlapping interval", tokens[6]));
            qualifiers.add(new SequenceAnnotationQualifier(BASES_OVERLAP_QUALIFIER, tokens[7]));
            qualifiers.add(new SequenceAnnotationQualifier(FRACTION_OVERLAP_QUALIFIER, tokens[9])); //note: we don't add score as it is in record 4.
        }
        return qualifiers;
    }

    private String getScoreValue() {
        if(tokenCount > 4) {
            String score = tokens[4];
            // An empty score column is recorded as "0" rather than being omitted.
            return "".equals(score) ? "0" : score;
        }
        return null;
    }

    @Override
    protected String getDisplayName() {
        return getAnnotationName();
    }

    /**
     * Tells whether column 9 holds an overlap fraction instead of a block count, using the rule
     * that a value in [0,1) is a fraction. A value written as exactly "1" counts as a block count,
     * but "1.0" counts as a fraction. The result is cached because the tokens never change.
     */
    private boolean isFractionScore() {
        if(fractionScoreCache == null) {
            if(tokenCount < 10) {
                fractionScoreCache = false;
            }
            else {
                try {
                    double parsed = Double.parseDouble(tokens[9]);
                    if(parsed > 1) {
                        fractionScoreCache = false;
                    }
                    else if(parsed == 1) {
                        fractionScoreCache = !"1".equals(tokens[9]);
                    }
                    else {
                        fractionScoreCache = true;
                    }
                }
                catch (NumberFormatException ex) {
                    fractionScoreCache = false;
                }
            }
        }
        return fractionScoreCache;
    }

    /**
     * Returns the blocks specified on the line (columns 11 and 12)
     * @param interval The interval that the record occurs on.
     *
     * @return The block list for the line
     * @throws DocumentImportException If Bed line is incorrectly formatted
     */
    @Override
    public BedBlock[] getBlocks(SequenceAnnotationInterval interval) throws DocumentImportException {
        if(tokenCount > 9) {
            // Ten columns with a block count of 0, or a fraction, means there are no blocks. Any
            // other 10-column line is an error.
            if(tokenCount == 10 && ("0".equals(tokens[9]) || isFractionScore())) {
                return new BedBlock[0];
            }
            if(tokenCount != 12) {
                throw new DocumentImportException("Invalid data. Cannot have blockCount without block coordinates");
            }
            String[] blockLengths = tokens[10].split(",");
            String[] blockStartText = tokens[11].split(",");
            // Sizes and starts must pair up one to one. A trailing comma, as in "10,20,", is
            // dropped by split and so stays consistent.
            if(blockLengths.length != blockStartText.length) {
                throw new DocumentImportException("" + blockLengths.length + " block sizes and " + blockStartText.length + " block starts");
            }
            BedBlock[] blocks = new BedBlock[blockLengths.length];
            for(int i = 0; i < blockLengths.length; i++) {
                try {
                    // Block starts are relative to the feature. For example, start 100 is added to
                    // the interval's minimum index 1001 to give 1101.
                    blocks[i] = new BedBlock(Integer.parseInt(blockLengths[i]), Integer.parseInt(blockStartText[i]) + interval.getMinimumIndex());
                }
                catch (NumberFormatException e) {
                    throw new DocumentImportException(e.getMessage(), e);
                }
            }
            return blocks;
        }
        return new BedBlock[0];
    }

    @Override
    protected String getStartToken() {
        return tokens[1];
    }

    @Override
    protected String getEndToken() {
        return tokens[2];
    }

    @Override
    protected String getThickStartToken() {
        return tokenCount > 6 ? tokens[6] : null;
    }

    @Override
    protected String getThickEndToken() {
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
    public SequenceAnnotationQualifier getNameQualifier() {
        return tokenCount > 8 ? QualifierParser.parse(tokens[8]) : null;
    }
}
