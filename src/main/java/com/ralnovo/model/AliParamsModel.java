/*
 * Holds one command list string with a getter and setter. The string is not parsed here.
 */
package com.ralnovo.model;

public class AliParamsModel {

    private String commandList;

    public String getCommandList() {
        return commandList;
    }

    public void setCommandList(String commandList) {
        this.commandList = commandList;
    }
}
