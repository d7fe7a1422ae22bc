/*
 * Holds one rectangle's left, top, width and height as ResRectView draws it.
 */
package com.renbelia.resistorscanner.UI;

class RectEntry
{
    private ResRectView owner;
    public int width;
    public int height;
    public int top;
    public int left;

    RectEntry(ResRectView owner)
    {
        this.owner = owner;
    }
}
