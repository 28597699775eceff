package com.mivorio.dev710560.app838249;

final class Audio370750Closure18 implements Runnable {
    final Audio370750 activity;
    final AudioItem item;

    Audio370750Closure18(Audio370750 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio370750.access$5300(activity);
        Audio370750.access$5500(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        Audio370750.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
