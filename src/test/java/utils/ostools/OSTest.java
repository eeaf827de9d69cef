package utils.ostools;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import valriza.message.Message;
import valriza.message.MessageUtils;
import valriza.ostools.OSType;

import utils.ostools.unix.OSLin;

class OSTest {

  @Test
  void detectsLinuxAndSurvivesMessageRoundTrip() {
    OS os = OS.detect();
    assertTrue(os instanceof OSLin);
    assertEquals(OSType.LINUX, os.getType());
    assertTrue(OS.isLinux());
    assertFalse(OS.isWindows() || OS.isMacOS());
    assertTrue(os.isLinuxInstance());
    assertSame(os, OS.detect());

    // nested in another message and through the wire format, as machine info travels
    Message outer = new Message(7);
    outer.append(os.toMessage());
    Message back = MessageUtils.bytesToMessage(MessageUtils.messageToBytes(outer));
    OS read = OS.fromMessage(back.getNextMessage());

    assertTrue(read instanceof OSLin);
    assertEquals(os, read);
    assertEquals(os.getArchitectureSystem(), read.getArchitectureSystem());
    assertEquals(os.is64BitJRE(), read.is64BitJRE());
    assertEquals(os.getName(OS.OSNameFormat.FULL), read.getName(OS.OSNameFormat.FULL));
    assertEquals(os.getVariantVersion(), read.getVariantVersion());
    assertTrue(read.isLinuxInstance());
  }
}
