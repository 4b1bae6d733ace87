package com.norvalia.interfaces;

import java.util.ArrayList;

/**
 * Told the values of the bill amount options that are chosen now, each time a choice changes.
 */
public interface AmountSelectListener {
    void onAmountSelected(ArrayList<String> selectedItems);
}
