/*
 * Turns plain strings into UTF-8 text/plain OkHttp request bodies for multipart form parts; the
 * media type is parsed once and shared by every call.
 */
package com.garmeria.irib.util;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class FormStrings {

    private static final MediaType TEXT = MediaType.parse("text/plain; charset=utf-8");

    /**
     * Wraps a form value as a plain-text multipart part.
     */
    public static RequestBody toRequestBody(String value) {
        return RequestBody.create(TEXT, value);
    }
}
