/*
 * Looks up the application id and datasource id by running two GraphQL queries in turn on the
 * supplied executor. The first finds the latest application version for the configured shortcode.
 * The second finds the configured datasource within that version. The results are returned as
 * LumaIds with an empty registration id. Parse and server-status errors are wrapped in
 * CompletionException, so the future completes exceptionally.
 */
package com.nordedex.plugins.luma.session.oauth;

import com.nordedex.plugins.luma.LumaAPIServerStatusException;
import com.nordedex.plugins.luma.LumaAPIUtils;
import com.nordedex.plugins.luma.LumaConfig;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;

public class BearerTokenAuthorizedLumaIdEndpoint implements LumaIdEndpoint{

    private final Executor executor;

    public BearerTokenAuthorizedLumaIdEndpoint(Executor executor) {
        this.executor = executor;
    }

    @Override
    public CompletableFuture<LumaIds> retrieveAppAndDatasourceId() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                final ObjectMapper objectMapper = new ObjectMapper();

                JsonNode jsonNode = objectMapper.readTree(LumaAPIUtils.graphQLQuery(getLatestApplicationVersions(), String.class));
                // Only the first entry of the data array is used; if the array is empty, get(0)
                // returns null and the chained get throws NullPointerException, which also fails
                // the future.
                final String applicationVersion =jsonNode.get("data").get("latestApplicationVersionsWithDrafts").get("data").get(0).get("applicationVersionId").asText();
                final String applicationId = jsonNode.get("data").get("latestApplicationVersionsWithDrafts").get("data").get(0).get("applicationId").asText();

                // This query needs the version id found by the first query, so the two calls
                // cannot run in parallel.
                jsonNode = objectMapper.readTree(LumaAPIUtils.graphQLQuery(getDatasourceId(applicationVersion), String.class));
                final String datasourceId = jsonNode.get("data").get("dataSources").get("data").get(0).get("id").asText();

                return new LumaIds(applicationId, datasourceId, "");
            } catch (JsonProcessingException | LumaAPIServerStatusException e) {
                throw new CompletionException(e);
            }
        }, executor);
    }

    /**
     * The shortcode is spliced directly into the escaped GraphQL text, while the JSON "variables"
     * entry for it stays null.
     */
    private String getLatestApplicationVersions() {
        return "{\"query\":\"query ExampleQuery {\\n"
                + "  latestApplicationVersionsWithDrafts(shortcode: \\\""+ LumaConfig.getApplicationShortcode() + "\\\") {\\n"
                + "    data {\\n"
                + "      applicationVersionId\\n"
                + " applicationId\\n"
                + "    }\\n"
                + "  }\\n"
                + "}\",\"variables\":{\"shortcode\":null}}";
    }

    private String getDatasourceId(String applicationVersionId) {
        return "{\"query\":\"query DataSources {\\n"
                + "    dataSources(\\n"
                + "        name: \\\"" + LumaConfig.getApplicationDatasource() + "\\\"\\n"
                + "        applicationVersionId: \\\"" + applicationVersionId + "\\\"\\n"
                + "    ) {\\n"
                + "        data {\\n"
                + "            id\\n"
                + "        }\\n"
                + "    }\\n"
                + "}\",\"variables\":{}}";
    }
}
