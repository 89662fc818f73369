/*
 * Getters and setters for a list row item's ID, description, selected flag and active flag.
 */
package com.obvavio.cclib;

public interface IMyEnqListRowItem {
    void setSelected(boolean selected);
    void setActive(boolean active);
    void    setID(String ID);
    void setDesc(String desc);

    boolean isSelected();
    boolean isActive();
    String getID();
    String getDesc();
}
