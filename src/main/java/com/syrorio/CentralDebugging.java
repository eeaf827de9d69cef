package com.syrorio;

import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.tcp.TcpTransport;
import com.syrorio.nodelink.udp.UdpTransport;
import com.syrorio.nodelink.utils.BandwidthBreakdown;
import com.syrorio.nodelink.utils.SocketClosureTracer;
import com.syrorio.nodelink.utils.SslToTcp;
import com.syrorio.shelp.proxy.utils.CommsBreakdown;
import com.syrorio.shelp.util.OneClock;
import com.syrorio.utils.nativeutils.windows.NativeWinScreenUtils;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Properties;

import valriza.progtools.CheapTimingPrintStream;
import valriza.progtools.StackTracer;

import dortanix.jwutils.JWSystem;
import dortanix.updater.JWLaunchProperties;

import utils.centraldebugging.AbstractCentralDebugging;
import utils.ostools.OS;
import utils.progtools.OnDemandThreadPool;
import utils.progtools.UIDeadlockDetector;
import utils.progtools.resume.TccMap;
import utils.stream.SocketLeaks;
import utils.swing.centraldebugging.CentralDebugger;

/**
 * represents a facade for changing debugging levels.
 */
public class CentralDebugging extends AbstractCentralDebugging {

    private static CentralDebugging INSTANCE;
                
    /**
     * Registers the DortaNix master and logging folders as places to search for debug.txt.
     */
    public CentralDebugging() {		
        //Look for debug.txt in the master and logging folders.		
        if (JWLaunchProperties.isDortaNixSetup()) {						
            // The search folders are added only when running under DortaNix. Otherwise the list
            // keeps whatever the superclass put in it.
            File masterFolder = JWSystem.getMasterFolder();
            debugTxtSearchDirectories.add(masterFolder);
            debugTxtSearchDirectories.add(JWSystem.getAllAppLoggingFolder());
        }							
    } 
    
    /**
     * Gets the single instance of CentralDebugging.
     *
     * @return single instance of CentralDebugging
     */
    public static CentralDebugging getInstance() {
        // The instance is created lazily on the first call, and the same object is returned after
        // that.
        if (INSTANCE == null) {
            INSTANCE = new CentralDebugging();
        }
        return INSTANCE;
    }

    /**
     * use very large scale registers i.e. 10,000 machines or more
     * <p>throw in thread delays, to test hierachy performance
     */
    public static boolean VERY_LARGE_SCALE_SG = false;
     
    /**
     * Use a lower latency list for session guardian polling
     */
    public static boolean PX_LIST_UPDATES = false;
            
    /**
     * In proxy, will log every SG machine which is oline
     */
    public static boolean PX_DETAILED_MONITORING = false;
            
    /**
     * In proxy, will log every lossy machine which is oline
     */
    public static boolean PX_VERBOSE_LOSSY_OFFLINE = false;
            
    /**
     * In proxy, monitor and print out details of WTransport polling
     */
    public static boolean PX_WTRANS_POLLING = false;
    
    /** 
     * For performance debugging, lots of logging on sessions
     */
    public static boolean DUMP_SESSION_PERFORMANCE_ALWAYS = true;
            
    /**
     * Number of updates Proxy should process at once
     */
    public static int PX_UPDATE_LIMIT = 50;
                
    /**
     * Verbose logging of threads in lossy thread pool (useful for debugging thread pool exhaustion)
     */
    public static boolean PX_DUMP_THREADS_ON_LOSSY_POOL_FULL = false;
    
    /**
     * whether machines who send unknown GUIDs back should have their 
     * update status delayed
     */
    public static boolean PX_RATE_LIMIT_FAILURES = true; 
    
    /**
     * in test scenarios, replace the LetsEncrypt root
     */
    public static boolean PX_REPLACE_LE_ROOT = true; 
    
    /**
     * in test scenarios, use LetsEncrypt's live CA
     */
    public static boolean PX_LE_PRODUCTION = true;    
    
    /**
     * Activity tracker debugging
     */
    public static boolean ACTIVITY_TRACKER_DEBUG = false;
    /**
     * This is kept apart from ACTIVITY_TRACKER_DEBUG so touches can stay quiet while other tracker
     * output is on.
     */
    public static boolean ACTIVITY_TRACKER_DEBUG_TOUCHES = false; //normally too verbose
    
    /**
     * Verbose logging from the file service file system journaling
     */
    public static boolean FS_JOURNALING_VERBOSE = false;
    
    /**
     * Verbose logging of file changes from the file service
     */
    public static boolean FS_JOURNALING_CHANGES = false;
                        
    /**
     * verbose details of the secmsg chat handshake
     */
    public static boolean SECMSG_VERBOSE_HANDSHAKE = false;                
                
    /**
     * detailed wire blips in secmsg
     */
    public static boolean SECMSG_HANDLING = false;
                
    /**
     * disable keeping the backchannel reading ... for detecting routine error messages
     */
    public static boolean SECMSG_NO_BUSY_WAIT = false;
                
    /**
     * lookup operations between SM related to matching GUIDs to users
     */
    public static boolean SECMSG_LOOKUPS = false;
                
    /**
     * info on whether secmsgs have been verified
     */
    public static boolean SECMSG_TRACE_VERIFY_REQUESTS = false;
    
    /**
     * show secure message overload
     */
    public static boolean SECMSG_SHOW_OVERLOAD = false;
    
    /**
     * show all dropped secure messages
     */
    public static boolean SECMSG_SHOW_ALL_DROPPED = false;
    
    /**
     * verbose machine uploads
     */
    public static boolean MUPLOAD_ALL = false;
    
    /**
     * Upload WOL uploads
     */
    public static boolean MUPLOAD_WOL = true;
    
    /**
     * machine upload alerting logic
     */
    public static boolean MUPLOAD_ALERT_LOGIC = false;

    /**
     * extra log statements for incoming messages from SG
     */
    public static boolean MUPLOAD_TCM_VERBOSE = false;
    
    /**
     * extra log statements around TC requestDataView
     */
    public static boolean MUPLOAD_RUN_RESPONSE_VERBOSE_TC = false;

    
    /**
     * extra log statements around PX requestDataView
     */
    public static boolean MUPLOAD_RUN_RESPONSE_VERBOSE_PX = false;
        
    /**
     * in proxy, allow admins to see when a command has been forwarded to a client
     */
    public static boolean MONAPI_SHOW_FORWARDING = false; 
    
    /**
     * when the MonitoringAPICenter sends a message
     */
    public static boolean MONAPI_SHOW_SENDS_AND_TRANS = false; 
    
    /**
     * Verbose monitoring
     */
    public static boolean VERBOSE_MONITORING = false;
        
    /**
     * Show input buffering
     */
    public static boolean DEBUG_INPUT_BUFFERING_LAG = false;
    
    /**
     * Show keyboard messages
     */
    public static boolean SHOW_KEY_INPUT_CODES = false;
    
    /**
     * Show shortcut codes which have been ignored by IMM
     */
    public static boolean SHOW_IGNORED_CODES = true;
    
    
    /**
     * Show the virtual key codes being recieved in the event
     */
    public static boolean SHOW_KEY_OUTPUT_CODES = false;
        
    /**
     * Show which input messages have been received by the destination
     */
    public static boolean SHOW_ALL_INPUT_MESSAGES = false;

    /**
     * Mouse input
     */
    public static boolean VERBOSE_MOUSE_INPUT = false;
        
    /**
     * Dump mouse commands
     */
    public static boolean MMOVE_PRINT_ALL_COMMANDS = false;
    
    /**
     * Force mouse moves to use robot
     */
    public static boolean FORCE_MMOVE_USE_ROBOT = false;
  
    /**
     * Dump the current state of locking keys 
     */
    public static boolean DUMP_LOCK_KEY_STATES = false;
    

    /**
     * Show the path taken by mouse input
     */
    public static boolean SHOW_MOUSE_INPUT_PATH = false;
    
    /**
     * Verbose debugging of server messages
     */    
    public static boolean SERVER_MESSAGE_VERBOSE = false;    
    
    /**
     *  debugging server messages
     */
    public static boolean SIMPLE_SERVICE_VERBOSE = false;    
    
    /**
     * UDP communications
     */
    public static boolean UDP_VERBOSE = false;  
            
    /**
     * Verify packet loss under direct UDP
     */
    public static boolean UDP_VERIFY_PACKET_LOSS_UNDER_DIRECT_UDP = false; 
         
    /**
     * Controller thread pool status
     */
    public static boolean DEBUG_CONTROLLER_THREAD_POOL = false;
            
    /**
     * Incoming or outgoing messages
     */
    public static boolean MSG_VERBOSE = false;
    
    /**
     * Incoming or outgoing messages - verbose and repeating messages (e.g. clipboard updates)
     */
    public static boolean MSG_VERBOSE_ALL = false;
        
    /**
     * Testing effects of ignoring mapped keystrokes both forward and backward from peer
     */
    public static boolean FORCE_NON_MAPPED_KEYSTROKES = false;    
        
    /**
     * Trace the frequency of the caching optimisations
     */
    public static boolean SCREENSHOT_CACHING = false;    
        
    /**
     * Dump technicianUser commandline fields
     */
    public static boolean TC_PRINT_OUT_TECH_USER = false; 
    
    /**
     * Various connopts for disconnction testing, switch off various comms
     */        
    public static boolean DISABLE_CONNECTION_HTTP = false;
    /**
     * Each of these is set to true by loadCentralisedSwitchesFromProperties when the key of the
     * same name is present.
     */
    public static boolean DISABLE_CONNECTION_TCP = false;
    public static boolean DISABLE_CONNECTION_SSL = false;
    public static boolean DISABLE_CONNECTION_UDP_VIA_SERVER = false;
    public static boolean DISABLE_CONNECTION_UDP = false;
    public static boolean DISABLE_CONNECTION_FDHTTPS = false; 
        
    /** 
     * Bypass auto-negotiating where UDP should be used, always use it.
     * <p>e.g. when negotiation fails, or where you want to test full UDP connection under stressful situations.
     */
    public static boolean ALWAYS_ATTEMPT_FULL_UDP_DIRECT = false; 

    /** Never store whether UDP is allowed. */
    public static boolean NEVER_STORE_UDP_ALLOW_PS = false;
    
    /**
     * never allow lossy for the duration of this run.
     */
    public static boolean LOSSY_SECURITY = false;
    
    /**
     * Any messages added to the user message log
     */
    public static boolean LOSSY_PRINT_USER_MESSAGES = false;
    
    /**
     * All lossy messages
     */
    public static boolean LOSSY_PRINT_ALL_MESSAGES = false;
    
    /**
     * large lossy messages
     */
    public static boolean LOSSY_PRINT_LARGE_MESSAGES = false;
    
    /**
     * large secure messages
     */
    public static boolean SECMSG_PRINT_LARGE_MESSAGES = false;
    
    /**
     * sending of large lossy messages
     */
    public static boolean LOSSY_PRINT_LARGE_MESSAGE_SEND = false;
    
    /**
     * chat clustering
     */
    public static boolean CLUSTERING_MESSAGES = false;
    
    /**
     * details, including messages
     */
    public static boolean CLUSTERING_DETAILS = false;
    
    /**
     * report session RTTs on switching
     */
    public static boolean REPORT_SESSION_RTTS_ON_SWITCH = true;
    
    /**
     * allow mobile chat sessions
     */
    public static boolean MOBILE_CHAT_SESSIONS = true;
                   
    /**
     * simulate a technician for mobile
     */
    public static boolean MOBILE_SIMULATE_TECH = false;
    
     /**
     * log session startup
     */
    public static boolean SESSION_STARTUP = true;
        
    /**
     * debug wallpaper disabling
     */
    public static boolean WALLPAPER_DISABLING = false;
                                                                                          
    /**
     * show credentials which have been sent. DO NOT USE IN PRODUCTION
     */
    public static boolean VERBOSE_LOGIN_CREDENTIALS = false;             
        
    /**
     * verbose switch for tech UI terminals
     */
    public static boolean TECH_UI_TERMINAL_VERBOSE = false;
    
    /**
     * verbose tech UI session uploader
     */
    public static boolean TECH_UI_SESSION_UPLOADER_VERBOSE = false;
        
    /**
     * Tech gui cursor scaling status dumps
     */
    public static boolean TECH_UI_CURSOR_SCALER = false;
    
    /**
     * Set cursor during session
     */
    public static boolean TECH_UI_SET_CURSOR = true;

    public static boolean VERBOSE_PROPERTIES = false;
    public static boolean VERBOSE_SOUND = false;

    /**
     * Verbose tech UI painting
     */
    public static boolean TECH_UI_VERBOSE_PAINT = false;
    
    /**
     * remember UI size per machine
     */
    public static boolean TECH_UI_REMEMBER_SIZE = true;

    /**
     * Show reconnects in the tech UI
     */
    public static boolean SHOW_RECONNECT_IN_TECH_UI_DEBUG = false;
        
    /**
     * Set this to true to print out the icons we receive and the points at which they are rendered.  
     */
    public static boolean VERBOSE_CURSOR = false;

    /**
     * Show the remote cursor
     */
    public static boolean SHOW_REMOTE_CURSOR = true;

    /**
     * VERBOSE - logging machine notifications
     */
    public static boolean TECH_UI_MACHINE_NOTIFICATIONS = false;

    /**
     * Will dump (and split out) machine notifications (from incoming) received.
     */
    public static boolean TECH_UI_MACHINE_NOTIFICATIONS_DUMP = false;

    /**
     * Show all notifications in the tech client
     */
    public static boolean TECH_CLIENT_SHOW_ALL_NOTIFICATIONS = false;

    /**
     * Run command tests in the notification panel
     */
    public static boolean TECH_RUN_COMMAND_TESTS_NOTIFICATION_PANEL = false;

    /** 
     * print stack traces when connections fail
     */
    public static boolean PRINT_STACK_ON_CONNECTION_FAIL = true;
                             
    /** 
     * Seeing deadlocks in the EDT
     */    
    public static boolean DEBUG_NORTHPANEL_LOCK = false;
    
    /** 
     * Diagnostics messages
     */      
    public static boolean DIAGNOSTICS_ALL_MESSAGES = false;

    /**
     * file transfer debugging
     */
    public static boolean FILE_TRANSFER = false;
            
    /**
     * impersonate the user for FTP
     */
    public static boolean IMPERSONATE_USER_FTP = true;

    /**
     * verbose FTP user impersonation
     */
    public static boolean IMPERSONATE_USER_FTP_VERBOSE = false;

    /**
     * Always skip CRC on FTP connections
     */
    public static boolean FTP_SKIP_CRC = true;

    /**
     * Forces FTPS (and HTTPS) to match the intended host of an address when looking at the returned
     * SSL certificate.
     */
    public static boolean VERIFY_HOSTNAME = true;
          
    /**
     *  send unrecognised keys as a paste
     */
    public static boolean SEND_UNRECOGNISED_KEYS_AS_PASTE = false;
    
    /**
    * Whether a keystroke mapped directly to characters should emit a message
    */
    public static boolean KEYMAPPED_CHARACTERS_VERBOSE = false;
                                         
    // tech client handling
    public static boolean TECH_CLIENT_HANDLING = true;
    
    // show incoming requests
    public static boolean MOBILE_REQUEST_HANDLING = false;
            
    // verbose mobile customer
    public static boolean MOBILE_CUSTOMER_VERBOSE = false;
    
    // customer session ending
    public static boolean CUSTOMER_SESSION_END = false;
            
    // print mobile input
    public static boolean MOBILE_PRINT_INPUT = false;
    
    // print mobile controls
    public static boolean MOBILE_PRINT_CONTROLS = false;
                    
    // hierarchy saving
    public static boolean HIERARCHY_SAVING = false; 
    
    // grab screens by running a screen grab helper and piping the screens in
    public static boolean SCREEN_NO_PROCESSING_READ_FROM_PIPE_ONLY = false; 
    
    // treat drags as translations
    public static boolean DRAGS_AS_TRANSLATIONS = false; 
        
    // allow changing the filtering size
    public static boolean ALLOW_CHANGE_FILTERING_SIZE = false;
    
    /** image compression: cache all the chunks we see (even when not pristine) to improve pixel re-use */
    public static boolean CACHE_ALL_CHUNKS = true; 
    
    /** image compression: send generated cache hits in a particular size to an external process */
    public static boolean CACHE_EXTERNAL_PROCESS = false; 
    
    /** image compression: trace when a cache hit occurs */
    public static boolean VISUALLY_SHOW_CACHING = false; 
    
    /** dump details about the cache ranges we're looking for and finding */
    public static boolean DEBUG_SCR_CACHING_VERBOSE = false; // Do NOT leave this on
    
    /** dump details about the d3d conversion */
    public static boolean DEBUG_SCR_D3D = false; // Do NOT leave this on
    
    /** Crop the right side of translations */
    public static boolean DEBUG_TRANSLATIONS_CROP_RIGHT = true;
            
    /**
    * Always detect drags
    */
    public static boolean DETECT_DRAGS_ALWAYS = false;
        
    /**
    * Verbose drag translation debugging
    */
    public static boolean DEBUG_DRAG_TRANSLATIONS_VERBOSE = false;
        
    /**
     * Save to disk screen image updates for debugging
     */
    public static boolean STORE_SCREEN_DEBUG_DUMPS = false;
    
    /**
     * Visually show translations
     */
    public static boolean VISUALLY_SHOW_TRANSLATIONS = false;
        
    /**
     * Take away delays to test whether click speed is affected
     */
    public static boolean NO_MOUSE_DELAYS_FOR_DOUBLECLICK = false;
    
    /**
     * Draw scaled mouse cursor
     */
    public static boolean MOUSE_SCALING_GUI = false;
    
    /** Draw the scaled mouse cursor at its hotspot. */
    public static boolean MOUSE_SCALING_DRAW_AT_HOTSPOT = true;
    
    /**
     * Allow Bicubic (visually improved) screen scaling
     */
    public static boolean BICUBIC_SCREEN_SCALING = false;       
    
    /** Mouse updates to 1px accuracy */
    public static boolean MOUSE_UPDATE_1PX_ACCURACY = true;
    
    /**
     * Verbose double click simulation
     */
    public static boolean VERBOSE_DOUBLE_CLICK_SIMULATION = false;
    
    /**
     * Simulate double clicks where required
     */
    public static boolean SIMULATE_DOUBLE_CLICKS_IF_REQUIRED = true;
    
    /**
     * Simulate lots of off-line events on purpose (testing purposes)
     */
    public static boolean SIMULATE_LOTS_OF_OFFLINE_EVENTS = false;

    /**
     * Screen Grabbing
     */
    
    // disable capture caching (much slower)
    public static boolean SCR_CACHING_SKIP = false; 
    
    /** Don't capture input */
    public static boolean SCR_NO_CAPTURE_INPUT = true;
            
    // log when sleeping for frames
    public static boolean SCR_PRINT_INTENDED_VS_ACTUAL_SLEEP = false;
            
    // Strict FPS target.
    // <p><em>WARNING: Do not leave this on.</em>
    public static boolean SCR_STRICT_FPS = false;
      
    /**
    * Whether to update the time taken to try and maintain a more consistent framerate.
    */
    public static boolean SCR_ADAPTIVE_DELAY = false;
    
    /**
     * Translate screen coordinates for DPI
     */
    public static boolean SCREEN_DPI_TRANSLATION = false;
    
    /** 
     * Print information about the chunks which are to be sent.
     * Handy when you don't trust that the code is finding updated regions correctly.
     */
    public static boolean SCR_VERBOSE_CHUNK_SEND = false;
    
    /**
     * Firstly when displaying a full (jpg) screen update, send the identifier for all the chunk pixels
     * @see 
     * <ul>
     *  <li>{@link #SCR_FORCE_SEND_NO_CHUNKS}
     *  <li>{@link #SCR_VERBOSE_CHUNK_SEND}
     * </ul>
     * 
     * <br /> Overides {@link #SCR_FORCE_SEND_NO_CHUNKS}
     */
    public static boolean SCR_FORCE_SEND_ALL_CHUNKS = false;
    
    /**
     * Firstly when displaying a full (jpg) screen update, send no identifiers for any of the chunks pixels
     * @see 
     * <ul>
     *  <li>{@link #SCR_FORCE_SEND_ALL_CHUNKS}
     *  <li>{@link #SCR_VERBOSE_CHUNK_SEND}
     * </ul>
     * 
     * <br /> Overidden by {@link #SCR_FORCE_SEND_ALL_CHUNKS}
     */
    public static boolean SCR_FORCE_SEND_NO_CHUNKS = false;
    
    /**
     * Will force large chunks.
     * Use for testing purposes only. 
     * @see {@link #SCR_FORCE_VLARGE_CHUNKS}
     */
    public static boolean SCR_FORCE_LARGE_CHUNKS = false;
    
    /**
     * Will force very large chunks.
     * Use for testing purposes only. 
     * @see {@link #SCR_FORCE_LARGE_CHUNKS}
     */
    public static boolean SCR_FORCE_VLARGE_CHUNKS = false;

    /**
     * Dump the screen grabbing specifics once when creating a ScreenGrabber
     */
    public static boolean SCR_DUMP_GRAB_SPEC = false;
            
    /**
     * enables the contextual JNI Win screen capture for VISTA (and above) 
     */
    public static boolean SCR_VISTAPLUS_CONTEXTUAL_NONNATIVE_GRABS_EVERY_FRAME = false;        

    /** Force non-native filtering. */
    public static boolean SCR_FORCE_NON_NATIVE_FILTERING = true;
    
    /**
     * Dump the screen grabbing specifics once when screen capturing
     */
    public static boolean SCR_GRAB_VERBOSE = false;
    
    /**
     * Dump grabbed screens for debugging.
     */
    public static boolean SCR_GRAB_DUMP_VERBOSE = false;

    /** Send all packets relating to a screen update individually.
     *<p> <em>Must be set to false if in multi-monitor mode.</em>
     */
    public static boolean SCR_NO_BATCH_SCREEN_PACKETS = false; 
    
    /** Do not flush individual buffers when sending to allow all screens to be sent and batched */
    public static boolean SCR_NO_FLUSH_ALL_BUFFERS = false;

    /** Send nothing when the screen has not changed
     */
    public static boolean SCR_SEND_NOTHING_ON_NO_CHANGE = true;
    
    /** Verbose screen send thread */
    public static boolean SCR_SEND_THREAD_VERBOSE = false;
    
    /**
     * Force a non-JNI screen grab
     */
    public static boolean SCR_FORCE_NON_JNI_GRAB = false;
            
    /**
     * don't check for black screens
     */
    public static boolean SCR_NO_CHECK_FOR_BLACK_SCREEN = false;
    
    /**
     * Condense image updates to RLE or NO_CHANGE instead of fully compressed image updates
     */
    public static boolean SCR_USE_MINIMAL_ENCODING = true;
    
    /**
     * Use colour RLE
     */
    public static boolean SCR_USE_COLOUR_RLE = true;           
    
    /**
     * 0 --> 255: the maximum pixels of one colour which have continuous RLE optimisation applied
     * <p>set to -1 for standard minimal encoding parameters 
     */
    public static int SCR_RLE_MAX = -1;
            
    /**
     * Force a non-native screen grab
     */
    public static boolean SCR_FORCE_NON_NATIVE_GRAB = false;
            
    /**
     * decompress without buffers
     * <p><em>Use with care: can be a performance/memory issue</em>
     */
    public static boolean SCR_DECOMPRESS_NO_BUFFERS = false; 
            
    /**
     * logs the scaling between the screen dimensions and the target dimensions
     */
    public static boolean SCR_VERBOSE_SCALING = false;
    
    /**
     * simulate a non-accelerated image
     */
    public static boolean SCR_SIMULATE_NON_ACCELERATED_IMAGE = false;
    
    /**
     * record the screen
     */
    public static boolean SCR_RECORD_SCREEN = false;
    
    /**
     * play back a recorded screen
     */
    public static boolean SCR_PLAYBACK_SCREEN = false;
    
    /**
     * show screen update regions
     */
    public static boolean SCR_SHOW_UPDATE_REGIONS = false;

    /**
     * Prevents UDP transport from connecting to the endpoint.
     */
    public static boolean DISALLOW_UDP_SESSIONS = false; 
    
    /** Use direct UDP */    
    public static boolean ATTEMPT_UDP_DIRECT = true; 
            
    /** UDP during screen demo */    
    public static boolean UDP_DURING_SDEMO = true;
    
    /** Attempt UDP to server */    
    public static boolean ATTEMPT_UDP_TO_SERVER = false;
                            
    /**
     * Log large amounts of packet loss
     */
    public static boolean DEBUG_NL_PACKET_LOSS_LONG = false;            
        
    /**
     * Log shocking amounts of packet loss
     */
    public static boolean DEBUG_NL_PACKET_LOSS_VERY_LONG = false;            
        
    /**
     * log Thread utilisation
     */
    public static boolean DEBUG_ODTP_PRINT_STATS = false;            
            
    /**
     * print the TCC map status regularly
     */
    public static boolean TCC_MAP_PRINT_REGULARLY = false;            
        
    /**
     * verbose socket creation in the local socket creator
     */
    public static boolean SSLTT_LOCAL_SOCKET_CREATE_VERBOSE = false;
    
    /** A switch to show tcp transport handling errors */
    public static boolean VERBOSE_TCPTRANSPORT_HANDLING_ERRORS = false;
    
    /** A switch to show a stack trace for socket exceptions */
    public static boolean VERBOSE_SOCKETEXCEPTIONS = false;

    /**
    * Whether new sockets are mentioned and where they are connected from.
    */
    public static boolean VERBOSE_NEW_SOCKETS = false;

    /**
     * Forces NL connections to use http transports (only)
     */
    public static boolean NL_FORCE_HTTP_ONLY = false;
    
    /**
     * trace why sockets are closed
     */
    public static boolean NL_TRACE_SOCKET_CLOSURES = false;
    
    /**
     * force HTTPS if possible 
     */
    public static boolean NL_FORCE_HTTPS_IF_POSSIBLE = false;
    
    /**
     * discover node link connections come in and go out
     */
    public static boolean NL_UDP_TRANSPORT_VERBOSE_LIVENESS = false;
    
    /**
     * log outgoing packets
     */
    public static boolean NL_UDP_TRANSPORT_VERBOSE_EVERY_PACKET_SENT = false;
    
    /**
     * show packet timing
     */
    public static boolean NL_UDP_TRANSPORT_VERBOSE_UDP_PACKET_TIMING = false;
    
    /**
     * log incoming packets
     */
    public static boolean NL_UDP_TRANSPORT_VERBOSE_EVERY_PACKET_RECEIVED = false;
    
    /**
     * show what resends are occurring
     */
    public static boolean NL_VERBOSE_RESEND = true;

    /**
     * Flow rate log messages
     */
    public static boolean NL_VERBOSE_FLOW_RATE = false;
    
    /**
     * logs throttling for reads
     */
    public static boolean NL_VERBOSE_READ_BUSY_LOOP = false;
    
    /**
     * fix the first bytes exchanged between peers
     */
    public static boolean NL_FIRST_READ_FIX_SH4239 = true;
    
    /**
     * log RTT updates
     */
    public static boolean NL_VERBOSE_RTT = false;
            
    /**
     * log ACK ranges
     */
    public static boolean NL_VERBOSE_ACKS = false;
    
    /**
     * log dropping/re-sending large amounts of data
     */
    public static boolean NL_VERBOSE_PACKET_SEND_RESEND = false;
    
    /**
     * log the sending of packets
     */
    public static boolean NL_VERBOSE_PACKET_SEND_NORMAL = false;
    
    /**
     * log when individual packets are received
     */
    public static boolean NL_VERBOSE_PACKET_READ = false;
    
    /**
     * log when messages are added and removed from a holey big buffer
     */
    public static boolean NL_VERBOSE_HOLEY_BIG_BUFFER = false;
    
    /**
     * log when messages are added out of order (OOOP) from the buffer
     */
    public static boolean NL_VERBOSE_OOOP = false;
    
    /**
     * log Keep-alive traffic
     */
    public static boolean NL_VERBOSE_KEEPALIVE = false;
    
    /**
     * log FYIs
     */
    public static boolean NL_VERBOSE_FYI = false;
    
    /**
     * trace clock skew when updating RTT times
     */
    public static boolean NL_VERBOSE_CLOCK_SKEW = false;
    
    /**
     * log the unacked history
     */
    public static boolean NL_VERBOSE_UNACKED_HISTORY = false;
    
    /**
     * log incoming sockets
     */
    public static boolean NL_VERBOSE_INCOMING_SOCKETS = false;
    
    /**
     * stack traces for SSL connection exceptions and X.509 certificates for diagnosis
     */
    public static boolean NL_DUMP_SSL_EXCEPTIONS = false;
    
    /**
     * Forces the default max flow controlled packet size to {@link #NL_FORCE_MAX_FLOW_CONTROLLED_PACKET_SIZE}
     * <p><em>May show up effects of UDP problems</em>
     */
    public static boolean NL_FORCE_WRITE_SMALL_PACKETS = false;
    
    /**
     * The forced maximum size of a flow controlled Node Link packet
     */
    public static int NL_FORCE_MAX_FLOW_CONTROLLED_PACKET_SIZE = 512;
                        
    /**
     * show all dir requests sent to mobile subsystem
     */
    public static boolean FS_SHOW_ALL_DIRS = false;

    /**
     * Show the timestamp for web requests in jetty 
     */
    public static boolean WS_TIMED_REQUESTS = false;

    /**
     * Sent logging statements to jetty.log and jetty.request.log 
     */
    public static boolean WS_LOG_JAVA = false;  
    
    /** Flag indicating the remote UA string value should be cached on a SessionAttribute */
    public static boolean WS_USER_AGENTS = false;

    /** print requests to the tech config console */
    public static boolean WS_VERBOSE_REQUESTS = false;
    
    /** print the headers of requests to the tech config console */
    public static boolean WS_VERBOSE_HEADERS = false;
       
    /**
     * print requests and connection information to the tech config console
     * <p>e.g. name of connection etc (TCP/UDP etc)
     */
    public static boolean WS_VERBOSE_CONNECTION_AND_REQUEST = false;
            
    /**
     * Print requests to the webserver coming from machines we own
     */
    public static boolean WS_VERBOSE_REQUESTS_INCLUDING_SG_MACHINES = false;
    
    /**
     * Show all javascript messages coming through
     */
    public static boolean WS_VERBOSE_JAVASCRIPT = false;

    // show all the messages being sent and recieved to/from the lightweight api 
    public static boolean LW_DEBUG_LIGHTWEIGHT_PRIMARY = false;
        
    /**
     * show all mobile requests
     */
    public static boolean LW_DEBUG_MOBILE_ALL_REQUESTS = false;
    
    /**
     * show all demo requests
     */
    public static boolean LW_DEBUG_DEMO_ALL_REQUESTS = false;

    /**
     * Initial counts of socket creation, close etc
     */
    public static boolean DEBUG_WEBDOWNLOADSERVER_COUNT = false;
    
    /**
     * Debug WDS pings
     */
    public static boolean DEBUG_WDS_PING = false;
        
    /**
     * Strict web download server handling
     */
    public static boolean WDS_STRICT = true; 
    
    /**
     * Allows paths to go up (..) directories
     */
    public static boolean WDS_ALLOW_INSECURE_PATH = false;
    
    /**
     * Deliberately break downloads
     */
    public static boolean WDS_BREAK_DOWNLOADS = false;
    
    /**
     * DO NOT USE EXCEPT IN TEST ENVIRONMENTS. Terminates sessions immediately when URL is not as expected
     */
    public static boolean WDS_STRICT_PATH = false;    
    
    /**
     * Strict query checking
     */
    public static boolean WDS_STRICT_QUERY = true;  
                  
    /**
     * When the TCC sends messages to PX or the PX to the TCC
     */
    public static boolean TCC_INS_OUTS = false;
                    
    /**
     * Alerting: history
     */
    public static boolean ALERT_HISTORY_VERBOSE = false;
            
    /**
     * Alerting: clock manipulation
     */
    public static boolean ALERT_CLOCK_VERBOSE = false;
            
    /**
     * Alerting: machines
     */
    public static boolean ALERT_STATE_VERBOSE = false;
            
    /**
     * Alerting - tcp
     */
    public static boolean ALERT_TCP_VERBOSE = false;
            
    /**
     * Alerting - main
     */
    public static boolean ALERT_BASIC_ALERT = false;
  
    /**
     * Alerting- thresholds
     */
    public static boolean ALERT_BASIC_ALERT_THRESHOLDS = false;
    
    /**
     * Alerting: change in inputs
     */
    public static boolean ALERT_BASIC_ALERT_INPUTS = false;

    /**
     * Alerting: logic
     */
    public static boolean ALERT_BASIC_ALERT_LOGIC = false;

    
    /**
     * Alerting: Registry
     */
    public static boolean ALERT_REGISTRY = false;

    /**
     * Alerting: Corollaries defined by the grammar
     */
    public static boolean ALERT_COROLLARY = false;
    
    /**
     * Alerting: Disk Health
     */
    public static boolean ALERT_DISK_HEALTH_DEBUG = false;

    /**
     * Alerting: File Modified
     */
    public static boolean ALERT_FILE_MODIFIED_DEBUG = false;

    /**
     * Alerting: Memory
     */
    public static boolean ALERT_MEMORY_DEBUG = false;

    /**
     * Alerting: Windows Event Logs
     */
    public static boolean ALERT_WINDOWS_EVENT_LOG = false;

    /**
     * Alerting: Windows Registry
     */
    public static boolean ALERT_WINDOWS_REGISTRY = false;

    /**
     * Alerting: Software Updates
     */
    public static boolean ALERT_SOFTWARE_UPDATES_DEBUG = false;

    /**
     * Alerting: Software Apps
     */
    public static boolean ALERT_SOFTWARE_APP_DEBUG = false;

    /**
     * Alerting: Process Running
     */
    public static boolean ALERT_PROC_RUNNING_DEBUG = false;

    /**
     * Alerting: Tool Running
     */
    public static boolean ALERT_TOOL_RUNNING_DEBUG = false;
    
     /**
     * Alerting: Tool Running timing
     */
    public static boolean ALERT_TOOL_RUNNING_TIMING = false;

    /**
     * Alerting: Disk Space
     */
    public static boolean ALERT_DISK_SPACE_DEBUG = false;
    
    /**
     * Alerting: Service Running
     */
    public static boolean ALERT_SERVICE_RUNNING_DEBUG = false;
    
    /**
     * Alerting: File Accessible
     */
    public static boolean ALERT_FILE_ACCESSIBLE_DEBUG = false;
    
    /**
     * Alerting: Website
     */
    public static boolean ALERT_WEBSITE = false;
    
    /**
     * Alerting: Website Responses
     */
    public static boolean ALERT_WEBSITE_RESPONSE = false;

    /**
     * Show all KACE responses
     */
    public static boolean KACE_SHOW_ALL_RESPONSES = false;
        
    /**
     * log alert targeting failures
     */
    public static boolean VERBOSE_ALERT_TARGETING_FAIL = false;
    
    /**
     * email debugging
     */
    public static boolean PX_EMAIL_DEBUG = false; 
    
    /**
     * condenser debugging
     */
    public static boolean PX_CONDENSER = false;

    /**
     * If authentication succeeds, but account matching fails, should the login fail
     */
    public static boolean PX_AUTH_STRICT_ACCOUNT = true;
    
    /**
     * use a cache to avoid hitting the auth servers a lot
     */
    public static boolean PX_AUTH_INVALID_CACHE = true;

    /**
     * Verify OIDC/OAuth emails against SG 
     */
    public static boolean PX_AUTH_OIDC_EMAIL_MATCH = true;


    /**
     * Debugging OIDC
     */
    public static boolean PX_OIDC_VERBOSE = false;

    /**
     * apply the OIDC profile
     */
    public static boolean PX_APPLY_OIDC_PROFILE = true;


    
    /**
     * Automatically assign LDAP attributes to users
     */
    public static boolean LDAP_ATTRIBUTES_AUTO_ASSIGN = false;    
    
    /**
     *  log <machine> --> validateAuthorised returns
     */
    public static boolean AUTHENTICATION_VERBOSE  = false; 
        
    /**
     * Show scripting API machine matching
     */
    public static boolean PX_VERBOSE_SCRIPTING_API_MACHINE_MATCHING = false;
    
    /**
     * verbose certificate handling
     */
    public static boolean PX_VERBOSE_CERTIFICATE = false;

    /**
     * show connection errors
     */
    public static boolean PX_VERBOSE_CONNECTION_ERRORS = false;
    
    /**
     * show logic when pruning external technicians
     */
    public static boolean PX_AUTO_FORGET_VERBOSE = false;
    
    /**
     * spew out logs related to machine performance and slowness
     */
    public static boolean PX_SERVER_MACHINE_TEST = false;
    
    /**
     * spew out logs related to user performance and slowness
     */
    public static boolean PX_SERVER_CUSTOMER_TEST = false;
    
    /**
     * logs the config for machines and users when changed
     */
    public static boolean PX_VERBOSE_SERVER_CONFIG = false;
    
    /**
     * logs each permission as it's being copied over from the configxml side to the new side
     */
    public static boolean PX_MACHINE_PERMISSIONS_VERBOSE = false;
    
    /**
     * group inference for technicians will ignore transient LDAP failures
     */
    public static boolean PX_INFER_TRANSIENT_LOGIN_GROUPS = true;
        
    /**
     * skip duplicate users
     */
    public static boolean PX_SKIP_DUPLICATE_USERS = true;
    
    /**
     * provide the instance id
     */
    public static boolean PX_PROVIDE_INSTANCE_ID = false;
    
    /**
     * clears instance ids which might be cached
     */
    public static boolean PX_CLEAR_INSTANCE_ID = false;
    
    /**
     * upload mobile customer logs (unwrapped)
     */
    public static boolean PX_MOBILE_CUST_UPLOAD = false;
               
    /**
     * print customer metadata
     */
    public static boolean PX_PRINT_CUSTOMER_METADATA = false;
    
    /**
     * use HTTPS for peer connections
     */
    public static boolean PX_PEER_CONNECTION_HTTPS = false;
    
    /**
     * make up some logs and compress them and store them quickly
     */
    public static boolean PX_SIMULATE_SERVER_LOGS = false;
    
    /**
     * fail intentionally to rename the logs (may have been moved by some rogue process)
     */
    public static boolean PX_SIMULATE_FAILED_LOG_RENAME = false;
    
    /**
     * simulate RADIUS
     */
    public static boolean PX_SIMULATE_RADIUS = false;
    
    /**
     * simulate support
     */
    public static boolean PX_SIMULATE_SUPPORT = false;
        
    /**
     * generic store uploads
     */
    public static boolean PX_GENSTORE_UPLOAD = false;
        
    /**
     * generic store concurrency
     */
    public static boolean PX_GENSTORE_CONCURRENCY = false;
        
    /**
     * generic store timeouts
     */
    public static boolean PX_GENSTORE_TIMEOUTS = false;
        
    /**
     * generic store test data
     */
    public static boolean PX_GENSTORE_TESTDATA = false;
        
    /**
     * generic store test API
     */
    public static boolean PX_GENSTORE_TESTAPI = false;
        
    /**
     * generic store updates
     */
    public static boolean PX_GENSTORE_UPDATES = false;
        
    /**
     * diagnose issues around long polling frameworks
     */
    public static boolean PX_DEBUG_WDS_NL_FDHTTP = false;
        
    /**
     * dump the assignment of technicians to groups
     */
    public static boolean PX_DEBUG_GROUP_ASSIGNMENT = true;
    
    /**
     * save changes in the administration
     */
    public static boolean PX_DEBUG_CONFIG_SAVE = true;
    
    /**
     * session token transmission 
     */
    public static boolean PX_SESSION_TOKEN_REPOSITORY = false;
        
    /**
     * use a short timeout
     */
    public static boolean PX_SESSION_TOKEN_REPOSITORY_DEBUG_SHORT_TIME = false;
                
    /**
     * license server communications
     */
    public static boolean PX_LICENSE_SERVER = false;
        
    /**
     * peer to peer messaging
     */
    public static boolean PX_PEER_MESSAGES = false;
        
    /**
     * peer processing for debugging
     */
    public static boolean PX_PEER_PROCESSING = false;
    
    /**
     * proxied controller messages
     */
    public static boolean PX_PROXIED_CONTROLLER_MSGS = false;
                        
    /**
     * HTTP socket count and HTTP failures
     */
    public static boolean PX_DEBUG_HTTP_FDUPLEX_FAILURES = false;           
    
    /**
     * use internal classes to track socket leakage in screenguardian. Do not run long term
     * - use only in test environments
     */
    public static boolean PX_DEBUG_SOCKET_LEAKS = false; 
        
    /**
     * Instrument OIO sockets
     */
    public static boolean PX_DEBUG_SOCKET_ALL = false; 
            
    /**
     * whether socket tracking is on (set from PX_DEBUG_SOCKET_ALL or PX_DEBUG_SOCKET_LEAKS)
     */
    public static boolean PX_DEBUG_SOCKETS = false;
            
    /**
     * debug all WDS failures
     */
    public static boolean PX_DEBUG_ALL_WDS_FAILS = false;
                
    /**
     * dump socket tracking to a file
     */
    public static boolean PX_DEBUG_SOCKETS_TO_FILE = false;
    
    /**
     * dump all the merges
     */
    public static boolean PX_VERBOSE_PROPERTY_MERGING = false;
            
    /**
     * quick switch to disable all app profile flows, e.g. sending to adminlink, radius etc etc
     */
    public static boolean PX_APP_PROFILES = true;

    /**
     * RA hash mismatch debugging
     */
    public static boolean PX_RA_HASH_MISMATCH = false;
        
    /**
     * verbose WAN pings
     */
    public static boolean PX_PING_WAN_VERBOSE = false;
    
    /**
     * tweak proxy session guardian timeout functionality
     */
    public static boolean PX_TIMEOUT_SESSION_TOKENS = true;
        
    /**
     * verbose RA popups
     */
    public static boolean PX_VERBOSE_RA_POPUPS = true;
    
    /**
     * email support popups in the proxy
     */
    public static boolean PX_NOTIFY_SUPPORT = true;
    
    /**
     * show demo sessions
     */
    public static boolean PX_SHOW_DEMO_SESSIONS = true;
    
    /**
     * tolerate BADVERSION responses sometimes, such as during upgrade
     */
    public static boolean PX_TOLERATE_BADVERSION = false;

    /**
     * make this part of the machine audit trail
     */
    public static boolean PX_LOG_MACHINE_NAME_CHANGE = true;

    /**
     * Special debugging for the PX
     */
    public static boolean PX_MONITORING_INCOMING = false;

    /**
     * tags debugging
     */
    public static boolean TAGS_DEBUG = true;

    /**
     * console debugiong
     */
    public static boolean TERMINAL_VERBOSE = false;

    /**
     * force an SSL update URL
     */
    public static boolean PX_FORCE_SSL_UPDATE_URL = false;

    /**
     * session claims
     */
    public static boolean PX_SESSION_CLAIMS = false;
    
    /**
     * log alerts being sent out from proxy (and outcomes)
     */
    public static boolean PX_ALERT_SENDING = false;
    
    /**
     * log alerts being saved and loaded with the old alerts model
     */
    public static boolean PX_ALERT_SAVING_LOADING = false;
    
    /**
     * in the new model, show lists being changed
     */
    public static boolean PX_ALERT_LIST = false;
    
    /**
     * in the new model, show alert allocations
     */
    public static boolean PX_ALERT_ALLOCATIONS = false;
    
    /**
     * in the new model, show alerts being added when alert engine needs re-running
     */
    public static boolean PX_ALERT_ALLOCATIONS_ADDS = false;
    
    /**
     * audit access to HTTP and C2C toolbox functions
     */
    public static boolean PX_TOOLBOX = false;
    
    /**
     * show hash changes
     */
    public static boolean PX_ALERT_HASHES = false;
    
    /**
    * show alerts being triggered on the alert engine
    */
    public static boolean PX_ALERT_EVENTS = false;
    
    /**
    * create threads when processing the transport side of websocket messages 
    */
    public static boolean PX_WS_THREADING = false;
        
    /**
    * log All incoming messages as received over websockets 
    */
    public static boolean PX_WS_LOG_INCOMING = false;
    
    /**
    * instrument the server creation threads with a callback
    */
    public static boolean PX_THREAD_CREATE_CALLBACK = false;
            
    /**
    * spam the log with the stack trace for TCP and NL sockets which have timed out whilst reading
    */
    public static boolean PX_SHOW_SOCKET_TIMEOUT_STACKTRACE = false;
            
    /**
     * checks for machines being seen is done on the scheduled executor, but actual processing done by threads 
     */
    public static boolean PX_PROCESS_SG_POLLS_BY_WAITING_THREADS = false;
       
    /**
     * no limit updates
     */
    public static boolean PX_NO_LIMIT_UPDATES = false;
            
    /**
     * fail all updates
     */
    public static boolean PX_FAIL_ALL_UPDATES = false;
            
    /**
    * line up setup of secmsgs such that they take place sequentially
    */
    public static boolean PX_SERIALISE_SECMSG_SETUPS = false;
        
    /**
    * limit setup of secmsgs such that they don't take place beyond the desired capacity
    */
    public static boolean PX_LIMIT_SECMSG_SETUPS = false;
        
    
    /**
    * make debugging easier around secmsg setup
    */
    public static boolean DEBUG_SECMSG_INITIAL_CHAT = true;      
            
    /**
     * verbose wtok handling
     */
    public static boolean PX_VERBOSE_WTOK = false;
        
    /**
     * checking events causing a new wtok to be created
     */
    public static boolean PX_WTOK_CHECK_EVENTS_VERBOSE = false;
        
    /**
     * debugging renegotiating
     */
    public static boolean PX_DEBUG_RENEGOTIATE = false;

    /**
     * debugging the recovery key
     */
    public static boolean PX_VERBOSE_RECOVERY_KEY = false;
        
    /**
     * debugging the kind of things polled off of machines
     */
    public static boolean PX_VERBOSE_MACHINE_POLLING = false;
                
    /**
     * log access
     */
    public static boolean PX_LOG_ACCESS = false;
                
    /**
     * log sending of wake on LAN commands, for restart requests (scheduled or non)
     */
    public static boolean PX_VERBOSE_RESTART_REQUESTS = false;
                
    /**
     * log when machines are asked to update to new versions of controlcenter
     */
    public static boolean PX_VERBOSE_MACHINE_AUTO_UDPATES = false;
    
    /**
     * log empty result sets
     */
    public static boolean PX_VERBOSE_MACHINELIST_ON_NOT_FOUND = false;
                    
    /**
     * log empty result sets
     */
    public static boolean PX_VERBOSE_CUSTOMERLIST_ON_NOT_FOUND = false;
                        
    /**
     * log when a screen PNG is being requested
     */
    public static boolean PX_VERBOSE_SCREEN_PNGS = false;
    
    /**
     * log NL NatHP UDP rules formation
     */
    public static boolean PX_VERBOSE_UDP_NATHP_RULES = false;
    
    /**
     * log NL NatHP UDP rules when every packet being received
     */
    public static boolean PX_VERBOSE_UDP_NATHP_RULES_ALLPACKETS = false;
        
    /**
     * handling concurrent update and data set changes on a machine (e.g. config and shadow users)
     */
    public static boolean PX_PREVENT_UPLOAD_ON_UPDATES = false; 
            
    /**
     * advanced socket leak monitoring software
     */
    public static boolean PX_MONITOR_SOCKETS = false;

    /**
     * technician machine list filtering
     */
    public static boolean PX_VERBOSE_FILTERING = false;

    /**
     * verbose Async calls
     */
    public static boolean ASYNC_VERBOSE = false;
    
    /**
     * Verbosely log the AsyncResponse call from SessionGuardian
     */
    public static boolean ASYNC_VERBOSE_RESPONSE = false;
    
    /**
     * log when the service supplies something out
     */
    public static boolean SERVICES_VERBOSE = false;

    /**
     * detailed debugging around CPs recording videos
     */
    public static boolean VIDEO_RECORD_VERBOSE = false;
            
    /**
     * simulate slow uploading of video parts
     */
    public static boolean SIMULATE_VIDEO_UPLOADS = false;
    
    /**
     * logs when the uploading video queue increases above the known max value
     */
    public static boolean VIDEO_QUEUE_SIZE = false;
            
    /**
     * make VPX encode as WebM (allowing online playback)
     */
    public static boolean ENCODE_AS_WEBM = true;
    
    /**
     * encrypt WebM recordings on disk
     */
    public static boolean ENCRYPT_WEBM_ON_DISK = true;
    
    /**
     * force small recording parts
     */
    public static boolean FORCE_SMALL_RECORDING_PARTS = false;
                
    /**
     * data points coming in from the technician to the mobile device
     * <p>e.g. clicks coming in from
     */
    public static boolean OOB_LINK_VERBOSE = false;
        
    /**
     * dump the calls to glassdialogs opening and closing
     */
    public static boolean GLASS_DIALOGS_VERBOSE = false;
                        
    /**
     * get a copy of the entire server config to the log when it's been 
     * saved, for change auditing etcd
     */
    public static boolean PRINT_SERVER_CONFIG_ON_SAVE = false;

    /**
     * print group concurrency limiting
     */
    public static boolean PRINT_GROUP_CONCURRENCY_LIMITING = false;
        
    /**
     * registry management
     */
    public static boolean DEBUG_WREG = false;
            
   /**
    * alert round tripping
    */
    public static boolean ALERT_ROUND_TRIPPING = false;
                                                  
    /** Enable native hooks */
    public static boolean ENABLE_NATIVE_HOOKS = true;
        
    /** display the fields for different access model groups */
    public static boolean TECH_UI_ACCESS_MODEL = false;
        
    /** display the access subscriptions
     */
    public static boolean SHOW_ACCESS_SUBSCRIPTIONS = false;
    
    /**
     * show the KEY events coming from the tech which are being filtered out
     */
    public static boolean GUI_KEY_EVENTS_DEBUG = false;
        
    /**
     * show overlays on the paint panel
     */
    public static boolean GUI_OVERLAYS_DEBUG = false;
    
    /** Shows the 'Restart server' button to admins to test the functionality is present */
    public static boolean DEBUG_SHOW_RESTART_SERVER_BUTTON = false;
            
    /**
     * show the ToolBox messages being swapped through
     */
    public static boolean TOOLBOX_TECH = false;
    
    /**
     * system audio capture
     */
    public static boolean ENABLE_SYSTEM_AUDIO_CAPTURE = true;
    
    /**
     * tech client to customer
     */
    public static boolean ENABLE_AUDIO_TECH_TO_CUST = false;
    
    /**
     * customer to tech client
     */
    public static boolean ENABLE_AUDIO_CUST_TO_TECH = true;
    
    /**
     * audio debugging
     */
    public static boolean PRINT_AUDIO_DEBUG = false;
        
    /**
     * debug VNC input
     */
    public static boolean VNC_DEBUG_INPUT = false;
            
    /**
     * show the ping debugging, PingMessage, PingResponse (used for shman ping ...)
     */
    public static boolean VERBOSE_PING_MESSAGE = false;
    
    /**
     * diagnose regular checks to see if customers still logged in
     */
    public static boolean SG_IN_USE_MONITOR_DEBUG = false;
            
    /**
     * substitute monitoring functions originally in makesession for linux equivalent
     */
    public static boolean SG_MONITORING_LINUXSESSIONS = false;
    
    /**
     * log launch timing
     */
    public static boolean SG_LAUNCH_TIMING = true;
    
    /**
     * aggregate launch timing
     */
    public static boolean SG_AGGREGATE_LAUNCH_TIMING = true;
            
    /**
     * remote launcher debugging
     */
    public static boolean SG_REMOTE_LAUNCHER_DEBUG = true;
            
    /**
     * responding to swing console requests as part of session deployment
     */
    public static boolean SERVER_UTILITY_API = false;
        
    /**
     * textReadable from Rhino Access
     */
    public static boolean RA_SHOW_READABLE_MESSAGES = false;
    
    /** Manually terminate any connection which isn't TCP
     * <p>Required for testing UDP fallback within a reasonable time period during development.*/
    public static boolean TERMINATE_CONNECTIONS_TCP = false;

    /** Manually terminate any connection which isn't HTTP(S) */
    public static boolean TERMINATE_CONNECTIONS_HTTP = false;

    /** Manually terminate any connection which isn't SSL/TLS1(e) only */
    public static boolean TERMINATE_CONNECTIONS_SSL = false;
    
    /**
     * Upload weekly bandwidth stats to SG
     */
    public static boolean SG_BANDWIDTH_REPORTING = false;
            
    /**
     * accept all certificates
     */
    public static boolean SG_ACCEPT_ALL_CERTS = false;
    
    /**
     * time broadcasts
     */
    public static boolean SG_TIME_BROADCASTS = false;
    
    /**
     * Alerts
     */
    public static boolean SG_ALERTS = false;
    
    /**
     * send alerts potentially meant for other targets
     */
    public static boolean SG_ALERTS_SGM_PROPAGATION = false;
    
    /**
     * alert hashing
     */
    public static boolean SG_ALERTS_HASHES = false;
    
    /**
     * alert messages
     */
    public static boolean SG_ALERTS_MSGS = false;
            
    /**
     * simulate a registry error
     */
    public static boolean SG_ALERTS_SIMULATE_REG_ERROR = false;
    
    /**
     * log alerts stats
     */
    public static boolean SG_ALERTS_DUMP_STATS = false;
            
    /**
     * log alerts software
     */
    public static boolean SG_ALERTS_DUMP_SOFTWARE = true;
    
    /**
     * add firewall rules
     */
    public static boolean SG_ADD_FIREWALL_RULES = true;
    
    /**
     * add the safe mode key
     */
    public static boolean SG_ADD_SAFE_MODE_REBOOT_KEY = true;
    
    /**
     * adjust SG permissions
     */
    public static boolean SG_ADJUST_PERMISSIONS = true;
            
    /**
     * time how long polling takes
     */
    public static boolean SG_POLL_TIMING = false;
            
    /**
     * verbose HTTP reads
     */
    public static boolean SG_VERBOSE_HTTP_READ = false;
            
    /**
     * ControlCenter polling condenser
     */
    public static boolean SG_VERBOSE_CONDENSER = false;
            
    /**
     * trace incoming packets relating to CPs, loss, gaps etc
     */
    public static boolean SG_MONITORING_SOURCE = false;
        
    /**
     * positive information like heartbeats
     */
    public static boolean SG_ALL_INCOMING_MESSAGES = false;
                
    /**
     * fake a stuck service
     */
    public static boolean SG_SERVICE_SIMULATE_STUCK = false;
    
    /**
     * to diagnose chunks being sent if in doubt
     */
    public static boolean RA_CONDENSER_VERBOSE_OPERATION = false;

    /**
     * verbose condenser HTTP contents
     */
    public static boolean RA_CONDENSER_VERBOSE_HTTP_CONTENTS = false;

    /**
     * verbose condenser exceptions
     */
    public static boolean RA_CONDENSER_VERBOSE_EXCEPTIONS = false;
    
    /**
     * allow us to test with compression condensing of long polled packets
    */
    public static boolean RA_CONDENSER_COMPRESSION = true;    

    /**
     * Bandwidth tracing and reporting (NB: this will affect bandwidth usage)
     */
    public static boolean BANDWIDTH_BREAKDOWN_VERBOSE = false;
    
    /**
     * Bandwidth tracking and reporting (NB: this will affect bandwidth usage)
     */
    public static boolean BANDWIDTH_BREAKDOWN_VERBOSE_TRANSFERS = false;
    
    /**
     * dumping summary only 
     */
    public static boolean BANDWIDTH_BREAKDOWN_SUMMARY_ONLY = false;
        
    /**
     * bandwidth breakdowns in ControlCenter (in seconds)
     */
    public static int BANDWIDTH_BREAKDOWN = 0;
                   
    /**
     * Branding not loaded
     */
    public static boolean REPORT_BRANDING_LOAD_ERRORS = false;
        
    /**
     * log dns lookups
     */
    public static boolean SG_DNS_RESOLUTION_DEBUG = false;
            
    /**
     * blow away secmsg chat and must always be renegotiated
     */
    public static boolean SG_TEST_RENEGOTIATE_SECMSG_EVERY_TIME = false;
        
    /** Trace renegotiation */
    public static boolean RENEGOTIATION_TRACING = false; 
        
    /** Show calls which are being made to the registry in the ToolBoxRepository */
    public static boolean TOOLBOX_REPOSITORY = false;
    
     /**
     *  chat windows verbose 
     */
    public static boolean CHAT_VERBOSE = false;
        
    /** Public key hash portion debugging */
    public static boolean PKHASH_PORTION_DEBUGGING = true;
    
    /** on RA, always "prefer" the EXE */
    public static boolean CAD_ALWAYS_USE_EXE = false;
    
    /**
     * verbose log statements relating to the creation of test users and test machines
     */
    public static boolean CREATE_SYNTHETIC_MACHINES = false;
    
    /**
     * Set directly in code; no property read in this class changes it.
     */
    public static boolean VID_ENC_LOG_FRAMES = false;
        
    /**
     * This field stays null until addConnDiagnosticsHandler is called.
     */
    private static DiagnosticsHandler diagnosticsHandler;
        
    /**
     * Each key is handled in its own try block, so a bad value for one key never stops the keys
     * after it from loading. The order of the blocks matters where keys overlap, as with the
     * COMMS_BREAKDOWN keys.
     */
    @Override
    protected void loadAdditionalDebugProperties(Properties props) {
        
        //Listen out for the WIN_CAPTUREMODE keyword and set that prior to anything running (e.g. the capturer)
        String captureMode = props.getProperty("WIN_CAPTUREMODE");
        // The capture mode is forced only on Windows. A non-numeric value is caught and printed,
        // leaving the capture mode unchanged. This block comes first so the mode is set before
        // anything such as the capturer starts.
        if (captureMode != null) {
            try {
                if (OS.isWindows()) {
                    int captureModeSetting = Integer.parseInt(captureMode.trim());
                    System.out.println("[CentralDebugging] Setting capture mode to " + captureModeSetting);
                    ((NativeWinScreenUtils) NativeWinScreenUtils.getInstance()).forceWindowsCaptureMode(captureModeSetting);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }               
        
        String conntest = props.getProperty("DIAGNOSE_CONNECTION_EXTENDED");
        if (conntest != null) {
            try {
                // The value is expected in the form host:port, split at the first colon. For
                // example, "example.org:443" gives host "example.org" and port 443.
                int index = conntest.indexOf(':');
                String host = conntest.substring(0, index);
                Integer port = Integer.valueOf(conntest.substring(index+1));
                System.out.println("[CentralDebugging]  --- Performing extended connection diagnosis ---");                
                // This uses the handler registered through addConnDiagnosticsHandler. Any
                // throwable raised while parsing or diagnosing is printed, and the remaining
                // properties are still processed.
                String output = diagnosticsHandler.diagnoseConnectionIssues(host, port, true, true);
                                
                System.out.println("[CentralDebugging]  --- BEGIN CONNECTION DIAGNOSIS ---");
                System.out.println(output);
                System.out.println("[CentralDebugging]  --- END CONNECTION DIAGNOSIS ---");
                
            } catch (Throwable t) {
                t.printStackTrace();
            }    
        }                
        
        String pxUpdateLimit = props.getProperty("PX_UPDATE_LIMIT");
        if (pxUpdateLimit != null) {
            try {
                // The parsed value is stored even when it is zero or negative. Only the log
                // message depends on it being positive. A value that fails to parse leaves the
                // previous limit (50 by default) in place.
                PX_UPDATE_LIMIT = Integer.parseInt(pxUpdateLimit.trim());
                if (PX_UPDATE_LIMIT > 0) {
                    System.out.println("[CentralDebugging] Limiting PX updates to " + PX_UPDATE_LIMIT);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        
        // COMMS_BREAKDOWN_ALL is a shortcut for the keys handled just below. It sets the interval,
        // sets the file name and switches on socket tracing. The COMMS_BREAKDOWN and
        // COMMS_BREAKDOWN_FILE blocks run after it, so if those keys are also present their values
        // replace the ones set here.
        String commsbds = props.getProperty("COMMS_BREAKDOWN_ALL");
        if (commsbds != null) {
            try {
                COMMS_BREAKDOWN = Integer.parseInt(commsbds.trim());
                System.out.println("[CommsBreakdown] Reporting every " + COMMS_BREAKDOWN + " seconds");
                // The property is given in seconds and the interval is in milliseconds. The long
                // multiplier keeps large values from overflowing int, so 30 becomes 30000 ms.
                CommsBreakdown.setBreakdownsEvery(COMMS_BREAKDOWN * 1000L);
                COMMS_BREAKDOWN_FILE = "commsbreakdown.txt";
                CommsBreakdown.setFile(COMMS_BREAKDOWN_FILE);
                // enable tracing of opened and closed sockets
                props.setProperty("PX_DEBUG_SOCKET_ALL", "yes");                
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        
        String commsbd = props.getProperty("COMMS_BREAKDOWN");
        if (commsbd != null) {
            try {
                // This block runs after COMMS_BREAKDOWN_ALL, so its interval wins when both keys
                // are set.
                COMMS_BREAKDOWN = Integer.parseInt(commsbd.trim());
                // Zero or a negative value is passed on as -1L rather than as a scaled interval.
                // For example, 0 gives -1L, while 5 gives 5000 ms.
                if (COMMS_BREAKDOWN > 0) {
                    CommsBreakdown.setBreakdownsEvery(COMMS_BREAKDOWN * 1000L);
                } else {
                    CommsBreakdown.setBreakdownsEvery(-1L);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        
        String commsbdfile = props.getProperty("COMMS_BREAKDOWN_FILE");
        if (commsbdfile != null) {
            try {
                // This block runs after COMMS_BREAKDOWN_ALL, so a file named here replaces
                // "commsbreakdown.txt".
                COMMS_BREAKDOWN_FILE = commsbdfile.trim();
                CommsBreakdown.setFile(COMMS_BREAKDOWN_FILE);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        
        String commsMatching = props.getProperty("COMMS_MATCHING");
        if (commsMatching != null) {
            try {
                CommsBreakdown.debugAllMatching(commsMatching);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
                
        String bwbd = props.getProperty("BANDWIDTH_BREAKDOWN_SECS");
        if (bwbd != null) {
            try {
                BANDWIDTH_BREAKDOWN = Integer.parseInt(bwbd.trim());
                // A positive value needs BANDWIDTH_BREAKDOWN_RECORDS and BANDWIDTH_BREAKDOWN_DIR
                // as well. If either is absent or the count does not parse, the throwable is
                // printed and setLogging(true) is never reached. The logging frequency has already
                // been set by then.
                if (BANDWIDTH_BREAKDOWN > 0) {
                    // The value is in seconds; for example, 60 becomes a logging frequency of
                    // 60000 ms.
                    BandwidthBreakdown.setLoggingFrequency(BANDWIDTH_BREAKDOWN * 1000L);

                    BandwidthBreakdown.setSnapshotCount(Integer.parseInt(props.getProperty("BANDWIDTH_BREAKDOWN_RECORDS").trim()));
                    BandwidthBreakdown.setLogFolder(new File(props.getProperty("BANDWIDTH_BREAKDOWN_DIR")));

                    BandwidthBreakdown.setLogging(true);
                } else {
                    BandwidthBreakdown.setLogging(false);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        
        // Only the presence of NL_PACKET_LOSS matters; its value is never read. Any value,
        // including an empty one, switches on simulated loss for both reads and writes.
        String prop = props.getProperty("NL_PACKET_LOSS");
        if (prop != null) {
            try {
                NodeLink.SIMULATE_PACKET_LOSS_ON_READ = true;
                NodeLink.SIMULATE_PACKET_LOSS_ON_WRITE = true;
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }                
    }
           
    /**
     * This copies the switches in this class into the static fields of the NodeLink, transport,
     * bandwidth and socket classes. Those classes see a changed switch only after this method runs
     * again. The superclass settings are applied first.
     */
    @Override 
    public void applyDebugSettings() {
        super.applyDebugSettings();
            
        //Force a smaller maximum flow controlled packet size in Node Link
        if (NL_FORCE_WRITE_SMALL_PACKETS) {
            System.out.println("[CDBG] Max flow controlled packet size is " + NL_FORCE_MAX_FLOW_CONTROLLED_PACKET_SIZE + " from " + NodeLink.DEFAULT_MAX_FLOW_CONTROLLED_PACKET_SIZE);
            NodeLink.DEFAULT_MAX_FLOW_CONTROLLED_PACKET_SIZE = NL_FORCE_MAX_FLOW_CONTROLLED_PACKET_SIZE;
        }
            
        BandwidthBreakdown.BANDWIDTH_BREAKDOWN_VERBOSE = BANDWIDTH_BREAKDOWN_VERBOSE;
        BandwidthBreakdown.BANDWIDTH_BREAKDOWN_VERBOSE_TRANSFERS = BANDWIDTH_BREAKDOWN_VERBOSE_TRANSFERS;
        BandwidthBreakdown.BANDWIDTH_BREAKDOWN_SUMMARY_ONLY = BANDWIDTH_BREAKDOWN_SUMMARY_ONLY;  
        
        NodeLink.VERBOSE_PACKET_SEND_RESEND = NL_VERBOSE_PACKET_SEND_RESEND;
        NodeLink.VERBOSE_PACKET_SEND_NORMAL = NL_VERBOSE_PACKET_SEND_NORMAL;
        NodeLink.VERBOSE_PACKET_READ = NL_VERBOSE_PACKET_READ;
        NodeLink.VERBOSE_HOLEY_BIG_BUFFER = NL_VERBOSE_HOLEY_BIG_BUFFER;
        NodeLink.VERBOSE_OOOP = NL_VERBOSE_OOOP;
        NodeLink.VERBOSE_RESEND = NL_VERBOSE_RESEND;
        NodeLink.VERBOSE_ACKS = NL_VERBOSE_ACKS;
        NodeLink.VERBOSE_RTT = NL_VERBOSE_RTT;
        NodeLink.VERBOSE_FLOW_RATE = NL_VERBOSE_FLOW_RATE;
        NodeLink.VERBOSE_READ_BUSY_LOOP = NL_VERBOSE_READ_BUSY_LOOP;
        NodeLink.FIRST_READ_FIX = NL_FIRST_READ_FIX_SH4239;
        
        SocketClosureTracer.TRACE_SOCKET_CLOSURES = NL_TRACE_SOCKET_CLOSURES;
        
        NodeLink.VERBOSE_KEEPALIVE = NL_VERBOSE_KEEPALIVE;
        NodeLink.VERBOSE_FYI = NL_VERBOSE_FYI;
        NodeLink.VERBOSE_CLOCK_SKEW = NL_VERBOSE_CLOCK_SKEW;
        NodeLink.VERBOSE_UNACKED_HISTORY = NL_VERBOSE_UNACKED_HISTORY;
        NodeLink.VERBOSE_SOCKETS = NL_VERBOSE_INCOMING_SOCKETS;
        
        NodeLink.NL_DUMP_SSL_EXCEPTIONS = NL_DUMP_SSL_EXCEPTIONS;
                                        
        UdpTransport.VERBOSE_LIVENESS = NL_UDP_TRANSPORT_VERBOSE_LIVENESS;
        UdpTransport.VERBOSE_EVERY_PACKET_SENT = NL_UDP_TRANSPORT_VERBOSE_EVERY_PACKET_SENT;
        UdpTransport.VERBOSE_UDP_PACKET_TIMING = NL_UDP_TRANSPORT_VERBOSE_UDP_PACKET_TIMING;
        UdpTransport.VERBOSE_EVERY_PACKET_RECEIVED = NL_UDP_TRANSPORT_VERBOSE_EVERY_PACKET_RECEIVED;
        
        TcpTransport.VERBOSE_TCPTRANSPORT_HANDLING_ERRORS = VERBOSE_TCPTRANSPORT_HANDLING_ERRORS;
        TcpTransport.VERBOSE_SOCKETEXCEPTIONS = VERBOSE_SOCKETEXCEPTIONS;
        TcpTransport.VERBOSE_NEW_SOCKETS = VERBOSE_NEW_SOCKETS;
        
        SslToTcp.LOCAL_SOCKET_CREATE_VERBOSE = SSLTT_LOCAL_SOCKET_CREATE_VERBOSE;
        
        OnDemandThreadPool.PRINT_STATS = DEBUG_ODTP_PRINT_STATS;
                    
        // This field is always recomputed from the other two switches here, so any value set on it
        // directly is overwritten. For example, with leaks off and all on, tracking is on.
        PX_DEBUG_SOCKETS = PX_DEBUG_SOCKET_ALL || PX_DEBUG_SOCKET_LEAKS;
        if (PX_DEBUG_SOCKETS) {
            SocketLeaks.trackSocketLeaks(true);
        } else {
            SocketLeaks.trackSocketLeaks(false);
        }
        
        // The file name is relative, so it resolves against the process working directory rather
        // than the log folder.
        if (PX_DEBUG_SOCKETS_TO_FILE) {
            SocketLeaks.dumpToFile(new File("socket_tracking.txt"));
        }
        
        // The status frequency is only ever raised to 10000 here. Turning the switch off again
        // does not reset it.
        if (TCC_MAP_PRINT_REGULARLY) {
            TccMap.TCC_MAP_STATUS_FREQUENCY = 10000;
        }
        
    }
    
    /** Central swiches are generally used for switching things off in NodeLink, it is possible to have the switches
     *  shared between products.
     * @param props    property file used for switching these properties
     */
    @Override
    public void loadCentralisedSwitchesFromProperties(Properties props) {     
        // Each key below only switches its flag on, and only the key's presence counts. A value
        // such as "false" still enables the flag, and a missing key never turns a flag back off.
        super.loadCentralisedSwitchesFromProperties(props);        
        
        try {
            if (props.getProperty("DISABLE_CONNECTION_HTTP") != null) {
                DISABLE_CONNECTION_HTTP = true;
                System.out.println("[CentralDebugging] Switching on DISABLE_CONNECTION_HTTP");
            }

            if (props.getProperty("DISABLE_CONNECTION_TCP") != null) {
                DISABLE_CONNECTION_TCP = true;
                System.out.println("[CentralDebugging] Switching on DISABLE_CONNECTION_TCP");
            }

            if (props.getProperty("DISABLE_CONNECTION_SSL") != null) {
                DISABLE_CONNECTION_SSL = true;
                System.out.println("[CentralDebugging] Switching on DISABLE_CONNECTION_SSL");
            }

            if (props.getProperty("DISABLE_CONNECTION_UDP_VIA_SERVER") != null) {
                DISABLE_CONNECTION_UDP_VIA_SERVER = true;
                System.out.println("[CentralDebugging] Switching on DISABLE_CONNECTION_UDP_VIA_SERVER");
            }

            if (props.getProperty("DISABLE_CONNECTION_UDP") != null) {
                DISABLE_CONNECTION_UDP = true;
                System.out.println("[CentralDebugging] Switching on DISABLE_CONNECTION_UDP");
            }
            
            if (props.getProperty("ALWAYS_ATTEMPT_FULL_UDP_DIRECT") != null) {
                ALWAYS_ATTEMPT_FULL_UDP_DIRECT = true;
                System.out.println("[CentralDebugging] Switching on ALWAYS_ATTEMPT_FULL_UDP_DIRECT");
            }
            
            if (props.getProperty("NEVER_STORE_UDP_ALLOW_PS") != null) {
                NEVER_STORE_UDP_ALLOW_PS = true;
                System.out.println("[CentralDebugging] Switching on NEVER_STORE_UDP_ALLOW_PS");
            }
            
            // The summary is always printed, whether or not any key was present. It reports the
            // current state of the flags, which may have been set earlier or in code.
            System.out.println("[NL Connect] HTTP connection: " + (DISABLE_CONNECTION_HTTP ? "disabled" : "allowed"));
            System.out.println("[NL Connect] TCP connection: " + (DISABLE_CONNECTION_TCP ? "disabled" : "allowed"));
            System.out.println("[NL Connect] SSL/HTTPS connection: " + (DISABLE_CONNECTION_SSL ? "disabled" : "allowed"));
            System.out.println("[NL Connect] UDP Proxied connection: " + (DISABLE_CONNECTION_UDP_VIA_SERVER ? "disabled" : "allowed"));
            System.out.println("[NL Connect] UDP Direct connection: " + (DISABLE_CONNECTION_UDP ? "disabled" : "allowed"));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
        
    /**
     Debug output for mouse input if debug setting is set.
     @param msg the message to log
     */
    public static void logMouseMessage(String msg) {
        // The message goes to standard output only while VERBOSE_MOUSE_INPUT is set.
        if (VERBOSE_MOUSE_INPUT) {
            System.out.println(msg);
        }
    }

    /**
     * This keeps only the most recent handler; a later call replaces the earlier one.
     */
    public static void addConnDiagnosticsHandler(DiagnosticsHandler conndiagnosis) {
        diagnosticsHandler = conndiagnosis;
    }                    

    @Override
    public void initialiseCheckThreadHelpers(boolean checkForUIDeadlock) {
        //Check for EDT deadlocking (if UI exists)
        if (checkForUIDeadlock) {
            // The UI deadlock detector starts only when the caller asks for it and this is not the
            // server JVM.
            if (!ServerManagement.isServerJVM()) {
                UIDeadlockDetector.start(UIDeadlockDetector.STACKDUMP_ACTION);
            }
        }
    }

    @Override
    public File getFileInSameDirAsLog(String name) {
        // The lookup order is the directory of the log file if a log path is set, then the all-app
        // logging folder when running under DortaNix, and otherwise the name resolved against the
        // working directory.
        if (logPath != null) {
            return new File(logPath.getParent(), name);
        } else {
            if (JWLaunchProperties.isDortaNixSetup()) {
                File logsFolder = JWSystem.getAllAppLoggingFolder();
                return new File(logsFolder, name);
            } else {
                return new File(name);
            }
        }
    }

    @Override
    public void createDebuggingUI(File debugTxtFile, String whoami) {
        try {
            // The file name is resolved to an absolute, canonical path first, so the directory
            // passed on is the real parent even for a relative or symlinked debug.txt. A failure
            // here is printed and no stream is added.
            CentralDebugger debugger = new CentralDebugger(this, debugTxtFile.getAbsoluteFile().getCanonicalFile().getParentFile().getCanonicalPath(), whoami);
            PrintStream ps = debugger.getPrintStream();
            // The debugger output is wrapped with timing from OneClock and then attached to the
            // multi-printer. initMultiPrinter() runs before mp is used.
            CheapTimingPrintStream ctp = new CheapTimingPrintStream(ps);
            ctp.setProvider(new OneClock());
            initMultiPrinter();
            mp.addThroughStream(ctp);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
    
    /**
     * This handler is supplied through addConnDiagnosticsHandler and used by the
     * DIAGNOSE_CONNECTION_EXTENDED property. The two flags control extended and advanced
     * diagnosis.
     */
    public static interface DiagnosticsHandler {
        String diagnoseConnectionIssues(String address, int port, boolean allowExtended, boolean advanced) throws Exception;        
    }
    
    /**
     * decides whether the details (last message and stack trace) of a
     * connection termination should be logged
     * @param t the exception that occurred
     * @return whether the details should be logged
     */
    private static boolean logDetailsForTransactionException(Throwable t) {
        // When PRINT_STACK_ON_CONNECTION_FAIL is off, the details are never logged for any
        // exception.
        if (!PRINT_STACK_ON_CONNECTION_FAIL) {
            return false;
        }
        
        //Produce short stack traces under certain circumstances:        
        if (t instanceof EOFException) {
            return false;    
        }
        // The message must match exactly, including case. A null message never matches, and in
        // that case the details are logged.
        if (t instanceof IOException && ((t.getMessage()!=null) && t.getMessage().equals("Bad message size"))) {
            return false;
        }
        
        return true;
    }
    
    public static void logServerTerminationException(Throwable e, String name, Object lastMessage) {
        // Details for IOExceptions are filtered by logDetailsForTransactionException. Other
        // throwables always print the last message and two stack traces, whatever the switch says.
        if (e instanceof IOException) {
            System.out.println("[" + name + "] (Connection Terminated) " + e);
            if (logDetailsForTransactionException(e)) {
                System.out.println("    (" + name + ") LAST MESSAGE:" + lastMessage);
                e.printStackTrace();
            }
        } else {
            // This line includes a stack trace in the text, and printStackTrace below prints it
            // again to standard error.
            System.out.println("[" + name + "] An unclassified error occurred in " + name + ": " + StackTracer.getStacktrace(e));
            System.out.println("(" + name + ") LAST MESSAGE:" + lastMessage);
            e.printStackTrace();
        }
    }
    
}
