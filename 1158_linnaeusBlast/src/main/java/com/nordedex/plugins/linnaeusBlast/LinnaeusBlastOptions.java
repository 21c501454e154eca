/*
 * Builds the option panel for the Linnaeus BLAST operation and supplies the values
 * performOperation reads from it. The constructor first finds the tree-building operation and
 * creates its options. It then offers only the BLAST services actually installed, and adds a query
 * box. When a selected sequence, or the consensus of a selected alignment, is short enough, it
 * prefills that box and picks a matching program. Advanced settings set the E-value cutoff and the
 * hit limit. The constructor throws if the tree operation or every BLAST service is missing.
 */
package com.nordedex.plugins.linnaeusBlast;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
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

class LinnaeusBlastOptions extends Options {
    private DocumentOperation treeOperation;
    private Options treeOptions;
    private MultipleLineStringOption queryOption;
    private ComboBoxOption<OptionValue> eValueOption;
    private IntegerOption maxHitsOption;
    
    private static final String BLASTN_SERVICE = "NCBI_blastn";
    private static final String BLASTP_SERVICE = "NCBI_blastp";
    /**
     * This order fixes the combo box order, and so the default, which is the first service found.
     */
    private static final String[] PROGRAMS = new String[]{
            BLASTN_SERVICE, BLASTP_SERVICE, "NCBI_tblastn"
    };
    private ComboBoxOption<OptionValue> programOption;
    static final String QUERY_OPTION_ID = "query";
    static final String MAXIMUM_EVALUE_ID = "maximumEValue";
    static final String MAXIMUM_HITS_ID = "maximumHits";
    static final String PROGRAM_ID = "program";
    private static final String DEFAULT_RESULTS_NAME = "Linnaeus Blast Results";
    /**
     * Only replaced when a selected document successfully prefills the query.
     */
    private String documentName = DEFAULT_RESULTS_NAME;

    @Override
    public String verifyOptionsAreValid() {
        // A null guess means the text is neither nucleotide nor amino acid, and a null return
        // means the options are valid. The raw text is checked, not the cleaned getQuery value.
        if(Utils.guessSequenceType(queryOption.getValue()) == null) {
            String message = "The blast query should be a nucleotide or amino acid sequence.";
            if(looksLikeAccession(queryOption.getValue())) {
                return "Your blast query looks like an accession. "+message;
            }
            return message;
        } else {
            return null;
        }
    }

    // a short string containing at least one digit is treated as an accession
    static boolean looksLikeAccession(String queryString) {
        // "AB123456" has eight characters and contains digits, so it counts as an accession;
        // "ACGT" has no digit, and any string over 10 characters is never counted.
        if(queryString != null && queryString.length() <= 10) {
            String digits = "0123456789";
            for (char letter : queryString.toCharArray()) {
                if(digits.indexOf(letter) >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public LinnaeusBlastOptions(AnnotatedPluginDocument rawDocument) throws DocumentOperationException {
        super(LinnaeusBlastOptions.class);
        treeOperation = PluginUtilities.getDocumentOperation("Build_Tree_From_Alignment");
        if(treeOperation == null) {
            throw new DocumentOperationException("Can't find tree building operation");
        }
        // The tree options are created against the three-sequence nucleotide alignment built by
        // createDummyAlignment, so they exist before any BLAST result does.
        treeOptions = treeOperation.getOptions(createDummyAlignment(true));
        Options optionsContainer = this;
        List<OptionValue> values = new ArrayList<OptionValue>();
        for (String programId : PROGRAMS) {
            GeneiousService blastService = PluginUtilities.getGeneiousService(programId);
            if(blastService != null) {
                // The value stores the service ID and the label shows the service's display name;
                // getDatabaseService later looks the ID up again.
                values.add(new OptionValue(programId, blastService.getName()));
            }
        }
        if(values.size() == 0) {
            throw new DocumentOperationException("Can't find Blast services");
        }
        programOption = optionsContainer.addComboBoxOption(PROGRAM_ID, "Blast Program", values, values.get(0));
        queryOption = optionsContainer.addMultipleLineStringOption(QUERY_OPTION_ID, "Blast Query", "", 10, true);
        if(rawDocument != null) {
            PluginDocument pluginDocument = rawDocument.getDocument();
            SequenceDocument seq = null;
            if(pluginDocument instanceof SequenceDocument) {
                seq = (SequenceDocument)pluginDocument;
            }
            else if(pluginDocument instanceof SequenceAlignmentDocument) {
                seq = com.nordedex.geneious.common.consensusSequence.c.a((SequenceAlignmentDocument)pluginDocument,
                        new ConsensusOptions(new AnnotatedPluginDocument[]{rawDocument}), ProgressListener.EMPTY);
            }
            // Documents that are neither sequences nor alignments, and sequences of 50000 residues
            // or more, leave the query empty and the name at its default.
            if(seq != null && seq.getSequenceLength() < 50000) {
                documentName = rawDocument.getName()+" "+DEFAULT_RESULTS_NAME;
                // Amino acid input picks blastp and anything else picks blastn, so tblastn is
                // never chosen automatically.
                programOption.setValueFromString((seq instanceof AminoAcidSequenceDocument) ? BLASTP_SERVICE : BLASTN_SERVICE);
                queryOption.setValue(seq.getSequenceString().toUpperCase());
            }
        }
        List<OptionValue> eValues = new ArrayList<OptionValue>();
        // Thirteen cutoffs, from 10^2 down to 10^-10. The default at index 8 is i = 2 - 8 = -6,
        // that is 1.0E-6. Each option name is Double.toString of the value, which getMaximumEValue
        // parses back.
        for(int i = 2; i>=-10; i--) {
            Double value = Math.pow(10, i);
            EValue evalue = new EValue(value, 3);
            eValues.add(new OptionValue(value.toString(), evalue.toString()));
        }
        eValueOption = optionsContainer.addComboBoxOption(MAXIMUM_EVALUE_ID, "Maximum E-Value", eValues, eValues.get(8));
        eValueOption.setAdvanced(true);
        eValueOption.setDescription("The maximum E-Value for any blast results");
        // The default is 1000 hits, and the allowed range is 1 to 100000.
        maxHitsOption = optionsContainer.addIntegerOption(MAXIMUM_HITS_ID, "Maximum Hits", 1000, 1, 100000);
        maxHitsOption.setAdvanced(true);
        maxHitsOption.setDescription("The maximum number of results to request from blast");
    }

    private static SequenceDocument createTestSequence(String name, boolean useDNA) {
        if(useDNA) {
            // "GA" is valid in both the nucleotide and the amino acid alphabets, so either
            // document type accepts it.
            return new DefaultNucleotideSequence(name, "", "GA", new Date());
        } else {
            return new DefaultAminoAcidSequence(name, "", "GA", new Date());
        }
    }
    private static AnnotatedPluginDocument createDummyAlignment(boolean isNucleotide) {
        SequenceDocument first = createTestSequence("test", isNucleotide);
        SequenceDocument second = createTestSequence("test2", isNucleotide);
        SequenceDocument third = createTestSequence("test3", isNucleotide);
        SequenceDocument[] seqs = new SequenceDocument[]{first, second, third};

        return DocumentUtilities.createAnnotatedPluginDocument(new DefaultAlignmentDocument(seqs, null, null, "dummy"));
    }

    public DatabaseService getDatabaseService() throws DocumentOperationException {
        // getName returns the service ID stored when the combo was filled. A service that is
        // missing, or is not a DatabaseService, throws.
        GeneiousService geneiousService = PluginUtilities.getGeneiousService(programOption.getValue().getName());
        if(geneiousService instanceof DatabaseService) {
            return (DatabaseService)geneiousService;
        }
        throw new DocumentOperationException("Can't find Blast service "+programOption.getValue());
    }
    public String getQuery() {
        // Spaces, newlines and gap dashes are removed and the result is uppercased; for example,
        // "acg t-a" becomes "ACGTA".
        return queryOption.getValue().replaceAll("[\\s-]", "").toUpperCase();
    }
    public DocumentOperation getTreeOperation() {
        return treeOperation;
    }
    public Options getTreeOptions() {
        return treeOptions;
    }
    public boolean isAlignmentTree() {
        return true;
    }
    public double getMaximumEValue() {
        return Double.parseDouble(eValueOption.getValue().getName());
    }
    public int getMaximumHits() {
        return maxHitsOption.getValue();
    }

    public String getDocumentName() {
        return documentName;
    }
}
