/*
 * Searches the vector backbones table for the search text as a case-insensitive substring of the
 * primary material id, name or raw sequence, ordered by registration id.
 */
package com.nordedex.plugins.luma.services;

public class LumaBackboneSearchService extends TableSearchService {
    public LumaBackboneSearchService(String serviceSubTypeId, String serviceName) {
        super(serviceSubTypeId, serviceName);
    }

    @Override
    String buildQuery(String text) {
        // The text arrives already lowercased with quotes doubled, so it is pasted straight into
        // each LIKE pattern.
        return "select backbones.name as name, backbones.registration_id as registrationId, backbones.primary_material_id as materialId, backbones.sequence_json as sequenceJson from Vector_backbones backbones\n" +
                "where lower(backbones.primary_material_id) like '%" + text + "%' or \n" +
                "lower(backbones.name) like '%" + text + "%' or\n" +
                "lower(backbones.sequence) like '%" + text + "%'\n" +
                "order by registrationId";
    }
}
