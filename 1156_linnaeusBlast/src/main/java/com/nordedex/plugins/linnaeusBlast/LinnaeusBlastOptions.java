/*
 * Builds the dialog options for the BLAST operation and turns the entered values into what the
 * operation needs. The constructor finds the tree-building operation and the available BLAST
 * services, failing early if either is absent. It then prefills the query and program from a
 * selected sequence or alignment. The getters read the current option values: the service by its
 * code, the query with whitespace and hyphens removed, and the E-value cutoff parsed back from the
 * combo box entry's name. verifyOptionsAreValid checks the raw query text.
 */
package com.nordedex.plugins.linnaeusBlast;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.consensusSequence.ConsensusUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.EValue;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jebl.evolution.sequences.Utils;
import jebl.util.ProgressListener;

class LinnaeusBlastOptions extends Options{
    /**
     * Tree-building operation found by id in the constructor; never null once the constructor
     * returns.
     */
    private DocumentOperation treeOperation;
    private Options treeOptions;
    private MultipleLineStringOption query;
    private ComboBoxOption<OptionValue> maxEValue;
    private IntegerOption maximumHits;

    private final static String BLASTN = "NCBI_blastn";
    private final static String BLASTP = "NCBI_blastp";
    /**
     * Candidate service codes in order of preference for the default program; codes whose service
     * lookup returns null are left out of the combo box.
     */
    private final static String[] BLAST_SERVICES = new String[] {BLASTN, BLASTP, "NCBI_tblastn"};

    private ComboBoxOption<OptionValue> program;
    static final String KEY_QUERY =  "query";
    static final String KEY_MAXIMUM_EVALUE =  "maximumEValue";
    static final String KEY_MAXIMUM_HITS = "maximumHits";

    static final String KEY_PROGRAM = "program";

    private static final String BASE_NAME = "Linnaeus Blast Results";
    private String resultsDocumentName = BASE_NAME;

    /**
     * Returns null when the query is accepted, otherwise the message to show.
     * Utils.guessSequenceType gives null when the raw text is neither nucleotide nor amino acid,
     * and a short text containing a digit gets an extra hint.
     */
    public String verifyOptionsAreValid() {
        if(Utils.guessSequenceType(query.getValue()) == null) {
            String message = "The blast query should be a nucleotide or amino acid sequence.";
            if(isGidNumberOrAccession(query.getValue())) {
                return "Your blast query looks like an accession. " + message;
            }
            return message;
        }
        return null;
    }

    /**
     * True when the text has at most 10 characters and contains at least one digit. For example
     * "AB123456" is true, "ACGT" is false for lacking digits, and the 12-character "NM_000123456"
     * is false for its length; null and "" are false.
     */
    static boolean isGidNumberOrAccession(String string) {
        if(string == null || string.length() > 10) {
            return false;
        }
        String digits = "0123456789";
        for(char c : string.toCharArray()) {
            if(digits.indexOf(c) >= 0) {
                return true;
            }
        }
        return false;
    }

    public LinnaeusBlastOptions(final AnnotatedPluginDocument document) throws DocumentOperationException{
        super(LinnaeusBlastOptions.class);

        // The operation is needed both for the options here and later for tree building, so if it
        // is absent, construction stops.
        treeOperation = PluginUtilities.getDocumentOperation("Build_Tree_From_Alignment");
        if(treeOperation == null) {
            throw new DocumentOperationException("Can't find tree building operation");
        }
        // The tree operation's options are derived from a three-sequence nucleotide alignment made
        // up here, since no real alignment exists before the search.
        treeOptions = treeOperation.getOptions(createDummyAlignment(true));

        List<OptionValue> programOptions = new ArrayList<OptionValue>();

        // Adds one entry per service code whose lookup succeeds, keeping BLAST_SERVICES order, so
        // the first available service becomes the default.
        for(String serviceCode : BLAST_SERVICES) {
            GeneiousService blastService = PluginUtilities.getGeneiousService(serviceCode);
            if(blastService != null) {
                programOptions.add(new OptionValue(serviceCode, blastService.getName()));
            }
        }
        if(programOptions.size() == 0) {
            throw new DocumentOperationException("Can't find Blast services");
        }
        program = addComboBoxOption(KEY_PROGRAM, "Blast Program", programOptions, programOptions.get(0));

        query = addMultipleLineStringOption(KEY_QUERY, "Blast Query", "", 10, true);

        // With a selected document, a sequence is used directly and an alignment is reduced to its
        // consensus; other document types leave the query empty and the name unchanged.
        if(document != null) {
            PluginDocument doc = document.getDocument();
            SequenceDocument sequenceToUse = null;
            if(doc instanceof SequenceDocument) {
                sequenceToUse = (SequenceDocument)doc;
            } else {
                if(doc instanceof SequenceAlignmentDocument) {
                    sequenceToUse = ConsensusUtilities.createConsensus((SequenceAlignmentDocument)doc, new ConsensusOptions(document), ProgressListener.EMPTY);
                }
            }

            if(sequenceToUse != null) {
                resultsDocumentName = document.getName()+" " +BASE_NAME;
                boolean isAminoAcid = sequenceToUse instanceof AminoAcidSequenceDocument;

                // Protein input selects blastp and anything else selects blastn; the query is
                // uppercased.
                program.setValueFromString(isAminoAcid ? BLASTP : BLASTN);
                query.setValue(sequenceToUse.getSequenceString().toUpperCase());
            }

        }

        List<OptionValue> eValueOptions = new ArrayList<OptionValue>();
        // Thirteen cutoffs, from 10^2 down to 10^-10. Each entry's name is the Double's string
        // form, which getMaxEValue parses back, and its label is built by EValue with 3 as the
        // second argument.
        for(int i=2; i >= -10; i--) {
            Double n = Math.pow(10, i);
            EValue value = new EValue(n, 3);
            eValueOptions.add(new OptionValue(n.toString(), value.toString()));
        }

        // Index 8 is i = 2 - 8 = -6, so the default cutoff is 10^-6.
        maxEValue = addComboBoxOption(KEY_MAXIMUM_EVALUE, "Maximum E-Value", eValueOptions, eValueOptions.get(8));
        maxEValue.setAdvanced(true);
        maxEValue.setDescription("The maximum E-Value for any blast results");

        // Default of 1000 hits, limited to the range 1 to 100000.
        maximumHits = addIntegerOption(KEY_MAXIMUM_HITS, "Maximum Hits", 1000, 1, 100000);
        maximumHits.setAdvanced(true);
        maximumHits.setDescription("The maximum number of results to request from blast");
    }

    /**
     * Only createDummyAlignment calls this.
     */
    private static SequenceDocument createDummySequence(String sequence, boolean nucleotide) {
        if(nucleotide) {
            return new DefaultNucleotideSequence(sequence, "", "GA", new Date());
        }
        return new DefaultAminoAcidSequence(sequence, "", "GA", new Date());
    }

    private static AnnotatedPluginDocument createDummyAlignment(boolean nucleotide) {
        SequenceDocument sequence1 = createDummySequence("test", nucleotide);
        SequenceDocument sequence2 = createDummySequence("test2", nucleotide);
        SequenceDocument sequence3 = createDummySequence("test3", nucleotide);
        SequenceDocument[] sequenceDocuments = new SequenceDocument[] {sequence1, sequence2, sequence3};
        DefaultAlignmentDocument alignment = new DefaultAlignmentDocument(sequenceDocuments, null, null, "dummy");
        return DocumentUtilities.createAnnotatedPluginDocument(alignment);
    }

    public DatabaseService getBlastService() throws DocumentOperationException {
        // The selected combo entry's name is the service code, e.g. "NCBI_blastn"; the lookup must
        // yield a DatabaseService or the run stops with an error.
        GeneiousService service = PluginUtilities.getGeneiousService(program.getValue().getName());
        if(service instanceof DatabaseService) {
            return (DatabaseService)service;
        }
        throw new DocumentOperationException("Can't find Blast service "+program.getValue());
    }

    public String getQuery() {
        // Removes every whitespace character and hyphen, then uppercases, so "acg-t tt" becomes
        // "ACGTTT".
        return query.getValue().replaceAll("[\\s-]", "").toUpperCase();
    }

    public DocumentOperation getTreeOperation() {
        return treeOperation;
    }

    public Options getTreeOptions() {
        return treeOptions;
    }

    /**
     * Always true, so the operation always produces a phylogeny document backed by an alignment.
     */
    public boolean buildAlignment() {
        return true;
    }

    public double getMaxEValue() {
        // Parses the entry name written in the constructor; Double.toString output parses back to
        // the same double.
        return Double.parseDouble(maxEValue.getValue().getName());
    }

    public int getMaxHits() {
        return maximumHits.getValue();
    }

    public String getResultsDocumentName() {
        return resultsDocumentName;
    }
}
