/*
 * Keeps a GenBank sequence document together with a pluggable strategy object that splits it into
 * contigs. The strategy is passed to the constructor or, when loading from XML, recreated by
 * reflection from the class name that toXML writes, with ContigContigGetter used when no name is
 * stored. The resulting ContigSource is cached in a field. fromXML fills it right after the
 * superclass restores the document, getContigs2 fills it on first use, and getContigAnnotations
 * exposes its annotations.
 */
package com.nordedex.plugins.ncbi.documents;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.plugins.ncbi.contig.ContigInterval;
import com.nordedex.plugins.ncbi.contig.ContigSource;
import com.nordedex.utilities.Utils;

import java.util.Date;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * A GenBank document that represents a sequence that can be broken down into multiple contigs.
 */
public abstract class GenBankContigSequence extends GenBankSequenceDocument {
    /**
     * Cached contig breakdown; null means it has not been computed yet, which is the state after
     * either constructor.
     */
    private ContigSource contigs;
    private ContigGetter contigGetter;

    public GenBankContigSequence(String definition, CharSequence sequence, Date creationDate, ContigGetter contigGetter) throws ContigInterval.DodgyContentException {
        // A null sequence is passed on as an empty string.
        super(definition, sequence != null ? sequence : "", creationDate);
        this.contigGetter = contigGetter;
    }

    public GenBankContigSequence() {
        super();
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        // The getter must be restored before computeContigs runs, and computeContigs runs only
        // after super.fromXML so that it reads the restored document.
        contigGetter = readContigGetter(element);
        super.fromXML(element);
        contigs = computeContigs();
    }

    private ContigGetter readContigGetter(Element element) throws XMLSerializationException {
        String contigGetter = element.getChildText("contigGetter");
        if(contigGetter != null) {
            try {
                // The named class needs an accessible no-argument constructor; each reflection
                // failure is rethrown as an XMLSerializationException.
                return ((Class<ContigGetter>)Class.forName(contigGetter)).newInstance();
            } catch (ClassNotFoundException e) {
                throw new XMLSerializationException(e);
            } catch (InstantiationException e) {
                throw new XMLSerializationException(e);
            } catch (IllegalAccessException e) {
                throw new XMLSerializationException(e);
            }
        } else {
            // Used when the XML has no contigGetter child.
            return new ContigContigGetter();
        }
    }

    @Override
    public Geneious.MajorVersion getVersionSupport(XMLSerializable.VersionSupportType versionType) {
        Geneious.MajorVersion version6_0 = Geneious.MajorVersion.Version6_0;
        // Reports at least Version6_0, or the superclass's answer if that is higher.
        return Geneious.MajorVersion.max(new Geneious.MajorVersion[]{version6_0, super.getVersionSupport(versionType)});
    }

    @Override
    public Element toXML(Geneious.MajorVersion majorVersion, ProgressListener listener) {
        Element element = super.toXML(majorVersion, listener);
        // Stores the getter's class name so that readContigGetter can rebuild it; this requires
        // contigGetter to be non-null.
        Utils.addTextChild(element, "contigGetter", contigGetter.getClass().getName());
        return element;
    }

    /**
     * If contigs have not been initialised and cached already, calls {@link #computeContigs()}.
     */
    public ContigSource getContigs2() {
        if(contigs == null) {
            contigs = computeContigs();
        }
        return contigs;
    }

    /**
     * Computes the contigs using the contig getter.
     */
    protected ContigSource computeContigs() throws IllegalArgumentException {
        return contigGetter.getContigs(this);
    }

    public List<SequenceAnnotation> getContigAnnotations() {
        return getContigs2().getAnnotations();
    }

    public static class ContigContigGetter implements ContigGetter {
        @Override
        public ContigSource getContigs(GenBankContigSequence sequence) throws IllegalArgumentException {
            return ((ContigSource.ContigIntervalSource) null).fromSequence(sequence);
        }
    }

    public static class WgsContigGetter implements ContigGetter {

        @Override
        public ContigSource getContigs(GenBankContigSequence sequence) throws IllegalArgumentException {
            // Unlike ContigContigGetter, this getter builds a GenBankContigSource, which is the
            // only kind that countContigIntervals in subclasses counts interval by interval.
            return ContigSource.GenBankContigSource.create(sequence);
        }
    }

    public ContigGetter getContigGetter() {
        return contigGetter;
    }

    public interface ContigGetter {
        ContigSource getContigs(GenBankContigSequence genBankContigSequence) throws IllegalArgumentException;
    }
}
