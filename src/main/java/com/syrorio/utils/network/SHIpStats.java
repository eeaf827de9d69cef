package com.syrorio.utils.network;

import utils.osstats.ip.IpStats;

/** This machine's IP and MAC address pairs; the work is done by {@link IpStats}. */
public class SHIpStats extends IpStats {
}
