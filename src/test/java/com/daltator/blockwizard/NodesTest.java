/*
 * Boots the application inside this JVM and fakes the block-explorer API that it calls. start
 * forces --server.port=0 so each instance gets a free port, then reads the bound port back; get
 * fetches a route as text. The fake API stores each request URI in a shared field, so a test reads
 * that field after the call that reached the API.
 */
package com.daltator.blockwizard;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.stream.Stream;

import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.web.client.RestTemplate;

// Starts instances of the program in this JVM, and a block-explorer API that answers {"blocks":[{"height":1}]}.
abstract class NodesTest {

   /**
    * Volatile because the fake API's server thread writes it while the test thread reads it.
    */
   static volatile String apiRequest;

   static int start(String... args) {
      return new SpringApplicationBuilder(Application.class)
              .run(Stream.concat(Stream.of(args), Stream.of("--server.port=0")).toArray(String[]::new))
              .getEnvironment().getProperty("local.server.port", Integer.class);
   }

   static String get(int port, String route) {
      return new RestTemplate().getForObject("http://localhost:" + port + route, String.class);
   }

   /**
    * The socket is closed on return, so nothing listens there; tests use the port as a dead
    * address.
    */
   static int freePort() throws IOException {
      try (ServerSocket socket = new ServerSocket(0)) {
         return socket.getLocalPort();
      }
   }

   static String api() throws IOException {
      HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
      server.createContext("/", exchange -> {
         apiRequest = exchange.getRequestURI().toString();
         byte[] body = "{\"blocks\":[{\"height\":1}]}".getBytes();
         exchange.sendResponseHeaders(200, body.length);
         exchange.getResponseBody().write(body);
         exchange.close();
      });
      server.start();
      return "--blockchain.url=http://localhost:" + server.getAddress().getPort();
   }

   /**
    * Midnight UTC of the local date daysAgo days back, in epoch milliseconds; dayMillis(1) is the
    * start of yesterday.
    */
   static long dayMillis(long daysAgo) {
      return LocalDate.now().minusDays(daysAgo).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli();
   }
}
