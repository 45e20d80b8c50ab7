/*
 * Holds a delivered SMS that can be built three ways: from raw fields, from a decoded
 * DeliverMessage, or as an empty message with only a direction, text and reference. The
 * DeliverMessage constructor maps the coding scheme's alphabet to an Encoding and copies
 * addresses, timestamp and user data. It copies concatenation and status-report fields only when
 * the message carries them. Header and footer are kept as hex, and 7-bit data sets a flag when it
 * ends in an escape character.
 */
package app.sms;

import java.util.Date;

public class DeliverSmsPdu extends SmsMessage2{

	private static final long serialVersion = 1L;
	String address;
	int reference;
	String text;
	int protocolId;
	int totalParts;
	int partNumber;
	String codeList;
	String header;
	String footer;
	Address sender;
	boolean escapeFlag;

	
	/**
	 * Despite its name, messageData is stored as text.
	 */
	public DeliverSmsPdu(String address, String text, Date scts, String messageData, int reference) {
	
		super(Direction.Inbound, null, null, null);
		
		setText(messageData);
		setReference(reference);
		
		super.setOriginator(new Address(address));
		super.setUserData(new UserData(text));
		
		super.setTimestamp(scts);
	
	}
	
	
	public DeliverSmsPdu(DeliverMessage dm, String charset, int reference) {
		super(Direction.Inbound, null, null, null);
		
		setText(charset);
		setReference(reference);
		setProtocolId(0);
		setTotalParts(0);
		setPartNumber(0);
		// Passing -1 resets the code list to empty, so later appendCode calls have a non-null
		// string to extend.
		appendCode(-1);

		// Only alphabet values 0, 4 and 8 change the encoding; any other value leaves whatever the
		// superclass holds.
		switch (PduCodec.getAlphabet(dm.getDataCodingScheme())) {
			case 0:
				setEncoding(Encoding.Enc7);
				break;
			case 4:
				setEncoding(Encoding.Enc8);
				break;
			case 8:
				setEncoding(Encoding.EncUcs2);
				break;
			default:
				break;
		}

		setOriginator(new Address(dm.getOriginatingAddress()));
		setTimestamp(dm.getTimestamp());
		setSender(new Address(dm.getSenderAddress()));
		setUserData(new UserData(dm.getText()));

		// Part fields stay at the zeros set above unless the message is concatenated.
		if (dm.isConcatenated()) {
			setProtocolId(dm.getProtocolId());
			setTotalParts(dm.getTotalParts());
			setPartNumber(dm.getPartNumber());
		}
		
		if (dm.isStatusReport()) {
			setDischargeTime((dm.getDischargeTime()));
			setStatus(dm.getStatus());
		}

		if (dm.hasHeader()) {
			header = PduCodec.toHex(dm.getHeader());
		}
		
			// Unlike the header, which stays null when absent, the footer is always converted.
			footer = PduCodec.toHex(dm.getFooter());

			// The escape flag is computed only for 7-bit data; other encodings keep it false.
			if (getEncoding() == Encoding.Enc7) {
			byte[] buf = PduCodec.unpackSeptets(dm.getUserData());
			if (buf.length == 0) {
				escapeFlag = false;
			} else {
				// 7-bit data ending in the GSM escape character
				escapeFlag = (buf[buf.length - 1] == 0x1B);
			}
		}
		
	}

	/**
	 * Originator and sender are set to empty Address objects rather than left null.
	 */
	public DeliverSmsPdu(Direction direction, String message, int reference) {
		super(direction, null, null, null);
		setOriginator(new Address());
		setReference(reference);
		setText(message);
		setProtocolId(0);
		setTotalParts(0);
		setPartNumber(0);
		appendCode(-1);
		setSender(new Address());
		
	}


	public String getAddress() {
		return address;
	}


	public void setAddress(String address) {
		this.address = address;
	}


	public int getReference() {
		return reference;
	}


	public void setReference(int ref) {
		reference = ref;
	}


	public String getText() {
		return text;
	}


	public void setText(String text) {
		this.text = text;
	}


	public int getTotalParts() {
		return totalParts;
	}


	public void setTotalParts(int totalParts) {
		this.totalParts = totalParts;
	}


	public String getCodeList() {
		return codeList;
	}


	/**
	 * The first code is added without a separator and later ones after a comma, so a reset
	 * followed by 5 and then 12 yields "5,12".
	 */
	public void appendCode(int code) {
		if (code == -1) {
			codeList = "";
		} else {
			codeList += ((codeList.length() == 0) ? "" : ",") + code;
		}
		
	}


	public int getProtocolId() {
		return protocolId;
	}


	public void setProtocolId(int protocolId) {
		this.protocolId = protocolId;
	}


	public int getPartNumber() {
		return partNumber;
	}


	public void setPartNumber(int partNumber) {
		this.partNumber = partNumber;
	}


	public String getHeader() {
		return header;
	}


	public String getFooter() {
		return footer;
	}


	public void setSender(Address sender) {
		this.sender = sender;
	}


	public boolean getEscapeFlag() {
		return escapeFlag;
	}


	public void setEscapeFlag(boolean escapeFlag) {
		this.escapeFlag = escapeFlag;
	}
	
	
    /**
     * The key hashes timestamp, direction and originator number, so two messages sharing all three
     * get the same key.
     */
    @Override
    public String getUniqueKey() {
        return hashKey(String.format("%s-%s-%s",
                getTimestamp(), getDirection(), getOriginator().getNumber()));
    }
    
    @Override
    public String describe() {
        return String.format("[%s @ %s]", getUserData(), getTimestamp());
    }

	
	
}
