/*
 * Produces random simulated OS descriptors. getRandomOS picks a family with weights 60/20/20 for
 * Windows, Linux and macOS, and each family method then picks a variant and architecture. main
 * prints 100 samples.
 */
package com.syrorio.sgateway.mtsimulation;

import valriza.ostools.OSArch;

import utils.ostools.OS;
import utils.ostools.osx.OSMac;
import utils.ostools.unix.OSLin;
import utils.ostools.win32.OSWin;
import utils.progtools.QuickRandom;

public class RAServiceOSSimulation {
    public static void main(String [] args){
        RAServiceOSSimulation sim = new RAServiceOSSimulation();
        for(int i = 0; i < 100 ; i++){
            System.out.println(sim.getRandomOS());
        }
    }
    
    public OS getRandomOS(){
        // Thresholds split the draw, e.g. r = 72 is at least 60 but below 80 and yields Linux.
        int r = QuickRandom.nextPosInt(100);
        if ( r < 60)
            return getRandomWindowsOS();
        else if ( r < 80)
            return getRandomLinuxOS();
        else
            return getRandomMacOS();
    }

    public OS getRandomWindowsOS(){
        // Math.random is below 1, so variant runs 1 to 8; e.g. 0.99 * 8 = 7.92 truncates to 7,
        // plus 1 gives 8. Windows is always 64-bit Intel.
        int variant = (int)(Math.random()*8) + 1;
        return new OSWin(variant,OSArch.INTEL_64,OSArch.INTEL_64);
    }
    
    public OS getRandomLinuxOS() {
        OSLin lin;
        // Splits 50/10/30/10 across Intel 64, Intel 32, ARM 64 and ARM 32; Intel uses variant 1
        // and ARM variant 2.
        int r = QuickRandom.nextPosInt(100);
        if ( r < 50)
            lin = new OSLin(1,OSArch.INTEL_64,OSArch.INTEL_64);
        else if ( r < 60)
            lin = new OSLin(1,OSArch.INTEL_32,OSArch.INTEL_32);
        else if ( r < 90)
            lin = new OSLin(2,OSArch.ARM_64,OSArch.ARM_64);
        else
            lin = new OSLin(2,OSArch.ARM_32,OSArch.ARM_32);
        
        // Every Linux descriptor gets the same product info whatever its architecture.
        lin.setProductInfo("Ubuntu 22.04.3 LTS", "Ubuntu", "22.04");
        return lin;
    }
    
    public OS getRandomMacOS(){
        // Half are Intel with variant 2, the rest ARM with variant 1.
        int r = QuickRandom.nextPosInt(100);
        if ( r < 50)
            return new OSMac(2,OSArch.INTEL_64,OSArch.INTEL_64);
        else{
            return new OSMac(1,OSArch.ARM_64,OSArch.ARM_64);
        }
        
    }
     
}
