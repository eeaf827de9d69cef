/*
 * Decides whether this JVM runs in test mode by finding testcontrol.cfg in the launcher's shared
 * folder when that setup is present, else in the working directory. The file holds either
 * properties or a single URL whose content is the properties. Either way, those exact bytes must
 * pass an RSA-PSS check against testcontrol.sig in the same folder before anything is used. The
 * properties become masterProps only when the check passes and P_testing is true; otherwise
 * getString and getBoolean return "" and false. Lookups go through getMyTestConfig, which prefers
 * properties mapped to the calling thread's group or an ancestor group, if a map exists.
 */
package com.syrorio.tests;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

import valriza.bcutil.BCUtilJW;

import dortanix.jwutils.JWSystem;
import dortanix.updater.JWLaunchProperties;

import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.PSSSigner;

import utils.centraldebugging.AbstractCentralDebugging;
import utils.files.FileUtil;
import utils.networking.URLUtil;

public class TestConfig
{
// Statics //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  static boolean amTesting = false;
  /**
   * Set before the first attempt, so loading runs at most once per JVM whether it succeeds or
   * fails; a cfg added later is not seen until restart.
   */
  static boolean triedToLoad = false;
  static boolean loadedOK = false;

  /**
   * Held by getString and getBoolean around each property lookup.
   */
  static final Object props_LOCK = new Object();
  static Properties masterProps;

//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  public static synchronized void loadTestControlConfig()
   {
     if (loadedOK) return;
     if (triedToLoad == false)
      {
        triedToLoad = true;
        if (AbstractCentralDebugging.TEST_CONFIG_VERBOSE) System.out.println("[TestConfig] Checking config");
        try
         {
           File dir = null;
           File cfg = null;
           try
            {
              if (JWLaunchProperties.isDortaNixSetup())
               {
                 dir = JWSystem.getAllAppVersionsSharedFolder();
                 cfg = new File(dir, "testcontrol.cfg");
               };
              // Throwing here moves the search into the catch. Example: the launcher is set up but
              // its shared folder has no cfg, so the working directory is used instead.
              if (dir == null) throw new NullPointerException("JW not set up");
              if (AbstractCentralDebugging.TEST_CONFIG_VERBOSE) System.out.println("[TestConfig] Checking in " + dir.getAbsolutePath());
              if (cfg.exists() == false) throw new NullPointerException("TestConfig not in JW shared folder");
            }
           catch(Exception x)
            {
              // The canonical form makes the logged and searched path absolute and resolved.
              dir = new File(".").getCanonicalFile();
              if (AbstractCentralDebugging.TEST_CONFIG_VERBOSE) System.out.println("[TestConfig] Checking in " + dir.getAbsolutePath());
              cfg = new File(dir, "testcontrol.cfg");
            };
           if (cfg.exists())
            {
              System.out.println("[TestConfig] Found testconfig.cfg file");
              Properties props = new Properties();
              byte[] fetched = null;
              try
               {
                 // The whole trimmed file is parsed as a URL. Plain properties such as
                 // "P_testing=true" have no protocol, so this throws MalformedURLException and the
                 // file is loaded directly. Network errors are not caught here, so they reach the
                 // outer catch and leave test mode off.
                 URL url = new URL(FileUtil.readFileAsStringUTF8(cfg).trim());
                 System.out.println("[TestConfig] Redirected to load test config from " + url);
                 try(InputStream in = URLUtil.openStream(url))
                  {
                    fetched = in.readAllBytes();
                  };
                 // The fetched bytes are kept so the signature is checked against exactly what was
                 // parsed.
                 props.load(new ByteArrayInputStream(fetched));
               }
              catch(MalformedURLException x)
               {
                 try(FileInputStream fin = new FileInputStream(cfg))
                  {
                    props.load(new BufferedInputStream(fin));
                  };
               };
              {
                // Every property is printed in sorted key order before the signature is checked.
                String[] keys = props.keySet().toArray(new String[0]);
                Arrays.sort(keys);
                for(String key : keys)
                 {
                   System.out.println("[TestConfig] Prop - " + key + " = " + props.get(key));
                 };
              };
              String pubkeyHex = "010001/00809117AD80272B656E1933627989FC63E4D7781D3DC18CD14BA3557B439DAC2945B118DEE7A7C2F8AD0DAD4F0801110DBB9165CA9834B48813C760A9D96A7F4A4B845B8AE157787C8B34C57EAA2E78EB02D8D31AE4E958D2F2CCD72AED2D77D76AADD60CB7B31BAEE11FAA888904CED7A2D586F28BFC437A09E6D65F8BC98DCDC8C9911196E4A2944F0AE8BB51FD58E2E613D9AB7F214AC43F58BBCB543A6D5E5B38EA37463FDE2042192F6ACA10FF51D2525ED868BD023BB9954F002460E0D410106AAF7CF5525250701EAD733345DD88B2197BEC94485FD6D25300FD45DDFC0165AE6A92D3374BEE3C1A50B0626C0C73C90C69F7F92736E50FE67976E22657901C2F1FAF3B1C0493087C07B553A008D507C4CF4A94D43741C33202E44ED5047CC6A9C09AD8596D00D8B4D85FBC1A850AD6AF2F97467FA817C122D7D45C0A6513D5AA57B0D87A7CD855F77C57EDAD30BA03DBA2CD7BE409F929A36500B3CF6B3AF6154E09895268E8736E6FD70C7AE011896ED1D79B660200598A24416FAA98457B90C184ACE27FFCB28A4035D4F5804CD919C37540E640F53E066AFA9500866635563A32988542BA0FC220F1D01C770DD3F20382BD640098CC432A3F6C4C1A25C90CFEBAA7195320DD518D477D86D313D3340567FC4E49934868AB78E23B9EEC6B6B832245A005C1304091A0E9C74A8CB830B45B4C5EE6464ACD357C2069AB";
              // The signature is read from testcontrol.sig in the same folder, and it covers the
              // properties in use: the fetched bytes when the file names a URL, else the cfg file.
              String signatureHex = FileUtil.readFileAsStringUTF8(new File(dir, "testcontrol.sig"));
              byte[] data = fetched != null ? fetched : FileUtil.readFile(cfg);
              System.out.println("[TestConfig] Validating TestConfig signature...");
              RSAKeyParameters pubkey = BCUtilJW.getPublicKeyFromHex(pubkeyHex);
              PSSSigner signer = BCUtilJW.initStreamSigner(pubkey);
              signer.update(data, 0, data.length);
              byte[] signature = BCUtilJW.getSignatureFromHex(signatureHex);
              boolean signatureValid = BCUtilJW.finishStreamSigner(signer, signature);

              // The throw lands in the outer catch, so amTesting stays false and masterProps stays
              // unset.
              if (signatureValid == false)
               {
                 System.out.println("[TestConfig] TestConfig signature NOT valid");
                 throw new Exception("Invalid TestConfig signature");
               };
              System.out.println("[TestConfig] TestConfig signature valid");

              // Appending "" turns a missing property into "null", which compares false instead of
              // throwing.
              amTesting = (props.getProperty("P_testing") + "").equalsIgnoreCase("true");
              if (amTesting)
               {
                 System.out.println("[TestConfig] Testing mode switched ON");
                 masterProps = props;
                 // amTesting and masterProps are set before this call, so Acculog's lookups see
                 // test mode on. The nested loadTestControlConfig returns at once, because the
                 // monitor is re-entrant and triedToLoad is already true.
                 Acculog.prepareForLoggingIfEnabled();
               }
              else
               {
                 System.out.println("[TestConfig] Testing mode switched OFF");
               };
            }
           else if (AbstractCentralDebugging.TEST_CONFIG_VERBOSE)
            {
              System.out.println("[TestConfig] No testconfig.cfg file found (" + cfg.getAbsolutePath() + ")");
            };
         }
        catch(Exception x)
         {
           if (AbstractCentralDebugging.TEST_CONFIG_VERBOSE) System.out.println("[TestConfig] no valid config: " + x);
         };
      };
   };

  public static boolean amTesting()
   {
     // Any accessor can trigger the one-time load, so the first caller pays for the file, network
     // and signature work.
     loadTestControlConfig();
     return amTesting;
   };

//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  public static String getString(String name)
   {
     if (amTesting() == false) return "";
     synchronized(props_LOCK)
      {
        // A missing key and test mode being off both give "".
        String prop = getMyTestConfig().getProperty(name);
        if (prop == null) return "";
        return prop;
      }
   };

  public static boolean getBoolean(String name)
   {
     if (amTesting() == false) return false;
     synchronized(props_LOCK)
      {
        String prop = getMyTestConfig().getProperty(name);
        if (prop == null) return false;
        // Only "true" or "yes", in any case, count as true; "1" or "on", for example, give false.
        if (prop.equalsIgnoreCase("true") || prop.equalsIgnoreCase("yes")) return true;
        return false;
      }
   };

//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  private static Properties getMyTestConfig()
   {
     // With no map, every thread reads masterProps. Otherwise the search walks from the current
     // thread group up through its parents, and the nearest group with an entry wins, falling back
     // to masterProps.
     if (subPropsMap == null) return masterProps;
     synchronized (LOCK)
      {
        ThreadGroup tg = Thread.currentThread().getThreadGroup();
        while (tg != null)
         {
           Properties subProps = subPropsMap.get(tg);
           if (subProps != null) return subProps;
           tg = tg.getParent();
         };
        return masterProps;
      }
   };

//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  private static final Object LOCK = new Object();
  /**
   * Keyed by ThreadGroup and read under LOCK inside props_LOCK, so any code that writes it must
   * keep that lock order.
   */
  private static HashMap<ThreadGroup, Properties> subPropsMap = null;

//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

};
