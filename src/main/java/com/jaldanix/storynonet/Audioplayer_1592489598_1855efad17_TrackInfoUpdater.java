/*
 * Shows the info dialog for an audio item using only its title and url, with artist, album, genre
 * and comment blank; the player returns it from newTrackInfoFallback.
 */
package com.jaldanix.storynonet;

final class Audioplayer_1592489598_1855efad17_TrackInfoUpdater
implements Runnable
{

    Audioplayer_1592489598_1855efad17_TrackInfoUpdater(Audioplayer_1592489598_1855efad17 audioplayer, AudioItem item)
    {
        this.audioPlayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audioPlayer.removeDialog(3);
        Audioplayer_1592489598_1855efad17.trackInfoLoaderFinished(audioPlayer);
        // Reset comes before the fields are written, unlike the presenter, which resets after
        // updateTrackInfo.
        Audioplayer_1592489598_1855efad17.resetTrackInfoDialog(audioPlayer);
        audioPlayer.infoTitle = item.title;
        audioPlayer.infoArtist = "";
        audioPlayer.infoAlbum = "";
        audioPlayer.infoGenre = "";
        audioPlayer.infoComment = "";
        audioPlayer.infoPath = item.url;
        Audioplayer_1592489598_1855efad17.updateTrackInfo(audioPlayer);
        // Raised before showDialog(2), so trackInfoShown already reads true when the dialog opens.
        audioPlayer.trackInfoDialogVisible = true;
        audioPlayer.showDialog(2);
    }

    final Audioplayer_1592489598_1855efad17 audioPlayer;
    final AudioItem item;
}
