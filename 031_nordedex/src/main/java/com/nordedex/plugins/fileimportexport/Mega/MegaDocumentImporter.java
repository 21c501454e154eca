/*
 * Imports a MEGA .meg file as one alignment document. The whole file is read into a string and
 * tokenized by MegaParseHelper, and each line is routed by its first character: '!' headers pick
 * the info, annotation or label segment, '#' starts a sequence row, ';' ends the current segment,
 * '[' opens an ignored block, and other lines go to the current segment. Afterwards the rows are
 * checked for equal length, stripped of gaps, and typed from the DataType attribute. Each row is
 * then given every annotation and label, remapped to its gapless positions. The segment objects
 * reach this importer's sequenceSegment and infoSegment fields through the static getters.
 */
package com.nordedex.plugins.fileimportexport.Mega;

import com.nordedex.fileimportexport.ImportCancelledException;
import com.nordedex.fileimportexport.ParseHelper;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter$AutoDetectStatus;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter$ImportCallback;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.utilities.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

public class MegaDocumentImporter extends DocumentFileImporter {

    /**
     * Replaced at the start of every import; the segment classes read these fields through
     * getSequenceSegment and getInfoSegment, so both must be set before any line is parsed.
     */
    private MegaDocumentImporter$SequenceSegment sequenceSegment;
    private MegaDocumentImporter$InfoSegment infoSegment;

    public String[] getPermissibleExtensions() {
        return new String[]{".meg"};
    }

    public String getFileTypeDescription() {
        return "MEGA";
    }

    /**
     * This is a case-sensitive prefix test, whereas the check during import ignores case.
     */
    public DocumentFileImporter$AutoDetectStatus tentativeAutoDetect(File file, String firstLines) {
        return firstLines.startsWith("#mega") ? DocumentFileImporter$AutoDetectStatus.ACCEPT_FILE : DocumentFileImporter$AutoDetectStatus.REJECT_FILE;
    }

    /**
     * Tests the text before the first '=': "gene=rbcL" matches, while "Gene" with no '=' does not.
     */
    private static boolean isGeneOrDomain(String line) {
        int equalsSignIndex = line.indexOf('=');
        if(equalsSignIndex == -1) return false;
        String attribute = line.substring(0, equalsSignIndex);
        return attribute.equalsIgnoreCase("Gene") || attribute.equalsIgnoreCase("Domain");
    }

    public static boolean isLabel(String line) {
        return line.equalsIgnoreCase("Label");
    }

    /**
     * Headers handled by InfoSegment; "Title:" with a colon is accepted as well as "Title".
     */
    private static boolean isTitleKey(String line) {
        return line.equalsIgnoreCase("Title") || line.equalsIgnoreCase("Title:") || line.equalsIgnoreCase("Format") || line.equalsIgnoreCase("Description");
    }

    public void importDocuments(File file, DocumentFileImporter$ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        try {
            infoSegment = new MegaDocumentImporter$InfoSegment(this);
            sequenceSegment = new MegaDocumentImporter$SequenceSegment(this);
            MegaDocumentImporter$AnnotationSegment annotationSegment = new MegaDocumentImporter$AnnotationSegment(this);
            MegaDocumentImporter$LabelSegment labelSegment = new MegaDocumentImporter$LabelSegment(this);
            MegaDocumentImporter$Segment currentSegment = null;

            Reader reader = new BufferedReader(new FileReader(file));
            String fileString = Utils.readerToString(reader);
            reader.close();


            ParseHelper helper = new MegaDocumentImporter$MegaParseHelper(this, fileString, progressListener);
            if(!helper.a()) {
                throw new DocumentImportException("File " + file.getName() + " had no contents");
            }
            List firstLine = helper.a();
            if(firstLine.size() != 1 && !((String)firstLine.get(0)).equalsIgnoreCase("#mega")) {
                throw new DocumentImportException("Not a MEGA file");
            }

            while(helper.a()) {
                for(String currentLine : (List<String>)helper.a()) {
                    // Header lines are passed on with the '!' still attached, because InfoSegment
                    // and AnnotationSegment strip the first character themselves; "!Label" only
                    // switches the segment.
                    if(currentLine.charAt(0) == '!') {
                        String tokenName = currentLine.substring(1);
                        if(isTitleKey(tokenName)) {
                            currentSegment = infoSegment;
                            infoSegment.parseLine(currentLine);
                        }
                        else if(isGeneOrDomain(tokenName)) {
                            currentSegment = annotationSegment;
                            annotationSegment.parseLine(currentLine);
                        }
                        else if(isLabel(tokenName)) {
                            currentSegment = labelSegment;
                        }
                        else {
                            throw new DocumentImportException("Unrecognised token " + currentLine + " at " + helper.a());
                        }
                        continue;
                    }
                    else if(currentLine.charAt(0) == '#') {
                        // Every name line, even a repeated one, makes the sequence segment
                        // current, so the residue rows that follow are appended to that sequence.
                        currentSegment = sequenceSegment;
                        //replace each run of underscores in the sequence name with a single space
                        sequenceSegment.parseLine(currentLine.replaceAll("[_]+", " "));
                    }
                    else if(currentLine.equals(";")) {
                        // After ";" any untagged line fails until a new header or name line
                        // appears.
                        currentSegment = null;
                    }
                    else if(currentLine.charAt(0) == '[') {
                        // The block keeps the previous segment, and lines up to the next marker
                        // line are routed to it and dropped.
                        currentSegment = new MegaDocumentImporter$BlockSegment(this, currentSegment);
                    }
                    else if(currentSegment != null) {
                        // For example "DataType=DNA" after "!Format", or residue rows after
                        // "#name".
                        currentSegment.parseLine(currentLine);
                    }
                    else {
                        throw new DocumentImportException("couldn't parse " + currentLine + " at " + helper.a());
                    }
                }

            }

            // Only a new Gene or Domain header closes the previous interval, so the last one is
            // closed here at the current sequence length.
            if(MegaDocumentImporter$AnnotationSegment.getStartIndex(annotationSegment) != -1) annotationSegment.closeInterval();

            // Arrays are sized by the number of distinct names, and sequenceNames keeps
            // first-appearance order, so row i of the alignment is the i-th name in the file.
            SequenceDocument[] sequences = new SequenceDocument[sequenceSegment.sequences.size()];
            int count = 0;
            String[] gappedSequenceStrings = new String[sequenceSegment.sequences.size()];
            for(String seqName : (ArrayList<String>)sequenceSegment.sequenceNames) {
                gappedSequenceStrings[count] = sequenceSegment.sequences.get(seqName).toString();
                // Every gapped row must match the length of the first row, gaps included.
                if(count > 0 && gappedSequenceStrings[count].length() != gappedSequenceStrings[0].length()) {
                    throw new DocumentImportException("Gapped sequences were of differing lengths");
                }
                //Remove gap characters from temporary sequence used for testing type and to create SequenceDocument
                String sequenceWithoutGaps = gappedSequenceStrings[count].replace(infoSegment.gapCharacter, "");
                // The guess only screens for invalid characters; the choice between nucleotide and
                // amino acid comes from the DataType attribute, and a file without DataType is
                // rejected here.
                if(jebl.evolution.sequences.Utils.guessSequenceType(sequenceWithoutGaps) != null) {
                    if(infoSegment.sequenceType == SequenceType.NUCLEOTIDE) {
                        sequences[count] = new DefaultNucleotideSequence(seqName, "", sequenceWithoutGaps, new Date());
                    }
                    else if(infoSegment.sequenceType == SequenceType.AMINO_ACID) {
                        sequences[count] = new DefaultAminoAcidSequence(seqName, "", sequenceWithoutGaps, new Date());
                    }
                    else {
                        throw new DocumentImportException("Not a valid nucleotide or amino acid sequence");
                    }
                }
                else {
                    throw new DocumentImportException("Sequence String contained invalid characters");
                }
                DefaultSequenceDocument document = (DefaultSequenceDocument)sequences[count];
                // Every gene, domain and label annotation is added to every sequence. Each copy is
                // remapped using that sequence's own gaps, since the same column can fall at
                // different residue positions in different rows.
                if(MegaDocumentImporter$AnnotationSegment.getAnnotations(annotationSegment) != null) {
                    for(SequenceAnnotation annotation : (Collection<SequenceAnnotation>)MegaDocumentImporter$AnnotationSegment.getAnnotations(annotationSegment).values()) {
                        document.addSequenceAnnotation(toLocalAnnotation(annotation, gappedSequenceStrings[count]));
                    }
                }
                if(MegaDocumentImporter$LabelSegment.getLabels(labelSegment) != null) {
                    for(SequenceAnnotation annotation : (Collection<SequenceAnnotation>)MegaDocumentImporter$LabelSegment.getLabels(labelSegment).values()) {
                        document.addSequenceAnnotation(toLocalAnnotation(annotation, gappedSequenceStrings[count]));
                    }

                }
                count++;
            }


            // Without a title, the name is the file name up to its first dot: "primates.aln.meg"
            // gives "primates".
            String docName = infoSegment.title;
            if(docName.length() == 0) {
                String fileName = file.getName();
                if(fileName.indexOf(".") == -1) {
                    docName = fileName;
                }
                else {
                    docName = fileName.substring(0, fileName.indexOf("."));
                }
            }
            // Both the ungapped sequence documents and the gapped row strings are passed, in the
            // same order.
            DefaultAlignmentDocument alignmentDocument = new DefaultAlignmentDocument(sequences, null, gappedSequenceStrings, "", null, docName);
            callback.addDocument(alignmentDocument);
        }
        catch (IOException e) {
            throw e;
        }
        catch (ImportCancelledException e) {
            // import was cancelled; nothing is added
        }
    }

    /**
     * Copies the description and type, converting each interval's minimum and maximum from aligned
     * columns to gapless positions and keeping its direction.
     */
    private SequenceAnnotation toLocalAnnotation(SequenceAnnotation annotation, String alignedSequence) throws DocumentImportException {
        SequenceAnnotation ungappedAnnotation = new SequenceAnnotation(annotation.getShortDescription(), annotation.getType());
        for(SequenceAnnotationInterval interval : (List<SequenceAnnotationInterval>)annotation.getIntervals()) {
            ungappedAnnotation.addInterval(new SequenceAnnotationInterval(toGaplessIndex(alignedSequence, interval.getMinimumIndex()), toGaplessIndex(alignedSequence, interval.getMaximumIndex()), interval.getDirection()));
        }
        return ungappedAnnotation;


    }

    /**
     * Counts the non-gap characters in the first index columns. Example: for "AC--GT" and index 5,
     * the prefix "AC--G" loses its gaps to become "ACG", so the result is 3, the gapless position
     * of the G in column 5. An index past the row length is rejected; one equal to the length is
     * allowed.
     */
    private int toGaplessIndex(String alignedSequence, int index) throws DocumentImportException {
        if(index > alignedSequence.length()) {
            throw new DocumentImportException("Annotation has invalid index: " + index);
        }
        alignedSequence = alignedSequence.substring(0, index).replace(infoSegment.gapCharacter, "");
        return alignedSequence.length();
    }

    /**
     * Used by SequenceSegment and AnnotationSegment to reach the current sequence segment.
     */
    public static MegaDocumentImporter$SequenceSegment getSequenceSegment(MegaDocumentImporter importer) {
        return importer.sequenceSegment;
    }

    /**
     * Used by SequenceSegment to read the identical character.
     */
    public static MegaDocumentImporter$InfoSegment getInfoSegment(MegaDocumentImporter importer) {
        return importer.infoSegment;
    }

}
