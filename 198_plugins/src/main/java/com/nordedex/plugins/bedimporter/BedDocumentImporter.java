/*
 * Registers the BED file importer. It accepts .bed files, checks file content to decide whether it
 * is BED, and builds its processing objects from BedImportOptions. Auto-detection accepts any
 * content starting with "track name"; otherwise it parses only the first line into a BedLine
 * through DefaultFactory.
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.fileimportexport.annotationimporter.AnnotationImporter;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.bG;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import jebl.util.ProgressListener;

public class BedDocumentImporter extends AnnotationImporter<h> {
    public BedDocumentImporter(String name) {
        super(name, SequenceDocument.Alphabet.NUCLEOTIDE);
    }

    @Override
    public String[] getPermissibleExtensions() {
        return new String[] { ".bed" };
    }

    @Override
    public String getFileTypeDescription() {
        return a() + " annotations";
    }

    @Override
    public DocumentFileImporter.AutoDetectStatus tentativeAutoDetect(File file, String contentStart) {
        if(contentStart.startsWith("track name")) {
            return DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE;
        }
        // If not, check anyway
        try {
            // Only the first line of contentStart is read and split into tokens.
            bG tokens = bG.a(new com.nordedex.fileimportexport.h(new StringReader(contentStart)).readLine(), q.a);
            k line = new DefaultFactory().a(tokens);
            // d() is false for a BedLine with fewer than three tokens, so a two-column first line
            // is rejected. A line with more than twelve tokens has already failed in the BedLine
            // constructor.
            if(!line.d()) {
                return DocumentFileImporter.AutoDetectStatus.REJECT_FILE;
            } else {
                // The result is discarded; any exception it throws leads to REJECT_FILE below.
                line.a();
                return DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE;
            }
        } catch (DocumentImportException e) {
            return DocumentFileImporter.AutoDetectStatus.REJECT_FILE;
        } catch (IOException e) {
            return DocumentFileImporter.AutoDetectStatus.REJECT_FILE;
        } catch (DocumentOperationException e) {
            return DocumentFileImporter.AutoDetectStatus.REJECT_FILE;
        }
    }

    @Override
    public Options getOptions(List<File> fileName, ProgressListener taskMonitor) {
        return new BedImportOptions(fileName);
    }


    @Override
    public String getUniqueId() {
        return "bedImporter";
    }

    @Override
    protected com.nordedex.fileimportexport.annotationimporter.k<h> a(Options options) {
        // Both this method and b cast to BedImportOptions, so they require the options object that
        // getOptions returns.
        return new q(((BedImportOptions) options).a().a());
    }

    protected h b(Options options, List<File> files) {
        return new h(((BedImportOptions) options).a());
    }

    @Override
    protected com.nordedex.fileimportexport.annotationimporter.a.n a(Options options, List files) {
        return b(options, files);
    }


    /**
     * Parses token lines into BedLines with a new BedAnnotationBuilder per line and no file names.
     * Plain strings are passed to new i instances.
     */
    public static class DefaultFactory implements q.a {
        @Override
        public k a(bG bedLine) throws DocumentImportException {
            return new BedLine(new BedAnnotationBuilder(), bedLine, null);
        }

        @Override
        public i a(String line) {
            return new i(line);
        }
    }

}
