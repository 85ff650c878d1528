/*
 * Declares one contract: implementations supply a name string through getName.
 */
package com.synorio.topic;

public interface Topic {
    String getName();
}
