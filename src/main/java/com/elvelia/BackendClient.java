/*
 * Wraps each backend endpoint as a static method that builds a path, and sometimes a JSON body,
 * and hands both to send, which joins them to the configured base URL. The base URL starts empty,
 * so configureBaseUrl must run before any call or the request URI holds only the path. All
 * endpoints but the health check send the API key from the config, read again for each request.
 * User text placed in a path or query goes through encode, so a name with spaces or reserved
 * characters stays one segment.
 */
package com.elvelia;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import com.google.gson.JsonObject;

/**
 * Blocking calls to the ElveLia backend; run them off the server thread. A non-2xx reply comes
 * back as "Error: <status> - <body>", a failed connection throws.
 */
public final class BackendClient {
    /**
     * One client is shared by every request. Its 10-second limit covers only opening the
     * connection; send sets a separate 20-second limit on each whole request.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    /**
     * Volatile, so a URL set by configureBaseUrl on one thread is seen by the worker threads that
     * call send.
     */
    private static volatile String baseUrl = "";

    private BackendClient() {
    }

    public static void configureBaseUrl(String url) {
        // Strips a single trailing slash, so "host/api/" becomes "host/api" and appending
        // "/health" gives exactly one slash between them.
        baseUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public static String healthCheck() throws Exception {
        // The only request sent without the API key, so it can be tried before a key is
        // configured.
        return send("GET", "/health", null, false);
    }

    public static String getServerInfo() throws Exception {
        return get("/server");
    }

    public static String getAllPlayers() throws Exception {
        return get("/players");
    }

    public static String getPlayersList() throws Exception {
        return get("/player-names");
    }

    public static String getAllServerBans() throws Exception {
        return get("/bans");
    }

    public static String banPlayer(String username, String reason) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("reason", reason);
        return send("POST", player(username) + "/ban", body, true);
    }

    public static String unbanPlayer(String username) throws Exception {
        return send("DELETE", player(username) + "/ban", null, true);
    }

    public static String deletePlayer(String username) throws Exception {
        return send("DELETE", player(username), null, true);
    }

    public static String getAllStepsForPlayer(String username, int days) throws Exception {
        // The day count goes into the query as a plain integer, with no encoding.
        return get(player(username) + "/steps?days=" + days);
    }

    public static String getServerRewards() throws Exception {
        return get("/rewards");
    }

    public static String getClaimAvailableForPlayer(String username) throws Exception {
        return get(player(username) + "/claims/available");
    }

    public static String getClaimStatusForPlayer(String username, int minSteps, String day) throws Exception {
        // Only the day is encoded, because minSteps is an int and can't hold reserved characters.
        return get(player(username) + "/claims/status?min_steps=" + minSteps + "&day=" + encode(day));
    }

    /** Claims the tier with minSteps for one day; a second claim of that day answers 409. */
    public static String claimRewardForPlayer(String username, int minSteps, String day) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("min_steps", minSteps);
        body.addProperty("day", day);
        return send("POST", player(username) + "/claims", body, true);
    }

    /** A null month means the current one. */
    public static String getMonthlyLeaderboard(String month, int limit) throws Exception {
        // limit always comes first, so the optional month can be appended after an "&".
        return get("/monthly/leaderboard?limit=" + limit + (month == null ? "" : "&month=" + encode(month)));
    }

    public static String getMonthlyLeaderboardRewards() throws Exception {
        return get("/monthly/rewards");
    }

    public static String getMonthlyLeaderboardRewardStatusForPlayer(String username, String month) throws Exception {
        // Without a month the path has no query string at all.
        return get(player(username) + "/monthly" + (month == null ? "" : "?month=" + encode(month)));
    }

    public static String getMonthlyLeaderboardHistoryForPlayer(String username, int months, boolean includeCurrent, boolean claimableOnly) throws Exception {
        // The booleans go into the query as the literal text true or false.
        return get(player(username) + "/monthly/history?months=" + months
                + "&include_current=" + includeCurrent + "&claimable_only=" + claimableOnly);
    }

    public static String claimMonthlyLeaderboardRewardForPlayer(String username, String month) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("month", month);
        return send("POST", player(username) + "/monthly/claim", body, true);
    }

    public static String getRewardReminderSettings() throws Exception {
        return get("/reminders");
    }

    public static String updateRewardReminderSettings(boolean enabled, boolean includeDaily, boolean includeMonthly,
            String message, String dailyMessage, String monthlyMessage) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("enabled", enabled);
        body.addProperty("include_daily", includeDaily);
        body.addProperty("include_monthly", includeMonthly);
        body.addProperty("message", message);
        body.addProperty("daily_message", dailyMessage);
        body.addProperty("monthly_message", monthlyMessage);
        // All six settings go out together in one PUT body.
        return send("PUT", "/reminders", body, true);
    }

    private static String player(String username) {
        // Every per-player endpoint starts with this prefix; for example, "Some Name" gives
        // "/players/Some%20Name".
        return "/players/" + encode(username);
    }

    // URLEncoder writes spaces as '+', which a path segment would keep literally.
    static String encode(String value) {
        // A literal '+' in the input is already encoded as %2B, so the replace only touches the
        // '+' signs that stood for spaces; "a b+c" becomes "a%20b%2Bc".
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String get(String path) throws Exception {
        // Every GET that goes through here carries the API key.
        return send("GET", path, null, true);
    }

    private static String send(String method, String path, JsonObject body, boolean withKey) throws Exception {
        // The path is appended as given, so any user text in it must already have been encoded by
        // the caller.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl + path))
                .timeout(Duration.ofSeconds(20))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body.toString()));
        // A Content-Type header is added only when there is a JSON body; GET and DELETE calls go
        // out with no body.
        if (body != null) {
            request.header("Content-Type", "application/json");
        }
        if (withKey) {
            // The key is read on every request, so a key saved through the settings menu applies
            // to the next call.
            request.header("X-API-Key", ElveLiaConfig.getApiKey());
        }
        HttpResponse<String> response;
        try {
            // Other IO failures and timeouts propagate to the caller unchanged.
            response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (ConnectException e) {
            // The client's ConnectException has no message, so the callers' "Error: " + message would say null.
            throw new IOException("The ElveLia backend could not be reached at " + baseUrl + path + " (" + e + ")", e);
        }
        int status = response.statusCode();
        // A non-2xx status still returns normally. For example, 404 with body {"detail":"x"}
        // yields "Error: 404 - {"detail":"x"}", which humanizeBackendError later shortens to "404
        // - x".
        return status >= 200 && status < 300 ? response.body() : "Error: " + status + " - " + response.body();
    }
}
