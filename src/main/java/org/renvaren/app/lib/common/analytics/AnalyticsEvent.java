/*
 * An event name with parameters kept in insertion order.
 */
package org.renvaren.app.lib.common.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class AnalyticsEvent
{
	private String name = "";
	/**
	 * Keeps params in the order added; a repeated key replaces its value but keeps its place.
	 */
	private final Map<String, String> params = new LinkedHashMap<String, String>();

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public AnalyticsEvent addParam(String key, String value)
	{
		params.put(key, value);
		// Returns this so that calls can be chained.
		return this;
	}

	public Map<String, String> getParams()
	{
		return params;
	}
}
