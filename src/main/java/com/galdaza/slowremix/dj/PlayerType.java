/*
 * Lists the one way of playing tracks, STREAM.
 */
package com.galdaza.slowremix.dj;

/**
 * How tracks are played: streamed from their source.
 */
public enum PlayerType {
    STREAM
}
