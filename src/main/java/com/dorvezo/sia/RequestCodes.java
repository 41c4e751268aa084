package com.dorvezo.sia;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes, each one new in this process, so PendingIntents never replace each other. */
public final class RequestCodes {
	private static final AtomicInteger last = new AtomicInteger();

	private RequestCodes() {
	}

	public static int next() {
		// Atomic, so two threads never get the same code; the first code is 1.
		return last.incrementAndGet();
	}
}
