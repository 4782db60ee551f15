package com.galrara.javax.pim.addressbook;

/**
 * Accepts an array of int values containing Contact Card or Contact Group ids, maintained in sorted
 * order, and handles insert(), remove() and search() functions.
 */
class ContactIdArray {

	private int iSize;
	private int[] iArray;

	/**
	 * Initialise the set from the given ids, sorting them
	 */
	public ContactIdArray(int[] members) {

		// The caller's array is kept, not copied, and is sorted in place, so the caller sees its
		// own array reordered. A null array gives an empty set.
		iArray=members;
		if (iArray==null) {
			iSize = 0;
			return;
		}
		iSize = iArray.length;
		sort();
	}

	/**
	 * Returns size of set
	 */
	public int size() {
		return iSize;
	}
	
	/**
	 * Returns contents
	 */
	public int[] getElements() {
		if (iArray==null) 
			return new int[0];
		// Copy only the first iSize entries, because the backing array can hold spare slots after
		// it grows or after removals.
		int[] elements = new int[iSize];
		System.arraycopy(iArray,0,elements,0,iSize);
		return elements;
	}
	
	
	/**
	 * Insert value into set (if it is not already present)
	 */
	public boolean insert(int aElement) {
		if (iArray==null) {
			iArray = new int[1];
			iArray[0]=aElement;
			iSize++;
			return true;
		}						
		int search = search(aElement);
		if (search>=0)
			return false;
		// search() returned the one's complement of the insertion point. For [3,7,9], inserting 5
		// gives search = ~1 = -2, which flips back to index 1.
		search = ~search;
		int[] elements=null;
		// A full array doubles in size. Math.max(1, ...) covers a zero-length array built from an
		// empty id list, for example 4 slots become 8.
		if (iSize==iArray.length) {
		  // grow the array, leaving a gap at the insertion point
		  elements = new int[Math.max(1, iArray.length*2)];
		  int index=0;
		  // Entries below the insertion point keep their index and the rest move up by one, so the
		  // slot at search is left free.
		  for (;index<Math.min(search,iSize);index++)
			elements[index]=iArray[index];
		  for (;index<iSize;index++)
			elements[index+1]=iArray[index];
		  iArray = elements;
		  elements = null;
		} else {
		  // Shift from the top down so no entry is overwritten before it is copied. Slot iSize is
		  // free here because iSize < iArray.length.
		  if (search<iSize) {
			// move items up
			for (int index=iSize;index>search;index--)
			  iArray[index]=iArray[index-1];
		  }
		}
		iArray[search]=aElement;
		iSize++;
		return true;
	}
	   
	/**
	 * Remove value from set (if it is present)
	 */
	public boolean remove(int aElement) {
		int location=search(aElement);
		if (location<0)
			return false;

		// remove it - move every subsequent element down one place
		for (int i=location;i<iSize-1;i++)
			iArray[i]=iArray[i+1];
		// Only the logical size shrinks and capacity is kept. The stale last slot is ignored
		// because every read is bounded by iSize.
		iSize--;
		return true;
	}

	/**
	 * Determine whether value is present in set
	 */
	public boolean contains(int aElement) {
		int result = search(aElement);
		if (result<0)
			return false;
		return true;
	}


	/**
	 * Search for a given element.
	 *
	 * A non-negative result is the location of the matching entry, whereas a
	 * negative result is the one's complement of the first entry bigger.
	 * @param aElement the value to search for
	 * @return index of the matching entry, or the one's complement of the
	 *         index at which it would be inserted.
	 */
	public int search(int aElement) {
		int lo = 0;
		int hi = iSize;
		while (lo < hi) {
			int mid = (lo + hi) >> 1;
			int midval = iArray[mid];
			if (aElement < midval)
				hi = mid;
			else if (aElement > midval)
				lo = mid + 1;
			else return mid;
		}
		// lo is never negative, so ~lo is at most -1. A miss can't be confused with a hit at index
		// 0.
		return ~lo;
	}	
	   
	/**
	 * Return element from array.
	 */
	public int elementAt(int aIndex) {
		// Valid indices are 0 to size()-1.
		return iArray[aIndex];
	}
	
	/**
	 * Sort the array.
	 */
	public boolean sort() {
		try {
			// An empty set passes r = -1, so QuickSort does nothing. Any exception makes sort()
			// return false instead of propagating.
			QuickSort(iArray,0,iSize-1);
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	/*
	  sort an array of integers in ascending order - quicksort method 
	*/
	private void QuickSort(int S[], int l, int r) throws Exception {
	 // S is the array of integers to be sorted.
	 // l is the lower search bound.
	 // r is the upper search bound.
	 int i=l;
	 int j=r;
	 if (r>l) {
	  int pivot = S[(l+r)/2];
	 
	  /* partition */
	  while (i<=j) {
		while (i<r && S[i]<pivot) i++; 
		while (j>l && S[j]>pivot) j--;
		// Entries equal to the pivot are swapped too, which keeps both partitions shrinking when
		// ids repeat.
		if (i<=j) {
			swap(S,i,j);
			i++; j--;
		}
	  }
	 
	  if (l<j) QuickSort(S,l,j);
	  if (i<r) QuickSort(S,i,r);
	 }
	 
	} 

	/*
	  Swap two values in a given array
	*/
	private void swap(int S[], int i, int j) {
		int tmp;
		tmp = S[i];
		S[i] = S[j];
		S[j] = tmp;
	}


}
