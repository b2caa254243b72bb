/*
 * Delivers a message to a listener, or to standard output when the listener is null.
 */
package obleVex;

public class Util {
    public static void printMessage(EvdeNorListener l, String message) {
        if(l != null) {
            l.newMessage(message);
        } else {
            System.out.println(message);
        }
    }
}
