/*
 * Parses one tokenized BED line into up to twelve column strings and answers the k accessors from
 * them by column position. Optional columns are read only when the line has them, so for shorter
 * lines the accessors return null, a default, or no blocks. The 10th column can hold either
 * blockCount or an overlap fraction. overlapQualifiersEnabled decides which, once, and caches the
 * answer for both g() and a().
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.utilities.bG;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BedLine extends k {
    public final static String SCORE = "Score";
    
    private String rawLine;
    /**
     * Column values by 0-based index; slots at or past fieldCount stay null.
     */
    private final String[] fields = new String[12];
    private int fieldCount = 0;
    /**
     * Null until overlapQualifiersEnabled first runs, and after that the cached answer.
     */
    private Boolean overlapQualifiers = null;
    static final String BASES_OVERLAPPING = "# bases in interval overlapping features in alignment";
    static final String FRACTION_OVERLAPPING = "Fraction of bases in interval overlapping features in alignment";

    public BedLine(AnnotationBuilder builder, bG bedLine, Collection<String> fileNames) throws DocumentImportException {
        super(builder, fileNames);

        try {
            // Takes tokens until bedLine.e() is true. The 13th token fails before it is stored, so
            // longer lines are rejected rather than cut short.
            while(!bedLine.e()) {
                if(fieldCount == fields.length) { // Too many tokens?
                    throw new DocumentImportException("Too many tokens on line: " + bedLine.c());
                }
                fields[fieldCount++] = bedLine.a(true);
            }
        } catch (DocumentOperationException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
        // The raw text is captured after tokenizing and is what c() returns.
        rawLine = bedLine.c();
    }

    @Override
    protected String c() {
        return rawLine;
    }

    @Override
    protected boolean d() {
        // A line needs at least the chrom, start and end columns to count as valid.
        return fieldCount >= e();
    }

    @Override
    protected int e() {
        return 3;
    }

    @Override
    public String f() {
        return fieldCount > 3 ? fields[3] : fields[0];
    }

    @Override
    protected Collection<SequenceAnnotationQualifier> g() {
        List<SequenceAnnotationQualifier> qualifiers = new ArrayList<SequenceAnnotationQualifier>();

        // A Score qualifier exists only for lines with at least five columns.
        String score = scoreValue();
        if(score != null) {
            qualifiers.add(new SequenceAnnotationQualifier(SCORE, score));
        }

        // Overlap columns are only added when the 10th column looks like a fraction
        if(overlapQualifiersEnabled()) {
            // Reuses columns 7, 8 and 10, the slots that otherwise hold thickStart, thickEnd and
            // blockCount.
            qualifiers.add(new SequenceAnnotationQualifier("# features in alignment overlapping interval", fields[6]));
            qualifiers.add(new SequenceAnnotationQualifier(BASES_OVERLAPPING, fields[7]));
            qualifiers.add(new SequenceAnnotationQualifier(FRACTION_OVERLAPPING, fields[9]));
        }

        return qualifiers;
    }

    private String scoreValue() {
        if(fieldCount > 4) {
            String score = fields[4];
            if("".equals(score)) {
                score = "0"; // Empty score defaults to 0
            }
            return score;
        }
        return null;
    }

    @Override
    protected String h() {
        // Name for the mRNA built from the blocks
        return f();
    }

    private boolean overlapQualifiersEnabled() {
        if(overlapQualifiers == null) {
            if (fieldCount < 10) {
                overlapQualifiers = false;
            } else {
                try {
                    // Values above 1 cannot be a fraction
                    double val = Double.parseDouble(fields[9]);

                    // For example, 0.25 enables the overlap qualifiers, 3 disables them, "1.0"
                    // enables them, and negative values also count as fractions.
                    if(val > 1) {
                        overlapQualifiers = false;
                    } else if(val == 1) {
                        // A bare "1" is treated as an ID rather than a fraction
                        overlapQualifiers = !"1".equals(fields[9]);
                    } else {
                        overlapQualifiers = true;
                    }
                } catch (NumberFormatException e) {
                    // We get here if the 10th column is a string.
                    overlapQualifiers = false;
                }
            }
        }
        return overlapQualifiers;
    }

    @Override
    public k.a[] a(SequenceAnnotationInterval geneInterval) throws DocumentImportException {
        //If there is no block info, no blocks
        if (fieldCount > 9) {
            // A ten-column line stops here with no blocks when column 10 is "0" or an overlap
            // fraction. Any other ten-column value, and any eleven-column line, fails below.
            if(fieldCount == 10 && ("0".equals(fields[9]) || overlapQualifiersEnabled())) {
                return new k.a[0];
            }
            if (fieldCount != 12) {
                throw new DocumentImportException("Invalid data. Cannot have blockCount without block coordinates");
            }
            // String.split drops trailing empty strings, so "10,20," yields two sizes. Column 10's
            // count is never compared with the number of blocks.
            String[] sizes = fields[10].split(",");
            String[] starts = fields[11].split(",");
            if (sizes.length != starts.length) {
                throw new DocumentImportException("" + sizes.length + " block sizes and " + starts.length + " block starts");
            }
            k.a[] blocks = new k.a[sizes.length];

            // Block starts "0,200" with a gene minimum index of 101 give absolute starts 101 and
            // 301.
            for (int i = 0; i < sizes.length; i++) {
                try {
                    // Block starts are relative to the gene start
                    blocks[i] = new k.a(Integer.parseInt(sizes[i]), Integer.parseInt(starts[i]) + geneInterval.getMinimumIndex());
                } catch (NumberFormatException e) {
                    throw new DocumentImportException(e.getMessage(), e);
                }
            }
            return blocks;
        }
        return new k.a[0];
    }

    @Override
    protected String i() {
        // Second column, the chromStart text, returned unconverted.
        return fields[1];
    }

    @Override
    protected String j() {
        // Third column, the chromEnd text, returned unconverted.
        return fields[2];
    }

    @Override
    protected String k() {
        if(fieldCount > 6) {
            // Seventh column, thickStart, when present; the eighth column is handled the same way
            // by l().
            return fields[6];
        }
        return null;
    }

    @Override
    protected String l() {
        if(fieldCount > 7) {
            return fields[7];
        }
        return null;
    }


    @Override
    protected SequenceAnnotationInterval.Direction m() throws DocumentImportException {
        if(fieldCount > 5) {
            // The strand column must be exactly "+", "-" or "."; values such as "", "++" or "?"
            // raise an exception. A line without this column is undirected.
            if(fields[5].length() == 1) {
                switch(fields[5].charAt(0)) {
                    case '+': return SequenceAnnotationInterval.Direction.leftToRight;
                    case '-': return SequenceAnnotationInterval.Direction.rightToLeft;
                    case '.': return SequenceAnnotationInterval.Direction.none;
                }
            }
            throw new DocumentImportException("Invalid strand: " + fields[5]);
        }
        return SequenceAnnotationInterval.Direction.none;
    }

    @Override
    protected String n() {
        return fields[0];
    }

    @Override
    public SequenceAnnotationQualifier o() {
        // The ninth column, itemRgb, is handed to p.a when present; otherwise there is no
        // qualifier.
        return fieldCount > 8 ? p.a(fields[8]) : null;
    }
}
