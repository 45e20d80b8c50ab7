package quarivia;

public class ConfigLoader
{
    QuariVia phone = null;
    AppSettings settings = null;


  /**
   * Loads account, server, proxy and user fields from config into the phone. If phone is null it
   * only logs and returns, before any config is read.
   */
  private void init_account_settings()
  {
    // Records the last step reached, so the logged exception shows where setup stopped.
    int stepno = 0;
    try
    {
      stepno = 1;
      if ( phone==null )
      {
        stepno = 2;
        settings.log(1, "ERROR, wp is null on init" );
        return;
      }

      stepno = 3;
      phone.InitJSObj();

      stepno = 4;
      phone.LoadVolumeSettings(true);
      phone.LoadVolumeSettings(false);
    }
    catch (Throwable t)
    {
    // Any failure in the first stage is logged, and execution still continues to the autocall and
    // server stages.
    settings.logException(3, "init 43434 (" + AppSettings.intToString(stepno) + ")", t);
    }

    // get defaults for setting the autocall
    try
    {
      // Mode above 1 defaults auto_call to true, mode 1 defaults it to false, and mode 0 or below
      // keeps the current value. A non-empty "call" key always takes precedence over "autocall".
      if (settings.autoCallMode>0)
      {
        if ( settings.autoCallMode > 1 )
        {
          if ( settings.get_config("call","").length()>0 )
            phone.auto_call = settings.get_config("call",true);
          else
            phone.auto_call = settings.get_config("autocall",true);
        }
        else
        {
          if ( settings.get_config("call","").length()>0 )
            phone.auto_call = settings.get_config("call",false);
          else
            phone.auto_call = settings.get_config("autocall",false);
        }
      }
      else
      {
        if ( settings.get_config("call","").length()>0 )
          phone.auto_call = settings.get_config("call",phone.auto_call);
        else
          phone.auto_call = settings.get_config("autocall",phone.auto_call);
      }
    }
    catch (Throwable t){}

    // Exceptions in this block are swallowed. A failure partway through leaves every later field
    // at its previous value.
    try
    {
      if ( settings.upperServer.length() > 0 && AppSettings.serverList.length()>0 )
      {
        // Entries are appended only to lists that mention "uppersrv" and lack them. Each entry is
        // wrapped in commas, so the list grows like "...,,host,".
        if ( AppSettings.serverList.indexOf( settings.upperServer ) < 0 && AppSettings.serverList.indexOf( "uppersrv" ) >= 0 )
          AppSettings.serverList += "," + settings.upperServer.toLowerCase(AppSettings.locale) + ",";
      }
      if ( AppSettings.defaultUpperServer.length() > 0 && AppSettings.serverList.length()>0 )
      {
        if ( AppSettings.serverList.indexOf( AppSettings.defaultUpperServer ) < 0  && AppSettings.serverList.indexOf( "uppersrv" ) >= 0 )
          AppSettings.serverList += "," + AppSettings.defaultUpperServer.toLowerCase(AppSettings.locale) + ",";
      }

      String userServerAddress = settings.get_config("serveraddress_user","").trim();
      // The server address comes from the first non-empty of "serveraddress_orig", "serveraddress"
      // and the user address. A non-empty "s63g45" value then overrides it.
      String serverAddress   = settings.get_config("serveraddress_orig",AppSettings.defaultServerAddress).trim();
      if ( serverAddress.trim().length()<1 )
      {
        serverAddress   = settings.get_config("serveraddress",AppSettings.defaultServerAddress).trim();
        if ( serverAddress.trim().length()<1 )
          serverAddress = userServerAddress;
      }

      serverAddress   = settings.get_config("s63g45",serverAddress).trim();

      if ( serverAddress.length() > 0 && serverAddress.equalsIgnoreCase("examplevendor"))
        serverAddress = "voip." + settings.ownDomain;

      phone.wrongserveraddress = false;

      // Template values are treated as unconfigured, so the address is cleared and flagged.
      if ( serverAddress.equalsIgnoreCase("YOURSIPDOMAIN.COM" ) ||
           serverAddress.equalsIgnoreCase("serveraddress" ) ||
           serverAddress.equalsIgnoreCase("YOURSIPDOMAIN" ) ||
           serverAddress.equalsIgnoreCase("mydomain.com" ) ||
           serverAddress.indexOf("ENTER ")==0 ||
           serverAddress.indexOf("SERVERADDRESS")==0 ||
           serverAddress.equalsIgnoreCase("yoursipdomain.com" ) ||
           serverAddress.equalsIgnoreCase("SERVER_ADDRESS" ) ||
           serverAddress.equalsIgnoreCase("VOIPSERVER" ) ||
           serverAddress.equalsIgnoreCase("SIPSERVER" ) )
      {
        phone.wrongserveraddress = true;
        serverAddress = "";
        settings.log(1, "ERROR, the serveraddress is not configured" );
        phone.SetStatusText( "Serveraddress is not configured" );
      }

      // The first non-empty source without "." or ":" sets this to 1..7 and supplies the operator
      // code. If every source has a dot or colon, it stays 0 and the code comes from the first
      // non-empty address. For example, "acme" as the server address gives 2, while "sip.acme.com"
      // gives 0 with the code taken from it.
      int useUserServerOrUlla = 0;
      if ( userServerAddress.length()>0 && userServerAddress.indexOf(".")<0 && userServerAddress.indexOf(":")<0 )
      {
        useUserServerOrUlla = 1;
        settings.operatorCode = settings.toOperatorCode(userServerAddress);
      }
      else if ( serverAddress.length() > 0 && serverAddress.indexOf(".")<0 && serverAddress.indexOf(":")<0 )
      {
        useUserServerOrUlla = 2;
        settings.operatorCode = settings.toOperatorCode(serverAddress);
      }
      else if ( settings.upperServer.length() > 0 && settings.upperServer.indexOf(".")<0 && settings.upperServer.indexOf(":")<0 && AppSettings.upperServerMode > 0)
      {
        useUserServerOrUlla = 3;
        settings.operatorCode = settings.toOperatorCode(settings.upperServer);
      }
      else if ( AppSettings.defaultUpperServer.length() > 0 && AppSettings.defaultUpperServer.indexOf(".")<0 && AppSettings.defaultUpperServer.indexOf(":")<0 && AppSettings.upperServerMode > 0)
      {
        useUserServerOrUlla = 4;
        settings.operatorCode = settings.toOperatorCode(AppSettings.defaultUpperServer);
      }
      else if ( settings.get_param("serveraddress").length()>0 && settings.get_param("serveraddress").indexOf(".")<0 && settings.get_param("serveraddress").indexOf(":")<0 )
      {
        useUserServerOrUlla = 5;
        settings.operatorCode = settings.toOperatorCode(settings.get_param("serveraddress"));
      }
      else if ( settings.get_param("upperserver").length()>0 && settings.get_param("upperserver").indexOf(".")<0 && settings.get_param("upperserver").indexOf(":")<0 && AppSettings.upperServerMode > 0)
      {
        useUserServerOrUlla = 6;
        settings.operatorCode = settings.toOperatorCode(settings.get_param("upperserver"));
      }
      else if ( settings.get_param("upperserverdomain").length()>0 && settings.get_param("upperserverdomain").indexOf(".")<0 && settings.get_param("upperserverdomain").indexOf(":")<0 && AppSettings.upperServerMode > 0)
      {
        useUserServerOrUlla = 7;
        settings.operatorCode = settings.toOperatorCode(settings.get_param("upperserverdomain"));
      }
      else if ( userServerAddress.length()>0 )
        settings.operatorCode = settings.toOperatorCode(userServerAddress);
      else if ( serverAddress.length()>0 )
        settings.operatorCode = settings.toOperatorCode(serverAddress);
      else if ( settings.upperServer.length() > 0 )
        settings.operatorCode = settings.toOperatorCode(settings.upperServer);
      else if ( AppSettings.defaultUpperServer.length() > 0 )
        settings.operatorCode = settings.toOperatorCode(AppSettings.defaultUpperServer);

      // The configured address is replaced by the user address, then by the forced address, then
      // by the default address, in that order. The forced address does not replace a non-empty
      // address when preferConfiguredServer is set.
      if ( !settings.isValidAddress(serverAddress) )
      {
        if ( settings.isValidAddress(userServerAddress))
          serverAddress = userServerAddress;
      }
      if ( AppSettings.forcedServerAddress.length()>0 && (!settings.preferConfiguredServer || serverAddress.length()<1) )
      {
        serverAddress = AppSettings.forcedServerAddress ;
      }
      if ( !settings.isValidAddress(serverAddress) )
      {
        if ( settings.isValidAddress(AppSettings.defaultServerAddress))
          serverAddress = AppSettings.defaultServerAddress;
      }
      if ( settings.upperServerConfig.length()>0 && AppSettings.upperServerMode>0 )
      {
        // fall back to a default upper server when the current one is not valid
        if ( !settings.isValidAddress(settings.upperServer) )
        {
          if ( settings.isValidAddress(AppSettings.defaultUpperServer))
          {
            settings.upperServer = AppSettings.defaultUpperServer;
            settings.log( 5, "EVENT, upper server set1 to " + settings.upperServer );
          }
          else if ( !settings.isValidAddress(settings.upperServer) && settings.isValidAddress(AppSettings.secondaryUpperServer) && AppSettings.upperServerMode > 1 )
          {
            settings.upperServer = AppSettings.secondaryUpperServer;
            settings.log( 5, "EVENT, upper server set2 to " + settings.upperServer );
          }
        }
      }

      String pa = settings.get_config("proxyaddress",AppSettings.proxyAddress).trim();

      // A value of -1 means the server is a bare name but the proxy has a domain or port.
      // Provisioning then runs only when autoProvisioningMode is 2 or more.
      if ( useUserServerOrUlla > 0 && serverAddress.length() > 0 &&
           serverAddress.indexOf(".")<0 && serverAddress.indexOf(":")<0 &&
           pa.length()>0 && ( pa.indexOf(".")>0 || pa.indexOf(":")>0) )
      {
        // server without domain part, but the proxy has one
        useUserServerOrUlla = -1;
      }


      // decide whether autoprovisioning is needed
      settings.autoProvisioningState = 0;
      // State 0 means no provisioning. States 1 and 2 call autoProvision(...,false,true,2). States
      // 3 and 4 call autoProvision(...,true,false,1). State 4 means neither the server nor the
      // proxy address is valid.
      if ( AppSettings.autoProvisioningMode>0 &&
           (useUserServerOrUlla>0||AppSettings.autoProvisioningMode>=2) )
      {
        settings.autoProvisioningState = 1;

        if ( AppSettings.skipAutoProvisioning || settings.provisioningMode==1 )
          settings.autoProvisioningState=0;
        else if ( settings.isValidAddress(serverAddress) || settings.isValidAddress(pa) )
        {
          if ( AppSettings.autoProvisioningMode>=3 )
            settings.autoProvisioningState = 3;
          else if ( settings.upperServerConfig.length()>0 && AppSettings.upperServerMode > 1 && ! settings.isValidAddress( settings.upperServer ) )
            settings.autoProvisioningState = 3;
          else if ( settings.operatorCode.length()>0 )
          {
            // A change of operator code since the last run forces provisioning (state 3).
            settings.lastOperatorCode = settings.get_param("lastopcode");
            if ( settings.lastOperatorCode.length()>0 && ! settings.operatorCode.equals(settings.lastOperatorCode) )
              settings.autoProvisioningState = 3;
          }
        }
        else
          settings.autoProvisioningState = 4;

        // With an upper server configured, state 3 is lowered to 2, so it takes the second branch
        // below.
        if ( settings.autoProvisioningState == 3 && settings.upperServerConfig.length()>0 )
          settings.autoProvisioningState = 2;

        settings.log( 5, "EVENT, autoprovisioning check " + AppSettings.intToString(AppSettings.autoProvisioningMode) + " " +
                    AppSettings.intToString(settings.autoProvisioningState) + " " +
                    AppSettings.intToString(useUserServerOrUlla) + " " +
                    serverAddress + " " + settings.upperServer);

        if ( settings.autoProvisioningState >= 3 )
        {
          settings.autoProvision( settings.operatorCode,true,false,1);

          if ( settings.provisionedServer.length()>0 )
          {
            // After a successful provisioning, any state above 1 drops back to 1, and the
            // provisioned server replaces the address.
            if ( settings.autoProvisioningState>1 )
              settings.autoProvisioningState=1;
            serverAddress = settings.provisionedServer;

            settings.log( 5, "EVENT, upperserver after autoprovisioning a is: " +
                       serverAddress );
          }
          else
          {
            settings.log( 1, "ERROR, autoprovisioning failed" );
            phone.SetStatusText( "Autoprovisioning failed" );
            settings.log( 5, "EVENT, upperserver after autoprovisioning b is: " +
                       serverAddress );
          }
        }
        else if ( settings.autoProvisioningState >= 1 )
        {
          settings.autoProvision(settings.operatorCode,false,true,2);
          if ( settings.provisionedServer.length()>0 )
          {
            if ( settings.autoProvisioningState>1 )
              settings.autoProvisioningState=1;
            serverAddress = settings.provisionedServer;
            settings.log( 5, "EVENT, upperserver after autoprovisioning c is: " +
                       serverAddress );
          }
          else
          {
            settings.log( 5, "EVENT, upperserver after autoprovisioning d is: " +
                       serverAddress );
          }
        }
      }

      // The result of fallback or provisioning goes through the placeholder check again. An empty
      // address also marks the server as wrong.
      if ( serverAddress.length()<1 )
      {
        phone.wrongserveraddress = true;
      }
      else if ( serverAddress.equalsIgnoreCase("YOURSIPDOMAIN.COM" ) ||
                serverAddress.equalsIgnoreCase("serveraddress" ) ||
                serverAddress.equalsIgnoreCase("YOURSIPDOMAIN" ) ||
                serverAddress.equalsIgnoreCase("mydomain.com" ) ||
                serverAddress.indexOf("ENTER ")==0 ||
                serverAddress.indexOf("SERVERADDRESS")==0 )
      {
        phone.wrongserveraddress = true;
        serverAddress = "";
        settings.log( 1, "ERROR, the serveraddress is not configured correctly" );
        phone.SetStatusText( "Serveraddress is not configured correctly" );
      }


      // adjust transport settings for servers under the own domain
      if ( serverAddress.indexOf(settings.ownDomain)>=0 )
      {
        // For addresses under ownDomain, a transport mode below 3 is raised to 7, connectionMode
        // is set to 2, and minimumInterval is kept at 40 or more. Otherwise a mode of 7 is
        // restored to the saved mode when one is saved.
        if ( AppSettings.transportMode<3 )
          AppSettings.transportMode = 7;

        AppSettings.connectionMode = 2;

        if ( AppSettings.minimumInterval<40 )
          AppSettings.minimumInterval = 40;

        if ( settings.logLevel>=5 )
          settings.log( 5, "EVENT,set iswsptrt1 to " + AppSettings.intToString(AppSettings.transportMode) );
      }
      else if ( AppSettings.transportMode==7 && AppSettings.savedTransportMode>=0 )
      {
        AppSettings.transportMode = AppSettings.savedTransportMode;
        if ( settings.logLevel>=5 )
          settings.log( 5, "EVENT,set iswsptrt2 to " + AppSettings.intToString(AppSettings.transportMode) );
      }

      AppSettings.gatewayDomainAndPort = settings.get_config("gateway",AppSettings.gatewayDomainAndPort).trim();
      // The later key wins, so "trough_serverdomainandport" overrides "gateway". Likewise
      // "trough_serveraddr" overrides "gatewayaddr".
      AppSettings.gatewayDomainAndPort =   settings.get_config("trough_serverdomainandport",AppSettings.gatewayDomainAndPort).trim();

      AppSettings.gatewayAddress = settings.get_config("gatewayaddr",AppSettings.gatewayAddress).trim();
      AppSettings.gatewayAddress = settings.get_config("trough_serveraddr",AppSettings.gatewayAddress).trim();


      AppSettings.proxyAddress = settings.get_config("proxyaddress",AppSettings.proxyAddress).trim();
      // The proxy is taken from the first non-empty of "proxyaddress", "sipproxy" and the global
      // proxy address.
      phone.cfgproxyaddress = settings.get_config("proxyaddress","").trim();

      if ( phone.cfgproxyaddress.length()<1 )
        phone.cfgproxyaddress = settings.get_config("sipproxy","").trim();

      if ( phone.cfgproxyaddress.length()<1 )
        phone.cfgproxyaddress = AppSettings.proxyAddress;

      if ( AppSettings.callTo.length()>0 )
      {
        if ( phone.GetFieldCallto().length()<1 )
          phone.SetFieldCallto( AppSettings.callTo,true );
      }

      // With a forced server, the user proxy fields are set only when the configured proxy equals
      // the global proxy.
      if ( phone.cfgproxyaddress.length() > 0 &&
           ( AppSettings.forcedServerAddress.length()<1 ||
             phone.cfgproxyaddress.equalsIgnoreCase(AppSettings.proxyAddress) )
         )
      {
        phone.usr_proxydomainandport = phone.cfgproxyaddress;
        phone.origproxyaddress       = phone.usr_proxydomainandport;
      }

      // 5061 is the standard SIP-over-TLS port. It is added only where no port is given. The
      // server gets it only when no proxy is configured, since otherwise traffic goes through the
      // proxy.
      if ( settings.transport==2 )
      {
        if ( phone.cfgproxyaddress.length()>0 && ! settings.hasPort(phone.cfgproxyaddress) )
          phone.cfgproxyaddress = settings.addPort( phone.cfgproxyaddress, 5061);
        if ( phone.usr_proxydomainandport.length()>0 && ! settings.hasPort(phone.usr_proxydomainandport) )
          phone.usr_proxydomainandport = settings.addPort( phone.usr_proxydomainandport, 5061);
        if ( serverAddress.length()>0 && ! settings.hasPort(serverAddress) && phone.cfgproxyaddress.length()<1 )
          serverAddress = settings.addPort( serverAddress, 5061);
      }

      if ( serverAddress.length()>0 )
        phone.SetFieldServer( serverAddress, true,2 );

      if ( settings.presetUsername.length()>0 )
        phone.SetFieldUsername( settings.presetUsername );


      String u = settings.normalizeUsername( settings.get_config("username","") );
      String s = settings.normalizeUsername( settings.get_config("sipusername","") );

      String oldu = settings.get_config("oldusername","");
      String olds = settings.get_config("oldsipusername","");

      // When username and sipusername differ but their saved old values were equal, the one still
      // equal to that old value is stale. It is cleared both here and in the saved config.
      if ( u.length()>0 && s.length()>0 && !u.equals(s)  )
      {
        if ( oldu.length()>0 && olds.length()>0 && oldu.equals(olds)  )
        {
          if ( oldu.equals(s) )
          {
            phone.PutToDebugLog( 5,"EVENT,clear old cached sipusername " + s );
            s = "";
            settings.save_config( "sipusername", s );
            settings.save_config( "oldsipusername", s );
          }
          else if ( oldu.equals(u) )
          {
            phone.PutToDebugLog( 5,"EVENT,clear old cached username " + u );
            u = "";
            settings.save_config( "username", u );
            settings.save_config( "oldusername", u );
          }
        }
      }

      String e = phone.GetFieldUsername();

      // Fallback chain: callerid defaults to the current username field, and username defaults to
      // callerid.
      e = settings.normalizeUsername( settings.get_config("callerid",e) );
      u = settings.normalizeUsername( settings.get_config("username",e) );
      u = settings.get_config("t47r41",u).trim();

      // Template values "USERNAME" with "PASSWORD" count as empty unless a password is saved.
      if ( u.equals("USERNAME") && settings.get_param("password").equals("PASSWORD") )
        if ( settings.savedPassword.length()<1 )
          u = "";

      phone.SetFieldUsername(u);

      phone.GetFieldAuthusername();

      s = settings.normalizeUsername( settings.get_config("sipusername",phone.GetFieldAuthusername()) );
      String au = settings.normalizeUsername( settings.get_config("authusername",s) );


      // The auth username first falls back to the username, which is already empty under the same
      // condition.
      if ( au.equals("USERNAME") && settings.get_param("password").equals("PASSWORD") )
        if ( settings.savedPassword.length()<1 )
          au = u;

      if ( au.equals("USERNAME") && settings.get_param("password").equals("PASSWORD") )
        if ( settings.savedPassword.length()<1 )
          au = "";


      // When the auth name matches the username or is empty and the callerid differs, the old
      // username becomes the auth name. The callerid then becomes the shown username.
      if ( ( au.equals(u) || au.length()<1 ) && settings.get_config("callerid",u).length()>0 )
      {
        // a separate callerid turns the username into the auth username
        e = settings.normalizeUsername( settings.get_config("callerid",u) );

        if ( ! e.equals(u) )
        {
          au = u;
          u  = e;
          phone.SetFieldUsername(u);
        }
      }
      phone.SetFieldAuthusername(au);

      settings.accountState = -1;

      phone.PutToDebugLog( 5,"EVENT,sipusername (auth) is " + au  );
      phone.PutToDebugLog( 5,"EVENT,username (callerid) is " + u  );
      phone.PutToDebugLog( 5,"EVENT,callto is " + AppSettings.callTo + " " + phone.GetFieldCallto()  );

      e = settings.get_config("displayname",phone.GetFieldDisplayname());

      phone.SetFieldDisplayname( e );
    }
    catch (Throwable t)
    {
    }

  }


}
