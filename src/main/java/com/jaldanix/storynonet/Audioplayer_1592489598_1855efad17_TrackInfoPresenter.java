/*
 * Takes the fetched track info for one audio item. It removes dialog 3, calls
 * trackInfoLoaderFinished, and fills the player's fields from the item and the result. It then
 * pushes them with updateTrackInfo, flags the dialog visible, resets it and shows dialog 2.
 */
package com.jaldanix.storynonet;

final class Audioplayer_1592489598_1855efad17_TrackInfoPresenter
implements TrackInfoCallback
{

    Audioplayer_1592489598_1855efad17_TrackInfoPresenter(Audioplayer_1592489598_1855efad17 audioplayer, AudioItem item)
    {
        this.audioPlayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audioPlayer.removeDialog(3);
        Audioplayer_1592489598_1855efad17.trackInfoLoaderFinished(audioPlayer);
        audioPlayer.infoTitle = item.title;
        // A null result blanks artist, album and genre instead of failing, so the dialog still
        // opens with the item's title and url.
        if(trackinfo != null)
        {
            audioPlayer.infoArtist = trackinfo.artist;
            audioPlayer.infoAlbum = trackinfo.album;
            audioPlayer.infoGenre = trackinfo.genre;
        } else
        {
            audioPlayer.infoArtist = "";
            audioPlayer.infoAlbum = "";
            audioPlayer.infoGenre = "";
        }
        audioPlayer.infoComment = "";
        // The item's url becomes infoPath, the last value updateTrackInfo passes to setTrackInfo.
        audioPlayer.infoPath = item.url;
        Audioplayer_1592489598_1855efad17.updateTrackInfo(audioPlayer);
        audioPlayer.trackInfoDialogVisible = true;
        Audioplayer_1592489598_1855efad17.resetTrackInfoDialog(audioPlayer);
        audioPlayer.showDialog(2);
    }

    final Audioplayer_1592489598_1855efad17 audioPlayer;
    final AudioItem item;
}
