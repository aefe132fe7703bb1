/*
 * Declares a one-constant enum, DB_UPDATED, with no fields or methods.
 */
package com.garmeria.irib.util;

public enum DatabaseEvent {
    DB_UPDATED
}
