// Stand-in for the ElveLia backend service (and the profile look-ups of the skin service): a
// loopback HTTP server whose replies are computed from the seed JSON and the calls made since.
package standin.backend;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public final class BackendStandIn {
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).serializeNulls().create();
    private static final DateTimeFormatter MONTH_LABEL = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US);

    record Tier(int minSteps, String label, String itemId, List<String> rewards) {
    }

    record MonthlyTier(int startRank, int endRank, String label, String description, String itemId, List<String> rewards) {
    }

    record SeedPlayer(String name, int[] steps, int[] claimed) {
    }

    record Seed(String apiKey, String serverName, int playerLimit, int claimWindowDays, List<Tier> dailyTiers,
            List<MonthlyTier> monthlyTiers, JsonObject reminders, List<JsonObject> bans, List<SeedPlayer> players) {
    }

    private static final class Player {
        final String name;
        final TreeMap<LocalDate, Integer> steps = new TreeMap<>();
        final Map<LocalDate, Tier> claims = new HashMap<>();
        final List<YearMonth> monthlyClaims = new ArrayList<>();

        Player(String name) {
            this.name = name;
        }
    }

    private record Standing(int rank, Player player, long steps) {
    }

    private static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String detail) {
            super(detail);
            this.status = status;
        }
    }

    private final Seed seed;
    private final List<Tier> tiers;
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, JsonObject> bans = new LinkedHashMap<>();
    private HttpServer server;

    private BackendStandIn(Seed seed) {
        this.seed = seed;
        this.tiers = seed.dailyTiers().stream().sorted(Comparator.comparingInt(Tier::minSteps)).toList();
        LocalDate today = LocalDate.now();
        for (SeedPlayer sp : seed.players()) {
            Player player = new Player(sp.name());
            // steps[i] are the steps of i days ago; claimed lists days-ago offsets already claimed.
            for (int i = 0; i < sp.steps().length; i++) {
                if (sp.steps()[i] > 0) {
                    player.steps.put(today.minusDays(i), sp.steps()[i]);
                }
            }
            for (int offset : sp.claimed()) {
                LocalDate day = today.minusDays(offset);
                player.claims.put(day, tierFor(player.steps.getOrDefault(day, 0)));
            }
            players.put(key(sp.name()), player);
        }
        for (JsonObject ban : seed.bans()) {
            bans.put(key(ban.get("minecraft_username").getAsString()), ban);
        }
    }

    public static BackendStandIn start(Path seedFile) throws IOException {
        return start(seedFile, 0);
    }

    private static BackendStandIn start(Path seedFile, int port) throws IOException {
        BackendStandIn backend = new BackendStandIn(GSON.fromJson(Files.readString(seedFile), Seed.class));
        backend.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        backend.server.createContext("/", backend::handle);
        backend.server.start();
        return backend;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        BackendStandIn backend = start(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(backend.baseUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            String[] path = exchange.getRequestURI().getRawPath().replaceAll("^/+|/+$", "").split("/");
            for (int i = 0; i < path.length; i++) {
                path[i] = URLDecoder.decode(path[i], StandardCharsets.UTF_8);
            }
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject json = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            reply = route(exchange.getRequestMethod() + " " + String.join("/", path), path, query, json,
                    exchange.getRequestHeaders().getFirst("X-API-Key")).toString();
        } catch (Fail fail) {
            status = fail.status;
            reply = detail(fail.getMessage()).toString();
        } catch (RuntimeException e) {
            status = 400;
            reply = detail(String.valueOf(e.getMessage())).toString();
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private JsonElement route(String call, String[] path, Map<String, String> query, JsonObject body, String key) {
        // Unauthenticated: health and the two profile look-ups.
        if (call.equals("GET health")) {
            return object("status", "ok");
        }
        // Mojang's name look-up returns the account's own id; here the id is always the
        // offline-mode one made from "OfflinePlayer:" plus the name, and only seeded players are
        // found.
        if (call.startsWith("GET users/profiles/minecraft/") && path.length == 4) {
            Player player = find(path[3]);
            return object("id", profileId(player), "name", player.name);
        }
        if (call.startsWith("GET session/minecraft/profile/") && path.length == 4) {
            Player player = players.values().stream().filter(p -> profileId(p).equals(path[3])).findFirst()
                    .orElseThrow(() -> new Fail(404, "Not found"));
            JsonObject textures = object("profileId", profileId(player), "profileName", player.name, "textures",
                    object("SKIN", object("url", baseUrl() + "/textures/" + player.name)));
            String value = Base64.getEncoder().encodeToString(textures.toString().getBytes(StandardCharsets.UTF_8));
            return object("id", profileId(player), "name", player.name,
                    "properties", List.of(object("name", "textures", "value", value)));
        }
        if (!seed.apiKey().equals(key)) {
            throw new Fail(401, "Invalid API key");
        }
        switch (call) {
            case "GET server":
                return object("server_name", seed.serverName(), "player_limit", seed.playerLimit(), "player_count", players.size());
            case "GET players":
                return object("items", players.values().stream().map(this::playerRecord).toList(), "total", players.size());
            case "GET player-names":
                return object("items", players.values().stream().map(p -> p.name).toList());
            case "GET bans":
                return object("items", new ArrayList<>(bans.values()));
            case "GET rewards":
                return object("tiers", tiers);
            case "GET monthly/rewards":
                return object("tiers", seed.monthlyTiers());
            case "GET monthly/leaderboard":
                return leaderboard(month(query.get("month")), Integer.parseInt(query.getOrDefault("limit", "100")));
            case "GET reminders":
                return seed.reminders();
            case "PUT reminders":
                body.keySet().stream().filter(seed.reminders()::has).forEach(k -> seed.reminders().add(k, body.get(k)));
                return seed.reminders();
            default:
                break;
        }
        if (path.length < 2 || !path[0].equals("players")) {
            throw new Fail(404, "Not found");
        }
        String rest = call.substring(0, call.indexOf(' ')) + (path.length > 2 ? " " + String.join("/", List.of(path).subList(2, path.length)) : "");
        // Bans are kept by name, so any name can be banned; unbanning needs an existing ban.
        if (rest.equals("POST ban")) {
            String name = players.containsKey(key(path[1])) ? find(path[1]).name : path[1];
            if (bans.containsKey(key(name))) {
                throw new Fail(409, "Already banned");
            }
            String reason = body.has("reason") ? body.get("reason").getAsString() : "";
            JsonObject ban = object("minecraft_username", name, "reason", reason);
            bans.put(key(name), ban);
            return ban;
        }
        if (rest.equals("DELETE ban")) {
            JsonObject ban = bans.remove(key(path[1]));
            if (ban == null) {
                throw new Fail(404, "Not found");
            }
            return object("minecraft_username", ban.get("minecraft_username").getAsString(), "unbanned", true);
        }
        Player player = find(path[1]);
        switch (rest) {
            case "DELETE":
                players.remove(key(player.name));
                return object("minecraft_username", player.name, "deleted", true);
            case "GET steps":
                return object("items", steps(player, Integer.parseInt(query.getOrDefault("days", "30"))));
            case "GET claims/available":
                return object("items", claimable(player));
            case "GET claims/status":
                return claimStatus(player, Integer.parseInt(query.get("min_steps")), LocalDate.parse(query.get("day")));
            case "POST claims":
                return claim(player, body.get("min_steps").getAsInt(), LocalDate.parse(body.get("day").getAsString()));
            case "GET monthly":
                return rewardStatus(player, month(query.get("month")));
            case "GET monthly/history":
                return object("items", history(player, Integer.parseInt(query.getOrDefault("months", "12")),
                        Boolean.parseBoolean(query.get("include_current")), Boolean.parseBoolean(query.get("claimable_only"))));
            case "POST monthly/claim":
                return claimMonthly(player, month(body.get("month").getAsString()));
            default:
                throw new Fail(404, "Not found");
        }
    }

    private JsonObject playerRecord(Player player) {
        return object("minecraft_username", player.name, "banned", bans.containsKey(key(player.name)),
                "days_synced", player.steps.size(),
                "total_steps", player.steps.values().stream().mapToLong(Integer::longValue).sum(),
                "last_sync_day", player.steps.isEmpty() ? null : player.steps.lastKey().toString(),
                "daily_claims", player.claims.size());
    }

    // Newest first, only the days that have synced steps within the last `days` days.
    private List<JsonObject> steps(Player player, int days) {
        List<JsonObject> items = new ArrayList<>();
        player.steps.descendingMap().headMap(LocalDate.now().minusDays(days), false).forEach((day, steps) ->
                items.add(object("day", day.toString(), "steps_today", steps, "source", "phone",
                        "created_at", day.atTime(22, 0).atZone(ZoneId.systemDefault()).toOffsetDateTime().toString(),
                        "device_id", "phone-" + key(player.name))));
        return items;
    }

    // A day's reward is the highest tier its steps reach.
    private Tier tierFor(int steps) {
        Tier reached = null;
        for (Tier tier : tiers) {
            if (steps >= tier.minSteps()) {
                reached = tier;
            }
        }
        return reached;
    }

    private JsonObject dailyItem(LocalDate day, int steps, Tier tier) {
        JsonObject item = GSON.toJsonTree(tier).getAsJsonObject();
        item.addProperty("day", day.toString());
        item.addProperty("steps", steps);
        return item;
    }

    // Finished days inside the claim window, newest first, that reached a tier and are unclaimed.
    private List<JsonObject> claimable(Player player) {
        List<JsonObject> items = new ArrayList<>();
        for (int offset = 1; offset <= seed.claimWindowDays(); offset++) {
            LocalDate day = LocalDate.now().minusDays(offset);
            int steps = player.steps.getOrDefault(day, 0);
            Tier tier = tierFor(steps);
            if (tier != null && !player.claims.containsKey(day)) {
                items.add(dailyItem(day, steps, tier));
            }
        }
        return items;
    }

    private JsonObject claimStatus(Player player, int minSteps, LocalDate day) {
        int steps = player.steps.getOrDefault(day, 0);
        Tier claimed = player.claims.get(day);
        return object("minecraft_username", player.name, "day", day.toString(), "min_steps", minSteps, "steps", steps,
                "reached", steps >= minSteps, "claimed", claimed != null,
                "claimed_label", claimed == null ? null : claimed.label());
    }

    // One reward per day: any tier the day's steps reach may be claimed, once.
    private JsonObject claim(Player player, int minSteps, LocalDate day) {
        Tier tier = tiers.stream().filter(t -> t.minSteps() == minSteps).findFirst()
                .orElseThrow(() -> new Fail(400, "Unknown reward tier"));
        long daysAgo = LocalDate.now().toEpochDay() - day.toEpochDay();
        if (daysAgo < 1 || daysAgo > seed.claimWindowDays()) {
            throw new Fail(400, "Day is not claimable");
        }
        int steps = player.steps.getOrDefault(day, 0);
        if (steps < minSteps) {
            throw new Fail(400, "Not enough steps for " + tier.label());
        }
        if (player.claims.containsKey(day)) {
            throw new Fail(409, "Already claimed");
        }
        player.claims.put(day, tier);
        JsonObject reply = dailyItem(day, steps, tier);
        reply.addProperty("claimed", true);
        return reply;
    }

    private static YearMonth month(String value) {
        return value == null || value.isBlank() ? YearMonth.now() : YearMonth.parse(value);
    }

    private long monthSteps(Player player, YearMonth month) {
        return player.steps.subMap(month.atDay(1), true, month.atEndOfMonth(), true).values().stream()
                .mapToLong(Integer::longValue).sum();
    }

    // Players with steps in the month, most steps first; equal totals rank by name.
    private List<Standing> standings(YearMonth month) {
        List<Player> ranked = players.values().stream().filter(p -> monthSteps(p, month) > 0)
                .sorted(Comparator.comparingLong((Player p) -> -monthSteps(p, month)).thenComparing(p -> key(p.name)))
                .toList();
        List<Standing> standings = new ArrayList<>();
        for (int i = 0; i < ranked.size(); i++) {
            standings.add(new Standing(i + 1, ranked.get(i), monthSteps(ranked.get(i), month)));
        }
        return standings;
    }

    private MonthlyTier monthlyTier(int rank) {
        return seed.monthlyTiers().stream().filter(t -> rank >= t.startRank() && rank <= t.endRank()).findFirst().orElse(null);
    }

    private JsonObject leaderboard(YearMonth month, int limit) {
        List<Standing> standings = standings(month);
        List<JsonObject> items = new ArrayList<>();
        for (Standing s : standings.subList(0, Math.min(limit, standings.size()))) {
            MonthlyTier tier = monthlyTier(s.rank());
            items.add(object("rank", s.rank(), "minecraft_username", s.player().name, "total_steps", s.steps(),
                    "reward_label", tier == null ? null : tier.label(),
                    "reward_description", tier == null ? null : tier.description(),
                    "reward_start_rank", tier == null ? null : tier.startRank(),
                    "reward_end_rank", tier == null ? null : tier.endRank(),
                    "reward_item_id", tier == null ? null : tier.itemId()));
        }
        boolean completed = month.isBefore(YearMonth.now());
        return object("enabled", true, "month", month.toString(), "month_label", month.format(MONTH_LABEL),
                "is_completed_month", completed, "is_finalized_snapshot", completed,
                "period_ends_at", month.plusMonths(1).atDay(1).atStartOfDay(ZoneId.systemDefault()).toOffsetDateTime().toString(),
                "tie_breaker_label", "Equal step totals rank by username", "total_players", standings.size(),
                "player_qualification", null, "items", items, "rewards", seed.monthlyTiers());
    }

    private JsonObject rewardStatus(Player player, YearMonth month) {
        String label = month.format(MONTH_LABEL);
        Standing mine = standings(month).stream().filter(s -> s.player() == player).findFirst().orElse(null);
        MonthlyTier tier = mine == null ? null : monthlyTier(mine.rank());
        boolean complete = month.isBefore(YearMonth.now());
        boolean claimed = player.monthlyClaims.contains(month);
        boolean claimable = complete && tier != null && !claimed;
        String reason = claimed ? "Already claimed."
                : mine == null ? "No steps synced in " + label + "."
                : tier == null ? "No reward for placement #" + mine.rank() + "."
                : !complete ? "Rewards unlock after " + label + " ends." : null;
        long regularClaims = player.claims.keySet().stream().filter(d -> YearMonth.from(d).equals(month)).count();
        return object("enabled", true, "month", month.toString(), "month_label", label, "cycle_complete", complete,
                "eligible", tier != null, "claimed", claimed, "already_claimed", false, "claimable", claimable,
                "rank", mine == null ? null : mine.rank(), "total_steps", monthSteps(player, month), "reason", reason,
                "reward", tier,
                "qualification", object("qualified", mine != null, "regular_claim_count", regularClaims,
                        "synced_steps", monthSteps(player, month),
                        "reason", mine == null ? "No steps synced in " + label + "." : null));
    }

    // The current month (if asked) and the completed months back, newest first, skipping past
    // months without steps.
    private List<JsonObject> history(Player player, int months, boolean includeCurrent, boolean claimableOnly) {
        List<JsonObject> items = new ArrayList<>();
        for (int i = includeCurrent ? 0 : 1; i <= months; i++) {
            YearMonth month = YearMonth.now().minusMonths(i);
            if (i > 0 && monthSteps(player, month) == 0) {
                continue;
            }
            JsonObject status = rewardStatus(player, month);
            if (!claimableOnly || status.get("claimable").getAsBoolean()) {
                items.add(status);
            }
        }
        return items;
    }

    // A repeated claim answers the status with already_claimed set.
    private JsonObject claimMonthly(Player player, YearMonth month) {
        JsonObject status = rewardStatus(player, month);
        if (status.get("claimed").getAsBoolean()) {
            status.addProperty("already_claimed", true);
            return status;
        }
        if (!status.get("claimable").getAsBoolean()) {
            throw new Fail(400, status.get("reason").getAsString());
        }
        player.monthlyClaims.add(month);
        return rewardStatus(player, month);
    }

    private Player find(String name) {
        Player player = players.get(key(name));
        if (player == null) {
            throw new Fail(404, "Not found");
        }
        return player;
    }

    private static String profileId(Player player) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + player.name).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    private static JsonObject detail(String message) {
        return object("detail", message);
    }

    // Builds a JSON object from name/value pairs (null values stay as JSON null).
    private static JsonObject object(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            object.add((String) pairs[i], GSON.toJsonTree(pairs[i + 1]));
        }
        return object;
    }
}
