/*
 * Holds a named DiSEqC configuration: a version string plus an ordered list of port and command
 * pairs that addPort appends. The version string is also what toString returns.
 */
package com.eltenex.finder500.base;

import java.util.ArrayList;

public class Diseqc {
    private final String version;
    private final ArrayList<DiseqcPortCommand> diseqcCommands;

    public Diseqc(final String version) {
        this.version = version;
        this.diseqcCommands = new ArrayList<>();
    }

    public String getVersion() {
        return version;
    }

    public int getSize(){
        return diseqcCommands.size();
    }

    /**
     * Returns the live list, not a copy, so a caller that changes it also changes this object's
     * commands and the value of getSize.
     */
    public ArrayList<DiseqcPortCommand> getDiseqcCommands() {
        return diseqcCommands;
    }

    public boolean addPort(final String port, final String command){
        return diseqcCommands.add(new DiseqcPortCommand(port,command));
    }

    @Override
    public String toString() {
        return getVersion();
    }

    /**
     * This is a non-static inner class, so each pair keeps a reference to the Diseqc that created
     * it.
     */
    public class DiseqcPortCommand {
        private final String port,command;

        public DiseqcPortCommand(final String  port, final String command) {
            this.port = port;
            this.command = command;
        }

        public String getPort() {
            return port;
        }

        public String getCommand() {
            return command;
        }

    }

}
