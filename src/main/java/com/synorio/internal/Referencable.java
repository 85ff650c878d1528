/*
 * Lets an object report the Reachability the registries should hold it with.
 */
package com.synorio.internal;

public interface Referencable {
	Reachability getReachability();
}
