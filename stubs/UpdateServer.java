// Stand-in for the app's update server, which can't be had here: serves the feed, update.json,
// and FOLDER's files on 127.0.0.1; the feed's SHA-256 is that of FOLDER/APK at start.
// java stubs/UpdateServer.java FOLDER APK VERSION_CODE VERSION_NAME CHANGELOG [PORT]
// prints the feed's address, for the app's system property angelo.updateFeed.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

public class UpdateServer {
    public static void main(String[] args) throws Exception {
        Path folder = Path.of(args[0]);
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(Files.readAllBytes(folder.resolve(args[1]))));
        String feed = String.format(
                "{\"versionCode\":%d,\"versionName\":\"%s\",\"changelog\":\"%s\",\"apkUrl\":\"%s\",\"sha256\":\"%s\"}",
                Long.parseLong(args[2]), json(args[3]), json(args[4]), json(args[1]), sha256);
        HttpServer server = HttpServer.create(
                new InetSocketAddress("127.0.0.1", args.length > 5 ? Integer.parseInt(args[5]) : 0), 0);
        server.createContext("/", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
            byte[] body = file.endsWith("update.json") ? feed.getBytes(StandardCharsets.UTF_8)
                    : Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort() + "/update.json");
    }

    private static String json(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }
}
