// Stand-in for the restaurant POS message server (SambaPOS-style), which can't be had here: a small HTTP server on
// 127.0.0.1 serving the helper service, the token endpoint and the GraphQL calls the app makes (terminal registration,
// open tickets, loading a ticket on a terminal and paying it), over the data in messageserver.json beside this file.
// Terminals and tokens it issues are kept in memory; payments are added to the tickets' data.
package messageserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageServer {
    public static final String DATA = "stubs/servers/messageserver/messageserver.json";
    private static final Pattern ARGUMENT = Pattern.compile("(\\w+):(\"(?:[^\"\\\\]|\\\\.)*\"|[\\w.]+)");

    private final HttpServer server;
    private final JsonObject data;
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, JsonObject> terminals = new HashMap<>();

    /** Starts on 127.0.0.1 at the given port (0: a free one) with the data in {@link #DATA}. */
    public MessageServer(int port) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The data the server works on; tests may change it (e.g. empty the tickets). */
    public JsonObject getData() {
        return data;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().toLowerCase().replaceAll("/+$", "");
        String method = exchange.getRequestMethod();
        String body = read(exchange.getRequestBody());
        try {
            if (path.equals("/api/helper") && method.equals("GET")) {
                send(exchange, 200, new JsonObject());
            } else if (path.equals("/api/helper") && method.equals("POST")) {
                helper(exchange, form(body));
            } else if (path.equals("/token") && method.equals("POST")) {
                token(exchange, form(body));
            } else if (path.equals("/api/graphql") && method.equals("POST")) {
                String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
                String user = tokens.get(authorization.replaceFirst("^Bearer ", ""));
                if (user == null) {
                    send(exchange, 401, error("Message", "Authorization has been denied for this request."));
                } else {
                    graphql(exchange, JsonParser.parseString(body).getAsJsonObject().get("query").getAsString());
                }
            } else {
                send(exchange, 404, error("Message", "No resource at " + method + " " + path));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, error("Message", String.valueOf(e)));
        }
    }

    private void helper(HttpExchange exchange, Map<String, String> form) throws IOException {
        if (!"baseconfig".equals(form.get("query"))) {
            send(exchange, 400, error("Message", "Unknown query: " + form.get("query")));
            return;
        }
        JsonArray config = new JsonArray();
        config.add(named("TicketType", data.get("ticketTypes")));
        config.add(named("Terminal", data.get("terminals")));
        config.add(named("Department", data.get("departments")));
        send(exchange, 200, config);
    }

    private void token(HttpExchange exchange, Map<String, String> form) throws IOException {
        JsonObject user = find(data.getAsJsonArray("users"), "name", form.get("username"));
        if (!"password".equals(form.get("grant_type"))) {
            send(exchange, 400, error("error", "unsupported_grant_type"));
        } else if (user == null || !user.get("password").getAsString().equals(form.get("password"))) {
            JsonObject refused = error("error", "invalid_grant");
            refused.addProperty("error_description", "The user name or password is incorrect.");
            send(exchange, 400, refused);
        } else {
            String token = UUID.randomUUID().toString().replace("-", "");
            // Tokens are never removed or aged here, so one stays valid for the whole run despite
            // expires_in. An OAuth 2.0 server refuses a token once that many seconds have passed.
            tokens.put(token, form.get("username"));
            JsonObject answer = new JsonObject();
            answer.addProperty("access_token", token);
            answer.addProperty("token_type", "bearer");
            answer.addProperty("expires_in", 1799);
            answer.addProperty("userName", form.get("username"));
            send(exchange, 200, answer);
        }
    }

    private void graphql(HttpExchange exchange, String query) throws IOException {
        Map<String, String> args = new HashMap<>();
        // Only literal name:value arguments in the query text are read, and a request's
        // "variables" member is ignored, unlike GraphQL, which substitutes variables into the
        // query.
        Matcher matcher = ARGUMENT.matcher(query);
        while (matcher.find()) {
            String value = matcher.group(2);
            args.put(matcher.group(1), value.startsWith("\"") ? JsonParser.parseString(value).getAsString() : value);
        }
        JsonObject result = new JsonObject();
        if (query.contains("registerTerminal(")) {
            String missing = check(args, "terminal", "terminals") + check(args, "department", "departments")
                    + check(args, "ticketType", "ticketTypes") + check(args, "user", "users");
            if (!missing.isEmpty()) {
                sendErrors(exchange, "Unknown" + missing);
                return;
            }
            String terminalId = UUID.randomUUID().toString().replace("-", "");
            terminals.put(terminalId, new Gson().toJsonTree(args).getAsJsonObject());
            result.addProperty("terminalId", terminalId);
        } else if (query.contains("getTickets(")) {
            result.add("ticket", openTickets());
        } else if (query.contains("loadTerminalTicket(") || query.contains("payTerminalTicket(")) {
            JsonObject terminal = terminals.get(args.get("terminalId"));
            if (terminal == null) {
                sendErrors(exchange, "Unknown terminal " + args.get("terminalId"));
                return;
            }
            String ticketId = query.contains("loadTerminalTicket(") ? args.get("ticketId")
                    : terminal.has("ticketId") ? terminal.get("ticketId").getAsString() : null;
            JsonObject ticket = ticketId == null ? null : find(data.getAsJsonArray("tickets"), "id", ticketId);
            if (ticket == null) {
                sendErrors(exchange, "Unknown ticket " + ticketId);
                return;
            }
            if (query.contains("payTerminalTicket(")) {
                JsonObject payment = new JsonObject();
                payment.addProperty("paymentType", args.get("paymentTypeName"));
                payment.addProperty("amount", Double.parseDouble(args.get("amount")));
                ticket.getAsJsonArray("payments").add(payment);
            }
            terminal.addProperty("ticketId", ticketId);
            // The whole ticket comes back whatever fields the query selects, unlike a GraphQL
            // server, which returns only the selected fields.
            result.add("ticket", withAmounts(ticket));
        } else {
            send(exchange, 400, error("Message", "Unsupported query: " + query));
            return;
        }
        JsonObject answer = new JsonObject();
        answer.add("data", result);
        send(exchange, 200, answer);
    }

    /** The tickets with their amounts: total = orders (with their tags) + calculations, remaining = total - payments. */
    private JsonArray openTickets() {
        JsonArray list = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("tickets")) {
            JsonObject ticket = withAmounts(element.getAsJsonObject());
            if (ticket.get("remainingAmount").getAsDouble() > 0) {
                list.add(ticket);
            }
        }
        return list;
    }

    /** A copy of the ticket with its totalAmount and remainingAmount in place of its calculations and payments. */
    private static JsonObject withAmounts(JsonObject source) {
        JsonObject ticket = source.deepCopy();
        double total = sum(ticket.getAsJsonArray("calculations"));
        for (JsonElement order : ticket.getAsJsonArray("orders")) {
            JsonObject o = order.getAsJsonObject();
            if (o.get("calculatePrice").getAsBoolean()) {
                total += o.get("price").getAsDouble() * o.get("quantity").getAsDouble();
                for (JsonElement tag : o.getAsJsonArray("tags")) {
                    total += tag.getAsJsonObject().get("price").getAsDouble() * tag.getAsJsonObject().get("quantity").getAsDouble();
                }
            }
        }
        double remaining = Math.round((total - sum(ticket.getAsJsonArray("payments"))) * 100) / 100.0;
        ticket.addProperty("totalAmount", Math.round(total * 100) / 100.0);
        ticket.addProperty("remainingAmount", remaining);
        ticket.remove("calculations");
        ticket.remove("payments");
        return ticket;
    }

    private static double sum(JsonArray amounts) {
        double sum = 0;
        for (JsonElement amount : amounts) {
            sum += amount.getAsJsonObject().get("amount").getAsDouble();
        }
        return sum;
    }

    private String check(Map<String, String> args, String arg, String list) {
        String key = list.equals("users") ? "name" : "Name";
        return find(data.getAsJsonArray(list), key, args.get(arg)) == null ? " " + arg + " " + args.get(arg) : "";
    }

    private static JsonObject find(JsonArray list, String key, String value) {
        for (JsonElement element : list) {
            if (element.getAsJsonObject().get(key).getAsString().equals(value)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject named(String name, JsonElement list) {
        JsonObject object = new JsonObject();
        object.add(name, list);
        return object;
    }

    private static JsonObject error(String key, String message) {
        JsonObject object = new JsonObject();
        object.addProperty(key, message);
        return object;
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        return form;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void sendErrors(HttpExchange exchange, String message) throws IOException {
        JsonObject errors = new JsonObject();
        JsonArray list = new JsonArray();
        list.add(error("message", message));
        errors.add("errors", list);
        send(exchange, 200, errors);
    }

    private static void send(HttpExchange exchange, int status, JsonElement json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
