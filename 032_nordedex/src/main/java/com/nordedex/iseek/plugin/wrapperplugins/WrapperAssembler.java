/*
 * Turns a configured external command-line program into an assembler or read mapper. assemble
 * writes the read libraries and reference sequences into a new temporary directory, runs the
 * program through WrapperOperation, imports what it produced and passes each result to the
 * callback according to its document kind. Sequence lists become unused reads, alignments become
 * contigs linked back to the input reference, and anything else is added as a plain document.
 * Reference names are sanitized when written and kept in a name-to-index map, so contig reference
 * rows can be matched back to the input references by name. The identity, type and options all
 * come from the shared WrapperPluginData.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.Assembler;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.OperationLocationOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;
import jebl.util.SafePrintWriter;

public class WrapperAssembler extends Assembler {

    /**
     * Supplies the id, name, menu position, plugin type and options, and is passed on to the run
     * and import steps.
     */
    final WrapperPluginData pluginData;


    public WrapperAssembler(WrapperPluginData pluginData) {
        this.pluginData = pluginData;
    }


    @Override
    public String getUniqueId() {
        return pluginData.getUniqueId();
    }

    @Override
    public String getName() {
        return pluginData.getName();
    }

    @Override
    public double getMenuPosition() {
        return pluginData.getMenuPosition();
    }

    @Override
    public Options getOptions(OperationLocationOptions locationOptions, AssemblerInput.Properties properties) throws DocumentOperationException {
        // Options are built for the nucleotide alphabet, the same alphabet assemble later passes
        // to runProgram. The assembler input properties are stored on them before they are
        // returned.
        WrapperPluginData.WrapperPluginOptions options = pluginData.createOptions(SequenceDocument.Alphabet.NUCLEOTIDE, null);
        options.setAssemblerInputProperties(properties);
        return options;
    }

    @Override
    public ReferenceSequenceSupport getReferenceSequenceSupport() {
        // Only the ReadMapper type accepts reference sequences. Every other type, including
        // DeNovoAssembler, takes none.
        return pluginData.getPluginType() == WrapperPluginData.PluginType.ReadMapper ? ReferenceSequenceSupport.MultipleReferenceSequences : ReferenceSequenceSupport.NoReferenceSequence;
    }

    @Override
    public ContigOutputSupport getContigOutputSupport() {
        // Read mappers return contigs. All other types return only consensus sequences.
        return pluginData.getPluginType() == WrapperPluginData.PluginType.ReadMapper ? ContigOutputSupport.ContigsOnly : ContigOutputSupport.ConsensusOnly;
    }

    @Override
    public boolean providesUnusedReads() {
        //only read mappers create unused reads lists
        return pluginData.getPluginType() == WrapperPluginData.PluginType.ReadMapper;
    }

    @Override
    public void assemble(Options options, AssemblerInput assemblerInput, ProgressListener progressListener, Callback callback) throws DocumentOperationException {
        // The cast requires options created by getOptions; any other Options object throws
        // ClassCastException.
        WrapperPluginData.WrapperPluginOptions pluginOptions = (WrapperPluginData.WrapperPluginOptions)options;
        try {
            File tempDirectory = WrapperOperation.createTempDirectory();
            ExecutionLog executionLog = pluginData.createExecutionLog(progressListener, tempDirectory);
            // Five subtasks match the five beginSubtask calls below: input files, reference file,
            // running, importing and saving.
            CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, 5);
            compositeProgress.beginSubtask("Creating Input Files");
            List<File> inputFiles = collectInputFiles(assemblerInput, tempDirectory, compositeProgress);
            // The reference file is always written. With zero reference sequences it is empty, and
            // its name is still passed to runProgram.
            File referenceSequenceFile = new File(tempDirectory, "refSeq.fasta");
            compositeProgress.beginSubtask("Creating Input Files");
            Map<String,Integer> referenceSequenceNames = writeReferenceSequences(referenceSequenceFile, assemblerInput, compositeProgress);
            List<String> inputFileNames = new ArrayList<String>();
            for(File file : inputFiles) {
                inputFileNames.add(file.getName());
            }
            // Serves as an out-parameter that runProgram fills with the command line it ran. The
            // command line is reported only after every result has been added.
            AtomicReference<String> commandLineUsed = new AtomicReference<String>();
            compositeProgress.beginSubtask("Running " + pluginData.getName());
            WrapperOperation.runProgram(pluginData, referenceSequenceFile.getName(), inputFileNames, tempDirectory, compositeProgress, SequenceDocument.Alphabet.NUCLEOTIDE, executionLog, pluginOptions, commandLineUsed);

            compositeProgress.beginSubtask("Importing Results");
            List<AnnotatedPluginDocument> outputDocuments = WrapperOperation.importResults(pluginData, null, tempDirectory, referenceSequenceFile, compositeProgress);
            // With no output the method returns early, so no command line is added to the report.
            if(outputDocuments.isEmpty()) {
                return;
            }
            compositeProgress.beginSubtask("Saving Results");
            CompositeProgressListener importProgress = new CompositeProgressListener(compositeProgress, outputDocuments.size());
            for(AnnotatedPluginDocument document : outputDocuments) {
                importProgress.beginSubtask();
                // The document class decides the route: sequence lists first, then alignments,
                // then everything else.
                if(SequenceListDocument.class.isAssignableFrom(document.getDocumentClass())) {
                    callback.addUnusedReads((SequenceListDocument)document.getDocument(), importProgress);
                }
                else if(SequenceAlignmentDocument.class.isAssignableFrom(document.getDocumentClass())) {
                    SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)document.getDocument();
                    int referenceSequenceRow = alignment.getContigReferenceSequenceIndex();
                    // A negative index means the alignment has no reference row, so it can't be
                    // tied to an input reference.
                    if(referenceSequenceRow < 0) {
                        throw new DocumentOperationException(getName() + " created a contig without a reference sequence. Name=" + document.getName());
                    }
                    SequenceDocument referenceSequence = alignment.getSequence(referenceSequenceRow);
                    String referenceSequenceName = referenceSequence.getName();
                    // The program must report the sanitized name written to refSeq.fasta. For
                    // example, an input reference named "chr 1" was written as "chr_1" and is only
                    // found under "chr_1".
                    Integer referenceIndex = referenceSequenceNames.get(referenceSequenceName);
                    if(referenceIndex == null) {
                        throw new DocumentOperationException("Can't find reference sequence name '" + referenceSequenceName
                            + "' in input name list: '" + StringUtilities.join(", ", referenceSequenceNames.keySet()) + "'");
                    }
                    // Links the contig's reference row to the input reference sequence at the
                    // index recorded while writing the FASTA file.
                    alignment.setReferencedSequence(referenceSequenceRow, assemblerInput.getReferenceSequenceReference(referenceIndex));
                    callback.addContigDocument(alignment, null, false, importProgress);
                }
                else {
                    callback.addDocument(document, importProgress);
                }
            }
            callback.addAssemblyReportText("Command Line: " + commandLineUsed.get());
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
    }

     /**
      * In merged mode all libraries become one library written under the prefix "input", and
      * progress is split into the merge and the write. Otherwise each library is written
      * separately under its own prefix, such as "input_0_" and "input_1_", so files from different
      * libraries never share a name.
      */
     private List<File> collectInputFiles(AssemblerInput assemblerInput, File tempDirectory, ProgressListener progressListener) throws DocumentOperationException {
        List<File> files = new ArrayList<File>();
        AssemblerInput.Library library;
        if(pluginData.usesMergedLibraries()) {
            CompositeProgressListener mergeProgress = new CompositeProgressListener(progressListener, 2);
            library = assemblerInput.getMergedLibraries(mergeProgress);
            mergeProgress.beginNextSubtask();
            files.addAll(library.asFastqOrFastaFiles(new File(tempDirectory, "input"), false, true, pluginData.getInputReadFormat(), mergeProgress));
        }
        else {
            List<AssemblerInput.Library> librarys = assemblerInput.getLibraries();
            CompositeProgressListener copyProgress = new CompositeProgressListener(progressListener, librarys.size());
            for (int i = 0; i < librarys.size(); i++) {
                copyProgress.beginSubtask();
                library = librarys.get(i);
                files.addAll(library.asFastqOrFastaFiles(new File(tempDirectory, "input_" + i + "_"), false, false, pluginData.getInputReadFormat(), copyProgress));
            }
        }
        return files;
    }

    /**
     * Writes every reference as a two-line FASTA record (header, then sequence) and returns the
     * written names mapped to their input index, in input order.
     */
    private static Map<String,Integer> writeReferenceSequences(File referenceSequenceFile, AssemblerInput input, ProgressListener compositeProgress) throws DocumentOperationException, IOException {
        Map<String,Integer> names = new LinkedHashMap<String, Integer>();
        // try-with-resources closes the writer even when a duplicate name aborts the loop.
        try(SafePrintWriter writer = new SafePrintWriter(new BufferedOutputStream(new FileOutputStream(referenceSequenceFile)))) {
            CompositeProgressListener refProgress = new CompositeProgressListener(compositeProgress, input.getNumberOfReferenceSequences());
            for (int i = 0; i < input.getNumberOfReferenceSequences(); i++) {
                refProgress.beginSubtask();
                NucleotideSequenceDocument referenceSequence = input.getReferenceSequence(i, refProgress);
                String referenceName = referenceSequence.getName();
                // Every character that is not a letter, digit or underscore becomes an underscore,
                // so "chr 1.2" is written as "chr_1_2".
                referenceName = referenceName.replaceAll("\\W", "_");
                // Duplicates are checked after sanitizing, so "a b" and "a-b" both become "a_b"
                // and are rejected.
                if(names.containsKey(referenceName)) {
                    throw new DocumentOperationException("Duplicate reference sequences with name '" + referenceName + "'");
                }
                names.put(referenceName, i);
                writer.println(">" + referenceName);
                writer.println(referenceSequence.getCharSequence());
            }
        }
        return names;
    }
}
