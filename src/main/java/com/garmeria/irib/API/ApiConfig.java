package com.garmeria.irib.API;

/**
 * Holds a single public, non-final static, so any class can change it at run time.
 */
public class ApiConfig {
    public static int version = 1;
}
