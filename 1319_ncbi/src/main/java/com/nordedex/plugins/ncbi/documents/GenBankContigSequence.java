/*
 * Represents a nucleotide sequence whose contig set is built on demand by a pluggable ContigGetter
 * and then cached. The getter is saved in XML by class name and rebuilt by reflection in fromXML,
 * which also loads the contigs right away. Objects built by the constructor load them lazily on
 * the first getContigs2 call. The two nested getters delegate to ContigSet's ContigLoader and
 * WgsLoader.
 */
package com.nordedex.plugins.ncbi.documents;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.plugins.ncbi.contig.ContigParser;
import com.nordedex.plugins.ncbi.contig.ContigSet;
import com.nordedex.utilities.XmlUtilities;

import java.util.Date;
import java.util.List;

import org.jdom.Element;

// A DNA document whose contigs are loaded later through its ContigGetter.
public class GenBankContigSequence extends GenBankNucleotideSequence {

    /**
     * Cache filled by loadContigs; it stays null until the first load.
     */
    private ContigSet contigs;
    /**
     * Strategy that builds the contig set from this sequence; it is passed this object.
     */
    private ContigGetter contigGetter;

    // The default constructor is needed for fromXML, to work

    public GenBankContigSequence() {
    }

    public GenBankContigSequence(String name, CharSequence basePairs, Date dateOfRetrieval,
                                 ContigGetter contigGetter) throws ContigParser.DodgyContentException {
        // A null sequence is replaced by an empty one.
        super(name, basePairs == null ? "" : basePairs,
                dateOfRetrieval);
        this.contigGetter = contigGetter;
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        // The getter is restored first, and the contigs are loaded only after super.fromXML.
        // loadContigs hands this object to the getter, which needs the restored sequence state.
        contigGetter = readContigGetter(element);
        super.fromXML(element);
        contigs = loadContigs();

    }

    private ContigGetter readContigGetter(Element element) throws XMLSerializationException {
        String contigGetterClassName = element.getChildText("contigGetter");
        if (contigGetterClassName != null) {
            try {
                // The named class needs an accessible no-argument constructor; each reflective
                // failure is wrapped in XMLSerializationException.
                Class<?> ContigGetterClass = Class.forName(contigGetterClassName);
                return (ContigGetter) ContigGetterClass.newInstance();
            } catch (ClassNotFoundException e) {
                throw new XMLSerializationException(e);
            } catch (InstantiationException e) {
                throw new XMLSerializationException(e);
            } catch (IllegalAccessException e) {
                throw new XMLSerializationException(e);
            }
        }
        // With no contigGetter element, the ContigLoader-based getter is used.
        return new ContigContigGetter();
    }

    /**
     * @return this <tt>GenBankContigSequence</tt> represented as XML, including the contig getter's class name.
     */
    @Override
    public Element toXML() {
        Element element = super.toXML();
        // Only the class name is stored, so any state held by a getter instance is not kept across
        // serialization.
        XmlUtilities.addChildElement(element, "contigGetter", contigGetter.getClass().getName());
        return element;
    }

    /**
     * Lazily loads and caches the contigs; later calls return the same set.
     */
    public ContigSet getContigs2() {
        if (contigs == null) {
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

    public static class ContigContigGetter implements ContigGetter {
        public ContigSet getContigs(GenBankContigSequence me) throws IllegalArgumentException {
            return ContigSet.ContigLoader.load(me);
        }
    }

    public static class WgsContigGetter implements ContigGetter {
        public ContigSet getContigs(GenBankContigSequence me) throws IllegalArgumentException {
            return ContigSet.WgsLoader.load(me);
        }
    }

    public ContigGetter getContigGetter() {
        return contigGetter;
    }


    /**
     * Getters restored from XML need a public no-argument constructor, which both nested getters
     * have.
     */
    public static interface ContigGetter {
        public ContigSet getContigs(GenBankContigSequence parent)
                throws IllegalArgumentException;
    }

}
