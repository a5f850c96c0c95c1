/*
 * Saves four parameter samples through the param storer of each format, with and without the
 * darcParamBinary flag, then cancels and checks the single saved file. Each sample is encoded,
 * framed and parsed back into the record type the storer takes. XML output carries each raw value
 * decoded by its raw type. With the flag, PROTO and RAWBODY write DarcParameterBinary records;
 * without it, they write the samples' own framed bytes.
 */
package esa.egos.edds.streamclient.store.param;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import esa.egos.edds.model.DarcParameterBinaryProto.DarcParameterBinary;
import esa.egos.edds.model.DarcParameterProto.DarcParameter;
import esa.egos.edds.model.DarcParameterProto.DarcParameter.RawValType;
import esa.egos.edds.model.DarcParameterProto.ValType;
import esa.egos.edds.model.ParamValidityProto.ParamValidity;
import esa.egos.edds.streamclient.ParamStore;
import esa.egos.edds.streamclient.store.Outbox;
import esa.egos.edds.streamclient.store.StoreParamToFile;
import esa.egos.edds.types.DarcParamRec;

import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.activemq.protobuf.Buffer;
import org.apache.activemq.protobuf.CodedInputStream;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class ParamStoreTest {

    @TempDir
    Path outbox;

    static DarcParameter sample(String name, RawValType rawType, byte... raw) {
        // Times are in microseconds, so the parent time is 1 000 000 µs, one second, earlier.
        DarcParameter sample = new DarcParameter();
        // 2026-12-17T10:03:01.654321Z, and its parent a second before
        sample.setGenTime(1797501781654321L).setParentGenTime(1797501780654321L).setParentId(7001);
        // The engineering value is the length of the name, so OFFSET gets 6, as the XML check
        // expects.
        sample.setParamName(name).setValidity(ParamValidity.VALID).setValType(ValType.INTEGER).setIntVal(name.length());
        return sample.setRawValType(rawType).setRawValue(new Buffer(raw));
    }

    static DarcParamRec record(DarcParameter sample) throws Exception {
        // Goes through the framed encoding, so the storer sees a record parsed just as one read
        // from a stream.
        return new DarcParamRec(new CodedInputStream(sample.toFramedByteArray()));
    }

    /**
     * Every format runs both with and without the flag.
     */
    @ParameterizedTest
    @CsvSource({ "XML, false", "PROTO, false", "RAWBODY, false", "XML, true", "PROTO, true", "RAWBODY, true" })
    void theStreamsCancelSavesItsSamplesInTheFormat(String format, boolean darcParamBinary) throws Exception {
        ParamStore.setRequestId("param.test");
        // unsigned raw values stay positive, a signed 24 bit one keeps its sign
        List<DarcParameter> samples = List.of(sample("LEVEL", RawValType.UTINYINT, (byte) 0xFF),
                sample("OFFSET", RawValType.SMEDIUMINT, (byte) 0xFE, (byte) 0xFF, (byte) 0xFF),
                sample("HEATER", RawValType.BIT, (byte) 1), sample("MODE", RawValType.STRING, (byte) 'O', (byte) 'K'));
        StoreParamToFile storer = ParamToFileFactory.getFileStorerByType(format, 30, outbox.toString(),
                Outbox.manager(), darcParamBinary);
        Path file = Outbox.saveAndCancel(outbox, storer, sample -> storer.save(record(sample)), samples, "param.test");
        if (format.equals("XML")) {
            String xml = Outbox.text(file);
            // One raw text per sample in order. UTINYINT 0xFF is unsigned, giving 255. OFFSET's
            // bytes FE FF FF give −2 only when read least significant first: 0xFFFFFE has its top
            // bit set, and as a signed 24-bit number it is −2. The BIT sample gives 1 and the
            // STRING sample gives OK.
            for (String value : List.of("255", "-2", "1", "OK")) {
                assertTrue(xml.contains("<RawValue>" + value + "</RawValue>"), value + " in " + xml);
            }
            assertTrue(xml.contains("<Name>OFFSET</Name>") && xml.contains("<EngineeringValue>6</EngineeringValue>"), xml);
            // The B form is the sample's time written with the day of the year; the parent's A
            // form, checked next, is the calendar form one second earlier.
            assertTrue(xml.contains("<TimeStampAsciiB>2026-351T10:03:01.654321</TimeStampAsciiB>"), xml);
            assertTrue(xml.contains("<ParentGenTimeAsciiA>2026-12-17T10:03:00.654321</ParentGenTimeAsciiA>"), xml);
        } else if (darcParamBinary) {
            List<DarcParameterBinary> decoded = Outbox.readFramed(file, DarcParameterBinary::parseFramed);
            assertEquals(List.of("LEVEL", "OFFSET", "HEATER", "MODE"),
                    decoded.stream().map(DarcParameterBinary::getParamName).collect(Collectors.toList()));
            // With the flag, integer raw types decode as long, BIT as boolean and STRING as text.
            assertEquals(255, decoded.get(0).getLongRawVal());
            assertEquals(-2, decoded.get(1).getLongRawVal());
            assertTrue(decoded.get(2).getBoolRawVal());
            assertEquals("OK", decoded.get(3).getStrRawVal());
            // MODE's type follows its INTEGER value type, not its STRING raw type.
            assertEquals(DarcParameterBinary.Type.INTEGER, decoded.get(3).getType());
        } else {
            ByteArrayOutputStream framed = new ByteArrayOutputStream();
            for (DarcParameter sample : samples) {
                framed.write(sample.toFramedByteArray());
            }
            // Without the flag, the file is exactly the four framed samples back to back, so
            // parsing and re-encoding changed no byte.
            assertArrayEquals(framed.toByteArray(), java.nio.file.Files.readAllBytes(file));
        }
    }
}
