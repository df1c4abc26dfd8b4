package com.galvera.Galvera.communication.api;

/**
 * Receives the outcome of a GalveraAPI request; the kind of T decides how the answer is read.
 */
public interface IGalveraAPIResponseListener<T> {

    public void onAPIRequestSuccess(T result);

    /**
     * Bytes of the request body written so far.
     */
    public void onAPIRequestProgressed(long progress);

    public void onAPIRequestFailure(Exception exception);
}
