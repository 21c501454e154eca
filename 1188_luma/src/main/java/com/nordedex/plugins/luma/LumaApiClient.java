package com.nordedex.plugins.luma;

import com.nordedex.plugins.luma.models.GraphQLResponse;
import com.nordedex.plugins.luma.models.GraphQLSubmission;
import com.nordedex.plugins.luma.models.SqlQueryResult;
import com.nordedex.plugins.luma.models.SqlQueryResultHeader;
import com.nordedex.plugins.luma.models.SqlQueryWithResult;
import com.nordedex.plugins.luma.session.LumaSession;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.json.JsonMapper;

import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers for calls to the Luma API through the current LumaService session.
 */
public class LumaApiClient {

    /**
     * Submits SQL to run on the server and returns its first page of results. "skip" is always 0
     * in this mutation.
     */
    private static final String ADD_SQL_QUERY_MUTATION = "mutation AddSqlQuery($code: String!, $applicationId: applicationId!,"
            + "$waitForCompletionTimeout: Int!, $limitQuery: Boolean, $limit: Long, $skip: Long) { "
            + "addSqlQuery(code: $code, applicationId: $applicationId, waitForCompletionTimeout: $waitForCompletionTimeout, limitQuery: $limitQuery) { "
            + "   applicationId,"
            + "    code,"
            + "    id, result { count, data(limit: $limit, skip: $skip), headers {dataType,name,position}}, writeJob {"
            + "      applicationName"
            + "      dataStoreObjectName"
            + "      dateCompleted"
            + "      dateCreated"
            + "      dateStarted"
            + "      durationSeconds"
            + "      failureMessage"
            + "      id"
            + "      jobType"
            + "      resultData"
            + "      status"
            + "      tableName"
            + "    }"
            + "}}";

    /**
     * Re-reads an existing SQL query by ID, with its status and the first page of its results.
     */
    private static final String SQL_QUERY_QUERY_TEXT = "query SqlQuery($sqlQueryId: ID!, $limit: Long, $skip: Long) { " +
            " sqlQuery(id: $sqlQueryId) { "
            + "   applicationId,"
            + "   code,"
            + "    id, result { count, data(limit: $limit, skip: $skip), headers {dataType,name,position}},   writeJob {"
            + "      applicationName"
            + "      dataStoreObjectName"
            + "      dateCompleted"
            + "      dateCreated"
            + "      dateStarted"
            + "      durationSeconds"
            + "      failureMessage"
            + "      id"
            + "      jobType"
            + "      resultData"
            + "      status"
            + "      tableName"
            + "    }"
            + "  }"
            + "}";

    /**
     * Shared mapper for serializing/deserializing Luma API data.
     * <p/>
     * Do not change its configuration.
     */
    private static final JsonMapper JSON_MAPPER = new JsonMapper();

    private LumaApiClient() {
        // Not to be instantiated
    }

    /**
     * Uploads luma data to luma data in endpoint
     */
    public static void uploadData(String jsonContent) throws LumaAPIServerStatusException {
        // Throws IllegalStateException when no session is logged in. Nothing is sent in that case.
        LumaSession session = LumaService.getSession().getLoggedInSession()
                .orElseThrow(() -> new IllegalStateException("Trying to upload while not logged in"));

        postRequest(
                String.format(
                        "/api/datacore-api/v1/data-in/applications/%s/data-sources/%s/upload-data",
                        session.geneiousApplicationId,
                        session.dataSourceId
                ),
                jsonContent,
                String.class
        );
    }

    /**
     * Runs a SQL query against the Geneious application's tables
     */
    public static SqlQueryWithResult queryGeneiousApp(String code, boolean limitResults,
                                                      int timeoutSeconds, int limit) throws LumaAPIServerStatusException {
        LumaSession session = LumaService.getSession().getLoggedInSession()
                .orElseThrow(() -> new IllegalStateException("Trying to query the Geneious app while not logged in"));

        // Same as queryRegistrationApp, except that it targets the Geneious application ID of the
        // session.
        return submitAddSqlQuery(session.geneiousApplicationId, code, limitResults, timeoutSeconds, limit);
    }

    /**
     * Runs a SQL query against the Registration application's tables
     */
    public static SqlQueryWithResult queryRegistrationApp(String code, boolean limitResults,
                                                          int timeoutSeconds, int limit) throws LumaAPIServerStatusException {
        LumaSession session = LumaService.getSession().getLoggedInSession()
                .orElseThrow(() -> new IllegalStateException("Trying to query the Registration app while not logged in"));

        return submitAddSqlQuery(session.registrationApplicationId, code, limitResults, timeoutSeconds, limit);
    }

    private static SqlQueryWithResult submitAddSqlQuery(String applicationId, String code, boolean limitResults,
                                                        int queryTimeoutSeconds, int limit) throws LumaAPIServerStatusException {
        GraphQLSubmission submission = new GraphQLSubmission();
        submission.setQuery(ADD_SQL_QUERY_MUTATION);
        // Map.of rejects null values, so a null code or application ID fails here with a
        // NullPointerException before any request is made.
        submission.setVariables(
                Map.of(
                        "code", code,
                        "applicationId", applicationId,
                        "waitForCompletionTimeout", queryTimeoutSeconds,
                        "limitQuery", limitResults,
                        "limit", limit,
                        "skip", 0
                )
        );

        GraphQLResponse response = postGraphQl(submission, GraphQLResponse.class);

        // The mutation result is read from the "addSqlQuery" key, which matches the field name in
        // the mutation text.
        return convertJsonData(response.data.get("addSqlQuery"), SqlQueryWithResult.class);
    }

    /**
     * Fetches a SQL Query with its status and up to {@code limit} rows of its result data
     *
     * @param sqlQueryId Uuid of the query to fetch
     * @param limit      The maximum number of result rows to include
     * @return A type that holds info about the sql query and its results
     * @throws LumaAPIServerStatusException if there is a Luma API status error
     */
    public static SqlQueryWithResult getSqlQuery(String sqlQueryId, int limit) throws LumaAPIServerStatusException {
        GraphQLSubmission submission = new GraphQLSubmission();
        submission.setQuery(SQL_QUERY_QUERY_TEXT);

        submission.setVariables(Map.of(
                "sqlQueryId", sqlQueryId,
                "limit", limit,
                "skip", 0
        ));

        GraphQLResponse response = postGraphQl(submission, GraphQLResponse.class);

        SqlQueryWithResult sqlQueryWithResult = convertJsonData(response.data.get("sqlQuery"), SqlQueryWithResult.class);

        // The returned query must have the ID that was asked for. A mismatch is treated as an
        // error rather than returned.
        if (!sqlQueryId.equals(sqlQueryWithResult.getSqlQueryId())) {
            throw new IllegalStateException("Luma getSqlQueryStatus failed: Wrong sqlQueryId: " + sqlQueryId
                    + ", it should be: " + sqlQueryWithResult.getSqlQueryId());
        }
        return sqlQueryWithResult;
    }

    /**
     * Fetch a page of search result data.
     *
     * @param sqlQueryId The UUID of the query to fetch data for
     * @param limit      The maximum results to return
     * @param skip       The number of results to skip
     * @param type       The class to hold the data. This is the mapping from the returned JSON data to the real Java type
     *                   of the data
     * @param <R>        The type of result data we expect to be returned from the search query
     * @return The result of the search
     * @throws LumaAPIServerStatusException if there is a Luma API status error
     */
    public static <R> SqlQueryResult<R> fetchSearchData(String sqlQueryId, int limit, int skip,
                                                        Class<R> type) throws LumaAPIServerStatusException {
        // skip and limit page through the result rows. For example, skip=20 with limit=10 returns
        // rows 21 to 30.
        String relativeUrl = String.format("/api/datacore-api/v1/search/query/%s/data?skip=%d&limit=%d", sqlQueryId, skip, limit);
        try (Response response = LumaService.getSession().get(relativeUrl)) {
            // Any status outside 200 to 299 is raised as a status error that carries the HTTP
            // code.
            if (response.getStatus() < 200 || response.getStatus() > 299) {
                throw new LumaAPIServerStatusException( response.getStatus()
                        , "HTTP Get request(" + relativeUrl + ") failed, http status: " + response.getStatus()
                        + ", http status error message:" + response.getStatusInfo().toString());
            }
            // Rows are parsed from the stream, so the whole response body is not held as a single
            // string.
            try (InputStream inputStream = response.readEntity(InputStream.class)) {
                SqlQueryResult<R> result = parseSearchResults(inputStream, type);
                return result;
            }
            catch (IOException e) {
                throw new IllegalStateException("Failed to read Luma search results: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Parses a JSON formatted InputStream, attempting to read search results data.
     * @param stream InputStream to read data from.
     * @param type Data type to store the results in.
     * @param <R> Returned data type.
     * @return SqlQueryResult containing all data read from the InputStream, or empty if no expected keys were found.
     * @throws IOException In the event of a failure to read from the InputStream.
     */
    static <R> SqlQueryResult<R> parseSearchResults(InputStream stream, Class<R> type) throws IOException {
        SqlQueryResult<R> result = new SqlQueryResult<>();
        try (JsonParser parser = JSON_MAPPER.createParser(stream)) {
            // The body must be a single JSON object. Any other top-level value fails at once.
            if (parser.nextToken() != JsonToken.START_OBJECT) {
                throw new JsonParseException(parser, "Expected a JSON object holding the search results");
            }
            // The loop stops at the END_OBJECT that closes the object. Fields absent from the JSON
            // keep the defaults of SqlQueryResult.
            while (parser.nextToken() == JsonToken.FIELD_NAME) {
                String fieldName = parser.currentName();
                parser.nextToken();  // Move to the value
                switch (fieldName) {
                    case "count":
                        // getValueAsInt returns 0 when the value is not numeric.
                        result.count = parser.getValueAsInt();
                        break;
                    case "headers":
                        result.headers = JSON_MAPPER.readValue(parser, new TypeReference<List<SqlQueryResultHeader>>() {});
                        break;
                    case "data":
                        result.data = parseDataArray(parser, type);
                        break;
                    default:
                        // Unknown fields are skipped, along with any nested content. For a scalar
                        // value this is a no-op.
                        parser.skipChildren();
                }
            }
        }

        return result;
    }

    /**
     * Parses the part of a JSON InputStream that contains the data array from a search results file
     * @param parser Parser from the InputStream
     * @param type Data type to store the data in.
     * @param <R> Data type to store the results in.
     * @return A new list containing as many objects of type R as there were in the original file, or null if the data is null.
     * @throws IOException In the event of a failure to read from the InputStream.
     */
    private static <R> List<R> parseDataArray(JsonParser parser, Class<R> type) throws IOException {
        // A JSON null for data gives a null list, which is different from an empty array.
        if (parser.currentToken() == JsonToken.VALUE_NULL) {
            return null;
        }
        if (parser.currentToken() != JsonToken.START_ARRAY) {
            throw new JsonParseException(parser, "Expected the search results data to be an array");
        }

        List<R> data = new ArrayList<>();
        // Each element is one row. The parser ends on the closing bracket, ready for the next
        // field.
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            switch (parser.currentToken()) {
                case VALUE_NULL:
                    throw new IllegalArgumentException("Cannot convert null data to " + type.getName());
                // A row sent as a string holds JSON text, so it is parsed a second time into the
                // target type.
                case VALUE_STRING:  // A row given as a string holds JSON to be converted
                    data.add(convertJsonData(parser.getText(), type));
                    break;
                default:
                    // Object rows are bound directly from the parser into the target type.
                    data.add(JSON_MAPPER.readValue(parser, type));
            }
        }

        return data;
    }

    /**
     * Parse the query parameters from the URL string
     *
     * @param queryString The query to parse only
     * @return A map contains all query parts
     */
    public static Map<String, String> parseQueryString(String queryString) {
        Map<String, String> map = new HashMap<>();
        // Each parameter is expected to be of the form key=value
        for (String para : queryString.split("&")) {
            // The limit of 2 keeps any later '=' in the value: "a=b=c" gives key a and value
            // "b=c", and "flag" gives the value "".
            String[] keyValue = para.split("=", 2);
            map.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }
        return map;
    }

    private static <T extends GraphQLResponse> T postGraphQl(GraphQLSubmission submission,
                                                             Class<T> type) throws LumaAPIServerStatusException {
        try (Response response = LumaService.getSession().post(
                "/api/datacore-api/v1/graphql",
                Entity.entity(submission, MediaType.APPLICATION_JSON_TYPE)
        )) {
            if (response.getStatus() < 200 || response.getStatus() > 299) {
                throw new LumaAPIServerStatusException( response.getStatus()
                        , "GraphQL submit failed, http status: " + response.getStatus() +
                        ", http status error message:" +response.getStatusInfo().toString());
            }
            T graphQLResponse = response.readEntity(type);
            // A 2xx response can still carry GraphQL errors. These are raised with the HTTP status
            // that came back.
            if (graphQLResponse.isError()) {
                throw new LumaAPIServerStatusException( response.getStatus()
                        , "Luma GraphQL submission failed: " + graphQLResponse.getErrorMessages());
            }
            // A response with no errors but with empty data is also treated as a failure, so
            // callers can use the data without a null check.
            if (graphQLResponse.data == null || graphQLResponse.data.isEmpty()) {
                throw new LumaAPIServerStatusException( response.getStatus()
                        , "Luma GraphQL submission failed: No data found in the response");
            }
            return graphQLResponse;
        }
    }

    public static <T> T queryPublicGraphQl(String submission, Class<T> responseType) throws LumaAPIServerStatusException {
        return postRequest("/api/datacore-api/v1/public/graphql", submission, responseType);
    }

    private static <T> T postRequest(String relativePath, String content, Class<T> responseType)
            throws LumaAPIServerStatusException {
        // Unlike postGraphQl, only the HTTP status is checked here. The body is returned as read,
        // without inspection.
        try (Response response = LumaService.getSession().post(relativePath, content)) {
            if (response.getStatus() < 200 || response.getStatus() > 299) {
                throw new LumaAPIServerStatusException(response.getStatus()
                        , "HTTP Post request(" + relativePath +") failed, http status: " + response.getStatus() +
                        ", http status error message:" +response.getStatusInfo().toString());
            }

            return response.readEntity(responseType);
        }
    }

    /**
     * Converts JSON data to a type.
     *
     * @param jsonData JSON to convert.
     * @param type     Data type to convert the Object to.
     * @return Object converted to type T.
     */
    public static <T> T convertJsonData(Object jsonData, Class<T> type) {
        // Null input is rejected with IllegalArgumentException before the mapper is called.
        if (jsonData == null) {
            throw new IllegalArgumentException("Cannot convert null data to " + type.getName());
        }

        try {
            // Strings are parsed as JSON text. Other values, such as maps already decoded from a
            // response, are converted structurally.
            if (jsonData instanceof String) {
                return JSON_MAPPER.readValue((String) jsonData, type);
            } else {
                return JSON_MAPPER.convertValue(jsonData, type);
            }
        } catch (IllegalArgumentException | JsonProcessingException e) {
            // Parse and conversion failures are both raised as IllegalStateException, with the
            // original exception as the cause.
            throw new IllegalStateException("ConvertJsonData failed: " + e.getMessage(), e);
        }
    }

    /**
     * The shared mapper used for Luma API data.
     *
     * @return the same JsonMapper instance each time this method is called.
     */
    public static JsonMapper getJsonMapper() {
        return JSON_MAPPER;
    }

}
