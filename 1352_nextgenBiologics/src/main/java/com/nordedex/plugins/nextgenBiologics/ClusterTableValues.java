/*
 * Carries four cluster table fields between a SingleTableDocument and the code that compares or
 * writes them. It reads them from a table's field values, writes them back with apply, and
 * compares two instances with sameAs, where an unset (null) field matches anything.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.common.documents.tables.SingleTableDocument;
import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;

import java.util.List;
import java.util.Objects;

/**
 * Stores the field values that are set on a cluster table document.
 */
public class ClusterTableValues {

    /**
     * The fields are boxed or reference types, so null can mean unset. apply and sameAs both rely
     * on that.
     */
    private final Boolean isGeneCluster;
    private final List<String> clusteredRegions;
    private final Integer inexactClusterPercent;
    private final String valueType;

    /**
     * The boolean and int arguments box to non-null values, so isGeneCluster and
     * inexactClusterPercent are always set by this constructor.
     */
    public ClusterTableValues(boolean isGeneCluster, List<String> clusteredRegions, int inexactClusterPercent, String valueType) {
        this.isGeneCluster = isGeneCluster;
        this.clusteredRegions = clusteredRegions;
        this.inexactClusterPercent = inexactClusterPercent;
        this.valueType = valueType;
    }

    /**
     * A null table leaves the three fields read from it null but still keeps the given percent.
     * The casts assume the stored field values have these types.
     */
    public ClusterTableValues(SingleTableDocument table, Integer inexactClusterPercent) {
        if (table != null) {
            clusteredRegions = (List<String>)table.getFieldValue("clusteredRegions");
            isGeneCluster = (Boolean) table.getFieldValue("isGeneCluster");
            valueType = (String) table.getFieldValue("valueType");
        } else {
            clusteredRegions = null;
            isGeneCluster = null;
            valueType = null;
        }
        this.inexactClusterPercent = inexactClusterPercent;
    }

    public ClusterTableValues(SingleTableDocument table) {
        // This overload reads the percent from the table itself, so unlike the two-argument form
        // it needs a non-null table.
        this(table, (Integer)table.getFieldValue("inexactClusterPercent"));
    }

    public void apply(SingleTableDocument table) {
        if (table instanceof AbstractPluginDocument) {
            AbstractPluginDocument document = (AbstractPluginDocument)table;
            // isGeneCluster is written even when null, while the other three are written only when
            // set. So apply leaves an existing table value for those three untouched whenever this
            // instance holds null.
            document.setFieldValue("isGeneCluster", isGeneCluster);
            if (clusteredRegions != null) {
                document.setFieldValue("clusteredRegions", clusteredRegions);
            }
            if (inexactClusterPercent != null) {
                document.setFieldValue("inexactClusterPercent", inexactClusterPercent);
            }
            if (valueType != null) {
                document.setFieldValue("valueType", valueType);
            }
        } else {
            // Only AbstractPluginDocument instances can take field values, so any other table type
            // is rejected.
            throw new IllegalArgumentException("table must be a NextgenBiologicsSummary or GeneralTableDocument, but got " + table.getClass());
        }
    }

    /**
     * A looser relation than equals, because a null on either side matches. It is not transitive:
     * percents 90, null and 80 give A matching B and B matching C, but not A matching C.
     */
    public boolean sameAs(Object compareTo) {
        if (this == compareTo) return true;
        if (compareTo == null || getClass() != compareTo.getClass()) return false;
        ClusterTableValues other = (ClusterTableValues)compareTo;
        return sameOrUnset(this.isGeneCluster, other.isGeneCluster) &&
                sameOrUnset(this.clusteredRegions, other.clusteredRegions) &&
                sameOrUnset(this.inexactClusterPercent, other.inexactClusterPercent) &&
                sameOrUnset(this.valueType, other.valueType);
    }

    private boolean sameOrUnset(Object objA, Object objB) {
        return Objects.equals(objA, objB) || Objects.isNull(objA) || Objects.isNull(objB);
    }
}
