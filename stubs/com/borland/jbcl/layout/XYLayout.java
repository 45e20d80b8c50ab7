// Stand-in for JBuilder's XYLayout (jbcl, served by no registry): places each component at the
// x, y, width and height of its XYConstraints.
package com.borland.jbcl.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

public class XYLayout implements LayoutManager2 {
    private final Map<Component, XYConstraints> places = new HashMap<>();
    private int width = 0, height = 0;

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void addLayoutComponent(Component comp, Object constraints) {
        if (constraints instanceof XYConstraints) places.put(comp, (XYConstraints) constraints);
    }

    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
        places.remove(comp);
    }

    private Rectangle bounds(Component c) {
        XYConstraints p = places.getOrDefault(c, new XYConstraints(0, 0, -1, -1));
        Dimension pref = c.getPreferredSize();
        return new Rectangle(p.x, p.y, p.width > 0 ? p.width : pref.width, p.height > 0 ? p.height : pref.height);
    }

    public Dimension preferredLayoutSize(Container parent) {
        Insets in = parent.getInsets();
        int w = width, h = height;
        if (w <= 0 || h <= 0) {
            for (Component c : parent.getComponents()) {
                Rectangle r = bounds(c);
                if (width <= 0) w = Math.max(w, r.x + r.width);
                if (height <= 0) h = Math.max(h, r.y + r.height);
            }
        }
        return new Dimension(w + in.left + in.right, h + in.top + in.bottom);
    }

    public Dimension minimumLayoutSize(Container parent) {
        return preferredLayoutSize(parent);
    }

    public Dimension maximumLayoutSize(Container parent) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public void layoutContainer(Container parent) {
        Insets in = parent.getInsets();
        for (Component c : parent.getComponents()) {
            Rectangle r = bounds(c);
            c.setBounds(in.left + r.x, in.top + r.y, r.width, r.height);
        }
    }

    public float getLayoutAlignmentX(Container parent) {
        return 0.5f;
    }

    public float getLayoutAlignmentY(Container parent) {
        return 0.5f;
    }

    public void invalidateLayout(Container parent) {
    }
}
