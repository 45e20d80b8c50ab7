package app.sms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Encoder for SMS messages.
 *
 * Converts SMS message objects to PDUs, either as hex-encoded strings
 * or as byte arrays.
 *
 * Each PDU includes the necessary headers and user data, supporting
 * SMS-DELIVER, SMS-SUBMIT and SMS-STATUS-REPORT messages, several
 * encodings and concatenated/long messages.
 */
public class PduEncoder {

    public ByteArrayOutputStream output;
    /**
     * Offset of the flags byte in the output stream.
     * -1 means the header has not been written yet.
     */
    private int flagOffset = -1;
    /**
     * Required to monitor whether the flags of a PDU output need to be patched
     * (i.e. because of concatenated/long SMS messages)
     */
    private boolean patchRequired = false;

    /**
     * Writes the SMSC address of a message to the output stream.
     *
     * Called by writeSubmit, writeDeliver and writeStatusReport to write
     * the SMSC number header before the actual SMS PDU content.
     *
     * @param msg
     * @throws Exception
     */
    protected void writeAddress(SmsMessage msg) throws Exception {
        if (msg.getSmscAddress() != null) {
            writeAddressDigits(msg.getSmscAddress(), msg.getSmscAddressType(), msg.getSmscLength());
        } else {
            /* write 00, i.e. no SMSC address */
            writeByte(0);
        }
    }

    /**
     * Writes the header flags of a message to the output stream.
     *
     * Called by writeSubmit, writeDeliver and writeStatusReport before
     * the remaining header is added.
     *
     * @param msg
     */
    protected void writeHeader(SmsMessage msg) {
        /* Remember this offset; the flags are written again at
         * this offset after all other pieces of the PDU were
         * encoded if concatenation information was added
         */
        this.flagOffset = msg.getSmscLength() + 1;
        /* write the flags of the outgoing message */
        writeByte(msg.getFlags());
    }

    /**
     * Writes the relative validity period of a message to the output stream.
     *
     * @param validityPeriod the validity period in hours, or -1
     */
    protected void writeValidityPeriod(int validityPeriod) {
        int validityByte = validityPeriod;
        // -1 stands for the largest relative period, written as 0xFF.
        if (validityByte == -1) {
            output.write(0xFF);
            return;
        }
        // Relative validity byte by range. Up to 12h the step is 5 minutes, so 1h gives 11 and 12h
        // gives 143. Up to 24h the step is 30 minutes, so 13h gives 145 and 24h gives 167. Up to
        // 720h the step is one day, so 48h gives 168. Beyond that the step is one week, so 1008h
        // gives 198.
        if (validityPeriod <= 12) {
            validityByte = validityByte*12 - 1;
        } else if (validityPeriod <= 24) {
            validityByte = (validityByte - 12) * 2 + 143;
        } else if (validityPeriod <= 720) {
            validityByte = (validityByte / 24) + 166;
        } else {
            validityByte = (validityByte / 168) + 192;
        }
        output.write(validityByte);
    }

    /**
     * Writes a timestamp to the output stream.
     *
     * Timestamps are required for sent/deliver timestamps.
     *
     * To create the timestamp, the time zone information from
     * the current system will be used.
     *
     * @param date
     */
    protected void writeTimestamp(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        /* year is not encoded as the full value (2011), but
         * instead offset by 2000, i.e. 2011 -> 11
         */
        int year = cal.get(Calendar.YEAR) - 2000;
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        // The offset is taken for this exact instant, so daylight saving time in the system time
        // zone is included.
        int tz = cal.getTimeZone().getOffset(date.getTime());

        /* the timezone in GSM timstamps is encoded as the
         * number of quarter hours (15 minute periods), with
         * the highest bit being the sign. As we get the time
         * in milliseconds, we must divide it by 60000*15 to
         * get the offset in 15 minute periods.
         */
        tz = tz / 60000 / 15;
        if (tz < 0) {
            // A negative offset is stored as its magnitude plus 128, putting the sign in the high
            // bit. Example: UTC-2h is -8 quarter hours, giving 128 + 8 = 136. Positive offsets
            // pass through unchanged, e.g. UTC+1h is 4.
            tz = 128 - tz;
        }

        /* write the date to the output stream */
        output.write(PduCodec.toSemiOctets(year));
        output.write(PduCodec.toSemiOctets(month));
        output.write(PduCodec.toSemiOctets(day));
        output.write(PduCodec.toSemiOctets(hour));
        output.write(PduCodec.toSemiOctets(minute));
        output.write(PduCodec.toSemiOctets(second));
        output.write(PduCodec.toSemiOctets(tz));
    }

    /**
     * Writes an address to the output stream.
     *
     * Addresses whose type of number is 80 (alphanumeric) are
     * packed as septets, all others are written as digits.
     *
     * @param address the address
     * @param type the address type
     * @param digitLength the number of digits of the address
     * @throws Exception
     */
    protected void writeAddressField(String address, int type, int digitLength) throws Exception {
         switch (PduCodec.getTypeOfNumber(type)) {
         case 80:
             byte[] textBytes = PduCodec.packSeptets(null, PduCodec.toSeptets(address));
             // For alphanumeric addresses the length byte counts semi-octets, so it is twice the
             // packed byte count.
             output.write(textBytes.length*2);
             output.write(type);
             output.write(textBytes);
             break;
         default:
             writeAddressDigits(address, type, digitLength);
             break;
         }
    }
    
    /**
     * Writes hex encoded phone number digits to the output stream.
     *
     * @param digits The phone number digits
     * @param type The address type
     * @param digitLength The number of digits
     * @throws Exception
     */
    protected void writeAddressDigits(String digits, int type, int digitLength) throws Exception {
        /* write the numbers of digits */
        output.write(digitLength);
        /* write the type of the address */
        output.write(type);
        /* if the length of the digit stream is not even,
         * apply a padding to line up the digit pairs.
         */
        if (digits.length() % 2 == 1) {
            // An odd digit count gets a trailing F so the last octet is complete. Example: "12345"
            // is written as 0x21 0x43 0xF5.
            digits += "F";
        }
        /* octet being built, digits are written to it */
        int current = 0x00;
        for (int i = 0; i < digits.length(); i++) {
            char c = digits.charAt(i);
            // Digits are swapped within each octet: the first digit of a pair goes in the low
            // nibble and the second in the high nibble.
            if (i % 2 == 1) {
                /* second digit of a pair; shift to
                 * upper nibble and write to output stream
                 */
                current |= Integer.parseInt(Character.toString(c), 16) << 4;
                output.write(current);
                /* reset current byte */
                current = 0x00;
            } else {
                /* first digit of a pair */
                current |= Integer.parseInt(Character.toString(c), 16) & 0x0F;
            }
        }
    }

    /**
     * Takes the user data information of a part and writes it to the
     * output stream based on the data coding scheme.
     *
     * The user data is read from the passed message, which also
     * holds the information on whether/how the part needs to be concatenated.
     *
     * @param msg
     * @param concatRef
     * @param partNo the part number
     */
    protected void writeUserDataByDcs(SmsMessage msg, int concatRef, int partNo) {
        /* get the data coding scheme */
        int dcs = msg.getDataCodingScheme();
        /* check how to encode the message */
        try {
            // Encodings 0, 4 and 8 select septet, binary and UCS2 output. Any other value fails
            // the whole encode.
            switch (PduCodec.getEncoding(dcs)) {
                case 4:
                    writeBinaryMessage(msg, concatRef, partNo);
                    break;
                case 8:
                    writeUcs2Message(msg, concatRef, partNo);
                    break;
                case 0:
                    writeSeptetMessage(msg, concatRef, partNo);
                    break;
                default:
                    throw new RuntimeException("Invalid DCS encoding: " + PduCodec.getEncoding(dcs));
            }
        } catch (Exception e) {
            // Checked exceptions are wrapped so that callers of this path do not have to declare
            // them.
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes the UDH (user data header) of the message to the output stream.
     * @param msg
     * @throws IOException
     */
    protected void writeUdh(SmsMessage msg) throws IOException {
        writeUdhTo(msg, output);
    }

    /**
     * Writes the UDH (user data header) of the message into the given output stream:
     * the UDH length followed by each header element.
     * @param msg
     * @param output
     * @throws IOException
     */
    protected void writeUdhTo(SmsMessage msg, ByteArrayOutputStream output) throws IOException {
        /* write the length byte */
        output.write(msg.getUdhLength());
        /* write the individual parts of the header */
        for (Iterator<UdhElement> elements = msg.getUdhElements(); elements.hasNext();) {
            UdhElement element = elements.next();
            // Each element is written as id, length and data, in the order the elements are
            // returned. The leading length byte is taken from getUdhLength() and is not recomputed
            // here.
            output.write(element.getId());
            output.write(element.getLength());
            output.write(element.getData());
        }
    }

    /**
     * Computes the offset to segment out for a segmented message.
     *
     * A message can be written into multiple parts. This method will
     * compute the offset into the body of the message to segment
     * out for the requested part number (partNo).
     *
     * If the message has a concatenation element, its max parts
     * are set to the computed number of parts. A part number
     * beyond the max parts is rejected.
     *
     * @param msg
     * @param partBytes
     * @param partNo
     * @return
     */
    protected int partOffset(SmsMessage msg, int partBytes, int partNo) {
        int maxParts = 0;
        int offset = 0;
        /* compute the maximum parts from the text or the binary data */
        if (!msg.isBinary()) {
            // The count is rounded up. Example: 300 bytes with 134 per part gives 3
            // parts, and part 2 starts at offset 134.
            maxParts = (msg.getText().length() + partBytes - 1) / partBytes;
        } else {
            maxParts = (msg.getBinaryData().length + partBytes - 1) / partBytes;
        }
        /* store the max parts in the concatenation element */
        if (msg.hasUdh() && msg.getConcatElement() != null && partNo > 0) {
            // The concat element receives the total part count computed here. For partNo -1, as in
            // encodeHex, it is left untouched and the offset stays 0.
            msg.getConcatElement().setMaxParts(maxParts);
        }
        /* now compute the offset based on the part no */
        if (maxParts > 1 && partNo > 0) {
            if (partNo > maxParts) {
                throw new RuntimeException("Invalid partNo: " + partNo + ", maxParts=" + maxParts);
            }
            offset = (partNo - 1) * partBytes;
        }
        return offset;
    }

    /**
     * Adds concatenation information to the passed message
     * if the length exceeds both the part charcount and the
     * part charcount including the concat UDH. Updates an existing
     * concat element or adds a new one.
     *
     * @param msg The message
     * @param msgLength The length of the message in bytes or characters
     * @param partCharcount The number of bytes/characters per part if NO concat elements are required for the message
     * @param partCcCharcount The number of bytes/characters per part if concat elements are written to the header
     * @param concatRef The current Id used to group message parts
     * @param partNo The current part no (if message handler computed number of parts)
     */
    protected void addConcatInfo(SmsMessage msg, int msgLength, int partCharcount, int partCcCharcount, int concatRef, int partNo) {
        /* only do something if the message length exceeds a single part. If NOT,
         * the concat info can be ignored because it won't be used.
         */
        if (msgLength > partCharcount && (msgLength <= partCharcount || msgLength > partCcCharcount)) {
            if (msg.getConcatElement() != null) {
                // An existing concat element is reused, so the flags already match and no patch is
                // needed.
                msg.getConcatElement().setReference(concatRef);
                msg.getConcatElement().setPartNumber(partNo);
            } else {
                ConcatUdh concat = ConcatUdh.create(concatRef, partNo);
                msg.addUdhElement(concat);
                /* the flags byte is patched after encoding */
                patchRequired = true;
            }
        }
    }

    /**
     * Determines the number of UDH bytes including a concatenation element.
     * @return the number of bytes required by the UDH
     */
    protected int headerLength(SmsMessage msg) {
        int udhl = msg.getUdhSize();
        // With no UDH yet, one extra byte is counted for the UDH length byte that the concat
        // element makes necessary.
        if (udhl == 0) return (PduConstants.getConcatUdhSize()+1);
        return udhl + PduConstants.getConcatUdhSize();
    }

    /**
     * Writes the septet encoded User Data of a specific part.
     *
     * Takes care of adding concat information if the message
     * does not fit into a single part.
     *
     * @param msg
     * @param concatRef
     * @param partNo
     */
    protected void writeSeptetMessage(SmsMessage msg, int concatRef, int partNo) throws Exception {
        byte[] text = PduCodec.toSeptets(msg.getText());
        /* determine characters available depending on whether a UDH exists */
        int headerLength = PduCodec.toSeptetCount(headerLength(msg));
        // A single septet message holds 160 septets. The header size is converted to septets so
        // that the text and the UDH share that budget.
        addConcatInfo(msg, text.length, 160 - PduCodec.toSeptetCount(msg.getUdhSize()), 160 - headerLength, concatRef, partNo);
        // The UDL of a septet message counts septets, including the septets taken by the UDH.
        int charcount = PduCodec.toSeptetCount(msg.getUdhSize());
        byte[] part = extractPart(msg, 160-charcount, partNo);
        charcount += part.length;
        byte[] additionalUdh = null;
        /* finally, write everything to the output stream */
        output.write(charcount);
        if (msg.hasUdh()) {
            ByteArrayOutputStream udh = new ByteArrayOutputStream();
            writeUdhTo(msg, udh);
            additionalUdh = udh.toByteArray();
        }
        // The UDH is packed in front of the text so that the septet packing can align after the
        // header.
        text = PduCodec.packSeptets(additionalUdh, part);
        output.write(text);
    }

    private byte[] extractPart(SmsMessage msg, int maxLength, int partNo) {
        byte[] text = PduCodec.toSeptets(msg.getText());
        int maxParts = 0;
        int offset = 0;
        /* compute the maximum parts */
        maxParts = (text.length + maxLength - 1) / maxLength;
        /* store the max parts in the concatenation element */
        if (msg.hasUdh() && msg.getConcatElement() != null && partNo > 0) {
            msg.getConcatElement().setMaxParts(maxParts);
        }
        /* now compute the offset based on the part no */
        if (maxParts > 1 && partNo > 0) {
            if (partNo > maxParts) {
                throw new RuntimeException("Invalid partNo: " + partNo + ", maxParts=" + maxParts);
            }
            offset = (partNo - 1) * maxLength;
        }
        /* extract the bytes of the part
         * from the old array to the new
         * array
         */
        int length = Math.min(maxLength, text.length-offset);
        byte[] part = new byte[length];
        System.arraycopy(text, offset, part, 0, part.length);
        return part;
    }

    /**
     * Writes the binary User Data of a specific part, adding concat information if needed.
     * @param msg
     * @param concatRef
     * @param partNo
     */
    protected void writeBinaryMessage(SmsMessage msg, int concatRef, int partNo) throws Exception {
        /* get the binary data to be written */
        byte[] data = null;
        if (msg.isBinary()) {
            data = msg.getBinaryData();
        } else {
            data = PduCodec.toBytes(msg.getText());
        }
        /* determine characters available depending on whether a UDH exists */
        int headerLength = headerLength(msg);
        // A binary message holds 140 octets, and the UDH takes its bytes out of that total.
        addConcatInfo(msg, data.length, 140 - msg.getUdhSize(), 140 - headerLength, concatRef, partNo);
        int charcount = msg.getUdhSize();
        int length = 140 - charcount;
        int offset = partOffset(msg, length, partNo);
        /* extract the bytes of the part
         * from the old array to the new
         * array
         */
        byte[] part = new byte[Math.min(length, data.length-offset)];
        System.arraycopy(data, offset, part, 0, part.length);
        /* compute necessary length */
        charcount += part.length;
        /* write the number of bytes */
        output.write(charcount);
        /* write UDH if it exists */
        if (msg.hasUdh()) {
            writeUdhTo(msg, output);
        }
        output.write(part);
    }

    /**
     * Writes the UCS2 User Data of a specific part, adding concat information if needed.
     * @param msg
     * @param concatRef
     * @param partNo
     */
    protected void writeUcs2Message(SmsMessage msg, int concatRef, int partNo) throws Exception {
        /* write the udl byte. as UCS2 uses two bytes per character these
         * must be counted.
         */
        String data = msg.getText();
        int headerLength = headerLength(msg);
        // UCS2 uses two bytes per character, so a part holds at most (140 - UDH size) / 2
        // characters, for example 70 with no UDH.
        addConcatInfo(msg, data.length(), (140 - msg.getUdhSize())/2, (140 - headerLength)/2, concatRef, partNo);
        int charcount = msg.getUdhSize();
        int length = (140 - charcount)/2;
        int offset = partOffset(msg, length, partNo);
        String text = data.substring(offset, Math.min(offset+length, data.length()));
        // The UDL for UCS2 counts octets: the UDH bytes plus two per character.
        charcount += text.length() * 2;
        /* write the number of bytes in the real UCS2 part */
        output.write(charcount);
        /* write UDH if existing */
        if (msg.hasUdh()) {
            writeUdhTo(msg, output);
        }
        output.write(PduCodec.toUcs2(text));
    }

    /**
     * Helper to write a byte to the output stream.
     *
     * Called by many write methods.
     *
     * @param b
     */
    protected void writeByte(int b) {
        output.write(b);
    }

    /**
     * Helper to write multiple bytes to the output stream.
     *
     * @param bytes
     * @throws Exception
     */
    protected void writeBytes(byte[] bytes) throws Exception {
        output.write(bytes);
    }

    /**
     * Encodes all parts of a message.
     *
     * List contains hex String items.
     */
    public List encodeStringParts(SmsMessage msg, int concatRef) {
        List parts = new ArrayList();
        /* generate the parts */
        for (int i=1; i<=msg.getPartCount(); i++) {
            parts.add(encodeHexPart(msg, concatRef, i));
        }
        return parts;
    }

    /**
     * Encodes all parts of a message.
     *
     * List contains byte[] items.
     */
    public List encodeBytesParts(SmsMessage msg, int concatRef) {
        List parts = new ArrayList();
        /* generate the parts */
        for (int i=1; i<=msg.getPartCount(); i++) {
            parts.add(encodeBytePart(msg, concatRef, i));
        }
        return parts;
    }

    /**
     * Encodes the first part of a message to a byte[],
     * or returns null if the message has no parts.
     */
    public byte[] encodeFirstPart(SmsMessage msg, int concatRef) {
        /* generate the first (only) part */
        for (int i=1; i<=msg.getPartCount(); i++) {
            return encodeBytePart(msg, concatRef, i);
        }
        return null;
    }

    /**
     * Encodes a message to a hex string.
     *
     * @param msg
     * @return string
     */
    public String encodeHex(SmsMessage msg) {
        // -1 for both the reference and the part number means no part offset is applied. It also
        // leaves an existing concat element's part count untouched.
        return encodeHexPart(msg, -1, -1);
    }

    /**
     * Encodes a part of a message to a hex string.
     *
     * @param msg
     * @param concatRef
     * @param partNo
     * @return String
     */
    public String encodeHexPart(SmsMessage msg, int concatRef, int partNo) {
        try {
            // Every encode resets the shared output and patch state. One instance must therefore
            // run only one encode at a time, and a partial result from a failed call is discarded.
            output = new ByteArrayOutputStream();
            flagOffset = -1;
            patchRequired = false;
            // Any other message type writes nothing, so the result is empty and no patch is
            // applied.
            switch (msg.getMessageType()) {
                case 0:
                    writeDeliver((DeliverMessage) msg, concatRef, partNo);
                    break;
                case 1:
                    writeSubmit((SubmitMessage) msg, concatRef, partNo);
                    break;
                case 2:
                    writeStatusReport((StatusReportMessage) msg);
                    break;
            }
            byte[] data = output.toByteArray();
            // The flags byte was written before the user data. A concat element added while
            // encoding the user data sets patchRequired, so the flags are read again and overwrite
            // the byte written earlier.
            if (patchRequired) {
                /* write the updated flags at the remembered offset */
                data[flagOffset] = (byte) (msg.getFlags() & 0xFF);
            }
            /* now convert the binary data to a (string) hex value */
            return PduCodec.toHex(data);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Encodes a part of a message to a byte[].
     *
     * @param msg
     * @param concatRef
     * @param partNo
     * @return byte[]
     */
    public byte[] encodeBytePart(SmsMessage msg, int concatRef, int partNo) {
        try {
            // Every encode resets the shared output and patch state. One instance must therefore
            // run only one encode at a time, and a partial result from a failed call is discarded.
            output = new ByteArrayOutputStream();
            flagOffset = -1;
            patchRequired = false;
            switch (msg.getMessageType()) {
                case 0:
                    writeDeliver((DeliverMessage) msg, concatRef, partNo);
                    break;
                case 1:
                    writeSubmit((SubmitMessage) msg, concatRef, partNo);
                    break;
                case 2:
                    writeStatusReport((StatusReportMessage) msg);
                    break;
            }
            byte[] data = output.toByteArray();
            // The flags byte was written before the user data. A concat element added while
            // encoding the user data sets patchRequired, so the flags are read again and overwrite
            // the byte written earlier.
            if (patchRequired) {
                /* write the updated flags at the remembered offset */
                data[flagOffset] = (byte) (msg.getFlags() & 0xFF);
            }
            return data;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Encodes a SMS-SUBMIT message.
     *
     * @param submit Message to encode
     */
    protected void writeSubmit(SubmitMessage submit, int concatRef, int partNo) throws Exception {
        /* first, write the SMSC phone number */
        writeAddress(submit);
        /* write the header */
        writeHeader(submit);
        /* write the message reference */
        writeByte(submit.getMessageReference());
        /* write phone number address of destination */
        writeAddressField(submit.getAddress(), submit.getAddressType(), submit.getAddress().length());
        /* write the protocol id */
        writeByte(submit.getProtocolId());
        /* write the data coding scheme */
        writeByte(submit.getDataCodingScheme());
        /* write the validity period */
        switch(submit.getValidityPeriodFormat()) {
            case 16:
                writeValidityPeriod(submit.getValidityPeriod());
                break;
            case 24:
                writeTimestamp(submit.getValidityDate());
                break;
        }
        /* write the payload with UDL and body */
        writeUserDataByDcs(submit, concatRef, partNo);

    }

    /**
     * Encodes a SMS-DELIVER message.
     *
     * @param deliver Message to encode
     * @throws IOException
     */
    protected void writeDeliver(DeliverMessage deliver, int concatRef, int partNo) throws Exception {
        /* write the SMSC phone number */
        writeAddress(deliver);
        /* write the header */
        writeHeader(deliver);
        /* write phone number address of sender */
        writeAddressField(deliver.getAddress(), deliver.getAddressType(), deliver.getAddress().length());
        /* write the protocol id */
        writeByte(deliver.getProtocolId());
        /* write the data coding scheme */
        writeByte(deliver.getDataCodingScheme());
        /* write scts timestamp */
        writeTimestamp(deliver.getTimestamp());
        /* write the payload with UDL and body */
        writeUserDataByDcs(deliver, concatRef, partNo);

    }

    /**
     * Encodes a SMS-STATUS-REPORT message.
     *
     * @param report Message to encode
     * @throws IOException
     */
    protected void writeStatusReport(StatusReportMessage report) throws Exception {
        /* write the SMSC phone number */
        this.writeAddress(report);
        /* write the header */
        this.writeHeader(report);
        /* write the message reference */
        writeByte(report.getMessageReference());
        /* write phone number address of recipient */
        writeAddressField(report.getAddress(), report.getAddressType(), report.getAddress().length());
        /* write scts timestamp */
        writeTimestamp(report.getTimestamp());
        /* write discharge timestamp */
        writeTimestamp(report.getDischargeTime());
        /* write the status */
        writeByte(report.getStatus());
    }
}
