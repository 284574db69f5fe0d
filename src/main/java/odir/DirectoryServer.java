/*
 * Runs a per-user file server on the local disk. Accounts are stored in a serialized user database
 * in the working directory as pairs of records: a user name followed by a SealedObject holding the
 * password. Each account gets a home directory named after the user, with a lock subdirectory
 * inside it. login checks the password against the database and writes a session key file; every
 * later operation validates that key, takes the owner from it, finds the home directory with
 * getDirectory, and confines the requested path with resolveUserPath before doing reads, writes,
 * listings, locks, split/merge or class execution. The class extends ClassLoader so that execute
 * can call defineClass on a fresh instance, and write_mode and read_position are static, so the
 * mode or offset set by put, append, cut or get is what the following writeData or readData call
 * reads back.
 */
package odir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.crypto.Cipher;
import javax.crypto.SealedObject;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class implements methods to do basic file system operation from
 * Client program.
 *
 */
public class DirectoryServer extends java.lang.ClassLoader implements DirectoryService {
     
    /**
     * The name of user database file in the same directory.
     */
    public static final String USER_DATABASE = "user_database";

    /**
     * The cipher algorithm name for users' password.
     */
    private String cipher_algorithm = "DES";

    /**
     * The password character sequence for encryption.
     */
    private String password_key = "CHANGEME";

    /**
     * The white space string.
     */
    public static final String SPACE = " ";

    /**
     * The dot string.
     */
    public static final String DOT = ".";

    /**
     * The suffix for temporary files.
     */
    public static final String TEMPORARY_SUFFIX = ".";
    
    /**
     * DOS path separator character.
     */
    public static final char DOS_SEPARATOR = '\\';

    /**
     * The name of a lock directory.
     */
    public static final String LOCK_DIRECTORY = ".lock_dir";

    /**
     * The prefix string of a lock file.
     */
    public static final String LOCK_PREFIX = ".lock.";

    /**
     * returing string is associated with lower level print function or
     * some reading/writing operations.
     */
    public static final String RETURN_STRING = "\n";

    /**
     * Text suffix.
     */
    public static final String TEXT_SUFFIX = "txt";
    
    /**
     * Plain text key.
     */
    public static final String PLAIN_TEXT = "plain text :";

    /**
     * Java source suffix.
     */
    public static final String JAVA_SUFFIX = "java";

    /**
     * Java source text key.
     */
    public static final String JAVA_SOURCE = "java source text :";

    /**
     * Java class object suffix.
     */
    public static final String CLASS_SUFFIX = "class";

    /**
     * Java class object key.
     */
    public static final String CLASS_OBJECT = "java class object :";

    /**
     * Jar archive file suffix.
     */
    public static final String JAR_SUFFIX = "jar";

    /**
     * Jar archive file key.
     */
    public static final String JAR_ARCHIVE = "jar archive file :";

    /**
     * General file key.
     */
    public static final String GENERAL_FILE = "general file :";

    /**
     * Size string in a resource.
     */
    public static final String SIZE_TEXT = "size";

    /**
     * String parameter type string.
     */
    public static final String STRING_PARAMETER_TYPE = "java.lang.String";

    /**
     * The base directory.
     */
    public static String base_directory = "./";

    /**
     * The separator of URI paths.
     */
    public static String DIRECTORY_SEPARATOR = "/";
    
    /**
     * The size of buffer to read file.
     */
    public static int BUFFER_SIZE = 4096;

    /**
     * The limit number of a file split.
     */
    public static int SPLIT_LIMIT = 1000;

    /**
     * The interval to generate valid session key.
     */
    public static int INTERVAL = 100;

    /**
     * The loop limit to generate a session key.
     */
    public static int LOOP_LIMIT = 100;

    /**
     * The directory string from this program to session key files.
     */
    public static String KEY_DIRECTORY = ".SESSION_KEY";

    /**
     * The session timeout string.
     */
    public static String SESSION_TIMEOUT = "Session Timeout";

    /**
     * String value (:)
     */
    public static String COLON = ":";

    /**
     * The separator to divide a session key to each component.
     */
    public static String SESSION_KEY_SEPARATOR = DirectoryServer.COLON;

    /**
     * The valid session limit.
     */
    public static long LIMIT_MILLI = (1000 * 60 * 60 * 24);

    /**
     * The empty path string.
     */
    public static String EMPTY_PATH = "";

    /**
     * URL header for a file system.
     */
    public static String FILE_URL_HEAD = "file://";

    /**
     * URL header for Jar file.
     */
    public static String JAR_URL_HEAD = "jar:file:";

    /**
     * URL end for Jar file.
     */
    public static String JAR_URL_END = "!/";

    /**
     * Class.getName reports this name for a void return type; execute compares against it to
     * invoke the method without printing a result.
     */
    public static String VOID_TYPE_KEY = "void";

    /**
     * Java native type keys.
     */
    public static String INT_NATIVE_TYPE_KEY = "int";
    public static String LONG_NATIVE_TYPE_KEY = "long";
    public static String FLOAT_NATIVE_TYPE_KEY = "float";
    public static String DOUBLE_NATIVE_TYPE_KEY = "double";
    public static String BOOLEAN_NATIVE_TYPE_KEY = "boolean";
    public static String BYTE_NATIVE_TYPE_KEY = "byte";
    /**
     * For a char parameter, execute expects the text to be an integer code, so the line "65"
     * becomes the char 'A'.
     */
    public static String CHAR_NATIVE_TYPE_KEY = "char";
    public static String SHORT_NATIVE_TYPE_KEY = "short";

    /**
     * Java native Object type keys.
     */
    public static String STRING_OBJECT_TYPE_KEY = "java.lang.String";
    public static String INTEGER_OBJECT_TYPE_KEY = "java.lang.Integer";
    public static String LONG_OBJECT_TYPE_KEY = "java.lang.Long";
    public static String FLOAT_OBJECT_TYPE_KEY = "java.lang.Float";
    public static String DOUBLE_OBJECT_TYPE_KEY = "java.lang.Double";
    public static String SHORT_OBJECT_TYPE_KEY = "java.lang.Short";
    public static String CHARACTER_OBJECT_TYPE_KEY = "java.lang.Character";
    public static String BOOLEAN_OBJECT_TYPE_KEY = "java.lang.Boolean";
    public static String BYTE_OBJECT_TYPE_KEY = "java.lang.Byte";

    /**
     * The array declaration for a java parameter.
     */
    public static final char ARRAY_INT = 'I';
    public static final char ARRAY_BYTE = 'B';
    public static final char ARRAY_LONG = 'J';
    public static final char ARRAY_SHORT = 'S';
    public static final char ARRAY_CHAR = 'C';
    public static final char ARRAY_DOUBLE = 'D';
    public static final char ARRAY_FLOAT = 'F';
    public static final char ARRAY_BOOLEAN = 'Z';
    public static final char ARRAY_REFERENCE = 'L';
    /**
     * execute rejects any parameter whose type name contains this bracket, because Class.getName
     * names array types with a leading '[' (for example "[I" for int[]).
     */
    public static final String ARRAY_KEY = "[";

    /**
     * The limite size of data for read/write/appned.
     */
    public static final int FILE_SIZE_LIMIT = 4096000;

    /**
     * Normal message exceptions.
     */
    public static final String LOCK_ERROR_MESSAGE = "Lock directory was illegal.";
    public static final String FORMAT_ERROR_EXCEPTION = "format error exception";

    /**
     * write mode.
     */
    public static int write_mode = 0;

    /**
     * Normal write.
     */
    public static final int NORMAL_WRITE = 1;

    /**
     * Append writes.
     */
    public static final int APPEND_WRITE = 2;

    /**
     * Current reading position.
     */
    public static long read_position = 0;

    /**
     * ReadData mode to read the whole file.
     */
    public static final int FILE_SIZE_MODE = -1;

    /**
     * Directory server message header key.
     */
    public static final String DIRECTORY_SERVER_MESSAGE_HEADER = "Logging Message in DirectoryServer";

    /**
     * Shared message resource.
     */
    private static MessageResource message_resource = null;

    /**
     * Creates the shared MessageResource on the first call and sets its language from the default
     * locale's three-letter ISO code; later calls return the same instance, so a later locale
     * change is not picked up.
     */
    public static MessageResource getMessageResource(){
	if(message_resource == null){
	    message_resource = new MessageResource();
	    Locale primary_locale = Locale.getDefault();
	    message_resource.setLanguage(primary_locale.getISO3Language());
	}
	return message_resource;
    }

    /**
     * Joins all arguments in order with no separator, then passes the header key, the header's
     * message, a space and the joined text to getFormattedMessage; the result goes to standard
     * error.
     */
    private void printServerLog(String ... messages){
	String temp_message = new String();

	for(int i = 0; i < messages.length; i++){
	    temp_message = temp_message.concat(messages[i]);
	}

	System.err.println(getMessageResource().getFormattedMessage(DIRECTORY_SERVER_MESSAGE_HEADER, getMessageResource().getMessage(DIRECTORY_SERVER_MESSAGE_HEADER), SPACE, temp_message));
    }

    /**
     * This function is used for troubleshooting.
     * It resets the lock files of all users in the database file.
     */
    public void OServ(){

	// The streams are kept in locals so each failure point can log and return without resetting
	// any lock directory.
	FileInputStream file_in = null;
	ObjectInputStream object_input_stream = null;

	String home_directory;

	File entity = null;

	// The database path resolves against the working directory, so this reset finds the same
	// database only when run from the directory where the server registered its users.
	String database_path = (new File(USER_DATABASE)).getAbsolutePath();

	entity = new File(database_path);

	// File Input Stream for a database file.
	try{
	    file_in = new FileInputStream(entity);
	}
	catch(Exception e){
	    // A missing or unreadable database is logged and the reset ends before any lock directory
	    // is touched.
	    printServerLog(getMessageResource().getFormattedMessage(DirectoryServerException.JAVA_FILE_INPUT_STREAM, getMessageResource().getMessage(DirectoryServerException.JAVA_FILE_INPUT_STREAM)));
	    return;
	}

	// Object input stream for each database entry: the user name, then the sealed password.
	try{
	    object_input_stream = new ObjectInputStream(file_in);
	}
	catch(Exception e){
	    printServerLog(getMessageResource().getFormattedMessage(DirectoryServerException.JAVA_OBJECT_INPUT_STREAM, getMessageResource().getMessage(DirectoryServerException.JAVA_OBJECT_INPUT_STREAM)));
	    return;
	}

	// Each pass consumes one two-object record and clears that user's lock directory; the loop
	// leaves only through one of the returns below.
	while(true){

	    String user_name;

	    try{
		user_name = (String)object_input_stream.readObject();
		if(user_name == null){
		    object_input_stream = null;
		    return;
		}
		// The sealed password is read and thrown away only to keep the stream aligned, so the next
		// readObject returns the next user name.
		object_input_stream.readObject();
	    }
	    catch(Exception e){
		// Past the last record readObject throws EOFException, so this catch is the normal exit;
		// any other read error ends the reset in the same way.
		object_input_stream = null;
		return;
	    }
	    
	    try{
		home_directory = getDirectory(user_name);
	    }
	    catch(Exception f){
		// A user whose home directory is missing ends the whole reset, so users listed after it
		// keep their lock files.
		return;
	    }

	    String path = new String(home_directory + File.separator + LOCK_DIRECTORY);

	    // The boolean result is ignored; a user without a lock directory is simply skipped.
	    clearLock(path);
	}
    }

    /**
     * This function removes all lock files under the given lock directory.
     *
     */
    public boolean clearLock(String path){

	File entity = new File(path);

	// Returns false when the path is missing or is a plain file. Otherwise it deletes every entry,
	// recursing into subdirectories, and returns true even if some deletes failed; the lock
	// directory itself is kept.
	if(entity.isDirectory()){
	    
	    File[] sub_directories = entity.listFiles();

	    for(int i = 0; i < sub_directories.length; i++){
		if(sub_directories[i].isDirectory()){
		    try{
			removeDirectory(sub_directories[i]);
		    }
		    catch(Exception e){
			// A failure inside one subtree is skipped, so the remaining lock entries are still
			// cleared.
			continue;
		    }
		}
		else
		    sub_directories[i].delete();
	    }

	    return true;
	}

	return false;

    }

    /**
     * This function intends to find the owner from the entry.
     * Return the owner's name.
     */
    public String getOwnerFromEntry(String entry){

	String ret_value;

	// Example: "owner1 rw" yields "owner1". An entry with no space, or with a space at index 0, is
	// returned whole, because only an index above zero cuts it.
	int delimiter_index = entry.indexOf(SPACE);

	if(delimiter_index > 0){
	    ret_value = entry.substring(0, delimiter_index);
	}
	else
	    ret_value = entry;

	return ret_value;

    }

    /**
     * This functions returns a home directory path for each user.
     *
     */
    public String getDirectory(String name) throws Exception {

	// The user name is taken as a path relative to the working directory, so user "u" has home
	// directory <working dir>/u. This is the same rule createDirectory and deleteDirectory use.
	String absolute_path = (new File(name)).getAbsolutePath();
	File home_directory = new File(absolute_path);
	// Throws instead of returning null, so callers can build paths from the result directly; every
	// session-based operation fails here once the home directory is gone.
	if(!home_directory.exists()){
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.HOME_DIRECTORY_NOT_FOUND, getMessageResource().getMessage(DirectoryServerException.HOME_DIRECTORY_NOT_FOUND))));
	}

	return absolute_path;

    }

    /**
     * This function joins the given relative path to the base directory and
     * checks that the result stays under the base directory.
     */
    private String resolveUserPath(String base_path, String relative_path) throws Exception {

	// The join is plain text, so a relative path that starts with a separator still lands under
	// the base: "base" + "/" + "/a.txt" canonicalizes to base/a.txt.
	String file_path = base_path + File.separator + relative_path;

	// Canonical paths resolve "." and ".." segments and symbolic links, so a request for
	// "../other/x" from home h canonicalizes to a sibling of h and fails the test below.
	String base_canonical = (new File(base_path)).getCanonicalPath();
	String file_canonical = (new File(file_path)).getCanonicalPath();

	// Accepts the base itself or anything strictly below it. Adding the separator stops a sibling
	// such as /srv/ab from passing for base /srv/a, which a bare startsWith would allow.
	if(file_canonical.compareTo(base_canonical) != 0 && !file_canonical.startsWith(base_canonical + File.separator))
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION))));

	// Returns the joined path, not the canonical one; callers build File objects from this string.
	return file_path;
    }

    /**
     * This function creates a home directory with the given name and
     * the lock directory under it.
     */
    public boolean createDirectory(String name) throws Exception {
	
	// Resolved against the working directory, so the home directory path matches what getDirectory
	// later returns for the same name.
	String absolute_path = (new File(name)).getAbsolutePath(); 
	File entity = new File(absolute_path);

	// An existing file or directory with this name is refused, so a second registration under the
	// same name fails here.
	if(entity.exists())
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.ENTRY_ALREADY_EXIST, getMessageResource().getMessage(DirectoryServerException.ENTRY_ALREADY_EXIST))));

	// The mkdir result is not checked; getDirectory on the next line throws if the directory still
	// does not exist.
	entity.mkdir();

	String lock_path = getDirectory(name);

	lock_path = lock_path + File.separator + LOCK_DIRECTORY;

	File lock_dir = new File(lock_path);

	// Creates the lock directory that executeOn and executeOff work under; it sits directly inside
	// the home directory.
	if(!lock_dir.exists())
	    lock_dir.mkdir();

	return true;
    }

    /**
     * This sub function deletes directories recursively.
     *
     */
    public boolean removeDirectory(File directory) throws Exception {

	// Depth-first: children are removed before the directory itself, since File.delete fails on a
	// non-empty directory. A child that cannot be deleted leaves the directory non-empty, so the
	// final delete returns false.
	if(directory.isDirectory()){ 		
	    File[] sub_directories = directory.listFiles();

	    for(int i = 0; i < sub_directories.length; i++){
		if(sub_directories[i].isDirectory())
		    removeDirectory(sub_directories[i]);
		else
		    sub_directories[i].delete();
	    }
	    // Only this top-level delete result reaches the caller; results from the recursive calls
	    // are discarded.
	    return directory.delete();
	}
	else
	    directory.delete();

	// For a plain file or a missing path the delete result is ignored and true is returned.
	return true;

    }

    /**
     * This function deletes the directory with the given name recursively by calling
     * removeDirectory function.
     *
     */
    public boolean deleteDirectory(String name) throws Exception {

	// The name is resolved against the working directory, as in getDirectory, so passing an owner
	// name removes that owner's home directory.
	String absolute_path = (new File(name)).getAbsolutePath();

	File dir = new File(absolute_path);

	if(!removeDirectory(dir))
	    return false;
	else
	    return true;

    }

    /**
     * This program locks a URI to be operated while the execution.
     *
     */
    public boolean executeOn(URI uri, String session_key) throws Exception {
	
	// Every session operation starts by validating the key; an expired or unknown key is reported
	// as a session timeout.
	if(!checkValidSession(session_key))
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.SESSION_TIMEOUT, getMessageResource().getMessage(DirectoryServerException.SESSION_TIMEOUT))));

	if(uri == null)
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION))));
	
	// The name of the locked file.
	String file_path;
	
	String owner;
	try{
	    owner = getOwnerfromSessionKey(session_key);
	}
	catch(Exception e){
	    throw e;
	}

	String home_directory;

	try{
	    home_directory = getDirectory(owner);
	}
	catch(Exception e){
	    throw e;
	}
	
	// Lock files mirror the URI inside the owner's lock directory: "/docs/a.txt" becomes
	// <home>/.lock_dir/docs/a.txt, and resolveUserPath keeps the result inside that directory.
	file_path = resolveUserPath(home_directory + File.separator + LOCK_DIRECTORY, uri.getPath());

	// Returns false rather than throwing when the path is already locked or the file cannot be
	// created.
	return executeLock(file_path);
	
    }

    /**
     * This is a subfunction to tra to operate each URI.
     *
     */
    public boolean executeLock(String file_path) throws Exception {

	File entity = null;

	try{
	    entity = new File(file_path);
	}
	catch(Exception e){
	    throw e;
	}

	// An existing lock file means the URI is already locked, and the caller gets false instead of
	// an exception.
	if(entity.exists())
	    return false;

	String parent_path = entity.getParent();

	// To check whether this directory is under the lock file directory.
	int lock_directory_position = parent_path.lastIndexOf(LOCK_DIRECTORY);

	if(lock_directory_position > 0){

	    // When the parent is deeper than the lock directory itself (parent /h/.lock_dir/docs
	    // leaves ".lock_dir/docs" after the match), the missing levels are created so
	    // createNewFile can succeed. A parent equal to /h/.lock_dir needs no mkdirs.
	    if(parent_path.substring(lock_directory_position).compareTo(LOCK_DIRECTORY) != 0){

		File dir = new File(parent_path); 
		dir.mkdirs();
	    }
	}
	else
	    return false;

	try{
	    // createNewFile tests and creates in one filesystem step, so when two callers race for the
	    // same lock only one gets true.
	    return entity.createNewFile();
	}
	catch(Exception e){
	    return false;
	}	

    }

    /**
     * This program unlocks a URI after the execution.
     *
     */
    public boolean executeOff(URI uri, String session_key) throws Exception {

	// To check validation of the session key.
	if(!checkValidSession(session_key))
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.SESSION_TIMEOUT, getMessageResource().getMessage(DirectoryServerException.SESSION_TIMEOUT))));	

	if(uri == null)
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION))));

	// The name of lock file.
	String file_path;
	
	String owner;
	try{
	    owner = getOwnerfromSessionKey(session_key);
	}
	catch(Exception e){
	    throw e;
	}

	String home_directory;

	try{
	    home_directory = getDirectory(owner);
	}
	catch(Exception e){
	    throw e;
	}
	
	// Builds the same lock path as executeOn, so a URI unlocks exactly the file its lock created.
	file_path = resolveUserPath(home_directory + File.separator + LOCK_DIRECTORY, uri.getPath());

	return executeUnlock(file_path);
	
    }

    /**
     * This is a subfunction to try to operate each URI.
     * If there is no such URI in this system, return false.
     *
     */
    public boolean executeUnlock(String file_path) throws Exception {
	
	File entity = null;

	try{
	    entity = new File(file_path);
	}
	catch(Exception e){
	    throw e;
	}

	// Unlocking a URI that is not locked returns false rather than throwing.
	if(!entity.exists())
	    return false;

	// A directory at this path holds locks for nested URIs rather than being a lock itself, so it
	// is refused.
	if(entity.isDirectory())
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.ENTRY_ALREADY_EXIST, getMessageResource().getMessage(DirectoryServerException.ENTRY_ALREADY_EXIST))));

	// The delete result is ignored; the method goes on to report true once the path existed.
	entity.delete();
	
	int directory_position;

	// This program checks whether the parameter "file_path" is under the
	// lock directory or not. If it is the case, stop those execution.
	directory_position = file_path.lastIndexOf(DOT);
	if(directory_position <= 0)
	    return true;
	else{

	    String parent_path = file_path.substring(0, directory_position);

	    while(parent_path != null && parent_path.length() <= 0){

		directory_position = parent_path.lastIndexOf(LOCK_DIRECTORY);
		
		if(directory_position > 0 && parent_path.substring(directory_position).compareTo(LOCK_DIRECTORY) == 0)
		    break;
		
		entity = new File(parent_path);
		
		String[] file_list = entity.list();

		// Outside Windows the listing must have exactly two entries, on Windows none; when it
		// matches, the directory is deleted and the walk moves up to its parent, otherwise the
		// walk stops.
		if(File.separatorChar != DOS_SEPARATOR){
		    if(file_list.length == 2)
			entity.delete();
		    else
			break;
		}
		else{
		    if(file_list.length <= 0)
			entity.delete();
		    else
			break;
		}

		parent_path = entity.getParent();
	    }
	}

	// True means the lock file was found and a delete was attempted.
	return true;
	
    }

    /**
     * This function checks the session key validation.
     * The session key is valid if its format is correct, its key file exists and
     * it is not older than LIMIT_MILLI.
     *
     */
    public boolean checkValidSession(String session_key){

	// A null key is simply invalid; the session-based operations turn false into a session timeout
	// exception.
	if(session_key == null)
	    return false;

	long current_time = System.currentTimeMillis();	

	try{
	    // The age check comes first, so an expired key is rejected without touching the disk.
	    // LIMIT_MILLI is 1000*60*60*24 = 86,400,000 ms, so a key stamped 90,000,000 ms ago fails.
	    // A key with a non-numeric time or fewer than three fields makes getMilliTime throw, and
	    // the key is reported invalid.
	    if(current_time - getMilliTime(session_key) > LIMIT_MILLI)
		return false;
	}
	catch(Exception e){
	    return false;
	}

	// The key string itself is the file name inside the session key directory, so a key stays
	// valid only while the file written by generateSessionKey exists; logout deletes it.
	String key_path = KEY_DIRECTORY + File.separator + session_key;

	String absolute_path = (new File(key_path)).getAbsolutePath();

	File entity = new File(absolute_path);	

	if(entity.exists())
	    return true;
	else
	    return false;

    }

    /**
     * This function removes valid session key from file system.
     *
     */
    public boolean removeSessionKey(String session_key){
	
	// Deleting this file ends the session at once, since checkValidSession requires it to exist.
	// Returns false when there is no such file.
	String key_path = KEY_DIRECTORY + File.separator + session_key;

	File entity = new File(key_path);

        entity = entity.getAbsoluteFile();

	if(entity.exists())
	    return entity.delete();
	else
	    return false;

    }

    /**
     * This function obtains a password from a session file corresponding to
     * the session key.
     *
     */
    public String getPasswordfromSessionFile(String session_key) throws Exception {

	try{
	    // Called only to reject keys with fewer than three fields before they are used as a file
	    // name; the owner it returns is discarded.
	    getOwnerfromSessionKey(session_key);
	}
	catch(Exception e){
	    throw e;
	}

	String key_path = KEY_DIRECTORY + File.separator + session_key;

	File entity = new File(key_path);

        entity = entity.getAbsoluteFile();

	// A missing key file yields null, which erase reports as a password error.
	if(!entity.exists())
	    return null;


	ObjectInputStream object_input_stream;

	FileInputStream file_in;
	try{
	    file_in = new FileInputStream(entity);
	}
	catch(Exception e){
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.JAVA_FILE_INPUT_STREAM, getMessageResource().getMessage(DirectoryServerException.JAVA_FILE_INPUT_STREAM))));		
	}

	// Object input stream for the session file.
	try{
	    object_input_stream = new ObjectInputStream(file_in);
	}
	catch(Exception e){
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.JAVA_OBJECT_INPUT_STREAM, getMessageResource().getMessage(DirectoryServerException.JAVA_OBJECT_INPUT_STREAM))));		
	}

	SealedObject sealed_password;

	try{
	    // Session files hold the user name first, then the sealed password, as written by
	    // generateSessionKey; the name is read only to reach the second object.
	    object_input_stream.readObject();
	    sealed_password = (SealedObject)object_input_stream.readObject();
	    object_input_stream.close();
	}
	catch(Exception e){
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.JAVA_OBJECT_INPUT_STREAM_READ_OBJECT, getMessageResource().getMessage(DirectoryServerException.JAVA_OBJECT_INPUT_STREAM_READ_OBJECT))));   
	}

	// Decrypts with the server key, so the plain password used at login is returned.
	return getPasswordFromSealedObject(sealed_password);

    }

    /**
     * This function obtains the log-in name string from the session key.
     *
     */
    public String getOwnerfromSessionKey(String session_key) throws Exception {

	// StringTokenizer skips empty fields, so "host::user" counts as two tokens and fails the third
	// check. Example: "srv:12345:user1:1a2b" yields "user1".
	StringTokenizer string_tokenizer = new StringTokenizer(session_key, SESSION_KEY_SEPARATOR);

	// The first token is the host name.
	if(!string_tokenizer.hasMoreTokens())
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.SESSION_FORMAT_ERROR_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.SESSION_FORMAT_ERROR_EXCEPTION))));
	else
	    string_tokenizer.nextToken();

	// The second token is the time of the session key generation.
	if(!string_tokenizer.hasMoreTokens())
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.SESSION_FORMAT_ERROR_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.SESSION_FORMAT_ERROR_EXCEPTION))));
	else
	    string_tokenizer.nextToken();
	
	// The third token is the user name.
	if(!string_tokenizer.hasMoreTokens())
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.SESSION_FORMAT_ERROR_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.SESSION_FORMAT_ERROR_EXCEPTION))));
	else
	    return string_tokenizer.nextToken();

    }

    /**
     * This function obtains a milliTime which is associated with this session key.
     *
     */
    public long getMilliTime(String session_key) throws Exception {

	// Walks the key with the same field rules as getOwnerfromSessionKey, so both accept the same
	// key shapes.
	StringTokenizer string_tokenizer = new StringTokenizer(session_key, SESSION_KEY_SEPARATOR);

	// The first token is the host name.
	if(!string_tokenizer.hasMoreTokens())
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.SESSION_FORMAT_ERROR_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.SESSION_FORMAT_ERROR_EXCEPTION))));
	else
	    string_tokenizer.nextToken();

	// The second token is the time of the session key generation.
	if(!string_tokenizer.hasMoreTokens())
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.SESSION_FORMAT_ERROR_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.SESSION_FORMAT_ERROR_EXCEPTION))));
	else{
	    // The second field is the creation time that generateSessionKey wrote with
	    // String.valueOf(currentTimeMillis()).
	    String milli_string = string_tokenizer.nextToken();
	
	    // The third token is the user name.
	    if(!string_tokenizer.hasMoreTokens())
		throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.SESSION_FORMAT_ERROR_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.SESSION_FORMAT_ERROR_EXCEPTION))));
	    else
		string_tokenizer.nextToken();

	    // The third field must exist even though it is not used, so a key with only host and time
	    // is rejected here too. Long.valueOf throws NumberFormatException on a non-numeric time,
	    // and checkValidSession turns that into an invalid session.
	    return Long.valueOf(milli_string);
	}
	
    }

    /**
     * This function creates the directory for session key files.
     *
     */
    public String mkKeyDirectory() throws Exception {

	// Always returns null; callers use this method only for its side effect.
	String ret_value = null;

	String key_path = KEY_DIRECTORY;

	File entity = new File(key_path);

        entity = entity.getAbsoluteFile();

	// Resolved against the working directory, the same base checkValidSession uses, so key files
	// are written where validation looks for them. The mkdir result is not checked; a failure
	// shows up later when createNewFile throws.
	if(!entity.exists())
	    entity.mkdir();	
	
	return ret_value;
    }

    /**
     * This function create the session key and registers it into the file system.
     * a valid session key is like this,
     *
     * Host Name:Time in Milliseconds:User Name:Random Number
     *
     */
    public String generateSessionKey(String user_name, SealedObject sealed_password) throws Exception {

	String ret_value = null;

	String host_name;

	try{
	    // The local host name becomes the first key field, which getOwnerfromSessionKey and
	    // getMilliTime skip.
	    host_name = InetAddress.getLocalHost().getHostName();
	}
	catch(Exception e){
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.NETWORK_ADDRESS_ERROR_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.NETWORK_ADDRESS_ERROR_EXCEPTION))));		
	}

	// making the directory for valid session keys.
	mkKeyDirectory();

	// Up to LOOP_LIMIT (100) attempts with an INTERVAL (100 ms) sleep after each name clash, so
	// about ten seconds of clashes ends in the session timeout thrown below.
	for(int i = 0; i < LOOP_LIMIT; i++){

	    long current_time = System.currentTimeMillis();

	    // Example key: "srv:12345:user1:1a2b3c", meaning host, creation time in milliseconds, user
	    // name and random hex. The SecureRandom part makes two logins in the same millisecond
	    // unlikely to produce the same name.
	    ret_value = host_name + SESSION_KEY_SEPARATOR + String.valueOf(current_time) + SESSION_KEY_SEPARATOR + user_name + SESSION_KEY_SEPARATOR + Long.toHexString(new SecureRandom().nextLong());

	    String key_path = KEY_DIRECTORY + File.separator + ret_value;

	    File entity = new File(key_path);

            entity = entity.getAbsoluteFile();

	    // createNewFile reserves the name in one filesystem step; false means the file already
	    // exists, and the loop sleeps and builds a new key.
	    boolean success_key = entity.createNewFile();

	    if(success_key){

		FileOutputStream file_out;

		try{
		    file_out = new FileOutputStream(entity);
		}
		catch(Exception e){
		    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.JAVA_FILE_OUTPUT_STREAM, getMessageResource().getMessage(DirectoryServerException.JAVA_FILE_OUTPUT_STREAM))));		
		}

		ObjectOutputStream object_output_stream;

		try{
		    object_output_stream = new ObjectOutputStream(file_out);
		}
		catch(Exception e){
		    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.JAVA_OBJECT_OUTPUT_STREAM, getMessageResource().getMessage(DirectoryServerException.JAVA_OBJECT_OUTPUT_STREAM))));		
		}

		try{
		    // Uses the same two-record layout as the user database, so getPasswordfromSessionFile
		    // reads the password back from the second object.
		    object_output_stream.writeObject(user_name);
		    object_output_stream.writeObject(sealed_password);		
		    object_output_stream.close();
		    return ret_value;
		}
		catch(Exception e){
		    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.JAVA_OBJECT_OUTPUT_STREAM_WRITE_OBJECT, getMessageResource().getMessage(DirectoryServerException.JAVA_OBJECT_OUTPUT_STREAM_WRITE_OBJECT))));		
		}
	    }
	    else{
		// The sleep spaces out retries so the next attempt gets a new timestamp; an interrupt only
		// ends the sleep early.
		try{
		    // Busy wait.
		    Thread.sleep(INTERVAL);
		}
		catch(Exception e){
		}
	    }

	}

	// Show the exception message for time out.
	throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.SESSION_TIMEOUT, getMessageResource().getMessage(DirectoryServerException.SESSION_TIMEOUT))));

    }

    /**
     *  login receives "user name" and "sealed password" and checks the correctness.
     *  If the user is not registered in the database file, throw a user entry not found exception.
     *  If the password is wrong, throw a wrong password exception.
     *  Otherwise return a new session key.
     */
    public String login(String user_name, SealedObject sealed_password) throws Exception {

	// Null arguments are refused before any decryption or file access.
	if(user_name == null)
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.OWNER_PARAMETER_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.OWNER_PARAMETER_EXCEPTION))));		
	if(sealed_password == null)
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.PASSWORD_PARAMETER_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.PASSWORD_PARAMETER_EXCEPTION))));		

	// Decryption comes first, so a password sealed with a different key or algorithm fails with
	// the encryption error before the database is opened.
	String password = getPasswordFromSealedObject(sealed_password);

	try{
	    // check returns false for a wrong password and throws for an unknown user or a missing
	    // database; the wrong-password exception thrown here is caught just below.
	    if(!check(user_name, password))
		throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.PASSWORD_PARAMETER_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.PASSWORD_PARAMETER_EXCEPTION))));		
	}
	catch(Exception e){
	    // check uses the bare constant as the message for these two cases, so comparing the
	    // message identifies them and maps each to its localized text. Any other exception,
	    // including the wrong-password one above, is rethrown unchanged.
	    if(e.getMessage().compareTo(DirectoryServerException.USER_ENTRY_NOT_FOUND_EXCEPTION) == 0)
		throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.USER_ENTRY_NOT_FOUND_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.USER_ENTRY_NOT_FOUND_EXCEPTION))));	
	    else if(e.getMessage().compareTo(DirectoryServerException.DATABASE_NOT_FOUND_EXCEPTION) == 0)
		throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.DATABASE_NOT_FOUND_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.DATABASE_NOT_FOUND_EXCEPTION))));		
	    else
		throw e;
	}

	try{
	    // The caller's sealed object is stored in the session file as is, so erase can recover the
	    // password later.
	    return generateSessionKey(user_name, sealed_password);
	}
	catch(Exception e){
	    throw e;
	}

    }

    /**
     * This function log-outs the specified user, that's it, delete key_file named session_key.
     *
     */
    public boolean logout(String session_key) throws Exception {

	// Does not call checkValidSession, so an expired but still present key file can also be
	// removed.
	return removeSessionKey(session_key);

    }

    /**
     * This function returns the decrypted password from the sealed object.
     *
     */
    private String getPasswordFromSealedObject(SealedObject sealed_password) throws Exception {


	Cipher cipher = null;

	try{
	    // The algorithm comes from cipher_algorithm and must match the one the client sealed with.
	    cipher = Cipher.getInstance(cipher_algorithm);
	}
	catch(Exception e){
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.ENCRYPT_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.ENCRYPT_EXCEPTION))));		
	}

	// The key bytes come from password_key in the platform default charset; getObject fails unless
	// the object was sealed with the same key.
	SecretKeySpec secret_key_spec = new SecretKeySpec(password_key.getBytes(),cipher_algorithm);

	try{
	    cipher.init(Cipher.DECRYPT_MODE, secret_key_spec);
	    // Any failure, including a sealed object that does not hold a String, is reported as
	    // ENCRYPT_EXCEPTION.
	    return (String)sealed_password.getObject(cipher);
	}
	catch(Exception e){
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.ENCRYPT_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.ENCRYPT_EXCEPTION))));		
	}


    }

    /**
     * This function generates a new account with owner information as user_name.
     * at first, check whether this user can be registered to DB or not (whether or not exists).
     * If so then create new account, otherwise throw exception.
     *
     */
    public boolean register(String user_name, SealedObject sealed_password) throws Exception {

	// The home directory, named after the user, has to stay under the working directory.
	if(user_name == null || !(new File(user_name)).getCanonicalPath().startsWith((new File(EMPTY_PATH)).getCanonicalPath() + File.separator))
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.OWNER_PARAMETER_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.OWNER_PARAMETER_EXCEPTION))));
	// A null password is refused before the database is touched.
	if(sealed_password == null)
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.PASSWORD_PARAMETER_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.PASSWORD_PARAMETER_EXCEPTION))));

	// Decrypted only so check can compare it; the sealed object itself is what gets stored.
	String password = getPasswordFromSealedObject(sealed_password);

	try{
	    // If check returns at all, true or false, the name already exists, so the next line
	    // reports a duplicate. Only the not-found and no-database exceptions fall through to
	    // account creation.
	    check(user_name, password);
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.ENTRY_ALREADY_EXIST, getMessageResource().getMessage(DirectoryServerException.ENTRY_ALREADY_EXIST))));		

	}
	catch(Exception e){
	    // The duplicate exception thrown inside the try also lands here and is rethrown, because
	    // its message matches neither constant.
	    if(e.getMessage().compareTo(DirectoryServerException.USER_ENTRY_NOT_FOUND_EXCEPTION) != 0 && e.getMessage().compareTo(DirectoryServerException.DATABASE_NOT_FOUND_EXCEPTION) != 0)
		throw e;
	}

	// Same working-directory database path that check, erase and user read.
	String database_path = (new File(USER_DATABASE)).getAbsolutePath();

	File entity = new File(database_path);

	// First account: the database is created and written with a single record.
	if(!entity.exists()){

	    boolean success_database;

	    try{
		// createNewFile returning false means another caller created the database in the meantime;
		// that case is reported as busy in the else below.
		success_database = entity.createNewFile();
	    }
	    catch(Exception e){
		throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.BUSY_WAIT, getMessageResource().getMessage(DirectoryServerException.BUSY_WAIT))));		
	    }

	    if(success_database){

		FileOutputStream file_out;

		try{
		    file_out = new FileOutputStream(entity);
		}
		catch(Exception e){
		    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.JAVA_FILE_OUTPUT_STREAM, getMessageResource().getMessage(DirectoryServerException.JAVA_FILE_OUTPUT_STREAM))));		
		}
		
		ObjectOutputStream object_output_stream;

		try{
		    object_output_stream = new ObjectOutputStream(file_out);
		}
		catch(Exception e){
		    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.JAVA_OBJECT_OUTPUT_STREAM, getMessageResource().getMessage(DirectoryServerException.JAVA_OBJECT_OUTPUT_STREAM))));		
		}

		try{
		    object_output_stream.writeObject(user_name);
		    object_output_stream.writeObject(sealed_password);		
		    object_output_stream.close();
		}
		catch(Exception e){
		    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.JAVA_OBJECT_OUTPUT_STREAM_WRITE_OBJECT, getMessageResource().getMessage(DirectoryServerException.JAVA_OBJECT_OUTPUT_STREAM_WRITE_OBJECT))));		
		}
		
		// The database record is written before the home directory is made, so if createDirectory
		// throws, the account exists without a home directory.
		createDirectory(user_name);

		return true;
	    }
	    else
		throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.BUSY_WAIT, getMessageResource().getMessage(DirectoryServerException.BUSY_WAIT))));
	}
	else{

	    FileInputStream file_in;

	    try{
		file_in = new FileInputStream(entity);
	    }
	    catch(Exception e){
		throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.JAVA_FILE_INPUT_STREAM, getMessageResource().getMessage(DirectoryServerException.JAVA_FILE_INPUT_STREAM))));		
	    }

	    ObjectInputStream object_input_stream;

	    try{
		object_input_stream = new ObjectInputStream(file_in);
	    }
	    catch(Exception e){
		throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.JAVA_OBJECT_INPUT_STREAM, getMessageResource().getMessage(DirectoryServerException.JAVA_OBJECT_INPUT_STREAM))));		
	    }

	    // Opening a second ObjectOutputStream on the end of the file would write a new stream
	    // header that a single ObjectInputStream cannot read through. So every record is copied
	    // into a fresh in-memory stream, the new record is added last, and the whole file is
	    // rewritten.
	    ByteArrayOutputStream byte_out = new ByteArrayOutputStream();

	    ObjectOutputStream buffer_out;

	    try{
		buffer_out = new ObjectOutputStream(byte_out);
	    } 
	    catch(Exception e){
		throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.JAVA_OBJECT_OUTPUT_STREAM, getMessageResource().getMessage(DirectoryServerException.JAVA_OBJECT_OUTPUT_STREAM))));		
	      
	    }
	    // Copies each existing name and password pair unchanged until the end of the stream.
	    while(true){

		String user_entry;
		SealedObject registered_sealed_object;

		try{
		    user_entry = (String)object_input_stream.readObject();   
		    registered_sealed_object = (SealedObject)object_input_stream.readObject();
		}
		catch(Exception e){
		    // End of stream marks the end of the records; only then is the new account appended
		    // and the file replaced.
		    if(e instanceof java.io.EOFException){
			try{
			    buffer_out.writeObject(user_name);
			    buffer_out.writeObject(sealed_password);		
			    buffer_out.close();
			    object_input_stream.close();
			}
			catch(Exception f){
			    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.JAVA_OBJECT_OUTPUT_STREAM_WRITE_OBJECT, getMessageResource().getMessage(DirectoryServerException.JAVA_OBJECT_OUTPUT_STREAM_WRITE_OBJECT))));		
			}
			
			byte[] write_data = byte_out.toByteArray();
			
			FileOutputStream file_out;
			
			try{
			    // Opened only after all records are buffered, because FileOutputStream truncates
			    // the file when it opens.
			    file_out = new FileOutputStream(entity);
			}
			catch(Exception f){
			    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.JAVA_FILE_OUTPUT_STREAM, getMessageResource().getMessage(DirectoryServerException.JAVA_FILE_OUTPUT_STREAM))));		
			}

			try{
			    file_out.write(write_data);
			    file_out.close();
			}
			catch(Exception f){
			    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.JAVA_FILE_OUTPUT_STREAM_WRITE, getMessageResource().getMessage(DirectoryServerException.JAVA_FILE_OUTPUT_STREAM_WRITE))));		
			}
			
			// The home directory is created after the database rewrite, in the same order as the
			// first-account branch.
			createDirectory(user_name);
			
			return true;
		    }
		    else{
			// Any read error other than end of stream stops before the file is opened for writing,
			// leaving the database as it was.
			throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.JAVA_OBJECT_INPUT_STREAM_READ_OBJECT, getMessageResource().getMessage(DirectoryServerException.JAVA_OBJECT_INPUT_STREAM_READ_OBJECT))));		   
		    }
		}

		try{
		    buffer_out.writeObject(user_entry);
		    buffer_out.writeObject(registered_sealed_object);
		} 
		catch(Exception e){
		    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.JAVA_OBJECT_OUTPUT_STREAM_WRITE_OBJECT, getMessageResource().getMessage(DirectoryServerException.JAVA_OBJECT_OUTPUT_STREAM_WRITE_OBJECT))));		
		}
	    }
	}

    }

    /**
     * This functions deletes the session owner's account from DB.
     *
     */
    public boolean erase(String session_key) throws Exception {

	// Requires a live session; the account removed belongs to the session's owner.
	if(!checkValidSession(session_key))
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.SESSION_TIMEOUT, getMessageResource().getMessage(DirectoryServerException.SESSION_TIMEOUT))));

	String owner;
	String password;

	try{
	    owner = getOwnerfromSessionKey(session_key);
	}
	catch(Exception e){
	    throw e;
	}

	try{
	    // The password comes from the session file, the one sealed at login, so only the
	    // credentials that opened this session match a record.
	    password = getPasswordfromSessionFile(session_key);
	}
	catch(Exception e){
	    throw e;
	}

	// null means the session key file vanished between validation and this read.
	if(password == null)
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.PASSWORD_PARAMETER_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.PASSWORD_PARAMETER_EXCEPTION))));

	String database_path = (new File(USER_DATABASE)).getAbsolutePath();

	File entity = new File(database_path);

	if(!entity.exists())
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.DATABASE_NOT_FOUND_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.DATABASE_NOT_FOUND_EXCEPTION))));
	
	FileInputStream file_in;
	
	try{
	    file_in = new FileInputStream(entity);
	}
	catch(Exception e){
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.JAVA_FILE_INPUT_STREAM, getMessageResource().getMessage(DirectoryServerException.JAVA_FILE_INPUT_STREAM))));		
	}
	
	ObjectInputStream object_input_stream;

	try{
	    object_input_stream = new ObjectInputStream(file_in);
	}
	catch(Exception e){
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.JAVA_OBJECT_INPUT_STREAM, getMessageResource().getMessage(DirectoryServerException.JAVA_OBJECT_INPUT_STREAM))));		
	}

	// Rewrites the whole database through an in-memory stream, as register does, leaving out the
	// matching record.
	ByteArrayOutputStream byte_out = new ByteArrayOutputStream();

	ObjectOutputStream buffer_out;
	
	try{
	    buffer_out = new ObjectOutputStream(byte_out);
	} 
	catch(Exception e){
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.JAVA_OBJECT_OUTPUT_STREAM, getMessageResource().getMessage(DirectoryServerException.JAVA_OBJECT_OUTPUT_STREAM))));		
	}
	
	// Copies records until one matches both name and password. Reaching the end of the stream
	// first throws OWNER_PARAMETER_EXCEPTION, and the database stays unchanged.
	while(true){

	    String user_entry;
	    SealedObject registered_sealed_object;
	    String current_password;

	    try{
		user_entry = (String)object_input_stream.readObject();   
		registered_sealed_object = (SealedObject)object_input_stream.readObject();
		// Every record up to the match is decrypted, so one record that fails to decrypt stops the
		// erase with a read error.
		current_password = getPasswordFromSealedObject(registered_sealed_object);	
	    }
	    catch(Exception e){
		if(e instanceof java.io.EOFException)
		    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.OWNER_PARAMETER_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.OWNER_PARAMETER_EXCEPTION))));
		else
		    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.JAVA_OBJECT_INPUT_STREAM_READ_OBJECT, getMessageResource().getMessage(DirectoryServerException.JAVA_OBJECT_INPUT_STREAM_READ_OBJECT))));
	    }	    

	    // If this is true, this entry is needed to be erased.
	    if(user_entry.compareTo(owner) == 0 && current_password.compareTo(password) == 0){
		// The matching record is dropped by not copying it; the second loop copies everything
		// after it.
		break;
	    }
	    else{
		try{
		    buffer_out.writeObject(user_entry);
		    buffer_out.writeObject(registered_sealed_object);
		} 
		catch(Exception e){
		    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.JAVA_OBJECT_OUTPUT_STREAM_WRITE_OBJECT, getMessageResource().getMessage(DirectoryServerException.JAVA_OBJECT_OUTPUT_STREAM_WRITE_OBJECT))));		
		}
	    }
	}

	// Copies the records after the erased one, then rewrites the file on end of stream.
	while(true){

	    String user_entry;
	    SealedObject registered_sealed_object;

	    try{
		user_entry = (String)object_input_stream.readObject();   
		registered_sealed_object = (SealedObject)object_input_stream.readObject();
	    }
	    catch(Exception e){
		if(e instanceof java.io.EOFException){
		    
		    try{
			object_input_stream.close();
		    } 
		    catch(Exception f){
			throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.JAVA_OBJECT_OUTPUT_STREAM_CLOSE, getMessageResource().getMessage(DirectoryServerException.JAVA_OBJECT_OUTPUT_STREAM_CLOSE))));		
		    } 

		    byte[] write_data = byte_out.toByteArray();
		    
		    FileOutputStream file_out;
		    
		    try{
			file_out = new FileOutputStream(entity);
		    }
		    catch(Exception f){
			throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.JAVA_FILE_OUTPUT_STREAM, getMessageResource().getMessage(DirectoryServerException.JAVA_FILE_OUTPUT_STREAM))));		
		    } 

		    try{
			file_out.write(write_data);
			file_out.close();
			// The home directory is removed only after the rewritten database is closed; a failure
			// in any of these three steps is reported as a write error.
			deleteDirectory(owner);
		    }
		    catch(Exception f){
			throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.JAVA_FILE_OUTPUT_STREAM_WRITE, getMessageResource().getMessage(DirectoryServerException.JAVA_FILE_OUTPUT_STREAM_WRITE))));		
		    }
		    
		    return true;
		}
		else{
		    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.JAVA_OBJECT_INPUT_STREAM_READ_OBJECT, getMessageResource().getMessage(DirectoryServerException.JAVA_OBJECT_INPUT_STREAM_READ_OBJECT))));		   
		}
	    }

	    try{
		buffer_out.writeObject(user_entry);
		buffer_out.writeObject(registered_sealed_object);
	    } 
	    catch(Exception e){
		throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.JAVA_OBJECT_OUTPUT_STREAM_WRITE_OBJECT, getMessageResource().getMessage(DirectoryServerException.JAVA_OBJECT_OUTPUT_STREAM_WRITE_OBJECT))));		
	    }
	}

    }

    /**
     * This function shows user list in this system, if the session returns
     * effectively.
     *
     */
    public String user(String session_key) throws Exception {

	// Any valid session may list all registered users, not just its own.
	if(!checkValidSession(session_key))
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.SESSION_TIMEOUT, getMessageResource().getMessage(DirectoryServerException.SESSION_TIMEOUT))));

	String database_path = (new File(USER_DATABASE)).getAbsolutePath();
	File entity = new File(database_path);

	if(!entity.exists())
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.DATABASE_NOT_FOUND_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.DATABASE_NOT_FOUND_EXCEPTION))));

	FileInputStream file_in;
	
	try{
	    file_in = new FileInputStream(entity);
	}
	catch(Exception e){
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.JAVA_FILE_INPUT_STREAM, getMessageResource().getMessage(DirectoryServerException.JAVA_FILE_INPUT_STREAM))));		
	}

	ObjectInputStream object_input_stream;
	
	try{
	    object_input_stream = new ObjectInputStream(file_in);
	}
	catch(Exception e){
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.JAVA_OBJECT_INPUT_STREAM, getMessageResource().getMessage(DirectoryServerException.JAVA_OBJECT_INPUT_STREAM))));		
	}

	// Collects names in database order; a name that appears twice is listed twice.
	ArrayList user_list = new ArrayList();

	while(true){

	    String user_entry;

	    try{
		user_entry = (String)object_input_stream.readObject();  
		// A null name ends the listing, just as end of stream does.
		if(user_entry == null)
		    break;
		SealedObject registered_sealed_object = (SealedObject)object_input_stream.readObject();
		// Each password is decrypted and discarded, so a record that fails to decrypt makes the
		// whole listing fail with a read error.
		getPasswordFromSealedObject(registered_sealed_object);	
		user_list.add(user_entry);
	    }
	    catch(Exception e){
		if(e instanceof java.io.EOFException)
		    break;
		else{
		    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.JAVA_OBJECT_INPUT_STREAM_READ_OBJECT, getMessageResource().getMessage(DirectoryServerException.JAVA_OBJECT_INPUT_STREAM_READ_OBJECT))));   
		}
	    } 
	}

	Object[] ret_value = user_list.toArray();
	String final_ret_value = new String();

	// Names are joined with newlines and no trailing newline; a database with a stream header but
	// no records yields an empty string.
	for(int i = 0; i < ret_value.length; i++){
	    if(i != 0)
		final_ret_value = final_ret_value.concat(RETURN_STRING);
	    final_ret_value = final_ret_value.concat((String)ret_value[i]);
	}

	return final_ret_value;
    }

    /**
     * This function checks the correctness of sealed object and its
     * corresponding registered user information.
     *
     */
    public boolean check(String user_name, String password) throws Exception {
	
	boolean ret_value = false;

	// Null arguments are refused with the localized messages, unlike the two bare-constant
	// exceptions below.
	if(user_name == null)
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.OWNER_PARAMETER_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.OWNER_PARAMETER_EXCEPTION))));
	if(password == null)
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.PASSWORD_PARAMETER_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.PASSWORD_PARAMETER_EXCEPTION))));

	String database_path = (new File(USER_DATABASE)).getAbsolutePath();

	File entity = new File(database_path);

	if(!entity.exists()){
	    // Thrown with the bare constant as its message, so login and register can recognize it by
	    // comparing getMessage.
	    throw(new DirectoryServerException(DirectoryServerException.DATABASE_NOT_FOUND_EXCEPTION));
	}
	else{

	    FileInputStream file_in;
	    try{
		file_in = new FileInputStream(entity);
	    }
	    catch(Exception e){
		throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.JAVA_FILE_INPUT_STREAM, getMessageResource().getMessage(DirectoryServerException.JAVA_FILE_INPUT_STREAM))));		
	    }

	    ObjectInputStream object_input_stream;
	    try{
		object_input_stream = new ObjectInputStream(file_in);
	    }
	    catch(Exception e){
		throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.JAVA_OBJECT_INPUT_STREAM, getMessageResource().getMessage(DirectoryServerException.JAVA_OBJECT_INPUT_STREAM))));		
	    }

	    while(true){

		String registered_user;
		SealedObject registered_sealed_object;
		String registered_password;

		try{
		    registered_user = (String)object_input_stream.readObject();   
		    // A null name ends the scan as if the records had run out, leading to the not-found
		    // exception.
		    if(registered_user == null){
			break;
		    }
		    registered_sealed_object = (SealedObject)object_input_stream.readObject();
		    // Every record's password is decrypted before the names are compared, so an
		    // undecryptable record ahead of the user makes check throw.
		    registered_password = getPasswordFromSealedObject(registered_sealed_object);
		}
		catch(Exception e){
		    if(e instanceof java.io.EOFException)
			break;
		    else{
			throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.JAVA_OBJECT_INPUT_STREAM_READ_OBJECT, getMessageResource().getMessage(DirectoryServerException.JAVA_OBJECT_INPUT_STREAM_READ_OBJECT))));   
		    }
		} 

		// The first record with a matching name decides: true for an equal password, false
		// otherwise. Later records with the same name are never consulted.
		if(registered_user != null && registered_password != null && registered_user.compareTo(user_name) == 0){
		    if(registered_password.compareTo(password) == 0)
			ret_value = true;
		    else
			ret_value = false;
		    
		    object_input_stream.close();
		    return ret_value;
		}
	    } 

	    object_input_stream.close();
	}

	// Reached when the records end without a matching name; this message is also the bare
	// constant.
	throw(new DirectoryServerException(DirectoryServerException.USER_ENTRY_NOT_FOUND_EXCEPTION));

    }

    /**
     * Set append write mode if this function is called.
     *
     */
    public void setAppend(){
	// write_mode is static, so this setting applies to every instance until the next put or append
	// changes it.
	write_mode = APPEND_WRITE;
    }

    /**
     * Set normal write mode if this function is called.
     *
     */
    public void setNormal(){
	write_mode = NORMAL_WRITE;
    }

    /**
     * Return true if the current write mode is append write mode.
     *
     */   
    public boolean isAppend(){
	// write_mode starts at 0, which is neither mode, and counts as not append.
	if(write_mode == APPEND_WRITE)
	    return true;
	else
	    return false;
    }

    /**
     * This function puts data into a new file on the server.
     *
     */
    public boolean put(URI uri, byte[] data, String session_key) throws Exception {

	// writeData reads the mode back through isAppend, so it has to be set first.
	setNormal();

	return writeData(uri, data, session_key);

    }

    /**
     * This function writes buffer data into the file presented by the URI.
     * In this function, we assumes and creates the file with the URI if the file does not
     * exist.
     * Append writing and normal writing are both managed by this function. Put is for normal
     * writing and append method is for appending the buffer data.
     *
     */
    public boolean writeData(URI uri, byte[] buffer, String session_key) throws Exception {

	// To check validation of the session key.
	if(!checkValidSession(session_key))
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.SESSION_TIMEOUT, getMessageResource().getMessage(DirectoryServerException.SESSION_TIMEOUT))));

	if(uri == null)
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION))));

	String owner;
	try{
	    owner = getOwnerfromSessionKey(session_key);
	}
	catch(Exception e){
	    throw e;
	}

	// This server obtains a home directory from the owner's name and register path from it.
	String home_directory;

	try{
	    home_directory = getDirectory(owner);
	}
	catch(Exception e){
	    throw e;
	}
	
	// Client paths are resolved against the owner's home directory and checked to stay inside it.
	String file_path = resolveUserPath(home_directory, uri.getPath());

	File entity = new File(file_path);

	// The mode is read once here so that every later step of this call uses the same value.
	boolean append = isAppend();

	// Normal mode never overwrites: writing an existing file is reported as busy, so replacing a
	// file takes remove followed by put.
	if(!append && entity.exists()){	
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.BUSY_WAIT, getMessageResource().getMessage(DirectoryServerException.BUSY_WAIT))));		
	}

	int empty_directories = 0;

	File current_directory = entity;

	// Walks up from the target, counting missing ancestors; the home directory, which getDirectory
	// confirmed exists, stops the walk at the latest.
	while(true){
	    
	    current_directory = current_directory.getParentFile();

	    if(!current_directory.exists())
		empty_directories++;
	    else
		break;
	}

	// Example: writing "/a/b/c.txt" when only the home exists counts 2, and mkdirs creates a and
	// a/b in one call.
	if(empty_directories > 0)
	    entity.getParentFile().mkdirs();
	
	boolean success = false;
	
	FileOutputStream file_out = null;

	// A new file is created in both modes. createNewFile returning false means the file appeared
	// in the meantime, which is reported as busy.
	if(!append || !entity.exists()){
	    try{
		success = entity.createNewFile();
	    }
	    catch(Exception e){
		throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.BUSY_WAIT, getMessageResource().getMessage(DirectoryServerException.BUSY_WAIT))));		
	    }

	    if(success == false){	
		throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.BUSY_WAIT, getMessageResource().getMessage(DirectoryServerException.BUSY_WAIT))));		
	    }
	}

	// Normal mode opens the freshly created empty file; append mode opens with append set, so the
	// bytes go after the existing content.
	if(!append){

	    try{
		file_out = new FileOutputStream(entity);
	    }
	    catch(Exception e){
		throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.JAVA_FILE_OUTPUT_STREAM, getMessageResource().getMessage(DirectoryServerException.JAVA_FILE_OUTPUT_STREAM))));		
	    }
	}
	else{
	    try{
		file_out = new FileOutputStream(entity, true);
	    }
	    catch(Exception e){
		throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.JAVA_FILE_OUTPUT_STREAM, getMessageResource().getMessage(DirectoryServerException.JAVA_FILE_OUTPUT_STREAM))));		
	    }
	}

	try{
	    // The whole buffer is written in one call; an empty array leaves an empty file.
	    file_out.write(buffer);
	    file_out.close();
	}
	catch(Exception e){
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.JAVA_FILE_OUTPUT_STREAM_WRITE, getMessageResource().getMessage(DirectoryServerException.JAVA_FILE_OUTPUT_STREAM_WRITE))));
	}

	return true;
    }

    /**
     * This function sets the reading position and read the string from the gicen position.
     *
     */
    public byte[] cut(URI uri, String session_key, long position, int size) throws Exception {

	// Stores the offset in the static read position, which readData reads back through
	// getPosition.
	setPosition(position);
	return readData(uri, session_key, size);
    }

    /**
     * Set the reading position.
     *
     */
    public void setPosition(long position){
	read_position = position;
    }

    /**
     * Reset the reading position.
     *
     */
    public void resetPosition(){
	read_position = 0;
    }

    /**
     * Get the reading position.
     *
     */
    public long getPosition(){
	return read_position;
    }

    /**
     * This function reads the whole file presented by the URI.
     *
     */
    public byte[] get(URI uri, String session_key) throws Exception {

	// A whole-file read always starts from offset zero, whatever an earlier cut left behind.
	resetPosition();

	// FILE_SIZE_MODE tells readData to size its buffer to the file length.
	return readData(uri, session_key, FILE_SIZE_MODE);

    }

    /**
     * This function reads data of the given size from the current reading position
     * of the file presented by the URI.
     *
     */
    public byte[] readData(URI uri, String session_key, int size) throws Exception {

	// To check validation of the session key.
	if(!checkValidSession(session_key))
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.SESSION_TIMEOUT, getMessageResource().getMessage(DirectoryServerException.SESSION_TIMEOUT))));

	if(uri == null)
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION))));

	String owner;
	try{
	    owner = getOwnerfromSessionKey(session_key);
	}
	catch(Exception e){
	    throw e;
	}
	
	// This server obtains a home directory from the owner's name and register path from it.
	String home_directory;	

	try{
	    home_directory = getDirectory(owner);
	}
	catch(Exception e){
	    throw e;
	}



	// Reads are confined to the owner's home directory in the same way as writes.
	String file_path = resolveUserPath(home_directory, uri.getPath());

	File entity = new File(file_path);

	// A missing file is reported as a bad URI rather than an empty result.
	if(!entity.exists())
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION))));

	int page_size;

	// FILE_SIZE_MODE (-1) sizes the page to the whole file. Any other value is used as is, so
	// another negative value makes the array allocation throw.
	if(size == FILE_SIZE_MODE)
		page_size = (int)entity.length();
	else
	    page_size = size;

	// The returned array always has page_size bytes, and bytes past the end of the file stay zero:
	// reading 100 bytes at offset 90 of a 120-byte file gives 30 data bytes and then 70 zeros.
	byte[] page = new byte[page_size];

	FileInputStream file_in = new FileInputStream(entity);
		
        int size_counter = 0;
	long skip_position = getPosition();
	// The skip count is not checked; skipping past the end leaves nothing to read, and the page
	// comes back all zeros.
	file_in.skip(skip_position);

	while(true){
	    try{
		// Each read fills only the unfilled tail of the page, because one read may return fewer
		// bytes than were asked for.
		int read_counter = file_in.read(page, size_counter, (page.length - size_counter));
		// If this file is at the point of the end of the file, file_in.read() returns -1.
		if(read_counter == -1)
		    break;

		size_counter = size_counter + read_counter;

		// The page is full.
		if(size_counter >= page.length){
		    // close the opened file and return the retrurn value.
		    file_in.close();
		    // On a full page the stream is closed here and closed again below; a second close on
		    // FileInputStream has no effect.
		    break;
		}
	    }

	    catch(java.io.EOFException exception){
		// exit this loop
		break;
	    }
	    
	    catch(java.io.IOException exception){
		throw exception;
	    }
	}

	// Reached both at end of file and after a full page.
	file_in.close();

	return page;

    }

    /**
     * This function appends data to the file presented by the URI.
     *
     */
    public boolean append(URI uri, byte[] data, String session_key) throws Exception {

	// Append mode makes writeData create the file if it is missing and otherwise add to its end.
	setAppend();

	return writeData(uri, data, session_key);

    }

    /**
     * This function loads a class from a client program and execute the process object
     * with input paramters if existe.
     * When reads from clinet, we assume that the data consists of
     *  1 dimension data (no array data), and is written line by line.
     *
     */
    public byte[] execute(URI uri, byte[] buffer, String session_key) throws Exception {

	Class created_class = null;
	Object dynamic_object;


	ByteArrayInputStream byte_in = null;
	DataInputStream data_in = null;

	// To check validation of the session key.

	if(!checkValidSession(session_key))
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.SESSION_TIMEOUT, getMessageResource().getMessage(DirectoryServerException.SESSION_TIMEOUT))));

	if(uri == null)
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION))));

	// The absolute name of a requested file.
	String full_path;

	String owner;
	try{
	    owner = getOwnerfromSessionKey(session_key);
	}
	catch(Exception e){
	    throw e;
	}

	// This server obtains a home directory from the owner's name and register path from it.
	String home_directory;

	try{
	    home_directory = getDirectory(owner);
	}
	catch(Exception e){
	    throw e;
	}

	// The class or jar must be inside the owner's home directory; directories and missing files
	// are refused below.
	full_path = resolveUserPath(home_directory, uri.getPath());


	File entity = new File(full_path);

	if(entity.exists() && !entity.isDirectory()){

	    String suffix;
	    
	    // The suffix comes from the URI path, not the resolved file, and must be exactly "class"
	    // or "jar" (case-sensitive).
	    int suffix_index = uri.getPath().lastIndexOf(DOT);

	    if(suffix_index < 0)
		throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION))));

	    suffix = uri.getPath().substring(suffix_index + 1);

	    if(suffix.compareTo(CLASS_SUFFIX) != 0 && suffix.compareTo(JAR_SUFFIX) != 0)
		throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION))));

	    // to extract class name, objects and so on from client program.
	    byte_in = new ByteArrayInputStream(buffer);

	    data_in = new DataInputStream(byte_in);

	    String class_name;

	    // This variable indicates the name of process in its class.
	    // This string value must be unique in this class because this process does not consider overriding.
	    String process_name;

	    // The parameters are given line by line as strings.
	    Object[] string_parameters;
	    
	    try{
		// The request body is lines of text: class name, method name, parameter count, then one
		// line per parameter. Example: "demo.Calc\nadd\n2\n3\n4\n" asks for add with the
		// parameters "3" and "4".
		class_name = data_in.readLine();
		process_name = data_in.readLine();
		String number_of_parameters_text = data_in.readLine();
		// A non-numeric count, a negative count, or fewer parameter lines than the count all end
		// as INPUT_PARAMETER_EXCEPTION through the catch below.
		int number_of_parameters = (new Integer(number_of_parameters_text)).intValue();

		string_parameters = new Object[number_of_parameters];

		for(int i = 0; i < number_of_parameters; i++){
		    string_parameters[i] = data_in.readLine();
		    if(string_parameters[i] == null)
			throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.INPUT_PARAMETER_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.INPUT_PARAMETER_EXCEPTION))));
		}
	    }
	    catch(Exception e){
		throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.INPUT_PARAMETER_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.INPUT_PARAMETER_EXCEPTION))));
	    }

	    // This process reconstructs the original home directory path from the
	    // owner name and the original class's absolute path from it.
	    
	    String class_path = null;
	    // The home path is rebuilt from the owner name, as getDirectory does, and joined below
	    // with the raw URI path.
	    String home_path = (new File(owner)).getAbsolutePath();

	    if(suffix.compareTo(CLASS_SUFFIX) == 0){

		class_path = home_path + File.separator + uri.getPath();

		// To obtain a length of the class file.
		File class_file = new File(class_path);
		
		// The temporary buffer for the class file.
		byte[] class_buffer = new byte[(int)class_file.length()];
		
		FileInputStream class_file_in;

		try{
		    class_file_in = new FileInputStream(class_file);
		}
		catch(Exception e){
		    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.JAVA_FILE_INPUT_STREAM, getMessageResource().getMessage(DirectoryServerException.JAVA_FILE_INPUT_STREAM))));		
		}
		
		try{
		    class_file_in.read(class_buffer, 0, class_buffer.length);
		}
		catch(Exception e){
		    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.JAVA_FILE_INPUT_STREAM_READ, getMessageResource().getMessage(DirectoryServerException.JAVA_FILE_INPUT_STREAM_READ))));
		}
		
		// defineClass rejects bytes whose internal class name differs from class_name, so the
		// first request line must be the fully qualified name stored in the class file.
		try{                               
		    // A new class loader each time, as for a jar: one loader defines a class only once.
		    created_class = (new DirectoryServer()).defineClass(class_name, class_buffer, 0, class_buffer.length);
		}
		catch(Exception e){
		    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.JAVA_CLASS_LOADER_DEFINE_CLASS_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.JAVA_CLASS_LOADER_DEFINE_CLASS_EXCEPTION))));		
		}
	    }
	    else if(suffix.compareTo(JAR_SUFFIX) == 0){

		// a JAR file path.
		String archive_path = null;
		String entire_path = null;
		
		archive_path = home_path + File.separator + uri.getPath();
		// Builds a URL of the form jar:file:<absolute path>!/, which points the URLClassLoader at
		// the root of the archive.
		entire_path = new String(JAR_URL_HEAD + archive_path + JAR_URL_END);

		URL jar_url = null;

		try{
		    jar_url = new URL(entire_path);
		}
		catch(Exception e){
		    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.JAVA_URL_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.JAVA_URL_EXCEPTION))));		
		}

		URL[] urls = new URL[1];
		urls[0] = jar_url;

		// A new loader for each request, so classes from one archive are not shared with later
		// calls.
		ClassLoader loader = new URLClassLoader(urls);

		try{
		    // Passing true makes forName run the class's static initializers as it loads the
		    // class.
		    created_class = Class.forName(class_name, true, loader);
		}
		catch(Exception e){
		    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.JAVA_CLASS_FOR_NAME, getMessageResource().getMessage(DirectoryServerException.JAVA_CLASS_FOR_NAME))));		
		}
	    }
	    else{
		throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION))));
	    }

	    try{
		// getMethods lists public methods only, including inherited ones such as those of Object.
		Method[] all_methods = created_class.getMethods();
		int i = 0;
		
		for(; i < all_methods.length; i++){

		    // The first public method with the requested name and the right parameter count is
		    // used. If one of its parameter types cannot be converted, the whole call fails, and
		    // no later overload is tried.
		    if(all_methods[i].getName().compareTo(process_name) == 0){
			Class[] parameter_types = all_methods[i].getParameterTypes();

			// The number of parameters has to match.
			if(string_parameters.length == parameter_types.length){
			    
			    int j;
			    for(j = 0; j < parameter_types.length; j++){
				// if the type uses the java.lang.reflect.Array class, displays exception
				// this version.
				if(parameter_types[j].getName().indexOf(ARRAY_KEY) >= 0)
				    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.NOT_SUPPORT_PARAMETER_TYPE_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.NOT_SUPPORT_PARAMETER_TYPE_EXCEPTION))));		   

				if(parameter_types[j].getName().compareTo(STRING_PARAMETER_TYPE) == 0){
				    // A String parameter is passed as it is.
				}
				else{
				    try{
					if(parameter_types[j].getName().compareTo(INT_NATIVE_TYPE_KEY) == 0){
					    // Example: "42" becomes Integer 42 for an int parameter; Method.invoke
					    // unboxes it when calling.
					    string_parameters[j] = Integer.valueOf((String)string_parameters[j]);
					}
					else if(parameter_types[j].getName().compareTo(LONG_NATIVE_TYPE_KEY) == 0)
					    string_parameters[j] = Long.valueOf((String)string_parameters[j]);
					else if(parameter_types[j].getName().compareTo(FLOAT_NATIVE_TYPE_KEY) == 0)
					    string_parameters[j] = Float.valueOf((String)string_parameters[j]);
					else if(parameter_types[j].getName().compareTo(DOUBLE_NATIVE_TYPE_KEY) == 0)
					    string_parameters[j] = Double.valueOf((String)string_parameters[j]);
					else if(parameter_types[j].getName().compareTo(BOOLEAN_NATIVE_TYPE_KEY) == 0)
					    string_parameters[j] = Boolean.valueOf((String)string_parameters[j]);
					else if(parameter_types[j].getName().compareTo(BYTE_NATIVE_TYPE_KEY) == 0)
					    string_parameters[j] = Byte.valueOf((String)string_parameters[j]);
					else if(parameter_types[j].getName().compareTo(CHAR_NATIVE_TYPE_KEY) == 0)
					    // The character is given as its integer code.
					    string_parameters[j] = (char)Integer.valueOf((String)string_parameters[j]).intValue();
					else if(parameter_types[j].getName().compareTo(SHORT_NATIVE_TYPE_KEY) == 0)
					    string_parameters[j] = Short.valueOf((String)string_parameters[j]);
					else if(parameter_types[j].getName().compareTo(INTEGER_OBJECT_TYPE_KEY) == 0)
					    string_parameters[j] = Integer.valueOf((String)string_parameters[j]);
					else if(parameter_types[j].getName().compareTo(LONG_OBJECT_TYPE_KEY) == 0)
					    string_parameters[j] = Long.valueOf((String)string_parameters[j]);
					else if(parameter_types[j].getName().compareTo(FLOAT_OBJECT_TYPE_KEY) == 0)
					    string_parameters[j] = Float.valueOf((String)string_parameters[j]);
					else if(parameter_types[j].getName().compareTo(DOUBLE_OBJECT_TYPE_KEY) == 0)
					    string_parameters[j] = Double.valueOf((String)string_parameters[j]);
					else if(parameter_types[j].getName().compareTo(SHORT_OBJECT_TYPE_KEY) == 0)
					    string_parameters[j] = Short.valueOf((String)string_parameters[j]);
					else if(parameter_types[j].getName().compareTo(CHARACTER_OBJECT_TYPE_KEY) == 0)
					    // The character is given as its integer code.
					    string_parameters[j] = (char)Integer.valueOf((String)string_parameters[j]).intValue();
					else if(parameter_types[j].getName().compareTo(BOOLEAN_OBJECT_TYPE_KEY) == 0)
					    string_parameters[j] = Boolean.valueOf((String)string_parameters[j]);
					else if(parameter_types[j].getName().compareTo(BYTE_OBJECT_TYPE_KEY) == 0)
					    string_parameters[j] = Byte.valueOf((String)string_parameters[j]);
					else
					    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.NOT_SUPPORT_PARAMETER_TYPE_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.NOT_SUPPORT_PARAMETER_TYPE_EXCEPTION))));		   
				    }
				    catch(Exception e){
					// NumberFormatException from valueOf and the unsupported-type throw above both
					// end here as the same exception.
					throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.NOT_SUPPORT_PARAMETER_TYPE_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.NOT_SUPPORT_PARAMETER_TYPE_EXCEPTION))));		   
				    }
				}
			    }

			    // This loop implies that a parameter is found completely.
			    if(j == parameter_types.length)
				break;
			}
		    }
		}

		// i equals the array length only when the search ran out without the break, meaning no
		// method matched.
		if(i == all_methods.length)
		    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.METHOD_PARAMETER_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.METHOD_PARAMETER_EXCEPTION))));		   
		
		try{
		    // newInstance needs an accessible no-argument constructor; the chosen method is
		    // invoked on this instance even when it is static.
		    dynamic_object = created_class.newInstance();
		}
		catch(Exception e){
		    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.METHOD_PARAMETER_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.METHOD_PARAMETER_EXCEPTION))));		   
		}
		
		// System.setOut and setErr are process-wide, so while the method runs, whatever it prints,
		// and anything other threads print meanwhile, goes into this one buffer and becomes the
		// reply.
		PrintStream old_out = System.out;
		PrintStream old_err = System.err;

		ByteArrayOutputStream new_out_stream = new ByteArrayOutputStream();
		PrintStream new_out = new PrintStream(new_out_stream);

		System.setOut(new_out);
		System.setErr(new_out);

		// i still indexes the method chosen by the search above.
		Class return_type = all_methods[i].getReturnType();

		try{
		    // A void method's reply holds only what it printed. Every other supported type adds an
		    // empty line and then the value's text, so a method that prints "hi" and returns 7
		    // yields "hi", a blank line, then "7".
		    if(return_type.getName().compareTo(VOID_TYPE_KEY) == 0)
			all_methods[i].invoke(dynamic_object, string_parameters);
		    else if(return_type.getName().compareTo(INT_NATIVE_TYPE_KEY) == 0){
			Object return_object = all_methods[i].invoke(dynamic_object, string_parameters);
			new_out.println();
			new_out.println(return_object.toString());
		    }
		    else if(return_type.getName().compareTo(LONG_NATIVE_TYPE_KEY) == 0){
			Object return_object = all_methods[i].invoke(dynamic_object, string_parameters);
			new_out.println();
			new_out.println(return_object.toString());
		    }
		    else if(return_type.getName().compareTo(FLOAT_NATIVE_TYPE_KEY) == 0){
			Object return_object = all_methods[i].invoke(dynamic_object, string_parameters);
			new_out.println();
			new_out.println(return_object.toString());
		    }
		    else if(return_type.getName().compareTo(DOUBLE_NATIVE_TYPE_KEY) == 0){
			Object return_object = all_methods[i].invoke(dynamic_object, string_parameters);
			new_out.println();
			new_out.println(return_object.toString());
		    }
		    else if(return_type.getName().compareTo(BOOLEAN_NATIVE_TYPE_KEY) == 0){
			Object return_object = all_methods[i].invoke(dynamic_object, string_parameters);
			new_out.println();
			new_out.println(return_object.toString());
		    }
		    else if(return_type.getName().compareTo(BYTE_NATIVE_TYPE_KEY) == 0){
			Object return_object = all_methods[i].invoke(dynamic_object, string_parameters);
			new_out.println();
			new_out.println(return_object.toString());
		    }
		    else if(return_type.getName().compareTo(CHAR_NATIVE_TYPE_KEY) == 0){
			Object return_object = all_methods[i].invoke(dynamic_object, string_parameters);
			new_out.println();
			new_out.println(return_object.toString());
		    }
		    else if(return_type.getName().compareTo(SHORT_NATIVE_TYPE_KEY) == 0){
			Object return_object = all_methods[i].invoke(dynamic_object, string_parameters);
			new_out.println();
			new_out.println(return_object.toString());
		    }
		    else if(return_type.getName().compareTo(STRING_OBJECT_TYPE_KEY) == 0){
			// A null String result prints "null"; a null boxed result throws at toString and ends
			// as the method error below.
			String return_object = (String)all_methods[i].invoke(dynamic_object, string_parameters);
			new_out.println();
			new_out.println(return_object);
		    }
		    else if(return_type.getName().compareTo(INTEGER_OBJECT_TYPE_KEY) == 0){
			Integer return_object = (Integer)all_methods[i].invoke(dynamic_object, string_parameters);
			new_out.println();
			new_out.println(return_object.toString());
		    }
		    else if(return_type.getName().compareTo(LONG_OBJECT_TYPE_KEY) == 0){
			Long return_object = (Long)all_methods[i].invoke(dynamic_object, string_parameters);
			new_out.println();
			new_out.println(return_object.toString());
		    }
		    else if(return_type.getName().compareTo(FLOAT_OBJECT_TYPE_KEY) == 0){
			Float return_object = (Float)all_methods[i].invoke(dynamic_object, string_parameters);
			new_out.println();
			new_out.println(return_object.toString());
		    }
		    else if(return_type.getName().compareTo(DOUBLE_OBJECT_TYPE_KEY) == 0){
			Double return_object = (Double)all_methods[i].invoke(dynamic_object, string_parameters);
			new_out.println();
			new_out.println(return_object.toString());
		    }
		    else if(return_type.getName().compareTo(SHORT_OBJECT_TYPE_KEY) == 0){
			Short return_object = (Short)all_methods[i].invoke(dynamic_object, string_parameters);
			new_out.println();
			new_out.println(return_object.toString());
		    }
		    else if(return_type.getName().compareTo(CHARACTER_OBJECT_TYPE_KEY) == 0){
			Character return_object = (Character)all_methods[i].invoke(dynamic_object, string_parameters);
			new_out.println();
			new_out.println(return_object.toString());
		    }
		    else if(return_type.getName().compareTo(BOOLEAN_OBJECT_TYPE_KEY) == 0){
			Boolean return_object = (Boolean)all_methods[i].invoke(dynamic_object, string_parameters);
			new_out.println();
			new_out.println(return_object.toString());
		    }
		    else if(return_type.getName().compareTo(BYTE_OBJECT_TYPE_KEY) == 0){
			Byte return_object = (Byte)all_methods[i].invoke(dynamic_object, string_parameters);
			new_out.println();
			new_out.println(return_object.toString());
		    }
		    // If this returning value is not supported, return a DirectoryServerException.
		    else
			throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.NOT_SUPPORT_RETURN_TYPE_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.NOT_SUPPORT_RETURN_TYPE_EXCEPTION))));
		}
		catch(Exception e){
		    // The streams are restored before rethrowing, so a failed call leaves System.out and
		    // System.err as they were.
		    System.setOut(old_out);
		    System.setErr(old_err);
		    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.METHOD_PARAMETER_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.METHOD_PARAMETER_EXCEPTION))));
		}
		// The buffer is copied out before the streams are switched back, so the reply holds
		// exactly what was printed during the call.
		byte[] returned_buffer = new_out_stream.toByteArray();

		System.setOut(old_out);
		System.setErr(old_err);

		return returned_buffer;
	    }
	    catch(Exception e){
		// Any failure from method lookup onward, including the specific exceptions thrown above,
		// reaches the client as METHOD_PARAMETER_EXCEPTION.
		throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.METHOD_PARAMETER_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.METHOD_PARAMETER_EXCEPTION))));
	    }
	}
	else{
	    // If there is no such file, throw an exception.
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION))));
	}
    }

    /**
     * This function deletes a directory presented by the URI parameter in this folder.
     *
     */
    public boolean delete(URI uri, String session_key) throws Exception {

	// To check validation of the session key.
	if(!checkValidSession(session_key))
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.SESSION_TIMEOUT, getMessageResource().getMessage(DirectoryServerException.SESSION_TIMEOUT))));

	if(uri == null)
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION))));

	// An empty path is refused here, since it would resolve to the home directory itself.
	if(uri.getPath() == null || uri.getPath().length() == 0)
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION))));

	// After the URI separators are turned into platform separators, the home root and its lock
	// directory are refused by literal comparison; on a "/" platform "/.lock_dir" is rejected.
	String URI_path = uri.getPath().replace(DIRECTORY_SEPARATOR, File.separator);
	if(URI_path.compareTo(File.separator + LOCK_DIRECTORY) == 0 || URI_path.compareTo(File.separator) == 0){
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION))));
	}

	String owner;
       	try{
	    owner = getOwnerfromSessionKey(session_key);
	}
	catch(Exception e){
	    throw e;
	}

       	// This server obtains a home directory from the owner's name and register path from it.
	String home_directory;

       	try{
	    home_directory = getDirectory(owner);
	}
	catch(Exception e){
	    throw e;
	}

	String file_path = resolveUserPath(home_directory, uri.getPath());

	File entity = new File(file_path);

	// Only directories are removed here; a file path falls through to the bad URI exception, and
	// remove handles files.
	if(entity.exists() && entity.isDirectory()){

	    try{
		return removeDirectory(entity);
	    }
	    catch(Exception e){
		throw e;
	    }	    
	}

	throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION))));

    }

    /**
     * This function creates a directory.
     * 
     */
    public boolean directory(URI uri, String session_key) throws Exception {

	// To check validation of the session key.
	if(!checkValidSession(session_key))
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.SESSION_TIMEOUT, getMessageResource().getMessage(DirectoryServerException.SESSION_TIMEOUT))));

	if(uri == null)
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION))));

	File entity = null;

	if(uri.getPath() == null || uri.getPath().length() == 0) 
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION))));
	else{
	    // Refuses the bare root, which is the home directory and always exists.
	    String path = uri.getPath().replace(DIRECTORY_SEPARATOR, File.separator);
	    if(path.compareTo(File.separator) == 0)
		throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION))));

	    String owner;
	    try{
		owner = getOwnerfromSessionKey(session_key);
	    }
	    catch(Exception e){
		throw e;
	    }

	    String home_directory;

	    try{
		home_directory = getDirectory(owner);
	    }
	    catch(Exception e){
		throw e;
	    }

	    // The new directory is placed under the owner's home directory and confined to it.
	    String file_path = resolveUserPath(home_directory, uri.getPath());

	    // Throw an exception if the file already exists.
	    entity = new File(file_path);
	    if(entity.exists())
		throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION))));
	    // The mkdir result is ignored and only one level is created, so a missing parent leaves
	    // nothing on disk while true is still returned.
	    entity.mkdir();

	    return true;
	}
    }

    /**
     * This functions returns true if the URI exists.
     *
     */
    public boolean isDirectory(URI uri, String session_key) throws Exception {

	// To check validation of the session key.
	if(!checkValidSession(session_key))
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.SESSION_TIMEOUT, getMessageResource().getMessage(DirectoryServerException.SESSION_TIMEOUT))));

	if(uri == null)
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION))));

	if(uri.getPath() == null || uri.getPath().length() == 0)
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION))));
	else{
	    String path = uri.getPath().replace(DIRECTORY_SEPARATOR, File.separator);
	    if(path.compareTo(File.separator) == 0)
		throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION))));

	    String owner;
	    try{
		owner = getOwnerfromSessionKey(session_key);
	    }
	    catch(Exception e){
		throw e;
	    }

	    String home_directory;

	    try{
		home_directory = getDirectory(owner);
	    }
	    catch(Exception e){
		throw e;
	    }

	    String file_path = resolveUserPath(home_directory, uri.getPath());

	    // if the entry exists in this system, return true.
	    File entity = new File(file_path);
	    // Only existence is tested, so a plain file also returns true.
	    if(entity.exists())
		return true;
	    return false;
	}
    }

    /**
     * This function lists entries under a directory indicated by the URI.
     * If the URI indicates a filename, return the information about the file.
     */
    public String list(URI uri, String session_key) throws Exception {

	// To check validation of the session key.
	if(!checkValidSession(session_key))
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.SESSION_TIMEOUT, getMessageResource().getMessage(DirectoryServerException.SESSION_TIMEOUT))));

	if(uri == null)
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION))));

	String owner;
	try{
	    owner = getOwnerfromSessionKey(session_key);
	}
	catch(Exception e){
	    throw e;
	}

	String home_directory = null;

	try{
	    home_directory = getDirectory(owner);
	}
	catch(Exception e){
	    throw e;
	}


	// Confines the listing to the owner's home directory.
	String file_path = resolveUserPath(home_directory, uri.getPath());
	
	File entity = new File(file_path);
 
	if(!entity.exists())
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION))));

	// A directory yields its entry names; a file yields one line describing it.
	if(entity.isDirectory()){

	    String[] buffer_string_array = entity.list();
	    String[] return_string_array = new String[] {};

	    String buffer_string = new String();

	    // Delete "lock" directory from display list.
	    if(uri.getPath().replace(DIRECTORY_SEPARATOR, File.separator).compareTo(File.separator) == 0){
		int real_index = 0;
		int i = 0;
		return_string_array = new String[buffer_string_array.length - 1];
		for(; i < (buffer_string_array.length - 1); i++){
		    if(buffer_string_array[i].compareTo(LOCK_DIRECTORY) != 0){
			return_string_array[real_index] = buffer_string_array[i];
			real_index++;
		    }
		}

		// If there is no lock directory, display all the files in the array.
		if(real_index == i){
		    if(buffer_string_array[i].compareTo(LOCK_DIRECTORY) != 0)
			return_string_array = buffer_string_array;
		}
		else{
		    return_string_array[real_index] = buffer_string_array[i];
		}
	    }
	    else
		return_string_array = buffer_string_array;

	    // Names are joined with newlines and no trailing newline; an empty directory gives an
	    // empty string.
	    for(int i = 0; i < return_string_array.length; i++){
		if(i != 0)
		    buffer_string = buffer_string.concat(RETURN_STRING);
		buffer_string = buffer_string.concat(return_string_array[i]);

	    }
	    
	    return buffer_string;
	}
	else{

	    String[] buffer_string_array = new String[1];
	    String buffer_string_array_value;
	    String type_buffer = GENERAL_FILE;

	    // The file type comes from the text after the last dot in the URI path; unknown suffixes
	    // keep the general file label.
	    int suffix_index = uri.getPath().lastIndexOf(DOT);
	    if(suffix_index > 0){
		String suffix = uri.getPath().substring(suffix_index + 1);

		if(suffix.compareTo(TEXT_SUFFIX) == 0)
		    type_buffer = PLAIN_TEXT;		
		else if(suffix.compareTo(JAR_SUFFIX) == 0)
		    type_buffer = JAR_ARCHIVE;
		else if(suffix.compareTo(JAVA_SUFFIX) == 0)
		    type_buffer = JAVA_SOURCE;
		else if(suffix.compareTo(CLASS_SUFFIX) == 0)
		    type_buffer = CLASS_OBJECT;
	    }

	    // Example: a 12-byte "/notes.txt" gives "/notes.txt plain text :size 12"; the type label
	    // and SIZE_TEXT are joined with no space between them.
	    buffer_string_array_value = new String(uri.getPath() + SPACE + type_buffer + SIZE_TEXT + SPACE + String.valueOf(entity.length()));
	    buffer_string_array[0] = buffer_string_array_value;	
	    
	    String buffer_string = new String();
	    for(int i = 0; i < buffer_string_array.length; i++){
		if(i != 0)
		    buffer_string = buffer_string.concat(RETURN_STRING);
		buffer_string = buffer_string.concat(buffer_string_array[i]);
	    }

	    return buffer_string;	    
	}
    }

    /**
     * This function deletes a file presented by the URI parameter in this folder.
     *
     */
    public boolean remove(URI uri, String session_key) throws Exception {

	// To check validation of the session key.
	if(!checkValidSession(session_key))
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.SESSION_TIMEOUT, getMessageResource().getMessage(DirectoryServerException.SESSION_TIMEOUT))));

	if(uri == null)
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION))));

	// The root check compares with File.separator directly, unlike delete and directory, which
	// first convert "/" separators.
	if(uri.getPath() == null || uri.getPath().length() == 0 || uri.getPath().compareTo(File.separator) == 0)
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION))));

	String owner;
	try{
	    owner = getOwnerfromSessionKey(session_key);
	}
	catch(Exception e){
	    throw e;
	}

	String home_directory;

	try{
	    home_directory = getDirectory(owner);
	}
	catch(Exception e){
	    throw e;
	}

	String file_path = resolveUserPath(home_directory, uri.getPath());

	File entity = new File(file_path);

	// Only plain files are deleted; a directory or a missing path falls through to the bad URI
	// exception.
	if(entity.exists() && !entity.isDirectory()){
	    return entity.delete();
	}

	throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION))));

    }

    /**
     * This function can merge some fractional data into one file.
     * The files are divided by split(). So, if a URI parameter indicates "file,"
     * the name of merged file is also "file."
     *
     */
    public boolean merge(URI uri, String session_key, int number_of_files) throws Exception {

	// To check validation of the session key.
	if(!checkValidSession(session_key))
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.SESSION_TIMEOUT, getMessageResource().getMessage(DirectoryServerException.SESSION_TIMEOUT))));

	if(uri == null)
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION))));

	String owner;
	try{
	    owner = getOwnerfromSessionKey(session_key);
	}
	catch(Exception e){
	    throw e;
	}

	String home_directory;

	try{
	    home_directory = getDirectory(owner);
	}
	catch(Exception e){
	    throw e;
	}

	// The merged file's path is confined to the home directory, and the part names below are
	// derived from it.
	String file_path = resolveUserPath(home_directory, uri.getPath());

	File entity = new File(file_path);

	// The target must not exist yet; the part files are the only source of data.
	if(entity.exists())
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.ENTRY_ALREADY_EXIST, getMessageResource().getMessage(DirectoryServerException.ENTRY_ALREADY_EXIST))));

	FileOutputStream file_out;

	try{
	    file_out = new FileOutputStream(entity);
	}
	catch(Exception e){
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.JAVA_FILE_OUTPUT_STREAM, getMessageResource().getMessage(DirectoryServerException.JAVA_FILE_OUTPUT_STREAM))));		
	}

	int i = 0;
	
	for(; i < number_of_files; i++){

	    // Part names put TEMPORARY_SUFFIX before the file name and before the index, so part 0 of
	    // "<dir>/data.bin" is "<dir>/.data.bin.0", the same naming split uses.
	    int separator_position = file_path.lastIndexOf(File.separator);

	    String parent_path = file_path.substring(0, separator_position+1);

	    String file_name = file_path.substring(separator_position+1);

	    File part_file = new File(parent_path + TEMPORARY_SUFFIX + file_name + TEMPORARY_SUFFIX + String.valueOf(i));

	    // Parts are read in index order, and the loop stops at the first missing index, so parts
	    // after a gap are not merged.
	    if(part_file.exists()){

		int buffer_counter = 0;

		int limit_size = 0;

		// Each part is copied in chunks of at most BUFFER_SIZE (4096) bytes, and the buffer is
		// sized for the first chunk.
		if(part_file.length() > BUFFER_SIZE)
		    limit_size = BUFFER_SIZE; 
		else
		    limit_size = (int)part_file.length();

		int split_index = 0;

		byte[] buffer = new byte[limit_size];

		FileInputStream part_file_in;

		try{
		    part_file_in = new FileInputStream(part_file);
		}
		catch(Exception e){
		    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.JAVA_FILE_INPUT_STREAM, getMessageResource().getMessage(DirectoryServerException.JAVA_FILE_INPUT_STREAM))));		
		}

		while(true){

		    int read_counter = 0;

		    try{
			// Reads at split_index for at most limit_size bytes, the unfilled rest of the current
			// chunk, because one read may return fewer bytes than asked.
			read_counter = part_file_in.read(buffer, split_index, limit_size);
		    }
		    catch(Exception e){
			throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.JAVA_FILE_INPUT_STREAM_READ, getMessageResource().getMessage(DirectoryServerException.JAVA_FILE_INPUT_STREAM_READ))));		
		    }

		    if(read_counter == -1)
			break;

		    try{
			file_out.write(buffer, split_index, read_counter);
		    }
		    catch(Exception e){
			throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.JAVA_FILE_OUTPUT_STREAM_WRITE, getMessageResource().getMessage(DirectoryServerException.JAVA_FILE_OUTPUT_STREAM_WRITE))));		
		    }

		    split_index = split_index + read_counter;

		    limit_size = limit_size - read_counter;

		    if(limit_size > 0)
			continue;

		    // Example: a 5000-byte part first fills 4096 bytes; buffer_counter becomes 4096, so
		    // the next chunk restarts at index 0 with limit_size 904, and after it buffer_counter
		    // reaches 5000 and the part ends.
		    buffer_counter = buffer_counter + split_index;

		    if((part_file.length() - buffer_counter) > 0){
			split_index = 0;
			if((part_file.length() - buffer_counter) > BUFFER_SIZE){
			    limit_size = BUFFER_SIZE;
			}
			else
			    limit_size = (int)part_file.length() - buffer_counter;
			continue;
		    }
		    else
			break;
		}

		part_file_in.close();
	    
		continue;
	    }
	    
	    break;
	}

	file_out.close();

	// i is zero only when part 0 is missing; by then the output file opened above already exists
	// on disk.
	if(i == 0)
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION))));
	// Deletes parts 0 through number_of_files - 1, even when fewer were found and merged.
	return delete_split(uri, session_key, number_of_files);

    }

    /**
     * This function deletes the fractional files made by split().
     *
     */
    public boolean delete_split(URI uri, String session_key, int number_of_files) throws Exception {

	// To check validation of the session key.
	if(!checkValidSession(session_key))
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.SESSION_TIMEOUT, getMessageResource().getMessage(DirectoryServerException.SESSION_TIMEOUT))));

	if(uri == null)
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION))));

	String owner;
	try{
	    owner = getOwnerfromSessionKey(session_key);
	}
	catch(Exception e){
	    throw e;
	}

	String home_directory;

	for(int i = 0; i < number_of_files; i++){
	    
	    // The names are built from the raw URI path split at File.separator; where the separator
	    // is not "/", no separator is found, and the whole path becomes the file name.
	    int separator_position = uri.getPath().lastIndexOf(File.separator);

	    String parent_path = uri.getPath().substring(0, separator_position+1);

	    String file_name = uri.getPath().substring(separator_position+1);

	    try{
		home_directory = getDirectory(owner);
	    }
	    catch(Exception e){
		throw e;
	    }

	    // resolveUserPath is called only so that it throws if a part path leaves the home
	    // directory; its result is discarded and the path is rebuilt below.
	    resolveUserPath(home_directory, parent_path + TEMPORARY_SUFFIX + file_name + TEMPORARY_SUFFIX + String.valueOf(i));

	    File part_file = new File(home_directory + File.separator +
				      parent_path + TEMPORARY_SUFFIX + file_name + 
				      TEMPORARY_SUFFIX + String.valueOf(i));
	    
	    // The delete result is ignored, so parts that are already missing do not stop the loop.
	    part_file.delete();
	}

	return true;
    }

    /**
     * This funciton tries to divide a file into [number_of_files] pieces even if 
     * file length does not mean that they can be divided into [number_of_files] pieces.
     * The size of buffer is a "split threshould" value to handle FileStream.
     *
     */
    public boolean split(URI uri, int number_of_files, String session_key) throws Exception {

	// To check validation of the session key.
	if(!checkValidSession(session_key))
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.SESSION_TIMEOUT, getMessageResource().getMessage(DirectoryServerException.SESSION_TIMEOUT))));

	if(uri == null)
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION))));

	// The part count must be between 1 and SPLIT_LIMIT (1000); zero would also divide by zero in
	// the page size below.
	if(number_of_files <= 0 || number_of_files > SPLIT_LIMIT)
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.SPLIT_NUMBER_PARAMETER_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.SPLIT_NUMBER_PARAMETER_EXCEPTION))));

	String file_path;

	String owner;
	try{
	    owner = getOwnerfromSessionKey(session_key);
	}
	catch(Exception e){
	    throw e;
	}

	String home_directory;

	try{
	    home_directory = getDirectory(owner);
	}
	catch(Exception e){
	    throw e;
	}


	file_path = resolveUserPath(home_directory, uri.getPath());

	File entity = new File(file_path);

	if(!entity.exists())
	    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION, getMessageResource().getMessage(DirectoryServerException.URI_PARAMETER_EXCEPTION))));


	// the size should be counted up if there exists loss
	int page_size = ((int)(new File(file_path)).length() + number_of_files-1) / number_of_files;

	// page_size above is the ceiling of length / number_of_files: a 10-byte file in 3 parts gives
	// (10 + 2) / 3 = 4, so the parts get 4, 4 and 2 bytes.
	FileInputStream file_in = new FileInputStream(file_path);

	// One input stream serves every part, so each part continues where the previous one stopped
	// reading.
	for(int i = 0; i < number_of_files; i++){

	    int separator_position = file_path.lastIndexOf(File.separator);
	    String parent_path = file_path.substring(0, separator_position+1);
	    String file_name = file_path.substring(separator_position+1);

	    File part_file = new File(parent_path + TEMPORARY_SUFFIX + file_name + 
				      TEMPORARY_SUFFIX + String.valueOf(i));

	    // An existing part stops the split with an exception, and the parts already written are
	    // left in place.
	    if(part_file.exists())
		throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.ENTRY_ALREADY_EXIST, getMessageResource().getMessage(DirectoryServerException.ENTRY_ALREADY_EXIST))));

	    FileOutputStream part_file_out;
	    
	    try{
		part_file_out = new FileOutputStream(part_file);
	    }
	    catch(Exception e){
		throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.JAVA_FILE_OUTPUT_STREAM, getMessageResource().getMessage(DirectoryServerException.JAVA_FILE_OUTPUT_STREAM))));		
	    }
 
	    int limit_size = 0;

	    // Reads are capped at BUFFER_SIZE (4096) bytes, however large the page is.
	    if(page_size > BUFFER_SIZE)
		limit_size = BUFFER_SIZE; 
	    else
		limit_size = page_size;

	    byte[] buffer = new byte[limit_size];

	    int counter = 0;

	    // Copy up to page_size bytes into this part file.
	    while(true){

		int read_counter = 0;

		try{
		    // If the source runs out before this part's page is full, the part ends short, and any
		    // later parts are created empty.
		    read_counter = file_in.read(buffer, 0, limit_size);
		}
		catch(Exception e){
		    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.JAVA_FILE_INPUT_STREAM_READ, getMessageResource().getMessage(DirectoryServerException.JAVA_FILE_INPUT_STREAM_READ))));		
		}

		if(read_counter == -1)
		    break;

		try{
		    part_file_out.write(buffer, 0, read_counter);
		}
		catch(Exception e){
		    throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.JAVA_FILE_OUTPUT_STREAM_WRITE, getMessageResource().getMessage(DirectoryServerException.JAVA_FILE_OUTPUT_STREAM_WRITE))));		
		}

		counter = counter + read_counter;

		// When fewer than BUFFER_SIZE bytes remain for this part, the buffer shrinks to that
		// remainder, so the next read cannot take bytes meant for the next part. Example:
		// page_size 5000 reads 4096 first, then uses a 904-byte buffer.
		if(page_size > counter){
		    if((page_size - counter) < BUFFER_SIZE){
			limit_size = (page_size - counter);
			buffer = new byte[limit_size];
		    }
		}
		else
		    break;
	    }

	    try{
		part_file_out.close();
	    }
	    catch(Exception e){
		throw(new DirectoryServerException(getMessageResource().getFormattedMessage(DirectoryServerException.JAVA_FILE_OUTPUT_STREAM_CLOSE, getMessageResource().getMessage(DirectoryServerException.JAVA_FILE_OUTPUT_STREAM_CLOSE))));		
	    }

	}

	// The source file is left unchanged; merge rebuilds a file from the parts and then deletes
	// them.
	file_in.close();

	return true;

    }

}
