// Stand-in for the game's server (not reachable from here): a small HTTP server on 127.0.0.1 that
// takes the app's POSTed form field "data" = {"c","a","d"} and answers the JSON envelope
// {"s","c","a","d"}. It keeps the tracking lines it is sent ("track"/"sync") and ranks players on
// each event's leaderboard ("events"/"leaderboard") by the scores they report.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class GameServer {
    public final List<String> trackLines = new CopyOnWriteArrayList<String>();
    private final Map<String, Map<String, Integer>> boards = new HashMap<String, Map<String, Integer>>();
    private final Map<String, Integer> groupTargets = new HashMap<String, Integer>();
    private HttpServer server;

    /** Starts on a free port of 127.0.0.1; url() gives the address. */
    public GameServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/rest", this::handle);
        server.start();
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/rest";
    }

    public void stop() {
        server.stop(0);
    }

    /** Another player's score on an event's leaderboard. */
    public synchronized void putScore(String eventId, String refId, int score) {
        boards.computeIfAbsent(eventId, k -> new HashMap<String, Integer>()).put(refId, score);
    }

    /** The score the event's players together must reach to open the chest. */
    public synchronized void setGroupTarget(String eventId, int target) {
        groupTargets.put(eventId, target);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer;
        try {
            JSONObject request = new JSONObject(formField(body, "data"));
            answer = answer(request.getString("c"), request.getString("a"), request.getJSONObject("d")).toString();
        } catch (Exception e) {
            answer = "{\"s\":false,\"c\":\"\",\"a\":\"\",\"d\":{\"error\":\"bad request\"}}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JSONObject answer(String controller, String action, JSONObject data) throws Exception {
        JSONObject d = new JSONObject();
        boolean success = true;
        if (controller.equals("track") && action.equals("sync")) {
            trackLines.add(data.getString("tr"));
            d.put("synced", 1);
        } else if (controller.equals("events") && action.equals("leaderboard")) {
            String eventId = data.getString("eid");
            int score = data.getInt("score");
            Map<String, Integer> board = boards.computeIfAbsent(eventId, k -> new HashMap<String, Integer>());
            board.put(data.getString("rid"), score);
            int rank = 1;
            int groupScore = 0;
            for (int other : board.values()) {
                if (other > score) {
                    rank++;
                }
                groupScore += other;
            }
            d.put("rank", rank);
            d.put("groupScore", groupScore);
            d.put("groupTarget", groupTargets.getOrDefault(eventId, 1000));
        } else {
            success = false;
            d.put("error", "unknown action");
        }
        return new JSONObject().put("s", success).put("c", controller).put("a", action).put("d", d);
    }

    private static String formField(String body, String name) throws Exception {
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        throw new Exception("no field " + name);
    }
}
