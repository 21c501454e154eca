/*
 * Runs a two-stage chloroplast de novo assembly inside the assembler framework. First, the
 * installed assembler whose id is "Tadpole" builds contigs from the reads. Then
 * ChloroplastOperation joins those contigs into one or more circular genomes. The k-mer size and
 * repeat tolerance come from ChloroplastAssemblerOptions and are passed to both stages. When
 * contig generation is requested, the reads are mapped back onto the built genomes with
 * FastReferenceSequenceAssembly and each mapped contig is forwarded to the caller's callback;
 * otherwise only the genome sequences are forwarded. If no genome is built, the leftover contigs
 * reach the callback as a plain document instead.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.Assembler;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.OperationLocationOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 *
 * Plugin wrapper to assemble chloroplast
 */
public class ChloroplastAssembler extends Assembler {
    @Override
    public String getUniqueId() {
        return "GeneiousChloroplastAssembler";
    }

    public String getName() {
        return "Chloroplast";
    }

    @Override
    public Options getOptions(OperationLocationOptions locationOptions, AssemblerInput.Properties inputProperties) throws DocumentOperationException {
        return new ChloroplastAssemblerOptions(inputProperties);
    }

    public ReferenceSequenceSupport getReferenceSequenceSupport() {
        return ReferenceSequenceSupport.NoReferenceSequence;
    }

    public ContigOutputSupport getContigOutputSupport() {
        return ContigOutputSupport.ContigsAndConsensus;
    }

    public boolean providesUnusedReads() {
        return true;
    }

    @Override
    public void assemble(Options _options, AssemblerInput assemblyInput, ProgressListener progressListener, Callback callback) throws DocumentOperationException {
        ChloroplastAssemblerOptions options = (ChloroplastAssemblerOptions) _options;

        // Three subtasks when contigs are requested (Tadpole, joining, read mapping) and two
        // otherwise, one for each beginSubtask call below.
        CompositeProgressListener composite = new CompositeProgressListener(progressListener, assemblyInput.isGenerateContigs() ? 3 : 2);
        composite.beginSubtask("Building contigs using Tadpole");
        int kmer = options.getKmerSize();
        List<NucleotideSequenceDocument> tadpoleConsensus = buildTadpoleContigs(assemblyInput, composite, options, kmer);
        composite.beginSubtask("Building Chloroplasts from " + StringUtilities.commaFormat(tadpoleConsensus.size()) + " Tadpole contigs");
        AnnotatedPluginDocument tadpoleDocOut = DocumentUtilities.createAnnotatedPluginDocument(DefaultSequenceListDocument.forNucleotideSequences(tadpoleConsensus));
        ChloroplastOperation operation = new ChloroplastOperation();
        Options operationOptions = new ChloroplastOperationOptions();
        ((ChloroplastOperationOptions)operationOptions).setKmerSize(kmer);
        ((ChloroplastOperationOptions)operationOptions).setRepeatTolerance(options.getRepeatTolerance());
        // Only the first result is read. ChloroplastOperation puts its genome document first
        // whenever it built one, otherwise its "Unused Contigs" list comes first.
        AnnotatedPluginDocument consensus = operation.performOperation(composite, operationOptions, tadpoleDocOut).get(0);
        // The name test is what separates success from failure: "Chloroplast" or "Chloroplasts"
        // passes, while "Unused Contigs" fails.
        boolean assemblySuccessful = !consensus.getName().toLowerCase().contains("unused");
        AnnotatedPluginDocument unusedContigs = null;
        if(assemblySuccessful) {
            // One genome arrives as a single sequence document and several arrive as a sequence
            // list; both become a list here so they can be indexed alike below.
            List<NucleotideSequenceDocument> consensusDocs = toNucleotideSequences(consensus.getDocument());
            if(assemblyInput.isGenerateContigs()) {
                composite.beginSubtask("Mapping reads to contigs");
                FastReferenceSequenceAssembly plugin = new FastReferenceSequenceAssembly();
                // Mapping runs at default sensitivity with unused reads excluded, which is why
                // addUnusedRead below does nothing.
                Options fastAssemblerOptions = new FastAssemblyOptions(true, options.getInputProperties(), null);
                ((FastAssemblyOptions)fastAssemblerOptions).setSensitivity(FastAssemblyOptions.DEFAULT_SENSITIVITY);
                ((FastAssemblyOptions)fastAssemblerOptions).setIncludeUnusedReads(false);
                // The input documents are copied into a new list before the consensus is added,
                // because the reference entries below point at that consensus document.
                List<AnnotatedPluginDocument> allDocs = new ArrayList<AnnotatedPluginDocument>(assemblyInput.getAnnotatedPluginDocuments());
                allDocs.add(consensus);

                List<AssemblerInput.ReferenceSequence> shuffledReferenceSequences = new ArrayList<AssemblerInput.ReferenceSequence>();
                for(int i = 0; i < consensusDocs.size(); i++) {
                    // Index -1 is used when there is only one genome, since the consensus is then
                    // a sequence document rather than a list; otherwise entry i names list
                    // position i.
                    shuffledReferenceSequences.add(new AssemblerInput.ReferenceSequence(consensus, consensusDocs.size() == 1 ? -1 : i));
                }

                plugin.assemble(fastAssemblerOptions, new AssemblerInput(allDocs, shuffledReferenceSequences, false),
                        composite, new Callback() {
                    public void addContigDocument(SequenceAlignmentDocument contigDocument, NucleotideSequenceDocument consensusDocument, boolean isThisTheOnlyContigGeneratedByDeNovoAssembly, ProgressListener progressListener) throws DocumentOperationException {
                        // A negative index, from the single-genome case, becomes 0 so the lookup
                        // into consensusDocs stays in range.
                        int indexOfReferenceSequenceDoc = contigDocument.getReferencedSequence(0).getIndexInSequenceListDocument();
                        if(indexOfReferenceSequenceDoc < 0) {
                            indexOfReferenceSequenceDoc = 0;
                        }
                        // The only-contig flag is recomputed from the genome count instead of
                        // being passed through from the mapper.
                        callback.addContigDocument(contigDocument, consensusDocs.get(indexOfReferenceSequenceDoc), consensusDocs.size() == 1, progressListener);
                    }

                    public void addUnusedRead(AssemblerInput.Read read, ProgressListener progressListener) throws DocumentOperationException {
                        return;
                    }
                });

            }
            else {
                // Without read mapping each genome is reported with a null contig document, so the
                // caller receives consensus sequences only.
                for(NucleotideSequenceDocument consensusDoc : consensusDocs) {
                    callback.addContigDocument(null, consensusDoc, consensusDocs.size() == 1, ProgressListener.EMPTY);
                }
            }
        }
        else {
            // On failure the operation's whole leftover-contig document is handed on, so the
            // Tadpole contigs still reach the user.
            unusedContigs = consensus;
        }

        if(unusedContigs != null) {
            callback.addDocument(unusedContigs, ProgressListener.EMPTY);
        }
    }

    /**
     * A lone nucleotide sequence is wrapped in a one-element list; any other document is cast to a
     * sequence list.
     */
    private List<NucleotideSequenceDocument> toNucleotideSequences(PluginDocument document) {
        if(document instanceof NucleotideSequenceDocument) {
            return Collections.singletonList((NucleotideSequenceDocument)document);
        }
        else {
            return ((SequenceListDocument)document).getNucleotideSequences();
        }
    }

    /**
     * Copies the k-mer into Tadpole's option named "kmer", aborting with a RuntimeException if
     * setValue reports false. It then runs Tadpole on the same input and collects every consensus
     * sequence in the order reported.
     */
    private List<NucleotideSequenceDocument> buildTadpoleContigs(AssemblerInput input, CompositeProgressListener progressListener, ChloroplastAssemblerOptions options, int kmer) throws DocumentOperationException {
        Assembler tadpole = findTadpoleAssembler();
        Options tadpoleOptions = tadpole.getOptions(null, options.getInputProperties());
        if(!tadpoleOptions.setValue("kmer", kmer + "")) {
            throw new RuntimeException("Can't set kmer size");
        }
        final ArrayList<NucleotideSequenceDocument> contigs = new ArrayList<NucleotideSequenceDocument>();
        tadpole.assemble(tadpoleOptions, input, progressListener, new Callback() {
            // Starts at 1 and advances with each reported contig, naming them "Contig 1", "Contig
            // 2" and so on; the cast expects DefaultNucleotideSequence consensus documents.
            int contigNumber = 1;
            public void addContigDocument(SequenceAlignmentDocument contigDocument, NucleotideSequenceDocument consensusDocument, boolean isThisTheOnlyContigGeneratedByDeNovoAssembly, ProgressListener progressListener) throws DocumentOperationException {
                ((DefaultNucleotideSequence)consensusDocument).setName("Contig " + contigNumber++);
                contigs.add(consensusDocument);
            }

            public void addUnusedRead(AssemblerInput.Read read, ProgressListener progressListener) throws DocumentOperationException {
                return;
            }
        });
        // Checked after Tadpole returns, so a cancelled run stops here rather than passing a
        // partial contig list to the joining stage.
        if(progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        return contigs;
    }

    /**
     * Returns the first registered assembler with id "Tadpole"; if none matches, the exception
     * tells the user to check that it is enabled.
     */
    private Assembler findTadpoleAssembler() throws DocumentOperationException {
        for (Assembler assembler : PluginUtilities.<Assembler>getAssemblers()) {
            if (assembler.getUniqueId().equals("Tadpole")) {
                return assembler;
            }
        }
        throw new DocumentOperationException("Can't find tadpole assembler. Make sure it isn't disabled in preferences");
    }
}
