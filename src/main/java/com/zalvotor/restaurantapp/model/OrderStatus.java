/*
 * Names six order states; ordinal() follows this declaration order, DEFAULT first.
 */
package com.zalvotor.restaurantapp.model;

public enum OrderStatus {
    DEFAULT,
    PENDING,
    ACCEPTED,
    REJECTED,
    TIMED_OUT,
    REFUNDED
}
