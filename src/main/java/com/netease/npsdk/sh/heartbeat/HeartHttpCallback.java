/*
 * Callback base whose success, failure and error hooks do nothing unless a subclass overrides
 * them.
 */
package com.netease.npsdk.sh.heartbeat;

public abstract class HeartHttpCallback<T>{
    public void onSuccess(T bean){};

    public void onFailure(T bean){};

    public void onError(T bean){};
}
