package dratalix.sqlserverutil;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** 
    The <code>NamedThreadFactory</code> assigns a prefix
    to the threads it creates, numbered <code>1</code>, <code>2</code>, ...
    and sets their daemon status.

*/
public class NamedThreadFactory implements ThreadFactory
{
	private final AtomicInteger counter = new AtomicInteger(1);

	private final String namePrefix;
	private final boolean daemon;

	/**
	 * @param namePrefix the prefix to be used in naming new threads
	 * @throws IllegalArgumentException if namePrefix is null or empty
	 */
	public NamedThreadFactory(String namePrefix,boolean daemon) {
		if(namePrefix == null || namePrefix.length() == 0)
			throw new IllegalArgumentException("namePrefix");
		this.namePrefix = namePrefix.endsWith("-") ? namePrefix :
				namePrefix + "-";
		this.daemon = daemon;
	}

	@Override
	public Thread newThread(Runnable runnable) {
		// Takes group and priority from the default factory, then overrides the name and daemon
		// flag.
		Thread thread = Executors.defaultThreadFactory().newThread(runnable);
		// getAndIncrement is atomic, so factories shared across threads never hand out the same
		// number twice.
		thread.setName(namePrefix+counter.getAndIncrement());
		thread.setDaemon(daemon);
		return thread;
	}
}
