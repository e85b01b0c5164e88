/*
 * Parses Atom text through a new parser from FeedParserFactory and checks the feed title, the
 * entry titles, an entry's updated time and an entry's summary. The second test checks that
 * malformed, non-Atom and empty input each end in FeedException.
 */
package oracle.cloud.connector.impl.parser.atom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import oracle.cloud.connector.impl.parser.atom.api.Entry;
import oracle.cloud.connector.impl.parser.atom.api.Feed;
import oracle.cloud.connector.impl.parser.atom.api.FeedException;

import org.junit.jupiter.api.Test;

/**
 * Atom 1.0 feeds through FeedParserFactory.
 */
public class AtomFeedParserTest {

    /**
     * The first entry mixes forms the parser has to accept: fractional seconds with a +02:00
     * offset, a published date written with a lower-case t and z, several links with rel values,
     * and xhtml content. The second entry has only a summary.
     */
    private static final String FEED =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
        "<feed xmlns=\"http://www.w3.org/2005/Atom\" xml:lang=\"en\">\n" +
        "  <id>urn:feed:1</id><title>Orders</title><updated>2024-05-01T10:00:00Z</updated>\n" +
        "  <link href=\"http://localhost/orders\"/>\n" +
        "  <entry>\n" +
        "    <id>urn:order:1</id><title>Order 1</title>\n" +
        "    <updated>2024-05-01T10:15:42.5+02:00</updated><published>2024-05-01t08:00:00z</published>\n" +
        "    <link rel=\"self\" href=\"http://localhost/orders/1\"/>\n" +
        "    <link rel=\"edit\" reltype=\"order\" href=\"http://localhost/orders/1/edit\"/>\n" +
        "    <author><name>Ann</name></author><category term=\"new\"/>\n" +
        "    <content type=\"xhtml\"><div xmlns=\"http://www.w3.org/1999/xhtml\"><p>first</p></div></content>\n" +
        "  </entry>\n" +
        "  <entry>\n" +
        "    <id>urn:order:2</id><title type=\"text\">Order 2</title><updated>2024-05-02T00:00:00Z</updated>\n" +
        "    <summary>second</summary>\n" +
        "  </entry>\n" +
        "</feed>";

    /**
     * The text is encoded as UTF-8 bytes, matching the encoding declared in the XML prolog.
     */
    private static Feed parse(String text) throws FeedException {
        return FeedParserFactory.newParser().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void parsesTwoEntryFeed() throws Exception {
        Feed feed = parse(FEED);
        assertEquals("Orders", feed.getTitle());
        List<Entry> entries = feed.getEntryList();
        assertEquals(2, entries.size());
        assertEquals("Order 1", entries.get(0).getTitle());
        // 2024-05-01T10:15:42.5+02:00
        assertEquals(1714551342500L, entries.get(0).getUpdatedDate().getTime());
        // The entry's summary text is returned as its description.
        assertEquals("second", entries.get(1).getDescription());
    }

    @Test
    public void rejectsMalformedOrForeignDocuments() {
        // An unclosed entry, an RSS root and empty input each fail with FeedException, not with
        // some other exception type.
        assertThrows(FeedException.class, () -> parse("<feed xmlns=\"http://www.w3.org/2005/Atom\"><entry></feed>"));
        assertThrows(FeedException.class, () -> parse("<rss version=\"2.0\"><channel/></rss>"));
        assertThrows(FeedException.class, () -> parse(""));
    }
}
