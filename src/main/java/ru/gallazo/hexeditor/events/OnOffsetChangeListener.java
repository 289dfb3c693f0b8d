package ru.gallazo.hexeditor.events;

/**
 * Offset change event listener
 */
public interface OnOffsetChangeListener {
    /**
     * Called with the new offset.
     */
    void onChange(long offset);
}
