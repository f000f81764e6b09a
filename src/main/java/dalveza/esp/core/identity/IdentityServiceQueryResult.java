/*
 * Collects the items of a directory query result in a list that is created only when the first
 * item is added.
 */
package dalveza.esp.core.identity;

import java.util.ArrayList;
import java.util.Collection;

public class IdentityServiceQueryResult
{
	Collection<IdentityServiceQueryResultItem> items;

	public IdentityServiceQueryResult()
	{
	}
	
	/**
	 * Returns null until an item has been added or a collection set.
	 */
	public Collection<IdentityServiceQueryResultItem> getItems()
	{
		return items;
	}

	public void setItems(Collection<IdentityServiceQueryResultItem> items)
	{
		this.items = items;
	}
	
	public void addItem(IdentityServiceQueryResultItem item)
	{
		if (this.items == null)
		{
			// Created lazily, so setItems followed by addItem appends to the caller's collection.
			this.items = new ArrayList<IdentityServiceQueryResultItem>();
		}
		this.items.add(item);
	}
}
