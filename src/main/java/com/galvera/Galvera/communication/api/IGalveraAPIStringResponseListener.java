/*
 * A response listener whose success result is the response as String.
 */
package com.galvera.Galvera.communication.api;

public interface IGalveraAPIStringResponseListener extends IGalveraAPIResponseListener<String> {
}
