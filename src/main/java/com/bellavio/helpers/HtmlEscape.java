package com.bellavio.helpers;

/**
 * Escaping of plain text for HTML rendering in Swing components.
 */
public final class HtmlEscape
{
	private HtmlEscape()
	{
	}

	/**
	 * Escapes text to follow "&lt;html&gt;" in a JLabel: &amp;, &lt;, &gt; and quotes become
	 * entities, and each line break (\n, \r\n or \r) becomes &lt;br&gt; so it stays visible. Null
	 * gives "".
	 */
	public static String sanitizeForLabel(String text)
	{
		if (text == null)
			return "";

		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			case '\r':
				// \r\n counts as one line break.
				if (i + 1 < text.length() && text.charAt(i + 1) == '\n')
					i++;
				sb.append("<br>");
				break;
			case '\n':
				sb.append("<br>");
				break;
			default:
				sb.append(c);
				break;
			}
		}
		return sb.toString();
	}
}
