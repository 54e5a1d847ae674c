package com.lenovo.diagnostics;

/**
 * What an error code resolves to. getSeverityResId and getNameResId both give the severity's
 * string resource id.
 */
public interface Severity {
    int getMessageResId();

    int getSeverityResId();

    int getNameResId();
}
