/*
 * Wraps a plain name as a Principal; getName and toString both return it unchanged, null included.
 */
package com.teltatec.sts.interceptors.utils;

import java.security.Principal;

/**
 * The subject of a validated token.
 */
public class UserNamePrincipal implements Principal {
	private String name;

	public UserNamePrincipal(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
