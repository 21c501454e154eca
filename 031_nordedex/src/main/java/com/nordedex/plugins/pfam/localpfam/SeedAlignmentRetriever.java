/*
 * Serves as the base for retrievers whose records hold alignments. readRecord cuts the tag from
 * indices 5–6 and takes the value from index 10. readAlignment turns a record's per-sequence
 * description lines into documents and then gives each one its aligned text. Subclasses supply
 * createDocument and the record-level parsing, and skipToEnd lets them move past the rest of a
 * record.
 */
package com.nordedex.plugins.pfam.localpfam;

import com.nordedex.plugins.pfam.document.PfamAlignmentSequenceDocument;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class for local retrievers that will parse Seed alignment format database files
 *
 */
abstract class SeedAlignmentRetriever extends LocalPfamRetriever {

    SeedAlignmentRetriever(String databaseName, String databaseFilename) {
        super(databaseName, databaseFilename);
    }

    /**
     * Close will try to read to the end of a file, which cannot always be done for a GZIP file
     */
    protected void skipToEnd(BufferedReader reader) throws IOException {
        // The line read before the loop is also tested, so reading stops at the first line
        // starting with "//" or once the reader has nothing ready. A read failing with the message
        // "Corrupt GZIP trailer" is ignored and the loop continues, while any other IOException
        // propagates.
        String line=reader.readLine();
        while (reader.ready() && !line.startsWith("//")) {
            try {
                line=reader.readLine();
            } catch (IOException e) {
                if (!e.getMessage().equals("Corrupt GZIP trailer")) {
                    throw e;
                }
            }
        }
    }

    protected Line readRecord(BufferedReader reader) throws IOException {
        String line=reader.readLine();
        // Every line passed here must be at least 10 characters long, or substring throws.
        String tag=line.substring(5,7);
        String value=line.substring(10);
        return new Line(tag, value);
    }

    protected abstract PfamAlignmentSequenceDocument createDocument (String name, String queryFamily, String alignmentSource, int start, int end);

    /**
     * Returns alignmentSize documents in file order, in two phases. The first parses description
     * lines: the second column holds name/start-end and the fourth column the source. The second
     * phase assigns each line of at most two columns, in order, to the next document. Afterwards
     * it reads through the line starting with "//" that ends the record.
     */
    protected List<PfamAlignmentSequenceDocument> readAlignment(BufferedReader reader, int alignmentSize, String annotationName) throws IOException {
        String name, alignmentSource;
        int start,end;
        List<PfamAlignmentSequenceDocument> documents = new ArrayList<PfamAlignmentSequenceDocument>();

        //read the descriptions of each of the alignment sequences
        String[] bits=reader.readLine().split("\\s+");
        int counter=0;
        while (documents.size()<alignmentSize) {
            // For a second column "X/12-80", start is 12, end is 80 and the name becomes "X
            // 12-80".
            start=Integer.parseInt(bits[1].substring(bits[1].indexOf("/")+1,bits[1].indexOf("-")));
            end=Integer.parseInt(bits[1].substring(bits[1].indexOf("-")+1));
            name=bits[1].substring(0,bits[1].indexOf("/"))+" "+start+"-"+end;
            alignmentSource=bits[3];
            // A line equal in name and range to the previous document is skipped without counting
            // it, so counter always equals documents.size() here.
            if (counter!=0 && name.equals(documents.get(counter-1).getName()) && start==documents.get(counter-1).getStart() && end==documents.get(counter-1).getEnd()) {
                //this is a duplicate of the last document so skip it
                bits=reader.readLine().split("\\s+");
                continue;
            }
            counter++;
            documents.add(
                    createDocument(annotationName, name, alignmentSource, start, end));
            bits=reader.readLine().split("\\s+");

        }
        //read the alignment
        counter=0;
        String alignment;
        while (counter<alignmentSize) {
            // Lines with more than two columns are not sequence rows and are skipped.
            if (bits.length>2) {
                bits=reader.readLine().split("\\s+");
            } else {
                name=documents.get(counter).getName();
                assert bits[0].startsWith(name.substring(0,name.indexOf(" ")));
                // Each '.' in the aligned text is converted to '-', so "AC..GT" is stored as
                // "AC--GT".
                alignment=bits[1].replace(".","-");
                PfamAlignmentSequenceDocument seq = documents.get(counter++);
                seq.setSequence(alignment);
                bits=reader.readLine().split("\\s+");
            }
        }
        while (!bits[0].equals("//")) {
            bits=reader.readLine().split("\\s+");
        }
        return documents;
    }


}
