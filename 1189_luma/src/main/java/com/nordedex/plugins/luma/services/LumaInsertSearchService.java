/*
 * Supplies the Inserts table query for the shared table search that TableSearchService runs.
 */
package com.nordedex.plugins.luma.services;

/**
 * A DatabaseService for Insert entities:
 * Fields for the DatabasePages:
 * <ul>
 *     <li>Name</li>
 *     <li>RegistrationID</li>
 *     <li>MaterialID</li>
 * </ul>
 */
public class LumaInsertSearchService extends TableSearchService {
    public LumaInsertSearchService(String dataSourceId, String name) {
        super(dataSourceId, name);
    }

    /**
     * Matches inserts whose lowercased material id, name or sequence contains searchText, which is
     * lowercased and quote-doubled by the caller. Rows come back ordered by registrationId, and an
     * empty text matches every non-null value.
     */
    String getQueryString(String searchText) {
        return "select inserts.name as name, inserts.registration_id as registrationId, inserts.primary_material_id as materialId, inserts.sequence_json as sequenceJson from Inserts inserts\n" +
                "where lower(inserts.primary_material_id) like '%" + searchText + "%' or \n" +
                "lower(inserts.name) like '%" + searchText + "%' or\n" +
                "lower(inserts.sequence) like '%" + searchText + "%'\n" +
                "order by registrationId";
    }
}
