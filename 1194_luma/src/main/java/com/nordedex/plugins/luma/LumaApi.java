/*
 * Wraps the Luma data service in static calls that all go through the session manager from
 * LumaService, which supplies the application and data-source ids and sends HTTP requests to
 * relative paths. A SQL query is started with a GraphQL mutation and read back with a GraphQL
 * query. Both return the first page of rows inline, and later pages come from a REST endpoint that
 * takes skip and limit. submitGraphQL, getRequest and postRequest share one pattern: a status from
 * 200 to 299 has its body read into the requested type, and any other status throws
 * LumaAPIServerStatusException. convertJson turns loosely typed GraphQL data into model objects
 * with one shared JsonMapper.
 */
package com.nordedex.plugins.luma;

import com.nordedex.plugins.luma.models.GraphQLResponse;
import com.nordedex.plugins.luma.models.GraphQLSubmission;
import com.nordedex.plugins.luma.models.SqlQueryResult;
import com.nordedex.plugins.luma.models.SqlQueryWithResult;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class LumaApi {

    /**
     * The variables declared here must match the keys set in addSqlQuery2. The limit and skip
     * values apply to result.data, so the server returns only that slice of rows alongside the
     * query id, the count, the headers and the write job status.
     */
    private static final String ADD_SQL_QUERY_MUTATION = "mutation AddSqlQuery($code: String!, " +
            "$applicationId: applicationId!,$waitForCompletionTimeout: Int!, $limitQuery: Boolean, $limit: Long, " +
            "$skip: Long) { addSqlQuery(code: $code, applicationId: $applicationId, " +
            "waitForCompletionTimeout: $waitForCompletionTimeout, limitQuery: $limitQuery) {" +
            "    applicationId,    code,    id, result { count, data(limit: $limit, skip: $skip), headers " +
            "{dataType,name,position}}, writeJob {      applicationName      dataStoreObjectName      dateCompleted      dateCreated      " +
            "dateStarted      durationSeconds      failureMessage      id      jobType      resultData      status      tableName    }}}";

    /**
     * Asks for the same fields as the mutation, but reads them back by query id, so polling and
     * the initial submission yield the same model shape.
     */
    private static final String SQL_QUERY_QUERY = "query SqlQuery($sqlQueryId: ID!, $limit: Long, " +
            "$skip: Long) {  sqlQuery(id: $sqlQueryId) {    applicationId,   " +
            "code,    id, result { count, data(limit: $limit, skip: $skip), headers {dataType,name,position}}," +
            "   writeJob {      applicationName      dataStoreObjectName      dateCompleted      dateCreated      " +
            "dateStarted      durationSeconds      failureMessage      id      jobType      resultData      status      tableName    }" +
            "  }}";

    /**
     * The single mapper used by convertJson, which other classes can get through getMapper.
     */
    private static final JsonMapper MAPPER = new JsonMapper();

    private LumaApi() { }

    /**
     * Builds the upload path from the session's application id and data-source id, then posts the
     * raw data string to it.
     */
    public static void uploadData(String data) {
        String uploadPath = "/api/datacore-api/v1/data-in/applications/" +
                LumaService.getSessionManager().getApplicationId() + "/data-sources/" +
                LumaService.getSessionManager().getDataSourceId() + "/upload-data";
        String result = postRequest(uploadPath, data, String.class);
        // The body is read as a plain String, so a JSON string reply keeps its quote characters.
        // After trimming, only the exact text "OK" with its quotes counts as success.
        if (!"\"OK\"".equals(result.trim())) {
            throw new IllegalStateException("Upload may have failed, received from server: " + result);
        }
    }

    /**
     * skip is fixed at 0, so the inline rows are the first `limit` rows of the result. Map.of
     * rejects null values, so the query text and the application id must not be null.
     */
    public static SqlQueryWithResult addSqlQuery2(
            String query,
            boolean limitQuery,
            int waitForCompletionTimeout,
            int limit) {
        GraphQLSubmission gql = new GraphQLSubmission();
        gql.setQuery(ADD_SQL_QUERY_MUTATION);
        gql.setVariables(Map.of("code", query,
                "applicationId", LumaService.getSessionManager().getApplicationId(),
                "waitForCompletionTimeout", waitForCompletionTimeout,
                "limitQuery", limitQuery,
                "limit", limit,
                "skip", 0));

        GraphQLResponse response = submitGraphQL(gql, GraphQLResponse.class);
        // response.data is keyed by the GraphQL field name. If that key is missing, convertJson
        // receives null and throws IllegalArgumentException.
        return convertJson(response.data.get("addSqlQuery"), SqlQueryWithResult.class);
    }

    public static SqlQueryWithResult getSqlQuery(
            String sqlQueryId,
            int pageSize) {
        GraphQLSubmission gql = new GraphQLSubmission();
        gql.setQuery(SQL_QUERY_QUERY);
        gql.setVariables(Map.of("sqlQueryId", sqlQueryId,
                "limit", pageSize,
                "skip", 0));

        GraphQLResponse response = submitGraphQL(gql, GraphQLResponse.class);
        SqlQueryWithResult sqlQueryWithResult =
                convertJson(response.data.get("sqlQuery"), SqlQueryWithResult.class);
        // The returned id must equal the requested one, otherwise IllegalStateException is thrown
        // and the result is never used.
        if (!sqlQueryId.equals(sqlQueryWithResult.getSqlQueryId())) {
            throw new IllegalStateException("Luma getSqlQueryStatus failed: Wrong sqlQueryId: " + sqlQueryId +
                    ", it should be: " + sqlQueryWithResult.getSqlQueryId());
        }
        return sqlQueryWithResult;
    }

    public static SqlQueryResult getSqlQueryData(
            String sqlQueryId,
            int pageSize,
            int skip) {
        // For example, sqlQueryId "q1", skip 200 and pageSize 100 give
        // ".../query/q1/data?skip=200&limit=100", which is the rows at zero-based positions 200 to
        // 299.
        String path = String.format("/api/datacore-api/v1/search/query/%s/data?skip=%d&limit=%d",
                sqlQueryId,
                skip,
                pageSize);

        return getRequest(path, SqlQueryResult.class);
    }

    /**
     * Splits on '&' and then on '='. Every parameter needs an '=', any text after a second '=' is
     * dropped, values are not URL-decoded, and a repeated key keeps its last value; for example,
     * "a=1&b=2" gives {a=1, b=2}.
     */
    public static Map<String, String> parseQueryParams(String query) {
        Map<String, String> queryParams = new HashMap<>();
        String[] params = query.split("&");
        for (String param : params) {
            String key = param.split("=")[0];
            String value = param.split("=")[1];
            queryParams.put(key, value);
        }
        return queryParams;
    }

    private static <T extends GraphQLResponse> T submitGraphQL(
            GraphQLSubmission query,
            Class<T> returnType) {
        // try-with-resources closes the Response on every path, including the throws below.
        try (Response response = LumaService.getSessionManager()
                .postEntity(LumaSettings.GRAPHQL_PATH, Entity.entity(query, MediaType.APPLICATION_JSON_TYPE))) {
            if (response.getStatus() >= 200 && response.getStatus() <= 299) {
                T graphQLResponse = response.readEntity(returnType);
                // Server-reported GraphQL errors are checked before data, so an error reply fails
                // with its messages even if it also carries partial data.
                if (graphQLResponse.isError()) {
                    throw new IllegalStateException("Luma GraphQL submission failed: " +
                            graphQLResponse.getErrorMessages());
                }
                if (graphQLResponse.data == null || graphQLResponse.data.isEmpty()) {
                    throw new IllegalStateException("Luma GraphQL submission failed: No data found in the response");
                }
                return graphQLResponse;
            } else {
                throw new LumaAPIServerStatusException(
                        response.getStatus(),
                        "GraphQL submit failed, http status: " +
                                response.getStatus() + ", http status error message:" +
                                response.getStatusInfo().toString());
            }
        }
    }

    private static <T> T getRequest(
            String relativePath,
            Class<T> returnType) {
        // Same status handling as submitGraphQL, but it adds the path to the error message.
        try (Response response = LumaService.getSessionManager().get(relativePath)) {
            if (response.getStatus() >= 200 && response.getStatus() <= 299) {
                return response.readEntity(returnType);
            } else {
                throw new LumaAPIServerStatusException(
                        response.getStatus(),
                        "HTTP Get request(" + relativePath + ") failed, http status: " +
                                response.getStatus() + ", http status error message:" +
                                response.getStatusInfo().toString());
            }
        }
    }

    /**
     * Posts to the public GraphQL endpoint as raw text through postRequest, so it gets none of
     * submitGraphQL's error or empty-data checks.
     */
    public static <T> T postPublicGraphQL(
            String data,
            Class<T> returnType) {
        return postRequest("/api/datacore-api/v1/public/graphql", data, returnType);
    }

    private static <T> T postRequest(
            String relativePath,
            String data,
            Class<T> returnType) {
        try (Response response = LumaService.getSessionManager().postData(relativePath, data)) {
            if (response.getStatus() >= 200 && response.getStatus() <= 299) {
                return response.readEntity(returnType);
            } else {
                throw new LumaAPIServerStatusException(
                        response.getStatus(),
                        "HTTP Post request(" + relativePath + ") failed, http status: " +
                                response.getStatus() + ", http status error message:" +
                                response.getStatusInfo().toString());
            }
        }
    }

    public static <T> T convertJson(Object json, Class<T> outputType) {
        // The null check sits outside the try, so this IllegalArgumentException reaches the caller
        // as it is rather than wrapped.
        if (json == null) {
            throw new IllegalArgumentException("");
        }
        try {
            // A String is parsed as JSON text. Any other object, such as a Map from a GraphQL
            // response, is converted value to value. Failures in either branch are rethrown as
            // IllegalStateException.
            if (json instanceof String) {
                return MAPPER.readValue((String) json, outputType);
            } else {
                return MAPPER.convertValue(json, outputType);
            }
        } catch (IllegalArgumentException | JsonProcessingException e) {
            throw new IllegalStateException("ConvertJsonData failed: " + e.getMessage());
        }
    }

    public static JsonMapper getMapper() {
        return MAPPER;
    }
}
