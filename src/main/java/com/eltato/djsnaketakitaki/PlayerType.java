package com.eltato.djsnaketakitaki;

/** How the audio screens play their tracks. */
enum PlayerType {
    STREAM
}
