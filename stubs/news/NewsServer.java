// Stand-in for the news server that Config.NOTIFY_URL names, on 127.0.0.1: the feed's path answers
// the slice of the items in a JSON file that the query's start and count ask for, reading the file
// on each request; any other path serves the file of that name from the feed file's folder.
package news;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class NewsServer {
    public static final String FEED_PATH = "/api/public/get_news_list.php";

    public static HttpServer start(final File feed, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                int status = 200;
                byte[] body;
                try {
                    if (FEED_PATH.equals(path)) {
                        Map<String, String> query = new HashMap<String, String>();
                        String raw = exchange.getRequestURI().getQuery();
                        for (String pair : (raw == null ? "" : raw).split("&")) {
                            String[] kv = pair.split("=", 2);
                            query.put(kv[0], kv.length > 1 ? kv[1] : "");
                        }
                        JSONArray items = new JSONArray(Files.readString(feed.toPath()));
                        int start = Integer.parseInt(query.getOrDefault("start", "0"));
                        int end = Math.min(items.length(), start + Integer.parseInt(query.getOrDefault("count", "" + items.length())));
                        JSONArray slice = new JSONArray();
                        for (int i = start; i < end; i++) {
                            slice.put(items.get(i));
                        }
                        body = slice.toString().getBytes(StandardCharsets.UTF_8);
                    } else {
                        body = Files.readAllBytes(new File(feed.getAbsoluteFile().getParentFile(), path).toPath());
                    }
                } catch (Exception e) {
                    status = path.equals(FEED_PATH) ? 500 : 404;
                    body = e.toString().getBytes(StandardCharsets.UTF_8);
                }
                exchange.sendResponseHeaders(status, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return server;
    }

    /** Arguments: the feed file, then the port. */
    public static void main(String[] args) throws Exception {
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("news server on 127.0.0.1:" + server.getAddress().getPort() + FEED_PATH + ", feed " + args[0]);
        Thread.currentThread().join();
    }
}
