/*
 * A response listener whose success result is a parsed JSONArray.
 */
package com.galvera.Galvera.communication.api;

import org.json.JSONArray;

public interface IGalveraAPIJSONArrayResponseListener extends IGalveraAPIResponseListener<JSONArray> {
}
