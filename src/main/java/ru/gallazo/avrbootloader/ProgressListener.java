/*
 * Single callback receiving progress as a float value.
 */
package ru.gallazo.avrbootloader;

/**
 * Progress listener
 */
public interface ProgressListener {
    void onProgress(float procent);
}
