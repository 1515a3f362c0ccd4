/*
 * Reads one entry from a raw resource laid out as consecutive records, each a two-byte big-endian
 * unsigned length followed by that many bytes. Entries before fileIndex are skipped, so index 2
 * skips two records.
 */
package com.lorvibex.bdtc.net;

import android.content.res.Resources;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public abstract class RawResourceReader
{
	public static byte[] readRawResource(final Resources res, final int rawId, final int fileIndex) throws IOException 
	{
		DataInputStream dis = null;
		try
		{
			dis = new DataInputStream(new BufferedInputStream(res.openRawResource(rawId)));
			for(int i = 0; i < fileIndex; i++)
			{
				// skip file i.
				int length = dis.readUnsignedShort();
				// skipBytes may skip fewer bytes than asked, hence the loop.
				while(length > 0)
				{
					length -= dis.skipBytes(length);
				}				
			}
			final byte[] entry = new byte[dis.readUnsignedShort()];
			dis.readFully(entry);
			return entry;
		}
		finally
		{
			if(dis != null)
			{
				dis.close();
			}
		}
	}
}
