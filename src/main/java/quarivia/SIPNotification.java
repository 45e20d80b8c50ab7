/*
 * Turns one comma-separated notification line into a typed object whose values are read through
 * getters. The static parse splits the line and pads the field array with "" up to PARSE_FIELDS
 * entries. It then picks a nested subclass by the first token and calls that subclass's Parse,
 * which sets notification_type, keeps the raw line and reads fields by fixed index. All subclasses
 * inherit the base fields common, notification_string, notification_type and line. Many subclasses
 * keep a raw code beside a range-checked copy, so the numeric getter stays within the declared
 * constants while the text getter can still show an unexpected value.
 */
package quarivia;

public class SIPNotification
{
	/**
	 * Settings object whose helpers (joinParams, the substring methods, parseBoolean) the Parse
	 * methods call. Every constructor sets it, and any Parse that uses one of those helpers needs
	 * it to be non-null.
	 */
	protected AppSettings common = null;
	/**
	 * Negative value kept apart from the per-type codes 0 to 34. No Parse here assigns it, but
	 * getNotificationTypeText still names it "ALL".
	 */
	public static final int NOTIFICATION_ALL = -2;
	/**
	 * Type reported by a bare SIPNotification, and by any object whose Parse has not run yet,
	 * because notification_type starts at this value.
	 */
	public static final int NOTIFICATION_INVALID = -1;
	/**
	 * Per-type codes run from 0 to 34 with no gaps. Each one needs a constant here, a case in
	 * getNotificationTypeText, a case in parse and a subclass whose Parse assigns it, so adding a
	 * type means touching all four places.
	 */
	public static final int NOTIFICATION_STATUS = 0;
	public static final int NOTIFICATION_CDR = 1;
	public static final int NOTIFICATION_LOG = 2;
	public static final int NOTIFICATION_EVENT = 3;
	public static final int NOTIFICATION_POPUP = 4;
	public static final int NOTIFICATION_LINE = 5;
	public static final int NOTIFICATION_REGISTER = 6;
	public static final int NOTIFICATION_PRESENCE = 7;
	public static final int NOTIFICATION_BLF = 8;
	public static final int NOTIFICATION_DTMF = 9;
	public static final int NOTIFICATION_INFO = 10;
	public static final int NOTIFICATION_USSD = 11;
	public static final int NOTIFICATION_CHAT = 12;
	public static final int NOTIFICATION_CHATREPORT = 13;
	public static final int NOTIFICATION_CHATCOMPOSING = 14;
	public static final int NOTIFICATION_START = 15;
	public static final int NOTIFICATION_STOP = 16;
	public static final int NOTIFICATION_SHOULDRESET = 17;
	public static final int NOTIFICATION_GROUP = 18;
	public static final int NOTIFICATION_VREC = 19;
	public static final int NOTIFICATION_PLAYREADY = 20;
	public static final int NOTIFICATION_SIP = 21;
	public static final int NOTIFICATION_BLOCK = 22;
	public static final int NOTIFICATION_VAD = 23;
	public static final int NOTIFICATION_RTPE = 24;
	public static final int NOTIFICATION_RTPT = 25;
	public static final int NOTIFICATION_RTPSTAT = 26;
	public static final int NOTIFICATION_CREDIT = 27;
	public static final int NOTIFICATION_RATING = 28;
	public static final int NOTIFICATION_MWI = 29;
	public static final int NOTIFICATION_SERVERCONTACTS = 30;
	public static final int NOTIFICATION_NEWUSER = 31;
	public static final int NOTIFICATION_ANSWER = 32;
	public static final int NOTIFICATION_VIDEO = 33;
	public static final int NOTIFICATION_SRS = 34;
	
	/**
	 * Whole input line exactly as handed to parse, with the type token and any surrounding spaces.
	 * It is not trimmed, even though the type lookup in parse trims its own copy of the token.
	 */
	protected String notification_string = "";
	/**
	 * Stays NOTIFICATION_INVALID until a subclass Parse overwrites it, which every Parse override
	 * does as its first step.
	 */
	protected int notification_type = NOTIFICATION_INVALID;
	/**
	 * Line number shared by the subclasses that expose getLine, with -1 as the starting value.
	 * Register passes 0 and VAD passes -2 as their parseInt defaults instead of -1.
	 */
	protected int line = -1;
	
	
	/**
	 * Returns the raw line, so printing a notification shows the wire text. An object that has not
	 * been parsed yields "".
	 */
	public String toString()
	{
		return notification_string;
	}
	
	/**
	* Returns {@link NOTIFICATION_INVALID}, {@link NOTIFICATION_STATUS}, {@link NOTIFICATION_CDR}, {@link NOTIFICATION_LOG},
	* {@link NOTIFICATION_EVENT}, {@link NOTIFICATION_POPUP}, {@link NOTIFICATION_LINE}, {@link NOTIFICATION_REGISTER}, {@link NOTIFICATION_PRESENCE},
	* {@link NOTIFICATION_BLF}, {@link NOTIFICATION_DTMF}, {@link NOTIFICATION_INFO}, {@link NOTIFICATION_USSD}, {@link NOTIFICATION_CHAT},
	* {@link NOTIFICATION_CHATREPORT}, {@link NOTIFICATION_CHATCOMPOSING}, {@link NOTIFICATION_START}, {@link NOTIFICATION_STOP}, {@link NOTIFICATION_SHOULDRESET},
	* {@link NOTIFICATION_GROUP}, {@link NOTIFICATION_VREC}, {@link NOTIFICATION_PLAYREADY}, {@link NOTIFICATION_SIP}, {@link NOTIFICATION_BLOCK},
	* {@link NOTIFICATION_VAD}, {@link NOTIFICATION_RTPE}, {@link NOTIFICATION_RTPT}, {@link NOTIFICATION_RTPSTAT}, {@link NOTIFICATION_CREDIT}, {@link NOTIFICATION_RATING},
	* {@link NOTIFICATION_MWI}, {@link NOTIFICATION_SERVERCONTACTS}, {@link NOTIFICATION_NEWUSER}, {@link NOTIFICATION_ANSWER}
	*
	* @return The numeric type of the notification.
	*/
	public int getNotificationType()
	{
		return notification_type;
	}
	
	/**
	 * Maps notification_type to its upper-case name; apart from INVALID and ALL, the names equal
	 * the tokens parse accepts. A code outside the table returns the default-branch text followed
	 * by AppSettings.intToString of the code, e.g. 99 gives that text plus intToString(99).
	 */
	public String getNotificationTypeText()
	{
		switch (notification_type)
		{
			case NOTIFICATION_INVALID:
				return "INVALID";
			case NOTIFICATION_ALL:
				return "ALL";
			case NOTIFICATION_STATUS:
				return "STATUS";
			case NOTIFICATION_CDR:
				return "CDR";
			case NOTIFICATION_LOG:
				return "LOG";
			case NOTIFICATION_EVENT:
				return "EVENT";
			case NOTIFICATION_POPUP:
				return "POPUP";
			case NOTIFICATION_LINE:
				return "LINE";
			case NOTIFICATION_REGISTER:
				return "REGISTER";
			case NOTIFICATION_PRESENCE:
				return "PRESENCE";
			case NOTIFICATION_BLF:
				return "BLF";
			case NOTIFICATION_DTMF:
				return "DTMF";
			case NOTIFICATION_INFO:
				return "INFO";
			case NOTIFICATION_USSD:
				return "USSD";
			case NOTIFICATION_CHAT:
				return "CHAT";
			case NOTIFICATION_CHATREPORT:
				return "CHATREPORT";
			case NOTIFICATION_CHATCOMPOSING:
				return "CHATCOMPOSING";
			case NOTIFICATION_START:
				return "START";
			case NOTIFICATION_STOP:
				return "STOP";
			case NOTIFICATION_SHOULDRESET:
				return "SHOULDRESET";
			case NOTIFICATION_GROUP:
				return "GROUP";
			case NOTIFICATION_VREC:
				return "VREC";
			case NOTIFICATION_PLAYREADY:
				return "PLAYREADY";
			case NOTIFICATION_SIP:
				return "SIP";
			case NOTIFICATION_BLOCK:
				return "BLOCK";
			case NOTIFICATION_VAD:
				return "VAD";
			case NOTIFICATION_RTPE:
				return "RTPE";
			case NOTIFICATION_RTPT:
				return "RTPT";
			case NOTIFICATION_RTPSTAT:
				return "RTPSTAT";
			case NOTIFICATION_CREDIT:
				return "CREDIT";
			case NOTIFICATION_RATING:
				return "RATING";
			case NOTIFICATION_MWI:
				return "MWI";
			case NOTIFICATION_SERVERCONTACTS:
				return "SERVERCONTACTS";
			case NOTIFICATION_NEWUSER:
				return "NEWUSER";
			case NOTIFICATION_ANSWER:
				return "ANSWER";
			case NOTIFICATION_VIDEO:
				return "VIDEO";
			case NOTIFICATION_SRS:
				return "SRS";
			default:
				return "UNKNWON"+AppSettings.intToString(notification_type);
		}
	}
	
	/**
	 * Used when no settings object is passed. Java also runs this constructor implicitly before
	 * every subclass constructor, so AppSettings.getInstance() is called even when a subclass is
	 * built with its own _common, which then replaces the value.
	 */
	protected SIPNotification()
	{
		common = AppSettings.getInstance();
	}
	
	/**
	 * Base form taking an explicit settings object. The subclass constructors do not call it; they
	 * assign common themselves after the implicit no-argument base constructor has run.
	 */
	protected SIPNotification(AppSettings _common)
	{
		common = _common;
	}
	
	/**
	 * No-op hook that each subclass overrides. parse calls it with the untrimmed line and a field
	 * array of at least PARSE_FIELDS entries, with index 0 holding the type token, so overrides
	 * read index 1 and up without length checks. A bare SIPNotification stays INVALID with an
	 * empty raw string.
	 */
	protected void Parse(String _notification_string, String[] notify_param) {}
	
	/** Fields every Parse may index: Video reads up to [26]. */
	static final int PARSE_FIELDS = 27;
	
	/** Parses one "TYPE,field,..." line (empty fields kept, padded with ""); null for null/empty input or an unknown type. */
	static SIPNotification parse(AppSettings common, String line)
	{
		// Null and "" return null before any split. Any other string yields at least one element
		// from split, so f[0] below always exists. For example, "," splits into two empty fields;
		// the blank token matches no case, and the result is null.
		if (line == null || line.isEmpty()) return null;
		// Limit -1 keeps trailing empty fields, so "DTMF,2," gives three elements. An empty field
		// at the end stays as "" instead of being dropped.
		String[] f = line.split(",", -1);
		// Grows the array to 27 entries, or keeps its length when the line already has more
		// fields. For "LINE,3", f has 2 elements and p gets 27, with indexes 2 to 26 still null at
		// this point.
		String[] p = java.util.Arrays.copyOf(f, Math.max(f.length, PARSE_FIELDS));
		// Replaces the padded nulls with "", so Parse code can call equalsIgnoreCase, startsWith
		// or length on any index below PARSE_FIELDS. When f already has 27 or more elements, the
		// range is empty and nothing changes.
		java.util.Arrays.fill(p, f.length, p.length, "");
		// Only the lookup key is trimmed and upper-cased, using Locale.ROOT so the mapping does
		// not depend on the default locale. " chat" selects Chat, but p[0] and the line handed to
		// Parse keep the original spelling.
		SIPNotification n = switch (f[0].trim().toUpperCase(java.util.Locale.ROOT))
		{
			case "STATUS" -> new Status(common);
			case "CDR" -> new CDR(common);
			case "LOG" -> new Log(common);
			case "EVENT" -> new Event(common);
			case "POPUP" -> new Popup(common);
			case "LINE" -> new Line(common);
			case "REGISTER" -> new Register(common);
			case "PRESENCE" -> new Presence(common);
			case "BLF" -> new BLF(common);
			case "DTMF" -> new DTMF(common);
			case "INFO" -> new INFO(common);
			case "USSD" -> new USSD(common);
			case "CHAT" -> new Chat(common);
			case "CHATREPORT" -> new ChatReport(common);
			case "CHATCOMPOSING" -> new ChatComposing(common);
			case "START" -> new Start(common);
			case "STOP" -> new Stop(common);
			case "SHOULDRESET" -> new ShouldReset(common);
			case "GROUP" -> new Group(common);
			case "VREC" -> new Vrec(common);
			case "PLAYREADY" -> new PlayReady(common);
			case "SIP" -> new SIP(common);
			case "BLOCK" -> new Block(common);
			case "VAD" -> new VAD(common);
			case "RTPE" -> new RTPE(common);
			case "RTPT" -> new RTPT(common);
			case "RTPSTAT" -> new RTPStat(common);
			case "CREDIT" -> new Credit(common);
			case "RATING" -> new Rating(common);
			case "MWI" -> new MWI(common);
			case "SERVERCONTACTS" -> new ServerContacts(common);
			// The token NEWUSER builds NewContact, whose Parse assigns NOTIFICATION_NEWUSER.
			case "NEWUSER" -> new NewContact(common);
			case "ANSWER" -> new Answer(common);
			case "VIDEO" -> new Video(common);
			case "SRS" -> new SRS(common);
			// An unrecognised token returns null without throwing, so callers of parse must check
			// for null.
			default -> null;
		};
		// Parse receives the original, untrimmed line as the raw string and the padded p, never
		// the shorter f.
		if (n != null) n.Parse(line, p);
		return n;
	}
	
	/**
	 * Reads twelve fixed fields: line, session id, call id, then a SIP session id, user id, aor
	 * and name for side 1, the same four for side 2, and finally a codec.
	 */
	public static class SRS extends SIPNotification
	{
		protected String session_id = "";
		protected String sip_callid = "";
		protected String sipsessionid1 = "";
		protected String userid1 = "";
		protected String aor1 = "";
		protected String name1 = "";
		protected String sipsessionid2 = "";
		protected String userid2 = "";
		protected String aor2 = "";
		protected String name2 = "";
		protected String codec = "";
		
		protected SRS()
		{
			common = AppSettings.getInstance();
		}
		
		protected SRS(AppSettings _common)
		{
			common = _common;
		}
		
		public int getLine()
		{
			return line;
		}
		
		public String getSessionID()
		{
			return session_id;
		}
		
		public String getCallID()
		{
			return sip_callid;
		}
		
		public String getSIPSessionID1()
		{
			return sipsessionid1;
		}
		
		public String getUserID1()
		{
			return userid1;
		}
		
		public String getAOR1()
		{
			return aor1;
		}
		
		public String getName1()
		{
			return name1;
		}
		
		public String getSIPSessionID2()
		{
			return sipsessionid2;
		}
		
		public String getUserID2()
		{
			return userid2;
		}
		
		public String getAOR2()
		{
			return aor2;
		}
		
		public String getName2()
		{
			return name2;
		}
		
		public String getCodec()
		{
			return codec;
		}
		
		/**
		 * Fields 1 to 12 are read one per index with no joining, so a comma inside any value
		 * shifts every later field. Missing trailing fields come back as "" from the padding in
		 * parse, and the line passes -1 as its parseInt default.
		 */
		protected void Parse(String _notification_string, String[] notify_param)
		{
			notification_type = NOTIFICATION_SRS;
			notification_string = _notification_string;
			
			line = AppSettings.parseInt(notify_param[1], -1);
			session_id = notify_param[2];
			sip_callid = notify_param[3];
			sipsessionid1 = notify_param[4];
			userid1 = notify_param[5];
			aor1 = notify_param[6];
			name1 = notify_param[7];
			sipsessionid2 = notify_param[8];
			userid2 = notify_param[9];
			aor2 = notify_param[10];
			name2 = notify_param[11];
			codec = notify_param[12];
		}
	}
	
	public static class Video extends SIPNotification
	{
		/**
		 * Derived by Parse from the case-insensitive text of field 1; the text itself stays in
		 * startstop_text.
		 */
		public static final int VIDEO_UNKNOWN = 0;
		public static final int VIDEO_START = 1;
		public static final int VIDEO_STOP = 2;
		
		/**
		 * Stream kinds for type. A value outside 0..6 is reported as TYPE_UNKNOWN by getType but
		 * keeps its number in getTypeText.
		 */
		public static final int TYPE_UNKNOWN = 0;
		public static final int TYPE_CACHE = 1;
		public static final int TYPE_PLAY = 2;
		public static final int TYPE_REC = 3;
		public static final int TYPE_SCREEN = 4;
		public static final int TYPE_PREVIEW_DIRECT = 5;
		public static final int TYPE_PREVIEW_STREAM = 6;
		
		protected int startstop = 0;
		protected String startstop_text = "";
		protected int type = 0;
		/**
		 * Raw value of field 2, kept so that getTypeText can show an out-of-range code.
		 */
		protected int type_orig = 0;
		protected String reason = "";
		protected String ip = "";
		protected int port = -1;
		protected String codec = "";
		protected int payload = -1;
		protected int quality = -1;
		protected int bandwidth = -1;
		protected int max_bandwidth = -1;
		protected int fps = -1;
		protected int max_fps = -1;
		protected int width = -1;
		protected int height = -1;
		protected int profilelevelid = -1;
		protected String profile = "";
		protected String pixelfmt = "";
		protected String level = "";
		protected String packetization_mode = "";
		protected String sprop = "";
		protected String srtp_alg = "";
		protected String srtp_key = "";
		protected String srtp_remotekey = "";
		protected String device = "";
		protected String fmtp = "";
		
		protected Video()
		{
			common = AppSettings.getInstance();
		}
		
		protected Video(AppSettings _common)
		{
			common = _common;
		}
		
		public int getStartOrStop()
		{
			return startstop;
		}
		
		public String getStartOrStopText()
		{
			return startstop_text;
		}
		
		public int getType()
		{
			return type;
		}
		
		/**
		 * Switches on type_orig rather than the clamped type. So -1 (the parseInt default) or 9
		 * each return "unknown" followed by intToString of that number, while getType returns 0
		 * for both.
		 */
		public String getTypeText()
		{
			switch (type_orig)
			{
				case TYPE_CACHE:
					return "caching";
				case TYPE_PLAY:
					return "playback";
				case TYPE_REC:
					return "record";
				case TYPE_SCREEN:
					return "record_screen";
				case TYPE_PREVIEW_DIRECT:
					return "preview_direct";
				case TYPE_PREVIEW_STREAM:
					return "preview_stream";
				case TYPE_UNKNOWN:
					return "unknown";
				default:
					return "unknown"+AppSettings.intToString(type_orig);
			}
		}
		
		public int getLine()
		{
			return line;
		}
		
		public String getReason()
		{
			return reason;
		}
		
		public String getIp()
		{
			return ip;
		}
		
		public int getPort()
		{
			return port;
		}
		
		public String getCodec()
		{
			return codec;
		}
		
		public int getPayload()
		{
			return payload;
		}
		
		public int getQuality()
		{
			return quality;
		}
		
		public int getBw()
		{
			return bandwidth;
		}
		
		public int getMaxBw()
		{
			return max_bandwidth;
		}
		
		public int getFps()
		{
			return fps;
		}
		
		public int getMaxFps()
		{
			return max_fps;
		}
		
		public int getWidth()
		{
			return width;
		}
		
		public int getHeight()
		{
			return height;
		}
		
		public int getProfilelevelid()
		{
			return profilelevelid;
		}
		
		public String getProfile()
		{
			return profile;
		}
		
		public String getPixelfmt()
		{
			return pixelfmt;
		}
		
		public String getLevel()
		{
			return level;
		}
		
		public String getPm()
		{
			return packetization_mode;
		}
		
		public String getSprop()
		{
			return sprop;
		}
		
		public String getSrtpAlg()
		{
			return srtp_alg;
		}
		
		public String getSrtpKey()
		{
			return srtp_key;
		}
		
		public String getSrtpRemoteKey()
		{
			return srtp_remotekey;
		}
		
		public String getDevice()
		{
			return device;
		}
		
		public String getFmtp()
		{
			return fmtp;
		}
		
		/**
		 * Reads every index from 1 to 26, the highest index any Parse in this class uses, which is
		 * what PARSE_FIELDS = 27 covers. Numeric fields pass -1 as their parseInt default; string
		 * fields are stored verbatim.
		 */
		protected void Parse(String _notification_string, String[] notify_param)
		{
			notification_type = NOTIFICATION_VIDEO;
			notification_string = _notification_string;
			
			startstop_text = notify_param[1];
			type_orig = AppSettings.parseInt(notify_param[2], -1);
			line = AppSettings.parseInt(notify_param[3], -1);
			reason = notify_param[4];
			ip = notify_param[5];
			port = AppSettings.parseInt(notify_param[6], -1);
			codec = notify_param[7];
			payload = AppSettings.parseInt(notify_param[8], -1);
			quality = AppSettings.parseInt(notify_param[9], -1);
			bandwidth = AppSettings.parseInt(notify_param[10], -1);
			max_bandwidth = AppSettings.parseInt(notify_param[11], -1);
			fps = AppSettings.parseInt(notify_param[12], -1);
			max_fps = AppSettings.parseInt(notify_param[13], -1);
			width = AppSettings.parseInt(notify_param[14], -1);
			height = AppSettings.parseInt(notify_param[15], -1);
			profilelevelid = AppSettings.parseInt(notify_param[16], -1);
			profile = notify_param[17];
			pixelfmt = notify_param[18];
			level = notify_param[19];
			packetization_mode = notify_param[20];
			sprop = notify_param[21];
			srtp_alg = notify_param[22];
			srtp_key = notify_param[23];
			srtp_remotekey = notify_param[24];
			device = notify_param[25];
			fmtp = notify_param[26];
			
			// Matching ignores case, so "Start" and "START" both give VIDEO_START. Empty or any
			// other text gives VIDEO_UNKNOWN.
			if (startstop_text.equalsIgnoreCase("START"))
			{
				startstop = VIDEO_START;
			}
			else if (startstop_text.equalsIgnoreCase("STOP"))
			{
				startstop = VIDEO_STOP;
			}
			else
			{
				startstop = VIDEO_UNKNOWN;
			}
			
			// The clamp runs after type_orig is stored, so both views exist. Field "4" gives type
			// 4 (TYPE_SCREEN), while field "8" gives type 0 and type_orig stays 8.
			type = type_orig;
			if ((type < TYPE_UNKNOWN) || (type > TYPE_PREVIEW_STREAM)) type = TYPE_UNKNOWN;
		}
	}
	
	/**
	 * Splits a free-text reply into a result part and a request part by searching for marker words
	 * rather than by field position.
	 */
	public static class Answer extends SIPNotification
	{
		protected String text = "";
		protected String request = "";
		protected String answer = "";
		
		protected Answer()
		{
			common = AppSettings.getInstance();
		}
		
		protected Answer(AppSettings _common)
		{
			common = _common;
		}
		
		public String getText()
		{
			return text;
		}
		
		public String getRequest()
		{
			return request;
		}
		
		public String getResult()
		{
			return answer;
		}
		
		protected void Parse(String _notification_string, String[] notify_param)
		{
			notification_type = NOTIFICATION_ANSWER;
			notification_string = _notification_string;
			
			// The whole payload from field 1 on is rebuilt with joinParams first, because the
			// markers and their values may span several comma-separated fields.
			text = common.joinParams(notify_param, 1);
			
			// The result starts after the ",RESULT:" marker. Its end is then looked for with
			// progressively looser markers, ", REQUEST:", then ", REQUEST", then "REQUEST", then
			// ", ", taking the first that occurs. When "RESULT:" is absent, the whole trimmed text
			// becomes the answer.
			if (text.contains("RESULT:"))
			{
				answer = common.substringAfter(text, ",RESULT:", false).trim();
				if (answer.contains(", REQUEST:")) answer = common.substringBefore(answer, ", REQUEST:", false).trim();
				else if (answer.contains(", REQUEST")) answer = common.substringBefore(answer, ", REQUEST", false).trim();
				else if (answer.contains("REQUEST")) answer = common.substringBefore(answer, "REQUEST", false).trim();
				else if (answer.contains(", ")) answer = common.substringBefore(answer, ", ", false).trim();
			}
			else answer = text.trim();
			
			// The request is taken after ", REQUEST:" when present, otherwise after a bare
			// "REQUEST:"; because the first marker contains the second, the comma form wins when
			// both occur. Its end is the first of ",EOFANSWER", "EOFANSWER" or "," checked in that
			// order. Without any request marker, request is "".
			if (text.contains(", REQUEST:"))
			{
				request = common.substringAfter(text, ", REQUEST:", false).trim();
				if (request.contains(",EOFANSWER")) request = common.substringBefore(request, ",EOFANSWER", false).trim();
				else if (request.contains("EOFANSWER")) request = common.substringBefore(request, "EOFANSWER", false).trim();
				else if (request.contains(",")) request = common.substringBefore(request, ",", false).trim();
			}
			else if (text.contains("REQUEST:"))
			{
				request = common.substringAfter(text, "REQUEST:", false).trim();
				if (request.contains(",EOFANSWER")) request = common.substringBefore(request, ",EOFANSWER", false).trim();
				else if (request.contains("EOFANSWER")) request = common.substringBefore(request, "EOFANSWER", false).trim();
				else if (request.contains(",")) request = common.substringBefore(request, ",", false).trim();
			}
			else request = "";
			
			
		}
	}
	
	public static class NewContact extends SIPNotification
	{
		protected String username = "";
		protected String displayname = "";
		
		protected NewContact()
		{
			common = AppSettings.getInstance();
		}
		
		protected NewContact(AppSettings _common)
		{
			common = _common;
		}
		
		public String getUsername()
		{
			return username;
		}
		
		public String getDisplayname()
		{
			return displayname;
		}
		
		/**
		 * Field 1 is the user name taken as one field. The display name is built by joinParams
		 * from field 2 on, so a name containing commas is reassembled from several fields.
		 */
		protected void Parse(String _notification_string, String[] notify_param)
		{
			notification_type = NOTIFICATION_NEWUSER;
			notification_string = _notification_string;
			
			username = notify_param[1];
			displayname = common.joinParams(notify_param, 2);
			
			// "_BASE64_" is eight characters, which is why substring(8) removes exactly the
			// prefix. If Strings.decodeBase64 throws, the empty catch leaves the text with the
			// prefix already stripped, not the original value.
			if (displayname.startsWith("_BASE64_"))
			{
				displayname = displayname.substring(8);
				
				try
				{
					displayname = Strings.decodeBase64(displayname);
				}
				catch (Throwable e) {}
			}
		}
	}
	
	public static class MWI extends SIPNotification
	{
		public static final int ENUM_VAL1 = 0;
		public static final int ENUM_VAL2 = 1;
		
		protected boolean has_message = false;
		protected String vmnumber = "";
		protected String to = "";
		protected int count = 0;
		protected String message = "";
		
		protected MWI()
		{
			common = AppSettings.getInstance();
		}
		
		protected MWI(AppSettings _common)
		{
			common = _common;
		}
		
		public boolean getHasMessage()
		{
			return has_message;
		}
		
		public String getVMNumber()
		{
			return vmnumber;
		}
		
		public String getTo()
		{
			return to;
		}
		
		public int getCount()
		{
			return count;
		}
		
		public String getMessage()
		{
			return message;
		}
		
		/**
		 * Field 1 is parsed as a boolean with false as the default, and field 4 as a count with 0
		 * as the default. vmnumber and to are single fields, while everything from field 5 on is
		 * joined into message.
		 */
		protected void Parse(String _notification_string, String[] notify_param)
		{
			notification_type = NOTIFICATION_MWI;
			notification_string = _notification_string;
			
			has_message = common.parseBoolean(notify_param[1], false);
			vmnumber = notify_param[2];
			to = notify_param[3];
			count = AppSettings.parseInt(notify_param[4], 0);
			message = common.joinParams(notify_param, 5);
		}
	}
	
	public static class ServerContacts extends SIPNotification
	{
		protected String text = "";
		
		protected ServerContacts()
		{
			common = AppSettings.getInstance();
		}
		
		protected ServerContacts(AppSettings _common)
		{
			common = _common;
		}
		
		public String getText()
		{
			return text;
		}
		
		/**
		 * Keeps only the payload from field 1 on, built by joinParams; the type token at index 0
		 * is left out.
		 */
		protected void Parse(String _notification_string, String[] notify_param)
		{
			notification_type = NOTIFICATION_SERVERCONTACTS;
			notification_string = _notification_string;
			
			text = common.joinParams(notify_param, 1);
		}
	}
	
	public static class Rating extends SIPNotification
	{
		protected String text = "";
		
		protected Rating()
		{
			common = AppSettings.getInstance();
		}
		
		protected Rating(AppSettings _common)
		{
			common = _common;
		}
		
		public String getText()
		{
			return text;
		}
		
		/**
		 * Same shape as ServerContacts: text is joinParams of field 1 onward, with no further
		 * splitting.
		 */
		protected void Parse(String _notification_string, String[] notify_param)
		{
			notification_type = NOTIFICATION_RATING;
			notification_string = _notification_string;
			
			text = common.joinParams(notify_param, 1);
		}
	}
	
	public static class Credit extends SIPNotification
	{
		protected String text = "";
		
		protected Credit()
		{
			common = AppSettings.getInstance();
		}
		
		protected Credit(AppSettings _common)
		{
			common = _common;
		}
		
		public String getText()
		{
			return text;
		}
		
		/**
		 * Same shape again: the joined payload from field 1 is stored as text and nothing is
		 * parsed out of it.
		 */
		protected void Parse(String _notification_string, String[] notify_param)
		{
			notification_type = NOTIFICATION_CREDIT;
			notification_string = _notification_string;
			
			text = common.joinParams(notify_param, 1);
		}
	}
	
	public static class RTPStat extends SIPNotification
	{
		public static final int QUALITY_UNKNOWN = -1;
		public static final int QUALITY_NO = 0;
		public static final int QUALITY_LOWEST = 1;
		public static final int QUALITY_LOW = 2;
		public static final int QUALITY_MEDIUM = 3;
		public static final int QUALITY_HIGH = 4;
		public static final int QUALITY_HIGHEST = 5;
		
		/**
		 * Clamped copy of quality_orig, kept within -1..5.
		 */
		protected int quality = QUALITY_UNKNOWN;
		protected int quality_orig = QUALITY_UNKNOWN;
		protected long sent = 0;
		protected long rec = 0;
		protected long issues = 0;
		protected long loss = 0;
		
		protected RTPStat()
		{
			common = AppSettings.getInstance();
		}
		
		protected RTPStat(AppSettings _common)
		{
			common = _common;
		}
		
		public int getQuality()
		{
			return quality;
		}
		
		/**
		 * Uses quality_orig, so a reported 7 gives "unknown" followed by intToString(7), while
		 * getQuality returns -1.
		 */
		public String getQualityText()
		{
			switch (quality_orig)
			{
				case QUALITY_NO:
					return "no";
				case QUALITY_LOWEST:
					return "very bad";
				case QUALITY_LOW:
					return "bad";
				case QUALITY_MEDIUM:
					return "medium";
				case QUALITY_HIGH:
					return "good";
				case QUALITY_HIGHEST:
					return "excellent";
				case QUALITY_UNKNOWN:
					return "unknown";
				default:
					return "unknown"+AppSettings.intToString(quality_orig);
			}
		}
		
		public long getSent()
		{
			return sent;
		}
		
		public long getRec()
		{
			return rec;
		}
		
		public long getIssues()
		{
			return issues;
		}
		
		public long getLoss()
		{
			return loss;
		}
		
		/**
		 * Field 1 is the quality code. Fields 2 to 5 are counters read as long with 0 as the
		 * default, so a missing counter reads as zero rather than as unknown.
		 */
		protected void Parse(String _notification_string, String[] notify_param)
		{
			notification_type = NOTIFICATION_RTPSTAT;
			notification_string = _notification_string;
			
			quality_orig = AppSettings.parseInt(notify_param[1], QUALITY_UNKNOWN);
			sent = AppSettings.parseLong(notify_param[2], 0L);
			rec = AppSettings.parseLong(notify_param[3], 0L);
			issues = AppSettings.parseLong(notify_param[4], 0L);
			loss = AppSettings.parseLong(notify_param[5], 0L);
			
			// The range includes QUALITY_UNKNOWN itself, so -1 passes unchanged. For example, 3
			// stays QUALITY_MEDIUM, while 6 or -5 become -1.
			quality = quality_orig;
			if ((quality < QUALITY_UNKNOWN) || (quality > QUALITY_HIGHEST)) quality = QUALITY_UNKNOWN;
		}
	}
	
	public static class RTPT extends SIPNotification
	{
		public static final int PTT_UNKNOWN = -1;
		public static final int PTT_OFF = 0;
		public static final int PTT_ON = 1;
		public static final int PTT_ON_COUPLING = 2;
		public static final int PTT_ON_PRIORITY = 3;
		public static final int PTT_ON_EMERGENCY = 4;
		
		protected int type = PTT_UNKNOWN;
		protected int type_orig = PTT_UNKNOWN;
		protected boolean SQU = false;
		protected int id = 0;
		protected String sfield = "";
		protected boolean SCT = false;
		protected boolean VF = false;
		protected String extension = "";
		
		protected RTPT()
		{
			common = AppSettings.getInstance();
		}
		
		protected RTPT(AppSettings _common)
		{
			common = _common;
		}
		
		public int getLine()
		{
			return line;
		}
		
		public int getType()
		{
			return type;
		}
		
		public String getTypeText()
		{
			switch (type_orig)
			{
				case PTT_OFF:
					return "OFF";
				case PTT_ON:
					return "ON";
				case PTT_ON_COUPLING:
					return "COUPLING";
				case PTT_ON_PRIORITY:
					return "PRIORITY";
				case PTT_ON_EMERGENCY:
					return "EMERGENCY";
				case PTT_UNKNOWN:
					return "unknown";
				default:
					return "unknown"+AppSettings.intToString(type_orig);
			}
		}
		
		public boolean getSQU()
		{
			return SQU;
		}
		
		public int getID()
		{
			return id;
		}
		
		public boolean getSCT()
		{
			return SCT;
		}
		
		public boolean getVF()
		{
			return VF;
		}
		
		public String getExtension()
		{
			return extension;
		}
		
		/**
		 * Field 1 is the line and field 2 the type code. Fields 3, 5 and 6 are boolean flags
		 * defaulting to false, field 4 is an id defaulting to 0, and everything from field 7 on is
		 * joined into extension.
		 */
		protected void Parse(String _notification_string, String[] notify_param)
		{
			notification_type = NOTIFICATION_RTPT;
			notification_string = _notification_string;
			
			line = AppSettings.parseInt(notify_param[1], -1);
			type_orig = AppSettings.parseInt(notify_param[2], PTT_UNKNOWN);
			SQU = common.parseBoolean(notify_param[3], false);
			id = AppSettings.parseInt(notify_param[4], 0);
			SCT = common.parseBoolean(notify_param[5], false);
			VF = common.parseBoolean(notify_param[6], false);
			extension = common.joinParams(notify_param, 7);
			
			// Keeps type within -1..4. For example, 2 stays PTT_ON_COUPLING, while 5 becomes
			// PTT_UNKNOWN; getTypeText, which reads type_orig, still shows the 5.
			type = type_orig;
			if ((type < PTT_UNKNOWN) || (type > PTT_ON_EMERGENCY)) type = PTT_UNKNOWN;
		}
	}
	
	public static class RTPE extends SIPNotification
	{
		protected int profile = 0;
		protected String extension = "";
		
		protected RTPE()
		{
			common = AppSettings.getInstance();
		}
		
		protected RTPE(AppSettings _common)
		{
			common = _common;
		}
		
		public int getLine()
		{
			return line;
		}
		
		public int getProfile()
		{
			return profile;
		}
		
		public String getExtension()
		{
			return extension;
		}
		
		/**
		 * Line comes from field 1 and profile from field 2 with 0 as the default. The rest, from
		 * field 3 on, is joined into extension.
		 */
		protected void Parse(String _notification_string, String[] notify_param)
		{
			notification_type = NOTIFICATION_RTPE;
			notification_string = _notification_string;
			
			line = AppSettings.parseInt(notify_param[1], -1);
			profile = AppSettings.parseInt(notify_param[2], 0);
			extension = common.joinParams(notify_param, 3);
		}
	}
	
	public static class VAD extends SIPNotification
	{
		protected String parameters = "";
		protected boolean local_vad = false;
		protected long local_avg = -1;
		protected long local_max = -1;
		protected boolean local_speaking = false;
		protected boolean remote_vad = false;
		protected long remote_avg = -1;
		protected long remote_max = -1;
		protected boolean remote_speaking = false;
		
		protected VAD()
		{
			common = AppSettings.getInstance();
		}
		
		protected VAD(AppSettings _common)
		{
			common = _common;
		}
		
		public int getLine()
		{
			return line;
		}
		
		public String getParameters()
		{
			return parameters;
		}
		
		public boolean getLocalValid()
		{
			return local_vad;
		}
		
		public long getLocalAvg()
		{
			return local_avg;
		}
		
		public long getLocalMax()
		{
			return local_max;
		}
		
		public boolean getLocalSpeaking()
		{
			return local_speaking;
		}
		
		public boolean getRemoteValid()
		{
			return remote_vad;
		}
		
		public long getRemoteAvg()
		{
			return remote_avg;
		}
		
		public long getRemoteMax()
		{
			return remote_max;
		}
		
		public boolean getRemoteSpeaking()
		{
			return remote_speaking;
		}
		
		protected void Parse(String _notification_string, String[] notify_param)
		{
			notification_type = NOTIFICATION_VAD;
			notification_string = _notification_string;
			
			// Unlike the other Parse methods, every value comes from the single field 1, a
			// space-separated list of "key: value" pairs. A space is appended so that the last
			// value also has a closing space for substringBetween to end at.
			String p = notify_param[1]+" ";
			// Line passes -2 as its parseInt default rather than the -1 used elsewhere. The
			// boolean keys default to false and the numeric levels to -1.
			line = AppSettings.parseInt(common.substringBetween(p, "line: ", " ", false).trim(), -2);
			local_vad = common.parseBoolean(common.substringBetween(p, "local_vad: ", " ", false).trim(), false);
			local_avg = AppSettings.parseLong(common.substringBetween(p, "local_avg: ", " ", false).trim(), -1L);
			local_max = AppSettings.parseLong(common.substringBetween(p, "local_max: ", " ", false).trim(), -1L);
			local_speaking = common.parseBoolean(common.substringBetween(p, "local_speaking: ", " ", false).trim(), false);
			remote_vad = common.parseBoolean(common.substringBetween(p, "remote_vad: ", " ", false).trim(), false);
			remote_avg = AppSettings.parseLong(common.substringBetween(p, "remote_avg: ", " ", false).trim(), -1L);
			remote_max = AppSettings.parseLong(common.substringBetween(p, "remote_max: ", " ", false).trim(), -1L);
			remote_speaking = common.parseBoolean(common.substringBetween(p, "remote_speaking: ", " ", false).trim(), false);
		}
	}
	
	public static class Block extends SIPNotification
	{
		public static final int TYPE_UNKNOWN = 0;
		public static final int TYPE_BLACKLIST = 1;
		public static final int TYPE_WHITELIST = 2;
		
		protected int type = TYPE_UNKNOWN;
		protected int type_orig = TYPE_UNKNOWN;
		protected String typetext = "";
		protected String message = "";
		
		protected Block()
		{
			common = AppSettings.getInstance();
		}
		
		protected Block(AppSettings _common)
		{
			common = _common;
		}
		
		public int getType()
		{
			return type;
		}
		
		public String getTypeText()
		{
			switch (type_orig)
			{
				case TYPE_BLACKLIST:
					return "blacklist";
				case TYPE_WHITELIST:
					return "whitelist";
				case TYPE_UNKNOWN:
					return "unknown";
				default:
					return "unknown"+AppSettings.intToString(type_orig);
			}
		}
		
		public String getMessage()
		{
			return message;
		}
		
		/**
		 * Type code comes from field 1, and the message is joined from field 2 on.
		 */
		protected void Parse(String _notification_string, String[] notify_param)
		{
			notification_type = NOTIFICATION_BLOCK;
			notification_string = _notification_string;
			
			type_orig = AppSettings.parseInt(notify_param[1], TYPE_UNKNOWN);
			message = common.joinParams(notify_param, 2);
			
			// Keeps type within 0..2. For example, 3 becomes TYPE_UNKNOWN, while getTypeText,
			// which reads type_orig, returns "unknown" followed by intToString(3).
			type = type_orig;
			if ((type < TYPE_UNKNOWN) || (type > TYPE_WHITELIST)) type = TYPE_UNKNOWN;
		}
	}
	
	public static class SIP extends SIPNotification
	{
		public static final int DIRECTION_UNKNOWN = 0;
		public static final int DIRECTION_OUT = 1;
		public static final int DIRECTION_IN = 2;
		
		protected int direction = DIRECTION_UNKNOWN;
		protected String direction_text = "";
		protected String address = "";
		protected String message = "";
		
		protected SIP()
		{
			common = AppSettings.getInstance();
		}
		
		protected SIP(AppSettings _common)
		{
			common = _common;
		}
		
		public int getDirection()
		{
			return direction;
		}
		
		public String getDirectionText()
		{
			return direction_text;
		}
		
		public String getAddress()
		{
			return address;
		}
		
		public String getMessage()
		{
			return message;
		}
		
		/**
		 * Field 1 is the direction text and field 2 the address. The message is rebuilt with
		 * joinParams from field 3 on, because the comma split in parse also cuts at every comma
		 * inside the message text.
		 */
		protected void Parse(String _notification_string, String[] notify_param)
		{
			notification_type = NOTIFICATION_SIP;
			notification_string = _notification_string;
			
			direction_text = notify_param[1];
			address = notify_param[2];
			message = common.joinParams(notify_param, 3);
			
			// Only "in" and "out" are recognised, in any case; anything else gives
			// DIRECTION_UNKNOWN. The text as given stays in direction_text for getDirectionText.
			if (direction_text.equalsIgnoreCase("in"))
				direction = DIRECTION_IN;
			else if (direction_text.equalsIgnoreCase("out"))
				direction = DIRECTION_OUT;
			else
				direction = DIRECTION_UNKNOWN;
		}
	}
	
	public static class PlayReady extends SIPNotification
	{
		protected String callid = "";
		
		protected PlayReady()
		{
			common = AppSettings.getInstance();
		}
		
		protected PlayReady(AppSettings _common)
		{
			common = _common;
		}
		
		public int getLine()
		{
			return line;
		}
		
		public String getCallID()
		{
			return callid;
		}
		
		/**
		 * Line comes from field 1 and the call id from field 2; no other fields are read.
		 */
		protected void Parse(String _notification_string, String[] notify_param)
		{
			notification_type = NOTIFICATION_PLAYREADY;
			notification_string = _notification_string;
			
			line = AppSettings.parseInt(notify_param[1], -1);
			callid = notify_param[2];
		}
	}
	
	public static class Vrec extends SIPNotification
	{
		public static final int STAGE_DISABLED = 0;
		public static final int STAGE_INIT = 1;
		public static final int STAGE_SAVING = 2;
		public static final int STAGE_SAVED = 3;
		public static final int STAGE_FAILED = 4;
		public static final int STAGE_UNKNWON = 5;
		
		public static final int TYPE_UNKNOWN = 0;
		public static final int TYPE_FILE = 1;
		public static final int TYPE_FTP = 2;
		public static final int TYPE_HTTP = 3;
		public static final int TYPE_SERVER = 4;
		public static final int TYPE_SIPREC = 5;
		
		public static final int SOURCE_USER = 0;
		public static final int SOURCE_SIPREC = 1;
		public static final int SOURCE_AUTO = 2;
		public static final int SOURCE_UNKNOWN = 3;
		
		/**
		 * Clamped stage within 0..5, where 5 is the STAGE_UNKNWON marker.
		 */
		protected int stage = STAGE_UNKNWON;
		protected int stage_orig = STAGE_UNKNWON;
		protected int type = TYPE_UNKNOWN;
		protected int type_orig = TYPE_UNKNOWN;
		protected String path = "";
		protected String reason = "";
		protected int source = SOURCE_UNKNOWN;
		protected String source_text = "";
		
		protected Vrec()
		{
			common = AppSettings.getInstance();
		}
		
		protected Vrec(AppSettings _common)
		{
			common = _common;
		}
		
		public int getLine()
		{
			return line;
		}
		
		public int getStatus()
		{
			return stage;
		}
		
		/**
		 * Reads stage_orig, so 9 gives "unknown" followed by intToString(9), while getStatus
		 * returns 5.
		 */
		public String getStatusText()
		{
			switch (stage_orig)
			{
				case STAGE_DISABLED:
					return "disabled";
				case STAGE_INIT:
					return "init";
				case STAGE_SAVING:
					return "saving";
				case STAGE_SAVED:
					return "saved";
				case STAGE_FAILED:
					return "failed";
				case STAGE_UNKNWON:
					return "unknown";
				default:
					return "unknown"+AppSettings.intToString(stage_orig);
			}
		}
		
		public int getType()
		{
			return type;
		}
		
		public String getTypeText()
		{
			switch (type_orig)
			{
				case TYPE_FTP:
					return "ftp";
				case TYPE_FILE:
					return "file";
				case TYPE_HTTP:
					return "http";
				case TYPE_SERVER:
					return "server";
				case TYPE_SIPREC:
					return "siprec";
				case TYPE_UNKNOWN:
					return "unknown";
				default:
					return "unknown"+AppSettings.intToString(type_orig);
			}
		}
		
		public String getPath()
		{
			return path;
		}
		
		public String getReason()
		{
			return reason;
		}
		
		public int getSource()
		{
			return source;
		}
		
		public String getSourceText()
		{
			return source_text;
		}
		
		/**
		 * Field 1 is the line, 2 the stage code, 3 the storage type code, 4 the path, 5 the reason
		 * and 6 the source text. Both codes pass their unknown constants as the parseInt default.
		 */
		protected void Parse(String _notification_string, String[] notify_param)
		{
			notification_type = NOTIFICATION_VREC;
			notification_string = _notification_string;
			
			line = AppSettings.parseInt(notify_param[1], -1);
			stage_orig = AppSettings.parseInt(notify_param[2], STAGE_UNKNWON);
			type_orig = AppSettings.parseInt(notify_param[3], TYPE_UNKNOWN);
			path = notify_param[4];
			reason = notify_param[5];
			source_text = notify_param[6];
			
			// Stage clamps to 5 and type clamps to 0, each into the range its constants cover. The
			// raw values stay in the _orig fields for the text getters.
			stage = stage_orig;
			if ((stage < STAGE_DISABLED) || (stage > STAGE_UNKNWON)) stage = STAGE_UNKNWON;
			type = type_orig;
			if ((type < TYPE_UNKNOWN) || (type > TYPE_SIPREC)) type = TYPE_UNKNOWN;
			
			// Source text is matched case-insensitively against USER, SIPREC and AUTO; anything
			// else, including "", gives SOURCE_UNKNOWN.
			if (source_text.equalsIgnoreCase("USER"))
				source = SOURCE_USER;
			else if (source_text.equalsIgnoreCase("SIPREC"))
				source = SOURCE_SIPREC;
			else if (source_text.equalsIgnoreCase("AUTO"))
				source = SOURCE_AUTO;
			else
				source = SOURCE_UNKNOWN;
		}
	}
	
	public static class Group extends SIPNotification
	{
		protected String peers = "";
		
		protected Group()
		{
			common = AppSettings.getInstance();
		}
		
		protected Group(AppSettings _common)
		{
			common = _common;
		}
		
		public int getLine()
		{
			return line;
		}
		
		public String getPeers()
		{
			return peers;
		}
		
		/**
		 * Line comes from field 1, and peers from field 2 as one unsplit string.
		 */
		protected void Parse(String _notification_string, String[] notify_param)
		{
			notification_type = NOTIFICATION_GROUP;
			notification_string = _notification_string;
			
			line = AppSettings.parseInt(notify_param[1], -1);
			peers = notify_param[2];
		}
	}
	
	public static class ShouldReset extends SIPNotification
	{
		protected String reason = "";
		
		protected ShouldReset()
		{
			common = AppSettings.getInstance();
		}
		
		protected ShouldReset(AppSettings _common)
		{
			common = _common;
		}
		
		public String getReason()
		{
			return reason;
		}
		
		/**
		 * Only field 1 is kept, as the reason.
		 */
		protected void Parse(String _notification_string, String[] notify_param)
		{
			notification_type = NOTIFICATION_SHOULDRESET;
			notification_string = _notification_string;
			
			reason = notify_param[1];
		}
	}
	
	public static class Stop extends SIPNotification
	{
		public static final int STOP_API = 0;
		public static final int STOP_SIP = 1;
		
		protected int what = STOP_API;
		protected String whattext_orig = "";
		protected String whattext = "";
		
		protected Stop()
		{
			common = AppSettings.getInstance();
		}
		
		protected Stop(AppSettings _common)
		{
			common = _common;
		}
		
		public int getWhat()
		{
			return what;
		}
		
		/**
		 * Switches on what, which Parse leaves at 0 or 1. So numeric input "1" reports "sip", not
		 * the raw text kept in whattext_orig.
		 */
		public String getWhatText()
		{
			switch (what)
			{
				case STOP_API:
					return "api";
				case STOP_SIP:
					return "sip";
				default:
					return whattext_orig;
			}
		}
		
		protected void Parse(String _notification_string, String[] notify_param)
		{
			notification_type = NOTIFICATION_STOP;
			notification_string = _notification_string;
			
			// Field 1 may be a name or a number: "api" and "sip" match in any case, otherwise the
			// text is parsed as a number and anything but 0 or 1 becomes STOP_API. Traces: "SIP"
			// gives 1, "1" gives 1, "7" gives 0, and "" gives the STOP_API default.
			whattext_orig = notify_param[1];
			if (whattext_orig.equalsIgnoreCase("api"))
				what = STOP_API;
			else if (whattext_orig.equalsIgnoreCase("sip"))
				what = STOP_SIP;
			else
			{
				what = AppSettings.parseInt(whattext_orig, STOP_API);
				if ((what != STOP_API) && (what != STOP_SIP)) what = STOP_API;
			}
		}
	}
	
	public static class Start extends SIPNotification
	{
		public static final int START_API = 0;
		public static final int START_SIP = 1;
		
		protected int what = START_API;
		protected String whattext_orig = "";
		protected String whattext = "";
		
		protected Start()
		{
			common = AppSettings.getInstance();
		}
		
		protected Start(AppSettings _common)
		{
			common = _common;
		}
		
		public int getWhat()
		{
			return what;
		}
		
		/**
		 * Same rule as in Stop: after Parse, what holds 0 or 1, so the result is "api" or "sip"
		 * even when the field was numeric.
		 */
		public String getWhatText()
		{
			switch (what)
			{
				case START_API:
					return "api";
				case START_SIP:
					return "sip";
				default:
					return whattext_orig;
			}
		}
		
		protected void Parse(String _notification_string, String[] notify_param)
		{
			notification_type = NOTIFICATION_START;
			notification_string = _notification_string;
			
			// Name first, then number: "Sip" gives START_SIP, "0" gives START_API, and "3" or "x"
			// end at START_API through the range check or the parseInt default.
			whattext_orig = notify_param[1];
			if (whattext_orig.equalsIgnoreCase("api"))
				what = START_API;
			else if (whattext_orig.equalsIgnoreCase("sip"))
				what = START_SIP;
			else
			{
				what = AppSettings.parseInt(whattext_orig, START_API);
				if ((what != START_API) && (what != START_SIP)) what = START_API;
			}
		}
	}
	
	/**
	 * Call record with fixed fields. The disconnect party is kept both as parsed number and as
	 * original text.
	 */
	public static class CDR extends SIPNotification
	{
		public static final int DISCBY_NOTSET = 0;
		public static final int DISCBY_LOCAL = 1;
		public static final int DISCBY_REMOTE = 2;
		public static final int DISCBY_UNKNOWN = 3;
		
		protected String peername = "";
		protected String caller = "";
		protected String called = "";
		protected String peeraddress = "";
		protected long connecttime = 0;
		protected long duration = 0;
		/**
		 * Raw text of field 8, which getDiscPartyText returns for codes outside 0..3.
		 */
		protected String discparty_orig = "";
		protected int discparty = DISCBY_NOTSET;
		protected String discreason = "";
		
		protected CDR()
		{
			common = AppSettings.getInstance();
		}
		
		protected CDR(AppSettings _common)
		{
			common = _common;
		}
		
		public int getLine()
		{
			return line;
		}
		
		public String getPeer()
		{
			return peername;
		}
		
		public String getCaller()
		{
			return caller;
		}
		
		public String getCalled()
		{
			return called;
		}
		
		public String getPeerAddress()
		{
			return peeraddress;
		}
		
		public long getConnectTime()
		{
			return connecttime;
		}
		
		public long getDuration()
		{
			return duration;
		}
		
		public int getDiscParty()
		{
			return discparty;
		}
		
		public String getDiscReason()
		{
			return discreason;
		}
		
		/**
		 * Switches on the unclamped discparty and, for other values, returns the original field
		 * text. For example, a field of "5" returns "5".
		 */
		public String getDiscPartyText()
		{
			switch (discparty)
			{
				case DISCBY_LOCAL:
					return "local";
				case DISCBY_REMOTE:
					return "remote";
				case DISCBY_UNKNOWN:
					return "unknown";
				case DISCBY_NOTSET:
					return "not set";
				default:
					return discparty_orig;
			}
		}
		
		/**
		 * Field layout: 1 line, 2 peer name, 3 caller, 4 called, 5 peer address, 6 connect time
		 * and 7 duration as long with 0 as default, 8 disconnect party code, 9 reason. The reason
		 * is one field and is not joined.
		 */
		protected void Parse(String _notification_string, String[] notify_param)
		{
			notification_type = NOTIFICATION_CDR;
			notification_string = _notification_string;
			
			line = AppSettings.parseInt(notify_param[1], -1);
			peername = notify_param[2];
			caller = notify_param[3];
			called = notify_param[4];
			peeraddress = notify_param[5];
			connecttime = AppSettings.parseLong(notify_param[6], 0L);
			duration = AppSettings.parseLong(notify_param[7], 0L);
			discparty_orig = notify_param[8];
			// No range check follows, so getDiscParty can return any number parseInt produces.
			discparty = AppSettings.parseInt(discparty_orig, DISCBY_NOTSET);
			discreason = notify_param[9];
		}
	}
	
	public static class ChatComposing extends SIPNotification
	{
		public static final int STATUS_UNKNOWN = 0;
		public static final int STATUS_TYPING = 1;
		public static final int STATUS_IDLE = 2;
		
		protected int status = STATUS_UNKNOWN;
		protected String peername = "";
		protected String statustext = "";
		protected String statustext_orig = "";
		
		protected ChatComposing()
		{
			common = AppSettings.getInstance();
		}
		
		protected ChatComposing(AppSettings _common)
		{
			common = _common;
		}
		
		public int getLine()
		{
			return line;
		}
		
		public int getStatus()
		{
			return status;
		}
		
		public String getPeer()
		{
			return peername;
		}
		
		/**
		 * Parse does not range-check status, so any code other than 0, 1 or 2 reaches the default
		 * branch and returns the raw field text; for example, "7" returns "7".
		 */
		public String getStatusText()
		{
			switch (status)
			{
				case STATUS_IDLE:
					return "idle";
				case STATUS_TYPING:
					return "typing";
				case STATUS_UNKNOWN:
					return "unknown";
				default:
					return statustext_orig;
			}
		}
		
		/**
		 * Field 1 is the line and field 2 the peer. Field 3 is the composing status, parsed as a
		 * number with STATUS_UNKNOWN as the default and also kept as text.
		 */
		protected void Parse(String _notification_string, String[] notify_param)
		{
			notification_type = NOTIFICATION_CHATCOMPOSING;
			notification_string = _notification_string;
			
			line = AppSettings.parseInt(notify_param[1], -1);
			peername = notify_param[2];
			statustext_orig = notify_param[3];
			
			status = AppSettings.parseInt(statustext_orig, STATUS_UNKNOWN);
		}
	}
	
	public static class ChatReport extends SIPNotification
	{
		public static final int STATUS_UNKNOWN = -1;
		public static final int STATUS_INIT = 0;
		public static final int STATUS_SENDING = 1;
		public static final int STATUS_SENT = 2;
		public static final int STATUS_FAILED = 3;
		public static final int STATUS_QUEUED = 4;
		
		protected int status = STATUS_UNKNOWN;
		protected String peername = "";
		protected String statustext = "";
		protected String group = "";
		protected String md5 = "";
		protected int id = -1;
		
		protected ChatReport()
		{
			common = AppSettings.getInstance();
		}
		
		protected ChatReport(AppSettings _common)
		{
			common = _common;
		}
		
		public int getLine()
		{
			return line;
		}
		
		public int getStatus()
		{
			return status;
		}
		
		public String getStatusText()
		{
			return statustext;
		}
		
		public String getPeer()
		{
			return peername;
		}
		
		public String getGroup()
		{
			return group;
		}
		
		public String getMD5()
		{
			return md5;
		}
		
		public int getID()
		{
			return id;
		}
		
		/**
		 * Field 1 is the line, 2 the peer, 3 the numeric status, 4 its text as sent, 5 the group,
		 * and 6 is stored verbatim in md5. Field 7 is a numeric id with -1 as the default.
		 */
		protected void Parse(String _notification_string, String[] notify_param)
		{
			notification_type = NOTIFICATION_CHATREPORT;
			notification_string = _notification_string;
			
			line = AppSettings.parseInt(notify_param[1], -1);
			peername = notify_param[2];
			status = AppSettings.parseInt(notify_param[3], STATUS_UNKNOWN);
			statustext = notify_param[4];
			group = notify_param[5];
			md5 = notify_param[6];
			id = AppSettings.parseInt(notify_param[7], -1);
			
			// The range -1..4 includes STATUS_UNKNOWN, so 5 or -3 becomes -1, while statustext
			// keeps whatever text field 4 carried.
			if ((status < STATUS_UNKNOWN) || (status > STATUS_QUEUED)) status = STATUS_UNKNOWN;
		}
	}
	
	/**
	 * Chat message whose body may carry an encoding prefix and, inside it, group and multipart
	 * prefixes that Parse peels off in a fixed order.
	 */
	public static class Chat extends SIPNotification
	{
		protected String peername = "";
		protected String text = "";
		protected String msg = "";
		protected String group = "";
		/**
		 * Stays -1, with total 0, unless the body carries a MULTIPART: prefix.
		 */
		protected int multipart_current = -1;
		protected int multipart_total = 0;
		protected int id = -1;
		
		protected Chat()
		{
			common = AppSettings.getInstance();
		}
		
		protected Chat(AppSettings _common)
		{
			common = _common;
		}
		
		public int getLine()
		{
			return line;
		}
		
		public String getPeer()
		{
			return peername;
		}
		
		public String getText()
		{
			return text;
		}
		
		public String getMsg()
		{
			return msg;
		}
		
		public String getGroup()
		{
			return group;
		}
		
		public int getMultiparCurrent()
		{
			return multipart_current;
		}
		
		public int getMultiparTotal()
		{
			return multipart_total;
		}
		
		public int getID()
		{
			return id;
		}
		
		protected void Parse(String _notification_string, String[] notify_param)
		{
			notification_type = NOTIFICATION_CHAT;
			notification_string = _notification_string;
			
			line = AppSettings.parseInt(notify_param[1], -1);
			
			//when enabled, a message id precedes the peer name
			int offset = 0;
			// When AppSettings.chatIdMode is above 0, field 2 is a numeric message id and every
			// later field moves right by one; otherwise id stays -1 and the peer is field 2. For
			// example, with the mode on, "CHAT,1,42,peer1,hi" gives id 42, peer peer1 and text hi.
			if (AppSettings.chatIdMode > 0)
			{
				id = AppSettings.parseInt(notify_param[2], -1);
				offset = 1;
			}
			
			peername = notify_param[2+offset];
			// text keeps the raw field value, while msg below holds the decoded body with its
			// prefixes removed.
			text = notify_param[3+offset];
			
			// msg is trimmed before the prefix tests, so leading spaces do not hide "_BASE64_".
			msg = text.trim();
			// Decoding runs before the GROUP and MULTIPART checks, so those prefixes may sit
			// inside the encoded body. If decoding fails, msg keeps the text without the
			// eight-character prefix.
			if (msg.startsWith("_BASE64_"))
			{
				msg = msg.substring(8);
				
				try
				{
					msg = Strings.decodeBase64(msg);
				}
				catch (Throwable e) {}
			}
			
			// "GROUP:" is six characters and "MULTIPART:" ten, matching the substring offsets.
			// Because the group prefix is checked first, a grouped multipart body is expected as
			// GROUP:name:MULTIPART:current/total:body. A body that starts with MULTIPART: and then
			// GROUP: leaves the group text inside msg.
			if (msg.startsWith("GROUP:"))
			{
				msg = msg.substring(6);
				group = common.substringBefore(msg, ":", false).trim();
				msg = common.substringAfter(msg, ":", false).trim();
			}
			
			if (msg.startsWith("MULTIPART:"))
			{
				msg = msg.substring(10);
				String counts = common.substringBefore(msg, ":", false).trim();
				msg = common.substringAfter(msg, ":", false).trim();
				
				// The counts token is split at "/" into current and total, which pass -1 and 0 as
				// parseInt defaults, matching the fields' starting values.
				String current = common.substringBefore(counts, "/", false).trim();
				String total = common.substringAfter(counts, "/", false).trim();
				
				multipart_current = AppSettings.parseInt(current, -1);
				multipart_total = AppSettings.parseInt(total, 0);
			}
		}
	}
	
	public static class USSD extends SIPNotification
	{
		public static final int USSD_UNKNOWN = -1;
		public static final int USSD_FAILED = 0;
		public static final int USSD_SENT = 1;
		public static final int USSD_RECEIVED = 2;
		
		protected int status = USSD_UNKNOWN;
		protected String statustext = "";
		protected String text = "";
		
		protected USSD()
		{
			common = AppSettings.getInstance();
		}
		
		protected USSD(AppSettings _common)
		{
			common = _common;
		}
		
		public int getLine()
		{
			return line;
		}
		
		public int getStatus()
		{
			return status;
		}
		
		public String getStatusText()
		{
			return statustext;
		}
		
		public String getText()
		{
			return text;
		}
		
		/**
		 * Field 1 is the line, and field 2 is a numeric status also kept as text; the text is
		 * joined from field 3 on. The status is not range-checked, so getStatus returns a value
		 * such as 5 as is.
		 */
		protected void Parse(String _notification_string, String[] notify_param)
		{
			notification_type = NOTIFICATION_USSD;
			notification_string = _notification_string;
			
			line = AppSettings.parseInt(notify_param[1], -1);
			statustext = notify_param[2];
			text = common.joinParams(notify_param, 3);
			
			status = AppSettings.parseInt(statustext, USSD_UNKNOWN);
		}
	}
	
	public static class INFO extends SIPNotification
	{
		public static final int INFO_UNKNOWN = 0;
		public static final int INFO_ERROR = 1;
		public static final int INFO_WARNING = 2;
		public static final int INFO_OK = 3;
		public static final int INFO_REC = 4;
		
		protected int type = INFO_UNKNOWN;
		protected String typetext = "";
		protected String peername = "";
		protected String text = "";
		
		protected INFO()
		{
			common = AppSettings.getInstance();
		}
		
		protected INFO(AppSettings _common)
		{
			common = _common;
		}
		
		public int getLine()
		{
			return line;
		}
		
		public int getType()
		{
			return type;
		}
		
		public String getTypeText()
		{
			return typetext;
		}
		
		public String getPeer()
		{
			return peername;
		}
		
		public String getText()
		{
			return text;
		}
		
		/**
		 * Field order differs from most classes here: the type word comes in field 1 and the line
		 * in field 2, then the peer in field 3, with the text joined from field 4 on.
		 */
		protected void Parse(String _notification_string, String[] notify_param)
		{
			notification_type = NOTIFICATION_INFO;
			notification_string = _notification_string;
			
			typetext = notify_param[1];
			line = AppSettings.parseInt(notify_param[2], -1);
			peername = notify_param[3];
			text = common.joinParams(notify_param, 4);
			
			// Matching ignores case. Any word other than REC, OK, WARNING or ERROR gives
			// INFO_UNKNOWN, while typetext keeps the original word.
			if (typetext.equalsIgnoreCase("REC"))
				type = INFO_REC;
			else if (typetext.equalsIgnoreCase("OK"))
				type = INFO_OK;
			else if (typetext.equalsIgnoreCase("WARNING"))
				type = INFO_WARNING;
			else if (typetext.equalsIgnoreCase("ERROR"))
				type = INFO_ERROR;
			else
				type = INFO_UNKNOWN;
		}
	}
	
	public static class DTMF extends SIPNotification
	{
		protected String msg = "";
		
		protected DTMF()
		{
			common = AppSettings.getInstance();
		}
		
		protected DTMF(AppSettings _common)
		{
			common = _common;
		}
		
		public int getLine()
		{
			return line;
		}
		
		public String getMsg()
		{
			return msg;
		}
		
		/**
		 * Line comes from field 1, and msg from field 2 as one string.
		 */
		protected void Parse(String _notification_string, String[] notify_param)
		{
			notification_type = NOTIFICATION_DTMF;
			notification_string = _notification_string;
			
			line = AppSettings.parseInt(notify_param[1], -1);
			msg = notify_param[2];
		}
	}
	
	public static class BLF extends SIPNotification
	{
		public static final int DIR_UNDEFINED = 0;
		public static final int DIR_OUT = 1;
		public static final int DIR_IN = 2;
		
		public static final int STATUS_TRYING = 0;
		public static final int STATUS_PROCEEDING = 1;
		public static final int STATUS_EARLY = 2;
		public static final int STATUS_CONFIRMED = 3;
		public static final int STATUS_TERMINATED = 4;
		public static final int STATUS_UNKNOWN = 5;
		public static final int STATUS_FAILED = 6;
		
		protected int status = STATUS_UNKNOWN;
		protected int direction = DIR_UNDEFINED;
		protected String directiontext = "";
		protected String statustext = "";
		protected String peerusrname = "";
		protected String callid = "";
		
		protected BLF()
		{
			common = AppSettings.getInstance();
		}
		
		protected BLF(AppSettings _common)
		{
			common = _common;
		}
		
		public int getStatus()
		{
			return status;
		}
		
		public int getDirecton()
		{
			return direction;
		}
		
		public String getDirectionText()
		{
			return directiontext;
		}
		
		public String getStatusText()
		{
			return statustext;
		}
		
		public String getPeer()
		{
			return peerusrname;
		}
		
		public String getCallid()
		{
			return callid;
		}
		
		/**
		 * Field 1 is the peer user name, 2 the direction word, 3 the state word and 4 the call id.
		 * Both words are kept as text and also mapped to codes.
		 */
		protected void Parse(String _notification_string, String[] notify_param)
		{
			notification_type = NOTIFICATION_BLF;
			notification_string = _notification_string;
			
			peerusrname = notify_param[1];
			directiontext = notify_param[2];
			statustext = notify_param[3];
			callid = notify_param[4];
			
			// Seven state words are recognised, case-insensitively. "unknown" and any unrecognised
			// word both give STATUS_UNKNOWN.
			if (statustext.equalsIgnoreCase("trying"))
				status = STATUS_TRYING;
			else if (statustext.equalsIgnoreCase("proceeding"))
				status = STATUS_PROCEEDING;
			else if (statustext.equalsIgnoreCase("early"))
				status = STATUS_EARLY;
			else if (statustext.equalsIgnoreCase("confirmed"))
				status = STATUS_CONFIRMED;
			else if (statustext.equalsIgnoreCase("terminated"))
				status = STATUS_TERMINATED;
			else if (statustext.equalsIgnoreCase("unknown"))
				status = STATUS_UNKNOWN;
			else if (statustext.equalsIgnoreCase("failed"))
				status = STATUS_FAILED;
			else
				status = STATUS_UNKNOWN;
			
			// "initiator" maps to DIR_OUT and "receiver" to DIR_IN. "undefined" and anything else
			// give DIR_UNDEFINED.
			if (directiontext.equalsIgnoreCase("undefined"))
				direction = DIR_UNDEFINED;
			else if (directiontext.equalsIgnoreCase("initiator"))
				direction = DIR_OUT;
			else if (directiontext.equalsIgnoreCase("receiver"))
				direction = DIR_IN;
			else
				direction = DIR_UNDEFINED;
		}
	}
	
	private static class Invalid extends SIPNotification
	{
		public static final int DEFAULT_VALUE = 0;
		public static final int ALT_VALUE = 1;
		
		protected int kind = DEFAULT_VALUE;
		protected String text = "";
		
		protected Invalid()
		{
			common = AppSettings.getInstance();
		}
		
		protected Invalid(AppSettings _common)
		{
			common = _common;
		}
		
		public int getLine()
		{
			return line;
		}
		
		public int getKind()
		{
			return kind;
		}
		
		public String getText()
		{
			return text;
		}

		/**
		 * Sets NOTIFICATION_INVALID yet still stores the raw line, a line number from field 1 and
		 * text from field 2.
		 */
		protected void Parse(String _notification_string, String[] notify_param)
		{
			notification_type = NOTIFICATION_INVALID;
			notification_string = _notification_string;
			
			line = AppSettings.parseInt(notify_param[1], -1);
			text = notify_param[2];
		}
	}
	
	/**
	 * Presence record whose status code is derived from two free-text fields by word matching,
	 * with the display name optionally encoded.
	 */
	public static class Presence extends SIPNotification
	{
		public static final int PRESENCE_UNKNOWN = 0;
		public static final int PRESENCE_OFFLINE = 1;
		public static final int PRESENCE_DND = 2;
		public static final int PRESENCE_AWAY = 3;
		public static final int PRESENCE_BUSY = 4;
		public static final int PRESENCE_ONLINE = 5;
		public static final int PRESENCE_PENDING = 6;
		
		protected int status = PRESENCE_UNKNOWN;
		protected String statustext = "";
		protected String details = "";
		protected String peername = "";
		protected String displayname = "";
		protected String email = "";
		
		protected Presence()
		{
			common = AppSettings.getInstance();
		}
		
		protected Presence(AppSettings _common)
		{
			common = _common;
		}
		
		public int getStatus()
		{
			return status;
		}
		
		public String getStatusText()
		{
			return statustext;
		}
		
		public String getDetails()
		{
			return details;
		}
		
		public String getPeer()
		{
			return peername;
		}
		
		public String getPeerDisplayname()
		{
			return displayname;
		}
		
		public String getEmail()
		{
			return email;
		}

		protected void Parse(String _notification_string, String[] notify_param)
		{
			notification_type = NOTIFICATION_PRESENCE;
			notification_string = _notification_string;
			
			// Field 1 is the peer, 2 the status text, 3 the details, 4 the display name and 5 the
			// email; each is a single field.
			peername = notify_param[1];
			statustext = notify_param[2];
			details = notify_param[3];
			displayname = notify_param[4];
			email = notify_param[5];
			
			// Status is derived in passes: exact match on details, exact match on the status text,
			// substring match on the lower-cased status text, substring match on lower-cased
			// details, and finally PRESENCE_UNKNOWN. The first match wins. So details "Busy" with
			// status text "Available" gives BUSY, and details "" with status text "Away (lunch)"
			// gives AWAY in the third pass. In the substring passes, order also matters: "closed"
			// is tested before "close".
			if(details.equalsIgnoreCase("CallMe"))
			{
				status = PRESENCE_ONLINE;
			}
			else if(details.equalsIgnoreCase("Available"))
			{
				status = PRESENCE_ONLINE;
			}
			else if(details.equalsIgnoreCase("Open"))
			{
				status = PRESENCE_ONLINE;
			}
			else if(details.equalsIgnoreCase("Pending"))
			{
				status = PRESENCE_PENDING;
			}
			else if(details.equalsIgnoreCase("Other"))
			{
				status = PRESENCE_UNKNOWN;
			}
			else if(details.equalsIgnoreCase("CallForward"))
			{
				status = PRESENCE_BUSY;
			}
			else if(details.equalsIgnoreCase("CallSetup"))
			{
				status = PRESENCE_BUSY;
			}
			else if(details.equalsIgnoreCase("Speaking"))
			{
				status = PRESENCE_BUSY;
			}
			else if(details.equalsIgnoreCase("Busy"))
			{
				status = PRESENCE_BUSY;
			}
			else if(details.equalsIgnoreCase("Idle"))
			{
				status = PRESENCE_AWAY;
			}
			else if(details.equalsIgnoreCase("DoNotDisturb"))
			{
				status = PRESENCE_DND;
			}
			else if(details.equalsIgnoreCase("DND"))
			{
				status = PRESENCE_DND;
			}
			else if(details.equalsIgnoreCase("Unknown"))
			{
				status = PRESENCE_UNKNOWN;
			}
			else if(details.equalsIgnoreCase("Away"))
			{
				status = PRESENCE_AWAY;
			}
			else if(details.equalsIgnoreCase("Offline"))
			{
				status = PRESENCE_OFFLINE;
			}
			else if(details.equalsIgnoreCase("Closed"))
			{
				status = PRESENCE_OFFLINE;
			}
			else if(details.equalsIgnoreCase("Close"))
			{
				status = PRESENCE_OFFLINE;
			}
			else if(details.equalsIgnoreCase("Unreacheable"))
			{
				status = PRESENCE_OFFLINE;
			}
			else if(details.equalsIgnoreCase("Unregistered"))
			{
				status = PRESENCE_OFFLINE;
			}
			else if(details.equalsIgnoreCase("Unregister"))
			{
				status = PRESENCE_OFFLINE;
			}
			else if(details.equalsIgnoreCase("Invisible"))
			{
				status = PRESENCE_OFFLINE;
			}
			else if (details.equalsIgnoreCase("Exists"))
			{
				status = PRESENCE_ONLINE;
			}
			else if (details.equalsIgnoreCase("NotExists"))
			{
				status = PRESENCE_UNKNOWN;
			}
			else if (details.equalsIgnoreCase("Unknown"))
			{
				status = PRESENCE_UNKNOWN;
			}
			else if (details.equalsIgnoreCase("Not Set"))
			{
				status = PRESENCE_UNKNOWN;
			}		
			else if(statustext.equalsIgnoreCase("CallMe"))
			{
				status = PRESENCE_ONLINE;
			}
			else if(statustext.equalsIgnoreCase("Available"))
			{
				status = PRESENCE_ONLINE;
			}
			else if(statustext.equalsIgnoreCase("Open"))
			{
				status = PRESENCE_ONLINE;
			}
			else if(statustext.equalsIgnoreCase("Pending"))
			{
				status = PRESENCE_PENDING;
			}
			else if(statustext.equalsIgnoreCase("Other"))
			{
				status = PRESENCE_UNKNOWN;
			}
			else if(statustext.equalsIgnoreCase("CallForward"))
			{
				status = PRESENCE_BUSY;
			}
			else if(statustext.equalsIgnoreCase("CallSetup"))
			{
				status = PRESENCE_BUSY;
			}
			else if(statustext.equalsIgnoreCase("Speaking"))
			{
				status = PRESENCE_BUSY;
			}
			else if(statustext.equalsIgnoreCase("Busy"))
			{
				status = PRESENCE_BUSY;
			}
			else if(statustext.equalsIgnoreCase("Idle"))
			{
				status = PRESENCE_AWAY;
			}
			else if(statustext.equalsIgnoreCase("DoNotDisturb"))
			{
				status = PRESENCE_DND;
			}
			else if(statustext.equalsIgnoreCase("DND"))
			{
				status = PRESENCE_DND;
			}
			else if(statustext.equalsIgnoreCase("Unknown"))
			{
				status = PRESENCE_UNKNOWN;
			}
			else if(statustext.equalsIgnoreCase("Away"))
			{
				status = PRESENCE_AWAY;
			}
			else if(statustext.equalsIgnoreCase("Offline"))
			{
				status = PRESENCE_OFFLINE;
			}
			else if(statustext.equalsIgnoreCase("Closed"))
			{
				status = PRESENCE_OFFLINE;
			}
			else if(statustext.equalsIgnoreCase("Close"))
			{
				status = PRESENCE_OFFLINE;
			}
			else if(statustext.equalsIgnoreCase("Unreacheable"))
			{
				status = PRESENCE_OFFLINE;
			}
			else if(statustext.equalsIgnoreCase("Unregistered"))
			{
				status = PRESENCE_OFFLINE;
			}
			else if(statustext.equalsIgnoreCase("Unregister"))
			{
				status = PRESENCE_OFFLINE;
			}
			else if(statustext.equalsIgnoreCase("Invisible"))
			{
				status = PRESENCE_OFFLINE;
			}
			else if (statustext.equalsIgnoreCase("Exists"))
			{
				status = PRESENCE_ONLINE;
			}
			else if (statustext.equalsIgnoreCase("NotExists"))
			{
				status = PRESENCE_UNKNOWN;
			}
			else if (statustext.equalsIgnoreCase("Unknown"))
			{
				status = PRESENCE_UNKNOWN;
			}
			else if (statustext.equalsIgnoreCase("Not Set"))
			{
				status = PRESENCE_UNKNOWN;
			}
			else if(statustext.toLowerCase().contains("callme"))
			{
				status = PRESENCE_ONLINE;
			}
			else if(statustext.toLowerCase().contains("available"))
			{
				status = PRESENCE_ONLINE;
			}
			else if(statustext.toLowerCase().contains("open"))
			{
				status = PRESENCE_ONLINE;
			}
			else if(statustext.toLowerCase().contains("pending"))
			{
				status = PRESENCE_PENDING;
			}
			else if(statustext.toLowerCase().contains("other"))
			{
				status = PRESENCE_UNKNOWN;
			}
			else if(statustext.toLowerCase().contains("callforward"))
			{
				status = PRESENCE_BUSY;
			}
			else if(statustext.toLowerCase().contains("callsetup"))
			{
				status = PRESENCE_BUSY;
			}
			else if(statustext.toLowerCase().contains("speaking"))
			{
				status = PRESENCE_BUSY;
			}
			else if(statustext.toLowerCase().contains("busy"))
			{
				status = PRESENCE_BUSY;
			}
			else if(statustext.toLowerCase().contains("idle"))
			{
				status = PRESENCE_AWAY;
			}
			else if(statustext.toLowerCase().contains("donotdisturb"))
			{
				status = PRESENCE_DND;
			}
			else if(statustext.toLowerCase().contains("dnd"))
			{
				status = PRESENCE_DND;
			}
			else if(statustext.toLowerCase().contains("unknown"))
			{
				status = PRESENCE_UNKNOWN;
			}
			else if(statustext.toLowerCase().contains("away"))
			{
				status = PRESENCE_AWAY;
			}
			else if(statustext.toLowerCase().contains("offline"))
			{
				status = PRESENCE_OFFLINE;
			}
			else if(statustext.toLowerCase().contains("closed"))
			{
				status = PRESENCE_OFFLINE;
			}
			else if(statustext.toLowerCase().contains("close"))
			{
				status = PRESENCE_OFFLINE;
			}
			else if(statustext.toLowerCase().contains("unreacheable"))
			{
				status = PRESENCE_OFFLINE;
			}
			else if(statustext.toLowerCase().contains("unregistered"))
			{
				status = PRESENCE_OFFLINE;
			}
			else if(statustext.toLowerCase().contains("unregister"))
			{
				status = PRESENCE_OFFLINE;
			}
			else if(statustext.toLowerCase().contains("invisible"))
			{
				status = PRESENCE_OFFLINE;
			}
			else if (statustext.toLowerCase().contains("exists"))
			{
				status = PRESENCE_ONLINE;
			}
			else if (statustext.toLowerCase().contains("notexists"))
			{
				status = PRESENCE_UNKNOWN;
			}
			else if (statustext.toLowerCase().contains("unknown"))
			{
				status = PRESENCE_UNKNOWN;
			}
			else if (statustext.toLowerCase().contains("not set"))
			{
				status = PRESENCE_UNKNOWN;
			}					
			else if(details.toLowerCase().contains("callme"))
			{
				status = PRESENCE_ONLINE;
			}
			else if(details.toLowerCase().contains("available"))
			{
				status = PRESENCE_ONLINE;
			}
			else if(details.toLowerCase().contains("open"))
			{
				status = PRESENCE_ONLINE;
			}
			else if(details.toLowerCase().contains("pending"))
			{
				status = PRESENCE_PENDING;
			}
			else if(details.toLowerCase().contains("other"))
			{
				status = PRESENCE_UNKNOWN;
			}
			else if(details.toLowerCase().contains("callforward"))
			{
				status = PRESENCE_BUSY;
			}
			else if(details.toLowerCase().contains("callsetup"))
			{
				status = PRESENCE_BUSY;
			}
			else if(details.toLowerCase().contains("speaking"))
			{
				status = PRESENCE_BUSY;
			}
			else if(details.toLowerCase().contains("busy"))
			{
				status = PRESENCE_BUSY;
			}
			else if(details.toLowerCase().contains("idle"))
			{
				status = PRESENCE_AWAY;
			}
			else if(details.toLowerCase().contains("donotdisturb"))
			{
				status = PRESENCE_DND;
			}
			else if(details.toLowerCase().contains("dnd"))
			{
				status = PRESENCE_DND;
			}
			else if(details.toLowerCase().contains("unknown"))
			{
				status = PRESENCE_UNKNOWN;
			}
			else if(details.toLowerCase().contains("away"))
			{
				status = PRESENCE_AWAY;
			}
			else if(details.toLowerCase().contains("offline"))
			{
				status = PRESENCE_OFFLINE;
			}
			else if(details.toLowerCase().contains("closed"))
			{
				status = PRESENCE_OFFLINE;
			}
			else if(details.toLowerCase().contains("close"))
			{
				status = PRESENCE_OFFLINE;
			}
			else if(details.toLowerCase().contains("unreacheable"))
			{
				status = PRESENCE_OFFLINE;
			}
			else if(details.toLowerCase().contains("unregistered"))
			{
				status = PRESENCE_OFFLINE;
			}
			else if(details.toLowerCase().contains("unregister"))
			{
				status = PRESENCE_OFFLINE;
			}
			else if(details.toLowerCase().contains("invisible"))
			{
				status = PRESENCE_OFFLINE;
			}
			else if (details.toLowerCase().contains("exists"))
			{
				status = PRESENCE_ONLINE;
			}
			else if (details.toLowerCase().contains("notexists"))
			{
				status = PRESENCE_UNKNOWN;
			}
			else if (details.toLowerCase().contains("unknown"))
			{
				status = PRESENCE_UNKNOWN;
			}
			else if (details.toLowerCase().contains("not set"))
			{
				status = PRESENCE_UNKNOWN;
			}
			else
			{
				status = PRESENCE_UNKNOWN;
			}
			
			// The display name is decoded after the status is set, using the same eight-character
			// "_BASE64_" prefix rule. On failure, the stripped text remains.
			if (displayname.startsWith("_BASE64_"))
			{
				displayname = displayname.substring(8);
				
				try
				{
					displayname = Strings.decodeBase64(displayname);
				}
				catch (Throwable e) {}
			}
		}
	}
	
	public static class Register extends SIPNotification
	{
		public static final int STATUS_INPROGRESS = 0;
		public static final int STATUS_SUCCESS = 1;
		public static final int STATUS_FAILED = 2;
		public static final int STATUS_UNREGISTERED = 3;
		
		public static final int FCM_NO = 0;
		public static final int FCM_MAIN = 1;
		public static final int FCM_SECONDARY = 2;
		public static final int FCM_UNREG = 3;
		
		protected int status = STATUS_INPROGRESS;
		protected boolean main = true;
		protected int fcm = FCM_NO;
		protected String text = "";
		protected String user = "";
		protected String reason = "";
		
		protected Register()
		{
			common = AppSettings.getInstance();
		}
		
		protected Register(AppSettings _common)
		{
			common = _common;
		}
		
		public int getLine()
		{
			return line;
		}
		
		public int getStatus()
		{
			return status;
		}
		
		public String getText()
		{
			return text;
		}
		
		public boolean getIsMain()
		{
			return main;
		}
		
		public int getFcm()
		{
			return fcm;
		}
		
		public String getUser()
		{
			return user;
		}
		
		public String getReason()
		{
			return reason;
		}
		
		/**
		 * Field 1 is the line with 0 as default. Field 2 is the status code with 0
		 * (STATUS_INPROGRESS) as default and no range check, 3 is the text, 4 the main flag
		 * defaulting to true, 5 the fcm code defaulting to 0 (FCM_NO), and 6 the user. The reason
		 * is joined from field 7 on.
		 */
		protected void Parse(String _notification_string, String[] notify_param)
		{
			notification_type = NOTIFICATION_REGISTER;
			notification_string = _notification_string;
			
			line = AppSettings.parseInt(notify_param[1], 0);
			status = AppSettings.parseInt(notify_param[2], 0);
			text = notify_param[3];
			main = common.parseBoolean(notify_param[4], true);
			fcm = AppSettings.parseInt(notify_param[5], 0);
			user = notify_param[6];
			reason = common.joinParams(notify_param, 7);
		}
	}
	
	/**
	 * Per-line state snapshot with the widest field layout of all the types. Its status code comes
	 * from word matching, while the other states are numeric fields clamped to their constant
	 * ranges.
	 */
	public static class Status extends SIPNotification
	{
		public static final int STATUS_UNKNOWN = 0;
		public static final int STATUS_NOTREADY = 1;
		public static final int STATUS_INITIALIZING = 2;
		public static final int STATUS_READY = 3;
		public static final int STATUS_OUTBAND = 4;
		public static final int STATUS_REGISTER = 5;
		public static final int STATUS_REGISTERED = 6;
		public static final int STATUS_REGISTERFAILED = 7;
		public static final int STATUS_UNREGISTER = 8;
		public static final int STATUS_SUBSCRIBE = 9;
		public static final int STATUS_MESSAGE = 10;
		public static final int STATUS_CALL_SETUP = 11;
		public static final int STATUS_CALL_ROUTED = 12;
		public static final int STATUS_CALL_PROGRESS = 13;
		public static final int STATUS_CALL_SESSIONPROGRESS = 14;
		public static final int STATUS_CALL_RINGING = 15;
		public static final int STATUS_CALL_CONNECT = 16;
		public static final int STATUS_CALL_SPEAKING = 17;
		public static final int STATUS_CALL_MIDCALL = 18;
		public static final int STATUS_CALL_MUTE = 19;
		public static final int STATUS_CALL_HOLD = 20;
		public static final int STATUS_CALL_FINISHING = 21;
		public static final int STATUS_CALL_FINISHED = 22;
		public static final int STATUS_DELETABLE = 23;
		public static final int STATUS_ERROR = 24;
		
		public static final int DIRECTION_UNKNOWN = 0;
		public static final int DIRECTION_OUT = 1;
		public static final int DIRECTION_IN = 2;
		
		public static final int NETWORK_STATE_UNKNOWN = -1;
		public static final int NETWORK_STATE_OFFLINE = 0;
		public static final int NETWORK_STATE_ONLINE = 1;
		
		public static final int REGISTER_STATE_UNKNOWN = 0;
		public static final int REGISTER_STATE_NOTNEEDED = 1;
		public static final int REGISTER_STATE_YES = 2;
		public static final int REGISTER_STATE_WORKING_YES = 3;
		public static final int REGISTER_STATE_WORKING_UNKNOWN = 4;
		public static final int REGISTER_STATE_WORKING_NO = 5;
		public static final int REGISTER_STATE_UNREGISTERED = 6;
		public static final int REGISTER_STATE_FAILED = 7;
		
		public static final int CALL_STATE_UNKNOWN = -1;
		public static final int CALL_STATE_NO = 0;
		public static final int CALL_STATE_CONNECTING = 1;
		public static final int CALL_STATE_CONNECTED = 2;
		
		public static final int MUTE_STATE_NO = 0;
		public static final int MUTE_STATE_UNKNOWN = 1;
		public static final int MUTE_STATE_PLAY = 2;
		public static final int MUTE_STATE_REC = 3;
		public static final int MUTE_STATE_BOTH = 4;
		
		public static final int HOLD_STATE_NO = 0;
		public static final int HOLD_STATE_UNKNOWN = 1;
		public static final int HOLD_STATE_SENDONLY = 2;
		public static final int HOLD_STATE_RECVONLY = 3;
		public static final int HOLD_STATE_BOTH = 4;
		
		public static final int ENCRYPTION_STATE_UNKNOWN = -1;
		public static final int ENCRYPTION_STATE_NO = 0;
		public static final int ENCRYPTION_STATE_YES_WEAK = 1;
		public static final int ENCRYPTION_STATE_YES = 2;
		public static final int ENCRYPTION_STATE_YES_STRONG = 3;
		
		public static final int VIDEO_STATE_UNKNOWN = -1;
		public static final int VIDEO_STATE_NO = 0;
		public static final int VIDEO_STATE_INITIALIZED = 1;
		public static final int VIDEO_STATE_OFFERED = 2;
		public static final int VIDEO_STATE_RTPREADY = 3;
		public static final int VIDEO_STATE_STARTED = 4;
		public static final int VIDEO_STATE_STREAMING = 5;
		
		protected String statustext = "";
		/**
		 * Derived from the statustext word by Parse, not read from a numeric field.
		 */
		protected int status = STATUS_UNKNOWN;
		protected String peername = "";
		protected String localname = "";
		protected int endpointtype = DIRECTION_UNKNOWN;
		protected String peerdisplayname = "";
		protected String callid = "";
		protected int online = NETWORK_STATE_UNKNOWN;
		protected int registered = REGISTER_STATE_UNKNOWN;
		/**
		 * Raw value of field 9. registered is its clamped copy, and getRegisteredText reads this
		 * raw one.
		 */
		protected int registered_orig = REGISTER_STATE_UNKNOWN;
		protected int incall = CALL_STATE_UNKNOWN;
		protected int mute = MUTE_STATE_UNKNOWN;
		protected int hold = HOLD_STATE_UNKNOWN;
		protected int encrypted = ENCRYPTION_STATE_UNKNOWN;
		protected int video = VIDEO_STATE_UNKNOWN;
		protected String group = "";
		
		/**
		 * These stay -1 when field 16 starts with CFROM, because Parse then skips the whole
		 * statistics block.
		 */
		protected long rtpsent = -1;
		protected long rtprec = -1;
		protected long rtploss = -1;
		protected int rtplosspercent = -1;
		
		protected int video_hold = HOLD_STATE_UNKNOWN;
		protected long video_rtpsent = -1;
		protected long video_rtprec = -1;
		
		protected String serverstats = "";
		
		protected Status()
		{
			common = AppSettings.getInstance();
		}
		
		protected Status(AppSettings _common)
		{
			common = _common;
		}
		
		public int getLine()
		{
			return line;
		}
		
		public String getStatusText()
		{
			return statustext;
		}
		
		public int getStatus()
		{
			return status;
		}
		
		public String getPeer()
		{
			return peername;
		}
		
		public String getLocalname()
		{
			return localname;
		}
		
		public int getEndpointType()
		{
			return endpointtype;
		}
		
		public String getPeerDisplayname()
		{
			return peerdisplayname;
		}
		
		public String getCallID()
		{
			return callid;
		}
		
		public int getOnline()
		{
			return online;
		}
		
		public int getRegistered()
		{
			return registered;
		}
		
		public int getIncall()
		{
			return incall;
		}
		
		public int getMute()
		{
			return mute;
		}
		
		public int getHold()
		{
			return hold;
		}
		
		public int getEncrypted()
		{
			return encrypted;
		}
		
		public int getVideo()
		{
			return video;
		}
		
		public String getGroup()
		{
			return group;
		}
		
		public long getRtpsent()
		{
			return rtpsent;
		}
		
		public long getRtprec()
		{
			return rtprec;
		}
		
		public long getRtploss()
		{
			return rtploss;
		}
		
		public int getRtplosspercent()
		{
			return rtplosspercent;
		}
		
		public int getVideoHold()
		{
			return video_hold;
		}
		
		public long getVideoRtpsent()
		{
			return video_rtpsent;
		}
		
		public long getVideoRtprec()
		{
			return video_rtprec;
		}
		
		public String getServerstats()
		{
			return serverstats;
		}
		
		public String getEndpointTypeText()
		{
			switch (endpointtype)
			{
				case DIRECTION_UNKNOWN:
					return "unknown";
				case DIRECTION_OUT:
					return "out";
				case DIRECTION_IN:
					return "in";
				default:
					return "other"+AppSettings.intToString(endpointtype);
			}
		}
		
		public String getOnlineText()
		{
			switch (online)
			{
				case NETWORK_STATE_UNKNOWN:
					return "unknown";
				case NETWORK_STATE_OFFLINE:
					return "offline";
				case NETWORK_STATE_ONLINE:
					return "online";
				default:
					return "other"+AppSettings.intToString(online);
			}
		}
		
		/**
		 * Values from REGISTER_STATE_FAILED upward take the early branch: 9 returns "failed"
		 * followed by intToString(9), while getRegistered returns 7. A negative value such as -2
		 * reaches the default branch and returns "other" plus intToString(-2), while getRegistered
		 * returns 0.
		 */
		public String getRegisteredText()
		{
			if(registered_orig >= REGISTER_STATE_FAILED)
			{
				return "failed"+AppSettings.intToString(registered_orig);
			}
			
			switch (registered_orig)
			{
				case REGISTER_STATE_UNKNOWN:
					return "unknown";
				case REGISTER_STATE_NOTNEEDED:
					return "not needed";
				case REGISTER_STATE_YES:
					return "registered";
				case REGISTER_STATE_WORKING_YES:
					return "working-yes";
				case REGISTER_STATE_WORKING_UNKNOWN:
					return "working";
				case REGISTER_STATE_WORKING_NO:
					return "working-no";
				case REGISTER_STATE_UNREGISTERED:
					return "unregistered";
				case REGISTER_STATE_FAILED:
					return "failed";
				default:
					return "other"+AppSettings.intToString(registered_orig);
			}
		}
		
		public String getIncallText()
		{
			switch (incall)
			{
				case CALL_STATE_UNKNOWN:
					return "unknown";
				case CALL_STATE_NO:
					return "no";
				case CALL_STATE_CONNECTING:
					return "connecting";
				case CALL_STATE_CONNECTED:
					return "connected";
				default:
					return "other"+AppSettings.intToString(incall);
			}
		}
		
		public String getMuteText()
		{
			switch (mute)
			{
				case MUTE_STATE_NO:
					return "no";
				case MUTE_STATE_UNKNOWN:
					return "unknown";
				case MUTE_STATE_PLAY:
					return "playback muted";
				case MUTE_STATE_REC:
					return "record muted";
				case MUTE_STATE_BOTH:
					return "muted";
				default:
					return "other"+AppSettings.intToString(mute);
			}
		}
		
		/**
		 * Returns SDP direction attribute names: code 0 gives "sendrecv", and HOLD_STATE_BOTH
		 * gives "inactive".
		 */
		public String getHoldText()
		{
			switch (hold)
			{
				case HOLD_STATE_NO:
					return "sendrecv";
				case HOLD_STATE_UNKNOWN:
					return "unknown";
				case HOLD_STATE_SENDONLY:
					return "sendonly";
				case HOLD_STATE_RECVONLY:
					return "recvonly";
				case HOLD_STATE_BOTH:
					return "inactive";
				default:
					return "other"+AppSettings.intToString(hold);
			}
		}
		
		public String getEncryptedText()
		{
			switch (encrypted)
			{
				case ENCRYPTION_STATE_NO:
					return "no";
				case ENCRYPTION_STATE_YES_WEAK:
					return "yes (weak)";
				case ENCRYPTION_STATE_YES:
					return "yes";
				case ENCRYPTION_STATE_YES_STRONG:
					return "yes (strong)";
				case ENCRYPTION_STATE_UNKNOWN:
					return "unknown";
				default:
					return "other"+AppSettings.intToString(encrypted);
			}
		}
		
		public String getVideodText()
		{
			switch (video)
			{
				case VIDEO_STATE_NO:
					return "no";
				case VIDEO_STATE_INITIALIZED:
					return "initialized";
				case VIDEO_STATE_OFFERED:
					return "offered";
				case VIDEO_STATE_RTPREADY:
					return "ready";
				case VIDEO_STATE_STARTED:
					return "started";
				case VIDEO_STATE_STREAMING:
					return "streaming";
				case VIDEO_STATE_UNKNOWN:
					return "unknown";
				default:
					return "other"+AppSettings.intToString(video);
			}
		}
		
		public String getVideoHoldText()
		{
			switch (video_hold)
			{
				case HOLD_STATE_NO:
					return "sendrecv";
				case HOLD_STATE_UNKNOWN:
					return "unknown";
				case HOLD_STATE_SENDONLY:
					return "sendonly";
				case HOLD_STATE_RECVONLY:
					return "recvonly";
				case HOLD_STATE_BOTH:
					return "inactive";
				default:
					return "other"+AppSettings.intToString(video_hold);
			}
		}

		/**
		 * Layout: 1 line, 2 status text, 3 peer, 4 local name, 5 direction, 6 display name, 7 call
		 * id, 8 network state, 9 register state, 10 call state, 11 mute, 12 hold, 13 encryption,
		 * 14 video, 15 group, 16 to 19 RTP counters, 20 video hold, 21 and 22 video counters, and
		 * 23 onward server statistics.
		 */
		protected void Parse(String _notification_string, String[] notify_param)
		{
			notification_type = NOTIFICATION_STATUS;
			notification_string = _notification_string;
			
			line = AppSettings.parseInt(notify_param[1], -1);
			statustext = notify_param[2];
			
			// The equalsIgnoreCase chain is tried top to bottom and stops at the first hit; for
			// example, "Registering..." becomes STATUS_REGISTER and "Idle." becomes STATUS_READY.
			// When no exact word fits, case-sensitive prefix tests follow. "Registered to proxy"
			// starts with "Regist" and gives STATUS_REGISTER, not STATUS_REGISTERED, while "in
			// call 3" matches nothing and gives STATUS_UNKNOWN.
			if(statustext.equalsIgnoreCase("Unknown"))
			{
				status = STATUS_UNKNOWN;
			}
			else if(statustext.equalsIgnoreCase("Init"))
			{
				status = STATUS_INITIALIZING;
			}
			else if(statustext.equalsIgnoreCase("Ready"))
			{
				status = STATUS_READY;
			}
			else if(statustext.equalsIgnoreCase("Outband"))
			{
				status = STATUS_OUTBAND;
			}
			else if(statustext.equalsIgnoreCase("Register"))
			{
				status = STATUS_REGISTER;
			}
			else if(statustext.equalsIgnoreCase("Unregister") || statustext.equalsIgnoreCase("UnRegistered") || statustext.equalsIgnoreCase("Unregistered.") || statustext.equalsIgnoreCase("Unregistered") || statustext.equalsIgnoreCase("Unregistering") || statustext.equalsIgnoreCase("Unregister..."))
			{
				status = STATUS_UNREGISTER;
			}
			else if(statustext.equalsIgnoreCase("Subscribe"))
			{
				status = STATUS_SUBSCRIBE;
			}
			else if(statustext.equalsIgnoreCase("Chat"))
			{
				status = STATUS_MESSAGE;
			}
			else if(statustext.equalsIgnoreCase("CallSetup") || statustext.equalsIgnoreCase("Setup"))
			{
				status = STATUS_CALL_SETUP;
			}
			else if(statustext.equalsIgnoreCase("Calling"))
			{
				status = STATUS_CALL_PROGRESS;
			}
			else if(statustext.equalsIgnoreCase("InProgress"))
			{
				status = STATUS_CALL_PROGRESS;
			}
			else if(statustext.equalsIgnoreCase("Routed"))
			{
				status = STATUS_CALL_PROGRESS;
			}
			else if(statustext.equalsIgnoreCase("Ringing"))
			{
				status = STATUS_CALL_RINGING;
			}
			else if(statustext.equalsIgnoreCase("CallConnect"))
			{
				status = STATUS_CALL_CONNECT;
			}
			else if(statustext.equalsIgnoreCase("InCall"))
			{
				status = STATUS_CALL_CONNECT;
			}
			else if(statustext.equalsIgnoreCase("Muted"))
			{
				status = STATUS_CALL_MUTE;
			}
			else if(statustext.equalsIgnoreCase("Hold"))
			{
				status = STATUS_CALL_HOLD;
			}
			else if(statustext.equalsIgnoreCase("Speaking"))
			{
				status = STATUS_CALL_SPEAKING;
			}
			else if(statustext.equalsIgnoreCase("Midcall"))
			{
				status = STATUS_CALL_MIDCALL;
			}
			else if(statustext.equalsIgnoreCase("CallDisconnect"))
			{
				status = STATUS_CALL_FINISHED;
			}
			else if(statustext.equalsIgnoreCase("Finishing"))
			{
				status = STATUS_CALL_FINISHING;
			}
			else if(statustext.equalsIgnoreCase("Finished"))
			{
				status = STATUS_CALL_FINISHED;
			}
			else if(statustext.equalsIgnoreCase("Deletable") || statustext.equalsIgnoreCase("Stop"))
			{
				status = STATUS_DELETABLE;
			}
			else if(statustext.equalsIgnoreCase("Error"))
			{
				status = STATUS_ERROR;
			}
			else if(statustext.equalsIgnoreCase("Starting") || statustext.equalsIgnoreCase("Starting...") || statustext.equalsIgnoreCase("Start"))
			{
				status = STATUS_INITIALIZING;
			}
			else if(statustext.equalsIgnoreCase("Idle") || statustext.equalsIgnoreCase("Idle.") || statustext.equalsIgnoreCase("Not Registered"))
			{
				status = STATUS_READY;
			}
			else if(statustext.equalsIgnoreCase("Ready") || statustext.equalsIgnoreCase("Initialized"))
			{
				status = STATUS_READY;
			}
			else if(statustext.equalsIgnoreCase("Connecting") || statustext.equalsIgnoreCase("Connecting..."))
			{
				status = STATUS_INITIALIZING;
			}

			else if(statustext.equalsIgnoreCase("Securing"))
			{
				status = STATUS_REGISTER;
			}
			else if(statustext.equalsIgnoreCase("Register") || statustext.equalsIgnoreCase("Register...") || statustext.equalsIgnoreCase("Registering") || statustext.equalsIgnoreCase("Registering..."))
			{
				status = STATUS_REGISTER;
			}
			else if(statustext.equalsIgnoreCase("Register Failed") || statustext.equalsIgnoreCase("No network") || statustext.equalsIgnoreCase("Server address unreachable"))
			{
				status = STATUS_REGISTERFAILED;
			}
			else if(statustext.equalsIgnoreCase("Registered") || statustext.equalsIgnoreCase("Registered."))
			{
				status = STATUS_REGISTERED;
			}
			else if(statustext.equalsIgnoreCase("Accept"))
			{
				status = STATUS_CALL_CONNECT;
			}
			else if(statustext.equalsIgnoreCase("Starting Call"))
			{
				status = STATUS_CALL_SETUP;
			}
			else if(statustext.equalsIgnoreCase("Call"))
			{
				status = STATUS_CALL_SETUP;
			}
			else if(statustext.equalsIgnoreCase("Call Initiated"))
			{
				status = STATUS_CALL_SETUP;
			}
			else if(statustext.equalsIgnoreCase("Calling") || statustext.equalsIgnoreCase("Calling..."))
			{
				status = STATUS_CALL_PROGRESS;
			}
			else if(statustext.equalsIgnoreCase("Ringing") || statustext.equalsIgnoreCase("Ringing..."))
			{
				status = STATUS_CALL_RINGING;
			}
			else if(statustext.equalsIgnoreCase("Incoming") || statustext.equalsIgnoreCase("Incoming..."))
			{
				status = STATUS_CALL_RINGING;
			}
			else if(statustext.equalsIgnoreCase("In Call"))
			{
				status = STATUS_CALL_SPEAKING;
			}
			else if(statustext.equalsIgnoreCase("Hangup"))
			{
				status = STATUS_CALL_FINISHING;
			}
			else if(statustext.equalsIgnoreCase("Call Finished"))
			{
				status = STATUS_CALL_FINISHED;
			}
			else if(statustext.equalsIgnoreCase("Chat") || statustext.equalsIgnoreCase("Messaging"))
			{
				status = STATUS_MESSAGE;
			}
			else if(statustext.equalsIgnoreCase("Not started") || statustext.equalsIgnoreCase("Connect Failed"))
			{
				status = STATUS_NOTREADY;
			}
			else if(statustext.equalsIgnoreCase("Waiting for network...") || statustext.equalsIgnoreCase("Verifying..."))
			{
				status = STATUS_INITIALIZING;
			}
			else if(statustext.startsWith("In Call"))
			{
				status = STATUS_CALL_SPEAKING;
			}
			else if(statustext.startsWith("Speaking"))
			{
				status = STATUS_CALL_SPEAKING;
			}
			else if(statustext.startsWith("Muted"))
			{
				status = STATUS_CALL_MUTE;
			}
			else if(statustext.startsWith("Hold"))
			{
				status = STATUS_CALL_HOLD;
			}
			else if(statustext.startsWith("Transfer"))
			{
				status = STATUS_CALL_MIDCALL;
			}
			else if(statustext.startsWith("Regist"))
			{
				status = STATUS_REGISTER;
			}
			else if(statustext.startsWith("Unreg"))
			{
				status = STATUS_UNREGISTER;
			}
			else if(statustext.startsWith("Start"))
			{
				status = STATUS_INITIALIZING;
			}
			else if(statustext.startsWith("Call"))
			{
				status = STATUS_CALL_SETUP;
			}
			else
			{
				status = STATUS_UNKNOWN;
			}
			
			peername = notify_param[3];
			localname = notify_param[4];
			endpointtype = AppSettings.parseInt(notify_param[5], DIRECTION_UNKNOWN);
			// Clamped to 0..2, so a field of 5 becomes DIRECTION_UNKNOWN.
			if ((endpointtype < DIRECTION_UNKNOWN) || (endpointtype > DIRECTION_IN)) endpointtype = DIRECTION_UNKNOWN;
			
			peerdisplayname = notify_param[6];
			
			callid = notify_param[7];
			
			// Only a value longer than one character that starts with '[' goes through
			// substringBetween with '[' and ']'. A lone "[" or an unbracketed id is kept as is.
			if ((callid.length() > 1) && (callid.charAt(0) == '['))
			{
				callid = common.substringBetween(callid, "[", "]", false);
			}
			
			online = AppSettings.parseInt(notify_param[8], NETWORK_STATE_UNKNOWN);
			if ((online < NETWORK_STATE_UNKNOWN) || (online > NETWORK_STATE_ONLINE)) online = NETWORK_STATE_UNKNOWN;
			
			// Not clamped here. The clamp to 0..7 is applied to the copy in registered further
			// down, after the statistics block.
			registered_orig = AppSettings.parseInt(notify_param[9], REGISTER_STATE_UNKNOWN);
			
			incall = AppSettings.parseInt(notify_param[10], CALL_STATE_UNKNOWN);
			if ((incall < CALL_STATE_UNKNOWN) || (incall > CALL_STATE_CONNECTED)) incall = CALL_STATE_UNKNOWN;
			
			// Mute and hold turn values outside 0..4 into code 1, their UNKNOWN constant, which is
			// also the parseInt default. So mute 6 becomes 1 ("unknown"), not 0 ("no").
			mute = AppSettings.parseInt(notify_param[11], MUTE_STATE_UNKNOWN);
			if ((mute < MUTE_STATE_NO) || (mute > MUTE_STATE_BOTH)) mute = MUTE_STATE_UNKNOWN;
			
			hold = AppSettings.parseInt(notify_param[12], HOLD_STATE_UNKNOWN);
			if ((hold < HOLD_STATE_NO) || (hold > HOLD_STATE_BOTH)) hold = HOLD_STATE_UNKNOWN;
			
			// Encryption is clamped to -1..3 and video to -1..5, each falling back to its own -1
			// UNKNOWN constant.
			encrypted = AppSettings.parseInt(notify_param[13], ENCRYPTION_STATE_UNKNOWN);
			if ((encrypted < ENCRYPTION_STATE_UNKNOWN) || (encrypted > ENCRYPTION_STATE_YES_STRONG)) encrypted = ENCRYPTION_STATE_UNKNOWN;
			
			video = AppSettings.parseInt(notify_param[14], VIDEO_STATE_UNKNOWN);
			if ((video < VIDEO_STATE_UNKNOWN) || (video > VIDEO_STATE_STREAMING)) video = VIDEO_STATE_UNKNOWN;
			
			group = notify_param[15];
			
			//rtp stats, skipped when the field starts with CFROM
			if (!notify_param[16].startsWith("CFROM"))
			{
				// All these reads and serverstats sit inside the block, so a line whose field 16
				// starts with CFROM also leaves video_hold at HOLD_STATE_UNKNOWN and the video
				// counters at -1. The startsWith test is case-sensitive.
				rtpsent = AppSettings.parseLong(notify_param[16], -1L);
				rtprec = AppSettings.parseLong(notify_param[17], -1L);
				rtploss = AppSettings.parseInt(notify_param[18], -1);
				rtplosspercent = AppSettings.parseInt(notify_param[19], -1);
				
				video_hold = AppSettings.parseInt(notify_param[20], HOLD_STATE_UNKNOWN);
				if ((video_hold < HOLD_STATE_NO) || (video_hold > HOLD_STATE_BOTH)) video_hold = HOLD_STATE_UNKNOWN;
				video_rtpsent = AppSettings.parseLong(notify_param[21], -1L);
				video_rtprec = AppSettings.parseLong(notify_param[22], -1L);
				
				// Everything from field 23 on is rebuilt with joinParams, so server statistics may
				// contain commas.
				serverstats = common.joinParams(notify_param, 23);
			}
			
			//registration status
			registered = registered_orig;
			// Negative values become 0 and values over 7 become 7. For example, 12 gives
			// registered 7, while getRegisteredText still reports 12.
			if (registered < REGISTER_STATE_UNKNOWN) registered = REGISTER_STATE_UNKNOWN;
			else if (registered > REGISTER_STATE_FAILED) registered = REGISTER_STATE_FAILED;
			
			//handle displayname
			if (peerdisplayname.startsWith("_BASE64_"))
			{
				// Decoding comes last, after all fields are read. A failed decode leaves the name
				// without its eight-character prefix.
				peerdisplayname = peerdisplayname.substring(8);
				
				try
				{
					peerdisplayname = Strings.decodeBase64(peerdisplayname);
				}
				catch (Throwable e) {}
			}
		}
	}
	
	public static class Line extends SIPNotification
	{
		protected Line()
		{
			common = AppSettings.getInstance();
		}
		
		protected Line(AppSettings _common)
		{
			common = _common;
		}
		
		public int getLine()
		{
			return line;
		}
		
		/**
		 * Keeps only the line number from field 1.
		 */
		protected void Parse(String _notification_string, String[] notify_param)
		{
			notification_type = NOTIFICATION_LINE;
			notification_string = _notification_string;
			
			line = AppSettings.parseInt(notify_param[1], -1);
		}
	}
	
	public static class Popup extends SIPNotification
	{
		protected String text = "";
		
		protected Popup()
		{
			common = AppSettings.getInstance();
		}
		
		protected Popup(AppSettings _common)
		{
			common = _common;
		}
		
		public String getText()
		{
			return text;
		}
		
		/**
		 * Keeps field 1 as the text; later fields are not joined.
		 */
		protected void Parse(String _notification_string, String[] notify_param)
		{
			notification_type = NOTIFICATION_POPUP;
			notification_string = _notification_string;
			
			text = notify_param[1];
		}
	}
	
	/**
	 * Event with a severity word. When the first field is not a severity, it is treated as the
	 * start of the message instead.
	 */
	public static class Event extends SIPNotification
	{
		public static final int TYPE_EVENT = 0;
		public static final int TYPE_WARNING = 1;
		public static final int TYPE_ERROR = 2;
		public static final int TYPE_CRITICAL = 3;
		
		protected int type = TYPE_EVENT;
		protected String typetext = "";
		protected String text = "";
		
		protected Event()
		{
			common = AppSettings.getInstance();
		}
		
		protected Event(AppSettings _common)
		{
			common = _common;
		}
		
		public int getType()
		{
			return type;
		}
		
		public String getTypeText()
		{
			return typetext;
		}
		
		public String getText()
		{
			return text;
		}
		
		protected void Parse(String _notification_string, String[] notify_param)
		{
			notification_type = NOTIFICATION_EVENT;
			notification_string = _notification_string;
			
			// A recognised severity in field 1 sets type, and the text is joined from field 2. Any
			// other first field becomes part of the text, with typetext replaced by "EVENT" and
			// the join starting at field 1. So "EVENT,WARNING,disk full" gives type 1, while
			// "EVENT,hello,world" gives type 0, typetext "EVENT" and text built from "hello" and
			// "world".
			typetext = notify_param[1];
			boolean format = false;
			
			if (typetext.equalsIgnoreCase("EVENT"))
				type = TYPE_EVENT;
			else if (typetext.equalsIgnoreCase("WARNING"))
				type = TYPE_WARNING;
			else if (typetext.equalsIgnoreCase("ERROR"))
				type = TYPE_ERROR;
			else if (typetext.equalsIgnoreCase("CRITICAL"))
				type = TYPE_CRITICAL;
			else
			{
				type = TYPE_EVENT;
				typetext = "EVENT";
				
				text = common.joinParams(notify_param, 1);
				// Marks that text is already filled, so the join from field 2 below is skipped.
				format = true;
			}
			
			if (!format)
			{
				text = common.joinParams(notify_param, 2);
			}
		}
	}
	
	public static class Log extends SIPNotification
	{
		public static final int TYPE_EVENT = 0;
		public static final int TYPE_WARNING = 1;
		public static final int TYPE_ERROR = 2;
		public static final int TYPE_CRITICAL = 3;
		public static final int TYPE_RTP = 4;
		
		protected int type = TYPE_EVENT;
		protected String typetext = "";
		protected String text = "";
		
		protected Log()
		{
			common = AppSettings.getInstance();
		}
		
		protected Log(AppSettings _common)
		{
			common = _common;
		}
		
		public int getType()
		{
			return type;
		}
		
		public String getTypeText()
		{
			return typetext;
		}
		
		public String getText()
		{
			return text;
		}
		
		protected void Parse(String _notification_string, String[] notify_param)
		{
			notification_type = NOTIFICATION_LOG;
			notification_string = _notification_string;
			
			// Uses the same severity words as Event plus RTP. An unknown word keeps its own
			// typetext, maps to TYPE_EVENT, and is left out of the text, which is always joined
			// from field 2; for example, "LOG,debug,x" gives typetext "debug" and text from "x".
			typetext = notify_param[1];
			if (typetext.equalsIgnoreCase("EVENT"))
				type = TYPE_EVENT;
			else if (typetext.equalsIgnoreCase("WARNING"))
				type = TYPE_WARNING;
			else if (typetext.equalsIgnoreCase("ERROR"))
				type = TYPE_ERROR;
			else if (typetext.equalsIgnoreCase("CRITICAL"))
				type = TYPE_CRITICAL;
			else if (typetext.equalsIgnoreCase("RTP"))
				type = TYPE_RTP;
			else
				type = TYPE_EVENT;
			
			text = common.joinParams(notify_param, 2);
		}
	}
}
