// Stand-in for JBuilder's XYConstraints (jbcl, served by no registry): where a component sits
// in an XYLayout. A width or height of 0 or less means the component's preferred size.
package com.borland.jbcl.layout;

public class XYConstraints {
    int x, y, width, height;

    public XYConstraints(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
