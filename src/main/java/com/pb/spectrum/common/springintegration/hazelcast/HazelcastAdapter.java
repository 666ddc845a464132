package com.pb.spectrum.common.springintegration.hazelcast;

/**
 * Marks the Spring Integration endpoints that carry messages over Hazelcast.
 */
public interface HazelcastAdapter {

}
