/*
 * Converts any object into a Jackson ObjectNode through the application's shared mapper, and
 * returns null for null input.
 */
package com.valnetra.server.dao.functions;

import com.valnetra.server.ServerApp;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class JsonTransformer {
    public static ObjectNode toJsonNode(Object pojo) {
        if (pojo == null) {
            return null;
        }

        ObjectMapper mapper = ServerApp.getObjectMapper();
        return (ObjectNode)mapper.valueToTree(pojo);
    }
}
