/*
 * A process-wide registry that passes a disconnect of one BleDevice to every registered Observer
 * in the order they were added; an observer added twice is called twice.
 */
package com.taltetec.ble.carcover2.comm;

import com.clj.fastble.data.BleDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * 断开连接的观察者管理
 */
public class ObserverManager implements Observable {

    private static final ObserverManager sObserverManager = new ObserverManager();
    private final List<Observer> observers = new ArrayList<>();

    public static ObserverManager getInstance() {
        return sObserverManager;
    }

    @Override
    public void addObserver(Observer obj) {
        observers.add(obj);
    }

    @Override
    public void deleteObserver(Observer obj) {
        observers.remove(obj);
    }

    @Override
    public void notifyObserver(BleDevice bleDevice) {
        // Iterating a copy lets an observer remove itself, or add another, inside its callback.
        for (Observer observer : new ArrayList<>(observers)) {
            observer.observerDisConnected(bleDevice);
        }
    }
}
