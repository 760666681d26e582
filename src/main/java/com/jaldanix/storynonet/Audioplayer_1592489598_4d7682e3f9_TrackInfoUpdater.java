/*
 * Shows the info dialog without fetched info: only the item's url and description are filled, and
 * every other field is blank.
 */
package com.jaldanix.storynonet;

final class Audioplayer_1592489598_4d7682e3f9_TrackInfoUpdater implements Runnable
{
    final Audioplayer_1592489598_4d7682e3f9 audioplayer;
    final AudioItem item;

    Audioplayer_1592489598_4d7682e3f9_TrackInfoUpdater(Audioplayer_1592489598_4d7682e3f9 player, AudioItem item)
    {
        audioplayer = player;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audioplayer.removeDialog(3);
        Audioplayer_1592489598_4d7682e3f9.trackInfoLoaderFinished(audioplayer);
        Audioplayer_1592489598_4d7682e3f9.resetTrackInfoDialog(audioplayer);
        audioplayer.infoLocation = item.url;
        // The title stays empty, because this player takes the title only from fetched info.
        audioplayer.infoTitle = "";
        audioplayer.infoArtist = "";
        audioplayer.infoAlbum = "";
        audioplayer.infoComment = "";
        audioplayer.infoDescription = item.description;
        Audioplayer_1592489598_4d7682e3f9.updateTrackInfo(audioplayer);
        audioplayer.infoAvailable = true;
        audioplayer.showDialog(2);
    }
}
