package com.syrorio.nodelink;

/**
 * Carries no state; only its type has meaning.
 */
public class CloseSignal {
    
}
