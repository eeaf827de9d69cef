/*
 * Declares an empty interface with no methods to implement.
 */
package com.syrorio.sdesktop.server.controller;

public interface MouseLocationProvider
  {
  }
