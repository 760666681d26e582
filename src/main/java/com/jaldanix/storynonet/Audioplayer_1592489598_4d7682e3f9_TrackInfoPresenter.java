/*
 * Takes the fetched info for one item. It removes dialog 3, calls trackInfoLoaderFinished, and
 * fills the fields from the result and the item. It then pushes them with updateTrackInfo, raises
 * infoAvailable, resets the dialog and shows dialog 2.
 */
package com.jaldanix.storynonet;

final class Audioplayer_1592489598_4d7682e3f9_TrackInfoPresenter implements TrackInfoCallback
{
    final Audioplayer_1592489598_4d7682e3f9 audioplayer;

    final AudioItem item;

    Audioplayer_1592489598_4d7682e3f9_TrackInfoPresenter(Audioplayer_1592489598_4d7682e3f9 player, AudioItem item)
    {
        audioplayer = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        audioplayer.removeDialog(3);
        Audioplayer_1592489598_4d7682e3f9.trackInfoLoaderFinished(audioplayer);
        // The location comes from the item, so it is set even when the result is null.
        audioplayer.infoLocation = item.url;
        // The title comes from the fetched info here, not from the item, so a null result leaves
        // infoTitle empty along with artist and album.
        if (info != null)
        {
            audioplayer.infoTitle =   info.title;
            audioplayer.infoArtist =  info.artist;
            audioplayer.infoAlbum =   info.album;
        } else
        {
            audioplayer.infoTitle = "";
            audioplayer.infoArtist = "";
            audioplayer.infoAlbum = "";
        }
        audioplayer.infoComment = "";
        audioplayer.infoDescription = item.description;
        Audioplayer_1592489598_4d7682e3f9.updateTrackInfo(audioplayer);
        audioplayer.infoAvailable = true;
        Audioplayer_1592489598_4d7682e3f9.resetTrackInfoDialog(audioplayer);
        audioplayer.showDialog(2);
    }
}
