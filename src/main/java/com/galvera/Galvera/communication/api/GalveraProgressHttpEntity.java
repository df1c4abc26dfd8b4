/*
 * Counts the bytes that a wrapped request body writes and hands the running total to the listener
 * after each write.
 */
package com.galvera.Galvera.communication.api;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * Wraps a request body and reports to the listener how many of its bytes have been written.
 */
public class GalveraProgressHttpEntity extends HttpEntityWrapper {

    private final IGalveraAPIResponseListener<?> listener;

    public GalveraProgressHttpEntity(HttpEntity entity, IGalveraAPIResponseListener<?> listener) {
        super(entity);
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(new FilterOutputStream(out) {
            // A fresh count for each writeTo call, so a repeated write starts again from zero.
            private long written = 0;

            // Bulk writes are counted in one step; FilterOutputStream would otherwise pass them
            // byte by byte through write(int).
            @Override
            public void write(byte[] buffer, int offset, int length) throws IOException {
                out.write(buffer, offset, length);
                progressed(length);
            }

            @Override
            public void write(int b) throws IOException {
                out.write(b);
                progressed(1);
            }

            private void progressed(long count) {
                written += count;
                // Reports the total so far: writes of 4096 and then 100 bytes give 4096, then
                // 4196.
                listener.onAPIRequestProgressed(written);
            }
        });
    }
}
