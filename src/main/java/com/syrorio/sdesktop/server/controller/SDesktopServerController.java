package com.syrorio.sdesktop.server.controller;

import bcutil.BCUtil;
import bcutil.BCUtilInputStream;
import bcutil.BCUtilOutputStream;
import bcutil.SingleStringKeyHashProvider;

import com.syrorio.BuildDateUtil;
import com.syrorio.CentralDebugging;
import com.syrorio.ServerManagement;
import com.syrorio.monitoring.MachineInfoStatsProvider;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.sdesktop.client.controller.types.DuplicateConnectionRequest;
import com.syrorio.sdesktop.client.controller.types.SessionChatMessage;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.interfaces.ServerConnection;
import com.syrorio.sdesktop.interfaces.ServerController;
import com.syrorio.sdesktop.interfaces.ServerOptions;
import com.syrorio.sdesktop.interfaces.ServerUserInterface;
import com.syrorio.sdesktop.interfaces.ServerUserInterfaceFetcher;
import com.syrorio.sdesktop.server.SimpleDesktopServer;
import com.syrorio.sdesktop.server.controller.requests.MachinePasswordRequest;
import com.syrorio.sdesktop.server.controller.screenserver.AbstractScreenServer;
import com.syrorio.sdesktop.server.controller.screenserver.ScreenServer;
import com.syrorio.sdesktop.server.controller.screenserver.ScreenServerWS;
import com.syrorio.sdesktop.server.gui.ConnectionSettings;
import com.syrorio.sdesktop.util.MouseMover;
import com.syrorio.sdesktop.util.ScreenDataBatch;
import com.syrorio.sdesktop.util.TransportCommsLine;
import com.syrorio.sdesktop.util.UniqueIDUtil;
import com.syrorio.sdesktop.util.ui.AvatarMap;
import com.syrorio.shelp.common.Invitation;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.BasicTechUser;
import com.syrorio.shelp.proxy.mobile.MobileCustomerSession;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.util.BCUtilMessenger;
import com.syrorio.shelp.util.ChainedLinkStatusListener;
import com.syrorio.shelp.util.PasswordStorage;
import com.syrorio.shelp.util.PopupNotificationWindow;
import com.syrorio.shelp.util.PropertiesToMessage;
import com.syrorio.shelp.util.SHelpNodelinkConnector;
import com.syrorio.shelp.util.SHelpNodelinkPatcher;
import com.syrorio.shelp.util.SHelpUdpNlNatHpMk2;
import com.syrorio.tests.Acculog;
import com.syrorio.utils.Debugger;
import com.syrorio.utils.ScreenShareCantStartException;
import com.google.gson.JsonElement;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import valriza.message.Message;
import valriza.message.MessageUtils;

import dortanix.failover.FailoverMonitor;
import dortanix.failover.SHFailoverUpdater;
import dortanix.jwutils.JWMacOS;
import dortanix.jwutils.JWSystem;
import dortanix.updater.JWLaunchProperties;

import utils.files.FileUtil;
import utils.json.JSONReader;
import utils.json.JSONWriter;
import utils.json.multiplex.JSONMultiplexerReader;
import utils.json.multiplex.JSONMultiplexerWriter;
import utils.networking.symbiotic.SymbioticManager;
import utils.ostools.OS;
import utils.ostools.RunCommandGetOutput;
import utils.progtools.OnDemandThreadPool;
import utils.progtools.SafeSystem;
import utils.progtools.maths.MathUtils;
import utils.progtools.multiplex.MultiplexerInputStream;
import utils.progtools.multiplex.MultiplexerOutputStream;
import utils.progtools.multiplex.MultiplexingInput;
import utils.progtools.multiplex.MultiplexingOutput;
import utils.progtools.threads.ThreadUtils;
import utils.stream.StreamUtils;
import utils.switches.LocalSwitches;
import utils.transaction.AbstractTransactionReader;
import utils.transaction.AbstractTransactionWriter;
import utils.transaction.messages.AbstractSerialisableMessage;
import utils.transaction.messages.AbstractSerialisableReadOnlyMessage;
import utils.transaction.messages.AbstractSerialisableWriteOnlyMessage;
import utils.transaction.messages.TypedSerialisableMessage;

public class SDesktopServerController implements MSG, ServerController
{
  
  public Customer currentCustomer;
   
  private final OnDemandThreadPool notificationTypingPool = new OnDemandThreadPool("NotificationTypingPool", 1, 1, 5);
   
  private boolean requestedEndSession = false;
  
  private MobileCustomerSession mobileSessionInformation;
  
  final private Object DATA_LOCK = new Object();
  
  private boolean mmoveRequiredButFailed = false;
  
  private boolean sdemoConnection = false; 
  
  public boolean isRemoteAccessSession()
  {
    return currentCustomer.isSG();
  }
  
  private boolean mobileConnection = false; 
  private boolean remoteWorkConnection = false;
  
  private ServerUserInterfaceFetcher gui;
  
  private boolean allowRemoteControl = true;
  
  private byte[] technicianAvatarBytes;
  
  private BasicTechUser techUser;

  private SessionStateListener stateListener;
  private boolean screenServerStarted;
  
	private int waitingCount = 0;
	
  private final String DATA_LINE_NAME = "PatchedDirectDataLine";
  
  protected final Object instances_lock = new Object();
  protected final ArrayList<SDesktopServerInstance<?>> instances = new ArrayList<>();
	
	public void setMobileCustomerSession(MobileCustomerSession mobSession)
	{ 
	  mobileConnection = (mobSession != null);
	  mobileSessionInformation = mobSession;
	}
	
  public int getLiveConnectionCount(ServerConnection notIncluding)
  {
    int live = 0;
    synchronized (instances_lock) 
    {
      for (SDesktopServerInstance<?> instance : instances) 
      {
        if ( instance.isAlive() && instance != notIncluding ) 
        {
          live++;
        }
      }
    }
    return live;
  }
  
  boolean amWaiting = false;
  boolean amFinished = false;
  
  public void checkConnections()
  {
    if ( CentralDebugging.CUSTOMER_SESSION_END )
    {
      System.out.println("[CustomerSession] checking");
    }
    synchronized (instances_lock)
    {
      int siz = instances.size();
      if(CentralDebugging.CUSTOMER_SESSION_END)
      {
        System.out.println("[CustomerSession] "+siz+" instances");
      }

      for (int i = 0; i < instances.size(); i++)
      {
        ServerConnection gsc = instances.get(i);
        if (gsc.isAlive() == false)
        {
          if(CentralDebugging.CUSTOMER_SESSION_END)
          {
            System.out.println("[CustomerSession] Cleaning up instance "+i);
          }
          removeAndCleanup(gsc);
          i--;
        }
      }
      
      if(CentralDebugging.CUSTOMER_SESSION_END)
      {
        System.out.println("[CustomerSession] Instances "+instances.size()+", waiting "+waitingCount);
      }
      
      if(instances.isEmpty() && waitingCount==0)
      {
        if(waitingCount==0)
        {
          gui.getGUI().setFinished();
          amWaiting = false;
          amFinished = true;
        }
        else
        {
          gui.getGUI().setWaiting();
          amFinished = false;
          amWaiting = true;
        }

      }

    }
  }

  private void removeAndCleanup(ServerConnection gsc)
  {
    synchronized(instances_lock)
    {
      if (gsc != null)
      {
        instances.remove(gsc);
        gsc.cleanUp();
        gui.getGUI().setTechnicianConnectedStatus(false, gsc.getUser(), gsc.getHost(), gsc.getConnectionTime());    
      }
    }
  }
  
  @Override public void broadcastMessage(SessionChatMessage message) 
  {
    if (CentralDebugging.CHAT_VERBOSE)
    {
      System.out.println("[Chat] Incoming chat message received (" + message.toString() + ")");
    }
    synchronized (instances_lock)
    {
      try
      {
        if (CentralDebugging.CHAT_VERBOSE)
        {
          System.out.println("[Chat] Adding to GUI");
        }
        gui.getGUI().receiveMessage(message);
      }
      catch(Exception e)
      {
        Debugger.error("could not send message to server chat panel",e);
      }
      try
      {
        if(mobileSessionInformation != null)
        {
          mobileSessionInformation.receiveTechMessage(
              message.getMessage(), 
              message.getSendersName(),
              message.hostname);
        }
      }
      catch(Exception x)
      {
        System.out.println("Error - could not send message to mobile chat panel");
      }
      for (int i = 0; i < instances.size(); i++)
      {
        SDesktopServerInstance<?> instance = instances.get(i);
        try
        {
          if (CentralDebugging.CHAT_VERBOSE)
          {
            System.out.println("[Chat] Notifying instance " + i);
          }
          instance.broadcastMessage(message.toMessage());
        }
        catch (Throwable t)
        {
          if (CentralDebugging.CHAT_VERBOSE)
          {
            System.out.println("[Chat] Something bad happened: " + t.getMessage());
          }
          removeAndCleanup(instance);
          i--;
        }
      }
      if (CentralDebugging.CHAT_VERBOSE)
      {
        System.out.println("[Chat] Done broadcast");
      }
    }
  }

  
  public void setGUI(ServerUserInterfaceFetcher gui)
  {
    this.gui = gui;
  }
  
  public ServerUserInterface getServerUI()
  {
    return gui.getGUI();
  }
  
  public void setMouseMoverFailed(boolean mouseMoverFailed)
  {
    this.mmoveRequiredButFailed = mouseMoverFailed;
  }
  
  public void setSimpleDemoConnection(boolean simpleDemoConnection)
  {
    this.sdemoConnection = simpleDemoConnection; 
  }  
  
  private final Object backSock_LOCK = new Object();
  private ArrayList<NodeLink> backSocks = new ArrayList<>();

  private boolean FTP, RDP, CHAT;
  
  public void stopBackwardsConnection()
  {
    synchronized(backSock_LOCK)
    {
      System.out.println("[SDServerController] " + backSocks.size() + " NL connections to stop");
      for(NodeLink bs: backSocks)
      {
        System.out.println("[SDServerController] Stopping NL: " + bs);
        try
        {
          bs.stop("SDServerController stop session");
        }
        catch(Exception x)
        {
          x.printStackTrace();
        }
      }
      
      backSocks = new ArrayList<NodeLink>();
    }
  }
  
  public void stopBackwardsConnection(SDesktopServerInstance<?> instance)
  {
    if (instance == null) return;
    
    synchronized(backSock_LOCK)
    {
      System.out.println("[SDServerController] [" + instance + "] Stopping back connection...");
      
      ArrayList<NodeLink> stoppedConnections = new ArrayList<NodeLink>();
      for(NodeLink bs: backSocks)
      {
        if (instance.ownsSocket(bs))
        {
          System.out.println("[SDServerController] [" + instance + "] Stopping NL: " + bs);
          try
          {
            bs.stop("SDServerController stop session");
          }
          catch(Exception x)
          {
            x.printStackTrace();
          }
          stoppedConnections.add(bs);
        }
      }
      
      backSocks.removeAll(stoppedConnections);
    }
  }

  private final MultipleSocketLinkListener multistatus = new MultipleSocketLinkListener();
  private RequestPopupHandler popupRequestDialog = null;
  
  private ConnectionSettings previousConnectionSettings;
  public ConnectionSettings getPreviousConnectionSettings()
  {
    return previousConnectionSettings;
  }
  
  private NodeLinkStatusListener previousStatus;
  
  @Override
  public void backwardsConnection(ConnectionSettings settings, NodeLinkStatusListener status) throws Exception
  {
    
    settings.timeHierarchy.start("Stop Connection");
    stopBackwardsConnection();
    settings.timeHierarchy.stop("Stop Connection");
    
    settings.timeHierarchy.start("New Connection");
    newBackwardsConnection(settings, status, null);
    settings.timeHierarchy.stop("New Connection");
  }
  
  public void duplicateBackwardsConnection(DuplicateConnectionRequest joinRequest) throws Exception
  {
    newBackwardsConnection(previousConnectionSettings, previousStatus, joinRequest);
  }
  
  public synchronized void setScreenServerStarted(boolean screenServerStarted)
  {
    this.screenServerStarted = screenServerStarted;
    
    if (stateListener != null) stateListener.screenServerStarted();
  }
  
  public void showScreenRecordingPrompt() {
    if (mobileSessionInformation != null) {
      mobileSessionInformation.setShowScreenRecordingPrompt();
    }
  }

  private boolean isTrackedNL(NodeLink nl)
  {
    return (nl.getFriendlyName().contains("PatchedDirectDataLine"));
  }
  
  class MultipleSocketLinkListener implements NodeLinkStatusListener 
  {
    final Object LOCK = new Object();
    final HashMap<NodeLink, NodeLink> started = new HashMap<NodeLink, NodeLink>();
    final HashMap<NodeLink, NodeLink> down    = new HashMap<NodeLink, NodeLink>();
    

    public void dumpConnectionStatus()
    {
      synchronized(LOCK)
      {
        boolean up = false;

        Object[] nls = started.keySet().toArray();
        int n = 1;
        System.out.println("[SDServerStatus] " + nls.length + " Live Connections:");
        for (Object o : nls)
        {
          up = true;

          NodeLink nl = (NodeLink) o;
          System.out.println("[SDServerStatus] Live Connection " + n + "/" + nls.length + ": " + nl);
          n++;
        }

        nls = down.keySet().toArray();
        n = 1;
        System.out.println("[SDServerStatus] " + nls.length + " Downed Connections:");
        for (Object o : nls)
        {
          up = true;

          NodeLink nl = (NodeLink) o;
          System.out.println("[SDServerStatus] Downed Connection " + n + "/" + nls.length + ": " + nl);
          n++;
        }

        if (up)
          System.out.println("[SDServerStatus] Connection should remain UP");
        else
          System.out.println("[SDServerStatus] Connection is FINISHED");
      }
    }

    public void updateStatus()
    {
      synchronized(LOCK)
      {
        Object[] nls = started.keySet().toArray();
        for (Object o : nls)
        {
          NodeLink nl = (NodeLink) o;
          if (nl.isAlive() == false)
          {
            started.remove(nl);
            down.remove(nl);

            dumpConnectionStatus();
          }
        }
      }
    }

    public void addNodeLink(NodeLink link)
    {
      if (link == null) return;
      
      synchronized(LOCK)
      {
        if (isTrackedNL(link))
        {
          System.out.println("[SDServerStatus] Tracked connection started: " + link);
          started.put(link, link);
        }
        else
          System.out.println("[SDServerStatus] Untracked connection started: " + link);

        dumpConnectionStatus();
      }
    }
    
    @Override public void linkDown(NodeLink link, Throwable reason)
    {
      if (link == null) return;
      
      if (isTrackedNL(link))
      {
       System.out.println("[SDServerStatus] Tracked connection down: " + link);
      }

      
      updateStatus();
      
      synchronized (LOCK)
      {
        
        if(started.containsKey(link) == false)
        {
          System.out.println("[SDServerStatus] Ignoring downed connection " + link);
          dumpConnectionStatus();
          return;
        }

        if (link.getFriendlyName().contains("PatchedDirectDataLine"))
        {
          down.put(link, link);
        }

        dumpConnectionStatus();
      }
      
      System.out.println("[SDServerStatus] Notifying upstream that connection is DOWN: " + link);
      if(previousStatus != null)
        previousStatus.linkDown(link, reason);
      
      if(popupRequestDialog != null)
      {
        PopupNotificationWindow.ClosablePopupNotificationWindow status = popupRequestDialog.getStatus();
        if(status != null)
          status.linkDown(link, reason);
      }
    }

    @Override public void linkOK(NodeLink link)
    {
      if (link == null) return;
      
      if (isTrackedNL(link))
      {
       System.out.println("[SDServerStatus] Tracked connection is OK: " + link);
      }

      updateStatus();


      boolean allOK;
      synchronized (LOCK)
      {
        addNodeLink(link);
        
        down.remove(link);

        allOK = down.isEmpty();
        
        dumpConnectionStatus();
      }

      if (allOK)
      {
        System.out.println("[SDServerStatus] Notifying upstream that all connections are OK: " + link);
        if(previousStatus != null)
          previousStatus.linkOK(link);
        
        if(popupRequestDialog != null)
        {
          PopupNotificationWindow.ClosablePopupNotificationWindow status = popupRequestDialog.getStatus();
          if(status != null)
            status.linkOK(link);
        }
      }
    }
    
    @Override public void linkDead(NodeLink link, String reason)
    {
      if (link == null) return;
      
      if (isTrackedNL(link))
      {
       System.out.println("[SDServerStatus] Tracked connection died: " + link);
      }
      

      updateStatus();
      
      boolean allDead;
      synchronized (LOCK)
      {
        started.remove(link);
        down.remove(link);
        
        dumpConnectionStatus();
        
        allDead = started.isEmpty();
      }

      if (allDead)
      {
        System.out.println("[SDServerStatus] Notifying upstream that all connections are DEAD: " + link);
        if(previousStatus != null)
          previousStatus.linkDead(link, reason);
        
        if(popupRequestDialog != null)
        {
          PopupNotificationWindow.ClosablePopupNotificationWindow status = popupRequestDialog.getStatus();
          if(status != null)
            status.linkDead(link, reason);
        }
      }
    }
  }

  
  
  public BasicTechUser getTechnicianDetails()
  {
    return techUser;
  }
  
  private void newBackwardsConnection(ConnectionSettings settings, NodeLinkStatusListener status, DuplicateConnectionRequest joinRequest) throws Exception
  {
    settings.timeHierarchy.start("newBackwardsConnection");
    try
    {
      settings.timeHierarchy.start("Part1");
      
      settings.timeHierarchy.start("Startup");
      previousConnectionSettings = settings;
      previousStatus = status;
      
      currentCustomer = settings.getCustomer();

      RDP  = settings.rdp;
      FTP  = settings.ftp;
      CHAT = settings.chat;

      if (LocalSwitches.DEV_acculogSessionLaunch)
        Acculog.log("[Session Controller] Trying to connect to host " + settings.host + ", port " + settings.port);
      settings.timeHierarchy.stop("Startup");
      
      settings.timeHierarchy.start("Connecting to host");
      SHelpNodelinkConnector.IS_REMOTE = true;       
      System.out.println("[SDesktopServerController] Trying to connect to host " + settings.host + ", port " + settings.port);
      NodeLink sock = SHelpNodelinkConnector.getConnection(settings.host, settings.port, multistatus);
      settings.timeHierarchy.stop("Connecting to host");

      if (LocalSwitches.DEV_acculogSessionLaunch)
        Acculog.log("[Session Controller] Got NodeLink connection");

      settings.timeHierarchy.start("Adding Nodelink");
      multistatus.addNodeLink(sock);
      settings.timeHierarchy.stop("Adding Nodelink");

      settings.timeHierarchy.start("Configuring Socket");
      
      sock.setFriendlyName("EOL / Initial unpatched non-UDP");
      sock.addLinkStatusListener(multistatus);
      sock.addOutOfBandListener(new ChainedLinkStatusListener(multistatus, Language.get("TECHNICIAN_LINK_DOWN")));
      
      ServerOptions serverOptions = new ServerOptions();
      
      {
        System.out.println("[SDesktopServerController] Connected OK (" + SimpleDesktopServer.callback_via_proxy_server + ")");
        
        BCUtil bcu = null;
        
        settings.timeHierarchy.stop("Configuring Socket");
        settings.timeHierarchy.stop("Part1");
        
        settings.timeHierarchy.start("Part2");
        
        settings.timeHierarchy.start("SDesktopBlock");
        
        if(SimpleDesktopServer.callback_via_proxy_server)
        {
          settings.timeHierarchy.start("Handshake");
          OutputStream out;
          InputStream in;
          try
          {
            settings.timeHierarchy.start("Sharing Magic");
            out = sock.getOutputStream();
            StreamUtils.writeLong(out, BuildDateUtil.getCustMagicBuildDate());
            in = sock.getInputStream();
            try
            {
              if(BuildDateUtil.getCustMagicBuildDate() != StreamUtils.readLong(in)) throw new Exception();
            }
            catch(Exception e)
            {
              throw new IOException("Server does not appear to be a SimpleHelp server or is an incompatible version");
            }
            System.out.println("[SDesktopServerController] Setting up encryption (BCU)");
            String pkhash = JWLaunchProperties.getProperty("shpkhash");
            
            if (JWLaunchProperties.isDortaNixSetup() == false)
            {
              pkhash = null;
            }
            
            if (pkhash != null && ("" ).equals(pkhash))
            {
              pkhash = null;
            }
            System.out.println("[SDesktopServerController] Expected server pkhash: " + pkhash);
            
            if (LocalSwitches.DEV_acculogSessionLaunch)
              Acculog.log("[Session Controller] Doing BCUtil handshake");
            
            settings.timeHierarchy.stop("Sharing Magic");
            settings.timeHierarchy.start("BCU Handshake");
            
            bcu = new BCUtil();
            if(pkhash==null)
              bcu.setValidHashRequired(false);
            else
              bcu.setClientRsaKeyPairHashNoRecovery(new SingleStringKeyHashProvider(pkhash));
            
            bcu.handshake(sock.getInputStream(), sock.getOutputStream(), true, null);
            
            settings.timeHierarchy.stop("BCU Handshake");
            
            if (LocalSwitches.DEV_acculogSessionLaunch)
              Acculog.log("[Session Controller] BCUtil handshake done");
          }
          finally
          {
            settings.timeHierarchy.stop("Handshake");
          }
          
          System.out.println("[SDesktopServerController] Encryption set up OK");
          System.out.println("[SDesktopServerController] Invitation: " + settings.invitationID);
          
          settings.timeHierarchy.start("Sending Connect Request");
          Message m = new Message();
          if ( settings.invitationID != null && (!settings.invitationID.isEmpty()) && (!mobileConnection) )
          {
            m.setType(61000);
            m.append(settings.invitationID);
          }
          else if(joinRequest!=null)
          {
            m.setType(60100);
            m.append(joinRequest.toMessage());
          }
          else
          {
            m.setType(60000);
          }
          
          m.append(settings.getCustomer().toMessage());
          m.append(settings.host);
          m.append(settings.port);
          m.append(settings.url);
          m.append(settings.queuePassword);
          m.append(settings.technicianFilter);
          m.append(settings.technicianGroupFilter);
          m.append(settings.remoteAccessMustRequestConnection);
          m.append(settings.remoteAccessMustRequestConnectionTimeout);
          m.append(settings.remoteAccessCanReconnectWithoutRequest);
          
          System.out.println("[SDesktopServerController] Sending connect request message");
          if (LocalSwitches.DEV_acculogSessionLaunch)
            Acculog.log("[Session Controller] Sending connect request message");
          
          BCUtilMessenger.writeMsg(bcu, out, m);
          out.flush();
          
          Message serv_info = BCUtilMessenger.readMsg(bcu, in);
          
          settings.timeHierarchy.stop("Sending Connect Request");
          settings.timeHierarchy.start("Handling Connect Response");
          
          if (LocalSwitches.DEV_acculogSessionLaunch)
            Acculog.log("[Session Controller] Got response to connect request message");
          
          System.out.println("[SDesktopServerController] Got response to connect request");
          
          if(serv_info.getType()==62000)
          {
            throw new BadInvitationException();
          }
          else if(serv_info.getType()==63000)
          {
            throw new ExpiredInvitationException();
          }
          else if(serv_info.getType()==64000)
          {
            throw new IncorrectPasswordException();
          }
          else if(serv_info.getType()==64100)
          {
            popupRequestDialog = createPopupRequestDialog(serv_info);
            
            System.out.println("[SDesktopServerController] Waiting for user to accept request...");
            RequestPopupHandler.RequestStatus result = popupRequestDialog.getResult();
            while( result == RequestPopupHandler.RequestStatus.WAITING )
            {
              result = popupRequestDialog.getResult();
            }
            
            System.out.println("[SDesktopServerController] Request result: " + result);
            popupRequestDialog = null;

            if(result == RequestPopupHandler.RequestStatus.ALLOWED)
            {
              Message responseOK = new Message(64100);
              BCUtilMessenger.writeMsg(bcu, out, responseOK);
              
              serv_info = BCUtilMessenger.readMsg(bcu, in);
            }
            else
            {
              
              Message responseError = new Message(-1);
              BCUtilMessenger.writeMsg(bcu, out, responseError);
              
              Thread.sleep(1000);
              
              throw new AccessDeniedException();
            }
          }

          settings.timeHierarchy.stop("Handling Connect Response");
          settings.timeHierarchy.start("Receiving Metadata");
          
          serverOptions.showTechPresenceDialog = serv_info.getNextBoolean();
          boolean applyFailoverUrlOverride = serv_info.getNextBoolean();
          String failoverUrl = serv_info.getNextString();
          if (applyFailoverUrlOverride && !mobileConnection)
          {
            SHFailoverUpdater.overrideFailoverURL(failoverUrl);
            
            try
            {
              FailoverMonitor.checkSetup(true);
            }
            catch(Throwable x)
            {
              x.printStackTrace();
            }
          }
          
          if ( serv_info.getType() == 61000 )
          {
            Invitation invitation = Invitation.fromMessage(serv_info.getNextMessage());
            settings.copySettingsFrom(invitation);
            if( invitation.hasTechnicianFilter())
              settings.technicianFilter = invitation.getTechnicianFilter();
            if( invitation.hasTechnicianGroupFilter())
              settings.technicianGroupFilter = invitation.getTechnicianGroupFilter();
          }
          
          serverOptions.endOfSessionOption = serv_info.getNextString();
          if(serverOptions.endOfSessionOption != null)
          {
            if(serverOptions.endOfSessionOption.equals("URL"))
            {
              serverOptions.endOfSessionURL = serv_info.getNextString();
              serverOptions.endOfSessionURLSupport = serv_info.getNextBoolean();
              serverOptions.endOfSessionURLAccess = serv_info.getNextBoolean();
              System.out.println("[SDesktopServerController] End of session option is to open a browser to "+serverOptions.endOfSessionURL + " ("+serverOptions.endOfSessionURLSupport+","+serverOptions.endOfSessionURLAccess+")");
            }
          }
          
          settings.timeHierarchy.stop("Receiving Metadata");
          
          System.out.println("[SDesktopServerController] Done checking tech presence dialog");
        }

        settings.timeHierarchy.stop("SDesktopBlock");

        settings.timeHierarchy.start("Backsocks");
        synchronized(backSock_LOCK)
        {
          backSocks.add(sock);
        }
        settings.timeHierarchy.stop("Backsocks");

        try
        {
          settings.timeHierarchy.start("Instances");
          
          MachineInfoStatsProvider statsProvider = null;
          if (currentCustomer.isSH() && !mobileConnection)
          {
            statsProvider = new MachineInfoStatsProvider();
          }

          {

            int insts;
            synchronized (instances_lock)
            {
              insts = instances.size();
            }

            if (insts < 1 && gui != null)
            {
              ServerUserInterface guiPossiblyNull = gui.getGUI_NoBlock();

              if (guiPossiblyNull != null)
              {
                gui.getGUI().setWaiting();
              }
            }
          }
          
          waitingCount++;

          settings.timeHierarchy.stop("Instances");

          settings.timeHierarchy.start("Waiting in Queue");
          try
          {
            if(mobileConnection)
            {
              System.out.println("[MobileCustomerSession] Beginning live test wait");
            }
            
            InputStream in = sock.getInputStream();
            OutputStream out = sock.getOutputStream();
            
            if (LocalSwitches.DEV_acculogSessionLaunch)
              Acculog.log("[Session Controller] Waiting for session to start (PC.LIVE_TESTS_DONE)");
            
            // Answer each probe (with machine stats, if any) until the live tests done marker arrives
            long test = StreamUtils.readLong(in);
            while (test != 825885312420231L)
            {
              StreamUtils.writeLong(out, 158865753896782216L);

              if(statsProvider != null)
              {
                Message[] messages = statsProvider.getStatsMessages();
                
                
                StreamUtils.writeInt(out, messages.length);
                for(Message m: messages)
                  MessageUtils.writeMessage(out, m);
              }
              else
                StreamUtils.writeInt(out, 0);

              out.flush();
              
              test = StreamUtils.readLong(in);
            }
            if(mobileConnection)
            {
              System.out.println("[MobileCustomerSession] Tech joining now");
            }
            else
              System.out.println("[SDesktopServerController] Read live tests done, writing live tests done response");
            
            if(statsProvider != null)
              statsProvider.die();

            StreamUtils.writeLong(out, 825885312420231L);
            out.flush();
            
            if(LocalSwitches.DEV_acculogSessionLaunch)
              Acculog.log("[Session Controller] Session is ready to begin");

            if (!mobileConnection)
              System.out.println("[SDesktopServerController] Reading centralised switches");
            Message cdbgProps = MessageUtils.readMessage(in);
            if (!mobileConnection)
            {
              Properties unencryptedDebugProps = PropertiesToMessage.toProperties(cdbgProps);
              CentralDebugging.getInstance().loadCentralisedSwitchesFromProperties(unencryptedDebugProps);
            }
            
            System.out.println("[SDesktopServerController] Ready");
          }
          finally
          {
            settings.timeHierarchy.stop("Waiting in Queue");
          }
        }
        catch(IOException ex)
        {
          throw new ConnectionTerminatedException();
        }
        finally
        {
          waitingCount--;
        }
        
        settings.timeHierarchy.stop("Part2");
        settings.timeHierarchy.start("Part3");
        try
        {
          
          boolean sendMessages = StreamUtils.readBoolean(sock.getInputStream());
          if (sendMessages == false)
          {
            System.out.println("[SDesktopServerController] JSON connection request");
            
            settings.timeHierarchy.start("SocketSetup");
            
            WSSocketSetup setup = new WSSocketSetup(settings, serverOptions, sock, bcu);
            setup.run();
            
            settings.timeHierarchy.stop("SocketSetup");
          }
          else
          {
            System.out.println("[SDesktopServerController] NL connection request");
            
            settings.timeHierarchy.start("Patchers");
            
            final SHelpNodelinkPatcher patcherDirect = SHelpNodelinkPatcher.establishConnection(settings.host, settings.port);
            final SHelpNodelinkPatcher patcherReplace = SHelpNodelinkPatcher.establishConnection(settings.host, settings.port);
            
            settings.timeHierarchy.stop("Patchers");

            if (LocalSwitches.DEV_acculogSessionLaunch)
              Acculog.log("[Session Controller] Running SocketSetup");
            
            
            settings.timeHierarchy.start("SocketSetup");
            NLSocketSetup setup = new NLSocketSetup(patcherDirect, patcherReplace, sock, settings, serverOptions, bcu, multistatus);
            setup.run();
            
            settings.timeHierarchy.stop("SocketSetup");            
          }
        }
        finally
        {
          settings.timeHierarchy.stop("Part3");
        }
      }

    }
    finally
    {
      settings.timeHierarchy.stop("newBackwardsConnection");
    }
  }
  
  private RequestPopupHandler createPopupRequestDialog(Message popupRequest)
  {
    System.out.println("[SDesktopServerController] Connection request received");
    
    String technicianUsername = popupRequest.getNextString();
    long   timeout = popupRequest.getNextLong();
    
    ImageIcon avatarIcon = null;
    try
    {
      if(popupRequest.hasNext())
      {
        byte[] avatar = popupRequest.getNextByteArray();

        if (avatar != null)
        {
          BufferedImage avatarImage = ImageIO.read(new ByteArrayInputStream(avatar));
          avatarImage = AvatarMap.createScaledAvatar(avatarImage);
          avatarIcon = new ImageIcon(avatarImage);
        }
        else
        {
          System.out.println("[SDesktopServerController] No avatar loaded");
        }
      }
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }

    String message = null;
    if(popupRequest.hasNext())
    {
      message = popupRequest.getNextString();
    }
    if(message == null || message.isEmpty())
    {
      message = technicianUsername + " " + Language.getBundle().getString("REQUESTING_ACCESS");
    }
    
    RequestPopupHandler popupHandler = new RequestPopupHandler(technicianUsername, timeout, avatarIcon, message);
    popupHandler.start();
    return popupHandler;
  }
  
  public static class ConnectionTerminatedException extends Exception {}
  
  public boolean isRemoteControlPermitted()
  {
    return allowRemoteControl;
  }

  public void setRemoteControlPermitted(boolean isPermitted)
  {
    allowRemoteControl = isPermitted;
  }
  
  public static class PreSessionLoaderThread extends Thread 
  {
    private final AbstractScreenServer preloadedScreenServer;
    private final Message toolsDesiredInitialState;
    private final ToolServer toolServer;
    
    public PreSessionLoaderThread(ToolServer toolServer, 
                                  AbstractScreenServer preloadedScreenServer, 
                                  Message toolsDesiredInitialState)
    {
      this.toolServer = toolServer;
      this.preloadedScreenServer = preloadedScreenServer;
      this.toolsDesiredInitialState = toolsDesiredInitialState;
    }
    
    public void run()
    {
      if (toolsDesiredInitialState != null)
      {
        System.out.println("[PreSessionLoader] Preloading tool desired states");
        for (int i = 0; i < toolsDesiredInitialState.length(); i++)
        {
          try
          {
            final Message toolMessage = (Message) toolsDesiredInitialState.get(i);
            if (toolServer != null)
            {
              toolServer.processToolMessage(toolMessage, false);
            }
          }
          catch (Throwable t)
          {
            t.printStackTrace();
          }
        }
      }
      System.out.println("[PreSessionLoader] Done preloading tools.");

      System.out.println("[PreSessionLoader] Cranking ScreenGrabber");
      if(preloadedScreenServer !=null)
      {
        preloadedScreenServer.initMK1_ScreenGrabber();
      }
      System.out.println("[PreSessionLoader] ScreenGrabber running");
    }
  }
  
  class MachineDetailsMessage implements AbstractSerialisableWriteOnlyMessage
  {
    private final String id;
    private final OS os;
    private final boolean mobileConnection;
    private final boolean sdemoConnection;
    
    public MachineDetailsMessage()
    { 
      this.mobileConnection = SDesktopServerController.this.mobileConnection;
      this.sdemoConnection = SDesktopServerController.this.sdemoConnection;
      
      id = UniqueIDUtil.generateOrLoadUniqueID();
      os = OS.detect();
      
      System.out.println("[SDesktopServerController] Unique ID ("+id+")");
    }
    
    @Override public Message toMessage()
    {
      Message uniqueIDMessage = new Message();
      uniqueIDMessage.append(id);
      uniqueIDMessage.append(os.toMessage());
      uniqueIDMessage.append(mobileConnection);
      uniqueIDMessage.append(sdemoConnection);
      return uniqueIDMessage;
    }
  }
  
  static class PreProtocolMessage implements AbstractSerialisableReadOnlyMessage
  {
    int sessionMode;
    long maxFileTransferSize;
    int bitRate;
    int maxColoursRLE;
    boolean noCaptureInput;
    int compressionLevel;
    byte compressionType;
    Message toolsDesiredState;
    boolean debugNLPacketLossLong;
    boolean debugNLPacketLossVeryLong;
    boolean remoteWorkConnection;
    
    @Override public void loadFromMessage(Message m)
    {
      sessionMode = m.getNextInt();
      maxFileTransferSize = m.getNextLong();
      bitRate = m.getNextInt();
      maxColoursRLE = m.getNextInt();
      noCaptureInput = m.getNextBoolean();
      compressionLevel = m.getNextInt();
      compressionType = m.getNextByte();
      toolsDesiredState = m.getNextMessage();
      debugNLPacketLossLong = m.getNextBoolean();
      debugNLPacketLossVeryLong = m.getNextBoolean();
      remoteWorkConnection = m.getNextBoolean();
    }
  }
  
  abstract class GenericSocketSetup<T>
  {
    protected final ConnectionSettings settings;
    protected final ServerOptions serverOptions;
    protected AbstractScreenServer<T> preloadedScreenServer = null;
    protected ToolServer toolServer = null;
    protected PreProtocolMessage preProtocolMessage;
    
    GenericSocketSetup(ConnectionSettings settings, ServerOptions serverOptions)
    {
      this.settings = settings;
      this.serverOptions = serverOptions;
    }
    
    protected void preloadScreenServer()
    {
      settings.timeHierarchy.start("Preloading Screen and Tool Server");
      if (!mobileConnection)
      {
        preloadedScreenServer = initialiseScreenServer();
        toolServer = new ToolServer(sdemoConnection);
      }
      settings.timeHierarchy.stop("Preloading Screen and Tool Server");
    }
    
    protected abstract AbstractScreenServer<T> initialiseScreenServer();
    
    protected abstract <TT extends AbstractSerialisableMessage> TT readMessage(Class<TT> messageClass) throws Exception;
    
    protected boolean handlePreProtocolSequence(int ret) throws Exception
    {
      if (ret == 1195447384)
      {
        settings.timeHierarchy.start("Pre-Protocol Bits");
        preProtocolMessage = readMessage(PreProtocolMessage.class);
        
        if (preProtocolMessage.maxColoursRLE > 0)
        {
          System.out.println("[SDesktopServerController] RLE configured to "+preProtocolMessage.maxColoursRLE);
          CentralDebugging.SCR_USE_COLOUR_RLE = true;
          CentralDebugging.SCR_RLE_MAX = preProtocolMessage.maxColoursRLE;
        } 
        else
        {
          System.out.println("[SDesktopServerController] RLE not enabled");
          CentralDebugging.SCR_USE_COLOUR_RLE = false;
        }
        
        CentralDebugging.SCR_NO_CAPTURE_INPUT = preProtocolMessage.noCaptureInput;
        System.out.println("[SDesktopServerController] ScreenServer responsive is set to " + CentralDebugging.SCR_NO_CAPTURE_INPUT);

        if(preProtocolMessage.compressionLevel != -1) 
        { 
          ScreenDataBatch.DEFLATER_COMPRESSION_EFFORT_LEVEL = MathUtils.bound(preProtocolMessage.compressionLevel, 0, 9);
          ScreenDataBatch.ZSTD_COMPRESSION_LEVEL = MathUtils.bound(preProtocolMessage.compressionLevel, 0, 30);
          System.out.println("[SDesktopServerController] Compression set to " + preProtocolMessage.compressionLevel);
        }
        
        if(preProtocolMessage.compressionType != -1) 
        {
          ScreenDataBatch.desiredCompression = ScreenDataBatch.CompressionType.getCompressionType(preProtocolMessage.compressionType);
          System.out.println("[SDesktopServerController] Compression type to " + ScreenDataBatch.desiredCompression);
        }
        

        Message toolsDesiredInitialState = preProtocolMessage.toolsDesiredState;
        
        CentralDebugging.DEBUG_NL_PACKET_LOSS_LONG = preProtocolMessage.debugNLPacketLossLong;
        CentralDebugging.DEBUG_NL_PACKET_LOSS_VERY_LONG = preProtocolMessage.debugNLPacketLossVeryLong;
        if (CentralDebugging.DEBUG_NL_PACKET_LOSS_VERY_LONG)
          NodeLink.setDebugPacketLoss(5*60);
        else if (CentralDebugging.DEBUG_NL_PACKET_LOSS_LONG)
          NodeLink.setDebugPacketLoss(1*60);
        
        

        remoteWorkConnection = preProtocolMessage.remoteWorkConnection;
        
        startScreenServerPreloader(toolsDesiredInitialState, preProtocolMessage.sessionMode == 0);
        settings.timeHierarchy.stop("Pre-Protocol Bits");
        
        return true;
      }
      
      return false;
    }
    
    protected void startScreenServerPreloader(final Message toolsDesiredInitialState, boolean screenMode)
    {
      PreSessionLoaderThread presessionLoaderThread = new PreSessionLoaderThread(toolServer, preloadedScreenServer, toolsDesiredInitialState);
      if(screenMode)
      {
        presessionLoaderThread.start();
      }
      else
      {
        if(preloadedScreenServer != null)
        {
          preloadedScreenServer.setInitialisationThread(presessionLoaderThread);
        }
      }
    }
  }
  
  class WSSocketSetup extends GenericSocketSetup<JsonElement>
  {
    private final NodeLink sock;
    private final BCUtil bcu;
    private AbstractTransactionWriter<JsonElement> writer;
    private AbstractTransactionReader<JsonElement> reader;

    public WSSocketSetup(ConnectionSettings settings, ServerOptions serverOptions, NodeLink sock, BCUtil bcu)
    {
      super(settings, serverOptions);
      this.sock = sock;
      this.bcu = bcu;
    }
    
    public boolean verifyPassword() throws Exception
    {
      MachinePasswordRequest request = readMessage(MachinePasswordRequest.class);
      if (!PasswordStorage.REQUIRED) return true;
      return request.password != null && request.password.equals(PasswordStorage.PASSWORD);
    }
    
    public void run()
    { 
      try
      {
        settings.timeHierarchy.start("Pre-Server Instance");
        
        OutputStream fout;
        InputStream fin;
        
        fout = sock.getOutputStream();
        fin  = sock.getInputStream();
        
        System.out.println("[WSSocketSetup] Establishing session encryption");

        fin  = new BCUtilInputStream(fin, bcu);
        fout = new BCUtilOutputStream(fout, bcu);
        System.out.println("[WSSocketSetup] Streams created");
        
        fout.write(8);
        fout.flush();
        System.out.println("[WSSocketSetup] Read Check: "+fin.read());
        
        preloadScreenServer();
        
        writer = new JSONWriter(fout);
        reader = new JSONReader(fin);
        
        writer.write(new MachineDetailsMessage());
        
        super.startScreenServerPreloader(null, true);
        
        
        JSONMultiplexerWriter muxOut = new JSONMultiplexerWriter(new JSONWriter(fout));  
        JSONMultiplexerReader muxIn = new JSONMultiplexerReader(new JSONReader(fin), "SDServerController-SessionDemultiplexer-JSON");
        
        
        reader = muxIn.getReader((short)0, "Socket Setup");
        writer = muxOut.getWriter((short)0);
        
        settings.timeHierarchy.start("Confirming Setup");
        if(PasswordStorage.PASSWORD!=null)
        {
          System.out.println("[SDServerController:WS] Requiring machine password");
          writer.write(new TypedSerialisableMessage(-572662307));
        }
        else
        {
          System.out.println("[SDServerController:WS] OK to proceed");
          writer.write(new TypedSerialisableMessage(-4517462));
        }
        writer.flush();
        settings.timeHierarchy.stop("Confirming Setup");
        
        settings.timeHierarchy.start("Authenticating");
        while(!verifyPassword())
        {
          writer.write(new TypedSerialisableMessage(1126292666));
          try{Thread.sleep(1500);}catch(Exception e){}
        }
        writer.write(new TypedSerialisableMessage(-1412623820));
        settings.timeHierarchy.stop("Authenticating");

        System.out.println("[SDServerController:WS] Reading user details...");
        techUser = readMessage(BasicTechUser.class);
        
        System.out.println("[SDServerController:WS] Got: " + techUser);
        
        System.out.println("[SDServerController] Starting all servers");
        if(LocalSwitches.DEV_acculogSessionLaunch)
          Acculog.log("[Session Controller] Starting session servers, matched to controllers"); 

        settings.timeHierarchy.stop("Pre-Server Instance");
        settings.timeHierarchy.start("Creating Server Instance");
       
        SDesktopJSONServerInstance instance = new SDesktopJSONServerInstance(gui, 
                                                                             SDesktopServerController.this, 
                                                                             sock, 
                                                                             muxIn, 
                                                                             muxOut, 
                                                                             techUser, 
                                                                             FTP, 
                                                                             RDP, 
                                                                             CHAT, 
                                                                             mmoveRequiredButFailed,
                                                                             preloadedScreenServer,
                                                                             -1L,
                                                                             sdemoConnection,
                                                                             mobileSessionInformation,
                                                                             settings);
        if (toolServer != null) toolServer.setServerInstance(instance);
        settings.timeHierarchy.stop("Creating Server Instance");
        
        settings.timeHierarchy.start("Setting Connections");
        
        synchronized(instances_lock)
        {
          instances.add(instance);
        }
        
        SDesktopServerControllerThreadPool.SERVER_CONTROLLER_POOL.runImmediately( () ->
        {
          try
          {
            if (gui != null)
            {
              ServerUserInterface guiInterface = gui.getGUI();
              if (guiInterface != null)
              {
                guiInterface.setTechnicianConnectedStatus(true, instance.getUser(), instance.getHost(), instance.getConnectionTime());
                guiInterface.setServerOptions(serverOptions);
              }
            }
          }
          catch(Throwable t)
          {
            t.printStackTrace();
          }
        });
      
        settings.timeHierarchy.stop("Setting Connections");
      }
      catch(Throwable t)
      {
        System.out.println("[WSSocketSetup] Attempted connection failed:");
        t.printStackTrace();
        cleanupAndDie(sock, t.getMessage());
      }
    }
    
    @Override protected AbstractScreenServer<JsonElement> initialiseScreenServer()
    {
      return new ScreenServerWS();
    }
    
    @Override protected <T extends AbstractSerialisableMessage> T readMessage(Class<T> clazz) throws Exception
    {
      T t = clazz.getDeclaredConstructor().newInstance();
      JsonElement read = reader.read();
      t.fromJSON(read);
      return t;
    }
  }
  
  private void cleanupAndDie(NodeLink sock, String message)
  {
    try
    {
      System.out.println("[WSSocketSetup] Cleaning up (reason: " + message + ")");
      sock.stop(message);
    }
    catch(Throwable x)
    {
    }
    
    MouseMover.killAllMouseMoversWith5SecondPossibleWait();

    ThreadUtils.delayCurrentThreadAndThenRun(1000, new Runnable() { public void run()
    {
      if(ServerManagement.isServerJVM()==false)
      {
        SafeSystem.exit(0);
      }
    }});
  }
  
  class NLSocketSetup extends GenericSocketSetup<Message>
  {
    final int MAX_SOCKET_COUNT = 100;
    
    Node assocNode;
    NodeLink sock;
    NodeLink directSocket;
    
    String user;
    final BCUtil bcu;
    final SHelpNodelinkPatcher patcherDirect;
    final SHelpNodelinkPatcher patcherReplace;
    final MultipleSocketLinkListener status;
    
    private OutputStream fout;
    private InputStream fin;
    
    public NLSocketSetup(SHelpNodelinkPatcher patcherDirect, 
                         SHelpNodelinkPatcher patcherReplace, 
                         NodeLink s, 
                         ConnectionSettings settings, 
                         ServerOptions serverOptions, 
                         BCUtil bcu, 
                         MultipleSocketLinkListener status)
    { 
      super(settings, serverOptions);
      this.patcherDirect = patcherDirect;
      this.patcherReplace = patcherReplace;
      this.sock = s;
      this.bcu = bcu;
      this.status = status;
    }
    
    public void run()
    {
      try
      {
        settings.timeHierarchy.start("Pre-Server Instance");
        
        fout = sock.getOutputStream();
        fin  = sock.getInputStream();
        
        if(LocalSwitches.DEV_acculogSessionLaunch)
          Acculog.log("[Session Controller] Establishing encryption"); 
        
        System.out.println("[SDServer] Establishing session encryption");

        fin  = new BCUtilInputStream(fin, bcu);
        fout = new BCUtilOutputStream(fout, bcu);
        System.out.println("[SDServer] Streams created");
        
        fout.write(8);
        fout.flush();
        System.out.println("[SDServer] Read Check: "+fin.read());
        
        preloadScreenServer();
        
        MessageUtils.writeMessage(fout, new MachineDetailsMessage().toMessage());
        
        int ret = StreamUtils.readInt(fin);
        
        if (handlePreProtocolSequence(ret))
        {
          ret = StreamUtils.readInt(fin);
        }
        
        TransportCommsLine transport_line = new TransportCommsLine();
        if(ret == 1195447392)
        {
          settings.timeHierarchy.start("Basic Connection");
          settings.timeHierarchy.start("Syncing");
          assocNode = sock.getMyNode();

          transport_line.in  = fin;
          transport_line.out = fout;

          int fwdID = StreamUtils.readInt(fin);
          StreamUtils.writeInt(fout, fwdID);
          fout.flush();
          
          settings.timeHierarchy.stop("Syncing");

          if (LocalSwitches.DEV_acculogSessionLaunch)
            Acculog.log("[Session Controller] Keeping transport line, establishing data line"); 

          settings.timeHierarchy.start("Removing All Status Listeners");
          sock.setFriendlyName("EOL / InitialSetupNonPatchedTransportLine");
          sock.removeAllLinkStatusListeners();
          settings.timeHierarchy.stop("Removing All Status Listeners");
          
          settings.timeHierarchy.start("Finish Patch 1");
          System.out.println("[Controller] Trying to establish basic patched connection under fwdID " + fwdID);

          directSocket = patcherDirect.finishPatch(true, fwdID, null, fin, fout, assocNode, false);
          
          settings.timeHierarchy.stop("Finish Patch 1");

          settings.timeHierarchy.start("DirectSocket");
          directSocket.setFriendlyName(DATA_LINE_NAME);

          fin  = directSocket.getInputStream();
          fout = directSocket.getOutputStream();

          fin  = new BCUtilInputStream(fin,  bcu);
          fout = new BCUtilOutputStream(fout, bcu);

          if (LocalSwitches.DEV_acculogSessionLaunch)
            Acculog.log("[Session Controller] Data line ready"); 

          fwdID = StreamUtils.readInt(fin);
          StreamUtils.writeInt(fout, fwdID);
          fout.flush();
          
          settings.timeHierarchy.stop("DirectSocket");
          
          settings.timeHierarchy.start("Finish Patch 2");
          
          System.out.println("[Controller] Trying to establish replacement patched connection under fwdID " + fwdID);
          NodeLink sockReplace = patcherReplace.finishPatch(true, fwdID, null, fin, fout, assocNode, true);
          
          settings.timeHierarchy.stop("Finish Patch 2");
          
          settings.timeHierarchy.start("Transport Line");
          transport_line.in  = new BCUtilInputStream (sockReplace.getInputStream(), bcu);
          transport_line.out = new BCUtilOutputStream(sockReplace.getOutputStream(), bcu);

          sockReplace.setFriendlyName("Session Communications Only");
          sockReplace.addLinkStatusListener(status);
          
          StreamUtils.writeStringUTF8(transport_line.out, "Hello Controller");
          transport_line.out.flush();
          
          StreamUtils.readNStringUTF8(transport_line.in, 128);
          
          settings.timeHierarchy.stop("Transport Line");
          
          settings.timeHierarchy.start("Stop Immediate");
          sock.stopImmediate("replace transport line with patched");
          settings.timeHierarchy.stop("Stop Immediate");
          
          
          settings.timeHierarchy.start("Finishing");
          sock = sockReplace;
          
          new SymbioticManager(directSocket, sock);
          directSocket.addLinkStatusListener(status);
          
          backSocks.add(sockReplace);
          backSocks.add(directSocket);
          
          settings.timeHierarchy.stop("Finishing");
          
          System.out.println("[Controller] Got basic connections");

          ret = StreamUtils.readInt(fin);
          settings.timeHierarchy.stop("Basic Connection");
        }
        
        if(ret == 1195447382)
        {
          if (CentralDebugging.ATTEMPT_UDP_DIRECT)
          {
            settings.timeHierarchy.start("Attempting UDP Direct");
            NodeLink direct = SHelpUdpNlNatHpMk2.establishProxiedUDP(null, settings.host, settings.port, fin, fout);
            if(direct != null)
            {
              System.out.println("Switching to Proxied UDP NL");
              fin = direct.getInputStream();
              fout = direct.getOutputStream();
              
              fin  = new BCUtilInputStream(fin, bcu);
              fout = new BCUtilOutputStream(fout, bcu);
              
              new SymbioticManager(direct, sock);
            }
            else
              System.out.println("[SDServerController] Unable to switch to Direct NL");

            settings.timeHierarchy.stop("Attempting UDP Direct");
          }
        }
        else if(ret == 1195447383)
        {
          System.out.println("[SDServerController] Told to not attempt Direct NL");
        }
        
        settings.timeHierarchy.start("Creating Streams");
        
        settings.timeHierarchy.start("Creating Multiplexers");
        

        MultiplexingInput mxin   = new MultiplexerInputStream(fin, "SDServerController-SessionDemultiplexer");
        MultiplexingOutput mxout = new MultiplexerOutputStream(fout);

        
        settings.timeHierarchy.stop("Creating Multiplexers");
        
        settings.timeHierarchy.start("Socket Setup");
        
        fin = mxin.getInputStream((short)0, "Socket Setup");
        fout = mxout.getOutputStream((short)0);
        
        System.out.println("[SDServerController] Sending acceptance on mxout:0 (" + fout + ")");

        settings.timeHierarchy.stop("Socket Setup");
        
        settings.timeHierarchy.start("Confirming Setup");
        if(PasswordStorage.PASSWORD!=null)
        {
          System.out.println("[SDServerController] Requiring machine password");
          StreamUtils.writeInt(fout, -572662307);
        }
        else
        {
          System.out.println("[SDServerController] OK to proceed");
          StreamUtils.writeInt(fout, -4517462);
        }
        fout.flush();
        settings.timeHierarchy.stop("Confirming Setup");
        
        settings.timeHierarchy.start("Building Channels");
        int REAL_SOCKET_COUNT =StreamUtils.readInt(fin);
        
        
        System.out.println("[SDServerController] Building channels (" + REAL_SOCKET_COUNT + ")");
        
        if(REAL_SOCKET_COUNT < 0 || REAL_SOCKET_COUNT > MAX_SOCKET_COUNT)
        {
          StreamUtils.writeInt(fout, 287502062);
          fout.flush();
          
          final NodeLink socket = sock;
          
          ThreadUtils.delayCurrentThreadAndThenRun(1500, new Runnable()
          {
            public void run()
            {
              socket.stop("bad multiplexer socket count in connection attempt");
            }
          });
          throw new SocketTimeoutException("bad socket count");
        }
        
        StreamUtils.writeInt(fout, -286348613);
        fout.flush();
        
        settings.timeHierarchy.stop("Building Channels");
        
        System.out.println("[SDServerController] Setting up encryption");
        
        StreamUtils.writeInt(fout, -17895697);
        fout.flush();

        settings.timeHierarchy.stop("Creating Streams");
        
        settings.timeHierarchy.start("Checking User");
        if(verifyUser(fin)==false)
        {
          StreamUtils.writeInt(fout, -1146478063);
          fout.flush();
          
          final NodeLink socket = sock;
          
          ThreadUtils.delayCurrentThreadAndThenRun(1500, new Runnable()
          {
            public void run()
            {
              socket.stop("invalid user in connection attempt");
            }
          });
          throw new SocketTimeoutException("user not allowed");
        }
        settings.timeHierarchy.stop("Checking User");
        
        {
          StreamUtils.writeInt(fout, 287484603);
          fout.flush();
        }
        
        settings.timeHierarchy.start("Authenticating");
        while(!verifyPassword(fin))
        {
          StreamUtils.writeInt(fout, 1126292666);
          fout.flush();
          try{Thread.sleep(1500);}catch(Exception e){}
        }
        StreamUtils.writeInt(fout, -1412623820);
        fout.flush();
        settings.timeHierarchy.stop("Authenticating");
        
        System.out.println("[SDServerController] Encryption OK");
        
        
        boolean licensed = true;
        int eval_uses = 100;
        int eval_wait = 1;
        if(licensed)
        {
          StreamUtils.writeInt(fout, 516824782);
          StreamUtils.writeInt(fout, eval_uses);
          StreamUtils.writeInt(fout, eval_wait);
          fout.flush();
        }
        else
        {
          StreamUtils.writeInt(fout, 513875617);
          
          StreamUtils.writeInt(fout, eval_uses);
          StreamUtils.writeInt(fout, eval_wait);
          fout.flush();
          
          try{Thread.sleep((long)eval_uses*eval_wait);}catch(Exception e){}
        }
        
        StreamUtils.writeInt(fout, 516824782);
        fout.flush();
        
        
        
        
        if (true)
        {
          Message m = MessageUtils.readMessage(fin);
          techUser = BasicTechUser.fromMessage(m);
        }

        
        
        System.out.println("[SDServerController] Building channels");
        


        
        
        
        System.out.println("[SDServerController] Starting all servers");
        if(LocalSwitches.DEV_acculogSessionLaunch)
          Acculog.log("[Session Controller] Starting session servers, matched to controllers"); 

        settings.timeHierarchy.stop("Pre-Server Instance");
        settings.timeHierarchy.start("Creating Server Instance");
       
        SDesktopServerInstance<?> instance = new SDesktopMessageServerInstance(gui, 
                                                                             SDesktopServerController.this, 
                                                                             sock,
                                                                             directSocket,
                                                                             mxin, 
                                                                             mxout, 
                                                                             techUser, 
                                                                             FTP, 
                                                                             RDP, 
                                                                             CHAT, 
                                                                             mmoveRequiredButFailed,
                                                                             preloadedScreenServer,
                                                                             transport_line,
                                                                             assocNode,
                                                                             preProtocolMessage.maxFileTransferSize,
                                                                             sdemoConnection,
                                                                             mobileSessionInformation,
                                                                             settings);
        if (toolServer != null) toolServer.setServerInstance(instance);
        settings.timeHierarchy.stop("Creating Server Instance");
        
        settings.timeHierarchy.start("Setting Connections");
        
        synchronized(instances_lock)
        {
          instances.add(instance);
        }
        
        SDesktopServerControllerThreadPool.SERVER_CONTROLLER_POOL.runImmediately(
            () ->
            {
              try
              {
                if (gui != null)
                {
                  ServerUserInterface guiInterface = gui.getGUI();
                  if (guiInterface != null)
                  {
                    guiInterface.setTechnicianConnectedStatus(true, instance.getUser(), instance.getHost(), instance.getConnectionTime());
                    guiInterface.setServerOptions(serverOptions);
                  }
                }
                technicianConnected();
              }
              catch(Throwable t)
              {
                t.printStackTrace();
              }
          });
      
        settings.timeHierarchy.stop("Setting Connections");
      }
      catch(Throwable t)
      {
        System.out.println("[NLSocketSetup] Attempted connection failed:");
        t.printStackTrace();
        cleanupAndDie(sock, t.getMessage());
      }
    }
    
    private void technicianConnected()
    {
      String deleteLauncher = JWSystem.getAppLaunchProperty("delete");
      boolean doDelete = (deleteLauncher != null) &&
          ((Boolean.parseBoolean(deleteLauncher) || deleteLauncher.equalsIgnoreCase("yes") || deleteLauncher.equalsIgnoreCase("on")));

      if (doDelete)
      {
        String launcherPath = JWSystem.getAppLaunchProperty("launched_from_dynprops");
        if (launcherPath != null && launcherPath.isEmpty() == false)
        {
          File launcher = new File(launcherPath);
          if (launcher.exists())
          {
            System.out.println("[SDesktopServerController] Asked to delete launcher '" + launcher + "'");

            if(OS.isMacOS())
            {
              File dotApp = JWMacOS.getDotAppLauncher();
              if (dotApp == null)
              {
                System.out.println("[SDesktopServerController] Unable to identify .app.");

                return;
              }
              
              if (dotApp.exists())
              {
                if (launcherPath.startsWith("/Volumes"))
                {
                  File volume = dotApp.getParentFile();
                  RunCommandGetOutput.runCommandGetOutput( new String[] {"hdiutil", "unmount", volume.getAbsolutePath()} );
                  System.out.println("[SDesktopServerController] Unmounted parent DMG");
                }
                else
                {
                  FileUtil.deleteDir(dotApp);
                  System.out.println("[SDesktopServerController] Launcher deleted succesfully.");
                }
              }
            }
            else
            {
              try
              {
                if (launcher.delete())
                {
                  System.out.println("[SDesktopServerController] Launcher deleted succesfully.");
                }
                else
                {
                  System.out.println("[SDesktopServerController] [WARNING] Launcher delete failed");
                }
              }
              catch(Throwable t)
              {
                t.printStackTrace();
              }
            }
          }
        }
      }
    }
    
    public boolean verifyPassword(InputStream fin) throws IOException
    {
      int type = StreamUtils.readInt(fin);
      if(type==1)
      {
        byte[] enc_passhash = StreamUtils.readNBytes(fin, 100000);
        
        byte[] dec_passhash = enc_passhash;
        
        String dec_hash = new String(dec_passhash, StandardCharsets.UTF_8);
        
        return dec_hash.equals(PasswordStorage.PASSWORD);
      }
      else if(type==2)
      {
        return (PasswordStorage.REQUIRED == false);
      }
      else
      {
        throw new IOException("Technician cancelled machine password login");
      }
    }
    
    public boolean verifyUser(InputStream fin) throws IOException
    {
      synchronized(DATA_LOCK)
      {
        byte[] enc_user = StreamUtils.readNBytes(fin, 100000);
        user = new String(enc_user, StandardCharsets.UTF_8);
      }
      
      
      return true;
    }
    
    @Override protected AbstractScreenServer<Message> initialiseScreenServer()
    {
      return new ScreenServer();
    }
    
    @Override protected <T extends AbstractSerialisableMessage> T readMessage(Class<T> clazz) throws Exception
    {
      T t = clazz.getDeclaredConstructor().newInstance();
      
      Message m = MessageUtils.readMessage(fin);
      t.loadFromMessage(m);
      
      return t;
    }
  }
  
  public static class ExpiredInvitationException extends Exception {}
  
  public static class BadInvitationException extends Exception {}
  
  public static class IncorrectPasswordException extends Exception {}
  
  public static class AccessDeniedException extends Exception {}


  public void disableTechnicianReconnects()
  {
    synchronized(instances_lock)
    {
      System.out.println("[SDesktopServerController] Disabling technician reconnects on all instances.");
      for(SDesktopServerInstance<?> instance: instances)
      {
        instance.disableTechnicianReconnects();
      }
    }
  }
  
  
  public void notifyTechnicianThatCustomerRequestedDisconnect()
  {
    ArrayList<SDesktopServerInstance<?>> myinstances;
    synchronized(instances_lock)
    {
      myinstances = new ArrayList<SDesktopServerInstance<?>>(this.instances);
    }
    
    for(SDesktopServerInstance<?> instance: myinstances)
    {
      notifyTechnicianThatCustomerRequestedDisconnect(instance);
    }
    
    
    try { Thread.sleep(50); } catch (InterruptedException e) { }
  }
  
  private void notifyTechnicianThatCustomerRequestedDisconnect(SDesktopServerInstance<?> instance)
  {
    if (instance != null)
    {
      AsyncServer<?> asyncServer = instance.getAsyncServer();
      if (asyncServer != null)
      {
        try
        {
          instance.getAsyncServer().notifyTechnicianCustomerDisconnect();

        }
        catch(Throwable t)
        {
          t.printStackTrace();
        }
      }
    }
  }
  
  @Override public boolean userRequestedEndSession()
  {
    return requestedEndSession;
  }

  public void disconnect(SDesktopServerInstance<?> instance, boolean customerRequestedDisconnect)
  {
    System.out.println("[SDesktopServerController] Disconnecting instance " + instance + " now.");

    synchronized(instances_lock)
    {
      if (!instances.contains(instance))
      {
        System.out.println("[SDesktopServerController] Asked to disconnect instance that does not exist?");
        return;
      }
    }
    
    try
    {
      System.out.println("[SDesktopServerController] [" + instance + "] Disabling technician reconnects");
      instance.disableTechnicianReconnects();

      if (customerRequestedDisconnect)
      {
        System.out.println("[SDesktopServerController] [" + instance + "] Notifying technician customer of disconnect");
        notifyTechnicianThatCustomerRequestedDisconnect(instance);
      }

      try { Thread.sleep(500); } catch (InterruptedException e) { e.printStackTrace(); }

      System.out.println("[SDesktopServerController] [" + instance + "] Stopping backwards connection");
      stopBackwardsConnection(instance);
      
    }
    finally
    {
      System.out.println("[SDesktopServerController] [" + instance + "] Finished shutdown");
    }
  }
  
  @Override public void disconnectAll(boolean andDie, boolean customerInitiatedDisconnect)
  {
    System.out.println("[SDesktopServerController] Disconnecting now.");
    
    try
    {
      requestedEndSession = true;
      
      disableTechnicianReconnects();

      if (customerInitiatedDisconnect)
      {
        System.out.println("[SDesktopServerController] Notifying technician customer of disconnect");
        notifyTechnicianThatCustomerRequestedDisconnect();
      }

      try { Thread.sleep(500); } catch (InterruptedException e) { e.printStackTrace(); }

      System.out.println("[SDesktopServerController] Stopping backwards connection");
      stopBackwardsConnection();
    }
    finally
    {
      System.out.println("[SDesktopServerController] Finishing shutdown (" + andDie + ")");
      if(andDie)
      {
        ThreadUtils.printMessageThenExit(2000);
      }
    }
  }
  
  @Override public void notifyThatUserIsTyping(String displayName)
  {
    ArrayList<SDesktopServerInstance> myinstances;
    synchronized(instances_lock)
    {
      myinstances = new ArrayList<>(instances);
    }
    
    notificationTypingPool.runAsync(() -> 
    {
      for (SDesktopServerInstance instance : myinstances)
      {
        if (instance != null && instance.isAlive())
        {
          AsyncServer asyncServer = instance.getAsyncServer();

          if(asyncServer != null)
          {
            try
            {
              asyncServer.notifyThatUserIsTyping(displayName);
            }
            catch (Throwable t)
            {
            }
          }
        }
      }
    }); 
  }

  @Override public boolean isRemoteWorkConnection()
  {
    return remoteWorkConnection;
  }
  
  @Override public void setTechnicianDetails(byte[] avatarBytes, BasicTechUser technicianDetails)
  {
    this.technicianAvatarBytes = avatarBytes;
  }

  @Override public void addSessionStateListener(SessionStateListener stateListener)
  {
    synchronized(this)
    {
      this.stateListener = stateListener;
      
      if(screenServerStarted)
      {
        stateListener.screenServerStarted();
      }
    }
  }

  @Override public void setScreenSharingEnabled(boolean screenSharingEnabled)
  {
    ScreenShareCantStartException sharefailed = null;
    
    System.out.println("[SDesktopServerController] Setting screen sharing status as " + ((screenSharingEnabled) ? "ON" : "OFF") );
    
    ArrayList<SDesktopServerInstance> myinstances;
    synchronized(instances_lock)
    {
      myinstances = new ArrayList<>(instances);
    }
    
    try
    {
      for (SDesktopServerInstance instance : myinstances)
      {
        if (instance != null) 
        {
          instance.getScreenServer().setBlockSends(! screenSharingEnabled);
          setRemoteControlPermitted(screenSharingEnabled);
        }
      }
    }
    catch(ScreenShareCantStartException fail)
    {
      sharefailed = fail;
      screenSharingEnabled = false;
    }
    
    
    for (SDesktopServerInstance instance : myinstances)
    {
      if (instance != null) 
      {
        try
        {
          instance.getAsyncServer().notifyTechnicianScreenSharingState(screenSharingEnabled);
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }
    
    if(sharefailed != null)
    {
      throw sharefailed;
    }
    
    System.out.println("[SDesktopServerController] Successfully set screen sharing status as " + ((screenSharingEnabled) ? "ON" : "OFF") );
  }
}
