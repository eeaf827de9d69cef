package com.syrorio.shelp.common;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.regex.Pattern;

import valriza.message.Message;

import utils.swing.cui.types.ResultPair;

public class Invitation {
	/**
	 * These SimpleDateFormat instances are static and shared, so they must not be used from two
	 * threads at once.
	 */
	protected final static SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy/MM/dd");
	protected final static SimpleDateFormat EXPIRY_DATE_FORMATTER = new SimpleDateFormat("yyyy/MM/dd");
	protected final static SimpleDateFormat EXPIRY_TIME_FORMATTER = new SimpleDateFormat("HH:mm");
	protected final static SimpleDateFormat EXPIRY_FORMATTER = new SimpleDateFormat("yyyy/MM/dd  HH:mm");

	public ArrayList<ResultPair> details = new ArrayList<ResultPair>();
	public String invitationID = "";
	public long creationTime = -1;
	public long durationLimit = -1;
	public int sessionLimit = -1;
	public String technicianFilter = null;
	public String technicianGroupFilter = null;
	public String shareOption = null;
	public int createdByID = -1;
	/**
	 * Transient, so Java serialization leaves this field out.
	 */
	public transient String createdByDisplayName = "";
	
	@Override
	public String toString() {
		return getName();
	}
	
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Invitation)) {
			return false;
		}
		
		// Don't compare all the details, just make
		// sure the invitationID are the same.
		return ((Invitation)other).invitationID.equals(invitationID);
	}
	
	/**
	 * Factory method to create an instance of Invitation
	 * from the server's Message class.
	 * @param message The Message given by the server.
	 * @return The newly created Invitation instance.
	 */
	public static Invitation fromMessage(Message message) {
		Invitation invitation = new Invitation();
		
		// Fields are read by position: id advances once per field, so this order must match the
		// order the server writes. For example, with a filter and two detail pairs, the group
		// filter flag is at index 13.
		int id = 0;
		
		invitation.createdByID = message.getAsInt(id++);
		invitation.createdByDisplayName = message.getAsString(id++);
		
		invitation.invitationID = message.getAsString(id++);
		invitation.creationTime = message.getAsLong(id++);
		invitation.durationLimit = message.getAsLong(id++);
		invitation.sessionLimit = message.getAsInt(id++);
		
		boolean hasFilter = message.getAsBoolean(id++);
		if (hasFilter) {
			invitation.technicianFilter = message.getAsString(id++);
		} else {
			// Null == no filter.
			invitation.technicianFilter = null;
		}
		
		int count = message.getAsInt(id++);
		for (int i = 0; i < count; i++) {
			// Java evaluates arguments left to right, so the label is read before the value.
			invitation.addCustomerDetail(message.getAsString(id++),
					message.getAsString(id++));
		}
		
		// The group filter and share option are optional trailing fields. If reading one fails, it
		// becomes null and parsing continues.
		try {
			boolean hasGroupFilter = message.getAsBoolean(id++);
			if (hasGroupFilter) {
				invitation.technicianGroupFilter = message.getAsString(id++);
			} else {
				// Null == no filter.
				invitation.technicianGroupFilter = null;
			}
		} catch (Throwable t) {
			// Field not present in the message.
			invitation.technicianGroupFilter = null;
		}
		
		try {
			boolean hasOption = message.getAsBoolean(id++);
			if (hasOption) {
				invitation.shareOption = message.getAsString(id++);
			} else {
				// Null == default.
				invitation.shareOption = null;
			}
		} catch (Throwable t) {
			// Field not present in the message.
			invitation.shareOption = null;
		}
		
		return invitation;
	}

	public void addCustomerDetail(String label, String value) {
		// label must be non-null. An empty label stays empty if Language returns null or the
		// unchanged "NAME" key.
		if (label.isEmpty()) {
			// Try to get a NAME translation. If not, leave it as an empty string.
			String translatedName = Language.get("NAME");
			if (translatedName != null && !translatedName.equals("NAME")) {
				label = translatedName;
			}
		}
		
		details.add(new ResultPair(label, value));
	}

	/**
	 * Computes the name for this invitation. This is done by searching the
	 * customer detail pairs for a label that is either empty or the translation
	 * of "NAME". If a matching pair is found, then that value is returned. If not,
	 * the value of the first pair is returned, or if no such pair exists, the
	 * value of invitationID is returned.
	 * @return	The name of the invitation.
	 */
	public String getName() {
		// The name is chosen in this order: the first empty or translated-NAME label, then the
		// first pair's value, then invitationID.
		for (ResultPair rp : details) {
			// An empty label, or the translated "NAME" label set by
			// addCustomerDetail, marks the name.
			if (rp.getKey().isEmpty() || rp.getKey().equalsIgnoreCase(Language.get("NAME"))) {
				return rp.getValue();
			}
		}
		
		if (details.size() > 0) {
			return details.get(0).getValue();
		}
		
		return invitationID;
	}
	
	/**
	 * Get the technician filter key for the server.
	 * @return The technician filter string or null if there is none.
	 */
	public String getTechnicianFilter() {
		return technicianFilter;
	}
	
	/**
	 * Check if this invite has a technician filter.
	 * @return True if this invite has a technician filter.
	 */
	public boolean hasTechnicianFilter() {
		return technicianFilter != null;
	}
	
	/**
	 * Get the technician group filter key for the server.
	 * @return The technician group filter string or null if there is none.
	 */
	public String getTechnicianGroupFilter() {
		return technicianGroupFilter;
	}
	
	/**
	 * Check if this invite has a technician group filter.
	 * @return True if this invite has a technician group filter.
	 */
	public boolean hasTechnicianGroupFilter() {
		return technicianGroupFilter != null;
	}
	
	/**
	 * Only top-level domains of 2 to 4 letters match, so longer ones are rejected.
	 */
	private static final Pattern STRICT_EMAIL_PATTERN = Pattern.compile("^[\\w\\-]+(\\.[\\w\\-]+)*@([A-Za-z\\d-]+\\.)+[A-Za-z]{2,4}$");
}
