/*
 * Holds the fields of one BED line and maps them to the positions the base parser asks for. The
 * constructor copies every token from the tokenizer and fails on a thirteenth. Each getter then
 * checks tokenCount, so optional trailing fields come back as null, empty or default values. Block
 * coordinates are read only when all twelve fields are present.
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.utilities.Tokenizer;

import java.util.Collection;
import java.util.Collections;

// holds the tokens of a single BED line (at most 12)
public class BedLine extends BedLineParser {
    public static final String SCORE_QUALIFIER = "Score";

    /**
     * Fixed room for the twelve BED columns; only the first tokenCount entries are filled.
     */
    private String[] tokens = new String[12];
    int tokenCount = 0;
    private String remainder;

    /**
     * Tokens are read with nextToken(true) until the tokenizer reports its end, and tokenizer
     * errors are rethrown as import errors.
     */
    public BedLine(AnnotationBuilder collector, Tokenizer tokens, Collection<String> errorMessages) throws DocumentImportException {
        super(collector, errorMessages);
        try {
            while (!tokens.isAtEnd()) {
                if (tokenCount == this.tokens.length) {
                    throw new DocumentImportException("Too many tokens on line: " + tokens.getText());
                }
                this.tokens[tokenCount++] = tokens.nextToken(true);
            }
        } catch (DocumentOperationException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
        // Keeps whatever text the tokenizer reports after all tokens have been consumed; getSnpId
        // returns it.
        this.remainder = tokens.getText();
    }

    @Override
    protected String getSnpId() {
        return remainder;
    }

    @Override
    protected boolean isHeaderLine() throws DocumentImportException {
        // True once the line has at least the three required fields. For example, "chr1\t10\t20"
        // gives 3 tokens and passes. The file parser retries with whitespace splitting when this
        // is false.
        return tokenCount >= getBlockCount();
    }

    @Override
    protected int getBlockCount() {
        return 3;
    }

    @Override
    public String getChromosome() {
        // Uses the fourth field when it exists and falls back to the first, so a three-field line
        // yields its first field.
        return tokenCount > 3 ? tokens[3] : tokens[0];
    }

    @Override
    protected Collection<SequenceAnnotationQualifier> getQualifiers() {
        String score = getScoreText();
        // Lines with four or fewer fields get no qualifiers; otherwise the fifth field becomes the
        // Score qualifier.
        if (score != null) {
            return Collections.singleton(new SequenceAnnotationQualifier(SCORE_QUALIFIER, score));
        }
        return Collections.emptyList();
    }

    private String getScoreText() {
        if (tokenCount > 4) {
            String text = tokens[4];
            if ("".equals(text)) { // an empty score counts as 0
                return "0";
            } else {
                return text;
            }
        }
        return null;
    }

    @Override
    protected String getStrand() throws DocumentImportException {
        return getChromosome();
    }

    @Override
    public Block[] getBlocks(SequenceAnnotationInterval interval) throws DocumentImportException {
        Block[] blocks;
        // Nine or fewer fields mean no blocks, and ten fields with a tenth field of "0" also mean
        // none. Any other ten- or eleven-field line is rejected. With twelve fields, sizes "10,20"
        // and starts "0,50" on an interval whose minimum index is 100 give blocks (size 10, start
        // 100) and (size 20, start 150). String.split drops trailing empty strings, so "10,20,"
        // still gives two entries.
        if ((tokenCount <= 9)) {
            blocks = new Block[0];
        }
        // ten fields with a block count of 0 means there are no blocks
        else if (tokenCount == 10 && "0".equals(tokens[9])) {
            blocks = new Block[0];
        } else if (tokenCount != 12) {
            throw new DocumentImportException("Invalid data. Cannot have blockCount without block coordinates");
        } else {
            String[] blockSizes = tokens[10].split(",");
            String[] blockStarts = tokens[11].split(",");
            if (blockSizes.length != blockStarts.length) {
                throw new DocumentImportException("" + blockSizes.length + " block sizes and " + blockStarts.length + " block starts");
            }

            blocks = new Block[blockSizes.length];
            for (int i = 0; i < blockSizes.length; i++) {
                try {
                    blocks[i] = new Block(Integer.parseInt(blockSizes[i]), Integer.parseInt(blockStarts[i]) + interval.getMinimumIndex());
                } catch (NumberFormatException e) {
                    throw new DocumentImportException(e.getMessage(), e);
                }
            }
        }
        return blocks;
    }

    @Override
    protected String getStartField() {
        return tokens[1];
    }

    @Override
    protected String getEndField() {
        return tokens[2];
    }

    /**
     * Thick start and thick end are the seventh and eighth fields, and each is null when the line
     * is shorter.
     */
    @Override
    protected String getThickStartField() {
        return tokenCount > 6 ? tokens[6] : null;
    }

    @Override
    protected String getThickEndField() {
        return tokenCount > 7 ? tokens[7] : null;
    }

    @Override
    protected boolean isReverseStrand() {
        // Only a sixth field of exactly "-" counts as reverse; a missing field or any other value
        // counts as forward.
        return tokenCount > 5 && "-".equals(tokens[5]);
    }

    @Override
    protected String getName() {
        return tokens[0];
    }
}
