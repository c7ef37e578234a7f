/*
 * When task.a() returns true, hands task.b() to listener c by posting a Runnable on executor a,
 * with lock b guarding each read of c.
 */
package com.google.android.gms.e;

import java.util.concurrent.Executor;

class g<TResult> implements h<TResult> {
    private final Object b = new Object();
    private final Executor a;
    private b_2<? super TResult> c;

    public g(Executor executor, b_2<? super TResult> listener) {
        this.a = executor;
        this.c = listener;
    }

    @Override
    public void a(final d<TResult> task) {
        // When a() is false nothing happens. c is checked before posting and again inside the
        // Runnable, which calls it while holding b.
        if (task.a()) {
            synchronized (this.b) {
                if (this.c == null) {
                    return;
                }
            }
            this.a.execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (g.this.b) {
                        if (g.this.c != null) {
                            g.this.c.a(task.b());
                        }
                    }
                }
            });
        }
    }
}
