/*
 * Looks up the application and data source ids by running two public GraphQL queries in sequence
 * on a new thread. The first query finds the latest application version for the configured app
 * shortcode. Its version id feeds the second query, which finds the data source with the
 * configured name. The result is delivered through the returned future, which holds the
 * application id and the data source id.
 */
package com.nordedex.plugins.luma.session.oauth;

import com.nordedex.plugins.luma.LumaApiClient;
import com.nordedex.plugins.luma.LumaPreferences;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.concurrent.CompletableFuture;

public class GraphQLApplicationInfoSource implements ApplicationInfoSource {
    @Override
    public CompletableFuture<ApplicationInfo> fetch() {
        final CompletableFuture<ApplicationInfo> promise = new CompletableFuture<>();
        new Thread(() -> {
            try {
                final ObjectMapper objectMapper = new ObjectMapper();
                // Only the first entry of the returned list is used; if several versions come
                // back, the rest are ignored.
                final JsonNode applicationRoot = objectMapper.readTree(LumaApiClient.queryPublicGraphQL(buildLatestVersionQuery(), String.class));
                final String applicationVersionId = applicationRoot.get("data").get("latestApplicationVersionsWithDrafts").get("data").get(0).get("applicationVersionId").asText();
                final String applicationId = applicationRoot.get("data").get("latestApplicationVersionsWithDrafts").get("data").get(0).get("applicationId").asText();
                final JsonNode dataSourceRoot = objectMapper.readTree(LumaApiClient.queryPublicGraphQL(buildDataSourceQuery(applicationVersionId), String.class));
                final String dataSourceId = dataSourceRoot.get("data").get("dataSources").get("data").get(0).get("id").asText();
                final String resourceUrl = "";
                final ApplicationInfo applicationInfo = new ApplicationInfo(applicationId, dataSourceId, resourceUrl);
                promise.complete(applicationInfo);
            } catch (JsonProcessingException e) {
                promise.completeExceptionally(e);
            }
        }).start();
        return promise;
    }

    private String buildLatestVersionQuery() {
        // Builds the JSON request body by hand. The GraphQL text is itself a JSON string, so
        // newlines and inner quotes are written as escape sequences. The shortcode is spliced into
        // the query text rather than passed through the variables object.
        return "{\"query\":\"query ExampleQuery {\\n" +
                "  latestApplicationVersionsWithDrafts(shortcode: \\\"" + LumaPreferences.getAppShortcode() +
                "\\\") {\\n" +
                "    data {\\n" +
                "      applicationVersionId\\n" +
                " applicationId\\n" +
                "    }\\n" +
                "  }\\n" +
                "}\",\"variables\":{\"shortcode\":null}}";
    }

    private String buildDataSourceQuery(String applicationVersionId) {
        // Builds the same kind of hand-made body, with the datasource name and the version id
        // inlined as quoted string arguments.
        return "{\"query\":\"query DataSources {\\n" +
                "    dataSources(\\n" +
                "        name: \\\"" + LumaPreferences.getDatasource() + "\\\"\\n" +
                "        applicationVersionId: \\\"" + applicationVersionId + "\\\"\\n" +
                "    ) {\\n" +
                "        data {\\n" +
                "            id\\n" +
                "        }\\n" +
                "    }\\n" +
                "}\",\"variables\":{}}";
    }
}
