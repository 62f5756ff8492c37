/*
 * Action carrying a single search term, written only through its setter.
 */
package com.bradevio.client.transport.actions;

import com.bradevio.client.transport.Action;

public class Search extends Action {
	private String searchTerm;

	public void setSearchTerm(String searchTerm) {
		this.searchTerm = searchTerm;
	}
}
