package com.velrelor.mazec.recognizer.core;

/**
 * the marker interface for recognition filter.
 */
public interface Filter {
}
