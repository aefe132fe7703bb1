/*
 * Carries the server's newest version name and its download location. The fields are set only by
 * parsing and are read through the getters.
 */
package com.garmeria.irib.API;

/**
 * Answer of /update-android. Gson fills the fields by name from the JSON keys "version" (the
 * latest version name, e.g. "1.10") and "url" (where its APK is downloaded from).
 */
public class UpdateResponse {

    private String version;
    private String url;

    public String getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }
}
