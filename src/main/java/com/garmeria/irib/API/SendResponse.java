/*
 * Holds the outcome of a post request parsed from JSON, read through two getters: whether it
 * worked, and the text for the user.
 */
package com.garmeria.irib.API;

/**
 * Answer of the comment, feedback and report posts. Gson fills the fields by name from the JSON
 * keys "success" (true or false) and "message" (text to show the user).
 */
public class SendResponse {

    private boolean success;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
