/*
 * Builds non-daemon, normal-priority threads named "<prefix>-<pool>-thread-<n>". The pool number
 * is shared by every factory in the process, and n counts per factory, so the first factory made
 * with "io" yields "io-1-thread-1", then "io-1-thread-2". A null or blank prefix becomes "pool".
 */
package app.power;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {
	public static final AtomicInteger poolNumber = new AtomicInteger(1);
    public final ThreadGroup group;
    public final AtomicInteger threadNumber = new AtomicInteger(1);
    public final String namePrefix;

    public NamedThreadFactory(String prefix){
    	
        SecurityManager s = System.getSecurityManager();
        group = (s != null)? s.getThreadGroup() :
                              Thread.currentThread().getThreadGroup();
        if(prefix == null || "".equals(prefix.trim()))
        	prefix = "pool";
        namePrefix = prefix + "-" +
                      poolNumber.getAndIncrement() +
                     "-thread-";
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(group, r,
                              namePrefix + threadNumber.getAndIncrement(),
                              0);
        // A new thread takes the daemon flag and priority of the thread calling newThread, so both
        // are reset here.
        if(t.isDaemon())
            t.setDaemon(false);
        if(t.getPriority() != Thread.NORM_PRIORITY)
            t.setPriority(Thread.NORM_PRIORITY);
        return t;
    }
}
