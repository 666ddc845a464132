/*
 * Base for handlers that publish Spring Integration messages to Hazelcast through the subclass's
 * doSend. In asynchronous mode the message is sent and the call returns. In synchronous mode the
 * headers are copied and a reply queue name is added. One ReplyWaiter per expected reply is
 * started on a thread pool before the send, so polling has begun when replies arrive. The call
 * then blocks on each waiter in turn. All waiter failures are gathered into one
 * AggregateMessageDeliveryException, which handleMessageInternal, like every other exception,
 * rethrows wrapped in a RuntimeException.
 */
package com.pb.spectrum.common.springintegration.hazelcast;

import com.hazelcast.collection.IQueue;
import com.hazelcast.core.HazelcastInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.integration.dispatcher.AggregateMessageDeliveryException;
import org.springframework.integration.handler.AbstractMessageHandler;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.GenericMessage;

public abstract class HazelcastOutboundEndpoint extends AbstractMessageHandler implements HazelcastAdapter  {

    private static Log log = LogFactory.getLog(HazelcastOutboundEndpoint.class);

    
    protected HazelcastInstance hz;
    protected String endpointName;
    /**
     * In seconds. It is the poll limit for each waiter and, plus one, the wait on each future.
     */
    private int timeout;
    /**
     * When null, each synchronous send creates its own uniquely named reply queue and destroys it
     * afterwards. When set, every send polls this one queue, so a waiter takes whichever reply
     * arrives first.
     */
    private String replyChannelName;
    private boolean asynch;
    /**
     * Zero or below means one reply is expected from each current cluster member.
     */
    protected int expectedReplyCount = -1;
    
    /**
     * A cached pool creates threads as needed, so a send expecting N replies can occupy N threads
     * at once.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();
    
    /**
     * @param asynch if set then will send as an asynchronous message.
     */
    public HazelcastOutboundEndpoint(HazelcastInstance hz, String endpointName, int timeout, boolean asynch) {
        super();
        this.hz = hz;
        this.endpointName = endpointName;
        this.timeout = timeout;
        this.asynch = asynch;
    }

    public void setReplyChannelName(String value) {
        this.replyChannelName = value;
    }
    
    protected HazelcastInstance getHazelcastInstance() {
        return hz;
    }
    
    protected void handleMessageInternal(Message<?> message) {
        if(log.isDebugEnabled()) {
            log.debug("Sending message(" + endpointName + "):" + message);
        }
        try {
            if (asynch) {
                sendAsynch(message);
            } else {
                // Example: with expectedReplyCount at -1 on a three-member cluster, three waiters
                // are started and three replies are needed.
                int replyCount = expectedReplyCount > 0 ?
                        this.expectedReplyCount : hz.getCluster().getMembers().size();
                        sendSynch(message, replyCount);
            }
        } catch(ExecutionException e) {
            if (log.isDebugEnabled()) {
                log.debug("Exception publishing to " + endpointName, e);
            }
            throw new RuntimeException(e.getCause());
        } catch(Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Error publishing to " + endpointName, e);
            }
            throw new RuntimeException(e);
        }
    }
    
    protected abstract void doSend(Message<?> message);
    
    private void sendAsynch(final Message<?> message) {
        doSend(message);
    }
    
    private void sendSynch(final Message<?> message, int expectedReplyCount)
        throws InterruptedException, ExecutionException, TimeoutException {
        // Spring message headers are immutable, so they are copied into a map that can take the
        // reply channel.
        Map<String, Object> headers = new HashMap<>();
        for (String key : message.getHeaders().keySet()) {
            headers.put(key, message.getHeaders().get(key));
        }
        boolean tempReply = replyChannelName == null;
        String replyChannel = !tempReply ? this.replyChannelName : 
            "HazelcastTopicInboundAdapter.reply." + UUID.randomUUID().toString();
        headers.put("Hazelcast.reply.channel", replyChannel);
        Message<?> headedMessage = new GenericMessage<Object>(message.getPayload(), headers);
        IQueue<HazelcastAdapterReplyMessage> replyQueue = hz.getQueue(replyChannel);
        try {
            List<Future<Object>> futures = new ArrayList<>();
            // The waiters must be submitted before doSend. A reply added before any waiter polls
            // still stays in the queue, but the futures must exist for waitForReply.
            for (int x = 0; x < expectedReplyCount; x++) {
                ReplyWaiter waiter = new ReplyWaiter(replyQueue);
               futures.add(executor.submit(waiter));
            }
            doSend(headedMessage);
            waitForReply(message, futures);
        } finally {
            //if the IQueue was created just for the reply we can clean it up here
            if (tempReply) {
                // Runs even when waiting fails, so a temporary queue does not outlive its send.
                replyQueue.destroy();
            }
        }
    }
    
    protected void waitForReply(Message<?> message, List<Future<Object>> futures)
        throws InterruptedException, TimeoutException {

        List<Exception> exceptions = new ArrayList<>();

        for (Future<Object> future : futures) {
            try {
                // One second longer than the waiter's own poll. Example: with a timeout of 5, the
                // poll gives up at 5 s and get waits up to 6 s, so the waiter's timeout message
                // normally surfaces instead of a TimeoutException from get.
                future.get(this.timeout + 1, TimeUnit.SECONDS);
            } catch (Exception e) {
                if (log.isDebugEnabled()) {
                    log.debug("Error occurred waiting for response from queue " + endpointName, e);
                }
                // Reduces the wrapper to its innermost cause, for example ExecutionException →
                // RuntimeException → Error gives the Error. A cause that is not an Exception is
                // wrapped in a new Exception.
                Throwable throwable = getCause(e);
                exceptions.add(throwable instanceof Exception ? 
                        (Exception) throwable : new Exception(throwable));
            }
        }
        if (exceptions.size() > 0) {
            throw new AggregateMessageDeliveryException(message, "Error delivering distributed message ", exceptions);
        }
        
    }

    /**
     * Recursively follows getCause to the deepest throwable. A throwable with no cause is returned
     * as it is.
     */
    private Throwable getCause(Throwable e) {
        Throwable cause = e;
        if (e != null && e.getCause() != null) {
            cause = getCause(e. getCause());
        }
        return cause;
    }
    
    /**
     * Each waiter removes exactly one reply from the queue, so every reply counts toward one
     * waiter only.
     */
    private class ReplyWaiter implements Callable<Object> {
        private IQueue<HazelcastAdapterReplyMessage> replyQueue;

        ReplyWaiter(IQueue<HazelcastAdapterReplyMessage> queue) {
            replyQueue = queue;
        }
        
        public Object call() throws Exception {
            try {
                HazelcastAdapterReplyMessage reply = replyQueue.poll(timeout, TimeUnit.SECONDS);
                if (log.isDebugEnabled()) {
                    log.debug("Reply=" + reply);
                }
                if (reply == null) {
                    // A null from poll means nothing arrived within the timeout.
                    throw new Exception("Timeout occurred waiting for response ");
                }
                if (reply.getThrowable() != null) {
                    // Rethrows the throwable reported by the remote member. A Throwable that is
                    // not an Exception is wrapped in RuntimeException below.
                    throw reply.getThrowable();
                }
                //success
                return null;
            } catch (Exception e) {
                throw e;
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        }

    }
}
