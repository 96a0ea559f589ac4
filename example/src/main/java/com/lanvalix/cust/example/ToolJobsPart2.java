package com.lanvalix.cust.example;

import java.util.Map;

/**
 * The jobs T11 to T20 and the smallest tool subclasses a customer would write for them.
 */
public class ToolJobsPart2 {
    /**
     * Adds the jobs to the map.
     *
     * @param jobs the jobs by name
     */
    static void register(Map<String, Job> jobs) {
    }
}
