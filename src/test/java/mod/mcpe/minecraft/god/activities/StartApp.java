package mod.mcpe.minecraft.god.activities;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mod.mcpe.minecraft.god.R;

/**
 * The start: Robolectric hosts the app. It starts MainActivity, lets the feed at rss_url load and
 * prints what the screen shows. Run with mvn -B test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws InterruptedException {
        MainActivity activity = MainActivityTest.start();

        System.out.println("Sounds:");
        print(((ListView) activity.findViewById(R.id.soundList)).getAdapter());
        System.out.println("News:");
        System.out.println(((TextView) activity.findViewById(R.id.newsMessage)).getText());
        print(((ListView) activity.findViewById(R.id.newsList)).getAdapter());
    }

    private static void print(ListAdapter adapter) {
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            System.out.println("  " + adapter.getItem(i));
        }
    }
}
