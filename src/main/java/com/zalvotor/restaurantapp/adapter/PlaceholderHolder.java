/*
 * Declares an empty package-private class that has no members.
 */
package com.zalvotor.restaurantapp.adapter;

class PlaceholderHolder {
}
