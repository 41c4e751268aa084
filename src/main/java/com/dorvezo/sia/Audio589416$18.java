package com.dorvezo.sia;

/**
 * Shows the track info dialog with only the title and description, clearing the other fields so
 * they do not keep values from an earlier track.
 */
final class Audio589416$18 implements Runnable
{
    final Audio589416 owner;

    Audio589416$18(Audio589416 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    final AudioItem item;

    @Override
    public final void run()
    {
        // 3: progress dialog
        owner.removeDialog(3);

        owner.calculateWidthsTrackInfo();
        owner.hideOptionsMenu();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // All text fields must be set before layout so the measured widths match what is shown.
        owner.layoutLabelTexts();

        owner.showingTrackInfo = true;

        // 2: track info dialog
        owner.showDialog(2);
    }
}
