/*
 * Fetches URLs with HTTP GET through a lazily built, shared client whose thread-safe connection
 * manager allows 10 connections in all and 2 per route. fetch returns the response body, unwrapped
 * from gzip when the server says so, and remembers the entity per thread. The caller should call
 * releaseEntity on the same thread after reading, so the connection is freed. reset shuts the pool
 * down, and the next fetch builds a new one.
 */
package com.lorvibex.bdtc.net;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public final class HttpFetcher
{
	private HttpClient mClient;
	/**
	 * Holds the entity of the calling thread's last fetch, so concurrent threads each release
	 * their own.
	 */
	private final ThreadLocal mHttpEntityHolder = new ThreadLocal();
	
	/**
	 * Synchronized so that concurrent first calls build only one client.
	 */
	private synchronized HttpClient getClient()
	{
		if(mClient == null)
		{
			final HttpParams params = new BasicHttpParams();
			params.setParameter("http.socket.linger", 1);
			params.setParameter("http.tcp.nodelay", true);
			params.setParameter("http.socket.buffer-size", 8192);

			ConnManagerParams.setMaxTotalConnections(params, 10);
			ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(2));

			final SchemeRegistry schemes = new SchemeRegistry();
			// Only plain http on port 80 is registered.
			schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

			final ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, schemes);
			mClient = new DefaultHttpClient(manager, params);		
		}		
		return mClient;
	}	
	
	public final InputStream fetch(String url) 
	{
		try
		{
			Log.d("BDTC", "fetching: "+url);

			final HttpGet httpGet = new HttpGet(url);
			httpGet.setHeader("Accept-Encoding", "gzip");

			final HttpResponse resp = getClient().execute(httpGet);
			final int status = resp.getStatusLine().getStatusCode();
			Log.d("BDTC", "got status code "+status+" for url: "+url);
			final HttpEntity entity = resp.getEntity();

			// Stored before the status check, so releaseEntity can free the connection even when
			// fetch throws for a non-200 status.
			mHttpEntityHolder.set(entity);

			if (HttpStatus.SC_OK != status) 
			{
				throw new IOException("got status code "+status+" for url: "+url);
			} 
			else 
			{
				InputStream in = entity.getContent();
				final Header contentEncoding = resp.getFirstHeader("Content-Encoding");
				if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
				{
					in = new GZIPInputStream(in);
				}
				return in;
			}
		}
		catch (IOException e)
		{
			// rethrown unchecked, the method declares no exceptions
			throw rethrow(e);
		}
	}

	/**
	 * Shuts down the connection manager; the next getClient call builds a new client and one.
	 */
	public final synchronized void reset()
	{
		if(mClient != null)
		{
			mClient.getConnectionManager().shutdown();
			mClient = null;
		}
	}
	
	public final void releaseEntity()
	{
		final HttpEntity entity = (HttpEntity) mHttpEntityHolder.get();
		if(entity != null)
		{
			try 
			{
				entity.consumeContent();
			} 
			catch (IOException e) 
			{
				Log.e("BDTC", "error consuming entity", e);
			}
			mHttpEntityHolder.set(null);
		}
	}

	/**
	 * Casts to an erased type variable so that a checked exception leaves a method that declares
	 * none, unwrapped; the return type lets callers write throw rethrow(e).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
	{
		throw (T) t;
	}
}
