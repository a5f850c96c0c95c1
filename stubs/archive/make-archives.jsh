// Writes the sample archive files of the data server's stand-in: run from the project folder,
// after the build, as
//   jshell --class-path "target/classes:$(ls target/lib/activemq-protobuf-*.jar)" stubs/archive/make-archives.jsh
// Each file is a sequence of framed records, the same layout as a PROTO output file.
import esa.egos.edds.model.*;
import java.io.*;
import java.time.Instant;
import org.apache.activemq.protobuf.Buffer;

long micros(String time) { Instant i = Instant.parse(time); return i.getEpochSecond() * 1_000_000L + i.getNano() / 1000; }

void write(String file, byte[]... records) throws IOException {
    try (OutputStream out = new FileOutputStream("stubs/archive/" + file)) {
        for (byte[] record : records) out.write(record);
    }
}

byte[] tm(int n, int type, String body) {
    PacketTMProto.PacketTMBinary p = new PacketTMProto.PacketTMBinary();
    p.setApid(1281).setPid(10 + n).setCategory(1).setDatabaseVersion("DB-1.0").setDataStream("REALTIME");
    p.setGenerationTime("2026-12-17T10:00:0" + n + ".250000").setReceptionTime("2026-351T10:00:0" + n + ".750000");
    p.setPartitionName("P1").setDomain("SAT1").setGroundStation("7").setQualityFlag(true).setSleServiceId("2");
    p.setSourceSequenceCounter(100 + n).setSpid(50000 + n).setType(type).setSubType(25).setVirtualChannel("3");
    p.setTimeQuality(PacketTMProto.PacketTMBinary.TimeQuality.GOOD).setPi1(n).setPi2(0).setPacketLength(body.length() / 2);
    p.setDataUnitType("PACKET").setMnemonic("HK_REPORT_" + n).setDescription("Housekeeping report " + n);
    p.setSpacecraftId(42).setId(900 + n).setBody(new Buffer(java.util.HexFormat.of().parseHex(body)));
    PacketTMProto.PacketTMBinary.PktTmReportParameterBinary param = new PacketTMProto.PacketTMBinary.PktTmReportParameterBinary();
    param.setParameterName("BATT_V").setParameterDescription("Battery voltage").setParameterUnits("V");
    param.setParameterValue("28." + n).setBitOffset(0).setByteOffset(6).setLength(16).setParameterRadix("DEC");
    param.setFilingTime(micros("2026-12-17T10:00:0" + n + ".500000Z"));
    p.addPktTmReportParameters(param);
    return p.toFramedByteArray();
}

byte[] ev(int n, String type, String severity, String message) {
    EventRecordReportProto.EventRecordReportBinary e = new EventRecordReportProto.EventRecordReportBinary();
    e.setId(n).setType(type).setDomain("SAT1").setGenerationTime(micros("2026-12-17T10:01:0" + n + ".123456Z"));
    e.setWorkstation("mcs-ws1").setApplication("TMTC").setMessage(message).setSeverity(severity);
    return e.toFramedByteArray();
}

OOLReportProto.OOLReportBinary.OOLReportRecord ool(String name, OOLReportProto.OOLReportBinary.OOLReportRecord.RecordType type,
        String value, String low, String high, int violations) {
    OOLReportProto.OOLReportBinary.OOLReportRecord r = new OOLReportProto.OOLReportBinary.OOLReportRecord();
    r.setRecordType(type).setParameterName(name).setGenerationTime(micros("2026-12-17T10:02:00.500000Z"));
    r.setParameterChangedTime(micros("2026-12-17T10:01:59Z")).setOolState("OUT_OF_LIMIT").setValue(value);
    r.setOriginalValue(value).setLowerLimit(low).setUpperLimit(high).setLastValue("39.0");
    r.setViolationNumber(violations).setViolationNumberHard(type.getNumber()).setViolationNumberSoft(violations);
    r.setDescription(name + " temperature").setUnit("degC");
    return r;
}

byte[] oolReport(OOLReportProto.OOLReportBinary.OOLReportRecord... records) {
    OOLReportProto.OOLReportBinary o = new OOLReportProto.OOLReportBinary();
    for (OOLReportProto.OOLReportBinary.OOLReportRecord r : records) o.addRecords(r);
    return o.toFramedByteArray();
}

DarcParameterProto.DarcParameter param(int n, String name) {
    DarcParameterProto.DarcParameter p = new DarcParameterProto.DarcParameter();
    p.setGenTime(micros("2026-12-17T10:03:0" + n + ".654321Z")).setParentGenTime(micros("2026-12-17T10:03:0" + n + "Z"));
    p.setParentId(7000 + n).setParamName(name).setValidity(ParamValidityProto.ParamValidity.VALID);
    return p;
}

write("tm.requestid.tm", tm(1, 3, "0A0B0C0D0E0F"), tm(2, 3, "1122334455667788"), tm(3, 5, "CAFE"));
write("ev.requestid.ev", ev(1, "INFO", "NORMAL", "Pass started"), ev(2, "WARNING", "WARNING", "Battery low"),
        ev(3, "INFO", "NORMAL", "Pass ended"));
write("ool.requestid.ool",
        oolReport(ool("TEMP01", OOLReportProto.OOLReportBinary.OOLReportRecord.RecordType.SOFT, "45.2", "-10", "40", 1)),
        oolReport(ool("TEMP02", OOLReportProto.OOLReportBinary.OOLReportRecord.RecordType.HARD, "81.0", "-20", "80", 2),
                ool("TEMP03", OOLReportProto.OOLReportBinary.OOLReportRecord.RecordType.DELTA, "12.5", "0", "10", 3)));
write("param.requestid.param",
        param(1, "BATT_V").setValType(DarcParameterProto.ValType.DOUBLE).setDblVal(28.5)
                .setRawValType(DarcParameterProto.DarcParameter.RawValType.UINT).setRawValue(new Buffer(new byte[] { 0x10, 0x27, 0, 0 }))
                .toFramedByteArray(),
        param(2, "TEMP_OFFSET").setValType(DarcParameterProto.ValType.INTEGER).setIntVal(-1)
                .setRawValType(DarcParameterProto.DarcParameter.RawValType.SMEDIUMINT).setRawValue(new Buffer(new byte[] { -1, -1, -1 }))
                .toFramedByteArray(),
        param(3, "HEATER_ON").setValType(DarcParameterProto.ValType.BOOLEAN).setBoolVal(true)
                .setRawValType(DarcParameterProto.DarcParameter.RawValType.BIT).setRawValue(new Buffer(new byte[] { 1 }))
                .toFramedByteArray(),
        param(4, "MODE").setValType(DarcParameterProto.ValType.STRING).setStrVal("NOMINAL")
                .setRawValType(DarcParameterProto.DarcParameter.RawValType.STRING).setRawValue(new Buffer("NOMINAL"))
                .toFramedByteArray());
/exit
