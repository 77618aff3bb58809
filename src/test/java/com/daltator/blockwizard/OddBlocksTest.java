/*
 * Tests /blocks on odd-type nodes and on a broker over them, against the fake API. Only the first
 * test carries an @Order, and OrderAnnotation runs unordered tests after it. A node is expected to
 * wrap the API answer with the day it queried and its host name. A broker is expected to gather
 * days, blocks and node names into lists.
 */
package com.daltator.blockwizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.web.client.HttpServerErrorException;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OddBlocksTest extends NodesTest {

   @Test
   @Order(1) // before any answer is cached
   void nodeWithoutTypeFailsAndWithoutApiAnswersEmpty() throws Exception {
      // Without --node.type the node is expected to answer with a server error.
      assertThrows(HttpServerErrorException.class, () -> get(start("--mode=NODE", api()), "/blocks"));
      // With nothing listening on the API port, the node should return an empty body, which
      // RestTemplate gives as null.
      assertNull(get(start("--mode=NODE", "--node.type=odd", "--blockchain.url=http://localhost:" + freePort()), "/blocks"));
   }

   @Test
   void oddNodeAddsYesterdayAndHost() throws Exception {
      int node = start("--mode=NODE", "--node.type=odd", api());
      Map<?, ?> blocks = new ObjectMapper().readValue(get(node, "/blocks"), Map.class);
      assertEquals("/blocks/" + dayMillis(1) + "?format=json", apiRequest);
      assertEquals(Map.of("blocks", List.of(Map.of("height", 1)), "dayMillis", dayMillis(1),
              "node", InetAddress.getLocalHost().getHostName()), blocks);
   }

   @Test
   void brokerMergesNodesAndSkipsDeadOne() throws Exception {
      int node = start("--mode=NODE", "--node.type=odd", api());
      // The second address is dead, so only the live node's day, blocks and host name should
      // appear.
      int broker = start("--mode=BROKER", "--nodes=localhost:" + node + ",localhost:" + freePort());
      assertEquals(Map.of("days", List.of(dayMillis(1)), "blocks", List.of(Map.of("height", 1)),
              "nodes", List.of(InetAddress.getLocalHost().getHostName())),
              new ObjectMapper().readValue(get(broker, "/blocks"), Map.class));
   }
}
