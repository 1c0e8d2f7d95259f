/*
 * Holds a message and an optional command result, with no setters; the one-argument constructor
 * leaves commandResult null, which marks a plain log text.
 */
package com.landeren.auvandroid.event;

/**
 * EventBus 事件：开门结果（openCellSuccess / openCellFail / syncCellSuccess + 格子号）或日志文本
 */
public class MessageEvent {
    private String commandResult;
    private String message;

    public MessageEvent(String message) {
        this.message = message;
    }

    public MessageEvent(String commandResult, String message) {
        this.commandResult = commandResult;
        this.message = message;
    }

    public String getCommandResult() {
        return commandResult;
    }

    public String getMessage() {
        return message;
    }
}
