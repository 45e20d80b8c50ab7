/*
 * Checks SIPNotification.parse, which turns one comma-separated notification line into a typed
 * object chosen by its first field. The parse helper puts every line through the same three
 * checks: the right subclass, the right numeric type, and a toString that gives back the exact
 * input. It then returns the cast object for field checks. chatIdMode is static, so it is set to 0
 * before each test and restored afterwards, keeping chat parsing here independent of other tests.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** SIPNotification.parse: comma split, "" padding, dispatch on field 0, and each family's Parse. */
class NotificationTest {

	/**
	 * Passed to parse for every line.
	 */
	final AppSettings common = new AppSettings();
	int savedChatIdMode;

	@BeforeEach void noChatIds() { savedChatIdMode = AppSettings.chatIdMode; AppSettings.chatIdMode = 0; }
	@AfterEach void restoreChatIds() { AppSettings.chatIdMode = savedChatIdMode; }

	<T extends SIPNotification> T parse(String line, Class<T> type, int notificationType) {
		// The input line is the assertion message, so a failure shows which line broke.
		SIPNotification n = SIPNotification.parse(common, line);
		assertInstanceOf(type, n, line);
		assertEquals(notificationType, n.getNotificationType(), line);
		// Round trip: toString must give back the raw line, so padding and kept empty fields must
		// not change the text.
		assertEquals(line, n.toString());
		return type.cast(n);
	}

	@Test
	void statusKeepsEmptyFieldsPadsShortLinesAndKeepsLongTails() {
		// The call ID in field 7 has its brackets stripped. The line ends in a comma, so the last
		// field is empty and getServerstats gives "".
		SIPNotification.Status s = parse("STATUS,1,Ringing,1002,1001,2,Bob Smith,[a84b4c76e66710@192.0.2.5],1,2,1,0,0,0,0,,120,98,0,0,0,0,0,",
				SIPNotification.Status.class, SIPNotification.NOTIFICATION_STATUS);
		assertEquals(SIPNotification.Status.STATUS_CALL_RINGING, s.getStatus());
		assertEquals(SIPNotification.Status.DIRECTION_IN, s.getEndpointType());
		assertEquals("a84b4c76e66710@192.0.2.5", s.getCallID());
		assertEquals("", s.getGroup());             // empty field 15 kept, so 16/17 stay in place
		assertEquals(120L, s.getRtpsent());
		assertEquals(98L, s.getRtprec());
		assertEquals("", s.getServerstats());

		// The display name comes in _BASE64_ form and is expected decoded to text with a comma in
		// it. Everything from field 27 on, commas included, stays one server-stats value.
		s = parse("STATUS,1,Speaking,1002,1001,1,_BASE64_Qm9iLCBTbWl0aA==,a84b,1,2,2,0,0,0,0,,1500,1490,3,0,0,0,0,srv=ok,rtt=20,jit=3,loss=0,mos=4.3",
				SIPNotification.Status.class, SIPNotification.NOTIFICATION_STATUS);
		assertEquals("Bob, Smith", s.getPeerDisplayname());
		assertEquals("srv=ok,rtt=20,jit=3,loss=0,mos=4.3", s.getServerstats()); // field 27 kept

		// A lower-case keyword with only five fields: the missing fields are padded with "", so
		// the numeric getters give -1 instead of failing.
		s = parse("status,-1,Registered.,,1001", SIPNotification.Status.class, SIPNotification.NOTIFICATION_STATUS);
		assertEquals(-1, s.getLine());
		assertEquals(SIPNotification.Status.STATUS_REGISTERED, s.getStatus());
		assertEquals(-1L, s.getRtpsent());           // padded with "", not cut short or null
	}

	@Test
	void cdrAndRegisterReadTheirFieldsAndTextTails() {
		// Ten fields; the test expects disconnect party 2 to read as DISCBY_REMOTE and the last
		// field to be the reason.
		SIPNotification.CDR c = parse("CDR,1,1002,1001,1002,sip:1002@192.0.2.10:5060,3000,45000,2,Bye",
				SIPNotification.CDR.class, SIPNotification.NOTIFICATION_CDR);
		assertEquals("sip:1002@192.0.2.10:5060", c.getPeerAddress());
		assertEquals(45000L, c.getDuration());
		assertEquals(SIPNotification.CDR.DISCBY_REMOTE, c.getDiscParty());
		assertEquals("Bye", c.getDiscReason());

		// The reason runs from field 7 to the end and keeps its comma, so "403 Forbidden, wrong
		// password" stays whole.
		SIPNotification.Register r = parse("REGISTER,0,2,Register Failed,false,0,1001,403 Forbidden, wrong password",
				SIPNotification.Register.class, SIPNotification.NOTIFICATION_REGISTER);
		assertEquals(SIPNotification.Register.STATUS_FAILED, r.getStatus());
		assertFalse(r.getIsMain());
		assertEquals("1001", r.getUser());
		assertEquals("403 Forbidden, wrong password", r.getReason());
	}

	@Test
	void eventAndLogKeepCommasInTheirText() {
		// The text is the tail from field 2 on. With only two fields, as in "push 0", the second
		// field is the text and the type becomes TYPE_EVENT.
		SIPNotification.Event e = parse("EVENT,WARNING,no audio, no video", SIPNotification.Event.class, SIPNotification.NOTIFICATION_EVENT);
		assertEquals(SIPNotification.Event.TYPE_WARNING, e.getType());
		assertEquals("no audio, no video", e.getText());
		e = parse("EVENT,push 0", SIPNotification.Event.class, SIPNotification.NOTIFICATION_EVENT);
		assertEquals(SIPNotification.Event.TYPE_EVENT, e.getType());
		assertEquals("push 0", e.getText());

		// The keyword match ignores case, so "Log" gives a Log notification.
		SIPNotification.Log l = parse("Log,RTP,call to 1002 started, line 1", SIPNotification.Log.class, SIPNotification.NOTIFICATION_LOG);
		assertEquals(SIPNotification.Log.TYPE_RTP, l.getType());
		assertEquals("call to 1002 started, line 1", l.getText());
	}

	@Test
	void chatReadsPeerAndDecodesBase64TextWithComma() {
		// The message field is base64, so its comma does not split it; the expected text is in the
		// assertion.
		SIPNotification.Chat c = parse("CHAT,2,1003,_BASE64_aGVsbG8sIHdvcmxk", SIPNotification.Chat.class, SIPNotification.NOTIFICATION_CHAT);
		assertEquals("1003", c.getPeer());
		assertEquals(2, c.getLine());
		assertEquals("hello, world", c.getMsg());
	}

	@Test
	void rtpStatReadsFieldsOneToFive() {
		// A field 1 value of 4 is expected to read as QUALITY_HIGH; fields 2 to 5 are sent,
		// received, issues and loss.
		SIPNotification.RTPStat r = parse("RTPSTAT,4,500,490,2,1", SIPNotification.RTPStat.class, SIPNotification.NOTIFICATION_RTPSTAT);
		assertEquals(SIPNotification.RTPStat.QUALITY_HIGH, r.getQuality());
		assertEquals(500L, r.getSent());
		assertEquals(490L, r.getRec());
		assertEquals(2L, r.getIssues());
		assertEquals(1L, r.getLoss());
	}

	@Test
	void presenceFindsAKeywordInsideALongerNote() {
		// The note "Busy right now" sits in field 3 between empty fields; a keyword inside a
		// longer note is enough for PRESENCE_BUSY.
		SIPNotification.Presence p = parse("PRESENCE,bob,,Busy right now,Bob,", SIPNotification.Presence.class, SIPNotification.NOTIFICATION_PRESENCE);
		assertEquals(SIPNotification.Presence.PRESENCE_BUSY, p.getStatus());
	}

	@Test
	void answerIsTypedAnswerAndSplitsResultFromRequest() {
		// The RESULT: and REQUEST: markers split the text into result and request; neither the
		// comma between them nor the EOFANSWER tail belongs to either part.
		SIPNotification.Answer a = parse("ANSWER,API_GetParameter,RESULT:8000, REQUEST:getparameter rtpport,EOFANSWER",
				SIPNotification.Answer.class, SIPNotification.NOTIFICATION_ANSWER);
		assertEquals("8000", a.getResult());
		assertEquals("getparameter rtpport", a.getRequest());
	}

	@Test
	void videoSrsAndRtptReadTheirFieldsUpToTheLast() {
		// 27 fields with several empty ones, device and fmtp being the last two. The bare STOP
		// line below is padded, so getFmtp gives "".
		SIPNotification.Video v = parse("VIDEO,START,2,1,,192.0.2.10,40000,H264,96,80,512,1024,15,30,640,480,4325407,baseline,yuv420p,3.1,1,,,,,camera0,profile-level-id=42e01f",
				SIPNotification.Video.class, SIPNotification.NOTIFICATION_VIDEO);
		assertEquals(SIPNotification.Video.VIDEO_START, v.getStartOrStop());
		assertEquals(40000, v.getPort());
		assertEquals(480, v.getHeight());
		assertEquals("camera0", v.getDevice());
		assertEquals("profile-level-id=42e01f", v.getFmtp());
		v = parse("VIDEO,STOP,2,1", SIPNotification.Video.class, SIPNotification.NOTIFICATION_VIDEO);
		assertEquals(SIPNotification.Video.VIDEO_STOP, v.getStartOrStop());
		assertEquals("", v.getFmtp());

		SIPNotification.SRS s = parse("SRS,1,f81d,a84b,ab30,e2a7,sip:1001@example.com,Alice,de03,9f2b,sip:1002@example.com,Bob,PCMU",
				SIPNotification.SRS.class, SIPNotification.NOTIFICATION_SRS);
		assertEquals("Alice", s.getName1());
		assertEquals("sip:1002@example.com", s.getAOR2());
		assertEquals("PCMU", s.getCodec());

		// The extension is the tail from field 7 on, commas kept: "ext,more".
		SIPNotification.RTPT t = parse("RTPT,1,1,true,3,false,true,ext,more", SIPNotification.RTPT.class, SIPNotification.NOTIFICATION_RTPT);
		assertEquals(SIPNotification.RTPT.PTT_ON, t.getType());
		assertEquals("ext,more", t.getExtension());
	}

	@Test
	void everyKeywordDispatchesToItsOwnTypeEvenWhenBareAndLowerCase() {
		// Each of the 35 keywords is sent bare and in lower case; getNotificationTypeText must
		// give back the upper-case keyword.
		for (String k : ("STATUS CDR LOG EVENT POPUP LINE REGISTER PRESENCE BLF DTMF INFO USSD CHAT CHATREPORT CHATCOMPOSING START STOP"
				+ " SHOULDRESET GROUP VREC PLAYREADY SIP BLOCK VAD RTPE RTPT RTPSTAT CREDIT RATING MWI SERVERCONTACTS NEWUSER ANSWER VIDEO SRS").split(" ")) {
			SIPNotification n = SIPNotification.parse(common, k.toLowerCase());
			assertNotNull(n, k);
			assertEquals(k, n.getNotificationTypeText());
		}
	}

	@Test
	void nullEmptyAndUnknownGiveNull() {
		// Null, empty, an unknown keyword and an empty first field all give null rather than an
		// exception.
		assertNull(SIPNotification.parse(common, null));
		assertNull(SIPNotification.parse(common, ""));
		assertNull(SIPNotification.parse(common, "BOGUS,1,2"));
		assertNull(SIPNotification.parse(common, ",1,2"));
	}
}
