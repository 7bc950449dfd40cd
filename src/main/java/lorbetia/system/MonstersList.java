/*
 * Monster definitions read from a text stream and kept by upper-cased name, so lookups ignore
 * case. Loading reads a name and then its definition, repeating until an empty or missing name,
 * and then links parents across the whole table.
 */
package lorbetia.system;

import lorbetia.MyImage;
import lorbetia.io.FileInputEx;
import lorbetia.io.Saver;

import java.io.IOException;
import java.util.Hashtable;

public class MonstersList extends Saver {

	public static class MonsterDef extends BAtom {

		final MonstersList owner;

		public MonsterDef(final MonstersList list, final FileInputEx file, final String name) throws IOException {
			super(file, name);
			owner = list;
		}

		/**
		 * Picks a random value from countMin to countMax inclusive. With min 2 and max 5 the
		 * spread is 3, and nextInt(4) adds 0 to 3. A max below the min clamps the spread to 0, so
		 * countMin is returned.
		 */
		public int getCount() {
			int min = params.getValueInt("countMin", 1);
			final int cnt = Math.max(0, params.getValueInt("countMax", 0) - min);
			min += MyImage.rnd.nextInt(cnt + 1);
			return min;
		}

		/**
		 * Uses the same inclusive range rule with defLinesMin and defLinesMax.
		 */
		public int getDefLines() {
			int min = params.getValueInt("defLinesMin", 1);
			final int cnt = Math.max(0, params.getValueInt("defLinesMax", 0) - min);
			min += MyImage.rnd.nextInt(cnt + 1);
			return min;
		}
	}

	public Hashtable list = new Hashtable();

	public void put(final MonsterDef monster) {
		list.put(monster.name.toUpperCase(), monster);
	}

	public MonsterDef get(final String name) {
		return (MonsterDef) list.get(name.toUpperCase());
	}

	public void clear() {
		list.clear();
	}

	public MonstersList() {
		super("monster definitions");
	}

	@Override
	public void loadFromStream(final FileInputEx file) throws IOException {
		for (String s = file.readTextString(); (s != null) && (s.length() != 0);) {
			put(new MonsterDef(this, file, s));
			s = file.readTextString();
		}
		BAtom.setParents(list);
	}
}
