/*
 * Starts a Spring application around one embedded Hazelcast member and wires four flows: one pair
 * sends and receives through a queue, the other sends and receives through a topic. main pushes
 * each argument into both send channels. The topic send waits for its reply, while the queue
 * receiver counts down a shared latch so that main can wait for the queue deliveries before
 * closing the context. loopbackConfig is also reused by the tests to build their members.
 */
package com.pb.spectrum.common.springintegration.hazelcast.example;

import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.pb.spectrum.common.springintegration.hazelcast.HazelcastQueueInboundEndpoint;
import com.pb.spectrum.common.springintegration.hazelcast.HazelcastQueueOutboundEndpoint;
import com.pb.spectrum.common.springintegration.hazelcast.HazelcastTopicInboundEndpoint;
import com.pb.spectrum.common.springintegration.hazelcast.HazelcastTopicOutboundEndpoint;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.integration.config.EnableIntegration;
import org.springframework.integration.dsl.IntegrationFlow;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.support.GenericMessage;

/**
 * Wires the endpoints in a Spring application on an embedded Hazelcast member and sends each
 * command-line argument through a queue and, synchronously, through a topic.
 */
@Configuration
@EnableIntegration
public class HazelcastEndpointsExample {

    /**
     * Static, because main creates it before the context starts and the queue receive flow counts
     * it down.
     */
    private static CountDownLatch queued;

    /** A member whose traffic stays on this machine: no multicast, no phone-home, loopback only. */
    public static Config loopbackConfig(String clusterName) {
        // Turns off phone-home and logging, and stops the member from binding to every interface.
        Config config = new Config().setClusterName(clusterName)
                .setProperty("hazelcast.phone.home.enabled", "false")
                .setProperty("hazelcast.socket.bind.any", "false")
                .setProperty("hazelcast.logging.type", "none");
        // Restricts the member's network interfaces to loopback.
        config.getNetworkConfig().getInterfaces().setEnabled(true).addInterface("127.0.0.1");
        JoinConfig join = config.getNetworkConfig().getJoin();
        join.getMulticastConfig().setEnabled(false);
        join.getAutoDetectionConfig().setEnabled(false);
        join.getTcpIpConfig().setEnabled(true).addMember("127.0.0.1");
        return config;
    }

    /**
     * The member is shut down when the context closes.
     */
    @Bean(destroyMethod = "shutdown")
    public HazelcastInstance hazelcastInstance() {
        return Hazelcast.newHazelcastInstance(loopbackConfig("back-end-example"));
    }

    @Bean
    public IntegrationFlow queueSend(HazelcastInstance hz) {
        // IntegrationFlow.from with a name creates a channel bean of that name, which main looks
        // up as "toQueue".
        return IntegrationFlow.from("toQueue")
                .handle(new HazelcastQueueOutboundEndpoint(hz, "example.queue", 5, true)).get();
    }

    @Bean
    public IntegrationFlow queueReceive(HazelcastInstance hz) {
        return IntegrationFlow.from(new HazelcastQueueInboundEndpoint(hz, "example.queue"))
                .handle(message -> {
                    System.out.println("received from queue: " + message.getPayload());
                    queued.countDown();
                }).get();
    }

    @Bean
    public IntegrationFlow topicSend(HazelcastInstance hz) {
        return IntegrationFlow.from("toTopic")
                .handle(new HazelcastTopicOutboundEndpoint(hz, "example.topic", 5, false)).get();
    }

    @Bean
    public IntegrationFlow topicReceive(HazelcastInstance hz) {
        return IntegrationFlow.from(new HazelcastTopicInboundEndpoint(hz, "example.topic"))
                .handle(message -> System.out.println("received from topic: " + message.getPayload()))
                .get();
    }

    public static void main(String[] args) throws InterruptedException {
        // One count per argument; each message taken from the queue counts it down once.
        queued = new CountDownLatch(args.length);
        try (AnnotationConfigApplicationContext context =
                new AnnotationConfigApplicationContext(HazelcastEndpointsExample.class)) {
            for (String arg : args) {
                context.getBean("toQueue", MessageChannel.class).send(new GenericMessage<>(arg));
                // The topic send returns only after its reply comes back, so the acknowledgement
                // below follows delivery.
                context.getBean("toTopic", MessageChannel.class).send(new GenericMessage<>(arg));
                System.out.println("acknowledged by every member: " + arg);
            }
            // Queue sends don't wait, so this waits up to ten seconds for the queue receiver
            // before the context closes.
            queued.await(10, TimeUnit.SECONDS);
        }
        // the outbound endpoint's reply threads idle for a minute; don't wait for them
        System.exit(0);
    }
}
