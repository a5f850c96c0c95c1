// Stand-in for the data server's client library, which cannot be had here (see README.md).
package esa.egos.edds.ws.client.binary;

import java.io.OutputStream;

import org.apache.activemq.protobuf.CodedOutputStream;

/**
 * Opens a binary output of framed records. It writes no header, so the output is a plain sequence
 * of framed records, as the server's archive.
 */
public class PacketTMReportOutputSupport {

    public CodedOutputStream open(OutputStream output) {
        return new CodedOutputStream(output);
    }
}
