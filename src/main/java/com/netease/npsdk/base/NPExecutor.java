/*
 * Gives network work one shared pool of four threads, built when the class loads and reached
 * through the static NetworkIO field; the singleton instance itself holds no state.
 */
package com.netease.npsdk.base;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NPExecutor {

    public static ExecutorService NetworkIO;

    static {
        NetworkIO = Executors.newFixedThreadPool(4);
    }

    private NPExecutor() {
    }

    private static class InnerClass {
        private static NPExecutor INSTANCE = new NPExecutor();
    }

    public static NPExecutor getInstance(){
        return InnerClass.INSTANCE;
    }
}
