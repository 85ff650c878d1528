/*
 * Tracks one published event or request from publish until every subscriber it was handed to has
 * ended, and gathers the replies of a request. publish queues a task on the context's publish
 * executor; that task walks the registry's subscriptions and queues one subscriber task each on
 * the subscriber executor. An AtomicInteger counts open executions and reaches zero only after the
 * walk and every queued subscriber have ended. At zero, listeners get onFinished and the latch
 * releases await. Subscribers report back through addResponse, and a type argument of Void or void
 * marks a message that takes no replies.
 */
package com.synorio.request;

import com.synorio.DispatchContext;
import com.synorio.Response;
import com.synorio.ResponseListener;
import com.synorio.SubscriberExecutionException;
import com.synorio.Topics;
import com.synorio.internal.Ensure;
import com.synorio.internal.Extensions;
import com.synorio.internal.subscription.Subscription0;
import com.synorio.subscriber.Subscriber0;
import com.synorio.topic.Topic;
import com.googlecode.gentyref.GenericTypeReflector;

import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

@Configurable
public abstract class Request0<R> implements ResponseListener<R>{

	private final Logger log;

	private final long timestamp;
	/**
	 * Starts at 1 for the owner; each queued subscriber adds 1, and the end of the publish task
	 * removes the owner's 1.
	 */
	private final AtomicInteger pendingExecutions;
	/**
	 * Count of one, released once when pendingExecutions first reaches zero; both await variants
	 * block on it.
	 */
	private final CountDownLatch executed;
	/**
	 * Volatile so an abort from another thread is seen by the publish task's loop.
	 */
	private volatile boolean aborted;
	/** Set once the dispatch task is queued, so a second publish is refused while the first runs. */
	volatile boolean published;

	/**
	 * Plain ArrayList, so every read and write of it locks on the list itself.
	 */
	private final List<Response<R>> responseAcc;

	/**
	 * CopyOnWriteArrayList lets listeners be added while a notification loop is iterating; the
	 * request itself is the first entry.
	 */
	private final Collection<ResponseListener<R>> responseListeners;

	@Autowired
	private DispatchContext dispatchContext;
	protected Topic topic;
	private Type responseType;



    /**
     * Static and taking a raw Request0, so subclasses with more arguments reuse this code while
     * each override returns its own type.
     */
    protected static class Helper {

        public static void setDispatchContext(Request0 event, DispatchContext dispatchContext) {
            event.dispatchContext = dispatchContext;
        }

        public static void addResponseListener(Request0 event, ResponseListener listener) {
            event.responseListeners.add(listener);
        }

        /**
         * An interrupt ends the wait after printing a stack trace and keeps the thread's interrupt
         * status, so the request may still be running on return.
         */
        public static void await(Request0 event) {
            try {
                event.executed.await();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }

        /**
         * An interrupt falls through to the TimeoutException, the same as an expired wait, and
         * keeps the thread's interrupt status.
         */
        public static void await(Request0 event, long timeout, TimeUnit unit) throws TimeoutException {
            try {
                if (event.executed.await(timeout, unit)) {
                    return;
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                Thread.currentThread().interrupt();
            }
            throw new TimeoutException("Not finished within " + timeout + " " + unit);
        }
    }

    public final Topic getTopic() {
        return topic;
    }

	public final DispatchContext getDispatchContext() {
		return dispatchContext;
	}

	public final long getTimestamp() {
	    return timestamp;
	}

	/**
	 * A response type of Void or void marks a message, for which this is false.
	 */
	public final boolean isRequest() {
		return getResponseType() != Void.class && getResponseType() != void.class;
	}

	/**
	 * Resolves R against the concrete subclass with gentyref on the first call and caches it;
	 * concurrent first calls each compute the same value.
	 */
	public final Type getResponseType() {
		if(responseType == null) {
		    responseType = GenericTypeReflector.getTypeParameter(getClass(), Request0.class.getTypeParameters()[0]);
		}
		return responseType;
	}

	/**
	 * toString pairs this array with getArgs by index, so an override must return a type for every
	 * argument.
	 */
	public Type[] getParamTypes() {
	    return new Type[0];
	}

	public Object[] getArgs() {
	    return new Object[0];
	}
	/**
	 * Sets dispatch context.
	 * @param dispatchContext
	 */
	@SuppressWarnings("unchecked")
	public Request0<R> setDispatchContext(DispatchContext dispatchContext) {
		Helper.setDispatchContext(this,dispatchContext);
		return this;
	}

	/**
	 * Adds client supplied response listener
	 * @param listener
	 */
	public Request0<R> addResponseListener(ResponseListener<R> listener) {
	    Helper.addResponseListener(this, listener);
		return this;
	}

	/**
	 * waits until all handler methods finish
	 */
	@SuppressWarnings("unchecked")
	public Request0<R> await() {
	    Helper.await(this);
		return this;
	}

	/**
	 * waits until all handler methods finish or the timeout elapses
	 * @param timeout
	 * @param unit
	 * @throws TimeoutException
	 */
	@SuppressWarnings("unchecked")
	public Request0<R> await(long timeout, TimeUnit unit) throws TimeoutException {
	    Helper.await(this, timeout, unit);
		return this;
	}

	/**
	 * see getPendingExecutions
	 */
	protected final void incPendingExecutions()
	{
		pendingExecutions.incrementAndGet();
	}

	/**
	 * see getPendingExecutions
	 */
	protected final void decPendingExecutions()
	{
		// Only the call that takes the count to zero runs this; the finally releases waiting
		// threads even if an onFinished listener throws.
		if(pendingExecutions.decrementAndGet() == 0) {
			try {
				for(ResponseListener<R> l : responseListeners) {
					l.onFinished();
				}
			}
			finally {
				executed.countDown();
			}
		}
	}

	/**
	 * How many subscribers should call decPendingExecutions()
	 * to signal that they are done processing the event.
	 */
	protected final int getPendingExecutions()
	{
		return pendingExecutions.get();
	}

	public final boolean isFinished() {
		return getPendingExecutions() == 0;
	}

	public final void abort() {
		this.aborted = true;
	}

	public final boolean isAborted() {
		return aborted;
	}

	/**
	 * Subscriber Execution Calls this method at request execution time
	 * @param value
	 */
    public final void addResponse(R value) {
        // Only requests accept values. Listeners are called outside the lock, on the calling
        // thread.
        if (!isRequest()) {
            throw new IllegalStateException();
        }
        final Response<R> response = new Response<R>(value);
        synchronized (responseAcc) {
            responseAcc.add(response);
        }
        for(ResponseListener<R> l : responseListeners) {
			l.onReply(response);
		}
	}

	/**
	 * Subscriber Execution Calls this method at request execution time
	 * @param t
	 */
    public final void addResponse(Throwable t) {
        final SubscriberExecutionException error = new  SubscriberExecutionException(t);
        // For a request the error is also stored as a Response, and each listener gets onError
        // then onReply; for a message only onError is called.
        if (isRequest()) {
            final Response<R> response = new Response<R>(error);
            synchronized (responseAcc) {
                responseAcc.add(response);
            }
            for(ResponseListener<R> l : responseListeners) {
				l.onError(error);
				l.onReply(response);
			}
		}
		else {
			for(ResponseListener<R> l : responseListeners) {
				l.onError(error);
			}
		}
	}

	/**
	 * returns all response values at the moment
	 */
    public final Response<R>[] getResponses() {
        if (!isRequest()) {
            throw new IllegalStateException();
        }
		// Returns a snapshot copy, so later replies do not appear in the returned array.
		return getResponseAcc();
	}

	/**
	 * Array.newInstance builds the array because Java cannot create a generic array directly;
	 * copying under the lock keeps size and contents consistent.
	 */
	@SuppressWarnings("unchecked")
	private Response<R>[] getResponseAcc() {
		Response<R>[] resp;
		synchronized (responseAcc) {
			resp = (Response<R>[])Array.newInstance(Response.class, responseAcc.size());
			for(int i = 0; i < responseAcc.size(); i++)
			{
				resp[i] = responseAcc.get(i);
			}
		}
		return resp;
	}

	/**
	 * No-op hooks; since the request is registered as its own listener, a subclass overrides these
	 * to react to replies, errors and completion.
	 */
	@Override
    public void onReply(Response<R> response) {
    }

	@Override
	public void onError(SubscriberExecutionException error) {	
	}

	@Override
	public void onFinished() {
	}

	/**
	 * Publishes request against specified topic relying on 
	 * context dispatch mechanism
	 * 
	 * @param topicName
	 * @exception IllegalStateException if request has already
	 * been published.
	 */
	@SuppressWarnings("unchecked")
	public Request0<R> publish(String topicName) {
		return publish(Topics.topic(topicName));
	}

	/**
	 * Publishes request against specified topic relying on 
	 * context dispatch mechanism
	 * 
	 * @param topic
	 * @exception IllegalStateException if request has already
	 * been published.
	 */
	public Request0<R> publish(Topic topic) {

		// The topic is stored before the state check, so a rejected second publish still replaces
		// it.
		this.topic = Ensure.notNull(topic, "Topic");
		final DispatchContext ctx = Ensure.notNull(getDispatchContext(),"Dispatch Context");

		// A request already published, or completed with a count of zero, is rejected here.
		if(getPendingExecutions() == 0 || published)
		{
			throw new IllegalStateException("Event has already bean published: " + this); 
		}
		try {
			log.debug("Publishing {}", this);
			// Trace: 1 becomes 2 here, the finally below returns it to 1, and the task's own
			// finally takes the owner's 1 to 0 after its subscribers end. The pair stays balanced
			// even if execute throws.
			incPendingExecutions();

			ctx.getPublishExecutor().execute(new Runnable() {

				@Override
				public void run() {

					try {

					    final Iterator<Subscription0<R>> subscriptionIterator = ctx.getSubscriptionRegistry().getSubscriptions(Request0.this);

						// Abort is checked before each subscription, so subscriber tasks already
						// queued still run; only the remaining subscriptions are skipped.
						while(subscriptionIterator.hasNext() && !isAborted()) {

							final Subscription0<R> subscription = subscriptionIterator.next();
							// Counted before the subscriber task is queued, so the total cannot
							// reach zero while that task waits in the executor.
							incPendingExecutions();

							ctx.getSubscriberExecutor().execute(new Runnable(){

								@Override
								public void run() {
									try {
										Subscriber0<R> subscriber = subscription.getSubscriber();
										log.debug("Dispatching {}\nTo: {}", Request0.this, subscriber);
										subscriber.onEvent(Request0.this);
									}
									catch(Exception e)
									{
										// Exceptions from the subscriber go to the context's error
										// handler, not to addResponse; the finally still counts
										// the execution as done.
										ctx.getErrorHandler().onError(e, Request0.this);
									}
									finally {
										decPendingExecutions();
									}
								}
							});
						}
					}
					finally
					{
						// Removes the owner's initial 1; with no subscriptions this takes the
						// count from 1 to 0 and finishes the request at once.
						decPendingExecutions();
					}
				}
			});
			// Reached only when execute returned without throwing.
			published = true;
		}
		finally
		{
			decPendingExecutions();
		}

		return this;
	}

	/**
	 * DateTimeFormatter is immutable, so one shared instance serves all requests; it prints in the
	 * JVM's default zone with its offset.
	 */
	private static final DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS Z").withZone(ZoneId.systemDefault());
    /**
     * Argument block for toString, built on the first call, so the topic it shows is whatever was
     * set at that moment.
     */
    private String arguments;
	
	@Override
	public String toString() { 
	    if(arguments == null) {
	        StringBuilder sb = new  StringBuilder();
	        sb.append("    timestamp=").append(dateFormat.format(Instant.ofEpochMilli(timestamp))).append("\n");
	        sb.append("    topic=").append(topic).append("\n");

	        Type[] paramTypes = getParamTypes();
	        Object[] args = getArgs();
	        for(int i = 0; i < args.length; i ++) {
	            sb.append("    arg").append(i).append(":").append(Extensions.TypeEx.toString(paramTypes[i])).append("=").append(Extensions.ObjectEx.toString(args[i])).append("\n");
	        }
            arguments = sb.toString();
	    }

	    String s;
	    // Responses are dumped afresh on every call, unlike the cached argument block.
	    if(isRequest()) {
	        s = "request {\n" + arguments + "}\n"
	                + "response : " + Extensions.TypeEx.toString(getResponseType()) + " {\n"
	                + dumpResponses() + "}";
	    }
	    else {
	        s = "message {\n" + arguments + "}";
	    }

	    return s;
	}

    private String dumpResponses() {
        // getResponseAcc locks responseAcc again, which is allowed because Java monitors are
        // reentrant; the trailing "..." marks executions still pending.
        synchronized (responseAcc) {
            Response<R>[] responses = getResponseAcc();
            StringBuilder sb = new  StringBuilder();
            int i = 0;
            for(Response<R> response: responses) {
                sb.append("    [").append(i++).append("]=").append(response).append("\n");
            }
            if(getPendingExecutions() > 0)
            {
                sb.append("    ...\n");
            }
            return sb.toString();
        }
    }

    public Request0() {

		this.log = LoggerFactory.getLogger(Request0.class);
        this.timestamp = System.currentTimeMillis();
		this.pendingExecutions = new AtomicInteger(1); // owner is considered
		this.executed = new CountDownLatch(1);

		this.responseAcc = new ArrayList<Response<R>>(1);
		this.responseListeners = new CopyOnWriteArrayList<ResponseListener<R>>();
		
		// Registers the request as its own first listener, so its onReply, onError and onFinished
		// hooks run before any client listener.
		addResponseListener(this);
	}
	
}
