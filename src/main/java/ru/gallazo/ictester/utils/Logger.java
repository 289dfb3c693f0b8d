package ru.gallazo.ictester.utils;

/**
 * Receives the compiler's messages.
 */
public interface Logger {
    void log(String message);
}
