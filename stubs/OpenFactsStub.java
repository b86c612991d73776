// A small working replacement of the Open Facts product lookup that OpenFactsClient calls. It is
// not the real service: it answers GET /api/v3/product/{code} from the data file beside it
// (openfacts-products.jsonl, one product object per line with the fields the client reads) and
// gives 404 for unknown codes. The query the client sends (fields, lc, cc, product_type) is accepted
// and only "fields" is honoured.
//
// Start (Java 17, no build):  java stubs/OpenFactsStub.java PORT [DATA_FILE]
// It listens on 127.0.0.1:PORT; point the app at it with
// -Dsuma.openfacts.url=http://127.0.0.1:PORT/api/v3/product

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OpenFactsStub {
    static final Pattern FIELD = Pattern.compile("\"([a-z_]+)\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[^,}]+)");

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/openfacts-products.jsonl");
        Map<String, Map<String, String>> products = new LinkedHashMap<>();
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (line.isBlank()) continue;
            Map<String, String> fields = new LinkedHashMap<>();
            Matcher matcher = FIELD.matcher(line);
            while (matcher.find()) fields.put(matcher.group(1), matcher.group(2).trim());
            products.put(unquote(fields.get("code")), fields);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v3/product/", exchange -> {
            String code = exchange.getRequestURI().getPath().substring("/api/v3/product/".length());
            Map<String, String> product = products.get(code);
            String body;
            int status;
            if (product == null) {
                status = 404;
                body = "{\"code\":\"" + code + "\",\"status\":\"failure\",\"result\":{\"id\":\"product_not_found\"}}";
            } else {
                status = 200;
                List<String> wanted = requestedFields(String.valueOf(exchange.getRequestURI().getQuery()));
                StringBuilder json = new StringBuilder();
                product.forEach((name, value) -> {
                    if (wanted.isEmpty() || wanted.contains(name)) {
                        json.append(json.length() == 0 ? "" : ",").append('"').append(name).append("\":").append(value);
                    }
                });
                body = "{\"code\":\"" + code + "\",\"status\":\"success\",\"product\":{" + json + "}}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.out.println("OpenFactsStub on 127.0.0.1:" + port + " with " + products.size() + " products");
    }

    static List<String> requestedFields(String query) {
        for (String part : query.split("&")) {
            if (part.startsWith("fields=")) return Arrays.asList(part.substring(7).split(","));
        }
        return List.of();
    }

    static String unquote(String value) {
        return value == null ? null : value.replaceAll("^\"|\"$", "");
    }
}
