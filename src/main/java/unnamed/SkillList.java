package unnamed;

/**
 * A growable list of objects (skills, items or queued sounds) that may also hold empty slots.
 */
public final class SkillList
{
	private Object[] elements = new Object[8];
	public int count;
	/** The shortcut column the list is edited at. */
	public int column;

	public SkillList()
	{
	}

	public SkillList(int size)
	{
		setSize(size);
	}

	public final void add(Object element)
	{
		// setSize grows the array as needed; the new last slot then takes the element.
		setSize(count + 1);
		elements[count - 1] = element;
	}

	public final Object get(int index)
	{
		// An index at or past count gives null, the same as an empty slot, instead of throwing.
		return index < count ? elements[index] : null;
	}

	public final void setAt(Object element, int index)
	{
		if (index >= count)
		{
			setSize(index + 1);
		}
		elements[index] = element;
	}

	public final void removeAt(int index)
	{
		System.arraycopy(elements, index + 1, elements, index, count - index - 1);
		elements[--count] = null;
	}

	/**
	 * New slots are empty (null).
	 */
	public final void setSize(int size)
	{
		if (size > elements.length)
		{
			// Twice the asked size, so repeated adds seldom copy; only the first count entries are
			// carried over.
			Object[] grown = new Object[size * 2];
			System.arraycopy(elements, 0, grown, 0, count);
			elements = grown;
		}
		// Shrinking nulls the dropped slots so they keep no references.
		for (int i = size; i < count; i++)
		{
			elements[i] = null;
		}
		count = size;
	}

	public final void clear()
	{
		setSize(0);
	}

	public final boolean isEmpty()
	{
		return count == 0;
	}
}
