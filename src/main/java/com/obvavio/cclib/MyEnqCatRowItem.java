/*
 * Row for one enquiry category: it keeps an ID, a description and a selection flag through
 * IMyEnqListRowItem. The active flag does not apply: isActive always returns false and setActive
 * ignores its argument.
 */
package com.obvavio.cclib;

public class MyEnqCatRowItem implements IMyEnqListRowItem
{
	private String catID;
	private String catDesc;
	private boolean isSelected;
	
	public String getID()
	{
		return this.catID;
	}
	
	public void setID(String catID)
	{
		this.catID = catID;
	}
	
	public String getDesc()
	{
		return this.catDesc;
	}
	
	public void setDesc(String catDesc)
	{
		this.catDesc = catDesc;
	}

	@Override
	public boolean isSelected()
	{
		return this.isSelected;
	}

	@Override
	public void setSelected(boolean value)
	{
		this.isSelected = value;
	}

	@Override
	public boolean isActive()
	{
		// Not applicable for this class
		return false;
	}

	@Override
	public void setActive(boolean value)
	{
		// Not used for this class
	}
}
