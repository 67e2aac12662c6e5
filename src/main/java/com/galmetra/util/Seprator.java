package com.galmetra.util;

/** A section header of a sectioned list: its row position and title. */
public class Seprator {
	public int position;
	public String title;

	public Seprator(int position, String title) {
		this.position = position;
		this.title = title;
	}

	@Override
	public String toString() {
		return title;
	}
}
