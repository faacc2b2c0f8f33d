/*
 * Holds one skill's name, stats and level. A skill is copied from a template in
 * GameCanvas.skillTable, cloned with copy(), or left at its defaults. The level, from 1 up to 4
 * through levelUp, selects which of stat1 to stat4 getStat returns. draw renders the skill's icon
 * from image 34.
 */
package unnamed;

public final class SkillData
{
	public int index = -1;
	public String name = "";
	public String description = "";
	public byte iconIndex;
	public short range;
	public short power;
	public short cooldown;
	public short mpCost;
	public short exp;
	public short hitRate;
	public short dodge;
	public short critRate;
	public short damage;
	public short defense;
	public short level = 1;
	public short stat4;
	public short stat1;
	public short stat2;
	public short stat3;
	public short requiredLevel;
	public short energyRestore;
	public short spawnCount;
	public short actorType;
	public short actorVariant;
	public short target2;

	/**
	 * Starts with index -1, level 1, empty strings and zero for the other numbers.
	 */
	public SkillData()
	{
	}
	public SkillData(final int index)
	{
		// Copies the template at this index in GameCanvas.skillTable; later changes to this copy
		// do not change the template.
		final SkillData skill = GameCanvas.skillTable[index];
		this.index = skill.index;
		name = skill.name;
		description = skill.description;
		iconIndex = skill.iconIndex;
		range = skill.range;
		power = skill.power;
		cooldown = skill.cooldown;
		mpCost = skill.mpCost;
		exp = skill.exp;
		hitRate = skill.hitRate;
		dodge = skill.dodge;
		critRate = skill.critRate;
		damage = skill.damage;
		defense = skill.defense;
		level = skill.level;
		stat4 = skill.stat4;
		stat1 = skill.stat1;
		stat2 = skill.stat2;
		stat3 = skill.stat3;
		requiredLevel = skill.requiredLevel;
		energyRestore = skill.energyRestore;
		spawnCount = skill.spawnCount;
		actorType = skill.actorType;
		actorVariant = skill.actorVariant;
		target2 = skill.target2;

	}

	/**
	 * Levels 1, 2 and 3 map to stat1, stat2 and stat3. Level 4, or any other value, returns stat4.
	 */
	public final int getStat()
	{
		switch(level)
		{
			case 1:
				return stat1;
			case 2:
				return stat2;
			case 3:
				return stat3;
			default:
				return stat4;
		}
	}
	/**
	 * While the level is below 4, raises it by one, adds 100 to exp and returns true. For example,
	 * level 3 with exp 50 becomes level 4 with exp 150. At level 4 or above nothing changes and
	 * false is returned.
	 */
	public final boolean levelUp()
	{
		if(this.level < 4)
		{
			level++;
			exp += 100;
			return true;
		}
		return false;
	}

	/**
	 * Every field is a primitive or string, so the clone shares no mutable state with this skill.
	 */
	public final SkillData copy()
	{
		final SkillData newSkill = new SkillData();
		newSkill.index = index;
		newSkill.name = name;
		newSkill.description = description;
		newSkill.iconIndex = iconIndex;
		newSkill.range = range;
		newSkill.power = power;
		newSkill.cooldown = cooldown;
		newSkill.mpCost = mpCost;
		newSkill.exp = exp;
		newSkill.hitRate = hitRate;
		newSkill.dodge = dodge;
		newSkill.critRate = critRate;
		newSkill.damage = damage;
		newSkill.defense = defense;
		newSkill.level = level;
		newSkill.stat4 = stat4;
		newSkill.stat1 = stat1;
		newSkill.stat2 = stat2;
		newSkill.stat3 = stat3;
		newSkill.requiredLevel = requiredLevel;
		newSkill.energyRestore = energyRestore;
		newSkill.spawnCount = spawnCount;
		newSkill.actorType = actorType;
		newSkill.actorVariant = actorVariant;
		newSkill.target2 = target2;

		return newSkill;
	}

	/**
	 * Passes iconIndex and a 39 by 29 region to Painter.drawFrame, with image 34 as the sheet.
	 */
	public final void draw(final Painter painter, final int x, final int y)
	{
		painter.drawFrame( iconIndex, GameCanvas.getImage(34), x , y, 0,0,39,29);
	}
}
