/*
 * Ordered list of attributes whose iterator skips entries marked removed, unless iterateAll is
 * switched on.
 */
package org.torneren.panini;

import java.util.ArrayList;
import java.util.Iterator;

public class AttList implements Iterable<AttStr>
	{
	private ArrayList<AttStr> arrayList;
	/**
	 * When true, iteration also yields attributes whose getRemoved is true; it is read each time
	 * hasNext runs, not when the iterator is made.
	 */
	private boolean iterateAll=false;
	
	public AttList()
		{
		arrayList = new ArrayList<AttStr> ();
		}
		
	public void add(AttStr att)
		{
		arrayList.add(att);
		}
		
	public AttStr get(int i)
		{
		return arrayList.get(i);
		}
	public int size()
		{
		return arrayList.size();
		}
	public void setIterateAll(boolean on)
		{
		iterateAll=on;
		}
	public boolean getIterateAll()
		{
		return iterateAll;
		}
	public Iterator<AttStr> iterator()
		{
		Iterator<AttStr> it = new Iterator<AttStr>()
			{
			private int currentIndex = 0;
			// The size is fixed when the iterator is made, so attributes added during iteration
			// are not visited.
			private int currentSize = arrayList.size();
			private AttStr att;
			
			@Override
			public boolean hasNext()
				{
				// SKIP REMOVED ATTRIBUTES
				skipRemoved();
				att=null;
				return currentIndex < currentSize && arrayList != null;
				}
 
		    @Override
		    public AttStr next() 
				{
				// Calling next twice without hasNext in between returns the same attribute again,
				// since att is cleared only in hasNext.
				if (att!=null)
					{
					return att;
					}
				else
					{
					att=arrayList.get(currentIndex++);
					return att;
					}
				}			
 
			@Override
			public void remove() 
				{
				}
			
			private void skipRemoved()
				{
				if (!iterateAll)
					{
					while (currentIndex < currentSize && arrayList.get(currentIndex).getRemoved())
						{
						currentIndex++;
						}
					}
				}
			};
		return it;
		}
	}
