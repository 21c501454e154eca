package com.nordedex.plugins.fileimportexport.vcf;

import com.nordedex.fileimportexport.ImportBufferedReader;
import com.nordedex.fileimportexport.annotationimporter.AnnotationFileReader;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Reads one file in order: "##" definition lines, then the "#CHROM" column line that creates the
 * tracks, then the data records.
 */
class VcfFileReader extends AnnotationFileReader<VcfDocument> {
    private static final String CHROM_HEADER_PREFIX = "#CHROM";

    public SequenceDocument.Alphabet getAlphabet() {
        return SequenceDocument.Alphabet.NUCLEOTIDE;
    }

    public List<DocumentNote> getDocumentNotes() {
        return Collections.emptyList();
    }

    @Override
    public void readAnnotations(Options options, File file, ProgressListener progressListener, VcfDocument document) throws IOException, DocumentImportException {
        BufferedReader in = new ImportBufferedReader(new InputStreamReader(new ProgressInputStream(progressListener, file)));
        String line;

        VcfRecordParser lineParser = null;
        VcfDocumentImporter.VcfImportOptions vcfOptions = (VcfDocumentImporter.VcfImportOptions) options;
        HeaderCollector headerParser = new HeaderCollector();

        while((line = in.readLine()) != null) {
            // Other "##" lines are read past without effect.
            if(line.startsWith("##")) {
                if(MetaInfo.isMetaInfoLine(line)) {
                    headerParser.addMetaInfoLine(line);
                }
            }else if(line.startsWith(CHROM_HEADER_PREFIX)) {
                // column names
                String[] tokens = line.split("\\t");

                List<String> sampleNames = new ArrayList<String>();
                // Columns 0 to 8 are fixed, so samples start at index 9. With exactly nine
                // columns, no sample track is added and sampleNames stays empty.
                if(tokens.length >= 9) {
                    for(int i = 9; i < tokens.length; i++) {
                        // With several files, a sample "NA1" in "a.vcf" becomes "a.vcf: NA1".
                        String sampleName = (vcfOptions.hasMultipleFiles() ? (file.getName() + ": ") : "") + tokens[i];
                        document.addTrack(headerParser.createTrack(sampleName));
                        sampleNames.add(sampleName);
                    }
                } else {
                    // Without a FORMAT column, the whole file goes to one track named like "a.vcf
                    // all genotypes".
                    document.addTrack(headerParser.createTrack(VcfRecordParser.withGenotypeSuffix(file.getName(), Collections.<String>emptyList())));
                }

                // The parser exists only after this line, so any data line that comes before
                // "#CHROM" fails the import.
                lineParser = new VcfRecordParser(vcfOptions.isAnnotateVcfStyle(), file.getName(), sampleNames, headerParser);
                headerParser.endOfHeader();
            }else {
                if(lineParser == null) {
                    throw new DocumentImportException("No #CHROM line in file");
                }
                // Records are grouped by chromosome. The raw line is kept with its parser so the
                // collector can parse it later.
                document.addLine(AnnotationCollector.firstColumn(line), new VcfLine(lineParser, line));
            }
        }
        headerParser.endOfFile();
    }
}
