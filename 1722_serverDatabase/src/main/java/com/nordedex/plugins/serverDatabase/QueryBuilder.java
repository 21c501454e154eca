package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.URN;

import java.util.List;

/**
 * Builds SQL text and adds its bind values to params in the order their placeholders appear.
 */
public interface QueryBuilder {
    /**
     * @param folderIds must be the full tree of descendants and the top level folder provided
     * @param exclusions urns to exclude
     */
    String buildSelectSql(List<Object> params, boolean directTable, List<Integer> folderIds, URN[] exclusions) throws DatabaseServiceException;
    /**
     * The per-type search value table that buildCondition's alias refers to.
     */
    String getTableName();

    /**
     * Returns a condition on the alias's rows and adds its bind values to params.
     */
    String buildCondition(List<Object> params, String alias) throws DatabaseServiceException;
}
