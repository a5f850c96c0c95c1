/*
 * Saves two events through the ev storer of each format, cancels the stream and reads back the
 * single saved file. XML is checked by its element text, while PROTO and RAWBODY must both decode
 * as length-framed records equal to the inputs.
 */
package esa.egos.edds.streamclient.store.ev;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import esa.egos.edds.model.EventRecordReportProto.EventRecordReportBinary;
import esa.egos.edds.streamclient.EventRecordStore;
import esa.egos.edds.streamclient.store.Outbox;
import esa.egos.edds.streamclient.store.StoreEvToFile;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class EvStoreTest {

    @TempDir
    Path outbox;

    /**
     * Times are in microseconds, so each id adds 1 000 000 µs, one second; event 2 is two seconds
     * after the base, which is why the XML check expects :02.123456.
     */
    static EventRecordReportBinary event(int id, String message) {
        EventRecordReportBinary event = new EventRecordReportBinary();
        // 2026-12-17T10:01:00.123456Z
        event.setId(id).setType("INFO").setSeverity("WARNING").setGenerationTime(1797501660123456L + id * 1_000_000L);
        return event.setMessage(message).setWorkstation("ws1").setApplication("TMTC").setDomain("SAT1");
    }

    @ParameterizedTest
    @ValueSource(strings = { "XML", "PROTO", "RAWBODY" })
    void theStreamsCancelSavesItsEventsInTheFormat(String format) throws Exception {
        // This is the id that saveAndCancel cancels, and the saved file's name must start with it.
        EventRecordStore.setRequestId("ev.test");
        List<EventRecordReportBinary> events = List.of(event(1, "Pass started"), event(2, "Pass ended"));
        StoreEvToFile storer = EvToFileFactory.getFileStorerByType(format, 30, outbox.toString(), Outbox.manager());
        Path file = Outbox.saveAndCancel(outbox, storer, storer::save, events, "ev.test");
        if (format.equals("XML")) {
            String xml = Outbox.text(file);
            assertTrue(xml.contains("<Message>Pass started</Message>") && xml.contains("<Message>Pass ended</Message>"), xml);
            assertTrue(xml.contains("<GenerationTime>2026-12-17T10:01:02.123456</GenerationTime>"), xml);
            // The XML names the id EventId and the workstation Source.
            assertTrue(xml.contains("<EventId>2</EventId>") && xml.contains("<Source>ws1</Source>"), xml);
        } else {
            // The comparison uses the records' equals, so every field that event sets must survive
            // the round trip.
            assertEquals(events, Outbox.readFramed(file, EventRecordReportBinary::parseFramed));
        }
    }
}
