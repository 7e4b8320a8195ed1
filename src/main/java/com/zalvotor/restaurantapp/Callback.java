/*
 * Abstract callback that receives any number of untyped arguments when invoked.
 */
package com.zalvotor.restaurantapp;

public abstract class Callback {
    public abstract void invoke(Object... args);
}
