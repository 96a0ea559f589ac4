/*
 * Keeps named groups of components in insertion order, each tagged with a fragment ID taken from
 * its position. Callers can then collect every component of a given type across all groups.
 */
package com.lanvalix.cust.io.html;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class HtmlNamedContainer implements HtmlComponent {
	
	protected static class Subpanel {
		HtmlComponent[] m_component;
		String m_htmlID;
		Subpanel (String htmlID, HtmlComponent... component) {
			m_htmlID=htmlID;
			m_component=component;
		}
	}

	protected Map<String,Subpanel> m_tabs = new LinkedHashMap<String,Subpanel>();

	public void addComponent (String name, HtmlComponent... component) {
		// A name may be registered again only when the new array holds the very same instances,
		// compared by reference, in the same order; any other repeat throws.
		Subpanel oldComponent = m_tabs.get(name);
		if (oldComponent!=null) {
			if (isEquals(component, oldComponent.m_component)) {
				//it's the same
				return;
			} else {
				throw new IllegalArgumentException("the section name \""+name+"\" is already registered");
			}
		}
		// IDs follow the insertion count, so the first name gets "fragment-0" and the third
		// "fragment-2".
		String tabID="fragment-"+m_tabs.size();
		m_tabs.put(name, new Subpanel (tabID, component));
	}
	
	private <T> boolean isEquals (T[] array1, T[] array2) {
		if (array1.length!=array2.length) {return false;}
		for (int i=0; i<array1.length; i++) {
			if (array1[i]!=array2[i]) {return false;}
		}
		return true;
	}
	
	public <X extends HtmlComponent> List<X> getComponents (Class<X> componentType) {
		List<X> returnValue = new ArrayList<X>();
		for (Subpanel subpanel : m_tabs.values()) {
			for (HtmlComponent c : subpanel.m_component) {
				// The cast is guarded by isInstance, and results follow group insertion order,
				// then array order within each group.
				if (componentType.isInstance(c)) {
					returnValue.add((X) c);
				}
			}
		}
		
		return returnValue;
	}
}
