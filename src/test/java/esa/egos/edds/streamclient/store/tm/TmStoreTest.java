/*
 * Saves TM packets through the tm storer of each format and checks the saved file, then checks
 * that the storer moves to a new file once its interval has passed. The request id and the
 * spacecraft event type are static settings, so they are set again before each test. The gdds file
 * is read as a binary header laid out like the one TmToGDDSConverter builds, followed by each
 * packet's body.
 */
package esa.egos.edds.streamclient.store.tm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import esa.egos.edds.model.PacketTMProto.PacketTMBinary;
import esa.egos.edds.streamclient.PacketTmStore;
import esa.egos.edds.streamclient.store.Outbox;
import esa.egos.edds.streamclient.store.StoreTmToFile;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

import org.apache.activemq.protobuf.Buffer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class TmStoreTest {

    @TempDir
    Path outbox;

    @BeforeEach
    void requestId() {
        PacketTmStore.setRequestId("tm.test");
        // Only packets of type 5 get their id written in the XML.
        PacketTmStore.setSpacecrafteventType(5);
    }

    /**
     * n sets the id to 900+n and also sets the mnemonic and the second of the generation time.
     * Every packet has ground station 7, virtual channel 3, SLE service id 2 and a BAD time
     * quality.
     */
    static PacketTMBinary packet(int n, int type, byte[] body) {
        PacketTMBinary packet = new PacketTMBinary();
        packet.setApid(1281).setType(type).setId(900 + n).setMnemonic("TM_" + n).setBody(new Buffer(body));
        packet.setGenerationTime("2026-12-17T10:00:0" + n + ".500").setGroundStation("7").setVirtualChannel("3");
        return packet.setSleServiceId("2").setTimeQuality(PacketTMBinary.TimeQuality.BAD);
    }

    /**
     * seconds is the interval after which a save closes the open file.
     */
    StoreTmToFile storer(String format, long seconds) throws Exception {
        return TmToFileFactory.getFileStorerByType(format, seconds, outbox.toString(), Outbox.manager());
    }

    /**
     * The lower-case gdds is accepted, as is the upper-case GDDS in the tc test.
     */
    @ParameterizedTest
    @ValueSource(strings = { "XML", "PROTO", "RAWBODY", "gdds" })
    void theStreamsCancelSavesItsPacketsInTheFormat(String format) throws Exception {
        // Only the second packet has the event type set in requestId, so only id 902 is written.
        List<PacketTMBinary> packets = List.of(packet(1, 3, new byte[] { 1, 2, 3, 4 }), packet(2, 5, new byte[] { 5, 6 }));
        StoreTmToFile storer = storer(format, 30);
        Path file = Outbox.saveAndCancel(outbox, storer, storer::save, packets, "tm.test");
        switch (format) {
            case "XML" -> {
                String xml = Outbox.text(file);
                assertTrue(xml.contains("<Mnemonic>TM_1</Mnemonic>") && xml.contains("<Mnemonic>TM_2</Mnemonic>"), xml);
                assertTrue(xml.contains("<RawBodyData>01020304</RawBodyData>"), xml);
                assertTrue(xml.contains("<GenerationTime>2026-12-17T10:00:01.500Z</GenerationTime>"), xml);
                // only packets of the spacecraft event type carry their id
                assertFalse(xml.contains("<Id>901</Id>"), xml);
                assertTrue(xml.contains("<Id>902</Id>"), xml);
                // The file ends with the closing element, so the cancel completes the document.
                assertTrue(xml.trim().endsWith("</ns2:ResponsePart>"), xml);
            }
            case "PROTO" -> assertEquals(packets, Outbox.readFramed(file, PacketTMBinary::parseFramed));
            case "RAWBODY" -> assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6 }, Files.readAllBytes(file));
            default -> {
                ByteBuffer gdds = ByteBuffer.wrap(Files.readAllBytes(file));
                for (PacketTMBinary packet : packets) {
                    // generation time in CCSDS CUC: seconds since 1958, then the binary fraction
                    long seconds = Instant.parse(packet.getGenerationTime() + "Z").getEpochSecond() + 378691200L;
                    // The mask reads the 4 bytes as unsigned seconds counted from the CUC epoch.
                    assertEquals(seconds, gdds.getInt() & 0xFFFFFFFFL);
                    // The .500 s fraction as 16 bits: 0.5 × 65536 = 32768 = 0x8000, masked so it
                    // is read unsigned.
                    assertEquals(0x8000, gdds.getShort() & 0xFFFF);
                    // The converter's half body length: 4 bytes give 2, and 2 bytes give 1.
                    assertEquals(packet.getBody().length / 2, gdds.getInt());
                    // Ground station and virtual channel take 2 bytes each, and the SLE service id
                    // and time quality take 1 byte each; BAD is written as 2.
                    assertEquals(7, gdds.getShort());
                    assertEquals(3, gdds.getShort());
                    assertEquals(2, gdds.get());
                    assertEquals(2, gdds.get());
                    byte[] body = new byte[packet.getBody().length];
                    gdds.get(body);
                    assertArrayEquals(packet.getBody().toByteArray(), body);
                }
                assertFalse(gdds.hasRemaining());
            }
        }
    }

    @Test
    void thePacketAfterTheIntervalClosesTheFileAndTheNextOneStartsANewFile() throws Exception {
        // An interval of 1 s, which the 1100 ms sleep below passes.
        StoreTmToFile storer = storer("RAWBODY", 1);
        storer.save(packet(1, 3, new byte[] { 1 }));
        Thread.sleep(1100);
        // The first save after the interval still goes into the open file, which then closes, so
        // the closed file holds both bytes.
        storer.save(packet(2, 3, new byte[] { 2 }));
        // Waits at most about 20 s for the closed file.
        Path closed = Outbox.awaitFiles(outbox, 1).get(0);
        assertArrayEquals(new byte[] { 1, 2 }, Files.readAllBytes(closed));

        storer.save(packet(3, 3, new byte[] { 3 }));
        // The cancel saves the file that the third packet opened.
        storer.onNotification("Stream completed", "tm.test");
        List<Path> files = Outbox.files(outbox);
        assertEquals(2, files.size(), files.toString());
        // Files are sorted by name, and the closed file's name sorts first.
        assertEquals(closed, files.get(0));
        assertArrayEquals(new byte[] { 3 }, Files.readAllBytes(files.get(1)));
    }
}
