/*
 * Describes one bottom tab and orders tabs by their sort value. A tab is either built whole by the
 * five-argument constructor or built empty and filled by setters. sort has a setter but no getter,
 * so it is read only through compareTo.
 */
package com.alvoria.phone.model;

/**
 * A bottom tab of the main screen: its menu name, label, icons and position. Tabs sort ascending
 * by sort.
 */
public class MenuViewModel implements Comparable<MenuViewModel> {
    private String name;
    private String label;
    private int selectedIcon;
    private int normalIcon;
    private int sort;

    public MenuViewModel() {
    }

    public MenuViewModel(String name, String label, int selectedIcon, int normalIcon, int sort) {
        this.name = name;
        this.label = label;
        this.selectedIcon = selectedIcon;
        this.normalIcon = normalIcon;
        this.sort = sort;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getSelectedIcon() {
        return selectedIcon;
    }

    public void setSelectedIcon(int selectedIcon) {
        this.selectedIcon = selectedIcon;
    }

    public int getNormalIcon() {
        return normalIcon;
    }

    public void setNormalIcon(int normalIcon) {
        this.normalIcon = normalIcon;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    @Override
    public int compareTo(MenuViewModel other) {
        // Integer.compare avoids the overflow a subtraction could hit. For example, sort 2 against
        // 5 gives a negative result, so that tab comes first; equal sorts give 0.
        return Integer.compare(sort, other.sort);
    }
}
