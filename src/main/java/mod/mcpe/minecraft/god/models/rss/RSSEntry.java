package mod.mcpe.minecraft.god.models.rss;

/**
 * One item of an RSS feed.
 */
public class RSSEntry {

    private final String title;

    public RSSEntry(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
