package dortanix.jwutils.swing;

import java.awt.Component;

/** A container that tells test automation which children to search and capture */
public interface JWAutomatable {

	/** @return false to keep automation out of this container's children */
	public boolean grabScreenShotsOfChildren();

	/** The children automation should search, including ones not added to the container */
	public Component[] getChildComponents();
}
