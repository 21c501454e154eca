/*
 * Wraps the Luma datacore HTTP API in static calls that all go through the current LumaService
 * session. SQL queries are submitted and polled over the GraphQL endpoint by building a
 * GraphQLSubmission from a fixed query text plus a variables map. Uploads, paged result data and
 * the public GraphQL endpoint use plain POST or GET paths. Every request checks for a 2xx status
 * and throws LumaAPIServerStatusException otherwise, and GraphQL replies are also rejected when
 * flagged as errors or carrying no data. The shared JsonMapper turns the untyped entries of a
 * GraphQL data map into model objects.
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

public class LumaApiClient {
    /**
     * Private constructor: the class holds only static members and is not meant to be
     * instantiated.
     */
    private LumaApiClient() {

    }
    /**
     * Posts an already serialized body to the upload path of the session's application and data
     * source. The reply is read as a String and not returned, so failure shows only as the status
     * exception from postJson.
     */
    public static void uploadData(String requestData) {
        final String path = String.format(
                "/api/datacore-api/v1/data-in/applications/%s/data-sources/%s/upload-data",
                LumaService.getSession().getApplicationId(),
                LumaService.getSession().getDataSourceId());

        postJson(path, requestData, String.class);
    }

    /**
     * GraphQL mutation that submits SQL and returns the query record. $limit and $skip page the
     * rows inside result.data, while $limitQuery is passed to addSqlQuery itself. The selected
     * fields match those of SQL_QUERY_QUERY, so both replies convert into SqlQueryWithResult.
     */
    private static final String ADD_SQL_QUERY_MUTATION = "mutation AddSqlQuery($code: String!, " +
            "$applicationId: applicationId!," +
            "$waitForCompletionTimeout: Int!, " +
            "$limitQuery: Boolean, $limit: Long, $skip: Long)" +
            " { " +
            "addSqlQuery(code: $code, applicationId: $applicationId, " +
            "waitForCompletionTimeout: $waitForCompletionTimeout, " +
            "limitQuery: $limitQuery) "+
            "{" +
            "    applicationId," +
            "    code," +
            "    id, result { count, data(limit: $limit, skip: $skip), headers {dataType,name,position}}," +
            " writeJob {" +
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
     * Fetches an existing query by id with the same field selection as the mutation, including a
     * page of result rows bounded by $limit and $skip.
     */
    private static final String SQL_QUERY_QUERY = "query SqlQuery($sqlQueryId: ID!, $limit: Long, $skip: Long) " +
            "{" +
            "  sqlQuery(id: $sqlQueryId)" +
            " {" +
            "    applicationId," +
            "   code," +
            "    id, result { count, data(limit: $limit, skip: $skip), headers {dataType,name,position}}," +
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
     * Shared by convertJsonData and handed out through getMapper.
     */
    private static final JsonMapper MAPPER = new JsonMapper();
    
    public static SqlQueryWithResult addSqlQuery2(
            String code,
            boolean limitQuery,
            int waitForCompletionTimeout,
            int queryResultLimit
    ) {
        // Runs the query against the session's main application id.
        return submitAddSqlQuery(LumaService.getSession().getApplicationId(), code, limitQuery, waitForCompletionTimeout, queryResultLimit);
    }

    public static SqlQueryWithResult addSqlQueryForDatasource(
            String code,
            boolean limitQuery,
            int waitForCompletionTimeout,
            int queryResultLimit
    ) {
        // Same as addSqlQuery2 but targets the session's datasource application id.
        return submitAddSqlQuery(LumaService.getSession().getDatasourceApplicationId(), code, limitQuery, waitForCompletionTimeout, queryResultLimit);
    }

    /**
     * Builds and sends the mutation, always with skip 0, so the returned record carries at most
     * queryResultLimit rows from the start of the result; later rows are read with
     * getSqlQueryData. Map.of rejects null values, so a null code or applicationId fails here
     * before any request is made.
     */
    private static SqlQueryWithResult submitAddSqlQuery(String applicationId, String code, boolean limitQuery, int waitForCompletionTimeout, int queryResultLimit) {
        final GraphQLSubmission gqlSubmission = new GraphQLSubmission();
        gqlSubmission.setQuery(ADD_SQL_QUERY_MUTATION);
        final Map<String, Object> vars = Map.of(
                "code", code,
                "applicationId", applicationId,
                "waitForCompletionTimeout", waitForCompletionTimeout,
                "limitQuery", limitQuery,
                "limit", queryResultLimit,
                "skip", 0
        );
        gqlSubmission.setVariables(vars);

        GraphQLResponse resp = submitGraphQL(gqlSubmission, GraphQLResponse.class);
        // data is keyed by the mutation's top-level field name; the entry is an untyped JSON
        // structure that convertJsonData maps onto the model.
        return convertJsonData(resp.data.get("addSqlQuery"), SqlQueryWithResult.class);
    }

    public static SqlQueryWithResult getSqlQueryStatus(String sqlQueryId, int queryResultLimit) {

        final GraphQLSubmission q2 = new GraphQLSubmission();
        q2.setQuery(SQL_QUERY_QUERY);
        q2.setVariables(Map.of("sqlQueryId", sqlQueryId, "limit", queryResultLimit, "skip", 0));

        GraphQLResponse resp = submitGraphQL(q2, GraphQLResponse.class);
        SqlQueryWithResult result = convertJsonData(resp.data.get("sqlQuery"), SqlQueryWithResult.class);

        // Guards against the server answering for a different query than the one requested; a
        // mismatch throws rather than returning the wrong record.
        if (!sqlQueryId.equals(result.getSqlQueryId())) {
            throw new IllegalStateException("Luma getSqlQueryStatus failed: Wrong sqlQueryId: "
                + sqlQueryId + ", it should be: " + result.getSqlQueryId());
        }
        return result;
    }

    public static SqlQueryResult getSqlQueryData(String sqlQueryId, int queryResultLimit, int skipped) {
        // Pages through rows over the REST endpoint. For id q1, skipped 100 and limit 50 the path
        // becomes /api/datacore-api/v1/search/query/q1/data?skip=100&limit=50.
        final String path = String.format("/api/datacore-api/v1/search/query/%s/data?skip=%d&limit=%d", sqlQueryId, skipped, queryResultLimit);
        return getJson(path, SqlQueryResult.class);
    }

    /**
     * Splits on '&' and each pair on '=', taking the first piece as the name and the second as the
     * value. Values are not URL-decoded, and when a name repeats the later pair wins, so a=1&a=2
     * yields {a=2}.
     */
    public static Map<String, String> parseQueryString(String queryString) {
        final Map<String, String> queryParams = new HashMap<>();

        for (String param : queryString.split("&")) {
            final String name = param.split("=")[0];
            final String value = param.split("=")[1];
            queryParams.put(name, value);
        }

        return queryParams;
    }

    /**
     * Posts the submission as JSON to the fixed GraphQL path and returns the parsed reply after
     * three checks in order: HTTP status, the reply's own error flag, and a non-empty data map.
     * The try-with-resources closes the Response on every path, including the throws.
     */
    private static <T extends GraphQLResponse> T submitGraphQL(GraphQLSubmission submission, Class<T> resultClass) {
        try(Response response = LumaService.getSession().postEntity(
                LumaPreferences.GRAPHQL_PATH,
                Entity.entity(submission, MediaType.APPLICATION_JSON_TYPE)
        )) {

            // Only 200 through 299 pass; a 404 or a 302, for example, raises
            // LumaAPIServerStatusException carrying that code.
            if(response.getStatus() < 200 || response.getStatus() > 299) {
                throw new LumaAPIServerStatusException(response.getStatus(), "GraphQL submit failed, http status: " + response.getStatus()
                        + ", http status error message:" + response.getStatusInfo().toString());
            }

            final T responseBody = response.readEntity(resultClass);

            if (responseBody.isError()) {
                throw new IllegalStateException("Luma GraphQL submission failed: " + responseBody.getErrorMessages());
            }

            if (responseBody.data == null || responseBody.data.isEmpty()) {
                throw new IllegalStateException("Luma GraphQL submission failed: No data found in the response");
            }

            return responseBody;
        }
    }

    /**
     * GET counterpart of postJson: applies the same 2xx rule, then deserializes the body into
     * resultClass.
     */
    private static <T> T getJson(String path, Class<T> resultClass){
        try(Response response = LumaService.getSession().get(path)){
            if(response.getStatus() < 200 || response.getStatus() > 299) {
                throw new LumaAPIServerStatusException(response.getStatus(), "HTTP Get request(" + path + ") failed, http status: " + response.getStatus()
                        + ", http status error message:" + response.getStatusInfo().toString());
            }

            return response.readEntity(resultClass);
        }
    }

    /**
     * Sends the query text as the raw request body to the public endpoint. Unlike submitGraphQL,
     * only the HTTP status is checked, so any GraphQL errors come back inside the result object.
     */
    public static <T> T queryPublicGraphQL(String query, Class<T> resultClass){
        final String endpoint = "/api/datacore-api/v1/public/graphql";

        return postJson(endpoint, query, resultClass);
    }
    
    /**
     * Shared by uploadData and queryPublicGraphQL; requestData goes to the session's postData
     * unchanged.
     */
    private static <T> T postJson(String path, String requestData, Class<T> resultClass){
        try(Response response = LumaService.getSession().postData(path, requestData)){
            if(response.getStatus() < 200 || response.getStatus() > 299) {
                throw new LumaAPIServerStatusException(response.getStatus(), "HTTP Post request(" + path + ") failed, http status: " + response.getStatus()
                        + ", http status error message:" + response.getStatusInfo().toString());
            }

            return response.readEntity(resultClass);
        }
    }

    /**
     * Maps a JSON value to clazz. A String is parsed as JSON text, and anything else, such as the
     * maps and lists in a GraphQL data entry, is converted structurally. A null input throws
     * IllegalArgumentException before mapping, and parse or conversion failures are rethrown as
     * IllegalStateException with the original message.
     */
    public static <T> T convertJsonData(Object jsonData, Class<T> clazz) {
        if (jsonData == null) {
            throw new IllegalArgumentException("");
        }
        T data;
        try {
            if (jsonData instanceof String) {
                data = (T) MAPPER.readValue((String) jsonData, clazz);
            } else {
                data = (T) MAPPER.convertValue(jsonData, clazz);
            }
        } catch (IllegalArgumentException | JsonProcessingException e) {
            throw new IllegalStateException("ConvertJsonData failed: " + e.getMessage());
        }
        return data;
    }

    /**
     * Returns the shared instance, so any configuration change made by a caller also affects
     * convertJsonData.
     */
    public static JsonMapper getMapper() {
        return MAPPER;
    }
}
