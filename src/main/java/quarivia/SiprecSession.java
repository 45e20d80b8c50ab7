/*
 * Keeps the identifiers of one recorded call and either renders them as a recording metadata XML
 * document or reads them back from one. initialize fills each still-empty field from the call,
 * from the peer or from a random UUID, and buildXml calls it before putting the fields into a
 * fixed template. parseXml overwrites fields only with values it finds, and buildNotification runs
 * it and joins the result with the call's line and codec into one comma-separated record. The mode
 * decides which source initialize reads; the build and parse methods check it but only log a
 * warning.
 */
package quarivia;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Holds the SIPREC recording metadata for one call, either to build the XML document (SRC) or to
 * read one in (SRS). MODE_CS fills fields from call, the other modes from peer.
 */
public class SiprecSession {
	/**
	 * The mode picks the data source in initialize and the label in modeName; describe adds byte
	 * counts only for SRC and SRS.
	 */
	public static final int MODE_NOT = 0;
	public static final int MODE_SRC = 1;
	public static final int MODE_SRS = 2;
	public static final int MODE_CS = 3;
 
	AppSettings engine = null;
	CallSession call = null;

	int mode = MODE_NOT;
	CallSession peer = null;

	int bytesSent = 0;
	int bytesRecv = 0;


	/**
	 * Every id and name starts empty, and an empty string marks a field that initialize may still
	 * fill.
	 */
	String sessionId = "";
	String sipSessionId = "";
	String remoteSipSessionId = "";

	String participantId = "";
	String remoteParticipantId = "";

	String aor = "";
	String remoteAor = "";

	String displayName = "";
	String remoteDisplayName = "";

	String streamId = "";
	String remoteStreamId = "";

	String associateTime = "";
	String callId = "";

	/**
	 * engine comes from the call, so the call must be non-null for logging to work anywhere in
	 * this object.
	 */
	public SiprecSession(int mode, CallSession call) {try{
		this.mode = mode;
		this.call = call;
		engine = call.engine;
	}catch(Throwable t){engine.logError(2, "siprec ctor", t);}
	}

	String modeName() {
		switch( mode ) {
			case MODE_NOT: return "NOT";
			case MODE_SRC: return "SRC";
			case MODE_SRS: return "SRS";
			case MODE_CS: return "CS";
			default: return "UNKNOWN";
		}
	}

	/**
	 * Fills only fields that are still empty, so values already set by parseXml or an earlier call
	 * are kept and repeated calls are cheap. step records the last step reached so the exception log
	 * shows where it failed.
	 */
	void initialize() {int step=0;try{
step=1;
		// Returns before any field is set, so a following buildXml puts in whatever values are
		// already held.
		if (call == null) {
			engine.log(3, "WARNING, siprec no ep at init");
			return;
		}
step=2;
		if (sessionId.length() < 1) sessionId = Strings.formatId(UUID.randomUUID().toString());
step=3;
		// Source order for sipSessionId: the call in CS mode, else the peer, else a fresh
		// random UUID. After this line it is never empty.
		if ((sipSessionId.length() < 1) && (mode == MODE_CS)) sipSessionId = call.sipSessionId;
		if ((sipSessionId.length() < 1) && (mode != MODE_CS) && (peer != null)) sipSessionId = peer.sipSessionId;
		if (sipSessionId.length() < 1) sipSessionId = UUID.randomUUID().toString();
step=4;
		// The remote session id has no random fallback: in SRS mode, or with no peer, it stays
		// empty unless parseXml set it.
		if ((remoteSipSessionId.length() < 1) && (mode == MODE_CS)) remoteSipSessionId = call.remoteSessionId;
		if ((remoteSipSessionId.length() < 1) && (mode == MODE_SRC) && (peer != null)) remoteSipSessionId = peer.remoteSessionId;
step=5;
		// In any mode but CS these come from the peer; with no peer they stay empty.
		if ((aor.length() < 1) && (mode == MODE_CS)) aor = call.getLocalAor();
		if ((aor.length() < 1) && (mode != MODE_CS) && (peer != null)) aor = peer.getLocalAor();
step=6;
		if ((remoteAor.length() < 1) && (mode == MODE_CS)) remoteAor = call.getRemoteAor();
		if ((remoteAor.length() < 1) && (mode != MODE_CS) && (peer != null)) remoteAor = peer.getRemoteAor();
step=7;
		if ((displayName.length() < 1) && (mode == MODE_CS)) displayName = call.getLocalDisplayName();
		if ((displayName.length() < 1) && (mode != MODE_CS) && (peer != null)) displayName = peer.getLocalDisplayName();
step=8;
		if ((remoteDisplayName.length() < 1) && (mode == MODE_CS)) remoteDisplayName = call.getRemoteDisplayName();
		if ((remoteDisplayName.length() < 1) && (mode != MODE_CS) && (peer != null)) remoteDisplayName = peer.getRemoteDisplayName();
step=9;
		// Participant and stream ids never come from the call, so each new object gets fresh
		// random ones unless parseXml supplied them already.
		if (participantId.length() < 1) participantId = Strings.formatId(UUID.randomUUID().toString());
		if (remoteParticipantId.length() < 1) remoteParticipantId = Strings.formatId(UUID.randomUUID().toString());
step=10;
		if (streamId.length() < 1) streamId = Strings.formatId(UUID.randomUUID().toString());
		if (remoteStreamId.length() < 1) remoteStreamId = Strings.formatId(UUID.randomUUID().toString());
step=11;
		// The time is taken once, so every associate-time element shares it and later calls keep
		// it.
		if (associateTime.length() < 1) associateTime = currentTimestamp();
step=12;
		if ((callId.length() < 1) && (mode == MODE_CS)) callId = call.callId;
		if ((callId.length() < 1) && (mode != MODE_CS) && (peer != null)) callId = peer.callId;
	}catch(Throwable t){engine.logError(2, "siprec Init "+AppSettings.intToString(step), t);}
	}

	/**
	 * GMT time as "yyyy-MM-dd" + "T" + "HHmmss", with no colons in the time part. If formatting
	 * throws, AppSettings's own time string is returned instead.
	 */
	public static String currentTimestamp() { 
		try {
			// one instant for both parts, formatted in GMT
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HHmmss");
			f.setTimeZone(TimeZone.getTimeZone("GMT"));
			return f.format(Calendar.getInstance().getTime());
		}
		catch(Throwable t){}
		return AppSettings.getDateTimeString();
	}

	String buildXml() {try{
		// The mode check only logs; the document is built in any mode.
		if (mode != MODE_SRC) {
			engine.log(3, "WARNING, siprec get xml not for SRC");
		}
		// Filling first gives each placeholder a value; a field with no source, such as
		// remoteSipSessionId outside CS and SRC, goes in as empty text.
		initialize();
		String s = "";
		s+="<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";
		s+="<recording xmlns='urn:ietf:params:xml:ns:recording:1'>\r\n";
		s+="	<datamode>complete</datamode>\r\n";
		s+="	<session session_id=\"PARAM_SESSIONID\">\r\n";
		s+="		<sipSessionID>PARAM_SIPSESSIONID;remote=PARAM_REMOTE_SIPSESSIONID</sipSessionID>\r\n";
		s+="		<sipCallID>PARAM_CALLID</sipCallID>\r\n";
		s+="	</session>\r\n";
//SRC
		s+="	<participant participant_id=\"PARAM_PARTICIPANTID\">\r\n";
		s+="		<nameID aor=\"PARAM_AOR\">\r\n";
		s+="			<name>PARAM_DISPLAYNAME</name>\r\n";
		s+="		</nameID>\r\n";
		s+="	</participant>\r\n";
//SRS
		s+="	<participant participant_id=\"PARAM_REMOTE_PARTICIPANTID\">\r\n";
		s+="		<nameID aor=\"PARAM_REMOTE_AOR\">\r\n";
		s+="			<name>PARAM_REMOTE_DISPLAYNAME</name>\r\n";
		s+="		</nameID>\r\n";
		s+="	</participant>\r\n";
//SRC
		s+="	<stream stream_id=\"PARAM_STREAMID\" session_id=\"PARAM_SESSIONID\">\r\n";
		s+="		<label>1</label>\r\n";
		s+="	</stream>\r\n";
//SRS
		s+="	<stream stream_id=\"PARAM_REMOTE_STREAMID\" session_id=\"PARAM_SESSIONID\">\r\n";
		s+="		<label>2</label>\r\n";
		s+="	</stream>\r\n";
		s+="	<sessionrecordingassoc session_id=\"PARAM_SESSIONID\">\r\n";
		s+="		<associate-time>PARAM_DATETIME</associate-time>\r\n";
		s+="	</sessionrecordingassoc>\r\n";
//SRC
		s+="	<participantsessionassoc participant_id=\"PARAM_PARTICIPANTID\" session_id=\"PARAM_SESSIONID\">\r\n";
		s+="		<associate-time>PARAM_DATETIME</associate-time>\r\n";
		s+="	</participantsessionassoc>\r\n";
//SRS
		s+="	<participantsessionassoc participant_id=\"PARAM_REMOTE_PARTICIPANTID\" session_id=\"PARAM_SESSIONID\">\r\n";
		s+="		<associate-time>PARAM_DATETIME</associate-time>\r\n";
		s+="	</participantsessionassoc>\r\n";
		// The two stream associations mirror each other: each participant sends its own stream and
		// receives the other's.
		s+="	<participantstreamassoc participant_id=\"PARAM_PARTICIPANTID\">\r\n";
		s+="		<send>PARAM_STREAMID</send>\r\n";
		s+="		<recv>PARAM_REMOTE_STREAMID</recv>\r\n";
		s+="	</participantstreamassoc>\r\n";
		s+="	<participantstreamassoc participant_id=\"PARAM_REMOTE_PARTICIPANTID\">\r\n";
		s+="		<send>PARAM_REMOTE_STREAMID</send>\r\n";
		s+="		<recv>PARAM_STREAMID</recv>\r\n";
		s+="	</participantstreamassoc>\r\n";
		s+="</recording>\r\n";
		// PARAM_SESSIONID and PARAM_DATETIME appear in several elements, so one value links the
		// session, the streams and the associations.
		s=engine.replaceText(s, "PARAM_DATETIME", associateTime);
		s=engine.replaceText(s, "PARAM_REMOTE_STREAMID", remoteStreamId);
		s=engine.replaceText(s, "PARAM_STREAMID", streamId);
		s=engine.replaceText(s, "PARAM_REMOTE_DISPLAYNAME", remoteDisplayName);
		s=engine.replaceText(s, "PARAM_DISPLAYNAME", displayName);
		s=engine.replaceText(s, "PARAM_REMOTE_PARTICIPANTID", remoteParticipantId);
		s=engine.replaceText(s, "PARAM_PARTICIPANTID", participantId);
		s=engine.replaceText(s, "PARAM_REMOTE_SIPSESSIONID", remoteSipSessionId);
		s=engine.replaceText(s, "PARAM_SIPSESSIONID", sipSessionId);
		s=engine.replaceText(s, "PARAM_SESSIONID", sessionId);
		s=engine.replaceText(s, "PARAM_REMOTE_AOR", remoteAor);
		s=engine.replaceText(s, "PARAM_AOR", aor);
		s=engine.replaceText(s, "PARAM_CALLID", callId);
		return s;
	}catch(Throwable t){engine.logError(2, "siprec GetXML", t);}
		return "";
	}

	/**
	 * Looks for a value by trying three patterns in order: a name= attribute ending at '>', a
	 * <name> element ending at '</', and a name= after a newline. When afterTag is given, the
	 * search starts after it. One quote is stripped from each end. Example: for '
	 * session_id="abc">' the first pattern gives "abc", and stripping leaves abc. orElse is
	 * returned for empty input or an empty result.
	 */
	String extractAttribute(String s, String afterTag, String name, String orElse) {
		if (s.length() < 1) return orElse;
		String value = "";
		if (afterTag.length() > 0) s = engine.substringAfter(s, afterTag, false);
		if (s.length() < 1) return orElse;
//" name="
		value = engine.substringBetween(s, " "+name+"=", ">", false).trim();
//"<name>"
		if (value.length() < 1) value = engine.substringBetween(s, "<"+name+">", "</", false).trim();
//"\nname="
		if (value.length() < 1) value = engine.substringBetween(s, "\n"+name+"=", ">", false).trim();
		if (value.length() < 1) return orElse;
		if ((value.length() > 0) && ((value.charAt(0) == '\'') || (value.charAt(0) == '"'))) value = value.substring(1);
		if ((value.length() > 0) && ((value.charAt(value.length()-1) == '\'') || (value.charAt(value.length()-1) == '"'))) value = value.substring(0, value.length()-1);
		value=value.trim();
		if (value.length() < 1) return orElse;
		return value;
	}

	/**
	 * Each lookup passes the current field as its fallback, so a value missing from the document
	 * keeps what the object already held.
	 */
	void parseXml(String xml) {
		try {
			if ((mode != MODE_SRS) && (mode != MODE_SRC)) {
				engine.log(3, "EVENT, (warn) siprec parse xml not for RS");
			}

// read the parameters sent by the recording source

			sessionId=extractAttribute(xml, "<session", "session_id", sessionId);

			String value="";
			value=extractAttribute(xml, "<session", "sipSessionID", sipSessionId);
			// A value such as X;remote=Y is split into the local and remote session ids; an empty
			// half leaves its field unchanged.
			if (value.contains(";remote=")) {
				String half="";
				half= engine.substringBefore(value, ";remote=", false).trim();
				if (half.length() > 0) sipSessionId = half;
				half= engine.substringAfter(value, ";remote=", false).trim();
				if (half.length() > 0) remoteSipSessionId = half;
			}
			else {
				if (value.length() > 0) sipSessionId = value;
			}

			String participantXml = "";

			// The first participant element supplies the local fields and the one after its
			// closing tag supplies the remote fields, so document order decides which side is
			// which.
			participantXml = " "+engine.substringBetween(xml, "<participant", "</participant>", false); 
			participantId = extractAttribute( participantXml, "", "participant_id", participantId);
			aor = extractAttribute( participantXml, "<nameID", "aor", aor);
			displayName = extractAttribute( participantXml, "<nameID", "name", displayName);

			String afterFirst=engine.substringAfter( xml, "</participant>", false); 
			participantXml = " "+engine.substringBetween(afterFirst, "<participant", "</participant>", false); 
			remoteParticipantId = extractAttribute( participantXml, "", "participant_id", remoteParticipantId);
			remoteAor = extractAttribute( participantXml, "<nameID", "aor", remoteAor);
			remoteDisplayName = extractAttribute( participantXml, "<nameID", "name", remoteDisplayName);

			value=extractAttribute( xml, "", "sipCallID", callId);
			// Only the part before ;remote= is kept as the call id.
			if (value.contains(";remote=")) {
				String half="";
				half= engine.substringBefore(value, ";remote=", false).trim();
				if (half.length() > 0) callId = half;
			}
			else {
				if (value.length() > 0) callId = value;
			}

			associateTime = extractAttribute( xml, "", "associate-time", associateTime);


		}catch(Throwable t){engine.logError(2, "siprec ParseXML", t);}
	}

	String buildNotification(String xml) {
		try{
		// Logs for any mode but SRS, yet still parses and returns the record.
		if (mode != MODE_SRS) {
			engine.log(3, "WARNING, siprec get notification not for SRS");
		}
		if (call == null) {
			engine.log(3, "WARNING, siprec no ep at init");
			return "";
		}
		parseXml(xml);

		// The field order is fixed: SRS, line, session id, call id, local sip session,
		// participant, aor and name, then the remote sip session, participant, aor and name, and
		// last the codec. Values are joined as they stand.
		return "SRS,"+AppSettings.intToString(call.line)+","+sessionId+","+callId+","+sipSessionId+","+participantId+","+aor+","+displayName+		","+		remoteSipSessionId+","+remoteParticipantId+","+remoteAor+","+remoteDisplayName+","+call.getCodec();
		}catch(Throwable t){engine.logError(2, "siprec ParseXML", t);}
		return "";
	}

	String describe() {
		if ((mode == MODE_SRS) || (mode == MODE_SRC)) {
			return "SIPREC: "+modeName()+",sent: "+AppSettings.intToString(bytesSent)+",recv: "+AppSettings.intToString(bytesRecv);
		}
		return "SIPREC: "+modeName();
	}
}
