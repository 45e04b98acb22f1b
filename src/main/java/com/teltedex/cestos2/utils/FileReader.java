/*
 * Copies the resource stream into memory 4096 bytes at a time and decodes it as UTF-8. An
 * IOException becomes a Resources.NotFoundException naming the id.
 */
package com.teltedex.cestos2.utils;

import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class FileReader {
	/** The whole of a raw resource as text. */
	public static String readFile(Resources resources, int rawId) {
		try (InputStream in = resources.openRawResource(rawId)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// read returns -1 at the end of the stream; the > 0 test also stops on a read of 0.
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new Resources.NotFoundException("raw resource " + rawId + ": " + e.getMessage());
		}
	}
}
