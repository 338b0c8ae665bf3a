/*
 * Player source choices; only streaming exists, so ordinal 0 is STREAM.
 */
package com.mivorio.dev698257.app747228;

/**
 * How the player gets its audio; the ordinal travels as the PLAYER_TYPE extra.
 */
public enum PlayerType {
    STREAM
}
