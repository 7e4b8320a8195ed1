/*
 * Raw Comparator that casts both arguments to Integer and orders them ascending, so any
 * non-Integer element throws ClassCastException.
 */
package com.zalvotor.restaurantapp;

import java.util.Comparator;

class IdComparator implements Comparator {

    final LocalDatabase database;

    IdComparator(LocalDatabase database) {
      this.database = database;
    }

    public int compareIds(Integer id1, Integer id2) {

      return id1.compareTo(id2);
    }

    @Override
    public int compare(Object id1, Object id2) {
      return compareIds((Integer) id1, (Integer) id2);
    }
  }
