/*
 * Tests a broker's /ping and /kill routes. Ping expects one OK line per reachable listed entry, so
 * the node listed twice gives two lines and the free port gives none. Kill runs the node as a
 * separate JVM because that node is expected to exit with code 1.
 */
package com.daltator.blockwizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class PingKillTest extends NodesTest {

   @Test
   void brokerPingsEachReachableNode() throws Exception {
      int node = start("--mode=NODE");
      assertEquals("OK", get(node, "/ping"));
      int broker = start("--mode=BROKER", "--nodes=localhost:" + node + ",localhost:" + freePort() + ",localhost:" + node);
      assertEquals("OK\nOK", get(broker, "/ping"));
   }

   @Test
   void brokerKillsNodeById() throws Exception {
      int port = freePort();
      Process node = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
              Application.class.getName(), "--mode=NODE", "--server.port=" + port)
              .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
      try {
         int broker = start("--mode=BROKER", "--nodes=localhost:" + port);
         // Polls up to 300 times, 100 ms apart, until the node process is up and answers through
         // the broker.
         for (int i = 0; i < 300 && !"OK".equals(get(broker, "/ping")); i++) {
            Thread.sleep(100);
         }
         // Kill with id 2 is expected to leave this node running, as the next ping shows.
         assertNull(get(broker, "/kill/2"));
         assertEquals("OK", get(broker, "/ping"));
         assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            assertNull(get(broker, "/kill/1"));
            assertEquals(1, node.waitFor());
         });
      } finally {
         node.destroyForcibly();
      }
   }
}
