/*
 * Holds a named set of nucleotide sequences read from a FASTA resource file and exposes them as a
 * sequence list document. The name-and-file constructor reads the file at once. A compressed file
 * is first expanded into a temporary file, then a nucleotide FASTA importer appends each record to
 * the list. A static list builds eight preset sets when the class loads. The XML form carries only
 * the display name and file name, and fromXML sets those two fields without reading any sequences.
 */
package com.nordedex.plugins.bbtools;

import com.nordedex.fileimportexport.fasta.FastaImporter;
import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.CompressionUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jebl.util.ProgressListener;

import org.jdom.Element;

public class BundledAdapters extends AbstractPluginDocument implements SequenceListDocument {

    /**
     * Leaves the name and file name null and the sequence list empty until fromXML sets the two
     * fields.
     */
    public BundledAdapters(){
        
    }
    
    public BundledAdapters(String name, String fileName){
        adapterName = name;
        this.fileName = fileName;

        // Must run after both fields are set, because getFile builds the path from fileName.
        loadSequences();
    }
    private String adapterName;
    private String fileName;
    private List<NucleotideSequenceDocument> nucleotideSequences = new ArrayList<NucleotideSequenceDocument>();
    /**
     * Filled once by the static block below. Each entry reads its file while the class
     * initializes, so a file that cannot be read or imported makes class initialization fail with
     * the wrapped exception.
     */
    static List<BundledAdapters> allAdapters = new ArrayList<BundledAdapters>();
    static {
        allAdapters.add(new BundledAdapters("Illumina Truseq DNA adapters", "truseq.fa.gz"));
        allAdapters.add(new BundledAdapters("Illumina Truseq RNA adapters", "truseq_rna.fa.gz"));
        allAdapters.add(new BundledAdapters("Illumina Nextera adapters", "nextera.fa.gz"));
        allAdapters.add(new BundledAdapters("Illumina Nextera long-mate-pair adapters", "nextera_LMP_adapter.fa.gz"));
        allAdapters.add(new BundledAdapters("Illumina Nextera LMP circularized DNA joiner", "nextera_LMP_linker.fa.gz"));
        allAdapters.add(new BundledAdapters("Illumina PhiX spike-in reference genome", "phix174_ill.ref.fa.gz"));
        allAdapters.add(new BundledAdapters("PhiX library adapters", "phix_adapters.fa.gz"));
        allAdapters.add(new BundledAdapters("All Truseq, Nextera and PhiX adapters", "adapters.fa"));
    }

    /**
     * Collects file names, not display names, in registration order. The LinkedHashSet drops
     * repeats, so the eight distinct presets give eight entries.
     */
    public static Set<String> getAdapterNames() {
        Set<String> adapterNames = new LinkedHashSet<String>();
        for (BundledAdapters adapters : allAdapters) {
            adapterNames.add(adapters.getFileName());
        }
        return adapterNames;
    }

    private void loadSequences(){
         try {
             File file = getFile();

             // When this returns a wrapper, the resource is expanded into a temp file and that
             // copy is imported. Otherwise the resource file itself is imported.
             CompressionUtilities.CompressedFileWrapper compressedFile = CompressionUtilities.getCompressedFile(file);
             if (compressedFile != null) {
                 InputStream in = compressedFile.getUncompressedInputStream(ProgressListener.EMPTY);
                 file = copyToTempFile("temp", in);
                 in.close();
             }
             // The nucleotide alphabet passed here is what the cast in addDocument relies on;
             // records are appended in the order the importer delivers them.
             new FastaImporter(SequenceDocument.Alphabet.NUCLEOTIDE, ImportUtilities.ImportDocumentType.Sequences).importDocuments(file, new DocumentFileImporter.ImportCallback() {
                 @Override
                 public AnnotatedPluginDocument addDocument(PluginDocument document) {
                     nucleotideSequences.add((NucleotideSequenceDocument) document);
                     return null;
                 }

                 @Override
                 public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                     // Any call to this overload aborts the import with an exception.
                     throw new UnsupportedOperationException();
                 }
             }, ProgressListener.EMPTY);
         } catch (IOException e) {
             // I/O and import failures are rethrown unchecked, so the constructor declares no
             // checked exceptions.
             throw new RuntimeException(e);
         } catch (DocumentImportException e) {
             throw new RuntimeException(e);
         }
     }
    
    private static File copyToTempFile(String name, InputStream in) throws IOException {
        File temp = FileUtilities.createTempFile(name, true);

        BufferedOutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(temp));
            // Copies in 1 KB chunks until read returns a non-positive count; with a non-empty
            // buffer that happens only at end of stream.
            byte[] bytes = new byte[1024];
            int read;
            while ((read = in.read(bytes)) > 0) {
                out.write(bytes, 0, read);
            }
            out.close();
            // Nulling out after a successful close keeps the finally block from closing it again.
            // On an exception, both streams are closed there instead.
            out = null;

        } finally {
            GeneralUtilities.attemptClose(out);
            GeneralUtilities.attemptClose(in);
        }

        return temp;
    }

    public String getName() {
        return adapterName;
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public String toHTML() {
        return "";
    }

    @Override
    public Element toXML() {
        // Only the two attributes are stored; the sequences themselves are not serialized.
        Element rootElement = new Element("XMLSerialisableRootElement");
        rootElement.setAttribute("name",adapterName);
        rootElement.setAttribute("fileName",fileName);
        return rootElement;
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        adapterName = element.getAttributeValue("name");
        fileName = element.getAttributeValue("fileName");
    }

    public String getFileName(){
        return fileName;
    }

    public File getFile(){
        // Resolved against the resources directory on every call rather than cached.
        return new File(AbstractBBOptions.getResourcesDirectory(), fileName); 
    }

    @Override
    public List<NucleotideSequenceDocument> getNucleotideSequences() {
        // Returns the internal list itself, so changes made by a caller show up in this document.
        return nucleotideSequences;
    }

    @Override
    public List<AminoAcidSequenceDocument> getAminoAcidSequences() {
        // Amino acid sequences are never held; the result is always empty.
        return Collections.emptyList();
    }
}
