// Stand-in for the game's notification server (process/notify.php), for runs and tests only:
// the real server is not to be had here. It computes every answer from a messages file that it
// reads again at each request, one message a line, "TID PID text"; a message's id is its line number.
//   java stubs/NotifyServer.java PORT MESSAGES_FILE   (PORT 0 takes a free one; it prints "port N")
// notify.php?t=TID&p=PID&m=MID answers, as the app reads it ("a^ID^text"):
//   m=0: the newest id in the file, with no text; m>0: the first message for player t/p whose id
//   is above m; none: an empty answer.

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotifyServer {
    public static void main(String[] args) throws IOException {
        Path messages = Path.of(args[1]);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/process/notify.php", exchange -> {
            Map<String, String> query = new HashMap<>();
            for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            byte[] body = answer(Files.readAllLines(messages, StandardCharsets.UTF_8),
                    query.get("t"), query.get("p"), Integer.parseInt(query.getOrDefault("m", "0")))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("port " + server.getAddress().getPort());
    }

    static String answer(List<String> lines, String tid, String pid, int mid) {
        if (mid == 0) {
            return "a^" + lines.size() + "^";
        }
        for (int id = mid + 1; id <= lines.size(); id++) {
            String[] fields = lines.get(id - 1).trim().split(" ", 3);
            if (fields.length > 1 && fields[0].equals(tid) && fields[1].equals(pid)) {
                return "a^" + id + "^" + (fields.length > 2 ? fields[2] : "");
            }
        }
        return "";
    }
}
