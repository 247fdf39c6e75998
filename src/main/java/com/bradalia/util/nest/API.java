package com.bradalia.util.nest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nest data as the server hands it on (GET /nest/structures).
 */
public class API {

    /** One structure (a Nest home) of the linked Nest account. */
    public static class NestStructure {
        public String structure_id;
        public String name;

        public NestStructure() {
        }

        public NestStructure(JSONObject json) throws JSONException {
            structure_id = json.getString("structure_id");
            name = json.getString("name");
        }

        public String getId() {
            return structure_id;
        }

        public String getName() {
            return name;
        }

        /** The name is the row's text in a list of structures. */
        @Override
        public String toString() {
            return name;
        }
    }
}
