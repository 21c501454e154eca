/*
 * Supplies the Constructs table query for the shared table search that TableSearchService runs.
 */
package com.nordedex.plugins.luma.services;

/**
 * A DatabaseService for Construct entities:
 * Fields for the DatabasePages:
 * <ul>
 *     <li>Name</li>
 *     <li>RegistrationID</li>
 *     <li>MaterialID</li>
 * </ul>
 */
public class LumaConstructSearchService extends TableSearchService {
    public LumaConstructSearchService(String dataSourceId, String name) {
        super(dataSourceId, name);
    }

    /**
     * Returns four aliased columns for constructs whose lowercased material id, name or sequence
     * contains searchText. searchText comes in lowercased with its quotes doubled. Empty text
     * yields '%%' and so matches every row where one of the three columns is non-null.
     */
    String getQueryString(String searchText) {
        return "select constructs.name as name, constructs.registration_id as registrationId, constructs.primary_material_id as materialId, constructs.sequence_json as sequenceJson from Constructs constructs\n" +
                "where lower(constructs.primary_material_id) like '%" + searchText + "%' or \n" +
                "lower(constructs.name) like '%" + searchText + "%' or\n" +
                "lower(constructs.sequence) like '%" + searchText + "%'\n" +
                "order by registrationId";
    }
}
