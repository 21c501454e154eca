/*
 * Collects every feature element of a record, turning each into a SequenceAnnotation through a
 * GenBankXmlFeatureParser that is created on the first feature, using the length and accession the
 * suppliers report at that moment.
 */
package unnamed;

import com.nordedex.fileimportexport.genbank.GenBankXmlFeatureParser;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.utilities.Gettable;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

class FeatureHandler extends ElementHandler {
    private final List<SequenceAnnotation> features;

    private final Gettable<Integer> lengthSupplier;
    private final Gettable<String> accessionSupplier;
    /**
     * Built lazily and then reused; reset empties only the feature list, so the parser from the
     * first feature stays in use.
     */
    private GenBankXmlFeatureParser annotationFactory = null;

    FeatureHandler(String localName, Gettable<Integer> lengthSupplier, Gettable<String> accessionSupplier) {
        super(localName, "Feature");
        this.lengthSupplier = lengthSupplier;
        this.accessionSupplier = accessionSupplier;
        this.features = new NullIgnoringList<SequenceAnnotation>(new SequenceAnnotation[0]);
    }

    //features are matched on the name directly, without the "Seq_" prefix
    @Override
    protected boolean matchesName(String name, String suffix) {
        // With name "X" this accepts exactly "XFeature", where the base rule would demand
        // "XSeq_Feature".
        return name.equals(this.name + suffix);
    }

    @Override
    void handleElement(Element element) {
        if(annotationFactory == null) annotationFactory = new GenBankXmlFeatureParser(lengthSupplier.get(), name, accessionSupplier.get());
        features.add(annotationFactory.parseFeature(element));
    }

    List<SequenceAnnotation> getFeatures() {
        // A copy is returned so later additions or a reset do not change the caller's list.
        return new ArrayList<SequenceAnnotation>(features);
    }

    @Override
    void reset() {
        features.clear();
    }
}
