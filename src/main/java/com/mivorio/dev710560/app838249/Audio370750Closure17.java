package com.mivorio.dev710560.app838249;

final class Audio370750Closure17 implements InfoCallback {
    final Audio370750 activity;
    final AudioItem item;

    Audio370750Closure17(Audio370750 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        activity.removeDialog(3);
        Audio370750.access$5300(activity);
        activity.trackTitle = item.title;
        if (result != null) {
            activity.trackArtist = result.artist;
            activity.trackAlbum = result.album;
            activity.trackYear = result.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        Audio370750.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio370750.access$5500(activity);
        activity.showDialog(2);
    }
}
