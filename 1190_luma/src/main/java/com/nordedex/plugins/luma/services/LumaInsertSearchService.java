/*
 * Searches the inserts table for the search text as a case-insensitive substring of the primary
 * material id, name or raw sequence, ordered by registration id.
 */
package com.nordedex.plugins.luma.services;

public class LumaInsertSearchService extends TableSearchService {
    public LumaInsertSearchService(String serviceSubTypeId, String serviceName) {
        super(serviceSubTypeId, serviceName);
    }

    @Override
    String buildQuery(String text) {
        // The text arrives already lowercased with quotes doubled, so it is pasted straight into
        // each LIKE pattern.
        return "select inserts.name as name, inserts.registration_id as registrationId, inserts.primary_material_id as materialId, inserts.sequence_json as sequenceJson from Inserts inserts\n" +
                "where lower(inserts.primary_material_id) like '%" + text + "%' or \n" +
                "lower(inserts.name) like '%" + text + "%' or\n" +
                "lower(inserts.sequence) like '%" + text + "%'\n" +
                "order by registrationId";
    }
}
