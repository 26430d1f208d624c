/*
 * Describes one access point as a name, a host and a version, which defaults to 2. Instances
 * compare and hash by all three fields. appendTo writes the access point as a brace-delimited
 * record for a larger text report.
 */
package com.tm.netperform;

public class ApnInfo {

	private String name = "";

	private String host = "";

	private int version = 2;

	public void setName(String name) {
		this.name = name;
	}

	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		if (!(obj instanceof ApnInfo))
			return false;

		ApnInfo that = (ApnInfo) obj;
		// Two instances are equal only when name, host and version all match. hashCode mixes the
		// same three fields, so equal instances hash alike.
		return name.equals(that.name) && host.equals(that.host) && version == that.version;
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		int hash = 17 + name.hashCode();
		hash = 31 * hash + host.hashCode();
		hash = 13 * hash + version;
		return hash;
	}

	public void setVersion(int version) {
		this.version = version;
	}
	
	public void appendTo(StringBuilder sb, int index) {
		sb.append("APN").append(index).append("{");
		// Braces in the values become parentheses, so a stored value cannot close the record
		// early. A null name or host is written as empty text. For example, name "a{b}", host "h",
		// version 2 and index 0 give "APN0{a(b)|h|2}".
		final String nm = name != null ? name.replace("{", "(").replace("}",")") : "";
		final String hst = host != null ? host.replace("{", "(").replace("}",")") : "";
		sb.append(nm).append("|")
		.append(hst).append("|")
		.append(version).append("}");
	}
}
