/*
 * A serializable reply that an inbound endpoint puts on a Hazelcast reply queue so the sender
 * learns which cluster member handled a synchronous message and what it threw, if anything. The
 * member is kept only as its toString text.
 */
package com.pb.spectrum.common.springintegration.hazelcast;

import com.hazelcast.cluster.Member;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;

public class HazelcastAdapterReplyMessage implements Serializable{
    
    private String member;
    
    private Throwable throwable;

    public HazelcastAdapterReplyMessage(){
        
    }

    
    public HazelcastAdapterReplyMessage(Member member) {
        super();
        setMember(member);
    }

    public String getMember() {
        return member;
    }

    public void setMember(Member member) {
        // Only the text form is stored. A null member throws NullPointerException here, including
        // through the constructor.
        this.member = member.toString();
    }


    public Throwable getThrowable() {
        return throwable;
    }


    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }


    @Override
    public String toString() {
        // Prints the full stack trace into the result. Without a throwable the text after
        // "throwable=" is empty.
        StringWriter output = new StringWriter();
        if (throwable != null){
            throwable.printStackTrace(new PrintWriter(output));
        }
        return "HazelcastAdapterReplyMessage [member=" + member + ", throwable=" + output.toString() + "]";
    }

    

}
