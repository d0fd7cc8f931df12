/*
 * The four corners, each named by its vertical side and then its horizontal side.
 */
package com.tellafen.identity.cam.cropper;

public enum CropPosition {
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT
}
