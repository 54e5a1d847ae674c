/*
 * Holds one diagnostic event's code, message text and timestamp; only the code and date are read
 * back, through their getters.
 */
package com.lenovo.diagnostics.data;

import java.util.Date;

public class DiagnosticEntry {
    private String detail;
    private Date date;
    private String code;

    public Date getDate() {
        return date;
    }

    public DiagnosticEntry(String code, String msg, Date ts) {
        date = ts;
        this.code = code;
        detail = msg;
    }

	public String getCode() {
		return code;
	}
    
}
