// Stand-in for the operator's SMS API (not the real service), JDK only.
// java stubs/SmsApiStub.java <port> <username> <password> <credit> [expired]
// POST /oauth/token (Basic) gives a token; POST /sms (Bearer, address=&message=) spends one unit of credit.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class SmsApiStub {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String basic = "Basic " + Base64.getEncoder().encodeToString((args[1] + ":" + args[2]).getBytes(StandardCharsets.UTF_8));
        AtomicInteger credit = new AtomicInteger(Integer.parseInt(args[3]));
        boolean expired = args.length > 4 && args[4].equals("expired");
        Set<String> tokens = ConcurrentHashMap.newKeySet();

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/oauth/token", exchange -> {
            if (!basic.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer(exchange, 401, "{\"error\":\"invalid_client\"}");
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            answer(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\"}");
        });
        server.createContext("/sms", exchange -> {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
                answer(exchange, 401, "Invalid token");
            } else if (expired) {
                answer(exchange, 403, "Bundle expired");
            } else if (credit.getAndUpdate(left -> Math.max(left - 1, 0)) == 0) {
                answer(exchange, 403, "No more credit");
            } else {
                Map<String, String> form = new HashMap<>();
                for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    String[] keyValue = pair.split("=", 2);
                    form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
                }
                System.out.println("SMS " + form.get("address") + ": " + form.get("message"));
                answer(exchange, 201, "{\"status\":\"sent\"}");
            }
        });
        server.start();
        System.out.println("SmsApiStub listening on http://127.0.0.1:" + port);
    }

    static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
