package com.nordedex.plugins.bbtools;

import com.nordedex.fileimportexport.fasta.FastaImporter;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.privateApi.ExecutionForOperation;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.Assembler;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.OperationLocationOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Assembler that runs the Tadpole kmer assembler on the input reads and returns one consensus
 * sequence per contig, with no reads inside the contigs.
 */
public class BBTadpole extends Assembler {
    @Override
    public String getUniqueId() {
        return "Tadpole";
    }

    @Override
    public String getName() {
        return "Tadpole";
    }

    @Override
    public Options getOptions(OperationLocationOptions optionsOverrides, AssemblerInput.Properties inputProperties) throws DocumentOperationException {
        return new BBTadpoleOptions(optionsOverrides, inputProperties);
    }

    @Override
    public ReferenceSequenceSupport getReferenceSequenceSupport() {
        return ReferenceSequenceSupport.NoReferenceSequence;
    }

    @Override
    public ContigOutputSupport getContigOutputSupport() {
        return ContigOutputSupport.ConsensusOnly;
    }

    @Override
    public boolean providesUnusedReads() {
        return false;
    }

    @Override
    public void assemble(Options _options, AssemblerInput assemblyInput, ProgressListener progressListener, Callback callback) throws DocumentOperationException {
        BBTadpoleOptions options = (BBTadpoleOptions)_options;
        File temp = null;
        // Progress is split 25/65/10 across writing inputs, running the tool, and importing the
        // contigs.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, 25, 65, 10);
        try {
            temp = FileUtilities.createTempDir(false);
            List<String> command = options.buildCommand(temp);

            final String outputName = "tadpole.fa";
            // The output name is relative, so it only lands in the temp directory if the tool runs
            // with that directory as its working directory; outputFile must point at the same
            // place.
            command.add("out="+outputName);
            final File outputFile = new File(temp, outputName);

            progress.beginSubtask("Generating Input Files");
            command.addAll(BBMap.writeReads("Tadpole", assemblyInput, temp, progress, callback, false));
            progress.beginSubtask("Running Tadpole");
            // Checked after writing the reads so a cancel during input generation stops before the
            // external tool starts.
            if(progress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            final ExecutionForOperation.OutputListenerThatNotifiesProgressListener output;
            try {
                output = BBToolsRunner.runBBTool("Tadpole", command, temp, progress, false);
            } catch(DocumentOperationException e) {
                // Any other failure is rethrown unchanged; only a message that ErrorUtilities.c
                // accepts is replaced with the memory advice.
                if(!ErrorUtilities.isOutOfMemoryMessage(e.getMessage())) {
                    throw e;
                }
                throw new DocumentOperationException("There is insufficient memory to run Tadpole with these settings. " +
                        "Try increasing the 'maximum memory to use' setting in the advanced options.");
            }

            progress.beginSubtask();
            importContigs(outputFile, callback, BBToolsRunner.wrapProgressListener(progress, output), output);
            callback.addAssemblyReportText("<br>" + options.formatOutputHtml(command, output));
            output.addProgressMessage("Saving Results");
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        } finally {
            // The temp directory is kept unless running from a distribution, so its inputs and
            // output can still be inspected afterwards.
            if(temp != null && PrivateApiUtilities.isRunningFromADistribution()) {
                FileUtilities.deleteDirectory(temp, ProgressListener.EMPTY);
            }
        }
    }

    /**
     * Imports the FASTA written by Tadpole and passes each record to the callback as a contig
     * carrying its mean coverage.
     */
    private void importContigs(File outputFile, final Callback callback, ProgressListener progressListener, ExecutionForOperation.OutputListenerThatNotifiesProgressListener toolOutput) throws DocumentOperationException {
        // An empty file means no contig passed the filters, so the tool's stderr and stdout are
        // attached as the cause to show why.
        if (outputFile.length() == 0) {
            DocumentOperationException cause = new DocumentOperationException("Tadpole produced the following output:\n\n" + toolOutput.getStandardError() + "\n\n" + toolOutput.getStandardOut());
            throw new DocumentOperationException("Tadpole didn't produce any contigs. Try adjusting the kmer length or lower the minimum contig length under more options.", cause);
        }

        FastaImporter importer = new FastaImporter(SequenceDocument.Alphabet.NUCLEOTIDE, ImportUtilities.ImportDocumentType.Sequences);

        final AtomicReference<DocumentOperationException> callbackException = new AtomicReference<DocumentOperationException>(null);
        final AtomicReference<PluginDocument> previous = new AtomicReference<PluginDocument>(null);
        // Records whether the first document has already been held back, so only the first one is
        // ever stored in previous.
        final AtomicBoolean skipFirst = new AtomicBoolean(false);
        DocumentFileImporter.ImportCallback importCallback = new DocumentFileImporter.ImportCallback() {
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                // hold back the first contig until a second one arrives
                if(!skipFirst.get()) {
                    skipFirst.set(true);
                    previous.set(document);
                    return null;
                }
                // With two or more contigs, every one is added with postProcess false and none of
                // them gets post-processing.
                try {
                    if (previous.get() != null) {
                        addCoveredContig(previous.get(), callback, false);
                        previous.set(null);
                    }
                    BBTadpole.addCoveredContig(document, callback, false);
                } catch(DocumentOperationException e) {
                    // Exceptions cannot leave addDocument, so only the first one is kept and
                    // rethrown once the import finishes.
                    callbackException.compareAndSet(null, e);
                }
                return null;
            }

            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                return addDocument(document.getDocumentOrCrash());
            }
        };

        try {
            importer.importDocuments(outputFile, importCallback, progressListener);
            if (callbackException.get() != null) {
                throw callbackException.get();
            }
            if (previous.get() != null) {
                addCoveredContig(previous.get(), callback, true);
                previous.set(null);
            }
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        } catch (DocumentImportException e) {
            throw new DocumentOperationException(e);
        }
    }

    /**
     * Reads coverage from a name like "contig_1,length=250,cov=12.5,..." and gets 12.5 back. The
     * text after ",cov=" must end with a comma; otherwise the name is rejected.
     */
    private static void addCoveredContig(PluginDocument document, Callback callback, boolean postProcess) throws DocumentOperationException {
        // The editable copy takes the coverage field, so the document handed in by the importer is
        // left as it was.
        DefaultNucleotideSequence sequence = (DefaultNucleotideSequence)SequenceUtilities.createSequenceCopyEditable((SequenceDocument)document);
        String name = sequence.getName();
        String coveragePrefix = ",cov=";
        int index = name.indexOf(coveragePrefix);
        if(index < 0) {
            throw new DocumentOperationException("Can't find coverage info in tadpole contig name '" + name + "'");
        }
        // The search starts after the comma that opens ",cov=", so it finds the comma that ends
        // the value.
        int end = name.indexOf(',', index + 1);
        if(end < 0) {
            throw new DocumentOperationException("Can't find coverage info in tadpole contig name '" + name + "'");
        }
        String coverage = name.substring(index + coveragePrefix.length(), end);
        try {
            double coverageValue = Double.parseDouble(coverage);
            sequence.addDisplayableField(DocumentField.CONTIG_MEAN_COVERAGE);
            sequence.setFieldValue(DocumentField.CONTIG_MEAN_COVERAGE, coverageValue);
        } catch(NumberFormatException e) {
            throw new DocumentOperationException("Can't parse coverage value from tadpole contig name '" + name + "'");
        }
        callback.addContigDocument(null, sequence, postProcess, ProgressListener.EMPTY);
    }

    @Override
    public boolean canRunOnGeneiousServer() {
        return true;
    }
}
