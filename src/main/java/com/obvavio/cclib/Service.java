package com.obvavio.cclib;

/**
 * Service category row of the services list. Unlike MyEnqCatRowItem it keeps its active flag.
 */
public class Service extends MyEnqCatRowItem
{
	private boolean active;

	@Override
	public boolean isActive()
	{
		return this.active;
	}

	@Override
	public void setActive(boolean value)
	{
		this.active = value;
	}
}
