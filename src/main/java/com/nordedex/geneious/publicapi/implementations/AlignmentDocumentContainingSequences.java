/*
 * An alignment document whose sequences come from the stored text of the file it was imported
 * from, held in an ImportedFileOriginalText. Serialisation writes only the name, the creation time
 * and that source; fromXML reads them back and then passes this object as the BlockReaderCallback
 * to source.get, so the alignment is rebuilt by re-parsing the text, which calls
 * setAlignedSequences. Export copies the stored text unchanged, so it is offered only when the
 * requested format matches the format the text came in. Until the sequences are set,
 * getSequenceAsJeblSequence and getNumberOfSequences report two empty placeholder sequences.
 */
package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.ExportableDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jebl.evolution.sequences.BasicSequence;
import jebl.evolution.sequences.Sequence;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.taxa.Taxon;
import jebl.evolution.trees.Tree;

import org.jdom.Element;

/**
 * An alignment document that keeps the original text of the file it was imported from,
 * so the alignment can be re-read from that text and exported again in its original format.
 *
 */
public class AlignmentDocumentContainingSequences extends SequenceAlignmentDocument implements ExportableDocument, PluginDocument, ImportedFileOriginalText.BlockReaderCallback {

    /**
     * Used before fromXML, so every field stays null until it runs.
     */
    @SuppressWarnings("unused") // For XMLSerializable
    public AlignmentDocumentContainingSequences() {
    }

    /**
     * Filled by the constructor or by setAlignedSequences during fromXML; null when re-parsing
     * produced nothing.
     */
    private List<Sequence> alignedSequences;
    private String name;
    private Date created;
    private ImportedFileOriginalText source = null;

    public AlignmentDocumentContainingSequences(final List<Sequence> alignedSequences, final String name, final Date created, final String sourceFormat, final String sourceText, final int ordinalNumber) {
        this.alignedSequences = alignedSequences;
        this.name = name;
        this.created = created;
        // Goes through the factory, so the text must pass its XML character check or construction
        // throws.
        this.source = ImportedFileOriginalText.Factory.create(sourceFormat, sourceText, ordinalNumber);
    }

    /**
     * Only NEXUS and PILEUP can be exported, and only when the source text has that same format; a
     * document with no source exports nothing.
     */
    public boolean canExport(Format format) {
        if(source == null) {
            return false;
        }
        switch(format) {
            case NEXUS:
                return source.getSourceFormat().equals(ImportedFileOriginalTextImplementation.NEXUS_FORMAT);
            case PILEUP:
                return source.getSourceFormat().equals(ImportedFileOriginalTextImplementation.PILEUP_FORMAT);
            default:
                return false;
        }
    }

    public boolean export(Format format, OutputStream stream) throws IOException {
        if(!canExport(format)) {
            return false;
        }
        // No charset is given, so the platform default encoding is used; closing the writer also
        // closes the caller's stream.
        OutputStreamWriter writer = new OutputStreamWriter(stream);
        writer.write(source.getSourceText());
        writer.close();
        return true;
    }

    /**
     * Converts one aligned row into a nucleotide or amino acid sequence document with any
     * annotations stored on it. A row without a taxon gets a name from its list position, for
     * example "Primers sequence 2" for the third row of a document named "Primers".
     */
    @Override
    public SequenceDocument getSequence(int i) {
        List<SequenceAnnotation> annotations = null;
        Sequence jeblSequence = getSequenceAsJeblSequence(i);
        String name;
        if(jeblSequence.getTaxon() != null) {
            name = jeblSequence.getTaxon().getName();
        } else {
            name = this.name + " sequence "+ alignedSequences.indexOf(jeblSequence);
        }
        DefaultSequenceDocument sequenceDocument = null;
        //noinspection unchecked
        annotations = (List<SequenceAnnotation>)jeblSequence.getAttribute("annotations");
        if(annotations == null) {
            annotations = Collections.emptyList();
        }
        if(jeblSequence.getSequenceType() == SequenceType.NUCLEOTIDE) {
            sequenceDocument = new DefaultNucleotideSequence(name, "", jeblSequence.getString(), getCreationDate());
        } else if(jeblSequence.getSequenceType() == SequenceType.AMINO_ACID) {
            sequenceDocument = new DefaultAminoAcidSequence(name, "", jeblSequence.getString(), getCreationDate());
        } else {
            assert false;
        }
        if(annotations != null) {
            for (SequenceAnnotation annotation : annotations) {
                sequenceDocument.addSequenceAnnotation(annotation);
            }
        }
        return sequenceDocument;
    }

    /**
     * A null list means the alignment could not be rebuilt, so a placeholder row is returned: an
     * empty nucleotide sequence named "Sequence 1" for index 0, "Sequence 2" for index 1.
     */
    public Sequence getSequenceAsJeblSequence(int i) {
        // XMLSerializable requires that we have a constructor with no arguments, but all our code
        // assumes that the list of sequences will never be null.
        if(alignedSequences == null) {
            return new BasicSequence(SequenceType.NUCLEOTIDE, Taxon.getTaxon("Sequence "+(i+1)), "");    
        }
        return alignedSequences.get(i);
    }

    @Override
    public int getNumberOfSequences() {
        if(alignedSequences == null) {
            // Matches the two placeholder rows produced above while no sequences are loaded.
            return 2;
        }
        return alignedSequences.size();
    }

    public URN getURN() {
        return null;
    }

    public Date getCreationDate() {
        return created;
    }

    /**
     * Writes the creation time as milliseconds since the epoch, which fromXML parses back with
     * Long.parseLong; source.addTo appends the original text block.
     */
    public Element toXML() {
        Element e = new Element("AlignmentDocumentContainingSequences");
        e.addContent(new Element("name").setText(name));
        e.addContent(new Element("date").setText(""+created.getTime()));
        assert source != null;
        source.addTo(e);
        return e;
    }

    /**
     * Implements BlockReaderCallback so fromXML can re-read the alignment: trees are declined and
     * only aligned sequences are taken.
     */
    public boolean wantTrees() {
        return false;
    }

    @SuppressWarnings("RedundantMethodOverride")
    public void setTrees(List<? extends Tree> trees) {
        // We don't need to do anything;
    }

    public boolean wantAlign() {
        return true;
    }

    public void setAlignedSequences(List<Sequence> sequences) {
        alignedSequences = sequences;
    }

    /**
     * Order matters: name and date first, then the source is rebuilt from the element, and only
     * then does source.get parse the text and call setAlignedSequences on this object.
     */
    public void fromXML(Element e) throws XMLSerializationException {
        name = e.getChildText("name");
        String dateText = e.getChildText("date");
        if(dateText != null) {
            try{
                long date = Long.parseLong(dateText);
                // A date that does not parse as a number leaves created as it was.
                created = new Date(date);
            } catch(NumberFormatException ex) {
            }
        }
        // The factory's element path returns null when there is no "OriginalSource" child.
        source = ImportedFileOriginalText.Factory.create(e);
        assert source != null;
        try{
            source.get(this);
        } catch(DocumentImportException ex) {
            // Parse failures surface as XMLSerializationException, since fromXML may only throw
            // that type.
            throw new XMLSerializationException(ex);
        }
    }

    public List<DocumentField> getDisplayableFields() {
        return Collections.emptyList();
    }

    @Override
    public Object getFieldValue(String id) {
        return null;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDescription() {
        return null;
    }

    @Override
    public String toHTML() {
        StringBuilder sb = new StringBuilder();
        // A null sequence list means re-parsing failed, so a notice is put ahead of the normal
        // HTML.
        if(alignedSequences == null) {
            sb.append("<p>This sequence cannot be displayed because of an error.  " +
                    "Please export this sequence in Geneious format and send the file to " +
                    "support@software.example so that we can resolve the problem." +
                    "</p>");
        }
        sb.append(super.toHTML());
        return sb.toString();
    }

}
