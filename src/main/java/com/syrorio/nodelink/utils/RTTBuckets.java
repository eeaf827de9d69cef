/*
 * Records RTT measurements through TrackerIgnoringFirstMS with fixed settings, adding an optional
 * stack-trace dump for RTTs above 150 before deferring to the parent.
 */
package com.syrorio.nodelink.utils;

import utils.switches.LocalSwitches;

/**
 * This records RTT measures
 */
public class RTTBuckets extends TrackerIgnoringFirstMS{
    
    public RTTBuckets(){
        super("", 30,20,1.3,"RTTs");
    }

    protected boolean disableMeasure(long rtt) {
        if (LocalSwitches.DEV_dumpRttSpikes)
            if (rtt>150) new Exception("WARNING - LARGE RTT "+rtt).printStackTrace();
        return super.disableMeasure(rtt);
    }
    
}
