package com.zalvotor.restaurantapp;

import com.zalvotor.restaurantapp.notify.Utils;

import java.util.ArrayList;

/**
 * Process-wide holder of the order-status filter list, seeded from Utils on first access.
 */
public class OrderSession {
	private static OrderSession instance = null;

	private ArrayList<OrderItem> statusFilters = null;

	private OrderSession() {
		statusFilters = Utils.getOrderStatusFilters();
	}

	public static OrderSession getInstance() {
		if (instance == null) {
			instance = new OrderSession();
		}
		return instance;
	}

	/**
	 * getStatusFilters hands out this same list, so a caller's edits are seen by every other caller.
	 */
	public void setStatusFilters(ArrayList<OrderItem> statusFilters) {
		this.statusFilters = statusFilters;
	}

	public ArrayList<OrderItem> getStatusFilters() {
		return this.statusFilters;
	}
}
