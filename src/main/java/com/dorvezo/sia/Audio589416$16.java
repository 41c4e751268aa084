package com.dorvezo.sia;

/**
 * Listener for a track info fetch; it shows the info, and on some errors keeps the returned HTML
 * on the owner.
 */
final class Audio589416$16 implements TrackInfoFetcher.Listener
{
    final Audio589416 owner;

    Audio589416$16(Audio589416 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int trackInfoResult)
    {
        switch (trackInfoResult)
        {
        default:
            break;
        // Only results -3 and -1 keep the HTML; other error codes drop it.
        case -3:
        case -1:
            owner.lastBadHtml = html;
            break;
        }
    }
}
