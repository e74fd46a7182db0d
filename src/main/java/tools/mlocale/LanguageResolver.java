/*
 * Loads a table of language names and codes from the langs.txt resource beside this class into one
 * shared map, used to turn a spreadsheet header into a language code.
 */
package tools.mlocale;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class LanguageResolver {
	
	private static LanguageResolver instance;
	public static LanguageResolver getInstance() {
		if (instance == null) {
			instance = new LanguageResolver();
		}
		return instance;
	}
	
	private Map<String,String> languageCodes = new HashMap<String, String>();
	
	private LanguageResolver() {
		URL resource = this.getClass().getResource("langs.txt");
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(resource.openStream()))) {
			String line;
			while ((line = reader.readLine()) != null) {
				StringTokenizer fields = new StringTokenizer(line,"\t");
				// The first tab field lists names split on ';' and the second is the code; each
				// name maps to that code, and a later line wins for a repeated name.
				final StringTokenizer names = new StringTokenizer(fields.nextToken(),";");
				final String code = fields.nextToken().trim().toLowerCase();
				while (names.hasMoreTokens()) {
					final String name = names.nextToken().trim().toLowerCase();
					languageCodes.put(name,code);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public String resolveCode(String name) {
		// Matching is exact, so callers trim and lowercase the name first; an unknown name gives
		// null.
		return languageCodes.get(name);
	}
}
