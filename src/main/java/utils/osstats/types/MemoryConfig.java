package utils.osstats.types;

/**
 * Plain holder for one installed memory module.
 */
public class MemoryConfig {

  public long capacityBytes;
  public String manufacturer;
  public long speedHz;
  public String status;
  public String type;
}
