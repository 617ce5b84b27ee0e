package com.quaderio.kicauan_cucak_ijo;

/**
 * How the player takes a track from the network.
 */
enum PlayerType {
    STREAM
}
