/*
 * Reads PIR/NBRF files, where each record is an ID line of the form ">XX;name", then a title line,
 * then sequence lines ending in "*". The two-letter code in the ID line decides whether the record
 * is amino acid or nucleotide. Records are parsed one after another in a single loop. Each record
 * is kept twice: as a gapped string in alignment, and as a document built by d.a from the ungapped
 * residues. Once the file is read, two or more records of equal length are passed to d.a together
 * as one result; otherwise each record's document is added on its own.
 */
package com.nordedex.plugins.fileimportexport.pirimporter;

import com.nordedex.fileimportexport.d;
import com.nordedex.fileimportexport.e;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

class PirImporter extends DocumentFileImporter {

    @Override
    public String[] getPermissibleExtensions() {
        return new String[] {".pir"};
    }

    @Override
    public String getFileTypeDescription() {
        return "PIR/NBRF sequences";
    }

    @Override
    public String getUniqueId() {
        return "pir";
    }

    /**
     * The code is taken from characters 1–2 of an ID line. The first list marks protein records
     * and the second marks nucleic acid records; any other code is rejected.
     */
    private static final String[] AMINO_ACID_CODES = {"P1", "F1"};
    private static final String[] NUCLEOTIDE_CODES = {"DL", "DC", "RL", "RC", "N3", "N1"};


    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String firstFewHundredCharacters) {
            // Only the start of the file is checked. For ">P1;CRAB", the code is "P1" and
            // character 3 is ';', so the file is accepted. ">XY;CRAB" is rejected.
            if(firstFewHundredCharacters.startsWith(">") && firstFewHundredCharacters.length() >= 4 && firstFewHundredCharacters.charAt(3) == ';') {
            String code = firstFewHundredCharacters.substring(1, 3);

            if (!Arrays.asList(AMINO_ACID_CODES).contains(code) && !Arrays.asList(NUCLEOTIDE_CODES).contains(code)) {
                return AutoDetectStatus.REJECT_FILE;
            } else {
                return AutoDetectStatus.ACCEPT_FILE;
            }
        } else {
            return AutoDetectStatus.REJECT_FILE;
        }
    }

    @Override
    public void importDocuments(File file, ImportCallback importCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        // Closed in the finally block, so the file is released on every exit, including thrown
        // import errors and the early return after a length mismatch.
        FileReader fileReader = new FileReader(file);
        try {
        BufferedReader reader = new e(fileReader);
        List<String> alignment = new ArrayList<String>();
        List<SequenceDocument> docList = new ArrayList<SequenceDocument>();

        String line;
		SequenceType type;
		String description;
		String title;
		String sequence;
		StringBuilder sequenceBuilder;

        // Tells an empty file, which throws, apart from reaching end of input after at least one
        // good record, which ends the loop normally.
        boolean anySeqToImport = false;
        do {
            line = reader.readLine();
            if (line == null) {
                if (!anySeqToImport) {
                    throw new DocumentImportException("File contains no data");
                }
                break;		// no seq data not an error
            }

            // Skips blank lines between records; reaching end of input while skipping ends
            // parsing.
            while(line.equals("")) {
                line = reader.readLine();
                if (line == null) break;
            }
            if (line == null) break;

            // FIND ID LINE

            if(line.startsWith(">") && line.length() >= 5 && line.charAt(3) == ';') {
                String code = line.substring(1, 3);
                if(Arrays.asList(AMINO_ACID_CODES).contains(code)) {
                    type = SequenceType.AMINO_ACID;
                } else if (Arrays.asList(NUCLEOTIDE_CODES).contains(code)) {
                    type = SequenceType.NUCLEOTIDE;
                } else {
                    throw new DocumentImportException("Invalid file format");
                }
                // For ">DL;seq1", type becomes NUCLEOTIDE and description becomes "seq1".
                description = line.substring(4);

            } else {
                throw new DocumentImportException("Invalid file format");
            }

            // The line after the ID line holds the title
			title = reader.readLine();
            if(title == null) {
                throw new DocumentImportException("No sequenceBuilder in file");
            }
            sequenceBuilder = new StringBuilder();
            String stringLine = reader.readLine();
            // A first sequence line that is exactly "//" is not appended.
            if (!"//".equals(stringLine)) {
                sequenceBuilder.append(stringLine);
            }
            // Lines are joined with no separator until the text ends in "*". If input runs out
            // first, the check below reports an unterminated sequence.
            while(!sequenceBuilder.toString().endsWith("*")) {
                line = reader.readLine();
                if(line == null) {
                    break;
                }
                sequenceBuilder.append(line);
            }
            if(sequenceBuilder.length() == 0) {
                throw new DocumentImportException("No sequenceBuilder in file");
            }

            if(!sequenceBuilder.toString().endsWith("*")) {
                throw new DocumentImportException("Sequence never terminated");
            }
            // Chop off the asterisk at the end
            sequenceBuilder.setLength(sequenceBuilder.length()-1);


            try {

                // Example: "AC.G T*" is trimmed to "AC.G T" and becomes "AC-GT" in alignment. The
                // document then gets "ACGT".
                sequence = sequenceBuilder.toString().replace(" ", "").replace(".", "-");
                alignment.add(sequence);
                docList.add(d.a(type, description, title, new Date(), null, sequence.replace("-", "")));
                anySeqToImport = true;


            } catch(IllegalArgumentException e) {
                throw new DocumentImportException("Could not create sequence: " + e.getMessage(), e);
            }
        }
        while(true);

            // Records are grouped only when every stored gapped string has the same length as the
            // first one.
            if(docList.size() > 1) {
                // Alignment
                int length = alignment.get(0).length();
                for(int i=1; i<docList.size(); i++) {
                    if(alignment.get(i).length() != length) {
                        // On the first length mismatch, every record is added separately and the
                        // method returns.
                        for(SequenceDocument doc : docList) {
                            importCallback.addDocument(doc);
                        }
                        return;
                    }
                }
                try {
                    // The alignment strings and the document list share the same order, index for
                    // index.
                    importCallback.addDocument(d.a(docList, alignment, file.getName()));
                } catch(IllegalArgumentException e) {
                    throw new DocumentImportException("Could not create alignment: " + e.getMessage(), e);
                } catch(IllegalStateException e) {
                    throw new DocumentImportException("Could not create alignment: " + e.getMessage(), e);
                }
            } else if(docList.size() == 1) {
                // A lone record is added directly with no grouping.
                SequenceDocument sd = docList.get(0);
                importCallback.addDocument(sd);
            }
        } finally {
            fileReader.close();
        }
    }
}
