package com.calriria.lifepics.order;

import android.support.v4.app.Fragment;

/**
 * One step of the order flow hosted by OrderActivity.
 */
public abstract class BaseOrderFragment extends Fragment {

    /**
     * The OrderActivity.ORDER_MODE_* value of this step, which sets the order bar's labels.
     */
    public abstract int getOrderMode();

    /**
     * Asked before the flow leaves this step; false keeps the user here.
     */
    public abstract boolean orderShouldAdvance();
}
