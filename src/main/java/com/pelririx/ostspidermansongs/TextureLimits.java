/*
 * Static, process-wide storage for the largest bitmap width and height.
 */
package com.pelririx.ostspidermansongs;

/**
 * The canvas's maximum bitmap size, recorded by MaxTextureSizeLinearLayout; 0 = unknown.
 */
public class TextureLimits {
    static int maxWidth;
    static int maxHeight;
}
