/*
 * Holds a machine's hardware summary and fills it in one of three ways: an OS-specific subclass
 * reads the live system, the constructor makes random fake data, or a Message is decoded. The
 * summary covers memory, boot time, model, serial, and per-slot memory, disk and processor
 * details. getBasicInfo keeps one instance for the process, builds the subclass that matches the
 * running OS, and re-reads it when a full read follows a memory-only one or when a blank result is
 * over 60000 ms old. toMessage and loadFromMessage write and read the same field sequence. A
 * leading type code picks the subclass and a version byte decides whether disk serials are
 * present. The static parsers turn text such as "1.5 GB" or "3.5 GHz" into bytes or hertz.
 */
package utils.osstats.types;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import valriza.message.Message;

import utils.osstats.linux.LinuxBasicInfo;
import utils.osstats.osx.OSXBasicInfo;
import utils.osstats.windows.WindowsBasicInfo;
import utils.ostools.OS;
import utils.string.CharStack;

public abstract class BasicInfo {

  /**
   * Epoch milliseconds of the last read into INSTANCE; getBasicInfo retries a blank instance only
   * once more than 60000 ms have passed since this time.
   */
  private static long lastLoadTime = 0;

  public long memoryTotalBytes;

  /**
   * Same scale as System.currentTimeMillis, as the fake branch shows by subtracting a random span
   * from the current time.
   */
  protected long lastBootTimeUTC;

  public String computerModelName;
  public String computerModelIdentifier;
  public String computerModelManufacturer;
  public String serial;
  public boolean eccMemory;

  /**
   * The arrays start empty rather than null because toString and isBlank read their lengths
   * without a null check.
   */
  public MemoryConfig[] memoryConfig = new MemoryConfig[0];
  public DiskConfig[] diskConfig = new DiskConfig[0];

  public ProcessorConfig[] processorConfig = new ProcessorConfig[0];

  /**
   * One cached instance per process, created and refreshed only by getBasicInfo(boolean).
   */
  private static BasicInfo INSTANCE;

  /**
   * True while INSTANCE holds memory data only, so that a later full request knows it must call
   * readBasicInfo.
   */
  private static boolean instanceMemoryOnly;

  /**
   * Reads the full set of fields from the live system; the constructor calls it, and getBasicInfo
   * calls it again when upgrading or retrying.
   */
  protected abstract void readBasicInfo();

  /**
   * Reads only the memory fields; the cache records that the instance was read this way so that a
   * full request re-reads it.
   */
  protected abstract void readBasicMemoryOnly();

  /**
   *
   * @param fake Pass true to create fake data instead of reading the system
   * @param memoryOnly Pass true to read only the memory information
   * @param readStats Pass false to create an empty object
   */
  public BasicInfo(boolean fake, boolean memoryOnly, boolean readStats) {
    // Fake memory total is 1024^2 * 4096 = 4294967296 bytes, and the boot time is a random amount
    // under 259200000 ms before now.
    if (fake) {
      Random r = new Random();
      memoryTotalBytes = (long) Math.pow(1024, 2) * 4096;
      lastBootTimeUTC = System.currentTimeMillis() - r.nextInt(259200000);

      this.computerModelName = "MacBook Pro - " + r.nextInt(10);
      this.computerModelIdentifier = "MacBookPro12," + r.nextInt(5);
      this.computerModelManufacturer = "Apple";
      this.serial = "AABBCCDDEEFF";
      eccMemory = r.nextBoolean();

      // nextInt(10) gives 0 to 9 slots, so the fake may have no memory modules; disks (0 to 4) and
      // processors (0 to 7) can be empty in the same way.
      int slots = r.nextInt(10);
      memoryConfig = new MemoryConfig[slots];
      for (int i = 0; i < memoryConfig.length; i++) {
        memoryConfig[i] = new MemoryConfig();
        memoryConfig[i].speedHz = 1800000000L;
        memoryConfig[i].type = "PCI";
        memoryConfig[i].status = "OK";
        memoryConfig[i].capacityBytes = (long) Math.pow(1024, 3);
        memoryConfig[i].manufacturer = "Manufacturer";
      }

      slots = r.nextInt(5);
      diskConfig = new DiskConfig[slots];
      for (int i = 0; i < diskConfig.length; i++) {
        diskConfig[i] = new DiskConfig();
        // Each fake disk is 20 GiB times a value from 0 to 39, so between 0 and 780 GiB.
        diskConfig[i].capacityBytes = (long) (20 * Math.pow(1024, 3) * r.nextInt(40));
        diskConfig[i].type = "SSD";
        diskConfig[i].mediaName = "Sample Media Name for Drive " + i;
        diskConfig[i].disk = "Disk #" + i;
        diskConfig[i].protocol = "SCSI";
        diskConfig[i].internal = r.nextBoolean();
      }

      slots = r.nextInt(8);
      processorConfig = new ProcessorConfig[slots];
      for (int i = 0; i < processorConfig.length; i++) {
        processorConfig[i] = new ProcessorConfig();
        processorConfig[i].processorName = "Intel Core i7";
        // Uses the same parser as real data, so "3.5 GHz" becomes 3500000000.
        processorConfig[i].processorSpeedHz = getAsHertz("3." + r.nextInt(10) + " GHz");
        processorConfig[i].coreCount = 2;
        processorConfig[i].is64bit = true;
      }
    } else {
      // With fake and readStats both false, the object keeps its defaults: zero numbers, null
      // strings and empty arrays.
      if (readStats) {
        // These readers run inside this superclass constructor, before the subclass's own field
        // initialisers, so they cannot rely on subclass fields set in declarations.
        if (memoryOnly) {
          readBasicMemoryOnly();
        } else {
          readBasicInfo();
        }
      }
    }
  }

  /**
   * Treats zero memory together with no processors as a failed collection, and prints a retry
   * notice each time it returns true; getBasicInfo uses it to decide whether to re-read.
   */
  public boolean isBlank() {
    if (this.memoryTotalBytes == 0 && this.processorConfig.length == 0) {
      System.out.println("[BasicInfo] Basic info collection failed. Results are empty. Retrying...");
      return true;
    }
    return false;
  }

  /**
   * Picks the subclass from the type code that toMessage writes (0 Windows, 1 OSX, 2 Linux); any
   * other code returns null.
   */
  public static BasicInfo fromMessage(Message m) {
    BasicInfo info;
    switch (m.getType()) {
      case 0:
        info = new WindowsBasicInfo(m);
        break;
      case 1:
        info = new OSXBasicInfo(m);
        break;
      case 2:
        info = new LinuxBasicInfo(m);
        break;
      default:
        return null;
    }
    return info;
  }

  /**
   * Reads fields in exactly the order toMessage writes them. Each list is a count followed by that
   * many records, so changing the order here without the same change there shifts every later
   * read. Returns the version byte to the caller.
   */
  protected byte loadFromMessage(Message m) {
    byte version = m.getNextByte();
    memoryTotalBytes = m.getNextLong();
    lastBootTimeUTC = m.getNextLong();
    computerModelName = m.getNextString();
    computerModelIdentifier = m.getNextString();
    computerModelManufacturer = m.getNextString();
    serial = m.getNextString();
    eccMemory = m.getNextBoolean();

    int count = m.getNextInt();
    List<MemoryConfig> memories = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      MemoryConfig memory = new MemoryConfig();
      memory.capacityBytes = m.getNextLong();
      memory.manufacturer = m.getNextString();
      memory.speedHz = m.getNextLong();
      memory.status = m.getNextString();
      memory.type = m.getNextString();
      memories.add(memory);
    }
    memoryConfig = memories.toArray(new MemoryConfig[0]);

    count = m.getNextInt();
    List<DiskConfig> disks = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      DiskConfig disk = new DiskConfig();
      disk.capacityBytes = m.getNextLong();
      disk.deviceName = m.getNextString();
      disk.disk = m.getNextString();
      disk.internal = m.getNextBoolean();
      disk.mediaName = m.getNextString();
      disk.protocol = m.getNextString();
      disk.type = m.getNextString();
      // The disk serial is present only from version 2, which is what toMessage writes; for a
      // version 1 message serialNumber stays null and reading moves straight on to the next disk.
      if (version >= 2) {
        disk.serialNumber = m.getNextString();
      }
      disks.add(disk);
    }
    diskConfig = disks.toArray(new DiskConfig[0]);

    count = m.getNextInt();
    List<ProcessorConfig> processors = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      ProcessorConfig processor = new ProcessorConfig();
      processor.coreCount = m.getNextInt();
      processor.is64bit = m.getNextBoolean();
      processor.processorName = m.getNextString();
      processor.processorSpeedHz = m.getNextLong();
      processors.add(processor);
    }
    processorConfig = processors.toArray(new ProcessorConfig[0]);
    return version;
  }

  /**
   * The type code must match the switch in fromMessage; any other subclass gets a Message built
   * without a type argument.
   */
  public Message toMessage() {
    Message m = null;
    if (this instanceof WindowsBasicInfo) {
      m = new Message(0);
    } else if (this instanceof OSXBasicInfo) {
      m = new Message(1);
    } else if (this instanceof LinuxBasicInfo) {
      m = new Message(2);
    } else {
      m = new Message();
    }

    // Version 2 means each disk record ends with its serial number, which is what loadFromMessage
    // expects.
    m.append((byte) 2);
    m.append(memoryTotalBytes);
    m.append(lastBootTimeUTC);
    m.append(computerModelName);
    m.append(computerModelIdentifier);
    m.append(computerModelManufacturer);
    m.append(serial);
    m.append(eccMemory);
    // A null array is written as a count of 0, so the reader rebuilds it as an empty array.
    if (memoryConfig == null) {
      m.append(0);
    } else {
      m.append(memoryConfig.length);
      for (MemoryConfig mem : memoryConfig) {
        m.append(mem.capacityBytes);
        m.append(mem.manufacturer);
        m.append(mem.speedHz);
        m.append(mem.status);
        m.append(mem.type);
      }
    }
    if (diskConfig == null) {
      m.append(0);
    } else {
      m.append(diskConfig.length);
      for (DiskConfig disk : diskConfig) {
        m.append(disk.capacityBytes);
        m.append(disk.deviceName);
        m.append(disk.disk);
        m.append(disk.internal);
        m.append(disk.mediaName);
        m.append(disk.protocol);
        m.append(disk.type);
        m.append(disk.serialNumber);
      }
    }
    if (processorConfig == null) {
      m.append(0);
    } else {
      m.append(processorConfig.length);
      for (ProcessorConfig processor : processorConfig) {
        m.append(processor.coreCount);
        m.append(processor.is64bit);
        m.append(processor.processorName);
        m.append(processor.processorSpeedHz);
      }
    }
    return m;
  }

  public static BasicInfo getBasicInfo() {
    return getBasicInfo(false);
  }

  /**
   * Caches one instance for the process. A later full request re-reads an instance that was loaded
   * with memory information only.
   */
  public static BasicInfo getBasicInfo(boolean memoryOnly) {
    // On an OS other than Windows, macOS or Linux no instance is made and null is returned; the
    // next call tries again.
    if (INSTANCE == null) {
      lastLoadTime = System.currentTimeMillis();
      if (OS.isWindows()) {
        INSTANCE = new WindowsBasicInfo(false, memoryOnly);
      } else if (OS.isMacOS()) {
        INSTANCE = new OSXBasicInfo(false, memoryOnly);
      } else if (OS.isLinux()) {
        INSTANCE = new LinuxBasicInfo(false, memoryOnly);
      }
      instanceMemoryOnly = memoryOnly;
    } else if (instanceMemoryOnly && !memoryOnly) {
      INSTANCE.readBasicInfo();
      instanceMemoryOnly = false;
      lastLoadTime = System.currentTimeMillis();
    } else if (INSTANCE.isBlank()) {
      // Within 60000 ms of the last load, the blank instance is returned unchanged rather than
      // read again.
      if (System.currentTimeMillis() - lastLoadTime > 60000) {
        if (memoryOnly) {
          INSTANCE.readBasicMemoryOnly();
        } else {
          INSTANCE.readBasicInfo();
        }
        // The cached mode follows the request, so a blank full instance that is retried
        // memory-only is afterwards marked memory-only.
        instanceMemoryOnly = memoryOnly;
        lastLoadTime = System.currentTimeMillis();
      }
    }
    return INSTANCE;
  }

  @Override
  public String toString() {
    // Numbers are printed raw, in bytes and hertz, with no unit scaling.
    StringBuilder builder = new StringBuilder();

    builder.append("Model Name: ").append(computerModelName).append("\n");
    builder.append("Model Identifier: ").append(computerModelIdentifier).append("\n");
    builder.append("Model Manufacturer: ").append(computerModelManufacturer).append("\n");
    builder.append("Serial: ").append(serial).append("\n");
    builder.append("Memory Total: ").append(memoryTotalBytes).append("\n");
    for (int i = 0; i < processorConfig.length; i++) {
      ProcessorConfig processor = processorConfig[i];
      builder.append("Processor ").append(i).append("\n");
      builder.append("\tProcessor Name: ").append(processor.processorName).append("\n");
      builder.append("\tProcessor Speed: ").append(processor.processorSpeedHz).append(" hz\n");
      builder.append("\tNumber of Cores: ").append(processor.coreCount).append("\n");
      builder.append("\t64Bit: ").append(processor.is64bit).append("\n");
    }
    builder.append("Last Boot Time: ").append(lastBootTimeUTC).append("\n");
    builder.append("ECC Memory: ").append(eccMemory).append("\n");
    for (int i = 0; i < memoryConfig.length; i++) {
      builder.append("Memory Slot ").append(i).append("\n");
      builder.append("\tType: ").append(memoryConfig[i].type).append("\n");
      builder.append("\tCapacity: ").append(memoryConfig[i].capacityBytes).append(" bytes\n");
      builder.append("\tSpeed: ").append(memoryConfig[i].speedHz).append(" hz\n");
      builder.append("\tStatus: ").append(memoryConfig[i].status).append("\n");
      builder.append("\tManufacturer: ").append(memoryConfig[i].manufacturer).append("\n");
    }
    for (int i = 0; i < diskConfig.length; i++) {
      builder.append("Disk ").append(i).append(": ").append(diskConfig[i].disk).append('\n');
      builder.append("\tDevice Name: ").append(diskConfig[i].deviceName).append("\n");
      builder.append("\tMedia Name: ").append(diskConfig[i].mediaName).append("\n");
      builder.append("\tCapacity: ").append(diskConfig[i].capacityBytes).append(" bytes\n");
      builder.append("\tMedium Type: ").append(diskConfig[i].type).append("\n");
      builder.append("\tProtocol: ").append(diskConfig[i].protocol).append("\n");
      builder.append("\tInternal: ").append(diskConfig[i].internal).append("\n");
      builder.append("\tSerial: ").append(diskConfig[i].serialNumber).append("\n");
    }

    return builder.toString();
  }

  /**
   * Binary units: the text before the first matching suffix, checked from tb down to kb, is scaled
   * by a power of 1024. For example "1.5 GB" becomes 1.5 * 1073741824 = 1610612736. With no suffix
   * the whole text is parsed as a long. Null or empty text gives 0.
   */
  protected static long getAsBytes(String value) throws NumberFormatException {
    if (value == null || value.length() == 0) {
      return 0;
    }
    value = value.toLowerCase();
    if (value.contains("tb")) {
      double result = safeParseDouble(value.substring(0, value.indexOf("tb")));
      result *= Math.pow(1024, 4);
      return (long) result;
    } else if (value.contains("gb")) {
      double result = safeParseDouble(value.substring(0, value.indexOf("gb")));
      result *= Math.pow(1024, 3);
      return (long) result;
    } else if (value.contains("mb")) {
      double result = safeParseDouble(value.substring(0, value.indexOf("mb")));
      result *= Math.pow(1024, 2);
      return (long) result;
    } else if (value.contains("kb")) {
      double result = safeParseDouble(value.substring(0, value.indexOf("kb")));
      result *= 1024;
      return (long) result;
    }
    return safeParseLong(value);
  }

  /**
   * A plain number with no unit is taken as hertz.
   */
  protected static long getAsHertz(String value) {
    return getAsHertz(value, 1);
  }

  /**
   * Tries plain parsing first, then a comma-to-dot swap, then the default locale's format. If all
   * three fail, the original exception is rethrown.
   */
  protected static double safeParseDouble(String value) {
    try {
      return Double.parseDouble(value);
    } catch (NumberFormatException e) {
      try {
        return Double.parseDouble(value.replace(",", "."));
      } catch (Throwable e2) {
        // NumberFormat.parse reads only as much leading text as it can, so trailing non-numeric
        // text is ignored at this step.
        NumberFormat nf = NumberFormat.getInstance();
        try {
          return nf.parse(value).doubleValue();
        } catch (ParseException e1) {
          throw e;
        }
      }
    }
  }

  /**
   * The order differs from safeParseDouble: plain parse, then the default locale's format, then a
   * comma-to-dot swap, and the first exception is rethrown. In a dot-decimal locale "1.5" fails
   * Long.parseLong, parses as 1.5 and is truncated to 1.
   */
  protected static long safeParseLong(String value) {
    try {
      return Long.parseLong(value);
    } catch (NumberFormatException e) {
      NumberFormat nf = NumberFormat.getInstance();
      try {
        return nf.parse(value).longValue();
      } catch (ParseException e1) {
        try {
          return Long.parseLong(value.replace(",", "."));
        } catch (Throwable e2) {
          throw e;
        }
      }
    }
  }

  /**
   * Decimal units: ghz, mhz and khz scale by powers of 1000, so "3.5 GHz" gives 3500000000. A bare
   * number is multiplied by defaultUnits, so ("2400", 1000000) gives 2400000000. Null or empty
   * text gives 0.
   */
  protected static long getAsHertz(String value, long defaultUnits) throws NumberFormatException {
    if (value == null || value.length() == 0) {
      return 0;
    }
    value = value.toLowerCase();
    if (value.contains("ghz")) {
      double result = safeParseDouble(value.substring(0, value.indexOf("ghz")));
      result *= Math.pow(1000, 3);
      return (long) result;
    } else if (value.contains("mhz")) {
      double result = safeParseDouble(value.substring(0, value.indexOf("mhz")));
      result *= Math.pow(1000, 2);
      return (long) result;
    } else if (value.contains("khz")) {
      double result = safeParseDouble(value.substring(0, value.indexOf("khz")));
      result *= 1000;
      return (long) result;
    } else {
      double result = safeParseDouble(value);
      result *= defaultUnits;
      return (long) result;
    }
  }

  /**
   * Never throws NumberFormatException: null, empty or unparseable text returns the given default.
   */
  protected static long getAsLong(String value, long defaultIfNullOrException) {
    if (value == null || value.length() == 0) {
      return defaultIfNullOrException;
    }

    try {
      return safeParseLong(value);
    } catch (NumberFormatException ex) {
      return defaultIfNullOrException;
    }
  }

  /**
   * Parses uptime-style text after "up", with an optional day count followed by a comma, then
   * either "M min", "H hrs" or "H:MM". Returns the current epoch milliseconds minus that duration.
   */
  public static long parseUptimeOutputAsUTC(String output) {
    CharStack stack = new CharStack(output);
    stack.popUntil("up");
    long days = 0;
    // The day, min and hrs checks search the whole text, not just the part after 'up'.
    if (output.contains(" day")) {
      stack.popWhitespace(); // Now skip the space after 'up'
      days = stack.popInteger();
      stack
          .popUntil(","); //Ignore any selection of 'days', 'day' etc and the trailing comma
    }
    //We're now looking at either the hours count or the minutes count
    stack.popWhitespace();

    long hours = 0;
    long minutes = 0;
    if (output.contains(" min")) {
      minutes = stack.popInteger();
    } else if (output.contains(" hrs")) {
      hours = stack.popInteger();
    } else {
      // With neither unit word present, it reads hours, skips one separator character, then reads
      // minutes, as in 3:15.
      hours = stack.popInteger();
      stack.pop();
      minutes = stack.popInteger();
    }

    // For example, 2 days and 3:15 gives (2*24+3)*60+15 = 3075 minutes, so 184500000 ms is
    // subtracted.
    long lastBootTimeLocal = System
        .currentTimeMillis() - ((((days * 24) + hours) * 60) + minutes) * 60 * 1000;

    return lastBootTimeLocal;
  }
}
