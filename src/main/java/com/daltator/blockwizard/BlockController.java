/*
 * Serves block data from blockchain.info-style APIs in one of two roles chosen by the mode
 * property. With mode BROKER, requests fan out over HTTP to the configured nodes, and their JSON
 * answers are merged or joined. With any other mode, the process is a node: it fetches one UTC
 * day's blocks, picked by node.type, and tags them with that day and its host name. A static
 * single-entry cache shared by all requests stores that JSON until the target day changes.
 */
package com.daltator.blockwizard;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.InetAddress;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@RestController
public class BlockController {

   private static final Logger LOG = LoggerFactory.getLogger(BlockController.class);
   /**
    * Holds at most one entry, keyed by the UTC start-of-day millis, because it is cleared before
    * each insert.
    */
   private static Map<Long, String> resultsCache = new ConcurrentHashMap<>();

   @Value("${mode}")
   String mode;

   @Value("${mongo.url:}")
   String mongoUrl;

   /**
    * Each comma-separated entry is used as the host and optional port part of an http URL, and
    * /kill/{id} indexes it from one.
    */
   @Value("#{'${nodes:}'.split(',')}")
   List<String> nodes;

   @Value("${mongo.username:}")
   private String mongoUser;

   @Value("${mongo.password:}")
   private String mongoPass;

   @Value("${node.type:}")
   private String nodeType;

   @Value("${blockchain.url:https://blockchain.info}")
   private String blockchainUrl;

   @RequestMapping("/blocks")
   public String blocks() throws JsonProcessingException {
      switch (mode) {
         case "BROKER":
            return loadBlocksFromNodes("/blocks");
         default:
            return loadBlocks();
      }
   }

   @RequestMapping("/ping")
   public String ping() throws JsonProcessingException {
      switch (mode) {
         case "BROKER":
            // Node answers are joined one per line, in configured order, with unreachable nodes
            // left out.
            return routeToNodes("/ping")
                    .stream()
                    .collect(Collectors.joining("\n"));
         default:

            return "OK";
      }
   }

   @RequestMapping("/kill")
   public String kill() {
      LOG.info("processed stop requested");
      // Exits with status 1, so the return below is never reached.
      System.exit(1);
      return "";
   }

   @RequestMapping("/kill/{id}")
   public String killNode(@PathVariable int id) {
      switch (mode) {
         case "BROKER":
            try {
               // Only brokers forward the kill, and any failure, including a bad id, is swallowed,
               // so the caller always gets an empty body.
               nodeRequest(nodes.get(id - 1), "/kill");
            } catch (Exception ignore) {
            }
      }
      return "";
   }

   private String loadBlocks() {
      final LocalDate localDate;

      if (nodeType == null) {
         throw new RuntimeException("Invalid configuration, missing node.type=[odd,even]");
      }

      // Odd nodes take yesterday and even nodes take the day before, so that two nodes together
      // cover two consecutive days.
      switch (nodeType) {
         case "odd":
            localDate = LocalDate.now()
                    .minusDays(1L); // go after yesterday's block
            break;
         case "even":
            localDate = LocalDate.now()
                    .minusDays(2L); // go after 2 days ago blocks
            break;
         default:
            throw new RuntimeException("Invalid configuration, expected node.type=[odd,even], was " + nodeType);
      }
      // Today's local date is turned into midnight UTC, so for 1970-01-02 the key is 86400000.
      long dayMillis = localDate
              .atStartOfDay()
              .toInstant(ZoneOffset.UTC)
              .toEpochMilli();
      // A cache hit skips the remote call, and on a failed call nothing is cached and an empty
      // string is returned.
      if (!resultsCache.containsKey(dayMillis)) {
         try {
            String response = new RestTemplate()
                    .getForObject(blockchainUrl + "/blocks/" + dayMillis + "?format=json", String.class);

            ObjectMapper mapper = new ObjectMapper();
            Map<String, Object> root = mapper.readValue(response, HashMap.class);
            root.put("dayMillis", dayMillis);
            root.put("node", InetAddress.getLocalHost().getHostName());

            // Clearing first drops the previous day once the date rolls over, which keeps the
            // cache bounded.
            resultsCache.clear();
            resultsCache.put(dayMillis, mapper.writeValueAsString(root));
         } catch (RestClientException | IOException e) {
            LOG.error("Unable to query blockchain for block info", e);
            return "";
         }
      }
      return resultsCache.get(dayMillis);
   }

   private List<String> routeToNodes(String route) {
      List<String> responses = new ArrayList<>(nodes.size());
      for (String node : nodes) {
         try {
            responses.add(nodeRequest(node, route));
         } catch (ResourceAccessException e) {
            LOG.warn("Node unavailable, skipping: {}", node);
         }
      }
      return responses;
   }

   private String loadBlocksFromNodes(String route) throws JsonProcessingException {
      List<Map<String, Object>> blocks = new ArrayList<>();
      List<Long> days = new ArrayList<>();
      // This list shadows the nodes field and collects the node host names reported in the
      // responses.
      List<String> nodes = new ArrayList<>();
      final ObjectMapper mapper = new ObjectMapper();
      final TypeReference<HashMap<String, Object>> responseType = new TypeReference<HashMap<String, Object>>() {
      };
      for (String nodeResponse : routeToNodes(route)) {
         try {
            Map<String, Object> value = mapper.readValue(nodeResponse, responseType);
            // A response without a blocks list, or with other types, throws here, is logged and
            // contributes nothing further.
            blocks.addAll((Collection<? extends Map<String, Object>>) value.get("blocks"));
            days.add((Long) value.get("dayMillis"));
            nodes.add((String) value.get("node"));
         } catch (Exception e) {
            LOG.warn("Unable to parse response, skipping: {}", nodeResponse);
         }
      }

      final Map<String, Object> response = new HashMap<>();
      response.put("days", days);
      response.put("blocks", blocks);
      response.put("nodes", nodes);

      return mapper.writeValueAsString(response);
   }

   /**
    * Issues a plain GET and returns the body as text, and REST errors are left to the caller.
    */
   private String nodeRequest(String node, String route) {
      return new RestTemplate()
              .getForObject("http://" + node + route, String.class);
   }

}
