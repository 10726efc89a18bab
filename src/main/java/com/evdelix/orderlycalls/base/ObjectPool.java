package com.evdelix.orderlycalls.base;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ObjectPool is intended to minimize object continuous recreation.  It
 * tracks used objects and allows them to be reused to requesters.
 */
public class ObjectPool {
	static Logger log = Logger.getLogger("com.evdelix.orderlycalls.base.ObjectPool");
	/**
	 * Maps a class name to a list of freed instances. A list is created on the first free of that
	 * class.
	 */
	static HashMap pool = new HashMap();

	/**
	 * Attempt to find a reusable object in the pool before
	 * creating a new object.
	 * @param c The class that we are looking for an instance of.
	 * @return An instance of the Class c, either reused or created.
	 */
	public static Object getInstance(Class c) {
		Object o = find(c);
		if (o == null) {
			try {
				log.fine("Creating new "+c);
				// Needs an accessible no-arg constructor. On failure the error is logged and null
				// is returned.
				o = c.newInstance();
			} catch (Exception e) {
				log.log(Level.SEVERE, "Could not instantiate requested class: "+c, e);
			}
		}
		return o;
	}
	
	/**
	 * Attempt to find an instance of the given Class in the object pool.  If
	 * one cannot be found return null.
	 * @param c The Class that we are looking for.
	 * @return The Object if a reusable one was found, or null.
	 */
	public static Object find(Class c) {
		String name = c.getName();
		LinkedList list = null;
		synchronized (pool) {
			list = (LinkedList)pool.get(name);
		}
		Object o = null;
		if (list != null && list.size() != 0)
		{
			log.fine("Reusing "+name);
			synchronized (list) {
				// Another thread may have taken the last one since the check above.
				if (list.size() != 0) o = list.removeFirst();
			}
			return o;
		}
		return null;
	}

	/**
	 * Object state is not reset here; the next user gets it as it was left. Freeing the same
	 * object twice lists it twice.
	 */
	public static void free(Object o) {
		Class c = o.getClass();
		String name = c.getName();
		LinkedList list = null;
		synchronized (pool) {
			list = (LinkedList)pool.get(name);
		}
		if (list == null) {
			list = new LinkedList();
			synchronized(pool) {
				pool.put(name, list);
			}
		}
		synchronized (list) {
			list.add(o);
		}
	}
}
