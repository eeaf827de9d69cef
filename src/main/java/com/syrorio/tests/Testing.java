package com.syrorio.tests;

/** Whether this run is a test run; the answer comes from {@link TestConfig}. */
public class Testing extends TestConfig {
}
