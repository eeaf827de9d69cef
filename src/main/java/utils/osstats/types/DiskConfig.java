/*
 * Plain record for one disk, filled by system readers, fake data or a decoded BasicInfo message.
 */
package utils.osstats.types;

public class DiskConfig {

  public String disk;
  public String deviceName;
  public String mediaName;
  public long capacityBytes;
  public String type;
  public String protocol;
  public boolean internal;

  public String serialNumber;
}
