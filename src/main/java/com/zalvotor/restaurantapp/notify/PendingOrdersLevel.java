/*
 * Ranks pending-order urgency from none through low and normal to urgent.
 */
package com.zalvotor.restaurantapp.notify;

public enum PendingOrdersLevel {
    ORDERS_NOT_PENDING,
    ORDERS_PENDING_LOW,
    ORDERS_PENDING_NORMAL,
    ORDERS_PENDING_URGENT
}
