/*
 * Captures which feature codes are enabled and which pipeline ids are associated with one
 * organization, using three server calls made through the connection. The organization details are
 * fetched first because the pipeline associations are looked up by the organization's profile id.
 * After loading, both queries are plain set membership checks on this fixed snapshot.
 */
package com.nordedex.plugins.cloud.client.nucleus;

import com.nordedex.nucleus.rest.client.NucleusClient;
import com.nordedex.nucleus.rest.model.OrganizationDetails;
import com.nordedex.nucleus.rest.model.OrganizationFeatureData;
import com.nordedex.plugins.cloud.client.CloudSession.CloudCall;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;

import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public class OrganizationAccess {
    /**
     * Holds only codes whose enabled flag was true; disabled features are absent and report false.
     */
    private final Set<String> features;
    /**
     * Holds the keys of the association map returned by the server; its values are discarded.
     */
    private final Set<String> pipelineIds;

    private OrganizationAccess(Set<String> features, Set<String> pipelineIds) {
        this.features = features;
        this.pipelineIds = pipelineIds;
    }

    public boolean hasFeature(String featureCode) {
        return features.contains(featureCode);
    }

    public boolean isPipelineAssociated(String pipelineId) {
        return pipelineIds.contains(pipelineId);
    }

    /**
     * The calls run in order, and an exception from any of them propagates, so no partially filled
     * instance is returned.
     */
    public static OrganizationAccess load(UUID uuid, NucleusCloudConnection connection, NucleusClient client) throws ClientException {
        OrganizationDetails organizationDetails = connection.call((CloudCall<OrganizationDetails>) () -> client.organizationManagementApi().getOrganization(uuid).getData());

        // Collecting into a set removes duplicate codes.
        Set<String> enabledFeatures = connection.call((CloudCall<Set<String>>) () -> client.featuresApi().getFeaturesForOrganization(uuid).getData().stream()
                .filter(OrganizationFeatureData::getEnabled)
                .map(OrganizationFeatureData::getCode)
                .collect(Collectors.toSet()));

        // Depends on the details fetched first, so this call cannot be reordered before it.
        Set<String> pipelineIds = connection.call((CloudCall<Set<String>>) () -> client.jobApi().getOrganizationProfilePipelineAssociations(
                organizationDetails.getOrganizationProfile().getId()).getData().keySet());

        return new OrganizationAccess(enabledFeatures, pipelineIds);
    }
}
