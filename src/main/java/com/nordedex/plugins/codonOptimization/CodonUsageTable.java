package com.nordedex.plugins.codonOptimization;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.implementations.CodonUsageTableDocument;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.CodonState;
import jebl.evolution.sequences.Codons;
import jebl.evolution.sequences.GeneticCode;
import jebl.evolution.sequences.State;

/**
 * A Codon Usage Table holding codon counts and frequencies, read either from a built-in CUT resource or from a
 * {@link CodonUsageTableDocument}.
 */
public class CodonUsageTable {
    private static class CodonEntry {
        private final AminoAcidState aminoAcid;

        private final int count;
        private final double frequency;

        private double logWeight;

        CodonEntry(AminoAcidState aminoAcid, int count, double frequency) {
            this.aminoAcid = aminoAcid;
            this.count = count;
            this.frequency = frequency;
        }

        public AminoAcidState getAminoAcid() {
            return aminoAcid;
        }

        public int getCount() {
            return count;
        }

        public double getFrequency() {
            return frequency;
        }

        /**
         * relative codon usage:  ln( count / max count of the codons for the same amino acid )
         */
        public double getLogWeight() {
            return logWeight;
        }

        public void setLogWeight(double logWeight) {
            this.logWeight = logWeight;
        }
    }

    private CodonEntry[] entries = new CodonEntry[Codons.getCanonicalStateCount()];
    private GeneticCode geneticCode;
    private Set<CodonState> uniqueCodons;

    private final String name;
    private final URN urn;

    static String cutResourcePath(String name) {
        return "CUT/" + name + ".cut";
    }

    /**
     * Constructs a codon usage table.
     *
     * @param identifier either the name of a built-in CUT resource or the URN of a document of type
     * {@link com.nordedex.geneious.publicapi.implementations.CodonUsageTableDocument}
     *
     * @throws IOException if the CUT file cannot be read
     * @throws DocumentOperationException if there is a problem getting the table data
     */
    public CodonUsageTable(String identifier) throws IOException, DocumentOperationException {
        this(identifier, GeneticCode.UNIVERSAL);
    }

    /**
     * Constructs a codon usage table.
     *
     * @param identifier either the name of a built-in CUT resource or the URN of a document of type
     * {@link com.nordedex.geneious.publicapi.implementations.CodonUsageTableDocument}
     * @param geneticCode the {@link jebl.evolution.sequences.GeneticCode} to use
     * @throws IOException if the CUT file cannot be read
     * @throws DocumentOperationException if there is a problem getting the table data
     *
     */
    public CodonUsageTable(String identifier, GeneticCode geneticCode) throws IOException, DocumentOperationException {
        // Both the unique-codon lookup and the adaptation index use this code. Document-backed
        // tables still take their amino acid assignments from the document itself.
        this.geneticCode = geneticCode;

        // check if the URN exists in theDocumentManager
        AnnotatedPluginDocument urnDocument = null;
        URN urn = null;
        // Any identifier that parses as a URN is tried in the document store first. A malformed
        // identifier, or a URN with no matching document, falls through to the resource branch.
        try {
            urn = new URN(identifier);
            urnDocument = DocumentUtilities.getDocumentByURN(urn);
        } catch (MalformedURNException e) {
            // not a URN, treated as a resource name
        }
        this.urn = urn;

        if(urnDocument != null){
            name = urnDocument.getName();
            CodonUsageTableDocument doc = (CodonUsageTableDocument)urnDocument.getDocument();

            // One running count total per amino acid, so that each codon's frequency is its share
            // within its own amino acid, not across all codons.
            Map<AminoAcidState, Integer> aaTotals = new LinkedHashMap<AminoAcidState, Integer>(AminoAcids.getCanonicalStateCount());

            for (State state : Codons.getCanonicalStates()) {
                CodonState codonState = (CodonState)state;
                AminoAcidState aaState = doc.getAminoAcid(codonState);
                aaTotals.put(aaState, aaTotals.computeIfAbsent(aaState, aa -> 0) + doc.getCount(codonState));
            }

            for (State state : Codons.getCanonicalStates()) {
                CodonState codonState = (CodonState)state;
                AminoAcidState aaState = doc.getAminoAcid(codonState);

                int count = doc.getCount(codonState);
                // An amino acid whose codons all have count 0 gives 0/0, which stores NaN as the
                // frequency.
                int total = aaTotals.get(aaState);
                CodonEntry codonEntry = new CodonEntry(aaState, count, (double)count / total);
                entries[codonState.getIndex()] = codonEntry;
            }
        }
        else{
            // Accepts a name with or without the ".cut" suffix, so the stored name and the
            // resource path never end up with it twice.
            if(identifier.endsWith(".cut")){
                identifier = identifier.substring(0, identifier.length() - ".cut".length());
            }
            name = identifier;

            FileReader r = new FileReader(FileUtilities.getResourceForClass(getClass(), cutResourcePath(identifier)));
            parseTable(r, geneticCode);
        }

        uniqueCodons = findUniqueCodons();
        computeLogWeights();
    }

    public String getName() {
        return name;
    }

    public URN getUrn() {
        return urn;
    }

    public String toString(){
        return "CUT:" + name;
    }

    /**
     * Builds a one-letter translation string in codon index order, using "*" for codons with no
     * entry, and keeps each genetic code whose code table equals it exactly.
     */
    private List<GeneticCode> getMatchingGeneticCodes(){
        StringBuilder b = new StringBuilder(64);
        List<GeneticCode> codes = new ArrayList<GeneticCode>();
        for (int i = 0; i < entries.length; i++) {
            CodonEntry entry = entries[i];
            if(entry != null){
                b.append(entry.getAminoAcid().getCode().toUpperCase());
            }
            else{
                b.append("*");
            }
        }
        String translation = b.toString();

        for (GeneticCode code : GeneticCode.getGeneticCodesArray()) {
            if (translation.equals(code.getCodeTable())) {
                codes.add(code);
            }
        }

        return codes;
    }

    /**
     * Collects the codons whose amino acid has exactly one codon under geneticCode. It reads
     * entries, so it must run after they are filled.
     */
    private Set<CodonState> findUniqueCodons() {
        Set<CodonState> uniques = new HashSet<CodonState>();
        for(int i=0; i<entries.length; ++i){
            CodonEntry entry = entries[i];
            if(entry != null){
                CodonState codon = Codons.getState(i);
                AminoAcidState aa = entry.getAminoAcid();
                if(geneticCode.getCodonsForAminoAcid(aa).size() == 1){
                    uniques.add(codon);
                }
            }
        }
        return uniques;
    }

    public GeneticCode getGeneticCode() {
        return geneticCode;
    }

    /**
     * @param codon the codon to retrieve information for
     * @return the codon's corresponding amino acid or {@code null} if codon is not part of this code.
     */
    public AminoAcidState getAminoAcid(CodonState codon) {
        // The codon's index must lie within the canonical range, or the array access throws.
        CodonEntry entry = entries[codon.getIndex()];
        if (entry != null) {
            return entry.getAminoAcid();
        } else {
            return null;
        }
    }

    /**
     * @param codon the codon to retrieve information for
     * @return the number of times the given codon was counted
     */
    int getCount(CodonState codon) {
        CodonEntry entry = entries[codon.getIndex()];
        if (entry != null) {
            return entry.getCount();
        } else {
            return 0;
        }
    }

    /**
     * @param codon the codon to retrieve information for
     * @return the frequency with which the given codon is observed
     */
    public double getFrequency(CodonState codon) {
        CodonEntry entry = entries[codon.getIndex()];
        if (entry != null) {
            return entry.getFrequency();
        } else {
            return 0.0;
        }
    }

    /**
     * Return the log relative weight of the given codon.
     *
     * relative codon usage:  ln( count / max count of the codons for the same amino acid )
     *
     * @param codon the codon to retrieve information for
     * @return the log relative usage of the codon.
     */
    public double getLogWeight(CodonState codon) {
        CodonEntry entry = entries[codon.getIndex()];
        if (entry != null) {
            return entry.getLogWeight();
        } else {
            return 0.0;
        }
    }

    /**
     * Parses the contents of the reader as a CUT file
     *
     * @param reader the source of the CUT data
     * @param geneticCode a genetic code for interpreting the CUT data
     * @throws DocumentOperationException if the data cannot be read or contains lines that cannot be parsed
     */
    private void parseTable(Reader reader, GeneticCode geneticCode) throws DocumentOperationException {
        BufferedReader r = new BufferedReader(reader);

        // Clears any earlier contents, so codons that are missing from the file end up with no
        // entry.
        Arrays.fill(entries, null);
        Map<CodonState, Integer> codonCounts = new HashMap<CodonState, Integer>(Codons.getCanonicalStateCount());
        Map<AminoAcidState, Integer> aaCounts = new HashMap<AminoAcidState, Integer>(AminoAcids.getCanonicalStateCount());
        Map<CodonState, AminoAcidState> codonAminoAcidMap = new HashMap<CodonState, AminoAcidState>(Codons.getCanonicalStateCount());

        try {
            String line = r.readLine();
            List<String> errors = new ArrayList<String>();
            while (line != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    line = r.readLine();
                    continue;
                }

                String[] atoms = line.split("\\s+");

                if (atoms.length != 5) {
                    errors.add(line);
                    line = r.readLine();
                    continue;
                }

                String codonStateName = atoms[0];
                AminoAcidState translation = geneticCode.getTranslation(codonStateName);
                String aa = translation.getCode();

                // Codons the genetic code cannot translate are reported as errors rather than
                // being stored.
                if(aa.equals("?")){
                    errors.add(line.replace(atoms[0], "<u><b>" + atoms[0] + "</b></u>"));
                    line = r.readLine();
                    continue;
                }

                int count = 0;
                try {
                    count = Integer.parseInt(atoms[4]);
                } catch (NumberFormatException e) {
                    errors.add(line.replace(atoms[4], "<u><b>" + atoms[4] + "</b></u>"));
                    // Setting this to null marks a bad count, so the line is reported but nothing
                    // is stored for it.
                    codonStateName = null;
                }


                if (codonStateName != null) {
                    CodonState codon = Codons.getState(codonStateName);
                    AminoAcidState aaState = AminoAcids.getState(aa);
                    if(aaState != null){
                        aaCounts.put(aaState, count + aaCounts.computeIfAbsent(aaState, aa1 -> 0));
                        // If a codon appears twice, the later count replaces the earlier one in
                        // codonCounts, but both counts are added to the amino acid total.
                        codonCounts.put(codon, count);
                        codonAminoAcidMap.put(codon, aaState);
                    }
                }
                line = r.readLine();
            }

            for(CodonState codon : codonCounts.keySet()){
                AminoAcidState aa = codonAminoAcidMap.get(codon);
                int count = codonCounts.get(codon);
                int total = aaCounts.get(aa);
                // Entries are filled in even when errors were found, before the exception is
                // thrown.
                entries[codon.getIndex()] = new CodonEntry(aa, count, (double)count / total);
            }

            if (!errors.isEmpty()) {
                String message = "Could not parse CUT file line(s):\n" + StringUtilities.join("\n", errors);
                throw new DocumentOperationException(message);
            }

        } catch (IOException e) {
            throw new DocumentOperationException(e);
        } finally {
            // The reader is always closed, whether parsing succeeds, fails or throws.
            GeneralUtilities.attemptClose(r);
        }
    }

    /**
     * Fills in each entry's log weight as ln(count / largest count among codons for the same amino
     * acid), so the most used codon gets 0 and the others get negative values. Both loops must run
     * after entries is fully populated.
     */
    private void computeLogWeights() {
        int[] max = new int[AminoAcids.getStateCount()];
        for (CodonEntry entry : entries) {
            if (entry == null) {
                continue;
            }
            AminoAcidState aa = entry.getAminoAcid();
            int count = entry.getCount();
            if (count > max[aa.getIndex()]) {
                max[aa.getIndex()] = count;
            }
        }

        for (CodonEntry entry : entries) {
            if (entry == null) {
                continue;
            }
            int count = entry.getCount();
            int maxCount = max[entry.getAminoAcid().getIndex()];

            // counts below 1 are treated as 0.5 so the logarithm stays finite
            double n = count < 1 ? 0.5 : count;
            double d = maxCount < 1 ? 0.5 : maxCount;

            entry.setLogWeight(Math.log(n) - Math.log(d));
        }
    }

    /**
     * Returns true if there is only 1 codon for the amino acid encoded by the given codon.
     *
     * @param codon a codon in the open reading frame to test
     * @return true we do not have a choice of codons for the given amino acid
     */
    boolean isUnique(CodonState codon) {
        return uniqueCodons.contains(codon);
    }

    int getUniqueCodonCount() {
        return uniqueCodons.size();
    }

    /**
     * Codon Adaptation Index: the geometric mean of the relative weights of the scored codons,
     * taken as exp of the mean log weight. Codons are read in frame from offset, and a trailing
     * fragment shorter than three bases is never read. For example, log weights 0 and ln(0.5) give
     * exp(ln(0.5)/2), about 0.707.
     */
    public double calculateAdaptationIndex(String dna, int offset) {
        double total = 0.0;
        int n = 0;
        for (int i = offset; i < dna.length() - 2; i += 3) {
            String codonString = dna.substring(i, i + 3);
            CodonState codonState = Codons.getState(codonString);
            // Codons that do not resolve to a canonical state, and codons whose amino acid has
            // only one codon, are left out of both the sum and the count. A single-codon amino
            // acid always has weight 1, so it would only pull the index towards 1.
            if(codonState == null || isUnique(codonState)){
                continue;
            }
            // Stop codons are left out as well, so only coding positions reach the average.
            if(geneticCode.getTranslation(codonState).equals(AminoAcids.STOP_STATE)){
                continue;
            }
            double weight = getLogWeight(codonState);
            total += weight;
            n++;
        }
        // A sequence with nothing scorable gives 0.0 rather than dividing by zero.
        if(n > 0){
            return Math.exp(total / n);
        }
        else{
            return 0.0;
        }
    }
}
