package com.syrorio.tests.control;

import java.io.IOException;

import valriza.message.Message;

import dortanix.jwutils.test.JWTestable;

/**
 * An application part a test controller can drive: each call hands the arguments to
 * handleCustomControl, and the answer is kept for the controller to read.
 */
public abstract class AbstractControllable<T> implements JWTestable {
	private final String appName;
	private final String description;
	private final T coreObject;
	private volatile Message lastResponse;

	public AbstractControllable(String appName, String description, T coreObject) {
		this.appName = appName;
		this.description = description;
		this.coreObject = coreObject;
	}

	public T getCoreObject() {
		return coreObject;
	}

	public String getDescription() {
		return description;
	}

	public Message getLastResponse() {
		return lastResponse;
	}

	public abstract Message handleCustomControl(Message request) throws Exception;

	@Override
	public String getTestableAppName() {
		return appName;
	}

	@Override
	public void call(String commandName, Message commandArguments) throws IOException {
		try {
			lastResponse = handleCustomControl(commandArguments);
		} catch (Exception x) {
			throw new IOException("[AbstractControllable] " + appName + " failed " + commandName + ": " + x, x);
		}
	}

	@Override
	public void testControlConnectionFailed() {
		System.out.println("[AbstractControllable] Test control connection failed for " + appName);
	}
}
