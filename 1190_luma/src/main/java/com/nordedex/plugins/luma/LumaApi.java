/*
 * Wraps the remote service's HTTP endpoints: it uploads data, submits SQL queries through GraphQL,
 * reads their status and pages through their rows. Every request uses the shared session from
 * LumaService. The upload and SQL submission calls first require a logged-in session and throw
 * IllegalStateException without one. GraphQL calls go through submitGraphQL, which throws
 * LumaAPIServerStatusException for bad statuses, GraphQL errors or empty data. convertJsonData
 * then turns the untyped response data into model objects.
 */
package com.nordedex.plugins.luma;

import com.nordedex.plugins.luma.models.GraphQLResponse;
import com.nordedex.plugins.luma.models.GraphQLSubmission;
import com.nordedex.plugins.luma.models.SqlQueryResult;
import com.nordedex.plugins.luma.models.SqlQueryWithResult;
import com.nordedex.plugins.luma.session.LumaSession;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.json.JsonMapper;

import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.Map;

public class LumaApi {
    /**
     * Selects the same result and writeJob fields as SQL_QUERY_QUERY, so both responses convert to
     * SqlQueryWithResult. $limit and $skip apply only to the result's data field, so one round
     * trip submits the query and also returns its first page of rows.
     */
    private static final String ADD_SQL_QUERY_MUTATION = "mutation AddSqlQuery($code: String!, $applicationId: applicationId!," +
            "$waitForCompletionTimeout: Int!, $limitQuery: Boolean, $limit: Long, $skip: Long) {" +
            " addSqlQuery(code: $code, applicationId: $applicationId, waitForCompletionTimeout: $waitForCompletionTimeout, limitQuery: $limitQuery) {" +
            "    applicationId,    code,    id, " +
            "result { count, data(limit: $limit, skip: $skip), headers {dataType,name,position}}, " +
            "writeJob {" +
            "      applicationName" +
            "      dataStoreObjectName" +
            "      dateCompleted" +
            "      dateCreated" +
            "      dateStarted" +
            "      durationSeconds" +
            "      failureMessage" +
            "      id" +
            "      jobType" +
            "      resultData" +
            "      status" +
            "      tableName" +
            "    }" +
            "}" +
            "}";

    /**
     * Re-reads a submitted query by id. As in the mutation, limit and skip page only the result
     * data.
     */
    private static final String SQL_QUERY_QUERY = "query SqlQuery($sqlQueryId: ID!, $limit: Long, $skip: Long) {" +
            "  sqlQuery(id: $sqlQueryId) {" +
            "    applicationId,   code,    id, result { count, data(limit: $limit, skip: $skip), headers {dataType,name,position}}," +
            "   writeJob {" +
            "      applicationName" +
            "      dataStoreObjectName" +
            "      dateCompleted" +
            "      dateCreated" +
            "      dateStarted" +
            "      durationSeconds" +
            "      failureMessage" +
            "      id" +
            "      jobType" +
            "      resultData" +
            "      status" +
            "      tableName" +
            "    }" +
            "  }" +
            "}";

    /**
     * One mapper is shared by convertJsonData and getJsonMapper. A Jackson mapper can be used from
     * several threads once it is configured.
     */
    private static final JsonMapper jsonMapper = new JsonMapper();

    private LumaApi() {
        // Simple API holder class
    }

    /**
     * The raw string body is posted and the reply, read as a String, is discarded. Failure shows
     * up only through the status check in postJson.
     */
    public static void uploadData(String submitBody) throws LumaAPIServerStatusException {
        LumaSession session = LumaService.getSession().getOptionalSession().orElseThrow(() ->
                new IllegalStateException("Trying to upload while not logged in"));

        postJson(String.format("/api/datacore-api/v1/data-in/applications/%s/data-sources/%s/upload-data",
                session.applicationId, session.dataSourceId), submitBody, String.class);
    }

    /**
     * Differs from addSqlQueryForRegistration only in sending the session's applicationId rather
     * than its registrationApplicationId.
     */
    public static SqlQueryWithResult addSqlQueryForApp(String code, boolean limitQuery, int waitForCompletionTimeoutSeconds,
                                                        int limit) throws LumaAPIServerStatusException {
        LumaSession session = LumaService.getSession().getOptionalSession().orElseThrow(() ->
                new IllegalStateException("Trying to query the Geneious app while not logged in"));
        return submitAddSqlQuery(session.applicationId, code, limitQuery, waitForCompletionTimeoutSeconds, limit);
    }

    public static SqlQueryWithResult addSqlQueryForRegistration(String code, boolean limitQuery, int waitForCompletionTimeoutSeconds,
                                                        int limit) throws LumaAPIServerStatusException {
        LumaSession session = LumaService.getSession().getOptionalSession().orElseThrow(() ->
                new IllegalStateException("Trying to query the Registration app while not logged in"));
        return submitAddSqlQuery(session.registrationApplicationId, code, limitQuery, waitForCompletionTimeoutSeconds, limit);
    }

    private static SqlQueryWithResult submitAddSqlQuery(String applicationId, String code, boolean limitQuery, int waitForCompletionTimeoutSeconds,
                                                        int limit) throws LumaAPIServerStatusException {
        GraphQLSubmission sqlQuerySubmission = new GraphQLSubmission();

        sqlQuerySubmission.setQuery(ADD_SQL_QUERY_MUTATION);

        // Map.of rejects null values, so a null code or applicationId throws NullPointerException
        // before any request is sent. skip is fixed at 0, so this returns the first page only;
        // getSqlQueryData fetches later pages.
        Map<String, Object> variables = Map.of("code", code, "applicationId", applicationId, "waitForCompletionTimeout",
                waitForCompletionTimeoutSeconds, "limitQuery", limitQuery, "limit", limit, "skip", 0);
        sqlQuerySubmission.setVariables(variables);

        GraphQLResponse response = submitGraphQL(sqlQuerySubmission, GraphQLResponse.class);
        // submitGraphQL has already ensured data is non-empty. A missing addSqlQuery key still
        // yields null here, and convertJsonData rejects it with IllegalArgumentException.
        return convertJsonData(response.data.get("addSqlQuery"), SqlQueryWithResult.class);
    }

    public static SqlQueryWithResult getSqlQueryStatus(String sqlQueryId, int limit) throws LumaAPIServerStatusException {
        GraphQLSubmission sqlQuerySubmission = new GraphQLSubmission();

        sqlQuerySubmission.setQuery(SQL_QUERY_QUERY);

        Map<String, Object> variables = Map.of("sqlQueryId", sqlQueryId, "limit", limit, "skip", 0);

        sqlQuerySubmission.setVariables(variables);

        GraphQLResponse response = submitGraphQL(sqlQuerySubmission, GraphQLResponse.class);
        SqlQueryWithResult sqlQueryWithResult = convertJsonData(response.data.get("sqlQuery"), SqlQueryWithResult.class);

        // Rejects a response describing a different query. A null returned id also fails, because
        // equals(null) is false.
        if (!sqlQueryId.equals(sqlQueryWithResult.getSqlQueryId())) {
            throw new IllegalStateException("Luma getSqlQueryStatus failed: Wrong sqlQueryId: " + sqlQueryId +
                    ", it should be: " + sqlQueryWithResult.getSqlQueryId());
        }
        return sqlQueryWithResult;
    }

    /**
     * The format arguments follow the placeholder order id, skip, limit. For example, id "q1" with
     * limit 100 and skip 200 requests .../query/q1/data?skip=200&limit=100.
     */
    public static SqlQueryResult getSqlQueryData(String sqlQueryId, int limit, int skip) throws LumaAPIServerStatusException {
        return getJson(String.format("/api/datacore-api/v1/search/query/%s/data?skip=%d&limit=%d",
                sqlQueryId, skip, limit), SqlQueryResult.class);
    }

    /**
     * Turns "a=1&b=2" into {a=1, b=2}. Each pair is split on every '=', so "a=b=c" stores a -> b.
     * A repeated key keeps its last value, and values are not URL-decoded. A pair without a value,
     * such as "a", "a=" or an empty input, throws ArrayIndexOutOfBoundsException.
     */
    public static Map<String, String> parseQueryString(String queryString) {
        Map<String, String> map = new HashMap<>();
        String[] split = queryString.split("&");
        for (String keyValue: split) {
            String[] keyValueSplit = keyValue.split("=");
            map.put(keyValueSplit[0], keyValueSplit[1]);
        }
        return map;
    }

    /**
     * The checks run in this order: HTTP status, then GraphQL errors in the body, which a 2xx
     * reply can still carry, then missing or empty data. Each exception carries the HTTP status.
     * try-with-resources closes the Response only after the entity has been read.
     */
    private static <T extends GraphQLResponse> T submitGraphQL(GraphQLSubmission graphQLSubmission, Class<T> returnType) throws LumaAPIServerStatusException {
        String apiUrl = "/api/datacore-api/v1/graphql";
        try (Response response = LumaService.getSession().post(apiUrl, Entity.entity(graphQLSubmission, MediaType.APPLICATION_JSON_TYPE))) {
            if (response.getStatus() < 200 || response.getStatus() > 299) {
                throw new LumaAPIServerStatusException(response.getStatus(),
                        "GraphQL submit failed, http status: " + response.getStatus() +
                                ", http status error message:" + response.getStatusInfo().toString());
            }

            GraphQLResponse graphQLResponse = response.readEntity(returnType);
            if (graphQLResponse.isError()) {
                throw new LumaAPIServerStatusException(response.getStatus(), "Luma GraphQL submission failed: " +
                        graphQLResponse.getErrorMessages());
            }
            if (graphQLResponse.data == null || graphQLResponse.data.isEmpty()) {
                throw new LumaAPIServerStatusException(response.getStatus(), "Luma GraphQL submission failed: No data found in the response");
            }
            return returnType.cast(graphQLResponse);
        }
    }

    /**
     * Uses the same 2xx check as postJson and deserialises the body while the response is still
     * open.
     */
    private static <T> T getJson(String apiUrl, Class<T> returnType) throws LumaAPIServerStatusException {
        try (Response response = LumaService.getSession().get(apiUrl)) {
            if (response.getStatus() < 200 || response.getStatus() > 299) {
                throw new LumaAPIServerStatusException(response.getStatus(),
                        "HTTP Get request(" + apiUrl + ") failed, http status: " + response.getStatus() +
                                ", http status error message:" + response.getStatusInfo().toString());
            }
            return response.readEntity(returnType);
        }
    }

    /**
     * Unlike submitGraphQL, this skips the GraphQL error and empty-data checks, so the caller must
     * inspect the result itself.
     */
    public static <T> T postPublicGraphQL(String graphQL, Class<T> returnType) throws LumaAPIServerStatusException {
        return postJson("/api/datacore-api/v1/public/graphql", graphQL, returnType);
    }

    private static <T> T postJson(String apiUrl, String submitBody, Class<T> returnType) throws LumaAPIServerStatusException {
        try (Response response = LumaService.getSession().post(apiUrl, submitBody)) {
            if (response.getStatus() < 200 || response.getStatus() > 299) {
                throw new LumaAPIServerStatusException(response.getStatus(),
                        "HTTP Post request(" + apiUrl + ") failed, http status: " + response.getStatus() +
                                ", http status error message:" + response.getStatusInfo().toString());
            }
            return response.readEntity(returnType);
        }
    }

    /**
     * A String is parsed as JSON with readValue, while other input, such as the Map values in
     * GraphQLResponse.data, goes through convertValue. Both Jackson failure types are rethrown as
     * IllegalStateException with the cause kept. Null input throws IllegalArgumentException before
     * the try.
     */
    public static <T> T convertJsonData(Object mapData, Class<T> returnType) {
        if (mapData == null) {
            throw new IllegalArgumentException("Cannot convert null data to " + returnType.getName());
        }
        try {
            if (mapData instanceof String) {
                return jsonMapper.readValue((String)mapData, returnType);
            }
            return  jsonMapper.convertValue(mapData, returnType);
        } catch (IllegalArgumentException | JsonProcessingException e) {
            throw new IllegalStateException("ConvertJsonData failed: " + e.getMessage(), e);
        }
    }

    public static JsonMapper getJsonMapper() {
        return jsonMapper;
    }
}
