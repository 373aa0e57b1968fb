/*
 * Holds a pager page's title, command string and layout id, fixed at construction since there are
 * no setters.
 */
package com.eltenex.finder500.views.diseqc;

class OneLineViewEntity {
    private String name;
    private String command;
    private int viewId;

    OneLineViewEntity(String name, String command, int viewId) {

        this.name = name;
        this.command = command;
        this.viewId = viewId;
    }

    public String getName() {
        return name;
    }

    public String getCommand() {
        return command;
    }

    int getViewId() {
        return viewId;
    }
}
