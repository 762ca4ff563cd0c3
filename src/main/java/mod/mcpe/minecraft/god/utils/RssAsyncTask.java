/*
 * Fetches and parses an RSS feed off the main thread, then reports to an IAsyncTask callback:
 * parsed entries on success, or a connection notice if anything in the download or parse threw.
 */
package mod.mcpe.minecraft.god.utils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

import mod.mcpe.minecraft.god.interfaces.IAsyncTask;
import mod.mcpe.minecraft.god.models.rss.RSSEntry;

import org.xml.sax.InputSource;

public class RssAsyncTask extends AsyncTask<Void, Void, List<RSSEntry>> {

    private Exception exception = null;

    private RSSParser parser;
    private IAsyncTask asyncTask;
    private URL url;
    private Context context;
    private String urlStr;

    public RssAsyncTask() {
    }

    public RssAsyncTask(String urlStr, IAsyncTask asyncTask, Context context) {
        this.urlStr = urlStr;
        this.asyncTask = asyncTask;
        this.context = context;
    }

    @Override
    protected List<RSSEntry> doInBackground(Void... params) {
        List<RSSEntry> rssEntryList = null;
        try {
            parser = new RSSParser();
            url = new URL(urlStr);
            // Closes the stream even when parsing throws.
            try (InputStream stream = url.openStream()) {
                rssEntryList = parser.parse(new InputSource(stream));
            }
        } catch (Exception e) {
            // Any failure, such as a malformed URL or a parse error, is held for onPostExecute and
            // null is returned.
            exception = e;
        }
        return rssEntryList;
    }

    @Override
    protected void onPostExecute(List<RSSEntry> rssEntryList) {
        // Only a stored exception selects the error callback, so a null list without one still
        // goes to onLoadFinished.
        if (exception == null) {
            asyncTask.onLoadFinished(rssEntryList);
        } else {
            asyncTask.onConnectionInternet();
        }
    }
}
