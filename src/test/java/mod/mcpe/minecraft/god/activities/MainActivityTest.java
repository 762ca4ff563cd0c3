/*
 * Robolectric tests of MainActivity. They serve the feed from a local HttpServer bound to the port
 * and path of the rss_url resource, so the app fetches it unchanged. start() builds the activity
 * and polls the main looper until a result reaches either news view. The tests then check three
 * things: feed titles fill the news list, a tapped sound launches MediaPlayerActivity with its id,
 * and both an unreachable server and a non-XML body show the no-connection text. stopServer frees
 * the port after each test so the next serve can bind it again.
 */
package mod.mcpe.minecraft.god.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import mod.mcpe.minecraft.god.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Two items give a count of 2. The channel also has a title, so the assertions prove that only
     * item titles are listed.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>"
            + "<title>The channel</title><link>http://localhost/</link><description>News</description>"
            + "<item><title>First news</title><link>http://localhost/1</link></item>"
            + "<item><title>Second news</title><link>http://localhost/2</link></item>"
            + "</channel></rss>";

    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void serve(String body) throws IOException {
        // Only the port and path are taken from rss_url; the server always binds localhost. The
        // resource must name an explicit port, because getPort returns -1 otherwise and the socket
        // address rejects it.
        URL url = new URL(RuntimeEnvironment.getApplication().getString(R.string.rss_url));
        server = HttpServer.create(new InetSocketAddress("localhost", url.getPort()), 0);
        server.createContext(url.getPath(), exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The exact byte length is sent, so the client reads a body of known size, with no
            // chunking.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    /**
     * Starts MainActivity and waits for RssAsyncTask's thread, running the main looper, until the
     * news or the message shows.
     */
    static MainActivity start() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView news = activity.findViewById(R.id.newsList);
        TextView message = activity.findViewById(R.id.newsMessage);
        // Polls at most 500 times at 20 ms each, about 10 seconds. It stops as soon as either view
        // changes, and idle() runs the callbacks posted to the main thread. On a timeout it
        // returns anyway, and the caller's assertions fail.
        for (int i = 0; i < 500 && news.getAdapter() == null && message.length() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    @Test
    public void showsNewsTitlesAndOpensTappedSound() throws Exception {
        serve(FEED);
        MainActivity activity = start();

        ListAdapter news = ((ListView) activity.findViewById(R.id.newsList)).getAdapter();
        assertEquals(2, news.getCount());
        assertEquals("First news", news.getItem(0));
        assertEquals("Second news", news.getItem(1));
        // An empty message confirms that the failure callback did not also run.
        assertEquals("", ((TextView) activity.findViewById(R.id.newsMessage)).getText().toString());

        ListView sounds = activity.findViewById(R.id.soundList);
        // Index 1 depends on the order in which the assets are listed.
        assertEquals("tone_c.wav", sounds.getAdapter().getItem(1));
        shadowOf(sounds).performItemClick(1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("tone_c.wav", started.getStringExtra(MediaPlayerActivity.EXTRA_SOUND_ID));
    }

    @Test
    public void showsNoConnectionMessageWhenFeedFails() throws Exception {
        String expected = RuntimeEnvironment.getApplication().getString(R.string.no_connection);

        // serve was not called, so nothing listens on the port and the request fails.
        MainActivity unreachable = start();
        assertEquals(expected, ((TextView) unreachable.findViewById(R.id.newsMessage)).getText().toString());
        // Still null, because onLoadFinished never ran.
        assertNull(((ListView) unreachable.findViewById(R.id.newsList)).getAdapter());

        // The server answers 200 with a body that is not XML, so a parsing failure must produce
        // the same message as a network failure.
        serve("this is not a feed");
        MainActivity notXml = start();
        assertEquals(expected, ((TextView) notXml.findViewById(R.id.newsMessage)).getText().toString());
    }
}
