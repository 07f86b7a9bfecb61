/*
 * Severity levels that Utility logging calls take as their first argument.
 */
package com.syleza.sdk;

public enum LogLevel {
    DEBUG,
    SETTINGS,
    DEVELOPER_ERRORS
}
