/*
 * Wraps one encode or decode stream around a single G7221 object that is shared through the
 * AppSettings and created on first use. open builds and initializes that shared object under
 * g7221Lock, gives this instance an id and sets up that id's slot with the requested direction,
 * bitrate and sample rate. encode and decode check the state, the direction and the lengths before
 * passing buffers to the shared object, and close destroys the slot. open must succeed before any
 * coding works. Failures and exceptions are logged and reported as false or 0.
 */
package quarivia;

public class G7221Codec {

	/**
	 * Stays -1 until an open succeeds. encode needs a value of at least 1 and decode rejects only
	 * exactly 1, so isencoder 0 gives a decoder, while 2 would pass both checks.
	 */
	int encoderFlag = -1;
	AppSettings engine = null;
	static int instanceCounter = 0;
	int codecId = 0;
	// 0: closed, 1: ready, 2: initializing
	int state = 0;
	
	public G7221Codec(AppSettings appSettings) {
		engine = appSettings;
	}
		
	public synchronized boolean open(int isencoder, int bitrate, int samplerate) {
	    try {
	        // If open fails after this point, state stays 2, so close, encode and decode all
	        // reject this instance until a later open succeeds.
	        state = 2;
	        synchronized (engine.g7221Lock) {
	        	// The shared object is built only once. A failed init leaves it non-null, so it is
	        	// never retried, and the ginitok check below rejects every later open.
	        	if (engine.g7221 == null) {
	        		if (engine.logLevel >= 5) {
	        			engine.log(5, "EVENT,G7221Codec create global instance");
	        		}
	        		engine.g7221 = new G7221(engine);
	        		boolean initialized = engine.g7221.init();
	        		if (initialized) {
	        			if (engine.logLevel >= 5) {
	        				engine.log(5, "EVENT,G7221Codec global instance initialized " + engine.intToString(engine.g7221.ginitok));
	        			}
	        		} else {
	        			if (engine.logLevel >= 5) {
	        				engine.log(5, "EVENT,G7221Codec global instance initialization failed " + engine.intToString(engine.g7221.ginitok));
	        			}
	        		}
	        	}
	        }
	        if (engine.g7221.ginitok != 1) {
	        	if (engine.logLevel >= 5) {
	        		engine.log(5, "EVENT,G7221Codec global instance init failed " + engine.intToString(engine.g7221.ginitok));
	        	}
	        	return false;
	        }
	        // Ids cycle 1..9 across all instances and are never 0; a tenth open reuses an id, so
	        // more than nine codecs open at once can share one native slot. The static counter is
	        // guarded by the class, so two instances opening at once get different ids.
	        synchronized (G7221Codec.class) {
	        	instanceCounter = instanceCounter + 1;
	        	// Worked example: a counter of 9 becomes 10 and wraps back to 1.
	        	if(instanceCounter >= 10) instanceCounter = 1;
	        	codecId = instanceCounter;
	        }
	        if (engine.logLevel >= 5) {
	        	engine.log(5, "EVENT,G7221Codec init: isencoder: " + engine.intToString(isencoder) + ", bitrate: " + engine.intToString(bitrate) + ", samplerate: " + engine.intToString(samplerate));
	        }
	        // Only a positive status counts as success, and encoderFlag and state are set only on
	        // that path.
	        int status = engine.g7221.G7221Init(codecId, isencoder, bitrate, samplerate);
	  
	        if (status > 0) {
	            if (engine.logLevel >= 3) {
	            	engine.log(3, "EVENT,G7221Codec initialized ok. isencoder: " + engine.intToString(isencoder) + ", bitrate: " + engine.intToString(bitrate) + ", samplerate: " + engine.intToString(samplerate));
	            }
	            encoderFlag = isencoder;
	            state = 1;
	            return true;
	        } else {
	            engine.log(2, "ERROR,G7221Codec init failed");
	        }
	    } catch (Throwable e) {
	    	engine.logError(3, "G7221Codec", e);
	    }
	    return false;
	}

	public synchronized boolean close() {
	    try {
	        if(state != 1) return false;
	        // State is cleared before the destroy call. The instance is therefore unusable even if
	        // the destroy fails or throws, and a second close returns false.
	        state = 0;
	        if (engine.g7221.ginitok == 1) {
	        	int status = engine.g7221.G7221Destroy(codecId);
	        	if (status > 0) {
	        		return true;
	        	}
	        }
	    } catch (Throwable e) {
	    	engine.logError(3, "g7221close", e);
	    }
	    
	    return false;
	}

	/**
	 * Like open and close, encode and decode are synchronized, so a close waits for a frame being
	 * coded and no frame is coded on a destroyed slot.
	 */
	public synchronized int encode(byte[] pcmData, int pcmLen, byte[] g7221Buffer) {
	    try {
	    	if(state != 1) {
	    		if (engine.logLevel >= 3) {
		    		engine.log(3, "ERROR,G7221 using unitialized codec on encode");
		    	}
	    		return 0;
	    	}
	    	if(encoderFlag < 1) {
	    		if (engine.logLevel >= 3) {
		    		engine.log(3, "ERROR,G7221 using encoder on decoder codec");
		    	}
	    		return 0;
	    	}
	    	// PCM input must be 320 to 9000 bytes. A return of 0 signals every failure, so callers
	    	// cannot tell which rule rejected the frame.
	    	if(pcmLen < 320 || pcmLen > 9000) {
	    		if (engine.logLevel >= 3) {
		    		engine.log(3, "ERROR,invalid pcm to G7221 packet length " + engine.intToString(pcmLen));
		    	}
	    		return 0;
	    	}
	        int packetLength = engine.g7221.G7221Encode(codecId, pcmData, pcmLen, g7221Buffer);
	        // The encoded result must be 32 to 9000 bytes. The null check only chooses the log
	        // text.
	        if(packetLength < 32 || packetLength > 9000) {
	        	if(g7221Buffer != null) {
	        		if (engine.logLevel >= 3) {
	        			engine.log(3, "ERROR,invalid pcm to G7221 packet length2 " + engine.intToString(packetLength) + " " + engine.intToString(g7221Buffer.length));
	        		}
	        	} else {
	        		if (engine.logLevel >= 3) {
	        			engine.log(3, "ERROR,invalid pcm to G7221 packet length2 " + engine.intToString(packetLength));
	        		}
	        	}
	        	return 0;
	        }
	        return packetLength;
	    } catch (Throwable e) {
	    	engine.logError(3, "g7221encode", e);
	    }
	    return 0;
	}

	public synchronized int decode(byte[] g7221Buffer, int len, byte[] pcmBuffer) {
		try {
			if(state != 1) {
	    		if (engine.logLevel >= 3) {
		    		engine.log(3, "ERROR,G7221 using unitialized codec on decode");
		    	}
	    		return 0;
	    	}
			if(encoderFlag == 1) {
	    		if (engine.logLevel >= 3) {
		    		engine.log(3, "ERROR,G7221 using decoder on encoder codec");
		    	}
	    		return 0;
	    	}
			// Decode takes 32 to 3000 encoded bytes and must yield 320 to 9000 PCM bytes. These
			// are the mirror of encode's limits, but with a smaller input ceiling.
			if(len < 32 || len > 3000) {
				if (engine.logLevel >= 3) {
		    		engine.log(3, "ERROR,invalid G7221 to pcm packet length " + engine.intToString(len));
		    	}
	    		return 0;
	    	}
			int packetLength = engine.g7221.G7221Decode(codecId, g7221Buffer, len, pcmBuffer);
			if(packetLength < 320 || packetLength > 9000) {
				if(pcmBuffer != null) {
	        		if (engine.logLevel >= 3) {
	        			engine.log(3, "ERROR,invalid G7221 to pcm packet length 2 " + engine.intToString(packetLength) + " " + engine.intToString(pcmBuffer.length));
	        		}
	        	} else {
	        		if (engine.logLevel >= 3) {
	        			engine.log(3, "ERROR,invalid G7221 to pcm packet length 2 " + engine.intToString(packetLength));
	        		}
	        	}
	        	return 0;
	        }
	        return packetLength;
		} catch (Throwable e) {
	    	engine.logError(3, "g7221decode", e);
	    }
	    return 0;
	}

	
}
