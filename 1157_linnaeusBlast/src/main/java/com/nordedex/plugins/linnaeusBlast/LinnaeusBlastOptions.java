/*
 * Builds the settings form for the search: blast program, query text, maximum E-value and maximum
 * hit count, plus a tree-building operation and its options kept out of sight. The constructor
 * looks up the tree builder and the installed blast services, throwing if either is absent. It
 * then adds the options and, when one document was selected, prefills query, program and title
 * from it. The getters turn option values into what the operation needs, such as a
 * DatabaseService, a cleaned query string or a numeric E-value.
 */
package com.nordedex.plugins.linnaeusBlast;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.consensusSequence.f;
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

import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.Utils;
import jebl.util.ProgressListener;

class LinnaeusBlastOptions extends Options {

    private DocumentOperation treeBuildOperation;
    private Options treeBuildOptions;
    private MultipleLineStringOption queryOption;
    private ComboBoxOption<OptionValue> eValueOption;
    private IntegerOption maxHitsOption;
    private static final String BLASTN_PROGRAM = "NCBI_blastn";
    private static final String BLASTP_PROGRAM = "NCBI_blastp";
    private static final String[] PROGRAMS = {BLASTN_PROGRAM, BLASTP_PROGRAM, "NCBI_tblastn"};
    private ComboBoxOption<OptionValue> programOption;
    static final String QUERY_KEY = "query";
    static final String MAXIMUM_EVALUE_KEY = "maximumEValue";
    static final String MAXIMUM_HITS_KEY = "maximumHits";
    static final String PROGRAM_KEY = "program";
    private static final String DEFAULT_TITLE = "Linnaeus Blast Results";
    private String title = DEFAULT_TITLE;

    /**
     * Returns null when the options are valid, including general options, which have no query
     * field. Otherwise it returns a message, prefixed with an accession hint when
     * guessSequenceType cannot classify the text and isAccession matches it.
     */
    public String verifyOptionsAreValid() {
        if(queryOption != null) {
            SequenceType t = Utils.guessSequenceType(queryOption.getValue());
            if(t == null) {
                String message = "The blast query should be a nucleotide or amino acid sequence.";
                if(isAccession(queryOption.getValue())) {
                    return  "Your blast query looks like an accession. " + message;
                }
                return message;
            }
        }
        return null;
    }

    // Short text containing at least one digit is treated as an accession
    static boolean isAccession(String text) {
        // Null or text longer than ten characters is never an accession; for example AB123456
        // qualifies, while ACGT and an empty string do not because they contain no digit.
        if(text == null || text.length() > 10) {
            return false;
        }
        String validChars = "0123456789";
        for(char c : text.toCharArray()) {
            if(validChars.indexOf(c) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param isGeneralOptions The general options do not have the "Blast Query" option
     * @param annotatedDocument The selected sequence to blast, or null if none was selected
     * @throws DocumentOperationException if an error occurs
     */
    public LinnaeusBlastOptions(boolean isGeneralOptions, AnnotatedPluginDocument annotatedDocument) throws DocumentOperationException {
        super(LinnaeusBlastOptions.class);
        // The tree builder is found by its operation id, and its options are read against a dummy
        // three-sequence nucleotide alignment because its getOptions takes documents.
        treeBuildOperation = PluginUtilities.getDocumentOperation("Build_Tree_From_Alignment");
        if(treeBuildOperation == null) throw new DocumentOperationException("Can't find tree building operation");
        treeBuildOptions = treeBuildOperation.getOptions(createDummyDocument(true));


        // Only blast programs whose service is installed are offered, in PROGRAMS order, so the
        // first one found becomes the default; if none is found the constructor throws.
        List<OptionValue> programs = new ArrayList<OptionValue>();
        for (String idName : PROGRAMS) {
            GeneiousService service = PluginUtilities.getGeneiousService(idName);
            if(service != null) {
                programs.add(new OptionValue(idName, service.getName()));
            }
        }
        if(programs.size() == 0) throw new DocumentOperationException("Can't find Blast services");

        programOption = addComboBoxOption(PROGRAM_KEY, "Blast Program", programs, programs.get(0));
        if(!isGeneralOptions) {
            queryOption = addMultipleLineStringOption(QUERY_KEY, "Blast Query", "", 10, true);
        }
        // Prefilling needs a selected document that is either a sequence or an alignment passed
        // through f.a with consensus options; other document types keep the defaults.
        if(annotatedDocument != null) {
            PluginDocument document = annotatedDocument.getDocument();
            SequenceDocument sequence = null;
            if(document instanceof SequenceDocument) {
                sequence = (SequenceDocument) document;
            } else if(document instanceof SequenceAlignmentDocument) {
                sequence = f.a(((SequenceAlignmentDocument)document), new ConsensusOptions(new AnnotatedPluginDocument[]{annotatedDocument}), ProgressListener.EMPTY);
            }
            // Sequences of 50000 residues or more are not prefilled. Shorter ones set the title to
            // the document name plus the default title, pick blastp for amino acids and blastn
            // otherwise, and put the residues into the query in uppercase.
            if(sequence != null && sequence.getSequenceLength() < 50000) {
                title = annotatedDocument.getName() + " " + DEFAULT_TITLE;
                programOption.setValueFromString(sequence instanceof AminoAcidSequenceDocument ? BLASTP_PROGRAM : BLASTN_PROGRAM);
                queryOption.setValue(sequence.getSequenceString().toUpperCase());
            }
        }


        // Thirteen E-value choices run from 10^2 down to 10^-10. Each option's name holds
        // Double.toString of the value so getMaximumEValue can parse it back, while its label uses
        // EValue formatting.
        List<OptionValue> eValues = new ArrayList<OptionValue>();
        for(int i = 2; i >= -10; i--) {

            Double value = Math.pow(10.0, i);
            EValue eValue = new EValue(value, 3);
            eValues.add(new OptionValue(value.toString(), eValue.toString()));
        }

        // Counting down from 10^2 at index 0, index 8 makes the default cutoff 10^-6.
        eValueOption = addComboBoxOption(MAXIMUM_EVALUE_KEY, "Maximum E-Value", eValues, eValues.get(8));
        eValueOption.setAdvanced(true);
        eValueOption.setDescription("The maximum E-Value for any blast results");

        // Defaults to 1000 hits, limited to the range 1 to 100000.
        maxHitsOption = addIntegerOption(MAXIMUM_HITS_KEY, "Maximum Hits", 1000, 1, 100000);
        maxHitsOption.setAdvanced(true);
        maxHitsOption.setDescription("The maximum number of results to request from blast");


    }

    /**
     * Picks the nucleotide or amino acid implementation so the dummy alignment matches the
     * requested sequence type.
     */
    private static SequenceDocument createSequence(String sequence, boolean isNucleotide) {
        if(isNucleotide) {
            return new DefaultNucleotideSequence(sequence, "", "GA", new Date());
        }
        else {
            return new DefaultAminoAcidSequence(sequence, "", "GA", new Date());
        }
    }

    // Placeholder alignment used to obtain the tree building operation's options
    private static AnnotatedPluginDocument createDummyDocument(boolean isNucleotide) {
        // All three sequences share one type, and the alignment built from them is titled dummy.
        SequenceDocument s1 = createSequence("test", isNucleotide);
        SequenceDocument s2 = createSequence("test2", isNucleotide);
        SequenceDocument s3 = createSequence("test3", isNucleotide);
        SequenceDocument doc[] = new SequenceDocument[]{s1, s2, s3};
        return DocumentUtilities.createAnnotatedPluginDocument(new DefaultAlignmentDocument(doc, null, null, "dummy"));
    }

    public DatabaseService getBlastService() throws DocumentOperationException {
        // The service is looked up by the chosen program's id, which OptionValue stores as its
        // name; a missing service, or one that is not a DatabaseService, raises an exception.
        GeneiousService service = PluginUtilities.getGeneiousService(programOption.getValue().getName());
        if (service instanceof DatabaseService) {
            return (DatabaseService) service;
        }
        throw new DocumentOperationException("Can't find Blast service " + programOption.getValue());
    }

    public String getQuery() {
        // Strips every whitespace character and hyphen before uppercasing, so "acg-t g" becomes
        // "ACGTG".
        return queryOption.getValue().replaceAll("[\\s-]", "").toUpperCase();
    }

    public DocumentOperation getTreeBuildOperation() {
        return treeBuildOperation;
    }

    public Options getTreeBuildOptions() {
        return treeBuildOptions;
    }

    public boolean isAlignmentTree() {
        // This is always true, so performOperation always takes its alignment branch.
        return true;
    }

    public double getMaximumEValue() {
        // Parsing succeeds for every built-in choice because each name was produced by
        // Double.toString.
        return Double.parseDouble(eValueOption.getValue().getName());
    }

    public int getMaximumHits() {
        return maxHitsOption.getValue();
    }

    public String getTreeTitle() {
        return title;
    }
}
