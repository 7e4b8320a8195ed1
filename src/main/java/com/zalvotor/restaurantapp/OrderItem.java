/*
 * Holds a name with a selected flag that can be toggled, as used for the session's status filters.
 */
package com.zalvotor.restaurantapp;

public class OrderItem {
	private String name = null;
	private boolean selected = false;
	
	public OrderItem(String name, boolean selected) {
	
		this.name = name;
		this.selected = selected;
	}
	
	public String getName() {
		return name;
	}
	
	public void setSelected(boolean newValue) {
	
		this.selected = newValue;
	}
	
	public boolean isSelected() {
		return this.selected;
	}
}
