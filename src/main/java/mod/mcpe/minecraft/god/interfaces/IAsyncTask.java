/*
 * Declares callbacks for a finished load that delivers RSS entries and for an internet-connection
 * event.
 */
package mod.mcpe.minecraft.god.interfaces;

import java.util.List;

import mod.mcpe.minecraft.god.models.rss.RSSEntry;

public interface IAsyncTask {

    void onLoadFinished(List<RSSEntry> rssEntries);
    void onConnectionInternet();
}
