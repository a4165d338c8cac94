package com.galtenor.open;

/**
 * Keeps the background service alive while work is pending: every add() is matched by a
 * remove(), and every addMsg() by a removeMsg() with the same object class and message number.
 */
public interface BusyManager {
	void add(Object o);

	void remove(Object o);

	void addMsg(Object o, int msg);

	void removeMsg(Object o, int msg);
}
