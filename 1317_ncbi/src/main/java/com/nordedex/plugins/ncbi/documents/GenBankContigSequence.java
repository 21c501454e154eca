package com.nordedex.plugins.ncbi.documents;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.plugins.ncbi.contig.ContigAnnotations;
import com.nordedex.plugins.ncbi.contig.ContigParser;
import com.nordedex.utilities.ae;

import java.util.Date;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Base class for GenBank contig sequence documents. Its contig annotations are produced by a
 * {@link ContigGetter} and cached.
 */
public abstract class GenBankContigSequence extends GenBankSequenceDocument {

    private ContigAnnotations contigs;

    /**
     * Serialized by class name, so it can be recreated in {@link #fromXML(Element)}.
     */
    private ContigGetter contigGetter;

    public interface ContigGetter {
        ContigAnnotations getContigs(GenBankContigSequence genbank) throws IllegalArgumentException;
    }

    @SuppressWarnings("UnusedDeclaration")
    public GenBankContigSequence(){
    }

    public GenBankContigSequence(String description, CharSequence sequence, Date creationDate,
                                    ContigGetter getter) throws ContigParser.DodgyContentException {
        super(description, sequence == null ? "" : sequence, creationDate);

        this.contigGetter = getter;
    }

    /**
     * Restores the getter from the "contigGetter" child, then the document, then reads the contigs.
     * @param from the XML document to read from
     * @throws XMLSerializationException if the getter class cannot be instantiated
     */
    @Override
    public void fromXML(Element from) throws XMLSerializationException {
        contigGetter = readContigGetter(from);
        super.fromXML(from);
        contigs = readContigs();
    }

    private ContigGetter readContigGetter(Element from) throws XMLSerializationException {
        String getterName = from.getChildText("contigGetter");
        // Documents saved without a getter use the contig getter
        if (getterName != null) {
            try {
                Class<?> getterClass = Class.forName(getterName);
                return (ContigGetter)getterClass.newInstance();
            } catch (ClassNotFoundException e) {
                throw new XMLSerializationException(e);
            } catch (InstantiationException e) {
                throw new XMLSerializationException(e);
            } catch (IllegalAccessException e) {
                throw new XMLSerializationException(e);
            }
        } else {
            return new ContigContigGetter();
        }
    }

    @Override
    public Geneious.MajorVersion getVersionSupport(XMLSerializable.VersionSupportType what) {
        return Geneious.MajorVersion.max(Geneious.MajorVersion.Version6_0, super.getVersionSupport(what));
    }

    @Override
    public Element toXML(Geneious.MajorVersion majorVersion, ProgressListener progress) {
        Element to = super.toXML(majorVersion, progress);
        ae.a(to, "contigGetter", contigGetter.getClass().getName());
        return to;
    }

    public ContigAnnotations getContigs2(){
        if (contigs == null) {
            contigs = readContigs();
        }
        return contigs;
    }

    /**
     * Reads the contigs of this document with its {@link ContigGetter}.
     * @throws IllegalArgumentException if the getter cannot read them.
     * @return The contig annotations.
     */
    protected ContigAnnotations readContigs() throws IllegalArgumentException {
        return contigGetter.getContigs(this);
    }

    public List<SequenceAnnotation> getContigAnnotations(){
        return getContigs2().getAnnotations();
    }

    /**
     * The default {@link ContigGetter}, used when a document names none.
     */
    public static class ContigContigGetter implements ContigGetter{
        @Override
        public ContigAnnotations getContigs(GenBankContigSequence genbank) throws IllegalArgumentException {
            return ContigAnnotations.AnnotationGroup.forSequence(genbank);
        }
    }

    /**
     * A {@link ContigGetter} for WGS records.
     */
    public static class WgsContigGetter implements ContigGetter {
        @Override
        public ContigAnnotations getContigs(GenBankContigSequence genbank) throws IllegalArgumentException {
            return ContigAnnotations.WgsContigAnnotations.create(genbank);
        }
    }

    /**
     * @return the ContigGetter used to parse this document.
     */
    public ContigGetter getContigGetter() {
        return contigGetter;
    }
}
