package com.MelviRex.CallTimerProLib.PlanUsage;

import android.content.Context;

import com.MelviRex.CallTimerProLib.database.CallLogDatabase;

/**
 * The older generation of groups: a named group of numbers of one category with its own limit,
 * initial count, priority and day type. A subclass decides which numbers belong to it.
 */
public abstract class NumberGroup {

	protected final CallLogDatabase database;
	protected final Context context;
	public final long groupId;
	public final String name;
	public final int category;
	public final long limit;
	public final boolean isUnlimited;
	public final long initialCount;
	public final boolean calculate;
	public final int priority;
	public final long used;
	public final boolean enabled;
	public final int dayType;

	public NumberGroup(CallLogDatabase database, Context context, long groupId, String name, int category,
			long limit, boolean isUnlimited, long initialCount, boolean calculate, int priority,
			long used, boolean enabled, int dayType) {
		this.database = database;
		this.context = context;
		this.groupId = groupId;
		this.name = name;
		this.category = category;
		this.limit = limit;
		this.isUnlimited = isUnlimited;
		this.initialCount = initialCount;
		this.calculate = calculate;
		this.priority = priority;
		this.used = used;
		this.enabled = enabled;
		this.dayType = dayType;
	}

	public abstract boolean containsNumber(String phoneNumber);
}
