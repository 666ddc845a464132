/*
 * Subscribes to a Hazelcast topic when started and passes every published Spring message to
 * forwardMessage on Hazelcast's listener thread. It unsubscribes on stop, using the id returned by
 * the subscription.
 */
package com.pb.spectrum.common.springintegration.hazelcast;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.topic.ITopic;
import com.hazelcast.topic.MessageListener;

import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.messaging.Message;

public class HazelcastTopicInboundEndpoint extends HazelcastInboundEndpoint{

    private static final Log log = LogFactory.getLog(HazelcastTopicInboundEndpoint.class);
    private String topicName;
    private ITopic<Message<?>> topic;
    /**
     * Set only in doStart, so doStop expects a prior start. Without one, topic is null.
     */
    private UUID listenerId;
    
    public HazelcastTopicInboundEndpoint(HazelcastInstance hz, String topic) {
        super(hz);
        topicName = topic;
    }

    protected void doStart() {
        super.doStart();
        topic = getHazelcastInstance().getTopic(topicName);
        listenerId = topic.addMessageListener(new MessageListener<Message<?>>() {
            @Override
            public void onMessage(com.hazelcast.topic.Message<Message<?>> message) {
                if (log.isDebugEnabled()) {
                    log.debug("Received message(" + topicName + "): "+ message + " and forwarding");
                }
                // getMessageObject unwraps Hazelcast's topic envelope to the Spring message that
                // was published.
                forwardMessage(message.getMessageObject());
            }
        });
    }
    
    protected void doStop() {
        topic.removeMessageListener(listenerId);
        super.doStop();
    }



}
