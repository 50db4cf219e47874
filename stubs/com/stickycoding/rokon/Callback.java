// Stand-in for the Rokon 2D engine (com.stickycoding.rokon), without drawing: a scene method to call
// by name when a sprite's move or rotation ends.
package com.stickycoding.rokon;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Callback {

	private final String m_strMethodName;
	private final Object[] m_arrParam;

	public Callback(String strMethodName) {
		m_strMethodName = strMethodName;
		m_arrParam = new Object[0];
	}

	public Callback(String strMethodName, Object param) {
		m_strMethodName = strMethodName;
		m_arrParam = new Object[] { param };
	}

	/**
	 * Calls the method of that name and parameter count on the target, private ones included;
	 * an Integer fits an int parameter. Without such a method nothing happens.
	 */
	void invoke(Object target) {
		for(Class<?> cls = target == null ? null : target.getClass(); cls != null; cls = cls.getSuperclass()) {
			for(Method method : cls.getDeclaredMethods()) {
				if(!method.getName().equals(m_strMethodName) || method.getParameterCount() != m_arrParam.length)
					continue;
				method.setAccessible(true);
				try {
					method.invoke(target, m_arrParam);
					return;
				} catch (IllegalArgumentException e) {
					// the parameter does not fit this method: look further
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				} catch (InvocationTargetException e) {
					throw new RuntimeException(e.getCause());
				}
			}
		}
	}
}
