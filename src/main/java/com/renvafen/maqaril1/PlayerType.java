package com.renvafen.maqaril1;

/**
 * How audio is played: STREAM plays tracks from their URL or asset.
 */
public enum PlayerType {
    STREAM
}
