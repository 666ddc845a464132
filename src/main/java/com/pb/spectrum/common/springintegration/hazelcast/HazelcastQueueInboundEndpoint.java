package com.pb.spectrum.common.springintegration.hazelcast;

import com.hazelcast.collection.IQueue;
import com.hazelcast.core.HazelcastInstance;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.Message;

/**
 * Polls one named queue on a single background thread and forwards each message it takes. Each
 * message goes to only this one consumer.
 */
public class HazelcastQueueInboundEndpoint extends HazelcastInboundEndpoint {

    private static final Logger log = LoggerFactory.getLogger(HazelcastQueueInboundEndpoint.class);
    private String queueName;
    private IQueue<Message<?>> queue;
    private boolean running;
    private ExecutorService executor = Executors.newFixedThreadPool(1);
    
    public HazelcastQueueInboundEndpoint(HazelcastInstance hz, String queue) {
        super(hz);
        queueName = queue;
    }

    public void doStart() {
        super.doStart();
        queue = getHazelcastInstance().getQueue(queueName);
        // set before submitting so the listener does not exit on its first check
        running = true;
        executor.submit(new QueueListener(queue));
    }
    
    protected void doStop() {
        log.info("Shutting down adapter on queue " + queue.getName());
        // no interrupt: an interrupted poll still takes the next message off the queue, and it is lost
        executor.shutdown();
        running = false;
        try {
            // the listener ends within its poll, so that a restart cannot leave it running
            executor.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // a shut down executor takes no task: the next start submits to a fresh one
        executor = Executors.newFixedThreadPool(1);
        super.doStop();
    }
    
    private class QueueListener implements Callable<Object> {
        private IQueue<Message<?>> queue;
        
        QueueListener(IQueue<Message<?>> queue) {
            this.queue = queue;
        }
        
        public Object call() throws Exception {
            while (running) {
                try {
                    // The 100 ms poll bounds how long the loop takes to notice running has gone
                    // false.
                    Message<?> msg = queue.poll(100, TimeUnit.MILLISECONDS);
                    if (msg != null) {
                        forwardMessage(msg);
                    }
                    //continue polling
                } catch (InterruptedException ignore) {
                    log.error("Interrupted during pooling  " + ignore.getMessage());
                    Thread.currentThread().interrupt();
                } catch (Throwable ignore) {
                    log.error("Error during pooling  " + ignore.getMessage());
                    // Pausing a second after any other failure keeps a persistent error from
                    // spinning the loop and flooding the log. The message that failed is not put
                    // back.
                    Thread.sleep(1000);
                }
            }
            log.debug("shutting down listener on queue" + queue.getName());
            return null;
        }
    }
}
