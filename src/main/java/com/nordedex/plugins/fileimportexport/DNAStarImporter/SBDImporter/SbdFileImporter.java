/*
 * Detects and imports a single-sequence .sbd file. autoDetect checks only the header through
 * SeqBuilderDetector and treats any I/O error as a rejection. importFile reads the file at offsets
 * derived in a fixed order: the header length gives the sequence start, and the sequence parser
 * gives its length and end. The type is then found by searching after that end, the shape block
 * sits at the end, and annotations begin where the shape block ends. One annotated document is
 * passed to the callback.
 */
package com.nordedex.plugins.fileimportexport.DNAStarImporter.SBDImporter;

import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class SbdFileImporter {

    public DocumentFileImporter.AutoDetectStatus autoDetect(File file, String contentsStart) {
        try {
            return new SeqBuilderDetector(file).isDetected() ? DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE : DocumentFileImporter.AutoDetectStatus.REJECT_FILE;
        } catch (IOException e) {
            return DocumentFileImporter.AutoDetectStatus.REJECT_FILE;
        }
    }

    public void importFile(File file, DocumentFileImporter.ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r");
             FileChannel channel = raf.getChannel()) {

            // Splits progress into 25% for sequence and shape, 50% for annotations and 25% for
            // building the document.
            CompositeProgressListener progress = new CompositeProgressListener(progressListener, new double[] {0.25, 0.5, 0.25});
            progress.beginSubtask();
            // Reads the header again from the same channel to get its length; the detection result
            // is not checked here.
            SeqBuilderDetector sbd = new SeqBuilderDetector(channel);

            SbdSequenceParser sequenceParser = new SbdSequenceParser(channel, sbd.getHeaderLength());
            SequenceType sequenceType = SequenceType.fromChannel(channel, sequenceParser.getSequenceEnd());
            SbdSequence sbdSequence = new SbdSequence(channel, sbd.getHeaderLength(), sequenceParser.getSequenceLength());
            SequenceShape shape = new SequenceShape(channel, sequenceParser.getSequenceEnd());

            progress.beginNextSubtask();
            SbdAnnotations sbdAnnotations = new SbdAnnotations(channel,shape.getEndOffset());
            sbdAnnotations.parseAll();

            progress.beginNextSubtask();
            String name = file.getName();
            // Strips only the last extension, so "plasmid.v2.sbd" becomes "plasmid.v2"; a name
            // without a dot is kept whole.
            if(name.contains(".")) {
                name = name.substring(0, name.lastIndexOf('.'));
            }
            DefaultSequenceDocument sequenceDocument = sequenceType.toDocument(sbdSequence.getSequence(), name);
            // Only CIRCULAR sets the flag, so a NOT_SURE topology is imported as non-circular.
            sequenceDocument.setCircular(shape.getTopology() == SequenceShape.Topology.CIRCULAR);
            sbdAnnotations.addAnnotationsTo(sequenceDocument);

            callback.addDocument(DocumentUtilities.createAnnotatedPluginDocument(sequenceDocument));
            progress.setComplete();
        }
    }
}
