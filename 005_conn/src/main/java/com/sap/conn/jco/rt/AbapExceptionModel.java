package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapException;

import java.io.Serializable;

/**
 * Description of an ABAP exception a function module may raise, kept in function templates. Each
 * call of createAbapException gives a new exception object.
 */
public final class AbapExceptionModel implements Serializable {

	static final long serialVersionUID = 310220190712L;

	private final String key;
	private final String message;

	public AbapExceptionModel(String key, String message) {
		this.key = key;
		this.message = message;
	}

	public String getKey() {
		return key;
	}

	public String getMessage() {
		return message;
	}

	public AbapException createAbapException() {
		return new AbapException(key, message);
	}

	/**
	 * Equal key and equal message (both may be null); function templates compare their exception
	 * models this way.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof AbapExceptionModel))
			return false;
		AbapExceptionModel model = (AbapExceptionModel) obj;
		return (key == null ? model.key == null : key.equals(model.key))
			&& (message == null ? model.message == null : message.equals(model.message));
	}

	@Override
	public int hashCode() {
		return key == null ? 0 : key.hashCode();
	}
}
