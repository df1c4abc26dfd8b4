/*
 * A response listener whose success result is the response's InputStream.
 */
package com.galvera.Galvera.communication.api;

import java.io.InputStream;

public interface IGalveraAPIInputStreamResponseListener extends IGalveraAPIResponseListener<InputStream> {
}
