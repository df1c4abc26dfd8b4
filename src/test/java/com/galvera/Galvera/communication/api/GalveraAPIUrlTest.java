/*
 * Checks how GalveraAPI builds URLs, using plain JUnit. Relative paths are joined to the API URL
 * taken from a system property, absolute URLs pass through unchanged, and query parameters are
 * form-encoded and placed before any fragment.
 */
package com.galvera.Galvera.communication.api;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Test;

public class GalveraAPIUrlTest {

    @Test
    public void relativePathsHangOffTheConfiguredApiUrl() {
        // The system property takes precedence over galvera.properties, because
        // GalveraConstants.getKey checks it first.
        System.setProperty("kGalveraAPIURLKey", "http://localhost:9/api/");
        assertEquals("http://localhost:9/api/android/settings", GalveraAPI.getFullApiPath("/android/settings"));
        assertEquals("https://elsewhere/x", GalveraAPI.getFullApiPath("https://elsewhere/x"));
        assertEquals("b/x", GalveraAPI.appendPath("b", "x"));
        assertEquals("b//x", GalveraAPI.appendPath("b/", "//x"));
    }

    @Test
    public void parametersAreEncodedAndPlacedBeforeTheFragment() {
        // The space becomes +, & becomes %26, and the parameter goes before #f. A null value gives
        // an empty parameter, appended with & after an existing query.
        assertEquals("a?n=v+w%26#f", GalveraAPI.addParameterToUrl("a#f", "n", "v w&"));
        assertEquals("a?x=1&n=", GalveraAPI.addParameterToUrl("a?x=1", "n", null));
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("k", "1");
        assertEquals("a?k=1", GalveraAPI.addParametersToUrl("a", parameters));
    }
}
