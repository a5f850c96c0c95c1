/*
 * Saves ool reports through the storer of each format, cancels, and reads back the saved file. A
 * report holds any number of records, and the XML output has one element per record rather than
 * one per report. PROTO and RAWBODY files must decode as framed reports equal to the inputs.
 */
package esa.egos.edds.streamclient.store.ool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import esa.egos.edds.model.OOLReportProto.OOLReportBinary;
import esa.egos.edds.model.OOLReportProto.OOLReportBinary.OOLReportRecord;
import esa.egos.edds.streamclient.OolRecordStore;
import esa.egos.edds.streamclient.store.Outbox;
import esa.egos.edds.streamclient.store.StoreOolToFile;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class OolStoreTest {

    @TempDir
    Path outbox;

    static OOLReportRecord record(String name, OOLReportRecord.RecordType type, String originalValue) {
        OOLReportRecord record = new OOLReportRecord();
        // All records share the value, upper limit, violation number and unit; only the name, type
        // and original value vary. The generation time of 1797501720500000 µs has a fraction of
        // 500000 µs, which the XML check expects as .500000.
        record.setParameterName(name).setRecordType(type).setValue("45.2").setOriginalValue(originalValue);
        // 2026-12-17T10:02:00.500000Z
        return record.setGenerationTime(1797501720500000L).setUpperLimit("40").setViolationNumber(3).setUnit("degC");
    }

    /**
     * Adds the records in the order given; with none, the report is left empty.
     */
    static OOLReportBinary report(OOLReportRecord... records) {
        OOLReportBinary report = new OOLReportBinary();
        for (OOLReportRecord record : records) {
            report.addRecords(record);
        }
        return report;
    }

    @ParameterizedTest
    @ValueSource(strings = { "XML", "PROTO", "RAWBODY" })
    void theStreamsCancelSavesItsReportsInTheFormat(String format) throws Exception {
        OolRecordStore.setRequestId("ool.test");
        // Two reports holding three records in all; TEMP02's original value is empty.
        List<OOLReportBinary> reports = List.of(report(record("TEMP01", OOLReportRecord.RecordType.SOFT, "45.2")),
                report(record("TEMP02", OOLReportRecord.RecordType.HARD, ""),
                        record("TEMP03", OOLReportRecord.RecordType.DELTA, "12.5")));
        StoreOolToFile storer = OolToFileFactory.getFileStorerByType(format, 30, outbox.toString(), Outbox.manager());
        Path file = Outbox.saveAndCancel(outbox, storer, storer::save, reports, "ool.test");
        if (format.equals("XML")) {
            String xml = Outbox.text(file);
            // every record of every report, an empty original value left out
            assertEquals(3, xml.split("<OolDataReportResponseElement>").length - 1, xml);
            // Of the original values 45.2, "" and 12.5, only two are written.
            assertEquals(2, xml.split("<OriginalValue>").length - 1, xml);
            assertTrue(xml.contains("<ParameterName>TEMP03</ParameterName>") && xml.contains("<RecordType>DELTA</RecordType>"), xml);
            assertTrue(xml.contains("<GenerationTime>2026-12-17T10:02:00.500000</GenerationTime>"), xml);
        } else {
            assertEquals(reports, Outbox.readFramed(file, OOLReportBinary::parseFramed));
        }
    }
}
