/*
 * Callback interface that receives text messages, one string for each newMessage call.
 */
package obleVex;

public interface  EvdeNorListener {
    public void newMessage(String msg);
}
