/*
 * Checks that PlsParser fetches a playlist over HTTP and returns its stream URLs in order for PLS,
 * M3U, XSPF and plain-text bodies. It also checks that an empty body, a closed port or a live
 * stream each give an empty list instead of an error. Each case serves its body from Host under
 * its own path.
 */
package com.jalretor.en.linea.de.peru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalretor.en.linea.de.peru.utils.PlsParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlsParserTest {

    /**
     * Registers the body before building the parser, so the URL made from Host.server() and the
     * path already has content to serve.
     */
    private static List<String> parse(String path, String body) throws Exception {
        Host.BODIES.put(path, body);
        return new PlsParser(Host.server() + path).getUrls();
    }

    @Test
    public void listsTheStreamsOfEachFormatInOrder() throws Exception {
        List<String> both = Arrays.asList("http://a.test/1", "https://a.test:8000/2");
        // PLS keys are accepted in lower case and with spaces around the equals sign, CRLF endings
        // are allowed, and the Title, Length, NumberOfEntries and Version lines add no entries.
        assertEquals(both, parse("/a.pls", "[playlist]\nNumberOfEntries=2\nFile1=http://a.test/1\n"
                + "Title1=Uno\nfile2 = https://a.test:8000/2\r\nLength2=-1\nVersion=2\n"));
        // The #EXTINF line is skipped even though it holds a URL, the blank line adds nothing, and
        // leading spaces are trimmed.
        assertEquals(both, parse("/a.m3u8", "#EXTM3U\n#EXTINF:-1,Uno http://no.test\nhttp://a.test/1\n\n"
                + "  https://a.test:8000/2\n"));
        // Only location elements count, so the URL inside the title is left out.
        assertEquals(both, parse("/a.xspf", "<?xml version=\"1.0\"?><playlist><title>http://no.test</title>"
                + "<trackList><track><location>http://a.test/1</location></track>\n<track>"
                + "<location>https://a.test:8000/2</location></track></trackList></playlist>"));
        assertEquals(both.subList(0, 1), parse("/a.txt", "http://a.test/1\r\n"));
    }

    @Test
    public void givesNoEntriesForAnEmptyPlaylistAnUnreachableAddressOrALiveStream() throws Exception {
        assertEquals(Collections.emptyList(), parse("/empty.pls", ""));
        int closedPort;
        // Binding port 0 takes a free port, and closing it at once leaves an address where nothing
        // listens.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals(Collections.emptyList(), new PlsParser("http://127.0.0.1:" + closedPort + "/a.pls").getUrls());
        long start = System.currentTimeMillis();
        assertEquals(Collections.emptyList(), new PlsParser(Host.server() + "/live/stream").getUrls());
        // The 3-second bound checks that the live-stream path gives no entries without the parser
        // waiting on it for long.
        assertTrue(System.currentTimeMillis() - start < 3000);
    }
}
