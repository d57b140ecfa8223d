/*
 * Routes the outcome of a media lookup for one AudioItem back to Audio441113. A result is shown as
 * track info. Error codes -3 or -1 store the failing url in lastBadHtml.
 */
package com.eltato.djsnaketakitaki;

final class Audio441113_StreamInfoListener implements MediaListener.ResultListener {
    final Audio441113 outer;
    final AudioItem item;

     Audio441113_StreamInfoListener(Audio441113 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public void onResult(MediaResult result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public void onError(String url, int errorCode) {
        if (errorCode != -3 && errorCode != -1)
            return;
        outer.lastBadHtml = url;
    }    

}
