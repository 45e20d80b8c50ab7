/*
 * Checks the SMS PDU encoder and the DeliverSmsPdu parser against fixed hex encodings: seven-bit
 * and UCS-2 submit messages, long text split into concatenated parts with a user data header, a
 * deliver part whose last septet is an escape, and a status report that is encoded and then parsed
 * back. The default time zone is pinned to GMT-03:00 before each test and restored after it,
 * because the helpers build timestamps with Calendar in the default zone and the expected hex
 * holds that zone's offset. Shared helpers make submit and deliver messages with international
 * (0x91) addresses.
 */
package app.sms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SmsPduTest {

    private static final String TO = "0B916407281553F8";   // +46708251358
    /**
     * Holds the zone in force before each test so restoreZone can put it back; later tests in the
     * same JVM would otherwise run in GMT-03:00.
     */
    private TimeZone savedZone;

    @BeforeEach
    void setZone() {
        savedZone = TimeZone.getDefault();
        // A fixed offset with no daylight saving keeps the encoded timestamp octets the same on
        // any machine.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:00"));
    }

    @AfterEach
    void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    /** 2002-08-26 19:37:ss in the default time zone. */
    private static Date at(int second) {
        Calendar cal = Calendar.getInstance();
        // clear() drops the current time that getInstance filled in, milliseconds included;
        // without it the Date would carry a stray millisecond and would not equal the timestamp
        // parsed back from the PDU.
        cal.clear();
        cal.set(2002, Calendar.AUGUST, 26, 19, 37, second);
        return cal.getTime();
    }

    private static SubmitMessage submit(String text) {
        SubmitMessage msg = new SubmitMessage();
        msg.setAddress("46708251358", 0x91);
        msg.setText(text);
        return msg;
    }

    private static DeliverMessage deliver(String text, int dcs) {
        DeliverMessage dm = new DeliverMessage();
        dm.setAddress("31641600986", 0x91);
        dm.setTimestamp(at(41));
        dm.setDataCodingScheme(dcs);
        dm.setText(text);
        return dm;
    }

    @Test
    void encodesSevenBitSubmit() {
        SubmitMessage msg = submit("hellohello");
        msg.setValidityPeriod(96);
        assertEquals("0011000B916407281553F80000AA0AE8329BFD4697D9EC37", new PduEncoder().encodeHex(msg));
    }

    @Test
    void splitsLongTextIntoConcatenatedParts() {
        // 200 septets is more than the 160 a single part holds, so the text must split; each part
        // keeps 7 septets for the header, leaving 153 for text, so the split is 153 + 47.
        String text = "abcdefghij".repeat(20);
        byte[] septets = PduCodec.toSeptets(text);
        // 0x2A is the concatenation reference that every part's header must carry.
        List<?> parts = new PduEncoder().encodeStringParts(submit(text), 0x2A);
        assertEquals(2, parts.size());
        // The UDL counts the header septets too: part 1 is full at 7 + 153 = 160, and part 2 has 7
        // + 47 = 54.
        int[] udl = {160, 7 + 47};
        for (int i = 0; i < 2; i++) {
            String hex = (String) parts.get(i);
            // UDHI set in the first octet, UDL in septets, concat IE with the same reference
            assertEquals(String.format("004100%s0000%02X0500032A020%d", TO, udl[i], i + 1), hex.substring(0, 40));
            // the text starts on the septet boundary after the 6 UDH octets (7 septets)
            byte[] unpacked = PduCodec.unpackSeptets(HexFormat.of().parseHex(hex.substring(28)));
            // The 28 hex digits skipped before unpacking are exactly the prefix asserted above (6
            // + 16 + 4 + 2 digits, up to and including the UDL), so the unpacked septets begin
            // with the header and text septets start at index 7; each part is compared with its
            // 153-septet slice, the last one cut short at the text length.
            assertArrayEquals(Arrays.copyOfRange(septets, 153 * i, Math.min(153 * (i + 1), septets.length)),
                    Arrays.copyOfRange(unpacked, 7, udl[i]));
        }
        // two full parts make two parts, not a third one without text
        assertEquals(2, new PduEncoder().encodeStringParts(submit("x".repeat(306)), 1).size());
        // 160 septets is the single-part limit, so it stays one part with no header.
        assertEquals(1, new PduEncoder().encodeStringParts(submit("x".repeat(160)), 1).size());
    }

    @Test
    void deliverSmsPduCarriesSenderTextAndTimestamp() {
        DeliverMessage dm = deliver("How are you?", 0);
        // The parser reads the packed user data rather than the text, so the test packs the text's
        // septets itself.
        dm.setUserData(PduCodec.packSeptets(null, PduCodec.toSeptets(dm.getText())));
        DeliverSmsPdu pdu = new DeliverSmsPdu(dm, "GSM", 3);
        assertEquals("31641600986", pdu.getOriginator().getNumber());
        assertEquals("How are you?", pdu.getUserData().toString());
        assertEquals(at(41), pdu.getTimestamp());
        assertEquals(Encoding.Enc7, pdu.getEncoding());
        assertEquals("C8F71D14969741F977FD07", pdu.getFooter());
        // No header was built into this user data, so none is reported.
        assertNull(pdu.getHeader());

        dm = deliver("\u041f\u0440\u0438\u0432\u0435\u0442", 0x08);
        // Coding scheme 0x08 takes UCS-2 user data, two octets per character, which the footer
        // below shows as six four-digit groups.
        dm.setUserData(PduCodec.toUcs2(dm.getText()));
        pdu = new DeliverSmsPdu(dm, "UTF-16", 3);
        assertEquals("31641600986", pdu.getOriginator().getNumber());
        assertEquals("\u041f\u0440\u0438\u0432\u0435\u0442", pdu.getUserData().toString());
        assertEquals(at(41), pdu.getTimestamp());
        assertEquals(Encoding.EncUcs2, pdu.getEncoding());
        assertEquals("041F04400438043204350442", pdu.getFooter());
    }

    @Test
    void deliverPartEndingInSplitEscape() {
        // 152 septets, then the euro sign (ESC 0x65): part 1 ends with the ESC septet
        DeliverMessage dm = deliver("a".repeat(152) + "\u20AC" + "b".repeat(10), 0);
        // Asks for part 1 under reference 7; the header asserted below carries both values along
        // with the total of 2 parts.
        byte[] part = new PduEncoder().encodeBytePart(dm, 7, 1);
        assertEquals(0x44, part[1]);
        // The last 140 octets are the full user data of this part, which is full because the text
        // runs past 153 septets.
        dm.setUserData(Arrays.copyOfRange(part, part.length - 140, part.length));
        DeliverSmsPdu pdu = new DeliverSmsPdu(dm, "GSM", 0);
        assertEquals("050003070201", pdu.getHeader());
        assertEquals(2, pdu.getTotalParts());
        assertEquals(1, pdu.getPartNumber());
        // The flag reports that the part ended on the escape septet, so the euro sign is completed
        // only by the first septet of part 2.
        assertTrue(pdu.getEscapeFlag());
    }

    @Test
    void encodesUcs2SubmitAndStatusReport() {
        SubmitMessage ucs2 = new SubmitMessage();
        ucs2.setAddress("31641600986", 0x91);
        ucs2.setDataCodingScheme(0x08);
        ucs2.setText("\u041f\u0440\u0438\u0432\u0435\u0442");
        assertEquals("0001000B911346610089F600080C041F04400438043204350442", new PduEncoder().encodeHex(ucs2));

        // GMT-03:00 is -12 quarter hours: swapped BCD 21 with the sign bit 0x08
        StatusReportMessage report = new StatusReportMessage();
        report.setMessageReference(0x2A);
        report.setAddress("31641600986", 0x91);
        report.setTimestamp(at(41));
        report.setDischargeTime(at(46));
        report.setStatus(0x41);
        // The two timestamps differ only where the seconds 41 and 46 are encoded, and the final
        // octet is the status 0x41.
        assertEquals("00062A0B911346610089F6" + "20806291731429" + "20806291736429" + "41",
                new PduEncoder().encodeHex(report));
        // The same parser reads a status report, giving back its discharge time and status.
        DeliverSmsPdu pdu = new DeliverSmsPdu(report, "GSM", 0);
        assertEquals(at(46), pdu.getDischargeTime());
        assertEquals(0x41, pdu.getStatus());
    }
}
