/*
 * Carries a summary table's clustering options: the gene-cluster flag, the clustered region names,
 * the inexact cluster percent and the value type. It reads them from, or writes them to, a
 * SingleTableDocument's fields and tests whether two option sets fit each other. A null field
 * stands for an unknown value: it is skipped on write, except the flag, and it matches anything in
 * matches.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.common.documents.tables.SingleTableDocument;
import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;

import java.util.List;
import java.util.Objects;

public class ClusterSettings {
    private final Boolean geneCluster;
    private final List<String> clusteredRegions;
    private final Integer inexactClusterPercent;
    private final String valueType;

    /**
     * The primitive parameters are boxed, so settings built here never have a null flag or
     * percent.
     */
    public ClusterSettings(boolean geneCluster, List<String> clusteredRegions, int inexactClusterPercent, String valueType) {
        this.geneCluster = geneCluster;
        this.clusteredRegions = clusteredRegions;
        this.inexactClusterPercent = inexactClusterPercent;
        this.valueType = valueType;
    }

    /**
     * A null table leaves the three table-read fields null; the percent comes from the argument
     * either way.
     */
    public ClusterSettings(SingleTableDocument table, Integer inexactClusterPercent) {
        if (table != null) {
            this.clusteredRegions = (List<String>) table.getFieldValue("clusteredRegions");
            this.geneCluster = (Boolean) table.getFieldValue("isGeneCluster");
            this.valueType = (String) table.getFieldValue("valueType");
        } else {
            this.clusteredRegions = null;
            this.geneCluster = null;
            this.valueType = null;
        }
        this.inexactClusterPercent = inexactClusterPercent;
    }

    /**
     * Dereferences table before the other constructor's null check, so a null table throws
     * NullPointerException here.
     */
    public ClusterSettings(SingleTableDocument table) {
        this(table, (Integer) table.getFieldValue("inexactClusterPercent"));
    }

    public void applyToDocument(SingleTableDocument table) {
        // The gene flag is written even when null; the other three fields are written only when
        // set.
        if (table instanceof AbstractPluginDocument) {
            ((AbstractPluginDocument)table).setFieldValue("isGeneCluster", this.geneCluster);
            if (clusteredRegions != null) {
                ((AbstractPluginDocument)table).setFieldValue("clusteredRegions", this.clusteredRegions);
            }
            if (inexactClusterPercent != null) {
                ((AbstractPluginDocument)table).setFieldValue("inexactClusterPercent", this.inexactClusterPercent);
            }
            if (valueType != null) {
                ((AbstractPluginDocument)table).setFieldValue("valueType", valueType);
            }
        } else {
            throw new IllegalArgumentException("table must be a NextgenBiologicsSummary or GeneralTableDocument, but got " + table.getClass());
        }
    }

    // fields that are null on either side are treated as matching
    public boolean matches(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ClusterSettings that = (ClusterSettings) o;
        return fieldsEqual(geneCluster, that.geneCluster) && fieldsEqual(clusteredRegions, that.clusteredRegions) && fieldsEqual(inexactClusterPercent, that.inexactClusterPercent) && fieldsEqual(valueType, that.valueType);
    }

    private boolean fieldsEqual(Object x, Object y) {
        // Example: a value type of null matches both "x" and "y", while "x" does not match "y", so
        // matches is not transitive.
        return Objects.equals(x, y) || Objects.isNull(x) || Objects.isNull(y);
    }
}
