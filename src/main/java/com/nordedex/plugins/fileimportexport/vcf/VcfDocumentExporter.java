/*
 * Writes the polymorphism annotations of one chosen track, on nucleotide sequences, as a VCF 4.2
 * file, optionally with a FASTA file of the reference sequences beside it. export first picks a
 * track name. In source mode it copies the source VCF stored with that track verbatim and stops.
 * Otherwise it turns each annotation of matching tracks into a VcfRecord line in a temporary file,
 * because the header line lists sample names that are only known after every track is read.
 * Meta-information lines gathered along the way are written first, then the column header, then
 * the temporary lines copied in.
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
     * Key under which a track stores its original VCF file. findTrack and copySourceVcf both look
     * it up.
     */
    static final String SOURCE_VCF_KEY = "sourceVcf";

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
        return new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE, true)
        };
    }

    @Override
    public Options getOptions(final AnnotatedPluginDocument[] documentsToExport) {
        return new VcfExportOptions(documentsToExport);
    }

    @Override
    public boolean mayDiscardInformation() {
        // True because only the polymorphism annotations of the selected track reach the VCF file.
        return true;
    }

    @Override
    public void export(File file, AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options _options) throws IOException {
        VcfExportOptions options = (VcfExportOptions) _options;
        // An error message in the options stops the export before the target file is opened.
        if (options.getErrorMessage() != null) {
            throw new IOException(options.getErrorMessage());
        }

        SafePrintWriter buf = new SafePrintWriter(new BufferedWriter(new FileWriter(file)));
        File tempFile = FileUtilities.createTempFile("tmp", ".vcf", true);
        SafePrintWriter tempFileWriter = new SafePrintWriter(new BufferedWriter(new FileWriter(tempFile)));
        // The reader opens on the still-empty temporary file but is read only after the writer has
        // been flushed and closed, so it sees every record line.
        BufferedReader tempFileReader = new BufferedReader(new FileReader(tempFile));
        try {
            buf.println("##fileformat=VCFv4.2");
            buf.println("##fileDate=" + new SimpleDateFormat("yyyyMMdd").format(new Date()));
            buf.println("##source=" + Geneious.getName().replace(" ", "") + "V" + Geneious.getVersion());

            // Progress is split into documents.length + 2 parts: one for finding the track name,
            // one per document, and one for the meta-information.
            CompositeProgressListener progress = new CompositeProgressListener(progressListener, documents.length + 2);
            // Insertion-ordered maps, so meta lines come out in order of first use. metaInfoAdded
            // collects entries across all annotations, while annotationInfo holds the values of
            // one record and is cleared after each.
            Map<MetaInfoKey, MetaInfo> metaInfoAdded = new LinkedHashMap<MetaInfoKey, MetaInfo>();
            Map<MetaInfoKey, String> annotationInfo = new LinkedHashMap<MetaInfoKey, String>();

            // Every name added equals the selected track name with spaces turned into underscores,
            // so this set holds at most one sample.
            Set<String> sampleNames = new HashSet<String>();

            progress.beginSubtask();
            String name = findReferenceTrackName(documents, options);
            // Counts how many documents carry a track with the selected name. Source mode uses the
            // count to refuse exporting more than one source file.
            Map<String, Integer> tracksByName = countTracksPerName(Collections.singleton(name), Arrays.asList(documents));

            // Keeps each reference once, in the order met, for the optional FASTA file.
            Set<SequenceDocument> referenceSequences = new LinkedHashSet<SequenceDocument>();

            int tracksFound = 0;
            for (AnnotatedPluginDocument doc : documents) {
                if (progress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                progress.beginSubtask("Processing document: " + doc.getName());
                // References are taken with gaps removed when the document is an alignment.
                List<SequenceDocument> references = getSequenceDocuments(doc, true);
                // Two subtasks per reference: one for locating the track and one for writing it.
                CompositeProgressListener progress2 = new CompositeProgressListener(progress, references.size() * 2);
                for (SequenceDocument reference : references) {
                    if (progress2.isCanceled()) {
                        throw new DocumentOperationException.Canceled();
                    }
                    progress2.beginSubtask("Processing sequence document: " + reference.getName());
                    // In source mode a track matches only if it also has a stored source file.
                    SequenceTrack trackToExport = findTrack(reference, name, options.isSourceVcfExport());
                    // References without a matching track are skipped. If none matches in any
                    // document, the check after the loop raises an error.
                    if (trackToExport == null) {
                        continue;
                    }
                    tracksFound++;

                    if (options.isSourceVcfExport()) {
                        // The target is closed before the copy, because copySourceVcf overwrites
                        // that same file. The early return skips the record path, and the finally
                        // block still runs.
                        buf.close();
                        progress2.beginSubtask();
                        Integer count = tracksByName.get(trackToExport.getName());
                        // For example, two documents each holding a track named "Sample 1" give a
                        // count of 2, and the export is refused.
                        if (count > 1) {
                            throw new IOException("<html><b>Could not export this set of documents</b><br><br>" +
                                    "Export of multiple source files is not supported, please use " +
                                    "File->Export->Batch Export when trying to export more than one document's source file</html>");
                        }
                        if (options.isExportSequence()) {
                            // The FASTA file goes next to the target with the same base name, so
                            // out.vcf gives out.fasta.
                            writeFastaFile(file, getSequenceDocuments(doc, true), FileUtilities.getFileNameWithoutExtension(file) + ".fasta");
                        }
                        copySourceVcf(trackToExport, file, progress2);
                        return;
                    }

                    // Export VcfRecord in temp file (so that we know all sample names before writing to vcf file)
                    List<SequenceTrack> tracks = SequenceTrack.getTrackManager(reference).getTracks();
                    progress2.beginSubtask();
                    CompositeProgressListener trackProgressListener = new CompositeProgressListener(progress2, tracks.size() * 2);
                    for (SequenceTrack track : tracks) {
                        // Converts only tracks whose name equals the selected track, and only when
                        // the selected track holds at least one polymorphism annotation.
                        if (trackToExport.getName().equals(track.getName()) && trackToExport.getSequenceAnnotationTypeCount("Polymorphism") > 0) {
                            if (options.isExportSequence()) {
                                referenceSequences.add(reference);
                            }
                            // Spaces become underscores so the sample column name has no spaces,
                            // e.g. "Sample 1" becomes "Sample_1".
                            sampleNames.add(track.getName().replace(" ", "_"));
                            trackProgressListener.beginSubtask("Loading sequence track");
                            List<SequenceAnnotation> trackAnnotations = track.getSequenceAnnotations(trackProgressListener);
                            // A null annotation list is treated the same as a cancellation.
                            if (trackAnnotations == null || trackProgressListener.isCanceled()) {
                                throw new DocumentOperationException.Canceled();
                            }
                            trackProgressListener.beginSubtask();
                            CompositeProgressListener annotProgress = new CompositeProgressListener(trackProgressListener, trackAnnotations.size());
                            for (int i = 0; i < trackAnnotations.size(); i++) {
                                if (annotProgress.isCanceled()) {
                                    throw new DocumentOperationException.Canceled();
                                }
                                annotProgress.beginSubtask();
                                annotProgress.setMessage("Processing feature " + (i + 1) + " of " + trackAnnotations.size());
                                SequenceAnnotation trackAnnotation = trackAnnotations.get(i);
                                // Throws IOException for a non-polymorphism annotation or a
                                // combined-variant name, which aborts the whole export.
                                addAnnotationInfo(trackAnnotation, metaInfoAdded, annotationInfo);
                                // The record is built from the reference, the annotation and the
                                // values just collected, then written as one line of text.
                                VcfRecord variant = new VcfRecord(reference, trackAnnotation, annotationInfo);
                                tempFileWriter.println(variant);
                                // Clearing here keeps the next record from inheriting this
                                // record's values.
                                annotationInfo.clear();
                            }
                        }
                    }
                }
            }

            // Raised when no reference sequence in any document had a track with the selected
            // name.
            if (tracksFound == 0) {
                throw new IOException("<html><b>Could not export this set of documents</b><br><br>" +
                        "In order to export in VCF format documents must have at " +
                        "least one track containing variant (polymorphism) annotations.</html>");
            }

            if (options.isExportSequence()) {
                // Written after the loop so the FASTA file holds exactly the references whose
                // tracks were converted.
                writeFastaFile(file, referenceSequences, FileUtilities.getFileNameWithoutExtension(file) + ".fasta");
            }

            progress.beginSubtask();
            // Meta lines come after the three fixed header lines and before the column header.
            writeMetaInformation(buf, metaInfoAdded, progress);

            // The writer must be flushed and closed before reading, or buffered record lines would
            // be missing from the copy.
            tempFileWriter.flush();
            buf.flush();
            tempFileWriter.close();

            progress.setMessage("Exporting sample data");
            // FORMAT and the sample column are added only when a track was converted. Otherwise
            // the header ends at VcfRecord's fixed columns.
            buf.print(VcfRecord.getHeader() + (sampleNames.isEmpty() ? "" : "\tFORMAT"));
            for (String sample : sampleNames) {
                if (progress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                buf.print("\t" + sample);
            }
            buf.print("\n");

            progress.setMessage("Exporting sample data");
            String line;
            // Copies each record line unchanged into the target, after the header.
            while ((line = tempFileReader.readLine()) != null) {
                if (progress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                
                buf.println(line);
            }
            
        } catch (DocumentOperationException.Canceled e) {
            // Cancellation is reported as an IOException because export declares only IOException.
            throw new IOException("Cancelled");
        } finally {
            // Runs on every path, including the early return in source mode, so all three streams
            // are closed.
            tempFileReader.close();
            tempFileWriter.close();
            buf.close();
        }
    }

    /**
     * If options are provided then the track name selected in them is returned.
     * Otherwise the name of the first track that has polymorphism annotations is returned.
     *
     * @param documents the documents being exported.
     * @param options the options the user picked.
     * @return the name of the track that should be used as the reference track.
     * @throws IOException if no track name could be determined
     */
    private String findReferenceTrackName(AnnotatedPluginDocument[] documents, VcfExportOptions options) throws IOException {
        String firstFound = null;
        // With null options the documents are scanned in order for the first track holding a
        // polymorphism annotation. If none is found, firstFound stays null and the exception below
        // is thrown. With options, a missing selection also leads to the exception.
        if(options == null) {
            for (AnnotatedPluginDocument doc : documents) {
                for (SequenceDocument sequence : getSequenceDocuments(doc, false)) {
                    SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(sequence);
                    if (trackManager == null) continue;
                    for (SequenceTrack sequenceTrack : trackManager.getTracks()) {
                        if (sequenceTrack.getSequenceAnnotationTypeCount("Polymorphism") > 0) {
                            return sequenceTrack.getName();
                        }
                    }
                }
            }
        }
        else {
            firstFound = options.getSelectedTrackName();
        }
        if (firstFound != null) {
            return firstFound;
        }
        else {
            throw new IOException("<html><b>Could not export this set of documents</b><br><br>" +
                    "In order to export in VCF format documents must have at " +
                    "least one track containing variant (polymorphism) annotations.</html>");
        }
    }


    /**
     * Returns the sequences whose tracks are searched. An alignment gives only its contig
     * reference, a sequence list gives all its nucleotide sequences, and any other document is
     * taken as one nucleotide sequence. A negative reference index means the alignment has no
     * reference sequence, which is refused.
     */
    static List<SequenceDocument> getSequenceDocuments(AnnotatedPluginDocument doc, boolean removeGappedPositions) throws IOException {
        List<SequenceDocument> referenceSequences = new ArrayList<SequenceDocument>();
        if(DocumentType.isAlignment(doc)) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) doc.getDocumentOrThrow(IOException.class);
            int index = alignment.getContigReferenceSequenceIndex();
            if(index < 0) {
                throw new IOException("<html><b>Could not export this set of documents</b><br><br>" +
                    "When exporting an alignment only contigs with a reference sequence is supported.</html>");
            }
            SequenceDocument referenceSequence = alignment.getSequence(index);
            // Export passes true so alignment gaps are removed. Track-name scanning and counting
            // pass false.
            if(removeGappedPositions) {
                referenceSequence = SequenceExtractionUtilities.removeGaps(referenceSequence);
            }
            referenceSequences.add(referenceSequence);

        } else if (DocumentType.isSequenceList(doc)) {
            SequenceListDocument list = (SequenceListDocument) doc.getDocumentOrThrow(IOException.class);
            for (NucleotideSequenceDocument sequenceDocument : list.getNucleotideSequences()) {
                referenceSequences.add(sequenceDocument);
            }
        } else {
            // The selection signature limits export to nucleotide sequences, so this cast expects
            // one.
            referenceSequences.add((NucleotideSequenceDocument) doc.getDocumentOrThrow(IOException.class));
        }
        return referenceSequences;
    }

    /**
     * Returns the first track whose name equals the given name. When isCheckingForSourceData is
     * true, the track must also have a stored source VCF file. Returns null when the sequence has
     * no track manager or no track matches.
     */
    private SequenceTrack findTrack(SequenceDocument sequence, String name, boolean isCheckingForSourceData) {
        SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(sequence);

        if (sequence == null) {
            throw new IllegalArgumentException("The reference sequence should not be null.");
        }
        if (name == null) {
            throw new IllegalArgumentException("Track name cannot be null.");
        }
        if (trackManager == null) {
            return null;
        }
        for (SequenceTrack track : trackManager.getTracks()) {
            // Because && binds tighter than ||, this reads: name matches and either source data is
            // not required or the source file exists.
            if (name.equals(track.getName())
                 && (isCheckingForSourceData && track.getTrackDataFile(SOURCE_VCF_KEY) != null
                    || !isCheckingForSourceData)
                    ) {
                return track;
            }
        }
        return null;
    }

    /**
     * Overwrites the target with the track's stored VCF file. Cancellation is checked only after
     * the copy finishes. A track without a stored file gives an IOException.
     */
    private void copySourceVcf(SequenceTrack track, File file, ProgressListener progressListener) throws IOException, DocumentOperationException.Canceled {
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, 1);
        if(track.getTrackDataFile(SOURCE_VCF_KEY) != null) {
            progress.setMessage("Exporting source VCF file.");
            FileUtilities.copyFile(
                    track.getTrackDataFile(SOURCE_VCF_KEY),
                    file,
                    FileUtilities.TargetExistsAction.Overwrite,
                    progress);
            if(progressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            return;
        }
        throw new IOException("<html><b>Could not determine this track's source file.</b></html>");
    }

    /**
     * Finds the predefined meta information whose qualifier name matches the name of the given qualifier.
     *
     * @param qualifier the annotation qualifier to match.
     * @return the meta information object that corresponds to the qualifier key, or MetaInfo.unknownInfo if there is none.
     */
    private static MetaInfo findMetaInfo(SequenceAnnotationQualifier qualifier) {
        // Standard fields are searched before extended ones, so a qualifier name found in both
        // resolves to the standard definition. The unknownInfo sentinel is compared by identity in
        // addAnnotationInfo.
        for (MetaInfo metaInfo : MetaInfo.StandardFields.getFields()) {
            String key = metaInfo.getQualifierName();
            if(qualifier.getName().equals(key)) {
                return metaInfo;
            }
        }
        for (MetaInfo metaInfo : MetaInfo.ExtendedFields.getExtraFields()) {
            String key = metaInfo.getQualifierName();
            if (qualifier.getName().equals(key)) {
                return metaInfo;
            }
        }
        return MetaInfo.unknownInfo;
    }

    /**
     * Writes one line per collected MetaInfo from its string form, in insertion order, with one
     * progress subtask per entry.
     */
    private void writeMetaInformation(Writer out, Map<MetaInfoKey, MetaInfo> metaInformationUsed, ProgressListener progressListener) throws IOException, DocumentOperationException.Canceled {
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, metaInformationUsed.size());
        progress.setMessage("Exporting meta information");
        for (Map.Entry<MetaInfoKey, MetaInfo> entry: metaInformationUsed.entrySet()) {
            if (progress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            progress.beginSubtask();
            out.write(entry.getValue() + "\n");
        }
    }

    private void addAnnotationInfo(SequenceAnnotation annotation, Map<MetaInfoKey, MetaInfo> metaInformationUsed, Map<MetaInfoKey, String> annotationInfo) throws IOException  {
        // Only polymorphism annotations can become VCF records, so any other type stops the
        // export.
        if (!annotation.getType().equals("Polymorphism")) {
            throw new IOException("<html><b>Could not export these documents</b><br><br>An annotation of a non-polymorphism type " +
                    "was found. Annotations must be of type polymorphism.</html>");
        }
        // A "/" in the name is treated as several variants combined in one annotation, which
        // cannot be written as one record.
        if (annotation.getName().contains("/")) {
            throw new IOException("<html><b>Could not export these documents</b><br><br>Can't export as variants produced as VCF when the setting \"Use separate annotations for " +
                    "each variant at a position\" is unchecked.</html>");
        }
        // NS is always declared and set to "1", because each record comes from a single track.
        metaInformationUsed.put(new MetaInfoKey("NS", MetaInfo.Type.INFO), MetaInfo.StandardFields.sampleCount);
        annotationInfo.put(new MetaInfoKey("NS", MetaInfo.Type.INFO), "1");
        for (SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
            MetaInfo metaInfo = findMetaInfo(qualifier);
            // Qualifiers with no matching definition are left out of both maps.
            if(metaInfo != MetaInfo.unknownInfo) {
                MetaInfoKey key = new MetaInfoKey(metaInfo.getId(), metaInfo.getType());
                // Only INFO, FORMAT, FILTER and ALT definitions are recorded. Other types fall out
                // of the switch unrecorded.
                switch (metaInfo.getType()) {
                    case INFO:
                    case FORMAT:
                    case FILTER:
                    case ALT:
                        // keeps a numeric value in front of "->", otherwise strips the spaces
                        String value = getQualifierValue(qualifier);
                        metaInformationUsed.put(key, metaInfo);
                        annotationInfo.put(key, value);
                } // other types do not get exported
            }
        }
    }

    private String getQualifierValue(SequenceAnnotationQualifier q) {
        String qualifierAsString = q.getValue();
        // Values without "->" are returned unchanged. For example, "0.35 -> 0.5" gives "0.35",
        // because its left side parses as a number, while "A -> G" gives "A->G".
        if (qualifierAsString.contains("->")) {
            try {
                Double.parseDouble(qualifierAsString.split("->")[0].trim());
                qualifierAsString = qualifierAsString.split("->")[0].trim();
            } catch (NumberFormatException e) {
                qualifierAsString = qualifierAsString.replace(" ", "");
            }
        }
        return qualifierAsString;
    }


    /**
     * Maps each given name to the count from countSamples. The exporter passes a single name.
     */
    public static Map<String, Integer> countTracksPerName(Set<String> names, List<AnnotatedPluginDocument> documents) throws IOException {
        Map<String, Integer> countMap = new HashMap<String, Integer>();
        for (String name : names) {
            countMap.put(name, countSamples(name, documents));
        }
        return countMap;
    }

    /**
     * Counts matching tracks across the documents. Once a match is found in a sequence-list
     * document, the rest of that document is skipped, so a list counts at most once. For example,
     * a list of three sequences each with track "S1" counts 1, while two separate sequence
     * documents with "S1" count 2. A sequence without a track manager ends the scan of its
     * document.
     */
    private static int countSamples(String name, List<AnnotatedPluginDocument> docs) throws IOException {
        int countOfSameName = 0;
        for (AnnotatedPluginDocument doc : docs) {
            boolean isSequenceList = false;
            for (SequenceDocument sequence : getSequenceDocuments(doc, false)) {
                if (!isSequenceList) {
                    SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(sequence);
                    if (trackManager == null) {
                        break;
                    }
                    for (SequenceTrack sequenceTrack : trackManager.getTracks()) {
                        if(isSequenceList) {
                            break;
                        }
                        if (name.equals(sequenceTrack.getName()))  {
                            isSequenceList = SequenceListDocument.class.isAssignableFrom(doc.getDocumentClass());
                            countOfSameName++;
                        }
                    }
                } else {
                    break;
                }
            }
        }
        return countOfSameName;
    }
    
    private static void writeFastaFile(File file, Collection<SequenceDocument> sequenceDocuments, String fileName) throws IOException {
        // Writes into the target file's directory under the given file name. writeFasta closes the
        // writer.
        Writer writer = new FileWriter(new File(file.getParentFile(), fileName));
        writeFasta(writer, sequenceDocuments);
    }

    /**
     * Writes each non-null sequence as a ">" line, with spaces in the name turned into underscores
     * and followed by the description when it is non-empty, then the whole sequence on one line.
     * The writer is nulled after a successful close, so attemptClose only acts when writing
     * failed.
     */
    public static void writeFasta(Writer writer, Collection<SequenceDocument> seqs) throws IOException {
        SafePrintWriter buf = new SafePrintWriter(writer);
        try {
        for (SequenceDocument seq : seqs) {
            if (seq != null) {
                String descLine = seq.getDescription();
                buf.println(">" + seq.getName().replace(" ", "_") + ((descLine == null || "".equals(descLine)) ? "" : (" " + descLine)));
                buf.println(seq.getSequenceString());
            }
        }
        writer.close();
        writer = null;
        }
        finally {
            GeneralUtilities.attemptClose(writer);
        }
    }
}
