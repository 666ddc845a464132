/*
 * Sends each message onto the Hazelcast queue named by endpointName. The queue proxy is fetched
 * lazily on the first send. One reply is expected per synchronous send.
 */
package com.pb.spectrum.common.springintegration.hazelcast;

import com.hazelcast.collection.IQueue;
import com.hazelcast.core.HazelcastInstance;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.Message;

public class HazelcastQueueOutboundEndpoint extends HazelcastOutboundEndpoint {

    private static final Logger log = LoggerFactory.getLogger(HazelcastQueueOutboundEndpoint.class);
    private volatile IQueue<Message<?>> queue;
    
    public HazelcastQueueOutboundEndpoint(HazelcastInstance hz, String queueName,
            int timeout, boolean asynch) {
        super(hz, queueName, timeout, asynch);
        // only the one consumer that polls a message off the queue replies to it
        expectedReplyCount = 1;
    }

    /**
     * No exception leaves this method. The caller therefore sees a successful send, and in
     * synchronous mode a waiter then waits until it times out.
     */
    protected void doSend(Message<?> message) {
        try {
            getConnection();
            queue.add(message);
        } catch (IllegalStateException ignore) {
            log.error("Audit queue is full some audit messages will be lost. Please adjust audit setting.");
            if (queue != null) {
                try {
                    queue.clear();
                } catch (Throwable e) {
                    //will loose some messages
                }
            }
        } catch (Throwable ignore ) {
            log.warn("Error to add in audit queue " + ignore.getMessage());
        }
    }

    private void getConnection() {
        if (queue == null) {
            // Two threads on the first send may both call getQueue. The volatile field lets later
            // sends see the stored proxy.
            queue = hz.getQueue(endpointName);
        }
    }

    

}
