// Stand-in for the public block-explorer API, which this machine cannot reach. Not the real service:
// it answers GET /blocks/{millis}?format=json with the blocks of the UTC day that begins at {millis},
// one block every 600 s counted from the epoch, each hash the SHA-256 hex of its height.
// Run: java stubs/BlockchainStub.java PORT
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.StringJoiner;

public class BlockchainStub {

   public static void main(String[] args) throws Exception {
      HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
      server.createContext("/blocks/", exchange -> {
         long day = Long.parseLong(exchange.getRequestURI().getPath().substring("/blocks/".length())) / 1000;
         StringJoiner blocks = new StringJoiner(",", "{\"blocks\":[", "]}");
         for (long height = (day + 599) / 600; height * 600 < day + 86400; height++) {
            blocks.add("{\"height\":" + height + ",\"hash\":\"" + sha256(height) + "\",\"time\":" + height * 600 + "}");
         }
         byte[] body = blocks.toString().getBytes(StandardCharsets.UTF_8);
         exchange.getResponseHeaders().set("Content-Type", "application/json");
         exchange.sendResponseHeaders(200, body.length);
         exchange.getResponseBody().write(body);
         exchange.close();
      });
      server.start();
   }

   private static String sha256(long height) {
      try {
         return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Long.toString(height).getBytes(StandardCharsets.UTF_8)));
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

}
