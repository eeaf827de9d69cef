package com.syrorio.nodelink;

import java.io.IOException;

public class ContactableMachineUnavailableException extends IOException {
	public ContactableMachineUnavailableException() {
		super("Contactable machine unavailable");
	}
}
