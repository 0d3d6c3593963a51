/*
 * Pairs each ACL operation with its lowercase command word, returned by getCommand.
 */
package com.valnetra.server.enums;

public enum AclOperationEnum {

    BIND("bind"),
    UNBIND("unbind");



    private String command;

    public String getCommand() {
        return command;
    }

    AclOperationEnum(String command) {
        this.command = command;
    }
}
