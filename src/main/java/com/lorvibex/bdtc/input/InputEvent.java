package com.lorvibex.bdtc.input;

/**
 * Super class for all objects related to user input.
 */
public abstract class InputEvent{
    
}
