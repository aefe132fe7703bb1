package com.garmeria.irib.API;

/**
 * The network state, 1 while online and 0 offline: a public, non-final static, so any class can change it at run time.
 */
public class ApiConfig {
    public static int networkState = 1;
}
