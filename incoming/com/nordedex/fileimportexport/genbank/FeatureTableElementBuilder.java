package com.nordedex.fileimportexport.genbank;

import com.nordedex.fileimportexport.GenBankIntervalParser;
import com.nordedex.fileimportexport.GenBankXmlAnnotationElementParser;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;

import java.util.Map;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Writes annotations as the feature table of an INSDSeq XML record, the reverse of
 * {@link GenBankXmlAnnotationElementParser}.
 */
public class FeatureTableElementBuilder {

    private FeatureTableElementBuilder() {
    }

    /**
     * @param locus       the record's accession, length and topology, used to write locations
     * @param annotations the annotations to write, in order, each mapped to its join type ("join", "order") or null
     * @param progress    told the share of annotations written; when canceled, the table so far is returned
     * @return the INSDSeq_feature-table element
     */
    public static Element createFeatureTable(LocusInfo locus, Map<SequenceAnnotation, String> annotations, ProgressListener progress) {
        Element table = new Element("INSDSeq_feature-table");
        GenBankIntervalParser locations = new GenBankIntervalParser(locus.getAccession(), locus.getLength());
        int written = 0;
        for (Map.Entry<SequenceAnnotation, String> entry : annotations.entrySet()) {
            if (progress.isCanceled()) {
                break;
            }
            table.addContent(createFeature(entry.getKey(), entry.getValue(), locations));
            written++;
            progress.setProgress((double) written / annotations.size());
        }
        return table;
    }

    private static Element createFeature(SequenceAnnotation annotation, String joinType, GenBankIntervalParser locations) {
        Element feature = new Element("INSDFeature");
        feature.addContent(new Element("INSDFeature_key").setText(annotation.getType().replace(' ', '_')));
        feature.addContent(new Element("INSDFeature_location").setText(locations.getIntervalString(annotation, joinType != null && joinType.length() > 0 ? joinType : null)));
        Element qualifiers = new Element("INSDFeature_quals");
        for (SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
            String name = qualifier.getName();
            // these hold the location, which is written above
            if (name.equals(GenBankXmlAnnotationElementParser.NCBI_JOIN_TYPE) || name.equals(GenBankXmlAnnotationElementParser.FOREIGN_INTERVAL)) {
                continue;
            }
            Element element = new Element("INSDQualifier");
            element.addContent(new Element("INSDQualifier_name").setText(name));
            if (qualifier.getValue() != null && qualifier.getValue().length() > 0) {
                element.addContent(new Element("INSDQualifier_value").setText(qualifier.getValue()));
            }
            qualifiers.addContent(element);
        }
        if (qualifiers.getContentSize() > 0) {
            feature.addContent(qualifiers);
        }
        return feature;
    }
}
