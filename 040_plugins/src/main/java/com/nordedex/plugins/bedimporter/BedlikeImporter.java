package com.nordedex.plugins.bedimporter;

import com.nordedex.fileimportexport.LineReader;
import com.nordedex.fileimportexport.annotationimporter.AnnotationFileParser;
import com.nordedex.fileimportexport.annotationimporter.AnnotationImporter;
import com.nordedex.fileimportexport.annotationimporter.AnnotationStore;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.utilities.Tokenizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;

public abstract class BedlikeImporter extends AnnotationImporter {

    public BedlikeImporter(String name) {
        super(name, SequenceDocument.Alphabet.NUCLEOTIDE);
    }

    public String getFileTypeDescription() {
        return getFormatName() + " annotation files";
    }

    /**
     * Tries to auto detect this annotation format, based on the first line from the beginning of the file.  Apart from a
     * leading track line, the test is whether the first line has at least the required number of tab delimited tokens.
     * @param file the file that will be imported.
     * @param xmlOrText the first characters of the file.
     * @return AutoDetectStatus.ACCEPT_FILE if the file looks like this format, AutoDetectStatus.REJECT_FILE otherwise.
     */
    public DocumentFileImporter.AutoDetectStatus tentativeAutoDetect(File file, String xmlOrText) {
        //a track line at the start marks a BED-like file
        if(xmlOrText.startsWith("track name")) {
            // A leading track line is accepted without parsing any data line.
            return AutoDetectStatus.ACCEPT_FILE;
        }
        try {
            BufferedReader reader = new LineReader(new StringReader(xmlOrText));
            String line = reader.readLine();
            // Only the first line is examined, and only with tab delimiters, whereas full parsing
            // can fall back to whitespace.
            Tokenizer tokens = Tokenizer.of(line, BedFileParser.TAB_DELIMITER);
            BedLineParser bedLine = createLineFactory().parseLine(tokens);
            // isHeaderLine here means the line has enough tokens; it does not refer to the skipped
            // browser or column headers.
            if(bedLine.isHeaderLine()) {
                //check that the loadAnnotations don't throw errors
                bedLine.loadAnnotations();
                return AutoDetectStatus.ACCEPT_FILE;
            } else {
                return AutoDetectStatus.REJECT_FILE;
            }
        } catch (DocumentImportException e) {
            return AutoDetectStatus.REJECT_FILE;
        } catch (IOException e) {
            return AutoDetectStatus.REJECT_FILE;
        } catch (DocumentOperationException e) {
            return AutoDetectStatus.REJECT_FILE;
        }
    }

    @Override
    protected AnnotationFileParser createParser() {
        return new BedFileParser(createLineFactory());
    }

    @Override
    protected AnnotationStore createStore(List<File> featureFiles) {
        // The feature file list is ignored, because only one file is imported at a time.
        return new AnnotationSink(createBuilder());
    }

    protected abstract AnnotationBuilder createBuilder();
    protected abstract BedFileParser.LineFactory createLineFactory();

    protected boolean supportsMultipleFiles() {
        return false;
    }
}
