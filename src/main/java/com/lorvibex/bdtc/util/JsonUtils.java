package com.lorvibex.bdtc.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonUtils
{
	/**
	 * Reads the stream to its end as UTF-8 and parses the text as one JSON object. The stream is
	 * left open; the caller closes it.
	 */
	public static JSONObject readObject(final InputStream in) throws IOException, JSONException
	{
		final Reader reader = new InputStreamReader(in, "UTF-8");
		final StringBuilder text = new StringBuilder();
		final char[] buffer = new char[4096];
		int count;
		while((count = reader.read(buffer)) != -1)
		{
			text.append(buffer, 0, count);
		}
		return new JSONObject(text.toString());
	}
}
