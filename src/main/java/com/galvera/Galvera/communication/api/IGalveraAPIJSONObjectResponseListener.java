/*
 * A response listener whose success result is a parsed JSONObject.
 */
package com.galvera.Galvera.communication.api;

import org.json.JSONObject;

public interface IGalveraAPIJSONObjectResponseListener extends IGalveraAPIResponseListener<JSONObject> {
}
