/*
 * Supplies the Vector_backbones query for the shared table search that TableSearchService runs.
 */
package com.nordedex.plugins.luma.services;

/**
 * A DatabaseService for Backbone entities:
 * Fields for the DatabasePages:
 * <ul>
 *     <li>Name</li>
 *     <li>RegistrationID</li>
 *     <li>MaterialID</li>
 * </ul>
 */
public class LumaBackboneSearchService extends TableSearchService {
    public LumaBackboneSearchService(String dataSourceId, String name) {
        super(dataSourceId, name);
    }

    /**
     * Selects name, registrationId, materialId and sequenceJson where the lowercased material id,
     * name or sequence contains searchText. The text arrives already lowercased with its quotes
     * doubled. An empty text gives like '%%', which matches every non-null value.
     */
    String getQueryString(String searchText) {
        return "select backbones.name as name, backbones.registration_id as registrationId, backbones.primary_material_id as materialId, backbones.sequence_json as sequenceJson from Vector_backbones backbones\n" +
                "where lower(backbones.primary_material_id) like '%" + searchText + "%' or \n" +
                "lower(backbones.name) like '%" + searchText + "%' or\n" +
                "lower(backbones.sequence) like '%" + searchText + "%'\n" +
                "order by registrationId";
    }
}
