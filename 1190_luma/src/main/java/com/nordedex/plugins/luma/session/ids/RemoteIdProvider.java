/*
 * Looks up the application ids over the public GraphQL endpoint, running on the supplied executor.
 * The first query finds the latest application version for the configured shortcode and yields its
 * version id and application id. The second query uses that version id plus the configured data
 * source name to find the data source id. Both calls run in sequence inside one task, so the
 * returned future completes only after both responses are parsed.
 */
package com.nordedex.plugins.luma.session.ids;

import com.nordedex.plugins.luma.LumaAPIServerStatusException;
import com.nordedex.plugins.luma.LumaApi;
import com.nordedex.plugins.luma.LumaSettings;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;

public class RemoteIdProvider implements IdProvider {
    private final Executor executor;

    public RemoteIdProvider(Executor executor) {
        this.executor = executor;
    }

    @Override
    public CompletableFuture<ApplicationIds> fetchIds() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                ObjectMapper objectMapper = new ObjectMapper();

        final String response = LumaApi.postPublicGraphQL(buildLatestVersionQuery(), String.class);
        JsonNode temp = objectMapper.readTree(response);
        // Both ids are taken from the first element of latestApplicationVersionsWithDrafts.data in
        // the same response.
        String applicationVersionId =
                temp.get("data").get("latestApplicationVersionsWithDrafts").get("data").get(0).get("applicationVersionId").asText();
        String applicationId =
                temp.get("data").get("latestApplicationVersionsWithDrafts").get("data").get(0).get("applicationId").asText();

        final String response2 = LumaApi.postPublicGraphQL(buildDataSourcesQuery(applicationVersionId), String.class);
        String dataSourceId =  objectMapper.readTree(response2).get("data").get("dataSources").get("data").get(0).get("id").asText();

        // The third id is always an empty string for this provider.
        return new ApplicationIds(applicationId, dataSourceId, "");

            } catch (JsonProcessingException|LumaAPIServerStatusException e) {
                // Checked exceptions cannot leave the Supplier lambda, so they are wrapped here;
                // the future then completes exceptionally with the original as cause.
                throw new CompletionException(e);
            }
        }, executor);
    }

    /**
     * Builds a JSON request body whose query text embeds the shortcode in escaped quotes; each \\n
     * pair becomes a newline escape inside the JSON string.
     */
    private String buildLatestVersionQuery() {
        return "{\"query\":\"query ExampleQuery {\\n" +
                "  latestApplicationVersionsWithDrafts(shortcode: \\\"" + LumaSettings.getAppShortcode() + "\\\") {\\n" +
                "    data {\\n" +
                "      applicationVersionId\\n applicationId\\n    }\\n" +
                "  }" +
                "\\n}\",\"variables\":{\"shortcode\":null}}";
    }

    private String buildDataSourcesQuery(String applicationVersionId) {
        return "{\"query\":\"query DataSources {\\n" +
                "    dataSources(\\n" +
                "        name: \\\"" + LumaSettings.getDatasource() + "\\\"\\n" +
                "        applicationVersionId: \\\"" + applicationVersionId + "\\\"\\n" +
                "    ) {\\n" +
                "        data {\\n" +
                "            id\\n" +
                "        }\\n" +
                "    }\\n" +
                "}\",\"variables\":{}}";
    }
}
