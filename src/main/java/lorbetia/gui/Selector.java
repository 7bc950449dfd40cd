package lorbetia.gui;

import lorbetia.system.Item;
import lorbetia.system.Person;
import lorbetia.system.Spell;

public class Selector {
	public Spell selectSpell(String caption, Person who, boolean canChange) {
		return null;
	}

	public Item selectItem(String caption, Person who, boolean canChange) {
		return null;
	}

	public Person selectPerson(String caption, Person who) {
		return null;
	}
}
