/*
 * Parses a binary diagnostics log, entirely in the constructor, into a list of DiagnosticRecords.
 * Each record starts with a 68-byte header: a 20-byte date text, then a 24-byte machine field and
 * a 24-byte serial field. Sixteen-byte entries follow until the next ten-byte run of '=' or the
 * end of the file. A byte counter, pos, is checked against the file size to drive both loops and
 * to decide whether parsing completed. Read and format errors are only logged, so the object keeps
 * whatever records were parsed before the error. When deleteRecord leaves no records, the file
 * itself is deleted.
 */
package com.lenovo.diagnostics.data;

import android.util.Log;

import com.lenovo.diagnostics.util.DateParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class LogFile implements DiagnosticsFile {
    private File file;
    private ArrayList<DiagnosticRecord> records;
    private boolean complete;
    
    // marker that separates the records in the file
    public static final byte[] SEPARATOR = { '=', '=', '=', '=', '=', '=', '=', '=', '=', '=' }; 
	
    public LogFile(File f) {
    	
        file = f;
        records = new ArrayList<DiagnosticRecord>();
        complete = false;
        
        // Sized for the largest field, the 24-byte machine and serial texts; the date prolog uses
        // 20 bytes and each entry uses 16.
        byte[] tmp = new byte[24];
        
        long fileSize = f.length();
        // One Calendar is reused for every entry and each of its date and time fields is
        // overwritten per entry; getTime returns a new Date each call, so entries do not share one
        // object.
        Calendar cal = Calendar.getInstance();
        
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        try {
        	
        	fis = new FileInputStream(f);
        	bis = new BufferedInputStream(fis);
            
        	// Counts the bytes consumed so far, for the loop bounds and the completeness check.
        	int pos = 0;
        	
        	// the header is 68 bytes long
            while (pos + 77 < fileSize) {
            	
            	// Read log header prolog
                if (readFully(bis, tmp, 20) < 20)
                    throw new IllegalStateException("Invalid Format");
                
                Date recordDate;
                
                try {
                    // An unparseable header date does not abort the record; the current time is
                    // used instead.
                    recordDate = DateParser.parseDate(new String(tmp, 0, 20));
                } catch(Exception ex) {
                    recordDate = new Date();
                }
                
                // A short read throws, which the outer catch logs, leaving complete false.
                if (readFully(bis, tmp, 24) < 24)
                    throw new IllegalStateException("Invalid Format");
                                
                String machine = new String(tmp, 0, 24).trim();

                if (readFully(bis, tmp, 24) < 24)
                    throw new IllegalStateException("Invalid Format");                
                                
                String serial   = new String(tmp, 0, 24).trim();

                // Header size: 20 + 24 + 24 = 68 bytes.
                pos += 68;
                
                DiagnosticRecord r = new DiagnosticRecord(this, machine, serial, recordDate);
        
                // Read the record's entries
                while (fileSize - pos > 0) {
                	
                	// The mark lets the 16-byte read be undone when it turns out to start with the
                	// separator.
                	bis.mark(16);
                	
                    int read = readFully(bis, tmp, 16);
                    
                    pos += read;

                    if (this.matchesPrefix(SEPARATOR, tmp)) {
                    	bis.reset();
                    	
                    	// skip the separator for the next pass
                    	bis.skip(SEPARATOR.length);
                    	// Net effect is that pos advances by exactly the separator length, for
                    	// example reading 16 gives +16 then -6, so +10.
                    	pos -= read - SEPARATOR.length;
                    	
                        break;
                    }
                    
                    // Fewer than 16 bytes means the end of the stream was reached; those bytes
                    // count toward pos but form no entry.
                    if (read < 16)
                        continue;
                    
                    // date and time fields are BCD encoded
                    int year = 2000 + ((tmp[0] >> 4 & 0x0F) * 10 + (tmp[0] & 0x0F));
                    // Each byte holds two decimal digits, one per nibble, for example 0x12 gives
                    // 1*10+2 = 12. Calendar months are zero-based, hence the -1, so 12 becomes 11.
                    int month = (tmp[1] >> 4 & 0x0F) * 10 + (tmp[1] & 0x0F) - 1;
                    int dayOfMonth = (tmp[2] >> 4 & 0x0F) * 10 + (tmp[2] & 0x0F);
                    int hourOfDay = (tmp[3] >> 4 & 0x0F) * 10 + (tmp[3] & 0x0F);
                    int minute = (tmp[4] >> 4 & 0x0F) * 10 + (tmp[4] & 0x0F);
                    int second = (tmp[5] >> 4 & 0x0F) * 10 + (tmp[5] & 0x0F);
                    
                    cal.set(Calendar.YEAR, year);
                    cal.set(Calendar.MONTH, month);
                    cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    cal.set(Calendar.MINUTE, minute);
                    cal.set(Calendar.SECOND, second);
                    
                    // Bytes 6 to 9 are the code and bytes 10 to 15 the message, both decoded with
                    // the platform default charset.
                    r.addEntry(new String(tmp, 6, 4), new String(tmp, 10, 6), cal.getTime());
                }

                records.add(r);
            }
            
            // Only set when every byte was consumed exactly; an exception skips this check.
            if (pos == fileSize)
                complete = true;
        } catch (Exception ex) {

            // The exception is swallowed; records parsed before it remain available.
            Log.e(this.getClass().getSimpleName(),"Error reading file" + f + "(" + ex.getMessage() + ")");
            
        } finally {        	
            if (bis != null)
                try {
                    bis.close();
                } catch (IOException e) {
                	Log.e(this.getClass().getSimpleName(),"Error closing stream " + f);
                }
            
            // Closing bis already closed fis, so this second close has no further effect.
            if (fis != null)
                try {
                    fis.close();
                } catch (IOException e) {
                	Log.e(this.getClass().getSimpleName(),"Error closing file " + f);
                }            
        }
    }
    
    /**
     * Reads until amount bytes or end of stream, and returns the count read. A read error is
     * thrown on, so the caller stops instead of reading nothing forever.
     */
    private int readFully(InputStream i, byte[] b, int amount) {

        int pos = 0;
        int read;
        while (pos < amount) {
            try {
                read = i.read(b, pos, amount - pos);
                // -1 means the end of the stream; the partial count is returned.
                if (read == -1)
                    break;
                pos += read;
            } catch (Exception ex) {
                throw new IllegalStateException("Read error", ex);
            }
        }
        
        return pos;
    }
    
    @Override
    public File getFile() {
        return file;
    }

    @Override
    public boolean deleteRecord(DiagnosticRecord r) {
        for (int i = 0; i < records.size(); i++) {
            // Matches by identity, not by equals.
            if (records.get(i) == r)
                records.remove(i);
        }
        
        // Removing the last record deletes the file and returns the result of that deletion;
        // otherwise false is returned even when a record was removed.
        if (records.size() == 0)
            return this.deleteFile();
        
        return false;
    }
    
    public boolean matchesPrefix(byte[] prefix, byte[] data) {

    	// Only prefix.length bytes are compared, so data must be at least that long.
    	for (int i = 0; i < prefix.length; i++) {

	    	if (prefix[i] != data[i]) {
	    		return false;
	    	}
    	}
    	
    	return true;
	}
    
    @Override
    public int indexOfRecord(DiagnosticRecord r) {
        // Relies on DiagnosticRecord's equals, unlike deleteRecord's identity check.
        return records.indexOf(r);
    }
    
    @Override
    public ArrayList<DiagnosticRecord> getRecords() {
        // Returns the live list.
        return records;
    }
    
    public boolean deleteFile() {
        return file.delete();
    }

    @Override
    public int hashCode() {
        // Two LogFiles for the same absolute path hash alike.
        return file.getAbsolutePath().hashCode();
    }
}
