package com.lenovo.diagnostics.data;

import java.util.Date;

/**
 * Holds a code, a message and a timestamp. The message is only stored.
 */
public class DiagnosticRecord2 {
    private String detail;
    private Date date;
    private String code;

    public Date getDate() {
        return date;
    }

    public DiagnosticRecord2(String code, String msg, Date ts) {
        date = ts;
        this.code = code;
        detail = msg;
    }

	public String getCode() {
		return code;
	}
    
}
