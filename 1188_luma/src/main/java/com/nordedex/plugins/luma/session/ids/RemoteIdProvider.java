/*
 * Resolves identity ids with two public GraphQL queries run one after the other on the given
 * executor. The first finds the latest application version for the configured shortcode, and the
 * second finds the data source with the configured name within that version. The ids from the
 * first entry of each result go into the returned IdentityInfo.
 */
package com.nordedex.plugins.luma.session.ids;

import com.nordedex.plugins.luma.LumaAPIServerStatusException;
import com.nordedex.plugins.luma.LumaApiClient;
import com.nordedex.plugins.luma.LumaDebugSettings;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;

/**
 * Fetches the application and data-source ids from the Luma API.
 */
public class RemoteIdProvider implements IdProvider {

    private final Executor executor;

    public RemoteIdProvider(Executor executor) {
        this.executor = executor;
    }

    @Override
    public CompletableFuture<IdentityInfo> fetchIds() {
        // The checked exceptions cannot leave the lambda, so they are wrapped in
        // CompletionException; the future then completes exceptionally and get throws
        // ExecutionException with the original cause.
        return CompletableFuture.supplyAsync(() -> {
            try {
                ObjectMapper mapper = new ObjectMapper();
                JsonNode root = mapper.readTree(LumaApiClient.queryPublicGraphQl(buildVersionQuery(), String.class));
                // Both ids come from element 0 of the result list; any further versions are
                // ignored.
                String applicationVersionId = root.get("data").get("latestApplicationVersionsWithDrafts").get("data").get(0)
                        .get("applicationVersionId").asText();
                String applicationId = root.get("data").get("latestApplicationVersionsWithDrafts").get("data").get(0)
                        .get("applicationId").asText();

                // Needs the version id from the first query, so the two requests cannot run in
                // parallel.
                JsonNode res2 = mapper.readTree(LumaApiClient.queryPublicGraphQl(buildDataSourceQuery(applicationVersionId), String.class));
                String dataSourceId = res2.get("data").get("dataSources").get("data").get(0).get("id").asText();
                return new IdentityInfo(applicationId, dataSourceId, "");
            } catch (JsonProcessingException | LumaAPIServerStatusException e) {
                // Wraps the failure so the future completes exceptionally with it as the cause.
                throw new CompletionException(e);
            }
        }, executor);
    }

    private String buildVersionQuery() {
        // A JSON request body: the doubled backslashes become \n and \" in the JSON text, which
        // decode to newlines and to the quotes around the shortcode inside the GraphQL query.
        return "{\"query\":\"query ExampleQuery {\\n  latestApplicationVersionsWithDrafts(shortcode: \\\""
                + LumaDebugSettings.getShortcode()
                + "\\\") {\\n    data {\\n      applicationVersionId\\n applicationId\\n    }\\n  }\\n}\",\"variables\":{\"shortcode\":null}}";
    }

    private String buildDataSourceQuery(String applicationVersionId) {
        // Same escaping as the version query, with both the data source name and the version id
        // placed as quoted GraphQL string arguments.
        return "{\"query\":\"query DataSources {\\n    dataSources(\\n        name: \\\""
                + LumaDebugSettings.getDataSourceName() + "\\\"\\n        applicationVersionId: \\\"" + applicationVersionId
                + "\\\"\\n    ) {\\n        data {\\n            id\\n        }\\n    }\\n}\",\"variables\":{}}";
    }
}
