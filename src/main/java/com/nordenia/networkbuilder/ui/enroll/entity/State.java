package com.nordenia.networkbuilder.ui.enroll.entity;

/** A state of the States_en setting. */
public class State {
	public String id;
	public String description;

	@Override
	public String toString() {
		return description;
	}
}
