/*
 * Keeps glyph ids and names in two maps that subclasses fill through addGlyph; unknown ids read
 * back as ".notdef".
 */
package app.font.glyph;

import java.util.HashMap;
import java.util.Map;

public abstract class GlyphNameTable {

	protected Map<Integer, String> glyphNames = new HashMap<Integer, String>();
	protected Map<String, Integer> glyphIds = new HashMap<String, Integer>();
	
	protected void addGlyph(int gid, String name) {
		glyphNames.put(gid, name);
		// A repeated name keeps only its latest id.
		glyphIds.put(name, gid);
	}
	
	public String getGlyphName(int gid) {
		String name = glyphNames.get(gid);
		return name != null ? name : ".notdef";
	}
}
