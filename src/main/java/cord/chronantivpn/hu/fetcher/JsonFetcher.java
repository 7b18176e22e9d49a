/*
 * Fetches JSON from a lookup web service and caches the parsed results. getWebsiteUrl builds the
 * request URL. fetchJson goes through parsing the URL, opening a connection, configuring it as GET
 * with timeouts and a cache setting, checking the content type and a 200 status, and reading the
 * body with Gson, and then disconnects. getJson puts a cache with expiration in front of
 * fetchJson, and the overloads that take a Consumer run the same work on taskUtils and pass on the
 * result. getResult, checkJson and checkStatus read nested fields and compare them, with
 * CacheConf.UNKNOWN marking a missing value; failures are logged and give null, UNKNOWN or false
 * rather than an exception.
 */
package cord.chronantivpn.hu.fetcher;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.utils.RandomUtils;
import cord.chronantivpn.hu.utils.TaskUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.CacheUtils;

public class JsonFetcher {

    private final RandomUtils randomUtils;
    private final TaskUtils taskUtils;

    private final ConcurrentHashMap<String, CacheUtils<JsonObject>> cacheJson;
    /**
     * Not final, because readJsonResponse recreates it if it is found null.
     */
    private Gson gson;

    public JsonFetcher(final Main main) {
        if (main != null) {
            this.randomUtils = main.getRandomUtils();
            this.taskUtils = main.getTaskUtils();
            if (randomUtils != null && taskUtils != null) {
                this.cacheJson = new ConcurrentHashMap<>();
                this.gson = new Gson();
                return;
            }
        }
        throw new NullPointerException("JsonFetcher class failed to load!");
    }

    private String getCode() {
        return CacheConf.CODE;
    }

    public String getWebsiteUrl(final String address) {
        final String code = getCode();
        return code == null || code.trim().isEmpty() ? CacheConf.WEBSITE_URL + address + "?asn=1&cur=0" : CacheConf.WEBSITE_URL + address + "?key=" + code + "&asn=1&cur=0";
    }

    /**
     * Returns false and schedules nothing when the identifier or URL is null; the consumer runs on
     * the task thread.
     */
    public boolean getJson(final String identifier, final int index, final String url, final Consumer<JsonObject> consumer) {
        if (identifier != null && url != null) {
            taskUtils.runTaskAsynchronously(() -> consumer.accept(getJson(identifier, index, url)));
            return true;
        }
        return false;
    }

    /**
     * An unexpired cached value is returned without a network call. Only non-null results are
     * cached, so a failed fetch is tried again on the next call.
     */
    public JsonObject getJson(final String identifier, final int index, final String url) {
        final String identifierIndex = identifier + index;
        if (cacheJson.containsKey(identifierIndex) && !cacheJson.get(identifierIndex).isExpiration()) {
            return cacheJson.get(identifierIndex).getValue();
        }
        final JsonObject fetch = fetchJson(url);
        if (fetch != null) {
            randomUtils.sendConsoleError("&8[&3»&8] &fJSON for value &b'" + identifier + "' &8(&5" + index + "&8) &fretrieved and cached successfully!", false);
            cacheJson.put(identifierIndex, new CacheUtils<>(fetch));
        }
        return fetch;
    }

    public boolean fetchJson(final String url, final Consumer<JsonObject> consumer) {
        if (url != null) {
            taskUtils.runTaskAsynchronously(() -> consumer.accept(fetchJson(url)));
            return true;
        }
        return false;
    }

    /**
     * Each stage logs its own failure and returns null. Once a connection is open, the finally
     * block disconnects it whether validation fails, reading fails or reading succeeds.
     */
    public JsonObject fetchJson(final String url) {
        final URL parsedUrl = getUrl(url);
        if (parsedUrl == null) {
            return null;
        }
        final HttpURLConnection connection = openConnection(parsedUrl);
        if (connection == null) {
            return null;
        }
        try {
            if (!isValidResponse(connection)) {
                return null;
            }
            return readJsonResponse(connection);
        } finally {
            closeConnection(connection);
        }
    }

    public URL getUrl(final String url) {
        if (url == null || url.trim().isEmpty()) {
            randomUtils.sendConsoleError("&cError! &cURL cannot be null or empty!", false);
        } else {
            try {
                return new URL(url);
            } catch (MalformedURLException exception) {
                randomUtils.sendConsoleError("&cError! &cInvalid URL format!", exception, false);
            }
        }
        return null;
    }

    /**
     * Returns the connection already configured by setUrlConnection; an IOException while opening
     * is logged and gives null.
     */
    public HttpURLConnection openConnection(final URL url) {
        try {
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            if (connection == null) {
                randomUtils.sendConsoleError("&cError! &cURLConnection cannot be null!", false);
            }
            setUrlConnection(connection);
            return connection;
        } catch (IOException exception) {
            randomUtils.sendConsoleError("&cError! &cFailed to open connection!", exception, false);
            return null;
        }
    }

    /**
     * The content type is checked before the status code, so a non-JSON error page is logged as
     * "not JSON" rather than by its code. The check is a substring match, so "application/json;
     * charset=utf-8" passes. Only 200 is accepted, and a 204 or 301 is logged as unexpected.
     */
    private boolean isValidResponse(final HttpURLConnection connection) {
        try {
            final String content = connection.getContentType();
            if (content == null || !content.contains("application/json")) {
                randomUtils.sendConsoleError("&cError! &cThe response is not JSON!", false);
                return false;
            }
            final int code = connection.getResponseCode();
            // getResponseCode returns -1 when the reply is not valid HTTP.
            if (code <= -1) {
                randomUtils.sendConsoleError("&cError! &cInvalid HTTP response code!", false);
                return false;
            }
            if (code == 200) {
                return true;
            }
            randomUtils.sendConsoleError("&cError! &cUnexpected HTTP response code: &5" + code, false);
        } catch (IOException exception) {
            randomUtils.sendConsoleError("&cError! &cFailed to retrieve HTTP response!", exception, false);
        }
        return false;
    }

    /**
     * Reads the body as UTF-8. An empty body makes Gson return null, which is
     * logged and yields null.
     */
    private JsonObject readJsonResponse(final HttpURLConnection connection) {
        // The outer catch covers failures while opening or closing the stream; the inner catch
        // covers parsing.
        try (InputStream stream = connection.getInputStream()) {
            if (stream == null) {
                randomUtils.sendConsoleError("&cError! &cInput stream cannot be null!", false);
            } else {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                    if (gson == null) {
                        randomUtils.sendConsoleError("&cError! &cGson cannot be null!", false);
                        this.gson = new Gson();
                    }
                    final JsonObject json = gson.fromJson(reader, JsonObject.class);
                    if (json == null) randomUtils.sendConsoleError("&cError! &cJSON cannot be null!", false);
                    else return json;
                } catch (JsonSyntaxException | JsonIOException | IOException exception) {
                    randomUtils.sendConsoleError("&cError! &cFailed to read the JSON response!", exception, false);
                }
            }
        } catch (IOException exception) {
            randomUtils.sendConsoleError("&cError! &cFailed to read the JSON response!", exception, false);
        }
        return null;
    }

    /**
     * Each setting has its own try, so a rejected request method does not stop the timeouts from
     * being set. Both timeouts share one try, so a rejected read timeout also skips the connect
     * timeout.
     */
    public void setUrlConnection(final HttpURLConnection connection) throws IOException {
        try {
            connection.setRequestMethod("GET");
        } catch (ProtocolException | SecurityException exception) {
            randomUtils.sendConsoleError("&cError! &cGET calls are allowed from the website!", exception, false);
        }
        try {
            connection.setReadTimeout(randomUtils.getSeconds(CacheConf.SET_READ_TIMEOUT));
            connection.setConnectTimeout(randomUtils.getSeconds(CacheConf.SET_CONNECT_TIMEOUT));
        } catch (IllegalArgumentException exception) {
            randomUtils.sendConsoleError("&cError! &cThe timeout value must be positive!", exception, false);
        }
        try {
            connection.setUseCaches(CacheConf.SET_USE_CACHES);
        } catch (IllegalStateException exception) {
            randomUtils.sendConsoleError("&cError! &cThe connection is established already!", exception, false);
        }
    }

    public void closeConnection(final HttpURLConnection connection) {
        if (connection != null)
            connection.disconnect();
        else
            randomUtils.sendConsoleError("&cError! &cURLConnection cannot be null!", false);
    }

    /**
     * Every value but the last must name a nested object, and the last one is read as a string. On
     * {"asn":{"name":"X"}}, the values ("asn", "name") give "X"; if "asn" were missing or not an
     * object, the error would report position 1 and UNKNOWN would be returned.
     */
    public String getResult(final JsonObject json, final String ... values) {
        if (json == null || values == null || values.length == 0) {
            randomUtils.sendConsoleError("&cError! &cJSON cannot be null, and values cannot be null or empty!", false);
        } else {
            JsonObject currentJson = json;
            for (int i = 0; i < values.length - 1; i++) {
                final String value = values[i];
                if (!currentJson.has(value) || !currentJson.get(value).isJsonObject()) {
                    randomUtils.sendConsoleError("&cError! &cJSON does not contain the value &5'" + value + "' &cat index! &8(&5" + (i + 1) + "&8)", false);
                    return CacheConf.UNKNOWN;
                }
                currentJson = currentJson.getAsJsonObject(value);
            }
            final String finalValue = values[values.length - 1];
            if (currentJson.has(finalValue)) {
                return currentJson.get(finalValue).getAsString();
            } else {
                randomUtils.sendConsoleError("&cError! &cFinal value &5'" + finalValue + "' &cis not found!", false);
            }
        }
        return CacheConf.UNKNOWN;
    }

    /**
     * A null or UNKNOWN first value gives the default without comparing; otherwise the values are
     * compared ignoring case.
     */
    public boolean checkResult(final String initialValue, final String secondValue, final boolean defaultValue) {
        if (checkUnknown(initialValue, defaultValue)) return defaultValue;
        return equals(initialValue, secondValue, defaultValue);
    }

    /**
     * True only when the value at the path exists and matches none of the checks; any match gives
     * false. With value "no" and checks {"no", "false"} the result is false. A null JSON or a
     * value that is missing or null gives the default.
     */
    public boolean checkJson(final JsonObject json, final String[] jsonPath, final String[] jsonChecks, final boolean defaultValue) {
        if (json == null) {
            return defaultValue;
        }
        final String jsonValue = getResult(json, jsonPath);
        if (checkUnknown(jsonValue, true)) {
            return defaultValue;
        }
        for (final String jsonCheck : jsonChecks) {
            if (equals(jsonValue, jsonCheck, false)) {
                return false;
            }
        }
        return true;
    }

    public boolean checkUnknown(final String initialValue, final boolean defaultValue) {
        return equals(initialValue, CacheConf.UNKNOWN, defaultValue);
    }

    /**
     * If either side is null, the default is returned instead of a comparison.
     */
    private boolean equals(final String initialValue, final String secondValue, final boolean defaultValue) {
        return initialValue != null && secondValue != null ? initialValue.equalsIgnoreCase(secondValue) : defaultValue;
    }

    /**
     * A missing "status" field reads as UNKNOWN, which checkResult turns into false here, so it is
     * logged the same way as a status other than "ok".
     */
    public boolean checkStatus(final JsonObject json) {
        if (json == null || !checkResult(getResult(json, "status"), "ok", false)) {
            randomUtils.sendConsoleError("&cError! &cJSON cannot be null, or the API status is not &5'ok'&c!", false);
            return false;
        }
        return true;
    }
}
