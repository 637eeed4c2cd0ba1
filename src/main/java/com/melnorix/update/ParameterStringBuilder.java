/*
 * Turns request parameters into the body of a form POST: url-encoded key=value pairs joined by &.
 */
package com.melnorix.update;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class ParameterStringBuilder {
	public static byte[] getParamsString(Map<String, String> params) throws UnsupportedEncodingException
	{
		StringBuilder result = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet())
		{
			if (result.length() > 0)
				result.append("&");
			result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		return result.toString().getBytes(StandardCharsets.UTF_8);
	}
}
