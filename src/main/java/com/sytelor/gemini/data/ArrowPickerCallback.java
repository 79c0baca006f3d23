/*
 * Lets a host context receive an ArrowPicker's selected position and entry text.
 */
package com.sytelor.gemini.data;

public interface ArrowPickerCallback {
    void arrowPickerCallback(ArrowPicker picker, int value, String title);
}
