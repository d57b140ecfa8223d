/*
 * Fills Audio441113's track-info fields for one AudioItem and then shows the track-info dialog.
 * The title and description always come from the item. Artist, album and year come from the
 * metadata, or are empty strings when it is null. The progress dialog is removed and the old info
 * cleared before the new values are written.
 */
package com.eltato.djsnaketakitaki;

final class Audio441113_TrackInfoCallback implements TrackInfoCallback {
    final Audio441113 outer;
    final AudioItem item;

     Audio441113_TrackInfoCallback(Audio441113 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackMetadata metadata) {
        outer.removeDialog(Audio441113.DIALOG_GETTING_TRACK_INFO);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        if (metadata == null) {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        } else {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(Audio441113.DIALOG_TRACK_INFO);
    }

}
