package ru.gallazo.ictester.compiler;

/** An error in a chip test source, with its file and line. */
public class ParseException extends Exception {

    public ParseException(final String file, final int line, final String message) {
        super(file + ":" + line + ": " + message);
    }
}
