/*
 * Supplies device identity and cookie, vets peer senders, receives state changes.
 */
package io.mitaren;

public interface WsConnectListener {

    boolean isDeviceUser(String accessId);

    String getDeviceId();

    String getCookie();

    void change(WsClient.State state, String info);


}
