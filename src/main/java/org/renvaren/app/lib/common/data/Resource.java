/*
 * Describes a resource by its path and type, with an optional alternate path and its loaded
 * content.
 */
package org.renvaren.app.lib.common.data;

public class Resource
{
	private final String path;
	private String alternatePath = "";
	private final ResourceType type;
	/**
	 * Empty until setContent is called.
	 */
	private String content = "";

	public Resource(String path, ResourceType type)
	{
		this.path = path;
		this.type = type;
	}

	public String getPath()
	{
		return path;
	}

	public boolean hasAlternatePath()
	{
		// An empty alternate path counts as none; the field starts empty.
		return alternatePath.length() > 0;
	}

	public String getAlternatePath()
	{
		return alternatePath;
	}

	public void setAlternatePath(String alternatePath)
	{
		this.alternatePath = alternatePath;
	}

	public ResourceType getType()
	{
		return type;
	}

	public String getContent()
	{
		return content;
	}

	public void setContent(String content)
	{
		this.content = content;
	}
}
