/*
 * Imports IMGT gapped FASTA files, where dots pad each sequence to IMGT numbering, as nucleotide
 * sequence documents. Auto-detection accepts a file only when its first header has at least ten
 * '|' fields and some sequence line contains a dot. importDocuments groups lines into
 * header/sequence records and passes each one to addSequence. For V genes, addSequence numbers
 * every codon on the padded sequence and derives FR/CDR regions from those numbers. It then
 * removes the gaps so the annotations land on the ungapped sequence. Other genes only have their
 * dots stripped.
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

public class ImgtFastaImporter extends DocumentFileImporter {
    @Override
    public String[] getPermissibleExtensions() {
        return new String[] {".fasta"};
    }

    @Override
    public String getFileTypeDescription() {
        return "IMGT Padded Fasta";
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String fileContentsStart) {
        List<String> lines = StringUtilities.splitIntoLines(fileContentsStart);
        if(lines.size() < 2) {
            return AutoDetectStatus.REJECT_FILE;
        }
        // The first line must be a header, and it must hold ten or more '|' separators.
        if(!lines.get(0).startsWith(">") || !(lines.get(0).chars().filter(c -> c=='|').count() >= 10)) {
            return AutoDetectStatus.REJECT_FILE;
        }
        // A dot in any non-header line is taken as IMGT padding and is enough to accept the file;
        // the header checks alone still end in rejection.
        for(String line: lines) {
            if(!line.startsWith(">") && line.contains(".")) {
                return AutoDetectStatus.ACCEPT_FILE;
            }
        }
        return AutoDetectStatus.REJECT_FILE;
    }

    @Override
    public void importDocuments(File file, ImportCallback importCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        final String fileContents = FileUtilities.getTextFromFile(file);
        List<String> lines = StringUtilities.splitIntoLines(fileContents);
        StringBuilder sequenceBuilder = new StringBuilder();
        String currentHeaderLine = null;
        // A header flushes the record before it. Sequence lines are joined without separators. Any
        // lines before the first header are appended but then discarded by setLength(0).
        for(String line: lines) {
            if(line.startsWith(">")) {
                if(currentHeaderLine != null) {
                    addSequence(currentHeaderLine, sequenceBuilder.toString(), importCallback);
                }
                currentHeaderLine = line;
                sequenceBuilder.setLength(0);
            } else {
                sequenceBuilder.append(line);
            }
        }
        // Flushes the final record; a file with no header line adds no documents.
        if(currentHeaderLine != null) {
            addSequence(currentHeaderLine, sequenceBuilder.toString(), importCallback);
        }
    }

    private void addSequence(String header, String sequence, ImportCallback importCallback) throws DocumentImportException {
        // The gene name is the text between the first two '|' characters, e.g. ">X|IGHV1-2*01|..."
        // gives "IGHV1-2*01"; a header with fewer than two bars fails the whole import.
        int firstBarIndex = header.indexOf('|');
        int secondBarIndex = header.indexOf('|', firstBarIndex+1);
        if(firstBarIndex < 0 || secondBarIndex < 0) {
            throw new DocumentImportException("Invalid sequence header line for IMGT format: " + header);
        }
        String geneName = header.substring(firstBarIndex+1, secondBarIndex);
        String description = header.substring(2);
        List<SequenceAnnotation> annotations = new ArrayList<>();
        // Also counts as a V gene when the name starts with "TR" in any case and has 'V' at index
        // 3, as in "TRBV...".
        boolean isVGene = geneName.startsWith("IGHV") || geneName.startsWith("IGKV") || geneName.startsWith("IGLV") || (geneName.toUpperCase().startsWith("TR") && geneName.toLowerCase().length() >= 4 && geneName.toUpperCase().charAt(3) == 'V');
        if(isVGene) {
            // Adds one annotation per codon of the padded sequence, named by its IMGT codon number
            // and using 1-based intervals, e.g. i=6 gives interval 7..9 named "3".
            int pos = 1;
            for(int i=0; i<sequence.length(); i+=3) {
                SequenceAnnotationInterval interval = new SequenceAnnotationInterval(i+1, i+3, SequenceAnnotationInterval.Direction.none);
                String posStr = String.valueOf(pos);
                SequenceAnnotation posAnnotation = new SequenceAnnotation(posStr, "IMGT", new SequenceAnnotationInterval[] {interval});
                annotations.add(posAnnotation);
                ++pos;
            }
        }
        String s;
        if(isVGene) {
            // Region bounds are IMGT codon numbers that addRegionAnnotation resolves through the
            // codon annotations, so this step must follow the loop above.
            addRegionAnnotation(annotations, "FR1", "FR", 1, 26);
            addRegionAnnotation(annotations, "CDR1", "CDR", 27, 38);
            addRegionAnnotation(annotations, "FR2", "FR", 39, 55);
            addRegionAnnotation(annotations, "CDR2", "CDR", 56, 65);
            addRegionAnnotation(annotations, "FR3", "FR", 66, 104);
            // V genes keep the padding as '-' so that removeGaps can shift the annotations; other
            // genes just lose their dots.
            s = sequence.replace(".", "-");
        } else {
            s = sequence.replace(".", "");
        }
        DefaultNucleotideSequence seq = new DefaultNucleotideSequence(geneName, s);
        seq.setAnnotations(annotations);
        seq.setDescription(description);
        DefaultNucleotideSequence seqToAdd = seq;
        if(isVGene) {
            // After the gaps are removed, codon annotations that lay wholly in padding have zero
            // length and are filtered out.
            seqToAdd = (DefaultNucleotideSequence)SequenceExtractionUtilities.removeGaps(seq);
            List<SequenceAnnotation> annotationsWithoutZeros = seqToAdd.getSequenceAnnotations().stream().filter(a->a.getInterval().getLength() != 0).collect(Collectors.toList());
            seqToAdd.setAnnotations(annotationsWithoutZeros);
        }
        importCallback.addDocument(seqToAdd);
    }

    /**
     * Takes the start of the codon annotation named startPos and the end of the one named endPos.
     * Region annotations added earlier have names such as "FR1", so they never match a number.
     */
    private void addRegionAnnotation(List<SequenceAnnotation> annotations, String name, String type, int startPos, int endPos) {
        int start = -1;
        int end = -1;
        for(SequenceAnnotation a: annotations) {
            if(a.getName().equals(String.valueOf(startPos))) {
                start = a.getInterval().getMinimumIndex();
            }
            if(a.getName().equals(String.valueOf(endPos))) {
                end = a.getInterval().getMaximumIndex();
            }
        }
        // Indices are 1-based and -1 means not found, so a sequence too short to reach either
        // bound gets no region.
        if(start > 0 && end > 0) {
            SequenceAnnotation regionAnnotation = new SequenceAnnotation(name, type, new SequenceAnnotationInterval[] {new SequenceAnnotationInterval(start, end)});
            annotations.add(regionAnnotation);
        }
    }
}
