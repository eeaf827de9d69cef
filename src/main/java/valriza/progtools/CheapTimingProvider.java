package valriza.progtools;

/** Supplies the time stamp text put in front of log lines */
public interface CheapTimingProvider {
	public String getCheapTime();
}
