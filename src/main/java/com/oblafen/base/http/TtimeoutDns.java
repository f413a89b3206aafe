/*
 * DNS resolver for OkHttp. It runs the system lookup on a new thread for each call and waits at
 * most the configured timeout for the result.
 */
package com.oblafen.base.http;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;

/**
 * 带超时的域名解析：系统解析超过 timeout 即按解析失败处理
 */
public class TtimeoutDns implements Dns {
    private final long timeout;
    private final TimeUnit unit;

    public TtimeoutDns(long timeout, TimeUnit unit) {
        this.timeout = timeout;
        this.unit = unit;
    }

    @Override
    public List<InetAddress> lookup(final String hostname) throws UnknownHostException {
        FutureTask<List<InetAddress>> task = new FutureTask<>(() -> Dns.SYSTEM.lookup(hostname));
        new Thread(task, "dns-" + hostname).start();
        try {
            // A timeout, an interruption or a lookup failure all become an UnknownHostException
            // with the original exception as its cause.
            return task.get(timeout, unit);
        } catch (Exception e) {
            UnknownHostException exception = new UnknownHostException(hostname);
            exception.initCause(e);
            throw exception;
        }
    }
}
