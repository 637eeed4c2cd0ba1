/*
 * Reads the body of a reply as text: the error stream's body where the status is an error.
 */
package com.melnorix.update;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class FullResponseBuilder {
	public static String getFullResponse(HttpURLConnection con) throws IOException
	{
		InputStream in = con.getResponseCode() >= 400 ? con.getErrorStream() : con.getInputStream();
		if (in == null)
			return "";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n = in.read(buffer); n > 0; n = in.read(buffer))
			body.write(buffer, 0, n);
		in.close();
		return body.toString("UTF-8");
	}
}
