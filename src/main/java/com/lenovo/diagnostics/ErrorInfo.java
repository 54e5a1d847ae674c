/*
 * Immutable holder of three string resource ids for one error code, answering the Severity queries
 * from the message and severity ids.
 */
package com.lenovo.diagnostics;

/**
 * One ErrorCodes entry: a message, a severity and a component string resource.
 */
public class ErrorInfo implements Severity {
    private final int messageResId;
    private final int severityResId;
    private final int componentResId;

    public ErrorInfo(int messageResId, int severityResId, int componentResId) {
        this.messageResId = messageResId;
        this.severityResId = severityResId;
        this.componentResId = componentResId;
    }

    @Override
    public int getMessageResId() {
        return messageResId;
    }

    @Override
    public int getSeverityResId() {
        return severityResId;
    }

    @Override
    public int getNameResId() {
        // Gives the severity id, not componentResId, so a code's name and its severity resolve to
        // the same string.
        return severityResId;
    }
}
