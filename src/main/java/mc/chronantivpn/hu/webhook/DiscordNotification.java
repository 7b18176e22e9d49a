/*
 * Builds a Discord webhook body for one kick and posts it in the background. sendDiscord reads the
 * URL, labels, header, footer and server name from CacheConf's static fields at call time, so
 * later changes to those fields affect the next post. It pairs the Notifications labels with the
 * five values by index and wraps them as inline fields in one embed. It then serializes the JSON
 * and hands it to post on CompletableFuture's default async pool. post reports a non-2xx answer or
 * an exception on the console instead of throwing it.
 */
package mc.chronantivpn.hu.webhook;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.ConsoleUtils;

/**
 * Posts each kick to the Discord webhook set in antivpn.yml, as one embed.
 */
public class DiscordNotification {

    /**
     * Does nothing when the webhook Url is blank. The post runs off the caller's thread.
     */
    public void sendDiscord(final String mode, final String name, final String address, final String iso) {
        final String url = CacheConf.URL;
        if (url == null || url.trim().isEmpty()) {
            return;
        }
        // Field names come from Notifications in order: Reason, User, Address, Iso, Server.
        final String[] values = {mode, name, address, iso, CacheConf.SERVER};
        final JsonArray fields = new JsonArray();
        // Notifications needs at least five labels; a shorter array throws here, still on the
        // caller's thread.
        for (int i = 0; i < values.length; i++) {
            final JsonObject field = new JsonObject();
            field.addProperty("name", CacheConf.NOTIFICATIONS[i]);
            field.addProperty("value", values[i]);
            field.addProperty("inline", true);
            fields.add(field);
        }
        final JsonObject footer = new JsonObject();
        footer.addProperty("text", CacheConf.FOOTER);
        final JsonObject embed = new JsonObject();
        embed.addProperty("title", CacheConf.HEADER);
        embed.add("fields", fields);
        embed.add("footer", footer);
        final JsonArray embeds = new JsonArray();
        embeds.add(embed);
        final JsonObject body = new JsonObject();
        body.add("embeds", embeds);
        CompletableFuture.runAsync(() -> post(url, body.toString()));
    }

    private void post(final String url, final String body) {
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream stream = connection.getOutputStream()) {
                stream.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Reading the code waits for the answer, e.g. 204 passes the 200 to 299 range while
            // 404 is logged.
            final int code = connection.getResponseCode();
            connection.disconnect();
            if (code < 200 || code > 299) {
                ConsoleUtils.sendError("&cError! &eDiscord webhook answered: &5" + code);
            }
        } catch (Exception ex) {
            ConsoleUtils.sendError("&cError! &eFailed to send the Discord notification: &5" + ex.getMessage());
        }
    }
}
