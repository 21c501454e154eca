/*
 * Searches the constructs table for the search text as a case-insensitive substring of the primary
 * material id, name or raw sequence, ordered by registration id.
 */
package com.nordedex.plugins.luma.services;

public class LumaConstructSearchService extends TableSearchService {
    public LumaConstructSearchService(String serviceSubTypeId, String serviceName) {
        super(serviceSubTypeId, serviceName);
    }

    @Override
    String buildQuery(String text) {
        // The text arrives already lowercased with quotes doubled, so it is pasted straight into
        // each LIKE pattern.
        return "select constructs.name as name, constructs.registration_id as registrationId, constructs.primary_material_id as materialId, constructs.sequence_json as sequenceJson from Constructs constructs\n" +
                "where lower(constructs.primary_material_id) like '%" + text + "%' or \n" +
                "lower(constructs.name) like '%" + text + "%' or\n" +
                "lower(constructs.sequence) like '%" + text + "%'\n" +
                "order by registrationId";
    }
}
