/*
 * Drives the command-line entry point end to end: run hands string arguments to Command and
 * returns its result object, and each test checks that result or an exception message. Most tests
 * start from login, which registers a user and returns the session key that later commands take as
 * their second argument. Files to upload are written locally by local, or built by compile, and
 * sent with put. Before each test, clean removes the user database, the key directory and both
 * user directories, and one test also calls DirectoryServer directly.
 */
package odir;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommandTest {
	@Rule
	public TemporaryFolder folder=new TemporaryFolder();

	@Before
	public void clean() throws Exception {
		// Cleaning runs before each test rather than after, so a test that failed midway cannot
		// leave users or sessions behind for the next one.
		for(String name : new String[] {DirectoryServer.USER_DATABASE,DirectoryServer.KEY_DIRECTORY,"alice","bob"}) new DirectoryServer().removeDirectory(new File(name));
	}

	static Object run(String... args) throws Exception {
		return new Command().run(args);
	}

	/**
	 * assertThrows accepts any Exception subclass, so only the exact message constant is pinned,
	 * not the exception type.
	 */
	static void fails(String message,String... args) {
		assertEquals(message,assertThrows(Exception.class,()->run(args)).getMessage());
	}

	/**
	 * The password is always "secret", so each user can be logged in this way only once per test;
	 * registering again fails with ENTRY_ALREADY_EXIST.
	 */
	static String login(String user) throws Exception {
		run("register",user,"secret");
		return (String)run("login",user,"secret");
	}

	/**
	 * Commands take the upload content from a local file path, not from the text itself, so the
	 * text goes into a fresh temporary file first.
	 */
	String local(String text) throws Exception {
		File file=folder.newFile();

		Files.write(file.toPath(),text.getBytes());
		return file.getPath();
	}

	// Compiles the source into a new folder and returns the class file, or with a jar name, a jar holding it.
	static File compile(File folder,String path,String source,String jar) throws Exception {
		File java=new File(folder,path+".java");

		java.getParentFile().mkdirs();
		Files.write(java.toPath(),source.getBytes());
		// Null streams make the compiler use the standard streams, and 0 means success; -d places
		// a packaged path such as odir/odir_tst in its matching subfolder.
		assertEquals(0,ToolProvider.getSystemJavaCompiler().run(null,null,null,"-d",folder.getPath(),java.getPath()));
		if(jar==null) return new File(folder,path+".class");
		try(JarOutputStream out=new JarOutputStream(new FileOutputStream(new File(folder,jar)))) {
			// The entry name keeps the package directory, so odir/odir_tst.class loads as class
			// odir.odir_tst.
			out.putNextEntry(new JarEntry(path+".class"));
			out.write(Files.readAllBytes(new File(folder,path+".class").toPath()));
		}
		return new File(folder,jar);
	}

	@Test
	public void registerLoginUser() throws Exception {
		assertEquals(true,run("register","alice","secret"));
		String key=(String)run("login","alice","secret");
		// The key splits on ":" with the user name at index 2; index 1 holds the time that the
		// logout test rewrites.
		assertEquals("alice",key.split(":")[2]);
		login("bob");
		assertEquals("alice\nbob",run("user",key));
	}

	@Test
	public void putGetAppendCut() throws Exception {
		String key=login("alice");

		assertEquals(true,run("put",key,"/notes/a.txt",local("hello ")));
		assertEquals(true,run("append",key,"/notes/a.txt",local("world")));
		assertEquals("hello world",new String((byte[])run("get",key,"/notes/a.txt")));
		// Offset 4 and length 3 on "hello world" take characters 4 to 6, 'o', ' ' and 'w', giving
		// "o w".
		assertEquals("o w",new String((byte[])run("cut",key,"/notes/a.txt","4","3")));
	}

	@Test
	public void directoryListRemoveDelete() throws Exception {
		String key=login("alice");

		assertEquals(true,run("directory",key,"/d"));
		assertEquals(true,run("isDirectory",key,"/d"));
		run("put",key,"/d/a.txt",local("abc"));
		run("put",key,"/b.txt",local("b"));
		assertEquals("a.txt",run("list",key,"/d"));
		// For a file rather than a directory, list returns one line with its full path, its type
		// and its size, 3 for "abc".
		assertEquals("/d/a.txt plain text :size 3",run("list",key,"/d/a.txt"));
		String[] root=((String)run("list",key,"/")).split("\n");
		// The order of the root listing is not pinned, so it is sorted before comparing.
		Arrays.sort(root);
		assertArrayEquals(new String[] {"b.txt","d"},root);
		assertEquals(true,run("remove",key,"/d/a.txt"));
		assertEquals("",run("list",key,"/d"));
		assertEquals(true,run("delete",key,"/d"));
		assertEquals(false,run("isDirectory",key,"/d"));
		assertEquals("b.txt",run("list",key,"/"));
	}

	@Test
	public void splitMergeDeleteSplit() throws Exception {
		String key=login("alice");

		run("put",key,"/f.bin",local("0123456789"));
		// Ten bytes in 3 parts go out as 4, 4 and 2 bytes, so part .0 is "0123" and part .2 is
		// "89".
		assertEquals(true,run("split",key,"/f.bin","3"));
		assertEquals("0123",new String((byte[])run("get",key,"/.f.bin.0")));
		assertEquals("89",new String((byte[])run("get",key,"/.f.bin.2")));
		// With the original removed, merge has to rebuild it from the parts alone.
		run("remove",key,"/f.bin");
		assertEquals(true,run("merge",key,"/f.bin","3"));
		assertEquals("0123456789",new String((byte[])run("get",key,"/f.bin")));
		assertEquals(false,run("isDirectory",key,"/.f.bin.0"));
		run("split",key,"/f.bin","2");
		assertEquals(true,run("delete_split",key,"/f.bin","2"));
		// After delete_split, the root listing holds only f.bin.
		assertEquals("f.bin",run("list",key,"/"));
	}

	@Test
	public void executeOnOff() throws Exception {
		String key=login("alice");

		// executeOn returns true when it sets the flag and false when it is already set; the file
		// need not exist.
		assertEquals(true,run("executeOn",key,"/x.txt"));
		assertEquals(false,run("executeOn",key,"/x.txt"));
		assertEquals(true,run("executeOff",key,"/x.txt"));
		assertEquals(false,run("executeOff",key,"/x.txt"));
		assertEquals(true,run("executeOn",key,"/x.txt"));
	}

	@Test
	public void OServClearsEveryUsersLocks() throws Exception {
		String alice=login("alice");
		String bob=login("bob");

		assertEquals(true,run("executeOn",alice,"/x.txt"));
		assertEquals(true,run("executeOn",bob,"/d/y.txt"));
		// OServ returns null and clears every user's flags, so both executeOn calls succeed again.
		assertEquals(null,run("OServ"));
		assertEquals(true,run("executeOn",alice,"/x.txt"));
		assertEquals(true,run("executeOn",bob,"/d/y.txt"));
	}

	@Test
	public void executeClassAndJar() throws Exception {
		String key=login("alice");
		String source="public class Greeter { public String greet(String name,int times) { System.out.print(\"hi \"); return name+times; } }";

		run("put",key,"/Greeter.class",compile(folder.newFolder(),"Greeter",source,null).getPath());
		run("put",key,"/greeter.jar",compile(folder.newFolder(),"Greeter",source,"greeter.jar").getPath());
		// Arguments after the class and method names arrive as strings, and "3" reaches the int
		// parameter as 3; the result is the captured output, then the return value, each followed
		// by a newline.
		assertEquals("hi \nbob3\n",new String((byte[])run("execute",key,"/Greeter.class","Greeter","greet","bob","3")));
		assertEquals("hi \nbob4\n",new String((byte[])run("execute",key,"/greeter.jar","Greeter","greet","bob","4")));
		DirectoryService server=new DirectoryServer();
		// Direct form: newline-separated class name, method name, argument count 2, then the two
		// arguments.
		byte[] parameter="Greeter\ngreet\n2\nbob\n5\n".getBytes();
		// The first result is discarded, so the assertion checks that a repeated execute of the
		// same class gives the same output.
		server.execute(new URI("/Greeter.class"),parameter,key);
		assertEquals("hi \nbob5\n",new String(server.execute(new URI("/Greeter.class"),parameter,key)));
	}

	@Test
	public void executeOfAThrowingMethodRestoresTheStreams() throws Exception {
		String key=login("alice");
		String source="public class Boom { public void boom(String text) { throw new RuntimeException(text); } }";
		// The original streams are kept so the test can check that execute restores them after the
		// method throws.
		PrintStream out=System.out;
		PrintStream err=System.err;

		run("put",key,"/Boom.class",compile(folder.newFolder(),"Boom",source,null).getPath());
		fails(DirectoryServerException.METHOD_PARAMETER_EXCEPTION,"execute",key,"/Boom.class","Boom","boom","x");
		assertSame(out,System.out);
		assertSame(err,System.err);
	}

	@Test
	public void logout() throws Exception {
		String key=login("alice");

		assertEquals(true,run("logout",key));
		assertEquals(false,run("logout",key));
		// A logged-out key is rejected with the same SESSION_TIMEOUT as an expired one.
		fails(DirectoryServerException.SESSION_TIMEOUT,"user",key);
		key=login("bob");
		String time=key.split(":")[1];
		// Moves the key's time back by LIMIT_MILLI plus 1 ms, so the session counts as just past
		// the limit.
		String old=key.replace(":"+time+":",":"+(Long.parseLong(time)-DirectoryServer.LIMIT_MILLI-1)+":");
		// The session exists as a file in KEY_DIRECTORY named by the key, so renaming it makes the
		// server hold the older key.
		assertEquals(true,new File(DirectoryServer.KEY_DIRECTORY,key).renameTo(new File(DirectoryServer.KEY_DIRECTORY,old)));
		fails(DirectoryServerException.SESSION_TIMEOUT,"user",old);
	}

	@Test
	public void erase() throws Exception {
		login("bob");
		// Erasing alice removes her directory and her user entry, while bob can still log in.
		assertEquals(true,run("erase",login("alice")));
		assertFalse(new File("alice").exists());
		fails(DirectoryServerException.USER_ENTRY_NOT_FOUND_EXCEPTION,"login","alice","secret");
		assertEquals("bob",run("user",(String)run("login","bob","secret")));
	}

	@Test
	public void loginAndRegisterErrors() throws Exception {
		login("alice");
		fails(DirectoryServerException.PASSWORD_PARAMETER_EXCEPTION,"login","alice","wrong");
		fails(DirectoryServerException.USER_ENTRY_NOT_FOUND_EXCEPTION,"login","carol","secret");
		fails(DirectoryServerException.ENTRY_ALREADY_EXIST,"register","alice","other");
		// A user name that climbs out of the working directory is rejected, and nothing is created
		// there.
		fails(DirectoryServerException.OWNER_PARAMETER_EXCEPTION,"register","../carol","secret");
		assertFalse(new File("../carol").exists());
	}

	@Test
	public void fileErrors() throws Exception {
		String key=login("alice");

		// A URI that climbs out of the user's root is rejected before any file is read.
		fails(DirectoryServerException.URI_PARAMETER_EXCEPTION,"get",key,"/../user_database");
		fails(DirectoryServerException.URI_PARAMETER_EXCEPTION,"executeOn",key,"/../../x");
		run("put",key,"/a.txt",local("one"));
		// Putting onto an existing file fails with BUSY_WAIT and keeps the first content.
		fails(DirectoryServerException.BUSY_WAIT,"put",key,"/a.txt",local("two"));
		assertEquals("one",new String((byte[])run("get",key,"/a.txt")));
	}

	@Test
	public void commandErrors() throws Exception {
		String key=login("alice");

		fails(DirectoryServerException.ILLEGAL_COMMAND_NAME,"rename",key,"/a.txt");
		// With no arguments at all, the command name itself counts as illegal.
		fails(DirectoryServerException.ILLEGAL_COMMAND_NAME);
		fails(DirectoryServerException.PASSWORD_PARAMETER_NOT_FOUND,"login","alice");
		// Each missing argument has its own message, and the key is checked before the URI.
		fails(DirectoryServerException.SESSION_KEY_PARAMETER_NOT_FOUND,"get");
		fails(DirectoryServerException.URI_PARAMETER_NOT_FOUND,"get",key);
		fails(DirectoryServerException.ILLEGAL_VALUE,"split",key,"/a.txt","three");
		fails(DirectoryServerException.ERROR_FILE_NOT_FOUND,"put",key,"/a.txt",new File(folder.getRoot(),"missing").getPath());
	}
}
