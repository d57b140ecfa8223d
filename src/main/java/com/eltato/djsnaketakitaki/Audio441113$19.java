package com.eltato.djsnaketakitaki;

import android.widget.Toast;

final class Audio441113$19 implements Runnable {
    final Audio441113 outer;

     Audio441113$19(Audio441113 audio) {
        this.outer = audio;
    }

    @Override
    public void run() {
        // Dismisses dialog 3 before the long toast reports the failure.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

}
