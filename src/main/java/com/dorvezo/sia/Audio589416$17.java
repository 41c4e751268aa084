package com.dorvezo.sia;

/**
 * Once the tags are read, replaces the progress dialog with the track info dialog, using tag
 * fields if tags were found.
 */
final class Audio589416$17 implements TrackTagsListener
{
    final Audio589416 owner;

    Audio589416$17(Audio589416 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    final AudioItem item;

    @Override
    public final void onTagsRead(TrackTags result)
    {
        // 3: progress dialog
        owner.removeDialog(3);

        owner.calculateWidthsTrackInfo();

        owner.trackInfoTitle = item.title;

        // With no tags, artist, album and year are blanked so values from an earlier track are not
        // shown.
        if (result != null)
        {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The labels are laid out only after every field is set, as they are measured from these
        // texts.
        owner.layoutLabelTexts();

        owner.showingTrackInfo = true;
        owner.hideOptionsMenu();

        // 2: track info dialog
        owner.showDialog(2);
    }
}
