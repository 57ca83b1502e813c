/*
 * A software clock that advances itself and is periodically reset from a supplied time source. One
 * task adds 100 ms to the calendar every 100 ms, and another replaces the value with the
 * supplier's reading every 30 seconds. Both start at once on a two-thread daemon pool, and every
 * calendar access locks this object.
 */
package com.quatatec.dtm.sdk;

import com.google.common.base.Supplier;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Calendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DateTime {

    final Calendar calendar = Calendar.getInstance();

    private final ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(2,
            new ThreadFactoryBuilder().setDaemon(true).build());

    public synchronized void setTimeInMillis(Long millis) {
        // A null reading is skipped, so the clock keeps ticking from its last value.
        if(millis != null){
            calendar.setTimeInMillis(millis);
        }
    }

    public DateTime(Supplier<Long> supplier) {
        start();
        serverTimeSync(supplier);
    }

    private void start() {
        Thread thread = new Thread() {

            @Override
            public void run() {
                synchronized (DateTime.this) {
                    calendar.add(Calendar.MILLISECOND, 100);
                }
            }
        };
        // Readings move in 100 ms steps: after a sync to 1,000,000, three ticks later
        // getTimeInMillis returns 1,000,300.
        scheduledExecutorService.scheduleAtFixedRate(thread, 0, 100, TimeUnit.MILLISECONDS);
    }

    private void serverTimeSync(Supplier<Long> supplier) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                if (supplier != null) {
                    DateTime.this.setTimeInMillis(supplier.get());
                }
            }
        };
        scheduledExecutorService.scheduleAtFixedRate(thread, 0, 30, TimeUnit.SECONDS);
    }

    public synchronized long getTimeInMillis() {
        return calendar.getTimeInMillis();
    }
}
