/*
 * Mutable holder. put fills the params map on the sending side, and setParams replaces it whole
 * when MessageClient parses a reply. getParams returns the live map, so changes to it show in the
 * message.
 */
package com.lordedex.cloud;

import java.util.HashMap;
import java.util.Map;

/**
 * A message exchanged with the cloud server: a type such as "regReq", "discReq" or "measReq",
 * and its parameters by name.
 */
public class CloudMessage {

    private String type;

    private Map<String, Object> params = new HashMap<String, Object>();

    public CloudMessage(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void put(String key, Object value) {
        params.put(key, value);
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
