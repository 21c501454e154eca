/*
 * Holds four clustering settings and copies them between table documents: the gene-cluster flag,
 * the clustered regions, the inexact cluster percent and the value type. The settings are built
 * from explicit values or read from the fields of an existing SingleTableDocument. applyTo writes
 * them back onto a document, which must be an AbstractPluginDocument. sameSettings compares two
 * instances but treats a null field on either side as matching anything.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.common.documents.tables.SingleTableDocument;
import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;

import java.util.List;
import java.util.Objects;

public class ClusterDocumentSettings {
    /**
     * The fields are boxed so that null can mean that a setting was absent from the source
     * document.
     */
    private final Boolean geneCluster;
    private final List<String> clusteredRegions;
    private final Integer inexactClusterPercent;
    private final String valueType;

    public ClusterDocumentSettings(boolean geneCluster, List<String> clusteredRegions, int inexactClusterPercent, String clusterType) {
        this.geneCluster = geneCluster;
        this.clusteredRegions = clusteredRegions;
        this.inexactClusterPercent = inexactClusterPercent;
        this.valueType = clusterType;
    }

    /**
     * A null existing document leaves the regions, flag and value type null. The percent comes
     * from the argument and may also be null.
     */
    public ClusterDocumentSettings(SingleTableDocument existing, Integer inexactClusterPercent) {
        if(existing != null) {
            clusteredRegions = (List<String>) existing.getFieldValue("clusteredRegions");
            geneCluster = (Boolean) existing.getFieldValue("isGeneCluster");
            valueType = (String) existing.getFieldValue("valueType");
        } else {
            clusteredRegions = null;
            geneCluster = null;
            valueType = null;
        }
        this.inexactClusterPercent = inexactClusterPercent;
    }

    public ClusterDocumentSettings(SingleTableDocument existing) {
        // existing must be non-null here, because its field is read before delegating; a null
        // argument throws NullPointerException.
        this(existing, (Integer)existing.getFieldValue("inexactClusterPercent"));
    }

    public void applyTo(SingleTableDocument table) {
        if (!(table instanceof AbstractPluginDocument)) {
            throw new IllegalArgumentException("table must be a NextgenBiologicsSummary or GeneralTableDocument, but got " + table.getClass());
        }
        final AbstractPluginDocument document = (AbstractPluginDocument) table;
        // isGeneCluster is always written, even when it is null. The other three fields are
        // written only when non-null, so the document keeps its previous values for those fields.
        document.setFieldValue("isGeneCluster", geneCluster);

        if(clusteredRegions != null) {
            document.setFieldValue("clusteredRegions", clusteredRegions);
        }
        if(inexactClusterPercent != null) {
            document.setFieldValue("inexactClusterPercent", inexactClusterPercent);
        }
        if(valueType != null) {
            document.setFieldValue("valueType", valueType);
        }
    }

    /**
     * Unlike equals, a null field acts as a wildcard. For example, settings whose percent is null
     * match settings with 80 and also settings with 90, although those two do not match each
     * other.
     */
    public boolean sameSettings(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        ClusterDocumentSettings that = (ClusterDocumentSettings) object;
        return fieldsMatch(this.geneCluster, that.geneCluster) &&
                fieldsMatch(this.clusteredRegions, that.clusteredRegions) &&
                fieldsMatch(this.inexactClusterPercent, that.inexactClusterPercent) &&
                fieldsMatch(this.valueType, that.valueType);
    }

    private boolean fieldsMatch(Object a, Object b) {
        return Objects.equals(a, b) || Objects.isNull(a) || Objects.isNull(b);
    }
}
