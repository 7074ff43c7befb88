package com.renrira.ssms.model;

/**
 * One menu entry on the start screen together with what happens when it is tapped.
 */
public class QuickMenu {
    private final Menu menu;
    private final OnQuickMenuClickListner listener;

    public QuickMenu(Menu menu, OnQuickMenuClickListner listener) {
        this.menu = menu;
        this.listener = listener;
    }

    public Menu getMenu() {
        return menu;
    }

    /**
     * Passes the tap to the listener and returns its answer; false without a listener.
     */
    public boolean click() {
        return listener != null && listener.onItemClick(this);
    }

    public interface OnQuickMenuClickListner {
        boolean onItemClick(QuickMenu quickMenu);
    }
}
