package quarivia;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
* Detects the public UDP address and port by querying stun servers
*/
public class NatChecker extends Thread {

	// Objects
	InetAddress serverAddress = null;
	AppSettings core = null;
	
	// Control
	volatile boolean stopRequested = false; // true when terminate is called

	// Connection
	DatagramSocket socket = null;

	// Status
	boolean mediaenchSkipped = false;

	
	/**
	* Constructor
	*/
	public NatChecker( AppSettings settings ) {
		setName("Natcheck");
		core = settings;
	}
	
	/**
	* Thread method
	*/
	@Override
	public void run() {
		try {
			if ( core != null ) {
				core.markStep("natcheck");
				// natCheckState holds the start time while the check runs and becomes 1 once
				// detectNat returns.
				core.natCheckState = AppSettings.now();
			}

			detectNat();

			if ( core != null ) {
				core.natCheckState = 1;
				core.natCheckThread = null;
			}
		} catch ( Throwable ex ) {}
	}
	
	/**
	* Stops thread
	* This is called from another thread
	* Request may not stop thread immediately, thread must stop itself by checking stopRequest
	*/
	public void terminate() {
		try {
			stopRequested = true;
			// Interrupt thread
			if ( socket != null ) {
				// Close
				logEvent( 5, "EVENT,udp nat terminated" );
				// Closing the socket makes a receive that is blocked in the checker thread throw,
				// so the loop reaches its stopRequested check without waiting for the timeout.
				try {socket.close();} catch ( Throwable ie ) {} // Must close
				socket = null;
			}
		} catch ( Throwable e ) {}
	}
	
	/**
	* Logs event to core
	*/
	void logEvent( int level, String msg ) {
		// Log only if level is lower or equal to current loglevel
		if ( core == null || level > 1 && level > core.logLevel ) {return;} 

		// Message
		String fullMsg = msg + " [stun natcheck]";
		
		// Log
		core.log( level, fullMsg );
	}
	
	// ------------------------------- APPLICATION ---------------------------------------------

	/**
	* Checks external address
	*/
	public void detectNat() {
		// Stays true until the request phase starts, so errors before that point do not count as a
		// missing reply.
		boolean replyReceived = true;
		try {

			// Local
			socket = null;
			int step = 0;
			try {

				step = 1;
				core.natState = 1;

				// Select port
				int localPort = 0;
				int portSelSource = 0;
				// The first matching source wins. A signalingPort of 16100 is never used, and
				// signaling or alt ports above 70 are chosen before minPort, while smaller
				// positive ones come after it.
				if ( core.fixedPort ) {
					// Random port fixed
					localPort = core.randomInt( 10000, 20000 );
					portSelSource = 1;
				} else if ( core.signalingPort > 70 && core.signalingPort != 16100 ) {
					// Locked preferred port
					localPort = core.signalingPort;
					portSelSource = 2;
				} else if ( core.altPort > 70  ) {
					// Alt port
					localPort = core.altPort;
					portSelSource = 3;
				} else if ( core.minPort > 1024 ) {
					// Min port
					localPort = core.minPort;
					portSelSource = 4;
				} else if ( core.signalingPort > 0 && core.signalingPort != 16100 ) {
					// Normal preferred port
					localPort = core.signalingPort;
					portSelSource = 5;
				} else if ( core.altPort > 0 ) {
					// Alt port
					localPort = core.altPort;
					portSelSource = 6;
				} else if ( core.lastPort > 0 ) {
					// Last port
					localPort = core.lastPort;
					portSelSource = 7;
				} else if ( core.stunPort > 0 ) {
					// Stun port
					localPort = core.stunPort;
					portSelSource = 8;
				} else {
					// Random port
					if ( core.lowPortsOnly || AppSettings.noHighPorts ) {
						localPort = core.randomInt( 10000, 63000 ); // Wide range
						portSelSource = 9;
					} else {
						localPort = core.randomInt( 10000, 20000 ); // Low range
						portSelSource = 10;
					}
				}

				// Make sure port is even
				step = 2;
				// Odd ports move up by one and the bind loop steps by 2, so only even ports are
				// tried. For example, 15001 becomes 15002, then 15004 up to 15030 are tried, at
				// most 15 attempts.
				if ( localPort % 2 != 0 ) {
					// Odd
					localPort++;
				}

				// Bind, trying the next even ports on failure
				core.boundPort = -12;
				boolean retry = false;
				boolean bindOk = false;
				int firstPort = localPort;
				for ( int i = localPort; i < firstPort + 30; i += 2 ) {
					try {
						// boundPort shows the port being tried while binding and returns to -12
						// whenever no socket is bound.
						core.boundPort = i;
						socket = new DatagramSocket(i);
						if ( i == firstPort ) socket.setReuseAddress( true );
						localPort = i;
						bindOk = true;
						if ( core.logLevel >= 3 ) {
							logEvent( 3, "EVENT,udp nat bind to port " + AppSettings.intToString(i) + " (byf: " + AppSettings.intToString(portSelSource) + ")" );
						}
						break;
					} catch ( Throwable bex ) {
						if ( core.logLevel >= 3 ) {
							core.logError( 3, "udp nat bind (" + AppSettings.intToString(i) + "/" + AppSettings.intToString(portSelSource) + ")", bex );
						}
						retry = true;
					}
					if ( stopRequested ) break;
				}

				// Retry
				if ( retry && bindOk ) {
					// Bind was ok after retry
					if ( core.logLevel >= 3 ) {
						logEvent( 3, "EVENT,udp nat bind succ to port " + AppSettings.intToString(localPort) + " (byf: " + AppSettings.intToString(portSelSource) + ")" );
					}
				}
				
				if ( bindOk == false ) {
					socket = null;
					core.natState = 3;
					core.boundPort = -12;
					// A bind failure returns before replyReceived is cleared, so natFailed is not
					// set for it; natState 3 marks this case instead.
					return;
				}

				// Save port for next initialization
				if ( localPort > 0 ) {
					core.lastBoundPort = localPort;
					// Storing the bound port as minPort makes the next check start from it unless
					// fixedPort, or a signaling or alt port above 70, is chosen first.
					core.minPort = localPort;
				}

				step = 3;
				try {
					step = 4;

					// Upnp enabled
					if ( AppSettings.upnpNat > 0 && core.upnpAllowed() ) {
						step = 5;
						long upnpStart = AppSettings.now();

						// Create mediaench if missing
						if ( core.upnpMediaench == null ) {
							core.upnpMediaench = new Mediaench( core, 0, true );
						}

						// Failure count of earlier mediaench runs
						int mediaenchFailCount = core.getInt( "stat_mediaenchfailcount", 0 );
						if ( mediaenchFailCount >= 17 ) core.waitForMediaEnc = 0; // Reset wait time if too many failures

						// Wait before use
						boolean informDebug = true;
						// Waits at most waitForMediaEnc milliseconds in 100 ms steps (for example,
						// 3000 gives up to 30 polls) and ends early once the mediaench state
						// reaches 2. After four recorded failures the wait is skipped.
						if ( core.waitForMediaEnc > 0 && mediaenchSkipped == false && mediaenchFailCount < 4 ) {

							// Sleep here while mediaench is initing
							step = 6;
							int waitCount = core.waitForMediaEnc / 100;
							for ( int i = 0; i < waitCount; i++ ) {
								if ( AppSettings.now() - upnpStart > core.waitForMediaEnc ) {
									break;
								}
								if ( core.upnpMediaench.state >= 2 ) {
									// Inited
									break;
								}
								if ( informDebug ) {
									// First
									informDebug = false;
									if ( core.logLevel >= 4 ) logEvent( 4, "EVENT,waiting for mediaench to load and init" );
								}
								if ( AppSettings.safeSleep( 100 ) == false ) break;
							}
						}

						// Track mediaench result
						step = 7;
						if ( core.upnpMediaench.state >= 5 ) {
							if ( core.logLevel >= 4 ) logEvent( 4, "EVENT,mediaench upnp ok " + AppSettings.intToString(core.upnpMediaench.state) + " " + AppSettings.intToString(Mediaench.upnpState) );
							if ( mediaenchFailCount > 0 )  {
								core.putInt( "stat_mediaenchfailcount", 0 );
							}
						} else {
							if ( core.logLevel >= 4 ) logEvent( 4, "EVENT,mediaench upnp fail " + AppSettings.intToString(core.upnpMediaench.state) + " " + AppSettings.intToString(Mediaench.upnpState) );
							// The failure counter stops growing at 7; a run whose state reaches 5
							// resets it to 0 above.
							if ( mediaenchFailCount < 7 ) {
								core.putInt( "stat_mediaenchfailcount", mediaenchFailCount + 1 );
							}
						}
					}
				} catch ( Throwable me ) {
					core.logError( 2, "upnp nat inin (" + AppSettings.intToString(step) + ")", me );
				}

				// Request packet "GG2"
				step = 8;
				byte[] request = AppSettings.encodeRequest( "GG2" );

				// Buffer
				byte[] buffer = new byte[1600];

				// Start receiving packet
				long startTime = AppSettings.now();
				int responseCount = 0;
				// Each round waits at most 1.2 s for one reply. With five rounds and the 10 s
				// limit below, the whole exchange stays bounded.
				socket.setSoTimeout( 1200 );
				DatagramPacket packet = null;
				replyReceived = false;
				String firstHost = "";
				String firstAddress = "";

				// The echo servers are the stunserver and stunserver2 settings (host or host:port)
				if ( AppSettings.primaryServer.length() < 1 ) {
					// Without a primary server, the ports come from the stunserver settings, which
					// may carry a ":port" suffix.
					AppSettings.primaryPort = core.resolvePort( core.stunServer, AppSettings.primaryPort );
					AppSettings.secondaryPort = core.resolvePort( AppSettings.stunServer2, AppSettings.secondaryPort );
				}

				// Loop here until enough packets are received
				step = 9;
				for ( int stunRound = 0; stunRound < 5; stunRound++ ) {
					step = 10;
					if ( stopRequested ) break;

					// Send request packet
					if ( AppSettings.primaryServer.length() > 1 ) {
						step = 11;

						// Additional
						if ( core.isDomainName(AppSettings.primaryServer) ) {
							// The port is read from the configured text before the field is
							// overwritten with the resolved host, so later rounds send to the
							// stored host without resolving again.
							AppSettings.primaryPort = core.resolvePort( AppSettings.primaryServer, AppSettings.primaryPort );
							AppSettings.primaryServer = core.resolveHost( AppSettings.primaryServer );
						}

						socket.send( new DatagramPacket(request, request.length, InetAddress.getByName(AppSettings.primaryServer),AppSettings.primaryPort) );

						step = 12;
						if ( AppSettings.secondaryServer.length() > 1 ) {

							// Resolve
							if ( core.isDomainName(AppSettings.secondaryServer) ) {
								AppSettings.secondaryPort = core.resolvePort( AppSettings.secondaryServer, AppSettings.secondaryPort );
								AppSettings.secondaryServer = core.resolveHost( AppSettings.secondaryServer );
							}
							socket.send( new DatagramPacket(request, request.length, InetAddress.getByName(AppSettings.secondaryServer),AppSettings.secondaryPort) );
							step = 13;
						}
					} else {
						step = 14;

						// Default stun servers
						boolean sentUniquePacket = false;
						String targetAddress = core.resolveHost(core.stunServer);
						
						// Check not quitting
						if ( stopRequested ) break;
						
						// Validate
						step = 1401;
						// Send first
						step = 1402;
						// A server is only sent to if it resolves to an IP address other than
						// firstHost, the server that answered first. Once nothing new remains, the
						// rounds end at the check below.
						if ( core.isIpAddress(targetAddress) && firstHost.equals(targetAddress) == false ) {
							sentUniquePacket = true;
							step = 1408;
							InetAddress destAddress = InetAddress.getByName( targetAddress );
							step = 1409;
							if ( destAddress == null ) step = 1423;

							socket.send( new DatagramPacket(request, request.length, destAddress, AppSettings.primaryPort) );
						}

						// check not quitting
						step = 1403;
						String secondAddr = core.resolveHost(AppSettings.stunServer2);
						if ( stopRequested ) break;
						
						step = 1405;
						if ( core.isIpAddress(secondAddr) == false ) {
							// No second server
						} else if ( firstHost.equals(secondAddr) == false ) {
							sentUniquePacket = true;
							step = 1406;
							InetAddress destAddress = InetAddress.getByName( secondAddr );
							step = 1410;
							if ( destAddress == null ) step = 1421;

							socket.send( new DatagramPacket(request, request.length, destAddress, AppSettings.secondaryPort) );
						} else if ( stunRound > 1 && core.isIpAddress(targetAddress) && firstHost.equals(targetAddress) == false ) {
							sentUniquePacket = true;
							step = 1407;
							InetAddress destAddress = InetAddress.getByName( targetAddress );
							step = 1411;
							if ( destAddress == null ) step = 1422;
							socket.send( new DatagramPacket(request, request.length, destAddress, AppSettings.secondaryPort) );
						}

						step = 15;
						if ( sentUniquePacket == false ) {
							// Nothing new to send
							break;
						}
					}

					// Check not quitting
					if ( stopRequested ) break;

					// Receive packets
					step = 16;
					packet = null;
					try {
						packet = new DatagramPacket(buffer, buffer.length);
						socket.receive(packet);
					} catch ( Throwable t ) {}

					// check not quitting
					if ( stopRequested ) {
						break;
					}

					// exiting if too much time elapsed
					if ( core.exiting ) break;
					if ( AppSettings.now() - startTime > 10000 ) break;

					if ( packet == null ) continue;
					step = 17;

					// Update idle
					if ( packet.getLength() > 0 ) {
						core.lastPacketTime = AppSettings.now();
						core.idleCount = 0;
					}

					// Response
					if ( packet.getLength() > 1550 ) continue;
					if ( packet.getLength() < 1 ) {
						if (  AppSettings.now() - startTime > 5000 ) break;
						AppSettings.safeSleep(1);
						continue;
					}

					// Update reply received
					step = 18;
					replyReceived = true;

					// Packet response address
					String serverHost = packet.getAddress().getHostAddress();
					int packetPort = packet.getPort();

					// Response text
					String logString =  AppSettings.bytesToString(packet.getData(), 0, packet.getLength());

					step = 19;
					int is = logString.indexOf(" is ");
					if ( is > 0 && logString.indexOf(':', is) > 0 && logString.indexOf(':', is) < logString.indexOf(';', is) ) {
						step = 20;

						// read details
						logString = logString.substring( logString.indexOf(" is ") + 4 );
						String viaServerAddr = logString.substring( 0, logString.indexOf(':') );
						String viaServerPort = logString.substring( logString.indexOf(':') + 1, logString.indexOf(';') );
						
						// Try to read version codes
						step = 21;
						if ( logString.indexOf(";k1= ") > 0 ) {
							try {
								// Only a decoded "year-month" with a year from 2021 to 2069 and a
								// month from 0 to 13 is taken; any parse error leaves the build
								// fields unchanged.
								String vcode = logString.substring( logString.indexOf(";k1= ") + 5, logString.indexOf(";k2=") );
								String vparts = core.decodeToken( vcode );
								int pe = vparts.indexOf( '-' );
								int vy = AppSettings.parseInt( vparts.substring(0,pe), 0 );
								int vm = AppSettings.parseInt( vparts.substring(pe+1), 99 );
								if ( vy > 2020 && vy < 2070 && vm >= 0 && vm < 14 ) {
									core.buildYear = vy;
									core.buildMonth = vm;
									// versionExpiry is set randomInt(5, 186) seconds ahead.
									core.versionExpiry = AppSettings.now() + (1000 * core.randomInt(5, 186));
								}
							} catch ( Throwable vcc ) {}
						}

						// Decode address
						step = 22;
						String address = viaServerAddr.trim();
						int port = AppSettings.parseInt( viaServerPort, 0 );

						step = 23;
						// Only a public IP address with a positive port counts as an answer; LAN
						// and blocked addresses are dropped without ending the rounds.
						if ( port > 0 && address.length() > 3 && core.isIpAddress(address) && core.isLanAddress(address) == false && core.isBlockedAddr(address) == false ) {
							step = 24;

							// Store
							responseCount++;
							core.extAddress = address;
							core.extPort = port;
							core.addKnownAddress( address );

							// Log
							if ( core.logLevel >= 6 ) {
								String lmsg = "EVENT,stun answer received for local: " + core.addPort(core.localAddress(), localPort) + " as extern: " + core.addPort(address, port) + " from server: " + core.addPort(serverHost, packetPort);
								logEvent( 6, lmsg );
							} else if ( core.logLevel >= 5 ) {
								String lmsg = "EVENT,stun answer received for local: " + core.addPort(core.localAddress(), localPort) + " as extern: " + core.addPort(address, port) + " from server port: " + AppSettings.intToString(packetPort);
								logEvent( 5, lmsg );
							}

							// If port forwarding detected, keep it until proven otherwise
							step = 25;
							if ( AppSettings.natType > 0 && (AppSettings.natType == 2 || AppSettings.natType >= 4 || port == localPort) ) {
								step = 26;
								// If its same
								if ( port == core.stunPort && address.equalsIgnoreCase(core.stunHost) ) {
									if ( port == localPort && firstAddress.length() > 0 && firstHost.equals(serverHost) == false && firstAddress.equals(core.addPort(address, port)) ) {
										// Port forward detection alredy in state 2 if 2 distinct servers return same public nat binding
										core.natMatch = 2;
									} else if ( AppSettings.natType == 2 && firstAddress.length() > 0 && firstHost.equals(serverHost) == false && firstAddress.equals(core.addPort(address, port)) ) {
										// Port forward detection state 2 check if earlier detection was with different ports
										core.natMatch = 2;
									} else if ( AppSettings.natType == 3 && port == localPort ) {
										// Port forwarding confirmed now after 2 more tries
										core.natMatch = 2;
									} else if ( AppSettings.natType >= 4 ) {
										// Already confirmed as port forwarded - retrying again if 1
										core.natMatch = 1;
									}
									if ( core.logLevel >= 3 ) {
										String lmsg2 = "EVENT,stun addr is same as already changed addr: " + core.addPort(core.stunHost, core.stunPort) + " match: " + AppSettings.intToString(core.natMatch);
										logEvent( 3, lmsg2 );
									}
								} else {
									// The public mapping is stored when the nat type is 3 or
									// above, or when a second, distinct server reports the same
									// address and port as the first. Either way the rounds end.
									if ( AppSettings.natType >= 3 || firstHost.length() > 0 && firstHost.equals(serverHost) == false && firstAddress.equals(core.addPort(address, port)) ) {
										/*
											If no known external address and port
											or if port preference used (random/fixed/rfc1918 ports)
											and if same public address and port reported on two distinct servers
												set stun address and port based on response
										*/
										step = 27;
										// stunHost and stunPort are only filled in here while
										// still unset, never overwritten.
										if ( core.stunHost.length() < 3 ) {
											core.prevStunHost = address;
											core.stunHost = address;
										}
										if ( core.stunPort < 3 && (AppSettings.natType == 2 || AppSettings.natType >= 4 || localPort == core.signalingPort) ) {
											core.prevStunPort = port;
											core.stunPort = port;
										}
										if ( address.equalsIgnoreCase(core.stunHost) ) {
											core.natMatch = 1;
											if ( (port == localPort || core.stunPort == port) && firstAddress.length() > 0 && firstHost.equals(serverHost) == false && firstAddress.equals(core.addPort(address, port)) ) {
												core.natMatch = 2;
											}
										}
										if ( core.fixedPort == false ) {
											core.lastPort = localPort; // Port selected
										}
										step = 28;
										core.addKnownAddress( address );
										core.addKnownAddress( core.addPort(address, port) );
										if ( core.logLevel >= 3 ) {
											String lmsg2 = "EVENT,udp nat detected public: " + core.addPort(address, port) + " match: " + AppSettings.intToString(core.natMatch) + " private: " + core.addPort(core.localAddress(), localPort) + " public: " + core.addPort(core.stunHost, core.stunPort);
											logEvent( 3, lmsg2 );
										}
										break;
									} else if ( AppSettings.natType >= 4 ) {
										step = 29;
										// Randomports/fixedports - skip stun and use known port and address - redetect if 1
										if ( core.stunHost.length() < 4 ) {
											core.prevStunHost = address;
											core.stunHost = address;
											core.addKnownAddress( address );
										}
										if ( AppSettings.natType >= 5 && core.stunPort < 4 ) {
											core.prevStunPort = port;
											core.stunPort = port;
										}
										if ( address.equalsIgnoreCase(core.stunHost) ) {
											core.natMatch = 1;
										}
									} else if ( firstAddress.length() > 0 && firstAddress.equals(core.addPort(address, port)) == false ) {
										// Not same addr as allready changed in core
										step = 30;
										if ( core.logLevel >= 3 ) {
											String lmsg2 = "EVENT,udp nat not stable. local: " + core.addPort(core.localAddress(), localPort) + " public: " + core.addPort(address, port) + " oldchanged: " + core.addPort(core.stunHost, core.stunPort);
											logEvent( 3, lmsg2 );
										}
										// Differing mappings from two servers set natMatch to 0
										// and cancel a pending single retry.
										core.natMatch = 0;
										if ( AppSettings.natRetry == 1 ) {
											AppSettings.natRetry = 0;
										}
										break;
									}
								}
							} else {
								// Nat type does not allow port forwarding detection
								if ( port != localPort ) {
									if ( core.logLevel >= 3 ) {
										String lmsg2 = "EVENT,udp nat not simmetric. local: " + core.addPort(core.localAddress(), localPort) + " public: " + core.addPort(address, port) + " oldchanged: " + core.addPort(core.stunHost, core.stunPort);
										logEvent( 3, lmsg2 );
									}
									core.natMatch = 0;
									if ( AppSettings.natRetry == 1 ) {
										AppSettings.natRetry = 0;
									}
									break;
								}
								if ( core.logLevel >= 3 ) logEvent( 3, "EVENT,udp nat skip stun detect" );
								break;
							}
							
							// Remember first answering server and address
							step = 31;
							// Only set when this answer did not end the rounds, so the next reply
							// is compared against it.
							firstHost = serverHost;
							firstAddress = core.addPort(address, port);
							if ( core.logLevel >= 3 ) {
								String lmsg2 = "EVENT,udp nat from first server " + firstAddress;
								logEvent( 3, lmsg2 );
							}
						}
					}
						
				} // 5 rounds
				
				// Closed
				core.natState = 2;
				// The socket is released below, so the bound port is reset even after a successful
				// exchange.
				core.boundPort = -12;
			} catch ( Throwable fex ) {
				if ( core != null ) {
					core.logError( 2, "udp nat in (" + AppSettings.intToString(step) + ") ", fex );
				}
				if ( stopRequested == false && core != null && fex != null && fex.getMessage() != null ) {
					// Matches an "access denied" message with either capital, but not when the
					// failure followed a terminate call.
					if ( fex.getMessage().indexOf("cess deni") > 0 ) {
						core.natBindDenied = true;
					}
				}
			}

			// Close socket
			if ( socket != null ) {
				socket.close();
				socket = null;
			}
		} catch ( Throwable t ) {
			if ( core != null ) core.logError( 2, "udp nat ex ", t );
		}
		
		// Fail
		if ( replyReceived == false && core != null ) {
			// No reply received
			try {
				// Reached when the request phase started and no non-empty reply arrived, or when
				// it threw after that point.
				core.natFailed = true;
				core.boundPort = -12;
			} catch ( Throwable t2 ) {}
		}
	}
	
}
