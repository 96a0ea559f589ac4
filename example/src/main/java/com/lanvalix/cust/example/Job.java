package com.lanvalix.cust.example;

import java.io.File;
import java.util.Map;

/**
 * One job the example runs: what the host does to run one of the program's tools, or the
 * program's own entry point for a job that is no tool.
 */
public interface Job {
    /**
     * Runs the job.
     *
     * @param host the in-memory host
     * @param input the input file the user gave, or null
     * @param parameters the tool parameters given as key=value
     * @return the result file, or null when the job writes none
     * @throws Exception when the job fails
     */
    File run(Host host, File input, Map<String, Object> parameters) throws Exception;
}
