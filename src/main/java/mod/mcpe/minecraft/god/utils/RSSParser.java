/*
 * Turns an RSS document into a list of RSSEntry titles. It parses the document into a DOM, then
 * collects every item element anywhere in the tree, in document order. Each entry takes the
 * trimmed text of its item's first title descendant, or an empty string when the item has none.
 */
package mod.mcpe.minecraft.god.utils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import mod.mcpe.minecraft.god.models.rss.RSSEntry;

/**
 * Reads an RSS 2.0 feed: one RSSEntry for each item, in the feed's order.
 */
public class RSSParser {

    /**
     * Throws on input that is not XML.
     */
    public List<RSSEntry> parse(InputSource source) throws ParserConfigurationException, SAXException, IOException {
        // The search covers the whole document, so the channel's own title is never taken as an
        // entry.
        NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source)
                .getElementsByTagName("item");
        List<RSSEntry> entries = new ArrayList<>();
        for (int i = 0; i < items.getLength(); i++) {
            NodeList titles = ((Element) items.item(i)).getElementsByTagName("title");
            // For example, an item holding <title> First </title> yields "First".
            entries.add(new RSSEntry(titles.getLength() > 0 ? titles.item(0).getTextContent().trim() : ""));
        }
        return entries;
    }
}
