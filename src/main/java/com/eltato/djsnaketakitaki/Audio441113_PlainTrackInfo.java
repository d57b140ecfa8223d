/*
 * A Runnable that fills its Audio441113's track-info fields from one AudioItem's title and
 * description, with artist, album, year and shoutcast blank, then opens the track-info dialog in
 * place of the progress dialog.
 */
package com.eltato.djsnaketakitaki;

final class Audio441113_PlainTrackInfo implements Runnable {
    final Audio441113 outer;
    final AudioItem item;

     Audio441113_PlainTrackInfo(Audio441113 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public void run() {
        // Fallback that shows only title and description. Unlike the metadata callback,
        // prepareTrackInfoDialog runs before the fields are filled.
        outer.removeDialog(Audio441113.DIALOG_GETTING_TRACK_INFO);
        outer.clearTrackInfo();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The refresh comes after every field is set, so the views show this item and not the one
        // shown before.
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(Audio441113.DIALOG_TRACK_INFO);
    }

}
