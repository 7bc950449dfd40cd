package lorbetia;

import lorbetia.system.Item;
import lorbetia.visual.Layer;

public class Locks extends Layer {
	public class Picks {
		public void setPicker(Item item) {
		}
	}

	public Picks picks = new Picks();

	public boolean startLock(String keyName, String key, String keyId, int lockDeep, int lockLevel,
			int lockStuck, int trapLevel, int doorStuck, String id) {
		return true;
	}

	public boolean tryUnlock(Item item) {
		return false;
	}

	public int addJam(int n) {
		return 0;
	}

	public int getJam() {
		return 0;
	}

	public int setJam(int n) {
		return 0;
	}

	public boolean mapHas(char c) {
		return false;
	}

	public void mapSet(char c) {
	}

	public void mapUnSet(char c) {
	}

	public void initButState() {
	}

	public void onTicker() {
	}
}
