/*
 * Wraps the Luma data-core HTTP and GraphQL endpoints as static calls built on the session
 * manager's requestWithRetry. Public methods build a path or a GraphQL submission. The private
 * httpGet, httpPost and graphQLSubmit helpers send it and turn any non-2xx status into
 * LumaAPIServerStatusException. convertJsonData maps the returned JSON into model objects through
 * one shared JsonMapper. Calls that need an application id read it from the current session
 * credentials and fail with IllegalStateException when no one is logged in. A SQL query is started
 * with one of the add methods, can be re-read with getSqlQueryStatus, and has its rows paged with
 * getSqlQueryResult using the returned id.
 */
package com.nordedex.plugins.luma;

import com.nordedex.plugins.luma.models.GraphQLResponse;
import com.nordedex.plugins.luma.models.GraphQLSubmission;
import com.nordedex.plugins.luma.models.SqlQueryResult;
import com.nordedex.plugins.luma.models.SqlQueryWithResult;
import com.nordedex.plugins.luma.session.SessionCredentials;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.json.JsonMapper;

import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.Map;

public class LumaAPIUtils {

    /**
     * Only static members; the private constructor keeps the class from being instantiated.
     */
    private LumaAPIUtils() {}

    /**
     * Posts the caller's JSON text unchanged to the upload endpoint of the logged-in session's app
     * data source; the String response body is read and discarded, so success means only a 2xx
     * status.
     */
    public static void uploadDataToGeneiousApp(String jsonData) throws LumaAPIServerStatusException
    {

        SessionCredentials currentCredentials =
                LumaService.getSessionManager().getCredentials().orElseThrow(
                        () -> new IllegalStateException("Trying to upload while not logged in")
                );

        // Example: app id A1 and data source D1 give
        // /api/datacore-api/v1/data-in/applications/A1/data-sources/D1/upload-data.
        String path = String.format("/api/datacore-api/v1/data-in/applications/%s/data-sources/%s/upload-data",
                currentCredentials.geneiousAppId,  currentCredentials.geneiousDatasourceId);

        httpPost(path, jsonData, String.class);
    }

    /**
     * Runs the SQL against the app whose id is the session's geneiousAppId; the registration
     * variant differs only in using registrationAppId and in its error text.
     */
    public static SqlQueryWithResult addGeneiousAppSqlQuery(String sql,
                                                            boolean limitQueryTo1KRecords,
                                                            int waitForCompletionTimeout,
                                                            int pageSize) throws LumaAPIServerStatusException {

        SessionCredentials currentCredentials =
                LumaService.getSessionManager().getCredentials().orElseThrow(
                        () -> new IllegalStateException("Trying to query the Geneious app while not logged in")
                );

        return addSqlQuery(currentCredentials.geneiousAppId, sql,
                limitQueryTo1KRecords, waitForCompletionTimeout, pageSize);
    }

    public static SqlQueryWithResult addRegistrationAppSqlQuery(String sql,
                                                            boolean limitQueryTo1KRecords,
                                                            int waitForCompletionTimeout,
                                                            int pageSize) throws LumaAPIServerStatusException {

        SessionCredentials currentCredentials =
                LumaService.getSessionManager().getCredentials().orElseThrow(
                        () -> new IllegalStateException("Trying to query the Registration app while not logged in")
                );

        return addSqlQuery(currentCredentials.registrationAppId, sql,
                limitQueryTo1KRecords, waitForCompletionTimeout, pageSize);
    }

    /**
     * Sends the AddSqlQuery mutation and converts its addSqlQuery object into SqlQueryWithResult.
     * skip is fixed at 0, so the embedded result holds only the first pageSize rows; later rows
     * come from getSqlQueryResult with the query id.
     */
    private static SqlQueryWithResult addSqlQuery(String appId, String sql,
                                                      boolean limitQueryTo1KRecords,
                                                      int waitForCompletionTimeout,
                                                      int pageSize) throws LumaAPIServerStatusException {

        GraphQLSubmission graphQLSubmission = new GraphQLSubmission();
        graphQLSubmission.setQuery(MUTATION_ADD_SQL_QUERY);
        // Map.of rejects null values, so a null sql or app id fails here with NullPointerException
        // before any request is sent.
        graphQLSubmission.setVariables(Map.of(
                "code", sql,
                "applicationId", appId,
                "waitForCompletionTimeout", waitForCompletionTimeout,
                "limitQuery", limitQueryTo1KRecords,
                "limit", pageSize,
                "skip", 0
        ));

        // graphQLSubmit has already rejected GraphQL errors and empty data, but a missing
        // addSqlQuery key still yields null, which convertJsonData turns into
        // IllegalArgumentException.
        GraphQLResponse response = graphQLSubmit(graphQLSubmission, GraphQLResponse.class);
        Object result = response.data.get("addSqlQuery");
        return convertJsonData(result, SqlQueryWithResult.class);
    }

    /**
     * Re-reads an existing query by id with the same field selection as the mutation, again
     * returning only the first pageSize rows.
     */
    public static SqlQueryWithResult getSqlQueryStatus(String sqlQueryId, int pageSize)
                                                        throws LumaAPIServerStatusException {
        GraphQLSubmission graphQLSubmission = new GraphQLSubmission();
        graphQLSubmission.setQuery(QUERY_GET_SQL_QUERY_STATUS);
        graphQLSubmission.setVariables(Map.of(
                "sqlQueryId", sqlQueryId,
                "limit", pageSize,
                "skip", 0));
        GraphQLResponse response =
                graphQLSubmit(graphQLSubmission, GraphQLResponse.class);
        Object result = response.data.get("sqlQuery");
        SqlQueryWithResult sqlQueryWithResult = convertJsonData(result, SqlQueryWithResult.class);
        // The id in the response must equal the requested one, otherwise the call fails with
        // IllegalStateException instead of returning another query's state.
        if(!sqlQueryId.equals(sqlQueryWithResult.getSqlQueryId())) {
            throw new IllegalStateException("Luma getSqlQueryStatus failed:"
                    + " Wrong sqlQueryId: " + sqlQueryId
                    + ", it should be: " + sqlQueryWithResult.getSqlQueryId());
        }
        return sqlQueryWithResult;
    }

    /**
     * Fetches one page of rows over plain REST. Example: id q1, limit 100, skip 200 requests
     * .../search/query/q1/data?skip=200&limit=100; skip comes before limit in the format
     * arguments.
     */
    public static SqlQueryResult getSqlQueryResult(String sqlQueryId,
                                                   int limit, int skip) throws LumaAPIServerStatusException {
        String path = String.format("/api/datacore-api/v1/search/query/%s/data?skip=%d&limit=%d",
                sqlQueryId, skip, limit);
        return httpGet(path, SqlQueryResult.class);
    }

    /**
     * Splits a query string into key/value pairs with no URL decoding. Example: a=1&b=2 gives
     * {a=1, b=2}; a repeated key keeps its last value, x=y=z maps x to y only, and a pair with no
     * '=' makes index [1] throw ArrayIndexOutOfBoundsException.
     */
    public static Map<String, String> getQueryMap(String query) {
        Map<String, String> map = new HashMap<>();
        String[] split = query.split("&");
        for (String s : split) {
            map.put(s.split("=") [0], s.split("=") [1]);
        }
        return map;
    }

    /**
     * Posts the submission as JSON to LumaConfig.GRAPHQL_QUERY_PATH. A 2xx response still fails if
     * the body reports GraphQL errors or has null or empty data, so callers can read from data
     * without checking the map itself. try-with-resources closes the Response on every path,
     * including thrown exceptions.
     */
    private static <T extends GraphQLResponse> T graphQLSubmit(
                                                GraphQLSubmission graphQLSubmission,
                                                Class<T> responseClass) throws LumaAPIServerStatusException {
        try(Response response = LumaService.getSessionManager().requestWithRetry(
                LumaConfig.GRAPHQL_QUERY_PATH,
                Entity.entity(graphQLSubmission, MediaType.APPLICATION_JSON_TYPE))
        ) {
            if(response.getStatus() >= 200 && response.getStatus() <= 299) {
                T graphQLResponse = response.readEntity(responseClass);
                if(graphQLResponse.isError()) {
                    throw new LumaAPIServerStatusException(response.getStatus(),
                            "Luma GraphQL submission failed: "+graphQLResponse.getErrorMessages());
                } else if (graphQLResponse.data == null || graphQLResponse.data.isEmpty()) {
                    throw new LumaAPIServerStatusException(response.getStatus(),
                            "Luma GraphQL submission failed: No data found in the response");
                }
                return graphQLResponse;
            }
            throw new LumaAPIServerStatusException(response.getStatus(),
                    "GraphQL submit failed, http status: " + response.getStatus()
                    + ", http status error message:" +
                    response.getStatusInfo().toString());
        }
    }

    /**
     * Same status handling as httpPost but for a GET; the failing path is included in the
     * exception message.
     */
    private static <T> T httpGet(String path, Class<T> responseClass)
                                            throws LumaAPIServerStatusException {
            try(Response response = LumaService.getSessionManager().requestWithRetry(
                    path)
            ) {
                if(response.getStatus() >= 200 && response.getStatus() <= 299) {
                    return response.readEntity(responseClass);
                }
                throw new LumaAPIServerStatusException(response.getStatus(),
                        "HTTP Get request(" + path + ") failed"
                        + ", http status: " + response.getStatus()
                        + ", http status error message:" + response.getStatusInfo().toString());
            }
        }

    /**
     * Posts raw JSON to the public GraphQL path, which differs from LumaConfig.GRAPHQL_QUERY_PATH,
     * and goes through httpPost, so it skips the error and empty-data checks that graphQLSubmit
     * applies.
     */
    public static <T> T graphQLQuery(final String json, Class<T> responseClass)
            throws LumaAPIServerStatusException {
        return httpPost("/api/datacore-api/v1/public/graphql",json, responseClass);
    }

    /**
     * Any status from 200 to 299 is read as responseClass; anything else becomes
     * LumaAPIServerStatusException carrying the status code and status info.
     */
    private static <T> T httpPost(String path, String jsonContent, Class<T> responseClass)
            throws LumaAPIServerStatusException {
        try(Response response = LumaService.getSessionManager().requestWithRetry(
                path, jsonContent)
        ) {
            if(response.getStatus() >= 200 && response.getStatus() <= 299) {
                return response.readEntity(responseClass);
            }
            throw new LumaAPIServerStatusException(response.getStatus(),
                    "HTTP Post request(" + path + ") failed"
                    + ", http status: " + response.getStatus()
                    + ", http status error message:" + response.getStatusInfo().toString());
        }
    }

    /**
     * Convert data from REST API to Java POJO
     *
     * @param row data from REST API
     * @param resultType The class of the Java POJO
     * @param <T> The type of the Java POJO
     * @return A Java POJO from REST API data
     */
    public static <T> T convertJsonData(Object row, Class<T> resultType) {
        if(row == null) {
            throw new IllegalArgumentException("Cannot convert null data to " + resultType.getName());
        }
        try {
            // A String is taken as JSON text and parsed; any other object, such as a Map from
            // GraphQLResponse.data, is converted field by field by Jackson.
            if (row instanceof String) {
                return jsonMapper.readValue((String) row, resultType);
            } else {
                return jsonMapper.convertValue(row, resultType);
            }
        } catch (IllegalArgumentException | JsonProcessingException ex) {
            throw new IllegalStateException("ConvertJsonData failed: " + ex.getMessage(), ex);
        }
    }

    /**
     * Returns the same instance convertJsonData uses, so configuration changed through it also
     * changes how convertJsonData maps.
     */
    public static JsonMapper getJsonMapper() {
        return jsonMapper;
    }

    /**
     * Declared after its users, but static initialization finishes before these static methods can
     * be called from another class, so it is set by then.
     */
    private static final JsonMapper jsonMapper = new JsonMapper();

    /**
     * Selects the new query's id, the result count, the first page of data and column headers, and
     * the write job's status and timing fields; its variable names match the keys set in
     * addSqlQuery.
     */
    private static final String MUTATION_ADD_SQL_QUERY =
            "mutation AddSqlQuery($code: String!, $applicationId: applicationId!," +
                    "$waitForCompletionTimeout: Int!, $limitQuery: Boolean, $limit: Long, $skip: Long) { " +
                    "addSqlQuery(code: $code, applicationId: $applicationId, " +
                    "waitForCompletionTimeout: $waitForCompletionTimeout, limitQuery: $limitQuery) " +
                    "{    applicationId,    code,    id, " +
                    "result { count, data(limit: $limit, skip: $skip), headers {dataType,name,position}}, " +
                    "writeJob {      applicationName      dataStoreObjectName      dateCompleted      " +
                    "dateCreated      dateStarted      " +
                    "durationSeconds      failureMessage      id      jobType      "+
                    "resultData      status      tableName    }}}";

    /**
     * Selects the same fields as MUTATION_ADD_SQL_QUERY so both responses convert into
     * SqlQueryWithResult.
     */
    private static final String QUERY_GET_SQL_QUERY_STATUS =
        "query SqlQuery($sqlQueryId: ID!, $limit: Long, $skip: Long) { " +
            " sqlQuery(id: $sqlQueryId) { "+
        "   applicationId,   code,    id, result { " +
        "count, data(limit: $limit, skip: $skip), headers {dataType,name,position}}," +
        "   writeJob {      applicationName      dataStoreObjectName      dateCompleted      " +
        "dateCreated      dateStarted      " +
        "durationSeconds      failureMessage      id      jobType      " +
        "resultData      status      tableName" +
        "    }" +
        "  }" +
        "}";
}
