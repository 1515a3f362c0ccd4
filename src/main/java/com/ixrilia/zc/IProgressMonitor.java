package com.ixrilia.zc;

/**
 * Receives progress messages of a long operation.
 */
public interface IProgressMonitor
{
    /**
     * @param message the text to show the user.
     */
    void setMessage(String message);
}
