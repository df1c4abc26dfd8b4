/*
 * Builds HTTP requests against a configured API base URL, runs them off the main thread and passes
 * the outcome to a listener whose interface decides the result type. Every overload that takes a
 * method and path funnels into the one that also takes an entity and accept type. That overload
 * builds the request with getHttpUriRequest and hands it to executeRequest. executeRequest posts
 * to the main-thread handler, wraps any body in a GalveraProgressHttpEntity tied to the listener
 * and starts a GalveraAPIRequest task. The task's doInBackground executes the call and converts
 * the body, and onPostExecute then calls onAPIRequestSuccess or onAPIRequestFailure on the main
 * thread.
 */
package com.galvera.Galvera.communication.api;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import com.galvera.Galvera.device.GalveraDeviceLog;
import com.galvera.Galvera.properties.GalveraConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalveraAPI {
    /**
     * Callback for readResponse: onResult gets the body text, "" when there is no body, or null
     * when reading failed.
     */
    public interface IGalveraResponseReaderListener{
        public void onResult(String result);
    }

    public enum GalveraAPIRequestMethod {
        GET,
        POST,
        PUT,
        DELETE;
    }
    /**
     * One-shot task for a single request; its result is typed Object because the concrete type is
     * chosen at run time from the listener's interface. The fields are written in doInBackground
     * and read in onPostExecute, which AsyncTask runs in that order.
     */
    private static class GalveraAPIRequest<T> extends AsyncTask<HttpUriRequest, Void, Object> {

        /**
         * The first failure of the request; the block at the end of doInBackground may replace it
         * with the server's "error" message. While it is non-null, onPostExecute reports failure
         * even if a result was set.
         */
        private Exception ex;
        /**
         * Kept in a field so the failure branch after the try block can still read the body.
         */
        private HttpResponse response = null;
        // The response body can only be read once
        private boolean consumed = false;
        private IGalveraAPIResponseListener<T> listener = null;

        public GalveraAPIRequest(IGalveraAPIResponseListener<T> listener) {
            this.listener = listener;
        }
        /**
         * Maps a result class to the listener interface that accepts it; any other class gives
         * false.
         */
        private boolean listenerHandlesType(Class<?> type){
            if(type == String.class){
                return this.listener instanceof IGalveraAPIStringResponseListener;
            }else if(type == JSONObject.class){
                return this.listener instanceof IGalveraAPIJSONObjectResponseListener;
            }else if(type == JSONArray.class){
                return this.listener instanceof IGalveraAPIJSONArrayResponseListener;
            }else if(type == InputStream.class){
                return this.listener instanceof IGalveraAPIInputStreamResponseListener;
            }else if(type == HttpResponse.class){
                return this.listener instanceof IGalveraAPIHttpResponseResponseListener;
            }
            return false;
        }
        /**
         * Returns null rather than throwing when the body was already read; an empty body yields
         * "", and new JSONObject("") throws JSONException.
         */
        private JSONObject readHttpResponse(HttpResponse response) throws JSONException, IOException{
            String str = readHttpResponseString(response);
            if (str == null){
                return null;
            }else{
                return new JSONObject(str);
            }
        }
        private JSONArray readHttpResponseArray(HttpResponse response) throws JSONException, IOException{
            String str = readHttpResponseString(response);
            if(str == null){
                return null;
            }else{
                return new JSONArray(str);
            }
        }
        /**
         * Enforces a single read: a second call returns null without touching the stream, and an
         * unreadable body becomes an IOException, so doInBackground records it as ex.
         */
        private String readHttpResponseString(HttpResponse response) throws IOException{
            if(consumed){
                return null;
            }
            consumed = true;
            String str = GalveraAPI.readHttpResponseString(response);
            // null here means the body could not be read, which is an IO failure of the request.
            if (str == null) {
                throw new IOException("Could not read the response body");
            }
            return str;
        }
        @Override
        protected Object doInBackground(HttpUriRequest... requests) {
            HttpClient client = getHttpClient();
            Object result = null;

            try {
                // Only requests[0] is executed; executeRequest always passes exactly one.
                response = client.execute(requests[0]);
                int status = response.getStatusLine().getStatusCode();
                // An HttpResponse listener gets the raw response for any status, including 4xx and
                // 5xx, and nothing is read from the body here.
                if(listenerHandlesType(HttpResponse.class)){
                    result = response;
                }else{
                    if (status >= 200 && status < 300) {
                        // The order matters: a listener implementing several interfaces gets a
                        // String first, else a JSONObject, JSONArray, then InputStream. A 2xx
                        // answer to a listener matching none leaves result and ex null, which
                        // onPostExecute reports as a format mismatch.
                        if(listenerHandlesType(String.class)){
                            result = readHttpResponseString(response);
                        }else if(listenerHandlesType(JSONObject.class)){
                            result = readHttpResponse(response);
                        }else if(listenerHandlesType(JSONArray.class)){
                            result = readHttpResponseArray(response);
                        }else if (listenerHandlesType(InputStream.class)) {
                            // The stream is handed over unread and open; the listener owns it and
                            // must close it. Its reads then happen on whatever thread the listener
                            // uses. An answer without a body (204) has no stream to hand over.
                            if (response.getEntity() == null) {
                                throw new ClientProtocolException("The response has no body");
                            }
                            result = response.getEntity().getContent();
                        }
                    } else {
                        // A status such as 404 lands here with the body unread, so the block below
                        // can still turn a JSON body with an "error" field into the failure
                        // message.
                        throw new ClientProtocolException("Unexpected response status: " + status);
                    }
                }
            } catch(ClientProtocolException e) {
                ex = e;
            } catch(JSONException e) {
                GalveraDeviceLog.warning("Could not parse response JSON");
                ex = e;
            } catch(IOException e){
                GalveraDeviceLog.error("Received IO Exception: " + e.getMessage());
                ex = e;
            }
            // If the body was already read (say its JSON parse failed), readHttpResponse returns
            // null and ex is kept. A body that is not JSON or lacks "error" also keeps the
            // original exception, because both catches below swallow their exception.
            if(ex != null && response != null){
                try{
                    JSONObject jsonResult = readHttpResponse(response);
                    if(jsonResult!=null && jsonResult.has("error")){
                        ex = new Exception(jsonResult.getString("error"));
                    }
                }catch(JSONException e){
                }catch(IOException e){
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            if (ex != null){
                listener.onAPIRequestFailure(ex);
            }else if(result != null && ((result instanceof HttpResponse && listenerHandlesType(HttpResponse.class)) || (result instanceof InputStream && listenerHandlesType(InputStream.class)) || listenerHandlesType(result.getClass()))){
                listener.onAPIRequestSuccess((T)result);
            }else{
                listener.onAPIRequestFailure(new Exception("Listener doesn't match result format"));
            }
        }

        @Override
        protected void onCancelled(Object result) {
            listener.onAPIRequestFailure(new Exception("Request was cancelled"));
        }
    }
    /**
     * Reads an already received response on a background thread and hands the listener exactly
     * what the static readHttpResponseString returns, including "" and null.
     */
    private static class GalveraResponseReader extends AsyncTask<HttpResponse, Void, String> {
        private IGalveraResponseReaderListener listener = null;
        public GalveraResponseReader(IGalveraResponseReaderListener listener){
            this.listener = listener;
        }

        @Override
        protected String doInBackground(HttpResponse... params) {
            return readHttpResponseString(params[0]);
        }
        @Override
        protected void onPostExecute(String result){
            listener.onResult(result);
        }
    }

    /**
     * Only static members are used, so no instance is ever created.
     */
    private GalveraAPI(){

    }

    /**
     * A new DefaultHttpClient per call, so requests share no client, connections or cookie store.
     */
    private static HttpClient getHttpClient(){
        HttpClient client = new DefaultHttpClient();
        return client;
    }
    /**
     * Reads the whole body as UTF-8 text. It returns "" for a missing response, entity or stream,
     * and null if getContent or a read throws, so callers can tell empty from failed.
     */
    public static String readHttpResponseString(HttpResponse response)
    {
        BufferedReader bufferedReader = null;
        try {
            if (response == null || response.getEntity() == null)
            {
                return "";
            }
            InputStream inputStream = response.getEntity().getContent();
            if (inputStream == null) {
                return "";
            }
            StringBuilder inputStringBuilder = new StringBuilder();
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            // readLine strips line endings and each line is re-added with '\n'. So "a\r\nb"
            // becomes "a\nb\n": CRLF turns into LF and non-empty text always ends with a newline.
            String line = bufferedReader.readLine();

            while (line != null) {
                inputStringBuilder.append(line);
                inputStringBuilder.append('\n');
                line = bufferedReader.readLine();
            }

            return inputStringBuilder.toString();
        }catch (IllegalStateException ex) {
            return null;
        }catch(IOException e){
            return null;
        }finally{
            // Closing the reader also closes the entity's stream; a failure to close is ignored
            // because the text is already built.
            if(bufferedReader != null){
                try{
                    bufferedReader.close();
                }catch(IOException e){

                }
            }
        }
    }
    /**
     * Returns at once, so listener callbacks never run inside this call. The posted Runnable
     * creates and starts the AsyncTask on the main thread, where its callbacks then run.
     */
    public static <T> void executeRequest(final HttpUriRequest request, final IGalveraAPIResponseListener<T> responseListener){
        Handler mainHandler = GalveraConstants.getHandlerForMainThread();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                GalveraAPIRequest<T> apiRequest = new GalveraAPIRequest<T>(responseListener);
                // Only entity-enclosing requests (POST, PUT) carry a body; the wrapper is set on
                // the caller's request object itself.
                if(request instanceof HttpEntityEnclosingRequest){
                    HttpEntity entity = ((HttpEntityEnclosingRequest)request).getEntity();
                    if(entity != null){
                        ((HttpEntityEnclosingRequest)request).setEntity(new GalveraProgressHttpEntity(entity, responseListener));
                    }

                }
                // From HONEYCOMB on, execute() runs tasks one at a time; THREAD_POOL_EXECUTOR lets
                // several requests run at once. Older versions already run execute() on a pool.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    apiRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
                }else{
                    apiRequest.execute(request);
                }
            }
        });
    }
    /**
     * The path is resolved by getFullApiPath and the full URL is logged at debug level. req stays
     * null only for a method constant the switch does not cover.
     */
    public static HttpUriRequest getHttpUriRequest(GalveraAPIRequestMethod method, String apiPath){
        HttpUriRequest req = null;
        String url = getFullApiPath(apiPath);
        GalveraDeviceLog.debug(method.name() + " " + url);

        switch(method){
            case GET:
                req = new HttpGet(url);
                break;
            case POST:
                req = new HttpPost(url);
                break;
            case PUT:
                req = new HttpPut(url);
                break;
            case DELETE:
                req = new HttpDelete(url);
                break;
        }
        return req;
    }
    /**
     * A path not starting with "http" is treated as relative. With base "api", "users/7" gives
     * "api/users/7", while an absolute http or https URL is returned unchanged.
     */
    public static String getFullApiPath(String path){
        if(path.indexOf("http") != 0){
            String apiUrl = GalveraConstants.getKey("kGalveraAPIURLKey");
            path = GalveraAPI.appendPath(apiUrl, path);
        }
        return path;
    }
    /**
     * Joins with one slash: "a/" + "/b" and "a" + "b" both give "a/b". Only one leading slash is
     * stripped, so "a" + "//b" gives "a//b".
     */
    public static String appendPath(String base, String path){
        String retVal = "";
        String tempPath = path;
        if(tempPath.indexOf("/") == 0){
            tempPath = tempPath.substring(1);
        }
        if(base.endsWith("/")){
            retVal = base + tempPath;
        }else{
            retVal = base + "/" + tempPath;
        }
        return retVal;
    }
    /**
     * Parameters are added in HashMap iteration order, which is unspecified; an empty map returns
     * baseUrl unchanged.
     */
    public static String addParametersToUrl(String baseUrl, HashMap<String, String> parameters){
        String ret = baseUrl;
        for (String key : parameters.keySet()) {
            ret = addParameterToUrl(ret, key, parameters.get(key));
        }
        return ret;
    }
    /**
     * Uses '?' when the URL has none yet, otherwise '&', and inserts the pair before the first
     * '#'. "p#top" with a=1 gives "p?a=1#top", and "p?x=2" gives "p?x=2&a=1"; a null value gives
     * "a=".
     */
    public static String addParameterToUrl(String URL, String name, String value){
        int qpos = URL.indexOf('?');
        int hpos = URL.indexOf('#');
        char sep = qpos == -1 ? '?' : '&';
        String seg = sep + GalveraAPI.encodeUrl(name) + '=' + (value != null ? GalveraAPI.encodeUrl(value) : "");
        if (hpos == -1) {
            return URL + seg;
        } else {
            return URL.substring(0, hpos) + seg + URL.substring(hpos);
        }
    }

    /**
     * URLEncoder does form encoding, so a space becomes '+'. Every Java platform must support
     * UTF-8, so the checked exception is only rethrown as an unchecked one.
     */
    public static String encodeUrl(String url){
        try{
            return URLEncoder.encode(url, "UTF-8");
        }catch(UnsupportedEncodingException uee){
            throw new IllegalArgumentException(uee);
        }
    }

    /**
     * Like executeRequest, this posts so the task starts on the main thread; with plain execute(),
     * these reads run one at a time from HONEYCOMB on.
     */
    public static void readResponse(final HttpResponse response, final IGalveraResponseReaderListener listener){
        Handler mainHandler = GalveraConstants.getHandlerForMainThread();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                GalveraResponseReader task = new GalveraResponseReader(listener);
                task.execute(response);
            }
        });
    }
    public static void request(final HttpUriRequest req, IGalveraAPIResponseListener<?> responseListener){
        executeRequest(req, responseListener);
    }
    public static void request(GalveraAPIRequestMethod method, String apiPath, IGalveraAPIResponseListener<?> responseListener){
        request(method, apiPath, "application/json", responseListener);
    }
    public static void request(GalveraAPIRequestMethod method, String apiPath, InputStream stream, int contentLength, IGalveraAPIResponseListener<?> responseListener){
        request(method, apiPath, stream, contentLength, "application/json", responseListener);
    }
    /**
     * The stream is not read here; InputStreamEntity reads it with contentLength as the body
     * length when the request is sent on the task's thread.
     */
    public static void request(GalveraAPIRequestMethod method, String apiPath, InputStream stream, int contentLength, String acceptType, IGalveraAPIResponseListener<?> responseListener){
        InputStreamEntity entity = new InputStreamEntity(stream, contentLength);
        request(method, apiPath, entity, acceptType, responseListener);
    }
    public static void request(GalveraAPIRequestMethod method, String apiPath, HttpEntity entity, IGalveraAPIResponseListener<?> responseListener){
        request(method, apiPath, entity, "application/json", responseListener);
    }
    public static void request(GalveraAPIRequestMethod method, String apiPath, JSONObject data, IGalveraAPIResponseListener<?> responseListener){
        request(method, apiPath, data, "application/json", responseListener);
    }
    /**
     * An encoding failure is reported directly on the caller's thread, not through the main-thread
     * handler like the outcome of an executed request.
     */
    public static void request(GalveraAPIRequestMethod method, String apiPath, JSONObject data, String acceptType, IGalveraAPIResponseListener<?> responseListener){
        try{
            StringEntity requestEntity = new StringEntity(data.toString(), "UTF-8");
            // This sets the body's Content-Type. acceptType is passed along and sent as the Accept
            // header.
            requestEntity.setContentType("application/json");
            request(method, apiPath, requestEntity, acceptType, responseListener);
        }catch(UnsupportedEncodingException uee){
            responseListener.onAPIRequestFailure(uee);
        }
    }
    public static void request(GalveraAPIRequestMethod method, String apiPath, String acceptType, IGalveraAPIResponseListener<?> responseListener){
        // The cast selects the HttpEntity overload; a bare null would match both it and the
        // JSONObject overload, and the call would not compile.
        request(method, apiPath, (HttpEntity)null, acceptType, responseListener);
    }
    public static void request(GalveraAPIRequestMethod method, String apiPath, HttpEntity entity, String acceptType, IGalveraAPIResponseListener<?> responseListener){

        HttpUriRequest req = getHttpUriRequest(method, apiPath);
        if(req != null){
            req.setHeader("Accept", acceptType);
            // For GET and DELETE, which do not enclose entities, a given entity is dropped without
            // notice.
            if(req instanceof HttpEntityEnclosingRequest && entity != null){
                ((HttpEntityEnclosingRequest)req).setEntity(entity);
            }
            request(req, responseListener);
        }else{
            // Reported synchronously on the caller's thread.
            responseListener.onAPIRequestFailure(new Exception("Could not create http request"));
        }
    }
}
