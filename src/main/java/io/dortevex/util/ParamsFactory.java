package io.dortevex.util;

import java.util.Map;
import java.util.TreeMap;

public class ParamsFactory {
    /**
     * Request parameters in key order, the order the token is built in.
     */
    public static Map<String, String> newParams() {
        return new TreeMap<>();
    }
}
