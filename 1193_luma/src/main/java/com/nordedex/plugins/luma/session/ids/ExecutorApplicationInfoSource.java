/*
 * Looks up the Luma application and data-source ids with two GraphQL queries run on the given
 * executor. The first finds the latest application version for the configured shortcode, and its
 * version id feeds the second, which finds the data source with the configured name. Checked
 * failures are wrapped in CompletionException so the returned future completes exceptionally.
 */
package com.nordedex.plugins.luma.session.ids;

import com.nordedex.plugins.luma.LumaAPIServerStatusException;
import com.nordedex.plugins.luma.LumaApiQueries;
import com.nordedex.plugins.luma.LumaSettings;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;

public class ExecutorApplicationInfoSource implements ApplicationInfoSource {

    private final Executor executor;

    public ExecutorApplicationInfoSource(Executor executor) {
        this.executor = executor;
    }

    @Override
    public CompletableFuture<ApplicationInfo> fetchApplicationInfo() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                ObjectMapper mapper = new ObjectMapper();
                JsonNode applicationInfoResponse = mapper.readTree(LumaApiQueries.runQuery(buildLatestVersionQuery(), String.class));
                // Takes the first entry of the result array; if the array is empty or a field is
                // missing, Jackson returns null and the next call throws a NullPointerException,
                // which also fails the future.
                String applicationVersionId = applicationInfoResponse
                        .get("data").get("latestApplicationVersionsWithDrafts")
                        .get("data").get(0)
                        .get("applicationVersionId").asText();
                String applicationId = applicationInfoResponse
                        .get("data").get("latestApplicationVersionsWithDrafts")
                        .get("data").get(0)
                        .get("applicationId").asText();
                JsonNode dataSourceResponse = mapper.readTree(LumaApiQueries.runQuery(buildDataSourcesQuery(applicationVersionId), String.class));
                String dataSourceId = dataSourceResponse
                        .get("data").get("dataSources")
                        .get("data").get(0)
                        .get("id").asText();
                return new ApplicationInfo(applicationId, dataSourceId, "");
            } catch (JsonProcessingException | LumaAPIServerStatusException e) {
                // CompletableFuture.get reports the wrapped exception as the cause of its
                // ExecutionException, which ApiKeySession unwraps for its message.
                throw new CompletionException(e);
            }
        }, executor);
    }

    /**
     * Builds the JSON request body by hand, with the shortcode spliced between escaped quotes in
     * the query text and the escaped newlines becoming line breaks in the query; the variables
     * entry is not used by that text.
     */
    private String buildLatestVersionQuery() {
        return "{\"query\":\"query ExampleQuery {\\n  " +
                "latestApplicationVersionsWithDrafts(shortcode: \\\"" +
                LumaSettings.getApplicationShortcode() +
                "\\\") {\\n    data {\\n      applicationVersionId\\n " +
                "applicationId\\n    }\\n  }\\n}\",\"variables\":{\"shortcode\":null}}";
    }

    /**
     * Builds the second request body the same way, splicing in the configured data source name and
     * the version id from the first query.
     */
    private String buildDataSourcesQuery(String applicationVersionId) {
        return "{\"query\":\"query DataSources {\\n    dataSources(\\n        name: \\\"" +
                LumaSettings.getDataSourceName() + "\\\"\\n" +
                "        applicationVersionId: \\\"" +
                applicationVersionId +
                "\\\"\\n    ) {\\n        data {\\n            id\\n        }\\n    }\\n}\",\"variables\":{}}";
    }
}
