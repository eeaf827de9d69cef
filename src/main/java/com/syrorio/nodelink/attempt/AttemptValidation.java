package com.syrorio.nodelink.attempt;

import com.syrorio.nodelink.NodeLink;

import java.io.IOException;

/**
 * Checks a newly built, named link and rejects it by throwing an IOException.
 */
public interface AttemptValidation {
	public void validate(String nodelinkName, NodeLink nodelink) throws IOException;
}
