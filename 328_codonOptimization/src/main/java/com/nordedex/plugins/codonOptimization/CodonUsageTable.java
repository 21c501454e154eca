/*
 * Loads a codon usage table from a bundled resource file and records each codon's amino acid and
 * observed count. It then gives each codon a log weight relative to the most used codon for the
 * same amino acid, and uses those weights to score a nucleotide string with the codon adaptation
 * index. The constructor parses the file, then collects the codons that are the only one for their
 * amino acid, then computes the weights. That order matters because the last two steps read the
 * entries the parse fills.
 */
package com.nordedex.plugins.codonOptimization;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.CodonState;
import jebl.evolution.sequences.Codons;
import jebl.evolution.sequences.GeneticCode;

/**
 * Class to handle codon usage tables.
 */
public class CodonUsageTable {
    /**
     * Holds one parsed line's amino acid and count; weight stays 0.0 until computeWeights sets it.
     */
    private static class CodonEntry {
        private AminoAcidState aminoAcid;
        private int count;
        private double weight;

        CodonEntry(AminoAcidState aminoAcid, int count) {
            this.aminoAcid = aminoAcid;
            this.count = count;
        }

        public AminoAcidState getAminoAcid() {
            return aminoAcid;
        }

        public int getCount() {
            return count;
        }

        public double getWeight() {
            return weight;
        }

        public void setWeight(double weight) {
            this.weight = weight;
        }
    }

    /**
     * One slot per canonical codon, indexed by CodonState.getIndex(); a slot stays null for stop
     * codons and for codons that no valid line supplies.
     */
    private CodonEntry[] entries = new CodonEntry[Codons.getCanonicalStateCount()];
    private GeneticCode geneticCode;
    /**
     * Codons that are the only codon for their amino acid in the genetic code;
     * calculateAdaptationIndex skips them because they offer no choice.
     */
    private Set<CodonState> uniqueCodons;

    private final String name;

    /**
     * For example, resource name "X" maps to "CUT/X.cut".
     */
    private static String resourcePath(String resourceName) {
        return "CUT/" + resourceName + ".cut";
    }

    /**
     * Construct a new CUT from a file with the given name
     */
    public CodonUsageTable(String filename) throws IOException, DocumentOperationException {
        this(filename, GeneticCode.UNIVERSAL);
    }

    /**
     * Construct a new CUT from a file with the given name
     */
    public CodonUsageTable(String filename, GeneticCode geneticCode) throws IOException, DocumentOperationException {
        // Strips the extension so that both the name and the resource path hold ".cut" only once;
        // "X.cut" becomes "X", then "CUT/X.cut".
        if (filename.endsWith(".cut")) {
            filename = filename.substring(0, filename.length() - 4);
        }
        name = filename;
        this.geneticCode = geneticCode;
        // parseFile wraps this reader and closes it in its finally block, so the file is closed
        // even when parsing throws.
        parseFile(new FileReader(FileUtilities.getResourceForClass(getClass(), resourcePath(filename))), geneticCode);
        uniqueCodons = computeUniqueCodons();
        computeWeights();
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "CUT:" + name;
    }

    /**
     * Returns genetic codes that match this codon table.
     *
     * @return a list (possibly empty) of all the genetic codes that have the same amino acid mapping as this
     *         codon usage table.
     */
    private List<GeneticCode> findMatchingCodes() {
        StringBuilder geneticCodeTableBuilder = new StringBuilder(64);
        List<GeneticCode> geneticCodes = new ArrayList<GeneticCode>();

        for (int i = 0; i < entries.length; i++) {
            CodonEntry entry = entries[i];
            if (entry != null) {
                geneticCodeTableBuilder.append(entry.getAminoAcid().getCode().toUpperCase());
            } else {
                geneticCodeTableBuilder.append("*");
            }
        }

        String geneticCodeTable = geneticCodeTableBuilder.toString();
        for (GeneticCode code : GeneticCode.getGeneticCodesArray()) {
            if (geneticCodeTable.equals(code.getCodeTable())) {
                geneticCodes.add(code);
            }
        }

        return geneticCodes;
    }

    private Set<CodonState> computeUniqueCodons() {
        Set<CodonState> uniqueCodonSet = new HashSet<CodonState>();

        for (int i = 0; i < entries.length; i++) {
            CodonEntry entry = entries[i];
            if (entry != null) {
                CodonState codon = Codons.getState(i);
                AminoAcidState aa = entry.getAminoAcid();
                // Marks the codon unique when the genetic code gives exactly one codon for its
                // amino acid.
                if (geneticCode.getCodonsForAminoAcid(aa).size() == 1) {
                    uniqueCodonSet.add(codon);
                }
            }
        }
        return uniqueCodonSet;
    }

    /**
     * @return the genetic code in use by this table
     */
    public GeneticCode getGeneticCode() {
        return geneticCode;
    }

    public AminoAcidState getAminoAcid(CodonState codon) {
        CodonEntry entry = entries[codon.getIndex()];
        if (entry != null) {
            return entry.getAminoAcid();
        }
        return null;
    }

    /**
     * Returns 0 for stop codons and for codons whose slot is null.
     */
    int getCount(CodonState codon) {
        CodonEntry entry = entries[codon.getIndex()];
        if (entry != null) {
            return entry.getCount();
        }
        return 0;
    }

    /**
     * Returns 0.0 for a null slot as well as for an entry whose count equals its amino acid's
     * maximum.
     */
    public double getWeight(CodonState codon) {
        CodonEntry entry = entries[codon.getIndex()];
        if (entry != null) {
            return entry.getWeight();
        }
        return 0.0;
    }

    private void parseFile(Reader reader, GeneticCode geneticCode) throws DocumentOperationException {
        BufferedReader bufferedReader = new BufferedReader(reader);
        // Clears every slot so that only lines from this file fill the table.
        Arrays.fill(entries, null);

        try {
            String line = bufferedReader.readLine();
            List<String> errors = new ArrayList<String>(); // Collect all parse errors
            while (line != null) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")){
                    String[] tokens = line.split("\\s+");
                    // Each line needs exactly five whitespace-separated tokens, but only the first
                    // (codon) and fifth (count) are used; a wrong token count is recorded as an
                    // error and the rest of the line is not examined.
                    if(tokens.length != 5){
                        errors.add(line);
                        line = bufferedReader.readLine();
                        continue;
                    }
                    String codon = tokens[0];
                    String aa = geneticCode.getTranslation(codon).getCode();
                    // "?" means the genetic code could not translate the token; a "*" (stop)
                    // translation is skipped without error and leaves the slot null.
                    if (aa.equals("?")) {
                        // Wraps the bad token in underline and bold markup for the error message;
                        // String.replace marks every occurrence of that text in the line.
                        errors.add(line.replace(tokens[0], "<u><b>"+tokens[0]+"</b></u>")); //Highlight the invalid codon
                    } else if (!"*".equals(aa)) {
                        int count = 0;
                        try{
                            count = Integer.parseInt(tokens[4]);
                        }catch (NumberFormatException ex){
                            errors.add(line.replace(tokens[4], "<u><b>"+tokens[4]+"</b></u>")); //Highlight the invalid number
                            // Clearing codon flags the line so that no entry is stored for it
                            // below.
                            codon = null;
                        }
                        if (codon != null) {
                            CodonState c = Codons.getState(codon);
                            AminoAcidState aminoAcidState = AminoAcids.getState(aa);
                            // A line whose amino acid code has no state is dropped without an
                            // error.
                            if (aminoAcidState != null) {
                                entries[c.getIndex()] = new CodonEntry(aminoAcidState, count);
                            }
                        }
                    }
                }
                line = bufferedReader.readLine();
            }
            // If there were parse errors
            if (!errors.isEmpty()){
                String errorMessage = "Could not parse CUT file line(s):\n"+StringUtilities.join("\n", errors);
                throw new DocumentOperationException(errorMessage);
            }
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        } finally {
            GeneralUtilities.attemptClose(bufferedReader);
        }
    }

    private void computeWeights() {
        // Per-amino-acid maximum count, indexed by amino acid state index; starts at 0 for every
        // amino acid.
        int[] max = new int[AminoAcids.getCanonicalStateCount()];
        for (CodonEntry entry : entries) {
            if (entry != null) {
                int index = entry.getAminoAcid().getIndex();
                int count = entry.getCount();
                if (count > max[index]) {
                    max[index] = count;
                }
            }
        }

        for (CodonEntry entry : entries) {
            if (entry != null) {
                int c = entry.getCount();
                int m = max[entry.getAminoAcid().getIndex()];

                // Counts below one are replaced by 0.5 so the logarithm stays finite
                double adjustedCount = c < 1 ? 0.5 : c;
                double adjustedMax = m < 1 ? 0.5 : m;

                // Weight is ln(count/max), so it is at most 0. For example, counts 30 and 10 for
                // one amino acid give weights 0 and ln(1/3) ≈ -1.10. A count of 0 against a
                // maximum of 10 gives ln(0.5/10) ≈ -3.00, and if every count is 0 both sides
                // become 0.5 and the weight is 0.
                entry.setWeight(Math.log(adjustedCount) - Math.log(adjustedMax));
            }
        }
    }

    boolean isUniqueCodon(CodonState codon) {
        return uniqueCodons.contains(codon);
    }

    int getUniqueCodonCount() {
        return uniqueCodons.size();
    }

    /**
     * Calculates the codon adaptation index of the given nucleotides, reading codons from the given offset.
     */
    public double calculateAdaptationIndex(String nucleotides, int offset) {
        double total = 0.0;
        int codonCount = 0;

        // Reads whole codons only and stops once fewer than three bases remain. With length 10 and
        // offset 1, i takes the values 1, 4 and 7 (since 7 < 8), so the codons read are bases 1–3,
        // 4–6 and 7–9.
        for (int i = offset; i < nucleotides.length() - 2; i += 3) {
            String codon = nucleotides.substring(i, i + 3);
            CodonState c = Codons.getState(codon);
            // getState returns null for triplets that are not codons, and those are skipped along
            // with unique codons.
            if (c == null || isUniqueCodon(c)) {
                continue;
            }

            AminoAcidState aa = geneticCode.getTranslation(c);
            // Stop codons are excluded from both the sum and the count.
            if (aa.equals(AminoAcids.STOP_STATE)) {
                continue;
            }

            total += getWeight(c);
            codonCount++;
        }

        if (codonCount > 0) {
            // Geometric mean of the per-codon ratios count/max. For example, weights 0 and -1.10
            // give exp(-0.55) ≈ 0.58.
            return Math.exp(total / codonCount);
        }
        // Returns 0.0 when no codon counted, such as when the string is shorter than offset + 3.
        return 0.0;
    }
}
