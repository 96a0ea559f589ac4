package com.lanvalix.cust.example;

import java.util.Map;

/**
 * The jobs T1 to T10 and the smallest tool subclasses a customer would write for them.
 */
public class ToolJobsPart1 {
    /**
     * Adds the jobs to the map.
     *
     * @param jobs the jobs by name
     */
    static void register(Map<String, Job> jobs) {
    }
}
