/*
 * Loads a fixed set of WAV clips from the classpath and plays them through one shared audio mixer.
 * A background thread starts while the singleton is being built and fills the public sound fields.
 * It then picks the mixer from the bell clip. play() first waits up to two seconds for that
 * thread, then quietly skips a null sound or a null mixer. Load and mixer failures are printed and
 * leave the affected field null rather than throwing.
 */
package com.syrorio.sounds;

import com.syrorio.utils.sound.SampledSound;
import com.syrorio.utils.sound.SoundUtils;

import java.io.InputStream;

import javax.sound.sampled.Mixer;

public class SHSounds
{
// Instance /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  public static final SHSounds INSTANCE = new SHSounds();

  /**
   * Building this field starts loading, because the thread's constructor calls start() while
   * INSTANCE is still being constructed.
   */
  private final SoundLoadThread loadThread = new SoundLoadThread();

  /**
   * Each sound field stays null until the load thread assigns it, and stays null for good if its
   * resource is missing or fails to load.
   */
  public SampledSound beep;
  public SampledSound bell;
  public SampledSound clang;
  public SampledSound ding;
  public SampledSound notify;
  public SampledSound pong;
  public SampledSound pop;
  public SampledSound ptwiiing;

//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  private SHSounds() {}

  /**
   * Labels in the same order as the sound fields above, from beep through ptwiiing.
   */
  public static final String[] soundOptions = {"Beep", "Bell", "Clang", "Ding", "Notify", "Pong", "Pop", "Ptwing"};

//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  private class SoundLoadThread extends Thread
   {
     public SoundLoadThread()
      {
        super("SoundLoadThread");
        // Starting here means no caller has to start loading; waitTillLoaded joins this thread.
        start();
      }

     public void run()
      {
        System.out.println("[ShSounds] Loading sounds...");
        beep = loadSound("/sounds/beep.wav");
        bell = loadSound("/sounds/bell.wav");
        clang = loadSound("/sounds/clang.wav");
        ding = loadSound("/sounds/ding.wav");
        notify = loadSound("/sounds/notify.wav");
        pong = loadSound("/sounds/pong.wav");
        pop = loadSound("/sounds/pop.wav");
        ptwiiing = loadSound("/sounds/ptwiiing.wav");
        try
         {
           // Any Throwable from mixer lookup is caught, so mix stays null and every later play()
           // returns after logging.
           mix = SoundUtils.getMixer(bell);
         }
        catch(Throwable t)
         {
           t.printStackTrace();
           System.out.println("[Sound Mixer] Unable to start audio mixer (" + t.getMessage() + ")");
         };
      };
   };

  public void waitTillLoaded()
   {
     try
      {
        // Waits at most 2000 ms, so after a slow load callers can still see null fields; once the
        // thread has ended, the join returns at once.
        loadThread.join(2000);
      }
     catch (InterruptedException e)
      {
        e.printStackTrace();
      };
   };

//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  public SampledSound loadSound(String filename)
   {
     try
      {
        InputStream resourceAsStream = getClass().getResourceAsStream(filename);
        // A missing resource yields null rather than an exception, like any other load failure.
        if (resourceAsStream == null) { System.out.println("[ShSounds] Unable to locate " + filename); return null; };
        try
         {
           return new SampledSound(filename, resourceAsStream);
         }
        finally
         {
           // The stream is closed as soon as the SampledSound constructor returns, so that
           // constructor must read all it needs from the stream.
           resourceAsStream.close();
         }
      }
     catch(Exception ex)
      {
        System.out.println("[Sound Mixer] Unable to load audio '" + filename + "'");
        ex.printStackTrace();
        return null;
      }
   };

//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  Mixer mix;

  public void play(SampledSound sound)
   {
     // Each play blocks until loading ends or the two-second join limit passes, so the first call
     // can stall.
     INSTANCE.waitTillLoaded();
     if (sound == null) return;
     // Logged before the mixer check, so a missing mixer shows up as "null" in the output.
     System.out.println("[ShSounds] Play " + sound.getName() + " through " + mix);
     if (mix == null) return;
     try
      {
        SoundUtils.playSound(sound, mix);
      }
     catch(Exception e)
      {
        System.out.println("[Sound Mixer] Unable to play sound " + sound.getName());
        e.printStackTrace();
      };
   };

//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

};
