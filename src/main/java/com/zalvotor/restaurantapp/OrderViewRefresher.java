package com.zalvotor.restaurantapp;

// helper class to refresh the order view
class OrderViewRefresher implements Runnable
{
    final	OrderItemView orderView;

    OrderViewRefresher(OrderItemView orderView) {
        this.orderView = orderView;
    }

    @Override
    public	void run() {
        // Runs through runOnUiThread, because adapter changes must happen on the main thread.
        this.orderView.adapter.notifyDataSetChanged();
    }
}
