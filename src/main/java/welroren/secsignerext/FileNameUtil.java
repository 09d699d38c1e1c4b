package welroren.secsignerext;

import java.text.Normalizer;

/**
 * Operations on file names and paths. The extension is the part of the last
 * path element from its last dot on, e.g. ".pdf" of "/tmp/a.b/doc.pdf"; a
 * leading dot (".profile") is no extension.
 */
public class FileNameUtil {

	/** Return the position of the extension's dot in a name, -1 if it has none. */
	private static int extensionDot(String name) {
		int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		int dot = name.lastIndexOf('.');
		return dot > sep + 1 ? dot : -1;
	}

	/** Return the extension of a file name, including its dot.
	 * 
	 * @param name the file name or path, may be null.
	 * @return the extension, e.g. ".pdf", "" if the name has none, null if name
	 * is null.
	 */
	public static String getExtension(String name) {
		if (null == name) {
			return null;
		}
		int dot = extensionDot(name);
		return dot < 0 ? "" : name.substring(dot);
	}

	/** Return a file name without its extension.
	 * 
	 * @param name the file name or path, may be null.
	 * @return the name without the extension, the name itself if it has none,
	 * null if name is null.
	 */
	public static String removeExtension(String name) {
		if (null == name) {
			return null;
		}
		int dot = extensionDot(name);
		return dot < 0 ? name : name.substring(0, dot);
	}

	/** Return a file name without its extension, or null if it has none.
	 * 
	 * @param name the file name or path, may be null.
	 * @return the name without the extension; null if name is null or has no
	 * extension.
	 */
	public static String stripExtension(String name) {
		if (null == name) {
			return null;
		}
		int dot = extensionDot(name);
		return dot < 0 ? null : name.substring(0, dot);
	}

	/** Insert a suffix into a file name before its extension, e.g.
	 * "doc.pdf" and "-2" give "doc-2.pdf".
	 * 
	 * @param name the file name or path.
	 * @param suffix the suffix to insert.
	 * @return the name with the suffix before the extension, or appended if the
	 * name has no extension.
	 */
	public static String insertSuffix(String name, String suffix) {
		if (null == name) {
			return suffix;
		}
		if (null == suffix) {
			return name;
		}
		int dot = extensionDot(name);
		return dot < 0 ? name + suffix : name.substring(0, dot) + suffix + name.substring(dot);
	}

	/** Return the last element of a path or URL (without query or fragment).
	 * 
	 * @param pathOrUrl a file path or URL, may be null.
	 * @return the file name, null if pathOrUrl is null or ends with a separator.
	 */
	public static String extractFileName(String pathOrUrl) {
		if (null == pathOrUrl) {
			return null;
		}
		String s = pathOrUrl;
		if (s.indexOf("://") > 0) {
			int cut = s.indexOf('?');
			if (cut >= 0) {
				s = s.substring(0, cut);
			}
			cut = s.indexOf('#');
			if (cut >= 0) {
				s = s.substring(0, cut);
			}
		}
		int sep = Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\'));
		String name = s.substring(sep + 1);
		return name.length() == 0 ? null : name;
	}

	/** Normalize a file name: Unicode NFC (file systems such as macOS' hand out
	 * decomposed names) and characters that are not allowed in file names on
	 * common systems (control characters, \ / : * ? " &lt; &gt; |) replaced by '_'.
	 * 
	 * @param name the file name, may be null.
	 * @return the normalized name, null if name is null.
	 */
	public static String normalize(String name) {
		if (null == name) {
			return null;
		}
		String n = Normalizer.normalize(name, Normalizer.Form.NFC);
		StringBuilder sb = new StringBuilder(n.length());
		for (int i = 0; i < n.length(); i++) {
			char c = n.charAt(i);
			if (c < 0x20 || c == 0x7F || "\\/:*?\"<>|".indexOf(c) >= 0) {
				sb.append('_');
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
