/*
 * Writes nucleotide sequences, sequence lists and contigs that have a reference as a VCF file
 * built from the polymorphism annotations on one named track, or copies that track's attached
 * source VCF unchanged. The export method picks the track name and walks each document's
 * sequences. It turns every polymorphism annotation into a VcfRecord line in a temporary file
 * while collecting the INFO, FORMAT, FILTER and ALT meta lines those annotations use. It then
 * writes the ## header, the meta lines, the column header and the buffered records into the target
 * file. Optionally the reference sequences are also written as a FASTA file next to the output.
 */
package com.nordedex.plugins.fileimportexport.vcf;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;
import jebl.util.SafePrintWriter;

public class VcfDocumentExporter extends DocumentFileExporter {
    /**
     * Key under which a track stores its original VCF file; findTrack uses it to require such a
     * file in source-export mode, and exportSourceFile copies the file it names.
     */
    static final String sourceVcfKey = "sourceVcf";

    @Override
    public String getFileTypeDescription() {
        return "VCF (Variant Call Format)";
    }

    @Override
    public String getDefaultExtension() {
        return "vcf";
    }


    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more nucleotide sequence documents, with Integer.MAX_VALUE as the upper
        // bound.
        return new DocumentSelectionSignature[] { DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE, true) };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] seqDocs) {
        return new VcfExportOptions(seqDocs);
    }

    @Override
    public boolean mayDiscardInformation() {
        // Reports that export may lose data, since only the polymorphism annotations of one track,
        // plus optionally reference sequences, reach the output.
        return true;
    }

    @Override
    public void export(File file, AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options)
            throws IOException
    {
        // The cast assumes the options came from getOptions; an error message set on them aborts
        // the export before any file is opened.
        VcfExportOptions exportOptions = (VcfExportOptions) options;
        if(exportOptions.getErrorMessage() != null) {
            throw new IOException(exportOptions.getErrorMessage());
        }
        // Records go to a temporary file first because the meta lines that must come before them
        // are known only once every annotation has been seen; the reader on the same temp file
        // copies them back at the end.
        SafePrintWriter outputWriter = new SafePrintWriter(new BufferedWriter(new FileWriter(file)));
        File tempFile = FileUtilities.createTempFile("tmp", ".vcf", true );
        SafePrintWriter tempWriter = new SafePrintWriter(new BufferedWriter(new FileWriter(tempFile)));
        BufferedReader tempReader = new BufferedReader(new FileReader(tempFile));

        try {
            outputWriter.println("##fileformat=VCFv4.2");
            outputWriter.println("##fileDate=" + new SimpleDateFormat("yyyyMMdd").format(new Date()));
            outputWriter.println("##source=" + Geneious.getName() + "V" + Geneious.getVersion());
            // One progress part for finding the track, one per document, and one for writing the
            // meta lines and records.
            CompositeProgressListener composite = new CompositeProgressListener(progressListener, annotatedDocuments.length + 2);
            Map<MetaKey, MetaInfo> metaInfoMap = new LinkedHashMap<MetaKey, MetaInfo>();
            Map<MetaKey, String> metaValueMap = new LinkedHashMap<MetaKey, String>();
            // Every name added here comes from a track whose name equals trackName, so this set
            // holds at most one entry, the single sample column.
            Set<String> sampleNames = new HashSet<String>();

            composite.beginSubtask();
            String trackName = findTrackName(annotatedDocuments, exportOptions);
            // Used only in source-file mode, where more than one document carrying the track is
            // refused.
            Map<String, Integer> countsPerTrack = countTracksByName(Collections.singleton(trackName), Arrays.asList(annotatedDocuments));

            Set<SequenceDocument> referenceDocuments = new LinkedHashSet<SequenceDocument>();
            int nodeCount = 0;
            for (AnnotatedPluginDocument apd : annotatedDocuments) {
                if (composite.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                composite.beginSubtask("Processing document: " + apd.getName());

                // With gaps removed, an alignment contributes its ungapped contig reference
                // sequence.
                List<SequenceDocument> seqDocs = getSequenceDocuments(apd, true);
                // Two progress parts per sequence: one for locating its track and one for its
                // annotations or the source copy.
                CompositeProgressListener compositeDoc = new CompositeProgressListener(composite, seqDocs.size() * 2);
                for (SequenceDocument originalSqd : seqDocs) {
                    if (compositeDoc.isCanceled()) {
                        throw new DocumentOperationException.Canceled();
                    }
                    compositeDoc.beginSubtask("Processing sequence document: " + originalSqd.getName());

                    // In source-file mode a track is found only if it has a source VCF attached;
                    // sequences without a matching track are skipped and do not count toward
                    // nodeCount.
                    SequenceTrack track = findTrack(originalSqd, trackName, exportOptions.isExportSourceFile());
                    if (track == null) {
                        continue;
                    }

                    nodeCount++;

                    if (exportOptions.isExportSourceFile()) {
                        // The output writer is closed before the copy so copyFile can overwrite
                        // the same file; the finally block still closes the temp streams after the
                        // early return.
                        outputWriter.close();

                        compositeDoc.beginSubtask(); // get onto the next progress part.
                        // Example: a sequence list whose sequences all carry the track counts as 1
                        // and passes, while two separate sequence documents that carry it count as
                        // 2 and are refused.
                        if (countsPerTrack.get(track.getName()) > 1) {
                            throw new IOException("<html><b>Could not export this set of documents</b><br><br>" +
                                    "Export of multiple source files is not supported, please use File->Export->Batch Export when trying to" +
                                    " export more than one document's source file</html>");
                        }
                        if (exportOptions.isExportFasta()) {
                            // FASTA is written here from the current document's sequences, because
                            // this path returns before the later FASTA step.
                            writeFastaFile(file, getSequenceDocuments(apd, true), FileUtilities.getFileNameWithoutExtension(file) + ".fasta");
                        }
                        exportSourceFile(track, file, compositeDoc);
                        return;
                    }

                    List<SequenceTrack> tracksForOrignalSqd = SequenceTrack.getTrackManager(originalSqd).getTracks();
                    compositeDoc.beginSubtask();
                    CompositeProgressListener compositeTracks = new CompositeProgressListener(compositeDoc, tracksForOrignalSqd.size() * 2);
                    for (SequenceTrack currentTrack : tracksForOrignalSqd) {
                        // Every track on the sequence whose name matches is processed, provided
                        // the track found above holds at least one polymorphism annotation.
                        if (track.getName().equals(currentTrack.getName()) && track.getSequenceAnnotationTypeCount("Polymorphism") > 0) {
                            if (exportOptions.isExportFasta()) {
                                referenceDocuments.add(originalSqd);
                            }
                            // The sample column name is the track name with spaces turned into
                            // underscores, e.g. "My Track" becomes "My_Track".
                            sampleNames.add(currentTrack.getName().replace(" ", "_"));
                            compositeTracks.beginSubtask("Loading sequence track");
                            List<SequenceAnnotation> features = currentTrack.getSequenceAnnotations(compositeTracks);

                            compositeTracks.beginSubtask(); // get onto the next progress part.
                            CompositeProgressListener compositeFeatures = new CompositeProgressListener(compositeTracks, features.size());
                            for (int i = 0; i < features.size(); i++) {
                                if (compositeFeatures.isCanceled()) {
                                    throw new DocumentOperationException.Canceled();
                                }
                                compositeFeatures.beginSubtask();
                                compositeFeatures.setMessage("Processing feature " + (i + 1) + " of " + features.size());
                                SequenceAnnotation feature = features.get(i);
                                // addAnnotationInfo throws on a non-polymorphism or merged
                                // annotation, which aborts the whole export; metaInfoMap
                                // accumulates over all features, while metaValueMap holds only
                                // this feature's values and is cleared once its record is written.
                                addAnnotationInfo(feature, metaInfoMap, metaValueMap);
                                tempWriter.println(new VcfRecord(originalSqd, feature, metaValueMap));
                                metaValueMap.clear();
                            }
                        }
                    }
                }
            }

            // nodeCount counts sequences on which the track was found, even when that track held
            // no polymorphism annotations.
            if (nodeCount == 0) {
                throw new IOException("<html><b>Could not export this set of documents</b><br><br>" +
                        "In order to export in VCF format documents must have at least one track containing " +
                        "variant (polymorphism) annotations.</html>");
            }

            // References are gathered only for tracks with polymorphism annotations, in first-seen
            // order, and the set drops duplicates.
            if (exportOptions.isExportFasta()) {
                writeFastaFile(file, referenceDocuments, FileUtilities.getFileNameWithoutExtension(file) + ".fasta");
            }

            composite.beginSubtask();
            // Meta lines go straight to the output after the ## header lines and before the column
            // header.
            writeMetaInformation(outputWriter, metaInfoMap, composite);

            // Closing the temp writer pushes every buffered record to disk before the reader reads
            // them back.
            tempWriter.flush();
            outputWriter.flush();
            tempWriter.close();
            composite.setMessage("Exporting sample data");
            // FORMAT is added only when a sample column follows it.
            outputWriter.print(VcfRecord.headerLine() + (sampleNames.isEmpty() ? "" : "\tFORMAT"));
            for (String sampleName : sampleNames) {
                if (composite.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                outputWriter.print("\t" + sampleName);
            }
            outputWriter.print("\n");
            composite.setMessage("Exporting sample data");
            String line;
            // The buffered records are copied line by line below the column header.
            while ((line = tempReader.readLine()) != null) {
                if (composite.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                outputWriter.println(line);
            }

        }catch (DocumentOperationException.Canceled canceled) {
            // Cancellation at any step reaches the caller as an IOException.
            throw new IOException("Cancelled");
        }finally {
            // Closing is repeated here for every way out, including the source-file return and
            // thrown exceptions.
            tempReader.close();
            tempWriter.close();
            outputWriter.close();
        }

    }
    
    /**
     * Without options, returns the name of the first track, in document, sequence and track order,
     * that carries a polymorphism annotation; with options, takes the chosen name from them.
     * Either way a null name ends in an IOException asking for a polymorphism track.
     */
    private String findTrackName(AnnotatedPluginDocument[] annotatedDocuments, VcfExportOptions options) throws IOException {
        String trackName = null;
        if(options == null)  {
            for(AnnotatedPluginDocument document : annotatedDocuments) {
                for(SequenceDocument sqd : getSequenceDocuments(document, false)) {
                    SequenceTrack.Manager sm = SequenceTrack.getTrackManager(sqd);
                    if(sm != null) {
                        for(SequenceTrack track : sm.getTracks()) {
                            if(track.getSequenceAnnotationTypeCount("Polymorphism") > 0) {
                                return track.getName();
                            }
                        }
                    }
                }
            }
        }else {
            trackName = options.getTrackName();
        }
        if(trackName == null) {
            throw new IOException("<html><b>Could not export this set of documents</b><br><br>" +
                        "In order to export in VCF format documents must have at least one track containing " +
                        "variant (polymorphism) annotations.</html>");
        }
        return trackName;
    }

    /**
     * Gives the sequences a document contributes. An alignment yields only its contig reference
     * sequence, ungapped when removeGaps is set, and must have one. A sequence list yields its
     * nucleotide sequences, and anything else is cast to a single nucleotide sequence. Used by
     * export, findTrackName and the track counting.
     */
    static List<SequenceDocument> getSequenceDocuments(AnnotatedPluginDocument apd, boolean removeGaps) throws IOException {
        List<SequenceDocument> result = new ArrayList<SequenceDocument>();
        if (DocumentType.isAlignment(apd)){
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)apd.getDocumentOrThrow(IOException.class);
            int contigReferenceSequenceIndex = alignment.getContigReferenceSequenceIndex();
            if (contigReferenceSequenceIndex < 0)
                throw new IOException("<html><b>Could not export this set of documents</b><br><br>When exporting an alignment only contigs with a reference sequence is supported.</html>");
             SequenceDocument sequence = alignment.getSequence(contigReferenceSequenceIndex);
            if(removeGaps) {
                sequence = SequenceExtractionUtilities.removeGaps(sequence);
            }
            result.add(sequence);
         }else if (DocumentType.isSequenceList(apd)){
            SequenceListDocument listDoc = (SequenceListDocument)apd.getDocumentOrThrow(IOException.class);
            for (SequenceDocument sequence : listDoc.getNucleotideSequences()) {
                result.add(sequence);
            }
        }else{
            result.add((NucleotideSequenceDocument)apd.getDocumentOrThrow(IOException.class));
        }
        return result;
    }

    /**
     * Returns the first track on the sequence named trackName, or null when none matches or the
     * sequence has no track manager; with exportSourceVcf set, a track matches only if it has a
     * source VCF file attached.
     */
    private SequenceTrack findTrack(SequenceDocument parentSequence, String trackName, boolean exportSourceVcf) {
        SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(parentSequence);
        if (parentSequence == null) {
            throw new IllegalArgumentException("The reference sequence should not be null.");
        }
        if (trackName == null) {
            throw new IllegalArgumentException("Track name cannot be null.");
        }
        if(trackManager == null) return null;
        for (SequenceTrack first : trackManager.getTracks()) {
            if (trackName.equals(first.getName()) &&
                    ((exportSourceVcf && first.getTrackDataFile(sourceVcfKey) != null) || !exportSourceVcf)) {
                return first;
            }
        }
        return null;
    }

    /**
     * Copies the track's source VCF over the target file, replacing it, and throws if the track
     * has none; cancellation is checked only after the copy has finished.
     */
    private void exportSourceFile(SequenceTrack track, File f, ProgressListener progressListener) throws IOException, DocumentOperationException.Canceled {
        CompositeProgressListener composite = new CompositeProgressListener(progressListener, 1);
        if (track.getTrackDataFile(sourceVcfKey) != null) {
            composite.setMessage("Exporting source VCF file.");
            FileUtilities.copyFile(track.getTrackDataFile(sourceVcfKey), f, FileUtilities.TargetExistsAction.Overwrite, composite);
            if (progressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
        } else {
            throw new IOException("<html><b>Could not determine this track's source file.</b></html>");
        }
    }

    /**
     * Matches a qualifier by exact name against the INFO definitions first and then the FORMAT
     * ones, so a name defined in both resolves to INFO; any other name yields MetaInfo.UNKNOWN.
     */
    private static MetaInfo findMetaInfo(SequenceAnnotationQualifier qualifier) {

        for(MetaInfo info : MetaInfo.infoGroup.getMetaInfos()) {
            String name = info.getName();
            if(qualifier.getName().equals(name)) {
                return info;
            }
        }

        for(MetaInfo info : MetaInfo.formatGroup.getMetaInfos()) {
            String name = info.getName();
            if(qualifier.getName().equals(name)) {
                return info;
            }
        }

        return MetaInfo.UNKNOWN;
    }

    /**
     * Writes one line per collected meta entry using its string form, in the order its key was
     * first added across all annotations; the map has already removed repeated keys.
     */
    private void writeMetaInformation(Writer w, Map<MetaKey, MetaInfo> info, ProgressListener progressListener) throws IOException, DocumentOperationException.Canceled {
        CompositeProgressListener composite = new CompositeProgressListener(progressListener, info.size());
        composite.setMessage("Exporting meta information");
        for(Map.Entry<MetaKey, MetaInfo> entry : info.entrySet()) {
            if (composite.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            composite.beginSubtask();
            w.write(entry.getValue() + "\n");
        }

    }

    /**
     * Checks one annotation and records which meta lines it needs and its values for them. A name
     * containing "/" marks several variants merged into one annotation and is refused. NS is set
     * to 1 on each call, and each qualifier matching a FORMAT, INFO, FILTER or ALT definition adds
     * that definition and its cleaned value under the same key. A later qualifier with the same
     * key overwrites the earlier value, and other qualifiers are skipped.
     */
    private void addAnnotationInfo(SequenceAnnotation annotation, Map<MetaKey, MetaInfo> info, Map<MetaKey, String> values) throws IOException {

        if(!annotation.getType().equals("Polymorphism")) {
            throw new IOException("<html><b>Could not export these documents</b><br><br>An annotation of a non-polymorphism type was found. " +
                    "Annotations must be of type polymorphism.</html>");
        }
        if(annotation.getName().contains("/")) {
            throw new IOException("<html><b>Could not export these documents</b><br><br>Can't export as variants produced as VCF when the setting " +
                    "\"Use separate annotations for each variant at a position\" is unchecked.</html>");
        }
        info.put(new MetaKey("NS", MetaInfo.Type.INFO), MetaInfo.infoGroup.NS);
        values.put(new MetaKey("NS", MetaInfo.Type.INFO), "1");

        for(SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {

            MetaInfo metaInfo = findMetaInfo(qualifier);
            if(metaInfo != MetaInfo.UNKNOWN) {
                MetaKey key = new MetaKey(metaInfo.getId(), metaInfo.getType());
                // Only these four kinds reach the output; a known definition of any other type is
                // ignored.
                switch (metaInfo.getType()) {
                    case FORMAT:
                    case INFO:
                    case FILTER:
                    case ALT: {
                        String value = getQualifierValue(qualifier);
                        info.put(key, metaInfo);
                        values.put(key, value);
                    }
                        break;
                    default: {
                        //do nothing
                    }
                }
            }
        }

    }

    /**
     * For a value of the form "old -> new", a numeric left side is kept alone, e.g. "0.45 -> 0.5"
     * gives "0.45"; otherwise only the spaces are removed, e.g. "A -> G" gives "A->G". Values
     * without "->" are returned unchanged.
     */
    private String getQualifierValue(SequenceAnnotationQualifier qualifier) {
        String value = qualifier.getValue();
        if(value.contains("->")) {
            try {
                Double.parseDouble(value.split("->")[0].trim());
                value = value.split("->")[0].trim();
            }catch(NumberFormatException e) {
                value = value.replace(" ", "");
            }
        }
        return value;
    }

    /**
     * Maps each given name to countDocumentsWithTrack for it; the exporter passes just the one
     * exported track name.
     */
    public static Map<String, Integer> countTracksByName(Set<String> trackNames, List<AnnotatedPluginDocument> documents) throws IOException {
        Map<String,Integer> countsPerTrack = new HashMap<String,Integer>();

        for (String name : trackNames) {
            countsPerTrack.put(name, countDocumentsWithTrack(name, documents));
        }

        return countsPerTrack;
    }

    /**
     * Counts the tracks with the given name in the documents; a sequence list counts at most once.
     * @param name The name of the tracks to find.
     * @return The number of matching tracks found.
     */
    private static int countDocumentsWithTrack(String name, List<AnnotatedPluginDocument> documents) throws IOException {
        int count = 0;
        for (AnnotatedPluginDocument doc : documents) {
            boolean found = false;
            for (SequenceDocument sqd : getSequenceDocuments(doc, false)) {
                SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(sqd);
                // A sequence without a track manager ends the scan of the rest of this document's
                // sequences.
                if (found || trackManager==null) {
                    break;                    
                }
                for (SequenceTrack track : trackManager.getTracks()) {
                    if (found) {
                        break;
                    }
                    if (name.equals(track.getName())) {
                        // Only sequence lists set found, so any other document counts every
                        // matching track on its sequence; e.g. a list whose three sequences all
                        // carry the track adds 1, while one sequence with two tracks of that name
                        // adds 2.
                        if(SequenceListDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                            found = true;
                        }
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * The FASTA goes to a file named orderRef in the same folder as the output file.
     */
    private static void writeFastaFile(File outputFile, Collection<SequenceDocument> seqs, String orderRef) throws IOException {
        Writer writer = new FileWriter(new File(outputFile.getParentFile(), orderRef));
        writeFasta(writer, seqs);
    }

    /**
     * Write documents in fasta format to the writer.
     *
     * @param writer Writer to write fasta format to.
     * @param fastas Documents to write.
     * @throws java.io.IOException If an error occured when writing
     */
    public static void writeFasta(Writer writer, Collection<SequenceDocument> fastas) throws IOException {
        SafePrintWriter printer = new SafePrintWriter(writer);
        try {

            // Each header is ">" plus the name with spaces turned to underscores, then a space and
            // the description if it is non-empty, e.g. name "seq 1" with description "chr" gives
            // ">seq_1 chr"; null entries are skipped.
            for (SequenceDocument fasta : fastas) {
                if(fasta == null) {
                    continue;
                }
                String description = fasta.getDescription();
                printer.println(">" + fasta.getName().replace(" ", "_") +
                        (description != null && !"".equals(description) ? " " + description : ""));
                printer.println(fasta.getSequenceString());
            }

            // After a normal close, writer is set to null so the finally block tries to close it
            // only when writing failed.
            writer.close();
            writer = null;
        } finally {
            GeneralUtilities.attemptClose(writer);
        }
    }
}
