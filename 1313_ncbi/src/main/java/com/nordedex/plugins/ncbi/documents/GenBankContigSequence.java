/*
 * Base for GenBank documents whose contigs come from a pluggable ContigGetter strategy. The getter
 * is given to the constructor or restored from XML by class name, and toXML writes that class name
 * back. The ContigSet is built from this document by the getter and cached: fromXML loads it right
 * away, otherwise getContigs2 loads it on first use, and getContigAnnotations reads its
 * annotations. ContigContigGetter is the default used when XML names no getter; WgsContigGetter
 * builds through ContigSet.ContigAssembler instead.
 */
package com.nordedex.plugins.ncbi.documents;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.plugins.ncbi.contig.ContigInterval;
import com.nordedex.plugins.ncbi.contig.ContigSet;
import com.nordedex.utilities.Utils;

import java.util.Date;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;

public abstract class GenBankContigSequence extends GenBankSequenceDocument {



    /**
     * Cached contig set, null until fromXML or getContigs2 loads it.
     */
    private ContigSet contigs;

    /**
     * Must be non-null before toXML, getContigs2 or loadContigs is called, or they throw
     * NullPointerException.
     */
    private ContigGetter contigGetter;

    @SuppressWarnings("UnusedDeclaration")
    public GenBankContigSequence() {
    }

    public GenBankContigSequence(String description, CharSequence sequence, Date creationDate, ContigGetter contigGetter) throws ContigInterval.DodgyContentException {
        // A null sequence becomes an empty string before it reaches the superclass.
        super(description, sequence == null ? "" : sequence, creationDate);
        this.contigGetter = contigGetter;
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        // The getter is set before the superclass restore runs, and contigs load only after it,
        // since the getter reads this restored document.
        contigGetter = readContigGetter(element);
        super.fromXML(element);
        this.contigs = loadContigs();
    }

    /**
     * Instantiates the getter class named in the element, defaulting to {@link ContigContigGetter}.
     */
    private ContigGetter readContigGetter(Element element) throws XMLSerializationException {
        // Null when the child is absent, which selects the default getter so XML without this
        // element still loads.
        String contigGetterClassName = element.getChildText("contigGetter");
        if(contigGetterClassName != null) {
            try {
                // The class is loaded without initialization, and asSubclass throws
                // ClassCastException when it does not implement ContigGetter.
                Class<? extends ContigGetter> getterClass = Class.forName(contigGetterClassName, false, GenBankContigSequence.class.getClassLoader()).asSubclass(ContigGetter.class);
                // Needs an accessible no-argument constructor; each reflection failure is wrapped
                // in XMLSerializationException.
                return getterClass.newInstance();
            } catch (ClassCastException e) {
                throw new XMLSerializationException(e);
            } catch (ClassNotFoundException e) {
                throw new XMLSerializationException(e);
            } catch (InstantiationException e) {
                throw new XMLSerializationException(e);
            } catch (IllegalAccessException e) {
                throw new XMLSerializationException(e);
            }
        }

        return new ContigContigGetter();
    }

    @Override
    public Geneious.MajorVersion getVersionSupport(XMLSerializable.VersionSupportType versionSupportType) {
        // Requires at least Version6_0, or the superclass's requirement when that is higher.
        return Geneious.MajorVersion.max(new Geneious.MajorVersion[]{Geneious.MajorVersion.Version6_0, super.getVersionSupport(versionSupportType)});
    }

    @Override
    public Element toXML(Geneious.MajorVersion version, ProgressListener progressListener) {
        Element element = super.toXML(version, progressListener);
        // Stores the class name that readContigGetter later instantiates.
        Utils.addTextChild(element, "contigGetter", contigGetter.getClass().getName());
        return element;
    }

    /**
     * Loads on the first call and returns the cached set afterwards; if the getter returns null,
     * nothing is cached and the next call loads again.
     */
    public ContigSet getContigs2() {
        if(contigs == null) {
            contigs = loadContigs();
        }
        return contigs;
    }

    protected ContigSet loadContigs() throws IllegalArgumentException {
        return contigGetter.getContigs(this);
    }

    public List<SequenceAnnotation> getContigAnnotations() {
        return getContigs2().getAnnotations();
    }

    public ContigGetter getContigGetter() {
        return contigGetter;
    }

    /**
     * Default getter, built through ContigSet.ContigFinder.
     */
    public static class ContigContigGetter implements ContigGetter {
        @Override
        public ContigSet getContigs(GenBankContigSequence genBankContigSequence) throws IllegalArgumentException {
            return ContigSet.ContigFinder.createContigSet(genBankContigSequence);
        }
    }

    public static class WgsContigGetter implements ContigGetter {
        @Override
        public ContigSet getContigs(GenBankContigSequence genBankContigSequence) throws IllegalArgumentException {
            return ContigSet.ContigAssembler.createContigSet(genBankContigSequence);
        }
    }

    /**
     * Implementations need an accessible no-argument constructor, because readContigGetter creates
     * them by class name.
     */
    public interface ContigGetter {
        ContigSet getContigs(GenBankContigSequence genBankContigSequence) throws IllegalArgumentException;
    }
}
