package com.lenovo.diagnostics;

import com.lenovo.diagnostics.data.LogFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Builds .TDF files: each record a 68-byte header (date text, machine type, serial) and 16-byte
 * entries (BCD date and time, code, message), with a separator between records.
 */
final class Tdf {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	/** date as "yyyy/MM/dd HH:mm:ss." */
	Tdf record(String date, String machineType, String serial) {
		if (out.size() > 0) {
			out.writeBytes(LogFile.SEPARATOR);
		}
		text(date, 20);
		text(machineType, 24);
		text(serial, 24);
		return this;
	}

	/** time as "yyMMddHHmmss" */
	Tdf entry(String time, String code) {
		for (int i = 0; i < 12; i += 2) {
			out.write(Integer.parseInt(time.substring(i, i + 2), 16));
		}
		text(code, 4);
		text("msg", 6);
		return this;
	}

	byte[] bytes() {
		return out.toByteArray();
	}

	File writeTo(File file) throws IOException {
		file.getParentFile().mkdirs();
		try (FileOutputStream fos = new FileOutputStream(file)) {
			fos.write(bytes());
		}
		return file;
	}

	private void text(String s, int width) {
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < width) {
			sb.append(' ');
		}
		out.writeBytes(sb.toString().getBytes());
	}
}
