package com.syrorio.shelp.util;

import valriza.ostools.SlowWEnv;

/**
 * Windows environment variables, read through cmd.exe where the JVM's own environment lacks
 * them (e.g. when started by a service).
 */
public class WEnv extends SlowWEnv {
}
