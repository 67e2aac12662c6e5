/*
 * An empty interface that declares no methods, so implementing it adds no behaviour.
 */
package com.galmetra.util;

public interface CustomFragmentListener {}
