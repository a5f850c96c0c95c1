/*
 * Saves two commands through the tc storer of each format, cancels, and checks the saved file.
 * XML, PROTO and RAWBODY are checked as for the other streams. GDDS is read field by field as
 * big-endian binary: each command is a fixed header, two 8-byte name fields and the raw body, with
 * nothing after the last command.
 */
package esa.egos.edds.streamclient.store.tc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import esa.egos.edds.model.PacketTCProto.PacketTCBinary;
import esa.egos.edds.streamclient.PacketTCStore;
import esa.egos.edds.streamclient.store.Outbox;
import esa.egos.edds.streamclient.store.StoreTcToFile;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

import org.apache.activemq.protobuf.Buffer;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class TcStoreTest {

    @TempDir
    Path outbox;

    static PacketTCBinary command(String name, String uplinkMode, String uplinkTime, byte[] body) {
        PacketTCBinary command = new PacketTCBinary();
        command.setCommandName(name).setSequenceName("SEQ_1").setUplinkMode(uplinkMode).setFrameCount("7");
        command.setReleaseTime("2026-12-17T09:00:00.000").setUplinkTime(uplinkTime);
        // The execution time is given with the day of the year, and the XML check expects it in
        // calendar form with a Z.
        return command.setExecutionTime("2026-351T11:00:00.250").setBody(new Buffer(body));
    }

    static long cucSeconds(String time) {
        // Instant.parse needs a full instant ending in Z. Adding 378691200 s, which is 4383 days
        // of 86400 s, counts the seconds from the CUC epoch instead of the Unix one.
        return Instant.parse(time).getEpochSecond() + 378691200L;
    }

    @ParameterizedTest
    @ValueSource(strings = { "XML", "PROTO", "RAWBODY", "GDDS" })
    void theStreamsCancelSavesItsCommandsInTheFormat(String format) throws Exception {
        PacketTCStore.setRequestId("tc.test");
        // the first is uplinked in AD mode; the second, in BD mode, is not uplinked yet
        List<PacketTCBinary> commands = List.of(command("CMD_A", "AD", "2026-12-17T09:30:00", new byte[] { 1, 2, 3, 4 }),
                command("CMD_B", "BD", "", new byte[] { 5, 6 }));
        StoreTcToFile storer = TcToFileFactory.getFileStorerByType(format, 30, outbox.toString(), Outbox.manager());
        Path file = Outbox.saveAndCancel(outbox, storer, storer::save, commands, "tc.test");
        switch (format) {
            case "XML" -> {
                String xml = Outbox.text(file);
                // the frame count is written in AD mode only
                int a = xml.indexOf("<CommandName>CMD_A</CommandName>");
                int b = xml.indexOf("<CommandName>CMD_B</CommandName>");
                // a above 0 means CMD_A was found, and its frame count 7 comes after it.
                assertTrue(0 < a && a < xml.indexOf("<FrameCount>7</FrameCount>"), xml);
                // CMD_B comes after the only 7, and its frame count is written as -.
                assertTrue(xml.indexOf("<FrameCount>7</FrameCount>") < b && b < xml.indexOf("<FrameCount>-</FrameCount>"), xml);
                assertTrue(xml.contains("<ExecutionTime>2026-12-17T11:00:00.250Z</ExecutionTime>"), xml);
                // CMD_B's bytes 5 and 6, two hex digits each.
                assertTrue(xml.contains("<RawBodyData>0506</RawBodyData>"), xml);
            }
            case "PROTO" -> assertEquals(commands, Outbox.readFramed(file, PacketTCBinary::parseFramed));
            case "RAWBODY" -> assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6 }, Files.readAllBytes(file));
            default -> {
                ByteBuffer gdds = ByteBuffer.wrap(Files.readAllBytes(file));
                // the uplink time, or the release time before the uplink
                for (String uplinkOrRelease : List.of("2026-12-17T09:30:00Z", "2026-12-17T09:00:00Z")) {
                    // CMD_A has an uplink time at 09:30; CMD_B's uplink time is empty, so its
                    // release time at 09:00 is written instead.
                    PacketTCBinary command = commands.get(uplinkOrRelease.contains("09:30") ? 0 : 1);
                    // The mask reads the 4 bytes as unsigned seconds.
                    assertEquals(cucSeconds(uplinkOrRelease), gdds.getInt() & 0xFFFFFFFFL);
                    // Both times are whole seconds, so the 2-byte binary fraction is 0.
                    assertEquals(0, gdds.getShort());
                    assertEquals(cucSeconds("2026-12-17T11:00:00Z"), gdds.getInt() & 0xFFFFFFFFL);
                    // The execution time's .250 s as a 16-bit binary fraction: 0.25 × 65536 =
                    // 16384 = 0x4000.
                    assertEquals(0x4000, gdds.getShort());
                    // Half the body length, so CMD_A's 4 bytes give 2 and CMD_B's 2 bytes give 1.
                    assertEquals(command.getBody().length / 2, gdds.getInt());
                    byte[] names = new byte[16];
                    gdds.get(names);
                    // The name and the sequence each fill 8 bytes padded with NUL; CMD_A is 5
                    // characters plus 3 NUL bytes.
                    assertEquals(command.getCommandName() + "\0\0\0SEQ_1\0\0\0", new String(names, StandardCharsets.US_ASCII));
                    byte[] body = new byte[command.getBody().length];
                    gdds.get(body);
                    assertArrayEquals(command.getBody().toByteArray(), body);
                }
                // No file header or trailer follows the two commands.
                assertFalse(gdds.hasRemaining());
            }
        }
    }
}
