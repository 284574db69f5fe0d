/*
 * Loads localized message texts and formats from classes found on the class path, then looks them
 * up by key. All state is static, so the language and the loaded texts are shared across the whole
 * JVM. `setLanguage` clears both stores and calls `loadLocaleMessage`, which tries each class-path
 * entry in turn until one yields messages. `getMessage` returns the key itself when no text is
 * found, and `getFormattedMessage` builds a message from indexed elements or, without a usable
 * format, joins the elements in order.
 */
package odir;

import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;
import java.util.StringTokenizer;

public class MessageResource {
	/**
	 * Messages and formats are kept in separate stores with the same key scheme. Both are replaced
	 * together by `setLanguage` and by `setStringObject`.
	 */
	private static StringObject		string_object=null;
	private static StringObject		format_object=null;

	//Java default message
	private	static	final	String		ENTRY_NOT_FOUND_STRINGOBJECT_JAPANESE="エントリが見つかりませんでした。";

	private static final String		PARAMETER_ERROR_EXCEPTION_JAPANESE="パラメータ異常が発生しました。";
	private static final String		INITIALIZATION_ERROR_EXCEPTION_JAPANESE="初期化例外が発生しました。";
	private static final String		PARAMETER_ERROR_EXCEPTION="Parameter error exception";
	private static final String		INITIALIZATION_ERROR_EXCEPTION="Initialization error exception";

	/**
	 * When null, lookups fall back to the default locale's three-letter language code.
	 */
	private static String 			force_language=null;

	public	final	static	int	STRING_PAIR=2;
	public	final	static	int BUFFER_SIZE=4096;

	public	final	static	char		COMMENT_CHAR='#';
	public	final	static	char		SPACE_CHAR=' ';
	public	final	static	String		PACKAGE_NAME="odir";
	public	final	static	String		JAVA_CLASS_PATH="java.class.path";
	public	final	static	char		COMMENT_LINE='#';
	public	final	static	String		OBJECT_SEPARATOR="/";
	public	final	static	String		OBJECT_DOT_SEPARATOR=".";
	public 	final	static 	String		ADDRESS_SEPARATOR=".";
	public	final	static	String		QUERY_SEPARATOR="&";
	public	final	static	String		OPTION_SEPARATOR="?";
	public	final	static	String		QUERY_PARAMETER_SEPARATOR="=";
	public	final	static	String		MESSAGE_LIST_SEPARATOR="=";
	public  final   static  String          MESSAGE_SEPARATOR=" ";
	public	final	static	String		SUFFIX_SEPARATOR=".";
	public	final	static	String		DIRECTORY_SEPARATOR="/";
	public  final 	static 	String		LIBRARY_SEPARATOR=":";
	public	final	static	String		LINE_NUMBER_SEPARATOR=":";
	public	final	static	String		PARAMETER_SEPARATOR=",";
	public	final	static	String		VARIABLE_SEPARATOR="_";
	public	final	static	String		START_PARENTHESIS="(";
	public	final	static	String		END_PARENTHESIS=")";
	public	final	static	String		JAR_SUFFIX="jar";
	public	final	static	String		CLASS_SUFFIX="class";
	public	final	static	String		JAVA_SUFFIX="java";
	public	final	static	String		VARIABLE_SUFFIX="var";
	public	final	static	String		FILE_URL_PROTOCOL="file://";
	public  final	static	String		JAR_URL_PROTOCOL="jar:";
	public	final	static	String		JAR_URL_HEAD="jar:file:";
	public 	final	static 	String		JAR_URL_END="!/";
	public	final	static	String		EMPTY_MESSAGE="";
	/*-----------------------------------------static value--------------------------------------*/
	private static String			package_name=PACKAGE_NAME;
	//Parameter
	private static final String[]		pathlist={JAVA_CLASS_PATH};
	/**
	 * The public field with this name in a message class holds the format entries; the field named
	 * after the language holds the message texts.
	 */
	private static final String		format_field_name="format";

	private	static 	String			default_format="0";

	/**
	 * True once at least one message text is loaded. Formats alone do not count.
	 */
	public static boolean	checkMessage() {
		if((string_object!=null)&&(string_object.size()>0)) return true;
		else return false;
	}

	/**
	 * Installs stores built elsewhere without loading anything, and leaves the language unchanged.
	 */
	public static void setStringObject(StringObject	s,StringObject f) {
		string_object=s;
		format_object=f;

		return;
	}

	public static StringObject getStringObject() {
		return	string_object;
	}

	public static StringObject getFormatObject() {
		return	format_object;
	}

	/**
	 * Replacing both stores before loading means messages from an earlier language never mix with
	 * the new ones.
	 */
	public static void setLanguage(String lang) {
		force_language=lang;
		string_object=new StringObject();
		format_object=new StringObject();
		loadLocaleMessage();
		return;
	}

	public static String getLanguage() {
		return force_language;
	}

	/**
	 * Loads the message class for the current language from one class-path entry and adds its
	 * entries to the stores. For the language "eng" the class is `odir.odir_eng`: its public field
	 * `eng` supplies messages and its field `format` supplies formats. Both are read as `String[]`
	 * entries of the form key=text.
	 */
	private static boolean loadMessage(String path) throws Exception {
		URLClassLoader		loader;
		Class				cls;
		URL[]				urllist=new URL[1];
		URL					url;
		Object				obj;
		String				classname;
		String				packagename;
		Field[]				fieldlist;
		String				fieldname;
		String[]			message_list;
		String				message;
		String				format;

		// A null `string_object` means no store has been created yet, so nothing is loaded.
		if((path==null)||(string_object==null)) return false;

		fieldname=getLanguage();
		if(fieldname==null) fieldname=Locale.getDefault().getISO3Language();

		packagename=package_name+OBJECT_SEPARATOR+package_name+VARIABLE_SEPARATOR+fieldname;
		classname=package_name+OBJECT_DOT_SEPARATOR+package_name+VARIABLE_SEPARATOR+fieldname;

		// Entries containing ".jar" after their first character are opened as a jar URL; all
		// others are opened as file URLs.
		if(path.lastIndexOf(OBJECT_DOT_SEPARATOR+JAR_SUFFIX)>0) {
			message=new String(JAR_URL_HEAD+path+JAR_URL_END);
		}else message=new String(FILE_URL_PROTOCOL+path);

		try {
			url=new URL(message);
		}catch(Exception e) {
			return false;
		}

		urllist[0]=url;

		loader=new URLClassLoader(urllist);
		try {
			// The class is initialised on loading, so its static initialisers run. A class missing
			// from this entry simply makes the entry count as not loaded.
			cls=Class.forName(classname,true,loader);
		}catch(Exception e) {
			loader.close();
			return false;
		}

		try {
			// Needs an accessible no-argument constructor, because the message fields are read
			// from an instance.
			obj=cls.newInstance();
		}catch(Exception e) {
			loader.close();
			return false;
		}

		fieldlist=cls.getFields();

		for(int i=0;i<fieldlist.length;i++) {
			if(fieldlist[i].getName().compareTo(fieldname)==0) {
				message_list=(String[])fieldlist[i].get(obj);
				for(int j=0;j<message_list.length;j++) {
					message=message_list[j];
					// Only entries that split into exactly two parts are kept. For example, "a=b"
					// adds key a with text b, while "a=b=c" and "a=" are skipped, since `split`
					// drops trailing empty parts.
					String[] splitlist=message.split(MESSAGE_LIST_SEPARATOR);
					if(splitlist.length==STRING_PAIR) {
						string_object.add(splitlist[0],splitlist[1]);
					}
				}
			}else if(fieldlist[i].getName().compareTo(format_field_name)==0) {
				message_list=(String[])fieldlist[i].get(obj);
				for(int j=0;j<message_list.length;j++) {
					format=message_list[j];
					String[] splitlist=format.split(MESSAGE_LIST_SEPARATOR);
					if(splitlist.length==STRING_PAIR) {
						format_object.add(splitlist[0],splitlist[1]);
					}
				}
			}
		}

		loader.close();
		return false;
	}

	/**
	 * Compares three-letter language codes, so the forced language must be given in that form to
	 * match.
	 */
	private static boolean isJapanese() {
		String lang=getLanguage();

		if(lang==null) lang=Locale.getDefault().getISO3Language();

		if(lang.compareTo(Locale.JAPAN.getISO3Language())==0) return true;
		return false;
	}

	/**
	 * Empty or null keys and an empty message store each raise their own error. A key missing from
	 * the store raises a Japanese-language error when the language is Japanese; otherwise the
	 * store's own exception is rethrown.
	 */
	private static String searchMessage(String cause) throws Exception {
		if((cause==null)||(cause.length()==0)) {
			if(isJapanese()) throw new DirectoryServerException(PARAMETER_ERROR_EXCEPTION_JAPANESE);
			else throw new DirectoryServerException(PARAMETER_ERROR_EXCEPTION);
		}
		if((string_object==null)||(string_object.size()==0)) {
			if(isJapanese()) throw new DirectoryServerException(INITIALIZATION_ERROR_EXCEPTION_JAPANESE);
			else throw new DirectoryServerException(INITIALIZATION_ERROR_EXCEPTION);
		}

		try {
			return string_object.getMessage(cause);
		}catch(Exception e) {
			if(isJapanese()) throw new DirectoryServerException(ENTRY_NOT_FOUND_STRINGOBJECT_JAPANESE);
			else throw e;
		}
	}

	private static String getMessagePathList() {
		return System.getProperty(pathlist[0]);
	}


	/**
	 * Every failure falls back to returning the key, which is why the English key constants read
	 * as usable messages.
	 */
	public static String			getMessage(String cause) {
		try {
			return searchMessage(cause);
		}catch(Exception e) {
		}
		return	cause;
	}

	/**
	 * Returns at once when messages are already loaded, so repeated calls cost nothing. Otherwise
	 * it tries each class-path entry until one supplies messages or the entries run out, ignoring
	 * failures along the way.
	 */
	private static void	loadLocaleMessage() {
		String			path;
		StringTokenizer	stok;

		if(string_object==null) return;
		if(checkMessage()) return;

		path=getMessagePathList();
		// Entries are split on ':', the usual class-path separator on Unix-like systems.
		stok=new StringTokenizer(path,LIBRARY_SEPARATOR);
		do {
			if(!stok.hasMoreTokens()) return;
			path=stok.nextToken();
			try {
				loadMessage(path);
			}catch(Exception e) {
			}
		}while(checkMessage()==false);

	}
	/*-----------------Message Format---------------------------*/
	private static String searchFormat(String cause) throws Exception {
		if(format_object==null) return EMPTY_MESSAGE;

		try {
			return format_object.getMessage(cause);
		}catch(Exception e) {
			if(isJapanese()) throw new DirectoryServerException(ENTRY_NOT_FOUND_STRINGOBJECT_JAPANESE);
			else throw e;
		}
	}

	/**
	 * Makes sure messages are loaded before the lookup, because formats come from the same
	 * classes.
	 */
	public static	String	getMessageFormat(String cause) throws Exception {
		loadLocaleMessage();

		try {
			return searchFormat(cause);
		}catch(Exception e) {
			throw e;
		}
	}

	/**
	 * With no format for `cause`, or a format that has no tokens, the elements are joined in
	 * order. Otherwise each comma-separated token selects an element by index, for example format
	 * "1,0" with elements ["a","b"] gives "ba".
	 */
	public static String getFormattedMessage(String cause,String... element_list) {
		String	format;
		StringTokenizer	stok;
		String	tok;
		String	result;
		int		position;

		result=new String();
		try {
			format=getMessageFormat(cause);
			if(format==null) {
				for(int i=0;i<element_list.length;i++) {
					result=result.concat(element_list[i]);
				}

				return result;
			}
		}catch(Exception e) {
			for(int j=0;j<element_list.length;j++) {
				result=result.concat(element_list[j]);
			}
			return result;
		}

		stok=new StringTokenizer(format,PARAMETER_SEPARATOR);
		if(stok.countTokens()==0) {
			for(int i=0;i<element_list.length;i++) {
				result=result.concat(element_list[i]);
			}

			return result;
		}

		/*-----------Formatting-------------*/
		// The format lists element indices; a leading "\\" is unescaped to "\", a lone leading "\" drops the element
		do {
			tok=stok.nextToken();
			try {
				// Tokens are trimmed, so " 1" works. A non-numeric token is skipped, and
				// `continue` jumps straight to the loop test.
				position=Integer.valueOf(tok.trim());
			}catch(Exception e) {
				continue;
			}
			// An index past the end of the element list is ignored rather than failing.
			if(position<element_list.length) {
				if((element_list[position].length()>=2)&&(element_list[position].charAt(0)=='\\')) {
					if(element_list[position].charAt(1)=='\\') {
						result=result.concat(element_list[position].substring(1));
					}
				}else result=result.concat(element_list[position]);
			}
		}while(stok.hasMoreTokens());

		return	result;
	}
}
