/*
 * Holds one item's name, description and stats, with -1 as the default id, type and upgrade id. An
 * item is built empty, copied from a template in GameCanvas.items, or cloned with copy(). All
 * fields are primitives or strings, so a copy shares no mutable state with its source. The type
 * field decides whether the item is equippable and which icon sheet draws it.
 */
package unnamed;

public final class Item
{
	public String name = "";
	public String description = "";
	public short itemId = -1;
	public short iconIndex;
	public short type = -1;
	public short price;
	public short weight;
	public short sellPrice;
	public short power;
	public short defense;
	public short speed;
	public short luck;
	public short crit;
	public short count = 1;
	public short tier;
	public short extra;
	public short attack;
	public short magic;
	public short hp;
	public short mp;
	public short rank;
	public short upgradeId = -1;
	public boolean equipped;
	public short requiredLevel;
	public short strength;
	public short vitality;
	public short spirit;
	public short bonusPoints;
	public short levelBonus;
	public short value;
	public short agility;
	public short slotType;


	/**
	 * Leaves every field at its default: empty strings, -1 id, type and upgrade id, count 1, and
	 * zero for the rest.
	 */
	public Item()
	{
	}
	/**
	 * Copies the template at this index in GameCanvas.items, including its count and equipped
	 * state.
	 */
	public Item(final int index)
	{
		final Item c = GameCanvas.items[index];
		name = c.name;
		description = c.description;
		itemId = c.itemId;
		iconIndex = c.iconIndex;
		type = c.type;
		price = c.price;
		weight = c.weight;
		sellPrice = c.sellPrice;
		power = c.power;
		defense = c.defense;
		speed = c.speed;
		luck = c.luck;
		crit = c.crit;
		tier = c.tier;
		extra = c.extra;
		count = c.count;
		attack = c.attack;
		magic = c.magic;
		hp = c.hp;
		mp = c.mp;
		rank = c.rank;
		upgradeId = c.upgradeId;
		equipped = c.equipped;
		requiredLevel = c.requiredLevel;
		strength = c.strength;
		vitality = c.vitality;
		spirit = c.spirit;
		bonusPoints = c.bonusPoints;
		levelBonus = c.levelBonus;
		value = c.value;
		agility = c.agility;
		slotType = c.slotType;
	}

	public final Item copy()
	{
		final Item out = new Item();
		out.name = name;
		out.description = description;
		out.itemId = itemId;
		out.iconIndex = iconIndex;
		out.type = type;
		out.price = price;
		out.weight = weight;
		out.sellPrice = sellPrice;
		out.power = power;
		out.defense = defense;
		out.speed = speed;
		out.luck = luck;
		out.crit = crit;
		out.tier = tier;
		out.extra = extra;
		out.count = count;
		out.attack = attack;
		out.magic = magic;
		out.hp = hp;
		out.mp = mp;
		out.rank = rank;
		out.upgradeId = upgradeId;
		out.equipped = equipped;
		out.requiredLevel = requiredLevel;
		out.strength = strength;
		out.vitality = vitality;
		out.spirit = spirit;
		out.bonusPoints = bonusPoints;
		out.levelBonus = levelBonus;
		out.value = value;
		out.agility = agility;
		out.slotType = slotType;
		return out;
	}

	/**
	 * Builds a debug line. For example, id 5, name Sword, type 1, count 1 and upgrade id -1 give
	 * "5  Sword type 1 count 1 upgradeID -1".
	 */
	public final String toString()
	{
		return new StringBuffer().append(itemId).append("  ").append(name).append(" type ").append(type).append(" count ").append(count).append(" upgradeID ").append(upgradeId).toString();
	}

	/**
	 * Only types 0 and 6 are rejected, so any other value, including the default -1, counts as
	 * equippable.
	 */
	public final boolean isEquippable()
	{
		if(type == 0 || type == 6)
		{
			return false;
		}

		return true;
	}

	/**
	 * Types 0 to 5 each pick their own sheet, images 17 to 22, and pass iconIndex with a width by
	 * 29 region to Painter.drawFrame. Any other type, such as 6 or -1, draws nothing.
	 */
	public final void drawIcon(final Painter p, final int x, final int y, final int width)
	{
		if(type == 0)
		{
			p.drawFrame(iconIndex, GameCanvas.getImage(17), x, y, 0,0,width,29);
		}
		else if(type == 1)
		{
			p.drawFrame(iconIndex, GameCanvas.getImage(18), x, y, 0,0,width,29);
		}
		else if(type == 2)
		{
			p.drawFrame(iconIndex, GameCanvas.getImage(19), x, y, 0,0,width,29);
		}
		else if(type == 3)
		{
			p.drawFrame(iconIndex, GameCanvas.getImage(20), x, y, 0,0,width,29);
		}
		else if(type == 4)
		{
			p.drawFrame(iconIndex, GameCanvas.getImage(21), x, y, 0,0,width,29);
		}
		else if(type == 5)
		{
			p.drawFrame(iconIndex, GameCanvas.getImage(22), x, y, 0,0,width,29);
		}
	}


}
