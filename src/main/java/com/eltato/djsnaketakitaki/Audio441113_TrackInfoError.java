package com.eltato.djsnaketakitaki;

import android.widget.Toast;

final class Audio441113_TrackInfoError implements Runnable {
    final Audio441113 outer;

     Audio441113_TrackInfoError(Audio441113 audio) {
        this.outer = audio;
    }

    @Override
    public void run() {
        // Dismisses the progress dialog before the long toast reports the failure.
        outer.removeDialog(Audio441113.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
