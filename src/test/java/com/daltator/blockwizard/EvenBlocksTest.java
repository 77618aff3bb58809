/*
 * Checks that a node of type even asks the fake block-explorer API for the UTC day that began two
 * days ago.
 */
package com.daltator.blockwizard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class EvenBlocksTest extends NodesTest {

   @Test
   void evenNodeAsksForTwoDaysAgo() throws Exception {
      get(start("--mode=NODE", "--node.type=even", api()), "/blocks");
      assertEquals("/blocks/" + dayMillis(2) + "?format=json", apiRequest);
   }
}
