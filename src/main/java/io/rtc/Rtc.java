/*
 * Lazily created singleton that owns the shared PeerConnectionFactory, a Gson instance and access
 * to the websocket client; constructing it first touches Dispatcher, then builds the factory.
 */
package io.rtc;

import com.google.gson.Gson;

import io.mitaren.Mitaren;
import io.mitaren.WsClient;

import org.webrtc.PeerConnectionFactory;

public class Rtc<T> {
    // 总管理者
    private Gson gson= new Gson();
    private PeerConnectionFactory factory;
    private Rtc() {
        // 初始化Dispatcher
        Dispatcher.getInstance();
        getFactory();
    }

    public  static Rtc getInstance() {
        // The holder class delays creation to the first call and relies on class initialization to
        // create exactly one instance.
        return Inner.manager;
    }

    // 内部类
    private final static class Inner{
        private static Rtc manager = new Rtc();
    }

    public WsClient getWsClient() {
        return  Mitaren.getWsClient();
    }

    public Gson getGson() {
        return gson;
    }

    private String curTarget;

    public PeerConnectionFactory getFactory() {
        if(factory == null) {
            factory =  PeerConnectionFactory.builder().createPeerConnectionFactory();
        }
        return factory;
    }

    /**
     * Disposes the factory and builds a new one immediately, so getFactory never returns the
     * disposed instance.
     */
    public void Release() {
        if(factory != null) {
            factory.dispose();
            factory = null;
        }
        getFactory();
    }

    public String getCurTarget() {
        return curTarget;
    }
}
