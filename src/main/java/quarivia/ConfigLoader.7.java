package quarivia;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.Timer;

public class ConfigLoader {
	PhoneFrame phone = null;
	AppSettings settings = null;

	/**
	 * Applies the loaded settings to the phone window and starts the main timer. Each group runs
	 * in its own try block, so a failure in one group does not stop the later ones. Most failures
	 * are dropped silently.
	 */
	private void applyStartupSettings() {
		try {
			AppSettings.wphoneAppUrl = settings.getSetting(
					"wphoneappurl", AppSettings.wphoneAppUrl);

			// a configured realm overrides the internal realm value

			settings.realm = settings.getSetting("realm", settings.realm);
			settings.privacy = settings.getSetting("privacy", settings.privacy);
			settings.referredIdentity = settings
					.getSetting("p_referred_identity",
							settings.referredIdentity);
			settings.assertedIdentity = settings
					.getSetting("p_asserted_identity",
							settings.assertedIdentity);
			settings.remotePartyId = settings
					.getSetting("remote_party_id", settings.remotePartyId);
			settings.md5Auth = settings.getStringSetting("md5");
			// The literal MD5AUTH counts as no MD5 value, so the password branch below runs.
			if (settings.md5Auth.equalsIgnoreCase("MD5AUTH")) {
				settings.md5Auth = "";
			}
			settings.quariviaToJs = settings.getSetting("webphonetojs",
					"webphonetojs");
			if (settings.md5Auth.length() > 0) {
				phone.SetFieldPwd("");
			} else {
				String pwd = settings.getSetting("password",
						settings.defaultPassword);
				// A value under "f83bgg63sp" overrides "password". Without either,
				// settings.defaultPassword is used.
				String pwd2 = settings.getSetting("f83bgg63sp", pwd).trim();
				// placeholder credentials count as no password
				if (pwd2 != null && pwd2.equals("PASSWORD")) {
					if (settings.getStringSetting("username").equals("USERNAME")) {
						pwd2 = "";
					}
				}
				if (pwd2 != null)
					pwd2 = pwd2.trim();
				if (settings.passwordMode > 0) {
					pwd2 = settings.decodePassword(false, pwd2);
				}
				// An empty result keeps whatever the password field already holds instead of
				// blanking it.
				if (pwd2 == null || pwd2.length() < 1) {
					pwd2 = phone.GetFieldPwd();
				}
				phone.SetFieldPwd(pwd2);
			}
		} catch (Throwable tt1) {
		}
		try {

			// viewMode 1 is resolved to 2 or 3 here. This must happen before the viewMode branches
			// further down, which have no case for 1.
			if (settings.viewMode == 1) {
				if (settings.advanced) {
					settings.viewMode = 2;
				} else {
					settings.viewMode = 3;
				}
			}
			String dst = phone.GetFieldCallto();
			if (settings.callto.length() > 0) {
				dst = settings.callto;
			}
			String to1 = settings.getSetting("callto", dst);
			String to2 = settings.getSetting("destination", to1);
			String to3 = settings.getSetting("to", to2);
			// Each lookup uses the previous result as its default, so later keys win. The order is
			// "nwn7a3plgt", then "to", "destination", "callto", settings.callto, and finally the
			// current field. For example, with only "destination"=100 set, the field becomes 100.
			String to = settings.getSetting("nwn7a3plgt", to3);
			if (to.length() > 0) {
				phone.hascalltosetting = true;
			}
			phone.SetFieldCallto(to, true);
		} catch (Throwable tt2) {
		}

		try {
			if (settings.readOnly) {
				phone.button2.setEnabled(false);
				phone.jButton15.setEnabled(false);
				phone.jButton13.setEnabled(false);
			}
			if (phone.iscompact) {
				phone.jButton14.setVisible(true);
				phone.jButton15.setVisible(true);

				phone.label4.setVisible(false); // server
				phone.field_server.setVisible(false);
				phone.label1.setVisible(false); // password
				phone.field_password.setVisible(false);
				phone.jCheckBox1.setSelected(false);

				phone.label2.setVisible(false); // username
				phone.field_username.setVisible(false);
				phone.label1.setVisible(false); // password
				phone.field_password.setVisible(false);
				phone.jLabel4.setVisible(false);
				phone.jLabel1.setVisible(false);
				phone.field_displayname.setVisible(false);
				phone.field_authusername.setVisible(false);

			} else {
				phone.jButton14.setVisible(false);
				phone.jButton15.setVisible(false);

				phone.label4.setVisible(true); // server
				phone.field_server.setVisible(true);
				phone.label1.setVisible(true); // password
				phone.field_password.setVisible(true);
				phone.jCheckBox1.setSelected(true);

				phone.label2.setVisible(true); // username
				phone.field_username.setVisible(true);
				phone.label1.setVisible(true); // password
				phone.field_password.setVisible(true);
			}
			// the level decides how many of these buttons stay visible
			if (!settings.advanced) {
				phone.jButton20.setVisible(false);
				phone.jButton21.setVisible(false);
				phone.jButton22.setVisible(false);
				phone.jButton24.setVisible(false);
			} else if (settings.level < 1) {
				phone.jButton20.setVisible(false);
				phone.jButton21.setVisible(false);
				phone.jButton22.setVisible(false);
				phone.jButton24.setVisible(false);
			} else if (settings.level < 2) {
				phone.jButton21.setVisible(false);
				phone.jButton22.setVisible(false);
				phone.jButton24.setVisible(false);
			} else if (settings.level < 3) {
				phone.jButton22.setVisible(false);
				phone.jButton24.setVisible(false);
			} else if (settings.level < 4) {
				// Level 4 or above leaves all four buttons visible, and each lower level hides one
				// more. Without advanced, all four are hidden whatever the level.
				phone.jButton24.setVisible(false);
			}
		} catch (Throwable tt3) {
		}
		// This runs after the compact and non-compact block, so these hides override the
		// setVisible(true) calls made there.
		if (AppSettings.hideServerFlag) {
			try {
				phone.label4.setVisible(false);
				phone.field_server.setVisible(false);
			} catch (Throwable twww) {
			}
		}
		if (settings.hideServer) {
			try {
				phone.field_username.setVisible(false);
				phone.field_password.setVisible(false);
				phone.field_server.setVisible(false);
				phone.jCheckBox1.setVisible(false);
				phone.label2.setVisible(false);
				phone.label1.setVisible(false);

			} catch (Throwable t1) {
			}
		}
		try {
			if (!settings.showButton1)
				phone.button1.setVisible(false);
			if (!settings.showButton25)
				phone.jButton25.setVisible(false);
			if (!settings.showButton18)
				phone.jButton18.setVisible(false);
			if (!settings.showButton19)
				phone.jButton19.setVisible(false);
			if (!settings.showButton23)
				phone.jButton23.setVisible(false);
			if (settings.button17Mode == 0) {
				phone.jButton17.setVisible(false);
			}
		} catch (Throwable t2) {
		}
		try {

			if (settings.viewMode == 0) {
				phone.jSlider1.setVisible(false);
				phone.jSlider2.setVisible(false);
				phone.jLabel2.setVisible(false);
				phone.jLabel3.setVisible(false);
				phone.jSlider3.setVisible(false);
				phone.jSlider4.setVisible(false);
				phone.jButton26.setVisible(false);
				phone.jButton27.setVisible(false);
			} else if (settings.viewMode == 3) {
				phone.jSlider1.setVisible(false);
				phone.jSlider2.setVisible(false);
				phone.jLabel2.setVisible(false);
				phone.jLabel3.setVisible(false);
				// Icons load only when iconLevel is at least 2 and debugEnabled is set. If loading
				// fails, both buttons are hidden instead.
				if (settings.iconLevel >= 2 && AppSettings.debugEnabled) {
					try {
						ClassLoader cl = phone.getClass().getClassLoader();
						URL url1 = cl.getResource("quarivia/speaker.jpg");
						URL url2 = cl.getResource("quarivia/micro.jpg");
						ImageIcon image1 = new ImageIcon(url1);
						phone.jButton26.setIcon(image1);
						ImageIcon image2 = new ImageIcon(url2);
						phone.jButton27.setIcon(image2);
					} catch (Throwable tt) {
						settings.logError(4, "phone.icons", tt);
						phone.jButton26.setVisible(false);
						phone.jButton27.setVisible(false);
					}
				}
			} else {
				phone.jSlider3.setVisible(false);
				phone.jSlider4.setVisible(false);
				phone.jButton26.setVisible(false);
				phone.jButton27.setVisible(false);
			}
			// Any mode other than -1 or above 4 hides jButton15, even though compact mode showed
			// it earlier.
			if (AppSettings.mode == -1 || AppSettings.mode > 4) {
				if (AppSettings.mode == 4 || AppSettings.mode == 5) {
					phone.jButton13.setText("SMS");
				}
			} else {
				phone.jButton15.setVisible(false);
				phone.jButton13.setVisible(false);
			}
			if (settings.smsLevel < 2) {
				phone.jButton14.setVisible(false);
				phone.button2.setVisible(false);
			}

			if (settings.showLogo && AppSettings.debugEnabled) {
				try {
					URL url3 = phone.getClass().getClassLoader()
							.getResource("quarivia/logo.jpg");
					ImageIcon image3 = new ImageIcon(url3);
					phone.jButton28.setIcon(image3);
					phone.jButton28.setVisible(true);
				} catch (Throwable tt) {
					settings.logError(4, "phone.logo", tt);
					phone.jButton28.setVisible(false);
				}
			} else {
				phone.jButton28.setVisible(false);
			}

		} catch (Throwable t3) {
		}
		try {
			phone.jSlider1.setValue(settings.adjustVolume(true,
					phone.jSlider1.getValue()));
			phone.jSlider2.setValue(settings.adjustVolume(false,
					phone.jSlider2.getValue()));
			phone.jSlider3.setValue(settings.adjustVolume(true,
					phone.jSlider3.getValue()));
			phone.jSlider4.setValue(settings.adjustVolume(false,
					phone.jSlider4.getValue()));
		} catch (Throwable t4) {
			settings.logError(2, "phone.setvol", t4);
		}

		if (!AppSettings.showTextArea) {
			phone.jTextArea1.setVisible(false);
			phone.button5.setVisible(false);
			phone.button3.setVisible(false);
			phone.button4.setVisible(false);
			phone.jTextArea1.setVisible(false);
			phone.jScrollPane1.setVisible(false);
		}
		try {
			// The override replaces the server unless the server is locked and the field is
			// already filled. The field is then disabled.
			if (AppSettings.serverOverride.length() > 0) {
				if (!settings.serverLocked
						|| phone.GetFieldServer().length() < 1) {
					phone.SetFieldServer(AppSettings.serverOverride, true,
							4);
					phone.field_server.setEnabled(false);
				}
			}
			if (AppSettings.authUserOverride.length() > 0) {
				phone.SetFieldAuthusername(AppSettings.authUserOverride);
				phone.field_authusername.setEnabled(false);
				phone.SetFieldUsername(AppSettings.authUserOverride);
				phone.field_username.setEnabled(false);
			}
			if (AppSettings.passwordOverride.length() > 0) {
				phone.SetFieldPwd(AppSettings.passwordOverride);
				phone.field_password.setEnabled(false);
			}
			if (AppSettings.calltoOverride.length() > 0) {
				phone.SetFieldCallto(AppSettings.calltoOverride, true);
			}
			// The fallback applies only if the server is still empty after the overrides above.
			if (AppSettings.fallbackServer.length() > 0
					&& phone.GetFieldServer().length() < 1) {
				phone.SetFieldServer(AppSettings.fallbackServer, true,
						5);
			}
		} catch (Throwable t8) {
		}
		// Above log level 2 the window always shows. At level 2 it shows only if console and file
		// levels are above 2 and no suppressing mode flag is set.
		if (phone.logframe != null
				&& AppSettings.logLevel > 1
				&& ((AppSettings.logLevel > 2) || (settings.consoleLogLevel > 2
						&& settings.fileLogLevel > 2 && (!AppSettings.embedded)
						&& (!AppSettings.silentMode) && (!AppSettings.headless)
						&& (!AppSettings.serviceMode) && (!AppSettings.hideLogWindow)))) {
			try {
				phone.logframe.setVisible(true);
			} catch (Throwable t6) {
			}
		}
		try {

			// runtimerdone reads 1 while the first tick runs and 2 once the timer has started.
			phone.runtimerdone = 1;
			if (!phone.wpthreadrunning) {
				phone.QuariviaTick();
			}

			int interval = settings.interval;
			// An interval below 1 counts as unset. It then defaults to 40 ms with engine mode 0
			// and a call handler, and to 100 ms otherwise. timerInterval stores the value actually
			// used.
			if (interval < 1) {
				if (settings.engineMode == 0 && settings.callHandler != null) {
					interval = 40;
				} else {
					interval = 100;
				}
			}
			settings.timerInterval = interval;

			phone.maintimer = new javax.swing.Timer(interval,
					new MainTimerListener(phone));
			phone.maintimer.start();
			phone.runtimerdone = 2;
			if (AppSettings.debugEnabled)
				phone.TranslateGUI();
		} catch (Throwable t10) {
		}
		try {
			new StackTask(settings, 46);
		} catch (Throwable t11) {
		}

		try {
			phone.PutToDebugLog(3, "EVENT," + AppSettings.appName
					+ " init finished2");
			// Status 2 to 4 is kept, and anything else becomes 2. For example, 3 stays 3 and 5
			// becomes 2.
			if (phone.modulestatus >= 2 && phone.modulestatus < 5) {
				// status already in range, keep it
			} else {
				phone.modulestatus = 2;
			}
		} catch (Throwable t21) {
			settings.logError(2, "phone.autoactions", t21);
		}
	}

}
