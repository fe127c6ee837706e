/*
 * The ways remote tracks can be played; STREAM is currently the only one.
 */
package com.lantevel.ilir7band;

/**
 * How the player plays remote tracks.
 */
public enum PlayerType {
    STREAM
}
