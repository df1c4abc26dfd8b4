/*
 * A response listener whose success result is the raw HttpResponse.
 */
package com.galvera.Galvera.communication.api;

import org.apache.http.HttpResponse;

public interface IGalveraAPIHttpResponseResponseListener extends IGalveraAPIResponseListener<HttpResponse> {
}
