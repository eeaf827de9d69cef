package utils.osstats.types;

/**
 * Plain holder for one physical processor package.
 */
public class ProcessorConfig {

  public String processorName;
  public long processorSpeedHz;
  public int coreCount;
  public boolean is64bit;
}
