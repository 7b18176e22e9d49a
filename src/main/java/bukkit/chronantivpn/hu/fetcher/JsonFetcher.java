package bukkit.chronantivpn.hu.fetcher;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.TaskUtils;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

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

/**
 * A JsonFetcher osztály felelős a JSON adatok lekéréséért és feldolgozásáért.
 * Cache-elési funkciókkal és HTTP kérések kezelésével.
 */
public class JsonFetcher {
    private final RandomUtils randomUtils; // Random segédeszközök
    private final TaskUtils taskUtils; // Taskok kezelésére szolgáló segédeszközök
    private final ConcurrentHashMap<String, CacheUtils<JsonObject>> cacheJson; // Cache a JSON adatokhoz
    private Gson gson; // Gson példány

    /**
     * Konstruktor inicializálja a szükséges segédeszközöket és beállítja a cache-et.
     *
     * @param main A fő osztály példánya, amely szükséges a segédeszközökhöz
     */
    public JsonFetcher(Main main) {
        // The final fields can be assigned inside the condition because every path that skips an
        // assignment throws.
        if (main == null || (randomUtils = main.getRandomUtils()) == null || (taskUtils = main.getTaskUtils()) == null) {
            throw new NullPointerException("JsonFetcher class failed to load!");
        }
        cacheJson = new ConcurrentHashMap<>();
        gson = new Gson();
    }

    /**
     * Visszaadja a konfigurációban beállított kódot.
     *
     * @return a konfigurációs kód
     */
    public String getCode() {
        return CacheConf.CODE;
    }

    /**
     * Összeállítja a lekérdezés URL-jét a konfigurációs kód alapján.
     *
     * @param address Az ellenőrizendő IP-cím
     * @return A teljes URL string
     */
    public String getWebsiteUrl(String address) {
        String code = getCode(); // Konfigurációs kód
        if (code == null || code.trim().isEmpty()) {
            return CacheConf.WEBSITE_URL + address + "?asn=1&cur=0";
        }
        return CacheConf.WEBSITE_URL + address + "?key=" + code + "&asn=1&cur=0";
    }

    /**
     * Aszinkron módon lekéri a JSON adatokat egy adott URL-ből, és a callbacknek adja át.
     *
     * @param identifier        Az azonosító, amelyhez a JSON adatokat lekérdezzük
     * @param index             A cache indexe, amelyhez hozzáférünk
     * @param url               Az URL, ahonnan a JSON adatokat lekérjük
     * @param consumer          A JSON adatokat fogadó callback
     * @param checkSynchronously Szinkron vagy aszinkron mód ellenőrzése
     * @return true, ha a lekérés elindult, false, ha az azonosító vagy az URL null
     */
    public boolean getJson(String identifier, int index, String url, Consumer<JsonObject> consumer, boolean checkSynchronously) {
        // Nothing is scheduled when identifier or url is null. Otherwise the consumer still
        // receives null when the fetch fails.
        if (identifier == null || url == null) {
            return false;
        }
        taskUtils.runTaskAsynchronously(() -> randomUtils.callback(consumer, getJson(identifier, index, url), checkSynchronously));
        return true;
    }

    /**
     * Lekéri a JSON adatokat egy adott URL-ből és cache-eli őket.
     *
     * @param identifier Az azonosító, amelyhez a JSON adatokat lekérdezzük
     * @param index      A cache indexe, amelyhez hozzáférünk
     * @param url        Az URL, ahonnan a JSON adatokat lekérjük
     * @return A lekérdezett JSON objektum
     */
    public JsonObject getJson(String identifier, int index, String url) {
        // The cache key is identifier followed by index, e.g. "abc" with index 2 becomes "abc2".
        String identifierIndex = identifier + index; // Az azonosító index
        // A cached value is reused only while it has not expired. An expired one stays in the map
        // until a new fetch succeeds.
        if (cacheJson.containsKey(identifierIndex) && !cacheJson.get(identifierIndex).isExpiration()) {
            return cacheJson.get(identifierIndex).getValue();
        }
        JsonObject fetch = fetchJson(url); // A lekérdezett JSON objektum
        // Failed fetches are not cached and not replaced by stale data, so the next call tries the
        // network again.
        if (fetch == null) {
            return null;
        }
        randomUtils.sendConsoleError("&8[&3»&8] &fJSON for value &b'" + identifier + "' &8(&5" + index + "&8) &fretrieved and cached successfully!", false);
        cacheJson.put(identifierIndex, new CacheUtils<>(fetch));
        return fetch;
    }

    /**
     * Aszinkron módon lekéri a JSON adatokat egy adott URL-ből, és a callbacknek adja át.
     *
     * @param url               Az URL, ahonnan a JSON adatokat lekérjük
     * @param consumer          A JSON adatokat fogadó callback
     * @param checkSynchronously Szinkron vagy aszinkron mód ellenőrzése
     * @return true, ha a lekérés elindult, false, ha az URL null
     */
    public boolean fetchJson(String url, Consumer<JsonObject> consumer, boolean checkSynchronously) {
        if (url == null) {
            return false;
        }
        taskUtils.runTaskAsynchronously(() -> randomUtils.callback(consumer, fetchJson(url), checkSynchronously));
        return true;
    }

    /**
     * Lekéri a JSON adatokat egy adott URL-ből.
     *
     * @param url Az URL, ahonnan a JSON adatokat lekérjük
     * @return A lekérdezett JSON objektum
     */
    public JsonObject fetchJson(String url) {
        // Every failure below ends in null: a bad URL, a failed open, a non-JSON or non-200
        // response, or an unreadable body.
        URL parsedUrl = getUrl(url); // A parsolt URL objektum
        if (parsedUrl == null) {
            return null;
        }
        HttpURLConnection connection = openConnection(parsedUrl); // URL kapcsolat objektum
        if (connection == null) {
            return null;
        }
        // Once the connection is open, it is disconnected on every path, including the early
        // return for an invalid response.
        try {
            if (!isValidResponse(connection)) {
                return null;
            }
            return readJsonResponse(connection);
        } finally {
            closeConnection(connection);
        }
    }

    /**
     * Ellenőrzi és visszaadja a megadott URL-t objektum formájában.
     *
     * @param url Az URL, amelyet ellenőrzünk
     * @return Az URL objektum vagy null, ha nem érvényes
     */
    public URL getUrl(String url) {
        if (url == null || url.trim().isEmpty()) {
            randomUtils.sendConsoleError("&cError! &cURL cannot be null or empty!", false);
            return null;
        }
        try {
            return new URL(url);
        } catch (MalformedURLException ex) {
            randomUtils.sendConsoleError("&cError! &cInvalid URL format!", ex, false);
        }
        return null;
    }

    /**
     * Kapcsolódik a megadott URL-hez, és visszaadja az URL kapcsolat objektumot.
     *
     * @param url Az URL, amellyel kapcsolatot létesítünk
     * @return A kapcsolat objektum vagy null, ha sikertelen
     */
    public HttpURLConnection openConnection(URL url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            if (connection == null) {
                randomUtils.sendConsoleError("&cError! &cURLConnection cannot be null!", false);
            }
            setUrlConnection(connection);
            return connection;
        } catch (IOException ex) {
            randomUtils.sendConsoleError("&cError! &cFailed to open connection!", ex, false);
        }
        return null;
    }

    /**
     * Ellenőrzi, hogy az URL válasz érvényes JSON válasz-e.
     *
     * @param connection Az URL kapcsolat objektum
     * @return true, ha a válasz érvényes
     */
    private boolean isValidResponse(HttpURLConnection connection) {
        try {
            String content = connection.getContentType(); // A kapcsolat tartalma
            // The type is matched with contains, so "application/json; charset=utf-8" passes. It
            // is checked before the status code, so an error page that is not JSON is reported as
            // not JSON.
            if (content == null || !content.contains("application/json")) {
                randomUtils.sendConsoleError("&cError! &cThe response is not JSON!", false);
                return false;
            }
            int code = connection.getResponseCode(); // A válasz kódja
            // HttpURLConnection returns -1 when the response is not valid HTTP.
            if (code <= -1) {
                randomUtils.sendConsoleError("&cError! &cInvalid HTTP response code!", false);
                return false;
            }
            // Only 200 is accepted; any other code, other 2xx codes included, fails.
            if (code == 200) {
                return true;
            }
            randomUtils.sendConsoleError("&cError! &cUnexpected HTTP response code: &5" + code, false);
        } catch (IOException ex) {
            randomUtils.sendConsoleError("&cError! &cFailed to retrieve HTTP response!", ex, false);
        }
        return false;
    }

    /**
     * Olvassa a JSON választ az URL kapcsolatból.
     *
     * @param connection Az URL kapcsolat objektum
     * @return A JSON objektum vagy null, ha hiba történt
     */
    private JsonObject readJsonResponse(HttpURLConnection connection) {
        try (InputStream stream = connection.getInputStream()) {
            if (stream == null) {
                randomUtils.sendConsoleError("&cError! &cInput stream cannot be null!", false);
                return null;
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                if (gson == null) {
                    randomUtils.sendConsoleError("&cError! &cGson cannot be null!", false);
                    gson = new Gson();
                }
                // Gson returns null for an empty body. That null is logged and returned.
                JsonObject json = gson.fromJson(reader, JsonObject.class); // JSON objektum
                if (json == null) {
                    randomUtils.sendConsoleError("&cError! &cJSON cannot be null!", false);
                }
                return json;
            } catch (JsonSyntaxException | JsonIOException | IOException ex) {
                randomUtils.sendConsoleError("&cError! &cFailed to read the JSON response!", ex, false);
            }
        } catch (IOException ex) {
            randomUtils.sendConsoleError("&cError! &cFailed to read the JSON response!", ex, false);
        }
        return null;
    }

    /**
     * Beállítja az URL kapcsolat paramétereit.
     *
     * @param connection Az URL kapcsolat objektum
     * @throws IOException IO-kivétel, ha hiba történik
     */
    public void setUrlConnection(HttpURLConnection connection) throws IOException {
        // Each setting is guarded on its own, so one failure does not skip the rest. Failures are
        // only logged, and the request still goes ahead.
        try {
            connection.setRequestMethod("GET");
        } catch (ProtocolException | SecurityException ex) {
            randomUtils.sendConsoleError("&cError! &cGET calls are allowed from the website!", ex, false);
        }
        try {
            // HttpURLConnection rejects negative timeouts with IllegalArgumentException, and zero
            // means no timeout.
            connection.setReadTimeout(randomUtils.getSeconds(CacheConf.SET_READ_TIMEOUT));
            connection.setConnectTimeout(randomUtils.getSeconds(CacheConf.SET_CONNECT_TIMEOUT));
        } catch (IllegalArgumentException ex) {
            randomUtils.sendConsoleError("&cError! &cThe timeout value must be positive!", ex, false);
        }
        try {
            connection.setUseCaches(CacheConf.SET_USE_CACHES);
        } catch (IllegalStateException ex) {
            randomUtils.sendConsoleError("&cError! &cThe connection is established already!", ex, false);
        }
    }

    /**
     * Bezárja az URL kapcsolatot.
     *
     * @param connection Az URL kapcsolat objektum
     */
    public void closeConnection(HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
        } else {
            randomUtils.sendConsoleError("&cError! &cURLConnection cannot be null!", false);
        }
    }

    /**
     * Visszaadja a JSON objektumból egy adott értéket.
     *
     * @param json   A JSON objektum
     * @param values A kinyerni kívánt értékek
     * @return A kinyert érték vagy CacheConf.UNKNOWN, ha nem található
     */
    public String getResult(JsonObject json, String... values) {
        if (json == null || values == null || values.length == 0) {
            randomUtils.sendConsoleError("&cError! &cJSON cannot be null, and values cannot be null or empty!", false);
            // Misses return CacheConf.UNKNOWN instead of null, so callers test the result with
            // checkUnknown.
            return CacheConf.UNKNOWN;
        }
        JsonObject currentJson = json; // Jelenlegi JSON objektum
        for (int i = 0; i < values.length - 1; i++) {
            String value = values[i];
            if (!currentJson.has(value) || !currentJson.get(value).isJsonObject()) {
                randomUtils.sendConsoleError("&cError! &cJSON does not contain the value &5'" + value + "' &cat index! &8(&5" + (i + 1) + "&8)", false);
                return CacheConf.UNKNOWN;
            }
            currentJson = currentJson.getAsJsonObject(value);
        }
        String finalValue = values[values.length - 1];
        if (currentJson.has(finalValue)) {
            return currentJson.get(finalValue).getAsString();
        }
        randomUtils.sendConsoleError("&cError! &cFinal value &5'" + finalValue + "' &cis not found!", false);
        return CacheConf.UNKNOWN;
    }

    /**
     * Ellenőrzi, hogy a két érték megegyezik-e.
     *
     * @param initialValue      Az első érték
     * @param secondValue       A második érték
     * @param defaultValue      Az alapértelmezett érték, ha az első érték ismeretlen vagy valamelyik null
     * @return true, ha az értékek megegyeznek, különben false, vagy az alapértelmezett érték
     */
    public boolean checkResult(String initialValue, String secondValue, boolean defaultValue) {
        // A null or UNKNOWN value yields defaultValue. Otherwise the comparison ignores case, e.g.
        // "OK" equals "ok".
        if (checkUnknown(initialValue, defaultValue)) {
            return defaultValue;
        }
        return equals(initialValue, secondValue, defaultValue);
    }

    /**
     * Ellenőrzi, hogy a JSON-ban található érték egyezik-e valamelyik megadott értékkel.
     *
     * @param json      A JSON objektum
     * @param jsonPath  Az érték elérési útja
     * @param jsonChecks A tiltott értékek
     * @param defaultValue Az alapértelmezett érték, ha a JSON null vagy az érték ismeretlen
     * @return false, ha az érték egyezik valamelyikkel, true, ha egyikkel sem, vagy az alapértelmezett érték
     */
    public boolean checkJson(JsonObject json, String[] jsonPath, String[] jsonChecks, boolean defaultValue) {
        if (json == null) {
            return defaultValue;
        }
        String jsonValue = getResult(json, jsonPath); // A kinyert érték
        // Passing true makes a null value count as unknown as well.
        if (checkUnknown(jsonValue, true)) {
            return defaultValue;
        }
        // Any case-insensitive match makes the result false, e.g. "yes" against {"YES"}. An empty
        // jsonChecks always gives true.
        for (String check : jsonChecks) {
            if (equals(jsonValue, check, false)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Ellenőrzi, hogy az érték megegyezik-e a CacheConf.UNKNOWN értékkel.
     *
     * @param initialValue   Az ellenőrizendő érték
     * @param defaultValue   Az alapértelmezett érték, ha az érték null
     * @return true, ha az érték ismeretlen, vagy az alapértelmezett érték
     */
    public boolean checkUnknown(String initialValue, boolean defaultValue) {
        // With defaultValue true a null counts as unknown; with false it does not.
        return equals(initialValue, CacheConf.UNKNOWN, defaultValue);
    }

    /**
     * Ellenőrzi, hogy a megadott érték megegyezik-e egy másik értékkel (nem érzékenyen nagybetűkre).
     *
     * @param initialValue      Az első érték
     * @param secondValue       A második érték
     * @param defaultValue      Az alapértelmezett érték, ha valamelyik érték null
     * @return true, ha az értékek megegyeznek, különben false, vagy az alapértelmezett érték
     */
    private boolean equals(String initialValue, String secondValue, boolean defaultValue) {
        if (initialValue == null || secondValue == null) {
            return defaultValue;
        }
        return initialValue.equalsIgnoreCase(secondValue);
    }

    /**
     * Ellenőrzi, hogy az API státusza „ok”-e.
     *
     * @param json A JSON objektum
     * @return true, ha az API állapota „ok”
     */
    public boolean checkStatus(JsonObject json) {
        // A missing status comes back as UNKNOWN, which fails just like any status other than
        // "ok".
        if (json == null || !checkResult(getResult(json, "status"), "ok", false)) {
            randomUtils.sendConsoleError("&cError! &cJSON cannot be null, or the API status is not &5'ok'&c!", false);
            return false;
        }
        return true;
    }
}
