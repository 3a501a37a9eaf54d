package com.bea.aler.util.xml;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.xml.soap.AttachmentPart;

import org.apache.axis.attachments.OctetStream;
import org.apache.axis.attachments.OctetStreamDataSource;
import org.apache.axis.client.Call;
import org.apache.axis.client.Stub;

/**
 * DIME attachments on an Axis stub. Text is carried as UTF-8.
 */
public final class SOAPUtil {

    private SOAPUtil() {
    }

    /**
     * Replaces the stub's attachments with the bytes.
     */
    public static void writeDIMEAttachment(Stub stub, byte[] data) {
        setAttachment(stub, new DataHandler(new OctetStreamDataSource("data", new OctetStream(data))));
    }

    /**
     * Replaces the stub's attachments with the UTF-8 bytes of the text; null gives zero bytes.
     */
    public static void writeDIMEAttachment(Stub stub, String data) {
        writeDIMEAttachment(stub, data == null ? new byte[0] : data.getBytes(StandardCharsets.UTF_8));
    }

    public static void writeDIMEAttachment(Stub stub, File file) {
        setAttachment(stub, new DataHandler(new FileDataSource(file)));
    }

    /**
     * Returns the text of each attachment on the stub, in order, and clears them.
     */
    public static String[] readDIMEAttachment(Stub stub) throws Exception {
        Object[] attachments = stub.getAttachments();
        String[] contents = new String[attachments.length];
        for (int i = 0; i < attachments.length; i++) {
            DataHandler handler = attachments[i] instanceof AttachmentPart
                    ? ((AttachmentPart) attachments[i]).getDataHandler()
                    : (DataHandler) attachments[i];
            try (InputStream in = handler.getInputStream()) {
                contents[i] = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        stub.clearAttachments();
        return contents;
    }

    private static void setAttachment(Stub stub, DataHandler handler) {
        stub._setProperty(Call.ATTACHMENT_ENCAPSULATION_FORMAT, Call.ATTACHMENT_ENCAPSULATION_FORMAT_DIME);
        stub.clearAttachments();
        stub.addAttachment(handler);
    }
}
