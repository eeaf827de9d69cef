package utils.osstats.winutils;

/**
 * The wmic launcher of valriza.winutils under the name the utils callers use.
 */
public class WmicUtil extends valriza.winutils.WmicUtil
{
}
