/*
 * Loads an organization's enabled feature codes and its profile's pipeline associations from the
 * cloud service, then answers membership questions about them. load makes three calls in order,
 * and the last call needs the profile id from the organization fetched first. The sets are not
 * refreshed after load.
 */
package com.nordedex.plugins.cloud.client.nucleus;

import com.nordedex.nucleus.rest.client.NucleusClient;
import com.nordedex.nucleus.rest.model.OrganizationDetails;
import com.nordedex.nucleus.rest.model.OrganizationFeatureData;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;

import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public class OrganizationFeatures {

    /**
     * Codes of features the service reports as enabled; load filters out disabled ones.
     */
    private final Set<String> enabledFeatures;
    /**
     * Pipeline ids, taken from the keys of the association map for the organization's profile.
     */
    private final Set<String> pipelineAssociations;

    private OrganizationFeatures(Set<String> enabledFeatures, Set<String> pipelineAssociations) {
        this.enabledFeatures = enabledFeatures;
        this.pipelineAssociations = pipelineAssociations;
    }

    public boolean hasFeature(String featureCode) {
        return enabledFeatures.contains(featureCode);
    }

    public boolean hasPipelineAssociation(String pipelineId) {
        return pipelineAssociations.contains(pipelineId);
    }

    /**
     * Any failing call throws out of connection.call, and no object is built.
     */
    public static OrganizationFeatures load(UUID organizationId, NucleusCloudConnection connection, NucleusClient client) throws ClientException {

        OrganizationDetails organization = connection.call(() -> {
            return client.organizationManagementApi().getOrganization(organizationId).getData();
        });
        
        Set<String> features = connection.call(() -> {
            return client.featuresApi().getFeaturesForOrganization(organizationId).getData().stream()
                    .filter(OrganizationFeatureData::getEnabled)
                    .map(OrganizationFeatureData::getCode)
                    .collect(Collectors.toSet());
        });
        
        Set<String> pipelineIds = connection.call(() -> {
            // Uses the organization fetched above, so this call must come after it.
            return client.jobApi().getOrganizationProfilePipelineAssociations(organization.getOrganizationProfile().getId()).getData().keySet();
        });

        return new OrganizationFeatures(features, pipelineIds);
    }


}
