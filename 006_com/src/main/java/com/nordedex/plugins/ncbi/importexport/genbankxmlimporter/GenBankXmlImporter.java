/*
 * Imports GenBank or INSD sequence XML by pulling one sequence record at a time from
 * GenBankXmlRecordReader and turning each record element into a document. importDocuments drives
 * the loop. importElement picks the document class from the record's molecule type, parses
 * annotations for ordinary records and passes each document to the import callback. The reader's
 * format string ("INSD" or "GB") is the prefix for child element names such as INSDSeq_moltype, so
 * it is read just after the element it belongs to has been returned.
 */
package com.nordedex.plugins.ncbi.importexport.genbankxmlimporter;

import com.nordedex.fileimportexport.GenBankXmlAnnotationElementParser;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.plugins.ncbi.AbstractGenbankDocument;
import com.nordedex.plugins.ncbi.AminoAcidGenbankDocument;
import com.nordedex.plugins.ncbi.NucleotideGenbankDocument;
import com.nordedex.plugins.ncbi.NucleotideSummaryGenbankDocument;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;

public class GenBankXmlImporter extends DocumentFileImporter {
    @Override
    public String getFileTypeDescription() {
        return "GenBank .xml";
    }

    @Override
    public String getUniqueId() {
        return "gbXml";
    }

    @Override
    public String[] getPermissibleExtensions() {
        return new String[]{".xml", "gbc"};
    }

    /**
     * Accepts a file only when its beginning has a DOCTYPE declaration whose root name is one of
     * the four listed GenBank or INSD names; a file without "!DOCTYPE " is rejected at once.
     */
    public AutoDetectStatus tentativeAutoDetect(File file, String fileBeginning) {
        String str = "!DOCTYPE ";
        List<String> validStarts = Arrays.asList("INSDSeq", "GBSeq", "INSDSet", "GBSet");
        int index = fileBeginning.indexOf(str);
        if(index == -1) {
            return AutoDetectStatus.REJECT_FILE;
        }
        // The root name is the text between "!DOCTYPE " and the next space, e.g. "<!DOCTYPE GBSet
        // PUBLIC ..." gives "GBSet", which is accepted.
        String xmlTag = fileBeginning.substring(index + str.length(), fileBeginning.indexOf(" ", index + str.length()));

        if(validStarts.contains(xmlTag)) {
            return AutoDetectStatus.ACCEPT_FILE;
        } else {
            return AutoDetectStatus.REJECT_FILE;
        }
    }

    /**
     * Records are imported as they are read, so only one record's element is held at a time rather
     * than a tree of the whole file; the file reader is closed in every case, including failure.
     */
    public void importDocuments(File file, ImportCallback callback, ProgressListener importProgress) throws IOException, DocumentImportException {
        FileReader fileReader = new FileReader(file);
        try {

            GenBankXmlRecordReader reader = new GenBankXmlRecordReader(fileReader);

            Element element = reader.nextElement();
            while(element != null) {
                importElement(element, reader.getFormat(), callback);
                element = reader.nextElement();
            }
        } catch(OutOfMemoryError e) {
            // Running out of memory on a large record is reported as an import error carrying the
            // file name, instead of propagating as an Error.
            throw new DocumentImportException("There was not enough memory to import the file " + file + ".  " + ErrorUtilities.OUT_OF_MEMORY_SUGGESTION);
        } finally {
            GeneralUtilities.attemptClose(fileReader);
        }
    }

    /**
     * Returns the annotation parser used for the record so callers can inspect it, or null for a
     * contig record, which is added without annotation parsing. The molecule type is compulsory
     * and must name a nucleotide or protein type, or the import fails.
     */
    GenBankXmlAnnotationElementParser importElement(Element element, String root, ImportCallback callback) throws DocumentImportException {
        AbstractGenbankDocument doc;

        Element moleculeTypeElement = element.getChild(root + "Seq_moltype");
        String moleculeType = AbstractGenbankDocument.getMolTypeFromElement(moleculeTypeElement);
        if(moleculeType == null) {
            throw new DocumentImportException("Document had no moltype element; this element is compulsory");
        }
        // Nucleotide types match by substring after upper-casing, so e.g. "mRNA" becomes "MRNA",
        // contains "RNA" and is imported as a nucleotide; protein types must equal "AA" or
        // "PEPTIDE".
        moleculeType = moleculeType.toUpperCase();
        if(moleculeType.contains("DNA") || moleculeType.contains("RNA") || moleculeType.contains("GENETIC")) {
            // A record with a Seq_contig child is wrapped as a summary document, tagged with the
            // NCBI nucleotide service as its source and added directly.
            if(element.getChild(root + "Seq_contig") != null) {
                boolean isProtein = false; // Not proteins; use AminoAcidGenbank instead
                AnnotatedPluginDocument topLevelWrapper = wrapDocument(new NucleotideSummaryGenbankDocument(element, -1, isProtein));
                topLevelWrapper.setSourceService((DatabaseService) PluginUtilities.getGeneiousService("NCBI_nucleotide_gbc"));
                callback.addDocument(topLevelWrapper);
                return null;
            } else {
                boolean isProtein = false; // Not proteins; use AminoAcidGenbank instead
                doc = new NucleotideGenbankDocument(element, -1, isProtein);
            }
        } else if(moleculeType.equalsIgnoreCase("AA") || moleculeType.equalsIgnoreCase("PEPTIDE")) {
            doc = new AminoAcidGenbankDocument(element, -1, false);
        } else {
            throw new DocumentImportException("Unrecognized molecule type: "+moleculeType);
        }

        // The parser needs the sequence length and accession, so the document is built first;
        // non-fatal annotation problems are shown before the document goes to the callback.
        GenBankXmlAnnotationElementParser parser = new GenBankXmlAnnotationElementParser(doc.getSequenceLength(), root, doc.getAccession());
        doc.parseAnnotations(parser, new ArrayList<String>());
        parser.showNonFatalErrorMessage();
        callback.addDocument(doc);
        return parser;
    }



    /**
     * Package-private step that wraps a raw document for the callback; only the contig branch uses
     * it.
     */
    AnnotatedPluginDocument wrapDocument(AbstractGenbankDocument doc) {
        return DocumentUtilities.createAnnotatedPluginDocument(doc);
    }
}
