/*
 * Records parameter updates into rolling temporary files, hands each finished file to a subclass's
 * saveToFile, and converts parameter records into their binary-typed form. save writes each record
 * framed into the current temp file, opening one on first use. Once the rotation interval has
 * passed, save closes the file, passes it to saveToFile on a new thread and opens a fresh file.
 * The recording flag, the current file and its record count are shared by save, the shutdown hook
 * and the stream-cancel listener, and each of these closes the current file before passing it on.
 * The static getValue decodes little-endian raw bytes by type for convertToDarcParameterBinary.
 */
package esa.egos.edds.streamclient.store;

import esa.egos.edds.model.DarcParameterBinaryProto.DarcParameterBinary;
import esa.egos.edds.model.DarcParameterBinaryProto.DarcParameterBinary.Type;
import esa.egos.edds.model.DarcParameterProto.DarcParameter;
import esa.egos.edds.model.DarcParameterProto.DarcParameter.RawValType;
import esa.egos.edds.model.DarcParameterProto.ValType;
import esa.egos.edds.notifications.NotificationChannel;
import esa.egos.edds.streamclient.ParamStore;
import esa.egos.edds.types.DarcParamRec;
import esa.egos.edds.ws.client.notifications.NotificationListener;
import esa.egos.edds.ws.client.notifications.NotificationManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.activemq.protobuf.CodedOutputStream;
import org.apache.activemq.protobuf.InvalidProtocolBufferException;
import org.apache.log4j.Logger;

public abstract class StoreParamToFile implements NotificationListener<String> {

    private File tempRecording;
    private BufferedOutputStream bos;
    private CodedOutputStream outputStream;
    private long numSavedRecs = 0;
    /**
     * Rotation interval in seconds; it stays 30 unless the constructor receives a positive value.
     */
    private long newFileEverySeconds = 30;
    private String tmpFileName;
    /**
     * Wall-clock millis when the current file was opened; both the rotation deadline and the temp
     * name are derived from it.
     */
    private long lastTimeStamp;
    private boolean recording = false;
    private String outboxFolder;
    private boolean darcParamBinary = false;

    private static final Logger logger = Logger.getLogger(StoreParamToFile.class);

    /**
     * Sign bit of a byte, used to detect a negative signed 24-bit raw value from its most
     * significant byte.
     */
    private static final byte HIGH_BIT_MASK = (byte) 0x80;

    public StoreParamToFile(long newFileEverySeconds, String outboxFolder,
                            NotificationManager nm, Boolean darcParamBinary) {
        // Zero or negative intervals are ignored, which keeps the 30-second default.
        if (newFileEverySeconds > 0) {
            this.newFileEverySeconds = newFileEverySeconds;
        }
        this.outboxFolder = outboxFolder;
        this.darcParamBinary = darcParamBinary;

        // Attach a shutdown handler to catch control-C and attempt to clean up the uncompleted file
        // NOTE: Worry about HUP signals ?
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // At JVM exit the open file is closed and, if it holds any bytes, handed to saveToFile
            // synchronously inside the hook; an empty file is left for deleteOnExit to remove.
            try {
                if (recording) {
                    stopRecording();
                }
                if ((tempRecording != null) && (tempRecording.length() > 0)) {
                    saveToFile(tmpFileName, numSavedRecs, tempRecording, outboxFolder, darcParamBinary);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }));
        // Only cancel notices on this channel reach onNotification, which saves the current file
        // early.
        nm.registerListener(NotificationChannel.PKT_CANCEL_STREAM, this);
    }

    /**
     * Appends one record to the current file, starting a file if none is open, then rotates once
     * the interval has elapsed. The deadline is read before the write, so the record that triggers
     * rotation is the last one in the old file. Example: a file opened at 1000000 ms with a 30 s
     * interval has deadline 1030000; a record arriving at 1030001 is written, then that file is
     * closed and a new one is opened.
     */
    public void save(DarcParamRec notification) throws IOException {

        if (!recording) {
            startRecording();
        }

        long nextSaveTime = lastTimeStamp + newFileEverySeconds * 1000;
        if (outputStream != null) {
            notification.writeFramed(outputStream);
            numSavedRecs++;
        }

        if (System.currentTimeMillis() > nextSaveTime) {
            stopRecording();

            // Copies are taken because startRecording below replaces these fields before the
            // background thread reads them.
            final String closedFileName = tmpFileName;
            final long closedRecs = numSavedRecs;
            final File closedFile = tempRecording;

            // A closed file with no bytes is deleted instead of being passed on; a failed delete
            // is ignored, and deleteOnExit removes the file later.
            if (closedFile.length() > 0) {
                // saveToFile runs on its own thread so the caller of save does not wait for the
                // closed file to be stored.
                new Thread(new Runnable() {
                    public void run() {
                        saveToFile(closedFileName, closedRecs, closedFile, outboxFolder,darcParamBinary);
                    }
                }).start();
            } else {
                // Cleanup zero length files....
                // Note that if this failed, then the file will be deleted when the JVM exits
                try {
                    tempRecording.delete();
                } catch (Exception ex) {
                }
            }
            startRecording();
        }
    }

    /**
     * Resets the count and opens a new temp file named from the current time. createTempFile adds
     * its own random part and a .tmp suffix, so tmpFileName keeps only the prefix whose millis
     * generateFinalFileName parses later.
     */
    private void startRecording() throws IOException {
        recording = true;
        lastTimeStamp = System.currentTimeMillis();
        numSavedRecs = 0;
        tmpFileName = "ParamRecording_" + lastTimeStamp;
        tempRecording = File.createTempFile(tmpFileName, null);
        tempRecording.deleteOnExit();
        bos = new BufferedOutputStream(new FileOutputStream(tempRecording));
        outputStream = new CodedOutputStream(bos);
    }

    /**
     * Must follow startRecording, since bos is only assigned there; callers check the recording
     * flag before calling.
     */
    private void stopRecording() throws IOException {
        recording = false;
        bos.flush();
        outputStream.close();
    }

    protected abstract void saveToFile(String tmpFileName, long numSavedRecs, File tempRecording, String outboxFolder, Boolean darcParamBinary);

    /**
     * Builds "<outputFolder>/<requestId>@<time>.<ext>", where the time is the millis after the
     * underscore in tmpFileName, formatted in GMT as year, day of year (DDD), hour, minute, second
     * and millisecond. A name without an underscore gives a one-element split and an
     * ArrayIndexOutOfBoundsException.
     */
    protected static String generateFinalFileName(String tmpFileName, String outputFolder, String ext) {
        long millis = Long.parseLong(tmpFileName.split("_")[1]);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy.DDD.HH.mm.ss.SSS");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));

        String fileName = ParamStore.getRequestId() + "@" + formatter.format(new Date(millis)) + "." + ext;
        return outputFolder + "/" + fileName;
    }

    /**
     * Reacts only to cancel notices for the request this process is recording. The file is closed
     * and saved on the calling thread, and because recording is then false, the next save call
     * opens a new file.
     */
    public void onNotification(String notification, String requestId){
        if (ParamStore.getRequestId().equals(requestId)){
            logger.info("PACKET: " + requestId + " " + notification);
            try {
                if(recording){
                    stopRecording();
                }
                if ((tempRecording != null) && (tempRecording.length() > 0)) {
                    logger.info("Save on closed/completed");
                    saveToFile(tmpFileName, numSavedRecs, tempRecording, outboxFolder, darcParamBinary);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * Copies the common fields, maps the value type by name, stores the decoded value as text, and
     * decodes the raw bytes into the matching typed raw field. Value type names with no Type
     * constant become UNKNOWN. A null param yields an empty DarcParameterBinary.
     */
    protected DarcParameterBinary convertToDarcParameterBinary(DarcParameter param) throws InvalidProtocolBufferException {
        final DarcParameterBinary dp = new DarcParameterBinary();

        if (param != null) {
            dp.setGenTime(param.getGenTime());
            dp.setParentGenTime(param.getParentGenTime());
            dp.setParentId(param.getParentId());
            dp.setParamName(param.getParamName());

            // Handle Identifier Validity and Type
            final ValType valType = param.getValType();
            if (valType != null) {
                dp.setType(getType(valType.name()));
            }

            if (param.getValidity() != null) {
                dp.setValidity(param.getValidity());
            }

            // The engineering value is kept only as a string; for example, a double 2.5 becomes
            // "2.5".
            final Object value = getValue(param);
            if (value != null) {
                dp.setValue(value.toString());
            }

            // Handle RawValue
            final RawValType rawValType = param.getRawValType();
            if (rawValType != null) {
                // Unlike getType, valueOf here throws IllegalArgumentException when the raw type
                // name has no Type constant.
                dp.setRawValType(Type.valueOf(rawValType.name()));
                // Null or empty raw bytes decode to null, and in that case no raw field is set.
                final Object rawVal = getValue(dp.getRawValType(), getRawValue(param));
                if (rawVal != null) {
                    switch (dp.getRawValType()) {
                        case JOB:
                        case LOG:
                        case STRING:
                            dp.setStrRawVal((String) rawVal);
                            break;
                        case DATETIME:
                        case DOUBLE:
                            dp.setDblRawVal((Double) rawVal);
                            break;
                        case FLOAT:
                            dp.setFltRawVal((Float) rawVal);
                            break;
                        case BIT:
                            dp.setBoolRawVal((boolean) rawVal);
                            break;
                        case STINYINT:
                            dp.setLongRawVal(((Byte) rawVal));
                            break;
                        case UTINYINT:
                            // Masking removes sign extension; for example, byte 0xFF gives 255
                            // rather than -1.
                            dp.setLongRawVal(((Byte) rawVal) & 0xFF);
                            break;
                        case SSMALLINT:
                            dp.setLongRawVal(((Short) rawVal));
                            break;
                        case USMALLINT:
                            // A short of -1 masked with 0xFFFF gives 65535.
                            dp.setLongRawVal(((Short) rawVal) & 0xFFFF);
                            break;
                        case SMEDIUMINT:
                        case SINT:
                        case UMEDIUMINT:
                            // The int keeps its sign when widened to long; UMEDIUMINT values are
                            // already non-negative because getValue leaves their top byte zero.
                            dp.setLongRawVal(((Integer) rawVal) & 0xFFFFFFFF);
                            break;
                        case UINT:
                            // The long mask gives the unsigned value; for example, int -1 becomes
                            // 4294967295.
                            dp.setLongRawVal(((Integer) rawVal) & 0xFFFFFFFFL);
                            break;
                        default:
                            // getValue decodes any other type as a String, so this cast matches
                            // what it returns.
                            dp.setStrRawVal((String) rawVal);
                    }

                }
            }
        }
        return dp;

    }

    /**
     * Returns the boxed engineering value for the declared type, or null when no type is set or
     * the type is not one of the six handled.
     */
    private Object getValue(DarcParameter param) throws InvalidProtocolBufferException {
        Object result = null;
        if (param.hasValType()) {
            switch (param.getValType()) {
                case BOOLEAN:
                    result = param.getBoolVal();
                    break;
                case DOUBLE:
                    result = param.getDblVal();
                    break;
                case FLOAT:
                    result = param.getFltVal();
                    break;
                case INTEGER:
                    result = param.getIntVal();
                    break;
                case STRING:
                    result = param.getStrVal();
                    break;
                case LONG:
                    result = param.getLongVal();
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Maps a name to the Type constant of the same name; an unknown name or null gives UNKNOWN
     * instead of an exception.
     */
    public static Type getType(String type) {
        try {
            return Type.valueOf(type);
        } catch (IllegalArgumentException e) {
            return Type.UNKNOWN;
        } catch (NullPointerException e) {
            return Type.UNKNOWN;
        }
    }

    /**
     * Null when the parameter carries no raw value.
     */
    public byte[] getRawValue(DarcParameter param) throws InvalidProtocolBufferException {
        byte[] result = null;
        if (param.hasRawValue()) {
            result = param.getRawValue().toByteArray();
        }
        return result;
    }

    /**
     * Decodes raw bytes into a boxed value whose class depends on the type: String, Double, Float,
     * Byte, Short, Integer or Boolean. Multi-byte numbers are little-endian. Too few bytes for the
     * type throw BufferUnderflowException, and extra trailing bytes are ignored. Null or empty
     * input returns null.
     */
    public static Object getValue(Type valueType, byte[] rawValue) {
        Object paramRawValue = null;
        if ((rawValue == null) || (rawValue.length == 0)) {
            return null;
        }
        switch (valueType) {

            // String Value types
            case STRING:
            case LOG:
            case JOB:
                // Decodes with the platform default charset.
                paramRawValue = new String(rawValue);
                break;

            // Double Value types
            case DATETIME:
            case DOUBLE:
                ByteBuffer buffer = ByteBuffer.wrap(rawValue);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                paramRawValue = buffer.getDouble();

                break;

            // Float Value types
            case FLOAT:
                buffer = ByteBuffer.wrap(rawValue);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                paramRawValue = buffer.getFloat();

                break;

            // Byte Value types
            case STINYINT:
            case UTINYINT:
                // Only the first byte is used; the caller applies unsigned masking for UTINYINT.
                paramRawValue = rawValue[0];
                break;

            // Integer Value type
            case SSMALLINT:
            case USMALLINT:
                buffer = ByteBuffer.wrap(rawValue);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                paramRawValue = buffer.getShort();

                break;
            case SMEDIUMINT:
            case UMEDIUMINT:

                if (rawValue.length < 3) {
                    throw new BufferUnderflowException();
                }

                // Always create a 4 byte buffer and pre populate to handle the
                // negative case
                // See below
                buffer = ByteBuffer.allocate(4);
                // The three value bytes fill the low positions, and the zero-filled fourth byte
                // makes unsigned values come out positive.
                buffer.put(rawValue, 0, 3);

                // When handling Signed 24 bit, we need to make sure we pad out the
                // MSByte appropriately to
                // handle a negative number (i.e. setting the high byte for negative
                // values and zero for positive values)
                if (valueType == Type.SMEDIUMINT) {
                    // In little-endian order the third byte is the most significant, so its high
                    // bit is the sign. Example: bytes FF FF FF give -1 when signed and 16777215
                    // when unsigned.
                    if ((rawValue[2] & HIGH_BIT_MASK) != 0) {
                        buffer.put((byte) 0xFF);
                    }
                }
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                // The puts advanced the position, so it is rewound before the read; byte order
                // only affects the read, so setting it after the puts works.
                buffer.position(0);
                paramRawValue = buffer.getInt();
                break;

            case SINT:
            case UINT:
                buffer = ByteBuffer.wrap(rawValue);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                paramRawValue = buffer.getInt();

                break;

            // "Bool"
            case BIT:
                // The result is true only when the first byte is exactly 1; a first byte of 0, 2
                // or 0xFF gives false.
                paramRawValue = rawValue[0] == 0b00000001;
                break;

            default:
                paramRawValue = new String(rawValue);
        }
        return paramRawValue;
    }
}
