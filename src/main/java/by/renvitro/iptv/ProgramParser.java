/*
 * Parses a UTF-8 XMLTV "tv" document from a stream and returns the programmes of one channel, with
 * start, end and title. The SAX listeners share one mutable Program. The element's start fills in
 * the times for the requested channel, the title listener fills in the title, and the element's
 * end copies the result into the list and clears start. A null start therefore means "skip" for
 * the rest of that programme. Any parse failure is rethrown unchecked.
 */
package by.renvitro.iptv;

import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import by.renvitro.iptv.model.Program;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.Attributes;

public class ProgramParser {

    /**
     * Expects fourteen digits from year down to second, a space, then a zone such as "+0300".
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss z");

    public static ArrayList<Program> parsePrograms(InputStream stream, final String channelId) {
        Log.log("getPrograms:" + channelId);
        final ArrayList<Program> programs = new ArrayList<>();
        RootElement rootElement = new RootElement("tv");
        // Handle programme elements; only those of the requested channel get a start time
        Element itemElement = rootElement.getChild("programme");

        final Program program = new Program();
        itemElement.setElementListener(new ElementListener() {
            @Override
            public void end() {
                if (program.getStart() != null) {
                    // The copy is needed because the same object is reused for the next programme;
                    // clearing start keeps a following non-matching programme out of the list.
                    programs.add(program.copy());
                    program.setStart(null);
                }
            }

            @Override
            public void start(Attributes attributes) {
                // A programme without a channel attribute makes getValue return null, and the
                // parse then fails.
                String parsedChannel = attributes.getValue("channel").trim();
                if (channelId.equalsIgnoreCase(parsedChannel)) {
                    try {
                        program.setStart(dateFormat.parse(attributes.getValue("start")));
                        program.setEnd(dateFormat.parse(attributes.getValue("stop")));
                    } catch (ParseException e) {
                        Log.log(e);
                        // A bad start or stop time clears start, so the whole programme is skipped
                        // even if start itself parsed.
                        program.setStart(null);
                    }
                }
            }
        });

        // The title text is only taken for a programme of the requested channel
        itemElement.getChild("title")
                .setEndTextElementListener(new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        if (program.getStart() != null) {
                            program.setTitle(body);
                        }
                    }
                });

        try {
            Xml.parse(stream, Xml.Encoding.UTF_8, rootElement.getContentHandler());
            return programs;
        } catch (Exception e) {
            // Callers get a RuntimeException wrapping the SAX or IO cause, and no partial list.
            throw new RuntimeException(e);
        }
    }
}
