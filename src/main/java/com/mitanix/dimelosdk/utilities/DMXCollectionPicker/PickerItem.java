/*
 * Its fields are final, so an item cannot change after it is made; the picker shows text on the
 * chip and hands the same item back to its click listener.
 */
package com.mitanix.dimelosdk.utilities.DMXCollectionPicker;

/**
 * One choice of a DMXCollectionPicker: an id and the text shown.
 */
public class PickerItem {
    public final String id;
    public final String text;

    public PickerItem(String id, String text) {
        this.id = id;
        this.text = text;
    }
}
