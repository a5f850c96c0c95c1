// Stand-in for the data server's client library, which cannot be had here (see README.md).
package esa.egos.edds.types;

import esa.egos.edds.model.DarcParameterProto.DarcParameter;
import esa.egos.edds.model.DarcParameterProto.DarcParameter.RawValType;
import esa.egos.edds.model.DarcParameterProto.ValType;
import esa.egos.edds.model.ParamValidityProto.ParamValidity;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.apache.activemq.protobuf.CodedInputStream;
import org.apache.activemq.protobuf.CodedOutputStream;

/**
 * One parameter sample, read from and written as a framed DarcParameter record.
 */
public class DarcParamRec {

    private final DarcParameter parameter;

    /**
     * Reads one framed record from the input.
     */
    public DarcParamRec(CodedInputStream input) throws IOException {
        parameter = DarcParameter.parseFramed(input);
    }

    public void writeFramed(CodedOutputStream output) throws IOException {
        parameter.writeFramed(output);
    }

    /**
     * @return the record, framed as it is read and written
     */
    public byte[] getEncodedRecord() {
        return parameter.toFramedByteArray();
    }

    public long getGenTime() {
        return parameter.getGenTime();
    }

    public Long getParentGenTime() {
        return parameter.hasParentGenTime() ? parameter.getParentGenTime() : null;
    }

    public Long getParentId() {
        return parameter.hasParentId() ? parameter.getParentId() : null;
    }

    public String getParamName() {
        return parameter.getParamName();
    }

    public ParamValidity getValidity() {
        return parameter.getValidity();
    }

    public ValType getValType() {
        return parameter.getValType();
    }

    /**
     * @return the engineering value in the field of its type, or null without a type
     */
    public Object getValue() {
        if (!parameter.hasValType()) {
            return null;
        }
        return switch (parameter.getValType()) {
            case BOOLEAN -> parameter.getBoolVal();
            case DOUBLE -> parameter.getDblVal();
            case FLOAT -> parameter.getFltVal();
            case INTEGER -> parameter.getIntVal();
            case LONG -> parameter.getLongVal();
            case STRING -> parameter.getStrVal();
        };
    }

    public RawValType getRawValType() {
        return parameter.getRawValType();
    }

    /**
     * Decodes the little-endian raw bytes by the raw type: Byte, Short or Integer for the integer
     * types (unsigned ones keep their bits), Float, Double, Boolean for BIT and String for text.
     *
     * @return the value, or null without a raw type or raw bytes
     */
    public Object getRawValue() {
        if (getRawValType() == null || !parameter.hasRawValue()) {
            return null;
        }
        ByteBuffer raw = ByteBuffer.wrap(parameter.getRawValue().toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        return switch (getRawValType()) {
            case BIT -> raw.get() == 1;
            case STINYINT, UTINYINT -> raw.get();
            case SSMALLINT, USMALLINT -> raw.getShort();
            // 24 bits: the third byte carries the sign of the signed type
            case SMEDIUMINT -> (raw.getShort() & 0xFFFF) | (raw.get() << 16);
            case UMEDIUMINT -> (raw.getShort() & 0xFFFF) | ((raw.get() & 0xFF) << 16);
            case SINT, UINT -> raw.getInt();
            case FLOAT -> raw.getFloat();
            case DOUBLE, DATETIME -> raw.getDouble();
            case STRING, LOG, JOB -> new String(raw.array(), StandardCharsets.UTF_8);
        };
    }

    @Override
    public String toString() {
        return parameter.toString();
    }
}
