/*
 * Mutable global language code, starting as "fa", shared across classes.
 */
package com.garmeria.irib.config;

public class Language {
    public static String code = "fa";
}
