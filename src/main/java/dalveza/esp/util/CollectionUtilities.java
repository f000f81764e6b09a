package dalveza.esp.util;

import dalveza.esp.dto.Entity;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A set of utilities for operating with Collection based classes.
 * 
 *
 */
public class CollectionUtilities {
    
    /**
     * Collates a single collection into multiple collections.
     * 
     * @param collection the single collection which is to be split.
     * @param partitionSize the maximum size of each item in the returned collection of collections.
     * @return a Collection of Collections.
     */
	public static Collection<Collection<Entity>> partitionEntityCollection(Collection<Entity> collection, int partitionSize) {
		
		Collection<Collection<Entity>> returnList = new ArrayList<Collection<Entity>>();
		
		if (null == collection) {
			// just return an empty list for null collections.
			return returnList;
		}
		
		// Checked after the null case, so a null collection with a non-positive partitionSize
		// still returns an empty list instead of throwing.
		if (partitionSize <= 0) {
			throw new IllegalArgumentException("partitionSize parameter must be postive.");
		}
		
		if (null != collection) {
			int itemNumber = 1;
			Collection<Entity> slice = new ArrayList<Entity>();
		    // itemNumber counts from 1, so every partitionSize-th item closes a slice: 26 items by
		    // 5 give slices of 5, 5, 5, 5, 5 and 1. An empty collection adds nothing and returns
		    // an empty list.
		    for(Entity entity : collection) {
		    	slice.add(entity);
		    	// The last item adds the slice and stops the loop. The final partial slice is
		    	// kept, and no empty slice is added when the size divides evenly: 10 items by 5
		    	// give exactly two slices.
		    	if (itemNumber >= collection.size()) {
		    		returnList.add(slice);
		    		break;
		    	}
		    	if ( (itemNumber % partitionSize) == 0) {
		    		returnList.add(slice);
		    		slice = new ArrayList<Entity>();
		    	}
		    	++itemNumber;
		    }
			
		}
		
		return returnList;
	}
	
    /**
     * Collates a single collection into multiple collections.
     * 
     * @param collection the single collection which is to be split.
     * @param partitionSize the maximum size of each item in the returned collection of collections.
     * @return a Collection of Collections.
     */
	public static Collection<Collection<String>> partitionStringCollection(Collection<String> collection, int partitionSize) {
		
		Collection<Collection<String>> returnList = new ArrayList<Collection<String>>();
		
		if (null == collection) {
			// just return an empty list for null collections.
			return returnList;
		}
		
		if (partitionSize <= 0) {
			throw new IllegalArgumentException("partitionSize parameter must be postive.");
		}
		
		if (null != collection) {
			int itemNumber = 1;
			Collection<String> slice = new ArrayList<String>();
		    for(String str : collection) {
		    	slice.add(str);
		    	// Same slicing rule as partitionEntityCollection.
		    	if (itemNumber >= collection.size()) {
		    		returnList.add(slice);
		    		break;
		    	}
		    	if ( (itemNumber % partitionSize) == 0) {
		    		returnList.add(slice);
		    		slice = new ArrayList<String>();
		    	}
		    	++itemNumber;
		    }
			
		}
		
		return returnList;
	}

}
