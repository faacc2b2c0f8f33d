package unnamed;

/**
 * A list of items with a cursor and a scroll window for the menus. Items with the same id share
 * one entry whose count is the number held.
 */
public final class ItemList
{
	public Item[] items;
	public int count;
	public int cursor;
	public int scrollOffset;
	public int visibleRows = 5;
	/** Set while the screen that shows the list has its focus on the list. */
	public boolean focused;

	public ItemList()
	{
		items = new Item[8];
	}

	/**
	 * A fixed list of slots, each holding an empty item (id -1).
	 */
	public ItemList(int slots)
	{
		items = new Item[slots];
		for (int i = 0; i < slots; i++)
		{
			items[i] = new Item();
		}
		count = slots;
	}

	public final void add(Item item)
	{
		// A duplicate id only adds to the count of the existing entry; the passed item itself is
		// not stored.
		int index = indexOfId(item.itemId);
		if (index != -1)
		{
			items[index].count += item.count;
			return;
		}
		if (count == items.length)
		{
			// count * 2 + 1 still grows an array of length 0.
			Item[] grown = new Item[count * 2 + 1];
			System.arraycopy(items, 0, grown, 0, count);
			items = grown;
		}
		items[count++] = item;
	}

	public final void addNewItem(short itemId)
	{
		add(new Item(itemId));
	}

	/**
	 * Takes one unit of the item away; the entry goes when its last unit does.
	 */
	public final void remove(Item item)
	{
		int index = indexOfId(item.itemId);
		if (index == -1)
		{
			return;
		}
		if (items[index].count > 1)
		{
			items[index].count--;
			return;
		}
		// Shifts the later entries down over the removed one and clears the freed last slot.
		System.arraycopy(items, index + 1, items, index, count - index - 1);
		items[--count] = null;
		// Keeps the cursor on a real entry; on an emptied list it stays at 0.
		if (cursor >= count && cursor > 0)
		{
			setCursor(count - 1);
		}
	}

	public final void setAt(Item item, int index)
	{
		items[index] = item;
	}

	public final void clear()
	{
		count = 0;
		cursor = 0;
		scrollOffset = 0;
	}

	public final boolean isEmpty()
	{
		return count == 0;
	}

	public final Item current()
	{
		// Null on an empty list.
		return count == 0 ? null : items[cursor];
	}

	public final int indexOfId(int itemId)
	{
		for (int i = 0; i < count; i++)
		{
			if (items[i].itemId == itemId)
			{
				return i;
			}
		}
		return -1;
	}

	public final Item findById(short itemId)
	{
		int index = indexOfId(itemId);
		return index == -1 ? null : items[index];
	}

	public final ItemList filterByType(int type)
	{
		ItemList list = new ItemList();
		for (int i = 0; i < count; i++)
		{
			if (items[i].type == type)
			{
				// The filtered list holds the same Item objects, so a count changed through it
				// changes here too.
				list.add(items[i]);
			}
		}
		return list;
	}

	/**
	 * The items that can be equipped, the only ones an upgrade applies to.
	 */
	public final ItemList filterAvailable()
	{
		ItemList list = new ItemList();
		for (int i = 0; i < count; i++)
		{
			if (items[i].isEquippable())
			{
				list.add(items[i]);
			}
		}
		return list;
	}

	/**
	 * The window restarts at the top, then moves just far enough to show the cursor.
	 */
	public final void setScroll(int cursor, int visibleRows, int rowHeight)
	{
		this.visibleRows = visibleRows;
		scrollOffset = 0;
		setCursor(cursor);
	}

	public final void setCursor(int cursor)
	{
		this.cursor = cursor;
		if (cursor < scrollOffset)
		{
			scrollOffset = cursor;
		}
		else if (cursor >= scrollOffset + visibleRows)
		{
			// Puts the cursor on the last visible row: cursor 7 with 5 rows gives offset 3.
			scrollOffset = cursor - visibleRows + 1;
		}
	}

	/**
	 * Moves the cursor with up and down; true when it moved.
	 */
	public final boolean moveCursor()
	{
		// Up is tested first, so with both keys pressed only up moves; the cursor never wraps.
		if (GameScreen.isKeyPressed(4) && cursor > 0)
		{
			setCursor(cursor - 1);
			return true;
		}
		if (GameScreen.isKeyPressed(8) && cursor + 1 < count)
		{
			setCursor(cursor + 1);
			return true;
		}
		return false;
	}
}
