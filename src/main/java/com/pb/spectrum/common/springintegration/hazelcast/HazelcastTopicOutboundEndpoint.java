/*
 * Publishes each message to a Hazelcast topic whose proxy is fetched once in the constructor.
 * Synchronous sends expect one reply from each cluster member.
 */
package com.pb.spectrum.common.springintegration.hazelcast;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.topic.ITopic;

import org.springframework.messaging.Message;

public class HazelcastTopicOutboundEndpoint extends HazelcastOutboundEndpoint {

    private ITopic<Message<?>> topic;
    
    public HazelcastTopicOutboundEndpoint(HazelcastInstance hz, String topic, int timeout,
            boolean asynch) {
        super(hz, topic, timeout, asynch);
        this.topic = hz.getTopic(topic);
    }

    protected void doSend(Message<?> message) {
        topic.publish(message);        
    }

}
