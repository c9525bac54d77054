/*
 * The counter starts at 0, so the first id is 1; the AtomicInteger keeps ids distinct across
 * threads for the life of the process.
 */
package com.synoza.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new notification id on each call, so notifications don't replace each other.
 */
public class NotificationID
{

	private final static AtomicInteger id = new AtomicInteger(0);

	public static int getID()
	{
		return id.incrementAndGet();
	}
}
