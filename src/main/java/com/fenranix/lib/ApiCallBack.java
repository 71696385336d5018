/*
 * Runnable that carries a string map, which is filled with the answer before run is invoked.
 */
package com.fenranix.lib;

import java.util.HashMap;
import java.util.Map;

/**
 * A task run when an answer arrives. The answer is put in the info map (under "info") before run
 * is called.
 */
public abstract class ApiCallBack implements Runnable {

    /**
     * Created once per callback and returned as is, so a writer fills the same map that run later
     * reads.
     */
    private final Map<String, String> info = new HashMap<String, String>();

    public Map<String, String> getInfo() {
        return info;
    }

    public abstract void run();
}
