/*
 * Builds one of four fixed command frames for a selected port: makeCommand maps the index to a
 * bracketed hex byte group and passes it to decodeDiseqcCommand, which wraps the bytes into a
 * frame. getInstance creates one instance on its first call and returns it to every later caller.
 */
package com.eltenex.finder500.helpers;

public class Diseqc10Helper extends DiseqcBaseHelper {

    private static Diseqc10Helper instance;

    private Diseqc10Helper() {
    }

    public static Diseqc10Helper getInstance() {

        if (instance == null) {
            instance = new Diseqc10Helper();
        }
        return instance;
    }

    @Override
    public byte[] makeCommand(int index) {
        StringBuilder command = new StringBuilder();
        //[E0 10 38 F0] A
        //[E0 10 38 F4] B
        //[E0 10 38 F8] C
        //[E0 10 38 FC] D
        switch (index) {
            case 2:
                command.append("[E0 10 38 F4]");
                break;
            case 3:
                command.append("[E0 10 38 F8]");
                break;
            case 4:
                command.append("[E0 10 38 FC]");
                break;
            // Any index other than 2, 3 or 4, including 0 or a negative number, falls through to
            // the port 1 bytes.
            default:
            case 1:
                command.append("[E0 10 38 F0]");
                break;
        }
        return decodeDiseqcCommand(command.toString());
    }
}
