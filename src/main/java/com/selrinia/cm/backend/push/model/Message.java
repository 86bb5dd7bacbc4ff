/*
 * Base push message, filled from JSON: action selects the handler in Actions, and updatedFields is
 * copied into card broadcasts.
 */
package com.selrinia.cm.backend.push.model;

import com.selrinia.cm.annotation.Internal;
import com.selrinia.cm.backend.model.RESTObject;

import java.util.ArrayList;

@Internal
public class Message extends RESTObject {

	public final String messageId = null;
	public final String hostId = null;
	public final String action = null;
	public final ArrayList<String> updatedFields = null;

	Message() {
	}

	public boolean isFieldUpdated(String field) {
		// A message without updatedFields reports every field as not updated.
		return updatedFields != null && updatedFields.contains(field);
	}

}
