/*
 * Holds key/message pairs in insertion order and looks them up by exact key. `add` ignores null
 * keys or messages. `getMessage` scans linearly and returns the first matching pair, so with
 * duplicate keys the earliest one wins. Errors are reported in Japanese when the JVM default
 * language is Japanese.
 */
package odir;

import java.util.ArrayList;
import java.util.Locale;

public class	StringObject {
	/**
	 * `keys` and `messages` are parallel lists: the message for `keys[i]` is `messages[i]`. `add`
	 * keeps the two aligned by appending to both or to neither.
	 */
	private ArrayList		keys;
	private ArrayList	messages;
	private	static	final	String	ENTRY_NOT_FOUND_STRINGOBJECT="Entry Not found in StringObject.";
	private	static	final	String	PARAMETER_ERROR_STRINGOBJECT="Parameter Error in StringObject.";
	private	static	final	String	ENTRY_NOT_FOUND_STRINGOBJECT_JAPANESE="エントリが見つかりませんでした。";
	private	static	final	String	PARAMETER_ERROR_STRINGOBJECT_JAPANESE="StringObjectの中でパラメータ異常が発生しました。";

	public	StringObject() {
		keys=new ArrayList();
		messages=new ArrayList();

		return;
	}

	public void add(String key,String message) {
		if((key==null)||(message==null)) return;

		keys.add(key);
		messages.add(message);

		return;
	}

	private String getDefaultLanguage() {
		return Locale.getDefault().getISO3Language();
	}

	/**
	 * A null key and a key that is not found both throw. The language of the error text follows
	 * the JVM default locale, not the language forced in `MessageResource`.
	 */
	public String getMessage(String key) throws Exception {
		String	id;

		if(key==null) {
			if(getDefaultLanguage().compareTo(Locale.JAPANESE.getISO3Language())==0) throw new DirectoryServerException(PARAMETER_ERROR_STRINGOBJECT_JAPANESE);
			else throw new DirectoryServerException(PARAMETER_ERROR_STRINGOBJECT);
		}

		for(int i=0;i<keys.size();i++) {
			id=(String)keys.get(i);
			if(id.compareTo(key)==0) {
				return (String)messages.get(i);
			}
		}

		if(getDefaultLanguage().compareTo(Locale.JAPANESE.getISO3Language())==0) throw new DirectoryServerException(ENTRY_NOT_FOUND_STRINGOBJECT_JAPANESE);
		else throw new DirectoryServerException(ENTRY_NOT_FOUND_STRINGOBJECT);
	}

	/**
	 * Counts pairs, including pairs that share a key.
	 */
	public int size() {
		return keys.size();
	}
}
