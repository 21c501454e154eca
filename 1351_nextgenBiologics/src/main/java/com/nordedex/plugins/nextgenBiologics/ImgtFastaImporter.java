/*
 * Reads IMGT gapped FASTA files into nucleotide sequence documents. tentativeAutoDetect accepts a
 * file only when its first line is a header with at least ten '|' characters and a later
 * non-header line contains '.'. importDocuments groups the lines into header/sequence records and
 * hands each record to importSequence. For IGHV, IGKV and IGLV genes, importSequence numbers every
 * codon of the gapped sequence, derives FR1–FR3 and CDR1–CDR2 from those numbers, then removes
 * gaps so the annotations follow the real bases. Other genes simply have their dots removed.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import jebl.util.ProgressListener;

/**
 * Importer for IMGT gapped fasta files. V genes get codon position and region annotations.
 */
public class ImgtFastaImporter extends DocumentFileImporter {
    @Override
    public String[] getPermissibleExtensions() {
        return new String[] { ".fasta" };
    }

    @Override
    public String getFileTypeDescription() {
        return "IMGT Padded Fasta";
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String firstLines) {
        List<String> linesFirst = StringUtilities.splitIntoLines(firstLines);
        // A header plus at least one sequence line is needed before the gap-dot check below means
        // anything.
        if(linesFirst.size() < 2) {
            return AutoDetectStatus.REJECT_FILE;
        }
        if(!linesFirst.get(0).startsWith(">") || linesFirst.get(0).chars().filter(i -> i == '|').count() < 10 ) { // This is not in IMGT name format
            return AutoDetectStatus.REJECT_FILE;
        }
        for(String line : linesFirst) {
            // Only sequence lines are checked, because '.' in IMGT data marks alignment gaps.
            if(!(line.startsWith(">")) && line.contains(".")) {
                return AutoDetectStatus.ACCEPT_FILE;
            }
        }
        return AutoDetectStatus.REJECT_FILE;
    }

    @Override
    public void importDocuments(File file, ImportCallback importCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        String text = FileUtilities.getTextFromFile(file);
        List<String> lines = StringUtilities.splitIntoLines(text);
        StringBuilder builder = new StringBuilder();
        String currentHeaderLine = null;
        // Multi-line sequences are concatenated; any lines before the first header are appended
        // but then cleared when that header resets the builder.
        for(String line : lines) {
            if(line.startsWith(">")) {
                if(currentHeaderLine != null) {
                    importSequence(currentHeaderLine, builder.toString(), importCallback);
                }
                currentHeaderLine = line;
                builder.setLength(0);
            } else {
                builder.append(line);
            }
        }
        // Flushes the last record, which no following header triggers; a file without headers
        // imports nothing.
        if(currentHeaderLine != null) {
            importSequence(currentHeaderLine, builder.toString(), importCallback);
        }
    }

    private void importSequence(String currentHeaderLine, String sequence, ImportCallback importCallback) throws DocumentImportException {

        // The name is the text between the first and second pipes, so ">X|IGHV1-2*01|rest" gives
        // "IGHV1-2*01".
        int firstPipe = currentHeaderLine.indexOf('|');
        int secondPipe = currentHeaderLine.indexOf('|', firstPipe + 1);
        if(firstPipe < 0 || secondPipe < 0) {
            throw new DocumentImportException("Invalid sequence header line for IMGT format: " + currentHeaderLine);
        }
        String name = currentHeaderLine.substring(firstPipe + 1, secondPipe);
        // The description is the whole header minus its first two characters, including the
        // leading '>'.
        String description = currentHeaderLine.substring(2);

        List<SequenceAnnotation> annotations = new ArrayList<>();

        boolean isV = name.startsWith("IGHV") || name.startsWith("IGKV") || name.startsWith("IGLV");

        // Annotate each codon with its IMGT position number so region annotations can be placed by codon number
        if(isV) {
            // Codons are numbered from 1 over the gapped sequence, giving intervals 1–3 named "1",
            // 4–6 named "2", and so on; addRegionAnnotation looks these names up.
            int current = 1;
            for(int i = 0; i < sequence.length(); i += 3) {
                SequenceAnnotationInterval codon = new SequenceAnnotationInterval(i + 1, i + 3, SequenceAnnotationInterval.Direction.none);
                annotations.add(new SequenceAnnotation(String.valueOf(current++), "IMGT", codon));
            }
        }
        String sequenceText;
        if(isV) {
            // The boundaries are IMGT codon numbers, so FR1 spans codons 1–26, which is gapped
            // positions 1 to 78.
            addRegionAnnotation(annotations, "FR1", "FR", 1, 26);
            addRegionAnnotation(annotations, "CDR1", "CDR", 27, 38);
            addRegionAnnotation(annotations, "FR2", "FR", 39, 55);
            addRegionAnnotation(annotations, "CDR2", "CDR", 56, 65);
            addRegionAnnotation(annotations, "FR3", "FR", 66, 104);

            // IMGT uses '.' as gap character
            sequenceText = sequence.replace(".", "-");
        } else {
            sequenceText = sequence.replace(".", "");
        }

        DefaultNucleotideSequence importedSequence = new DefaultNucleotideSequence(name, sequenceText);
        importedSequence.setAnnotations(annotations);
        importedSequence.setDescription(description);
        if(isV) {
            // After gap removal, codons that lay entirely in gaps have zero length and are
            // filtered out, while regions and the other codons shrink to cover only real bases.
            DefaultNucleotideSequence alignedSequence = (DefaultNucleotideSequence)SequenceExtractionUtilities.removeGaps(importedSequence);
            alignedSequence.setAnnotations(alignedSequence.getSequenceAnnotations().stream().filter(sa -> sa.getInterval().getLength() != 0).collect(Collectors.toList()));
            importedSequence = alignedSequence;
        }
        importCallback.addDocument(importedSequence);
    }

    /**
     * Searches the codon annotations by name and builds a region from the start of fromCodon to
     * the end of toCodon. For example, CDR1 with codons 27–38 gives 79–114. The region is added
     * only when both codons exist, so a sequence too short to contain codon 104 gets no FR3. Names
     * like "FR1" never match a codon number, so regions already added do not interfere with later
     * searches.
     */
    private void addRegionAnnotation(List<SequenceAnnotation> annotationsToSearch, String regionName, String regionType, int fromCodon, int toCodon) {
        int regionStart = -1;
        int regionEnd = -1;
        for(SequenceAnnotation annotation : annotationsToSearch) {
            if(annotation.getName().equals(String.valueOf(fromCodon))) {
                regionStart = annotation.getInterval().getMinimumIndex();
            }
            if(annotation.getName().equals(String.valueOf(toCodon))) {
                regionEnd = annotation.getInterval().getMaximumIndex();
            }
        }
        if(regionStart > 0 && regionEnd > 0) {
            annotationsToSearch.add(new SequenceAnnotation(regionName, regionType, new SequenceAnnotationInterval(regionStart, regionEnd)));
        }
    }
}
