/*
 * Looks up the application id and data source id through two chained GraphQL queries sent with
 * LumaApi.postPublicQuery. The first query finds the latest application version for the configured
 * shortcode. The second finds the data source with the configured name within that version. Both
 * queries run on one new thread, and the future completes with the pair (applicationId,
 * dataSourceId).
 */
package com.nordedex.plugins.luma.session.oauth;

import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.plugins.luma.LumaApi;
import com.nordedex.plugins.luma.LumaSettings;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.concurrent.CompletableFuture;

public class GraphQlIdProvider implements ClientIdProvider {
    @Override
    public CompletableFuture<Pair<String, String>> fetchIds() {
        CompletableFuture<Pair<String, String>> fut = new CompletableFuture<>();

        Thread thread = new Thread(() -> {
            try {
                ObjectMapper mapper = new ObjectMapper();
                // The body is requested as a raw String, which Jackson then parses into a tree.
                String json = LumaApi.postPublicQuery(buildLatestVersionQuery(), String.class);
                JsonNode jResponse = mapper.readTree(json);
                // Only entry 0 of the data array is read, at
                // data.latestApplicationVersionsWithDrafts.data[0], so the order of the server's
                // reply decides which version is used.
                String appVersionId = jResponse.get("data").get("latestApplicationVersionsWithDrafts").get("data").get(0).get("applicationVersionId").asText();
                String appId = jResponse.get("data").get("latestApplicationVersionsWithDrafts").get("data").get(0).get("applicationId").asText();

                // The second query needs the version id from the first, so the two calls run one
                // after the other.
                json = LumaApi.postPublicQuery(buildDataSourcesQuery(appVersionId), String.class);
                jResponse = mapper.readTree(json);
                String dataSourceId = jResponse.get("data").get("dataSources").get("data").get(0).get("id").asText();

                fut.complete(new Pair<>(appId, dataSourceId));
            } catch (JsonProcessingException e) {
                // JSON parse errors from either reply fail the future.
                fut.completeExceptionally(e);
            }
        });
        thread.start();
        return fut;
    }

    private String buildLatestVersionQuery() {
        // The GraphQL text sits inside a JSON string, so the Java literal \\\" becomes \" in the
        // JSON body and \\n becomes a newline escape. The shortcode is spliced into the query text
        // directly, and the variables object, with shortcode set to null, does not supply it.
        return "{\"query\":\"query ExampleQuery {\\n" +
                "  latestApplicationVersionsWithDrafts(shortcode: \\\"" + LumaSettings.getAppShortcode() + "\\\")" + " {\\n" +
                "    data {\\n" +
                "      applicationVersionId\\n" +
                " applicationId\\n" +
                "    }\\n" +
                "  }\\n" +
                "}\",\"variables\":{\"shortcode\":null}}";
    }

    /**
     * This query uses the same escaping; the configured data source name and the version id are
     * both spliced into the query text, and the variables object is empty.
     */
    private String buildDataSourcesQuery(String versionId) {
        return "{\"query\":\"query DataSources {\\n" +
                "    dataSources(\\n" +
                "        name: \\\"" + LumaSettings.getDatasource() +
                "\\\"\\n        " +
                "applicationVersionId: \\\""+ versionId + "\\\"\\n" +
                "    ) {\\n" +
                "        data {\\n" +
                "            id\\n" +
                "        }\\n" +
                "    }\\n" +
                "}\"," +
                "\"variables\":{}}";
    }
}
