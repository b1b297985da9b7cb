package com.google.gsa;

/**
 * A variable of a web process: its name, its value, the regular expression that console input
 * must match (empty: any), whether it is protected, and the data an InputProvider read for it
 */
public class Variable
{
	private String name = null;
	private String value = null;
	private String type = null;
	private boolean isProtected = false;
	private StringBuffer data = new StringBuffer();

	public Variable(String name, String value, String type)
	{
		this.name = name;
		this.value = value;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public boolean isProtected() {
		return isProtected;
	}

	public void setProtected(boolean isProtected) {
		this.isProtected = isProtected;
	}

	public StringBuffer getData() {
		return data;
	}

	public void setData(StringBuffer data) {
		this.data = data;
	}
}
