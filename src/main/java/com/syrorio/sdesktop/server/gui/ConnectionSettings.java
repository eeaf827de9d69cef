package com.syrorio.sdesktop.server.gui;

import com.syrorio.shelp.common.Invitation;
import com.syrorio.shelp.proxy.types.Customer;

import utils.progtools.time.TimeHierarchy;

/**
 * Everything one connection to the support server needs: where to connect, which features the
 * customer allows, and what goes into the connect request.
 */
public class ConnectionSettings
{
	public String host;
	public int port;
	public String url;

	/**
	 * Features the customer allows: remote desktop, file transfer (and clipboard), chat.
	 */
	public boolean rdp = true;
	public boolean ftp = true;
	public boolean chat = true;

	public boolean disableUAC = false;

	/**
	 * True for a rescue session, which picks the UI the session shows.
	 */
	public boolean rescueSession = false;

	/**
	 * Invitation the customer came in on; empty or null when none.
	 */
	public String invitationID = "";
	public String queuePassword;
	public String technicianFilter;
	public String technicianGroupFilter;

	public boolean remoteAccessMustRequestConnection = false;
	public int remoteAccessMustRequestConnectionTimeout = 0;
	public boolean remoteAccessCanReconnectWithoutRequest = false;

	/**
	 * The details the customer was asked for, as XML; answered to CommandGetRequestedDetailsRequest.
	 */
	public String requestedDetails;

	public final TimeHierarchy timeHierarchy = new TimeHierarchy();

	private Customer customer;

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	/**
	 * Takes the invitation id from an invitation the support server matched; the caller copies the
	 * technician filters.
	 */
	public void copySettingsFrom(Invitation invitation)
	{
		if (invitation == null) return;
		System.out.println("[ConnectionSettings] Using invitation " + invitation.invitationID);
		invitationID = invitation.invitationID;
	}
}
