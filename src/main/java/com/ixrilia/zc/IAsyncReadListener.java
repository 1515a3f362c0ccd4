package com.ixrilia.zc;

/**
 * Listener for asynchronous reading from a stream connector. No connector of this library reads
 * asynchronously (see IStreamConnector.supportsAsyncReading).
 */
public interface IAsyncReadListener
{
}
